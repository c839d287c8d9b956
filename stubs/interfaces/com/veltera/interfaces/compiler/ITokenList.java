/* Stand-in for the vendor's compiler interface ITokenList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A list of tokens with one cursor. The plain methods skip separator tokens, the WithSep methods
 * return them too; all return null past either end.
 */
public interface ITokenList {
	IToken getFirst();

	IToken getNext();

	IToken getLast();

	IToken getPrevious();

	IToken getFirstWithSep();

	IToken getNextWithSep();

	IToken getAt(int index);

	int getCurrentIndex();

	int getItemNum();

	void addToken(IToken token);
}
