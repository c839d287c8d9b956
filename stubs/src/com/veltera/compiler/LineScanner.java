/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import java.util.Hashtable;

/**
 * Splits the text of one source line into tokens.
 */
class LineScanner {

	private static final String LITERAL_PREFIXES = "X H N NX Z B R";

	private final TokenList list;
	private final String text;
	private final int line;
	private final String fileName;
	private final int fileIndex;
	private final char decimalPoint;
	private final boolean classify;
	private final Hashtable contextWords;
	private final boolean withSeparators;
	private final boolean keepComments;
	private boolean pictureNext;

	private LineScanner(TokenList list, String text, int line, String fileName, int fileIndex,
			char decimalPoint, boolean classify, Hashtable contextWords, boolean withSeparators,
			boolean keepComments) {
		this.list = list;
		this.text = text;
		this.line = line;
		this.fileName = fileName;
		this.fileIndex = fileIndex;
		this.decimalPoint = decimalPoint;
		this.classify = classify;
		this.contextWords = contextWords;
		this.withSeparators = withSeparators;
		this.keepComments = keepComments;
	}

	/**
	 * Appends the tokens of text to list. Offsets count from the start of text.
	 */
	static void scan(TokenList list, String text, int line, String fileName, int fileIndex,
			char decimalPoint, boolean classify, Hashtable contextWords, boolean withSeparators,
			boolean keepComments) {
		new LineScanner(list, text, line, fileName, fileIndex, decimalPoint, classify, contextWords,
			withSeparators, keepComments).scan();
	}

	/**
	 * The part of a source line that holds code in the given source format (1 ANSI fixed, 2
	 * terminal, 3 free, 4 variable, 5 long line), or null for a comment line. In the formats with
	 * sequence and indicator areas the result starts at column 8; in terminal format the indicator
	 * column is blanked, so columns keep their place.
	 */
	static String codeArea(String raw, int format, boolean debugLines) {
		switch (format) {
		case 2:
			if (raw.isEmpty()) {
				return raw;
			}
			return isComment(raw.charAt(0), debugLines) ? null : " " + raw.substring(1);
		case 3:
			return raw;
		default:
			if (raw.length() <= 6) {
				return "";
			}
			if (isComment(raw.charAt(6), debugLines)) {
				return null;
			}
			int end = format == 1 ? 72 : format == 4 ? 250 : raw.length();
			return raw.length() > 7 ? raw.substring(7, Math.min(end, raw.length())) : "";
		}
	}

	private static boolean isComment(char indicator, boolean debugLines) {
		return indicator == '*' || indicator == '/' || !debugLines && (indicator == 'D' || indicator == 'd');
	}

