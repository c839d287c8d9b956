/* Stand-in for the vendor's compiler class Token (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IToken;

import java.util.Hashtable;

/**
 * One token of a source line. Separators and operators made of one character are numbered by
 * that character, reserved words by CobolToken, and the other kinds by the numbers below.
 */
public class Token implements IToken {

	static final int COBOLWORD = 10000;
	static final int STR_LITERAL = 10001;
	static final int INT_LITERAL = 10002;
	static final int COMP_DIRECTIVE = 10003;
	static final int PSEUDO_TEXT = 10004;
	static final int COMMENT = 10005;
	static final int DOT = 10006;
	static final int USERNAME = 10009;
	static final int _GE_ = 10011;
	static final int _LE_ = 10012;
	static final int _NE_ = 10013;
	static final int NT_STR_LITERAL = 10014;
	static final int UNKNOWN_TOKEN = 10015;
	static final int SEPARATOR = 10016;
	static final int FLT_LITERAL = 10017;
	static final int INLINE_INVOKE = 10018;
	static final int COMMA_SEP = 10019;
	static final int EXP_LITERAL = 10022;
	static final int PIC_DEF = 10023;
	static final int NC_STR_LITERAL = 10024;

	private final int toknum;
	private final String word;
	private final String originalWord;
	private final int line;
	private final int offset;
	private final String fileName;
	private final int fileIndex;

	public Token(int toknum, String word, int line, int offset, String fileName) {
		this(toknum, word, line, offset, fileName, 0);
	}

	public Token(int toknum, int line, int offset, String word) {
		this(toknum, word, line, offset, null, 0);
	}

	Token(int toknum, String word, int line, int offset, String fileName, int fileIndex) {
		this.toknum = toknum;
		this.originalWord = word;
		this.word = isWord(toknum) ? word.toUpperCase() : word;
		this.line = line;
		this.offset = offset;
		this.fileName = fileName;
		this.fileIndex = fileIndex;
	}

	static boolean isWord(int toknum) {
		return toknum == COBOLWORD || toknum == USERNAME || CobolToken.isReserved(toknum);
	}

	boolean isSeparator() {
		return toknum == SEPARATOR || toknum == COMMA_SEP;
	}

	@Override
	public int getToknum() {
		return toknum;
	}

	@Override
	public String getWord() {
		return word;
	}

	@Override
	public String getOriginalWord() {
		return originalWord;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getFLN() {
		return line;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public int getFileIndex() {
		return fileIndex;
	}

	@Override
	public void putKeyword(Hashtable keywords) {
		keywords.put(word, word);
	}

	@Override
	public String toString() {
		return originalWord;
	}
}
