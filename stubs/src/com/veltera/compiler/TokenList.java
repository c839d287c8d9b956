/* Stand-in for the vendor's compiler class TokenList (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tokens with one cursor. A call that finds no token returns null and leaves the cursor
 * where it was.
 */
public class TokenList implements ITokenList {

	private final List<Token> tokens = new ArrayList<>();
	private int current = -1;

	@Override
	public Token getFirst() {
		return move(0, 1, false);
	}

	@Override
	public Token getNext() {
		return move(current + 1, 1, false);
	}

	@Override
	public Token getLast() {
		return move(tokens.size() - 1, -1, false);
	}

	@Override
	public Token getPrevious() {
		return move(current - 1, -1, false);
	}

	@Override
	public Token getFirstWithSep() {
		return move(0, 1, true);
	}

	@Override
	public Token getNextWithSep() {
		return move(current + 1, 1, true);
	}

	@Override
	public Token getAt(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		current = index;
		return tokens.get(index);
	}

	@Override
	public int getCurrentIndex() {
		return current;
	}

	@Override
	public int getItemNum() {
		return tokens.size();
	}

	@Override
	public void addToken(IToken token) {
		tokens.add((Token)token);
	}

	/**
	 * The token at index, leaving the cursor where it is.
	 */
	Token tokenAt(int index) {
		return tokens.get(index);
	}

	private Token move(int from, int step, boolean withSep) {
		for (int i = from; i >= 0 && i < tokens.size(); i += step) {
			Token t = tokens.get(i);
			if (withSep || !t.isSeparator()) {
				current = i;
				return t;
			}
		}
		return null;
	}
}