	private void scan() {
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				while (i < n && Character.isWhitespace(text.charAt(i))) {
					i++;
				}
				add(Token.SEPARATOR, start, i);
			} else if (pictureNext) {
				while (i < n && !Character.isWhitespace(text.charAt(i))
						&& !(isEndMark(i) && (i + 1 == n || Character.isWhitespace(text.charAt(i + 1))))) {
					i++;
				}
				add(Token.PIC_DEF, start, i);
			} else if (text.startsWith("*>", i) || c == '|') {
				if (keepComments) {
					add(Token.COMMENT, start, n);
				}
				i = n;
			} else if (text.startsWith(">>", i)) {
				i += 2;
				while (i < n && isWordChar(text.charAt(i))) {
					i++;
				}
				add(Token.COMP_DIRECTIVE, start, i);
			} else if (text.startsWith("==", i)) {
				int e = text.indexOf("==", i + 2);
				i = e < 0 ? n : e + 2;
				add(Token.PSEUDO_TEXT, start, i);
			} else if (c == '"' || c == '\'') {
				i = literal(start, start);
			} else if (Character.isDigit(c) || (c == '+' || c == '-') && i + 1 < n
					&& Character.isDigit(text.charAt(i + 1)) && !afterOperand()) {
				i = numberOrWord(start);
			} else if (isWordChar(c)) {
				i = numberOrWord(start);
			} else if (c == '.' && (i + 1 == n || Character.isWhitespace(text.charAt(i + 1)))) {
				add(Token.DOT, start, ++i);
			} else if (c == decimalPoint && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
				i = numberOrWord(start);
			} else if (c == ',' || c == ';') {
				add(Token.COMMA_SEP, start, ++i);
			} else if (text.startsWith(">=", i)) {
				add(Token._GE_, start, i += 2);
			} else if (text.startsWith("<=", i)) {
				add(Token._LE_, start, i += 2);
			} else if (text.startsWith("<>", i)) {
				add(Token._NE_, start, i += 2);
			} else if (text.startsWith("::", i) || text.startsWith(":>", i)) {
				add(Token.INLINE_INVOKE, start, i += 2);
			} else if (c < 128) {
				add(c, start, ++i);
			} else {
				add(Token.UNKNOWN_TOKEN, start, ++i);
			}
		}
	}

	private boolean isEndMark(int i) {
		char c = text.charAt(i);
		return c == '.' || c == ',' || c == ';';
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '-' || c == '_';
	}

	/**
	 * True when the last token is an operand, so that a following sign is an operator.
	 */
	private boolean afterOperand() {
		for (int k = list.getItemNum() - 1; k >= 0; k--) {
			Token t = list.tokenAt(k);
			if (!t.isSeparator()) {
				int num = t.getToknum();
				return num == ')' || num == Token.USERNAME || num == Token.COBOLWORD
					|| num >= Token.STR_LITERAL && num <= Token.INT_LITERAL
					|| num == Token.FLT_LITERAL || num == Token.EXP_LITERAL;
			}
		}
		return false;
	}

	private int numberOrWord(int start) {
		int n = text.length();
		int i = start;
		if (text.charAt(i) == '+' || text.charAt(i) == '-') {
			i++;
		}
		while (i < n && isWordChar(text.charAt(i))) {
			i++;
		}
		// a word may not end with a hyphen: "A-" is the word A followed by a minus
		while (i > start + 1 && text.charAt(i - 1) == '-') {
			i--;
		}
		String w = text.substring(start, i);
		if (w.matches("[+-]?[0-9]*") && (i > start + 1 || Character.isDigit(text.charAt(start))
				|| i < n && text.charAt(i) == decimalPoint)) {
			int kind = Token.INT_LITERAL;
			if (i + 1 < n && text.charAt(i) == decimalPoint && Character.isDigit(text.charAt(i + 1))) {
				for (i++; i < n && Character.isDigit(text.charAt(i)); i++) {
				}
				kind = Token.FLT_LITERAL;
			}
			if (i + 1 < n && (text.charAt(i) == 'E' || text.charAt(i) == 'e')
					&& text.substring(i + 1).matches("[+-]?[0-9].*")) {
				for (i += 2; i < n && Character.isDigit(text.charAt(i)); i++) {
				}
				kind = Token.EXP_LITERAL;
			}
			add(kind, start, i);
			return i;
		}
		String upper = w.toUpperCase();
		if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')
				&& (" " + LITERAL_PREFIXES + " ").contains(" " + upper + " ")) {
			return literal(start, i);
		}
		int toknum;
		if (contextWords != null && contextWords.containsKey(upper)) {
			toknum = Token.COBOLWORD;
		} else if (!classify) {
			toknum = Token.COBOLWORD;
		} else if ((toknum = CobolToken.getToknum(upper)) < 0) {
			toknum = Token.USERNAME;
		}
		boolean afterPicture = pictureNext;
		add(toknum, start, i);
		// the picture string follows PIC or PICTURE, or their IS
		pictureNext = upper.equals("PIC") || upper.equals("PICTURE") || afterPicture && upper.equals("IS");
		return i;
	}

	/**
	 * A literal starting at start whose opening quote is at quote. A literal without its closing
	 * quote runs to the end of the line.
	 */
	private int literal(int start, int quote) {
		int n = text.length();
		char q = text.charAt(quote);
		int i = quote + 1;
		while (i < n) {
			if (text.charAt(i) == q) {
				if (i + 1 < n && text.charAt(i + 1) == q) {
					i += 2;
					continue;
				}
				add(text.charAt(start) == 'Z' || text.charAt(start) == 'z' ? Token.NT_STR_LITERAL
					: Token.STR_LITERAL, start, i + 1);
				return i + 1;
			}
			i++;
		}
		add(Token.NC_STR_LITERAL, start, n);
		return n;
	}

	private void add(int toknum, int start, int end) {
		if (toknum == Token.SEPARATOR || toknum == Token.COMMA_SEP) {
			if (!withSeparators) {
				return;
			}
		} else {
			pictureNext = false;
		}
		list.addToken(new Token(toknum, text.substring(start, end), line, start, fileName, fileIndex));
	}
}
