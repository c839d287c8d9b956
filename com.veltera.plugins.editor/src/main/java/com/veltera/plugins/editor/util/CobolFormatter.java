/*
 * Turns one COBOL source line into finished output lines, and builds comment lines. formatLine
 * chooses by ansiFormat. ANSI layout puts a seven-column prefix before a 65-character text area.
 * Terminal layout wraps at lineLimit. Both layouts use analyzeAndReplace to find the string
 * literal to avoid splitting, break at whitespace outside it, indent continuation lines by the
 * line's leading spaces, and end each output line with eol. When generationMode is not
 * DEFAULT_GENERATION, the same scan also changes the case of letters outside literals.
 */
package com.veltera.plugins.editor.util;

/**
 * Cobol Formatter
 */
public class CobolFormatter {

	/** Default generation mode */
	public static final int DEFAULT_GENERATION = 0;
	/** Lower generation mode */
	public static final int LOWERCASE_GENERATION = 1;
	/** Upper generation mode */
	public static final int UPPERCASE_GENERATION = 2;

	/**
	 * Width of the ANSI text area; with the seven-column prefix a full line ends at column 72.
	 */
	private static final int ANSI_LIMIT = 65;

	private final String eol;

	private boolean ansiFormat;
	/**
	 * Wrap width for terminal layout only; setLineLimit keeps it within 1..320.
	 */
	private int lineLimit = 250;
	private final int generationMode;
	/**
	 * True only for UPPERCASE_GENERATION, so every other non-default mode, including unknown
	 * values, lowercases.
	 */
	private final boolean generationUpperCase;

	/**
	 * Cobol Formatter
	 * 
	 * @param ansiFormat
	 *            ansi format
	 * @param generationMode
	 *            generation case
	 * @param eol
	 *            string with line separator characters (like System.getProperty("line.separator"))
	 */
	public CobolFormatter(boolean ansiFormat, int generationMode, String eol) {
		this.eol = eol;
		this.ansiFormat = ansiFormat;
		this.generationMode = generationMode;
		this.generationUpperCase = this.generationMode == UPPERCASE_GENERATION;
	}

	/**
	 * Returns l spaces, or an empty string when l is zero or negative.
	 */
	private static String spaces(int l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l; i++)
			sb.append(' ');
		return sb.toString();
	}

	private String formatLineTerminal(String line) {
		StringBuilder out = new StringBuilder();

		// A null buffer means analyzeAndReplace only locates literals and the text keeps its case.
		StringBuilder wrapper = (generationMode != DEFAULT_GENERATION ? new StringBuilder() : null);

		if (line.length() <= lineLimit) {
			if (wrapper != null) {
				analyzeAndReplace(line.toCharArray(), lineLimit, wrapper);
				line = wrapper.toString();
			}
			out.append(line).append(eol);
		} else {
			int shift = 0;
			for (shift = 0; shift < line.length() && line.charAt(shift) == ' '; shift++) {
			}
			// Indentation wider than the limit is cut one limit at a time. With limit 10 and 23
			// leading spaces, ten characters are dropped twice, leaving shift 3.
			while (shift > lineLimit) {
				shift -= lineLimit;
				line = line.substring(lineLimit);
			}
			while (line.length() > lineLimit) {
				int pos2;
				// Only the first lineLimit characters, plus any literal crossing that point, are
				// converted here. The rest is copied as is and converted on a later pass, which is
				// why the buffer is emptied after each use.
				int[] strings = analyzeAndReplace(line.toCharArray(), lineLimit, wrapper);
				if (wrapper != null) {
					line = wrapper.toString();
					wrapper.delete(0, wrapper.length());
				}
				// Searches back for whitespace outside the literal. With limit 10, "  MOVE AAAA TO
				// B" breaks after the space at index 6, giving "  MOVE " and then "  AAAA TO B".
				for (pos2 = lineLimit; pos2 >= shift
					&& (!isSeparator(line.charAt(pos2)) || (pos2 >= strings[0] && pos2 <= strings[1])); pos2--) {
				}
				if (pos2 >= shift) {
					out.append(line.substring(0, pos2 + 1)).append(eol);
					line = spaces(shift) + line.substring(pos2 + 1);
				} else {
					// With no break point at or before the limit, the line overflows to the next
					// whitespace; if none lies before the last character, the whole rest goes out
					// unbroken.
					for (pos2 = lineLimit + 1; pos2 < line.length() - 1
						&& (!isSeparator(line.charAt(pos2)) || (pos2 >= strings[0] && pos2 <= strings[1])); pos2++) {
					}
					if (pos2 < line.length() - 1) {
						out.append(line.substring(0, pos2 + 1)).append(eol);
						line = spaces(shift) + line.substring(pos2 + 1);
					} else {
						out.append(line);
						line = "";
					}
				}
			}
			// The remainder fits, so it gets its own case pass here.
			if (line.length() > 0) {
				if (wrapper != null) {
					analyzeAndReplace(line.toCharArray(), lineLimit, wrapper);
					line = wrapper.toString();
				}
				out.append(line);
			}
			out.append(eol);
		}
		return out.toString();
	}

	/**
	 * Returns the start and end index of the last literal opened before pos, or -1 for either that
	 * is not set. When wrapper is not null, each character is copied into it with case changes as
	 * the mode asks. Past pos the scan stops at the first point outside a literal and copies the
	 * rest verbatim. Case changes keep the length, so indices found on the original text stay
	 * valid on the converted text.
	 */
	private int[] analyzeAndReplace(char[] line, int pos, StringBuilder wrapper) {
		boolean inString = false;
		int[] strings = new int[]{ -1, -1 };
		char delimiter = 0;
		boolean colon = false;
		for (int i = 0; i < line.length;) {
			if (i >= pos && !inString) {
				if (wrapper != null) {
					wrapper.append(new String(line, i, line.length - i));
				}
				break;
			}
			if (line[i] == '"') {
				if (wrapper != null) {
					wrapper.append(line[i]);
				}
				// A doubled quote is copied and skipped as one unit, so 'IT''S' stays a single
				// literal.
				if (i < (line.length - 1) && line[i + 1] == '"') {
					if (wrapper != null) {
						wrapper.append(line[i + 1]);
					}
					i++;
				} else if (inString) {
					// A double quote inside an apostrophe literal leaves it open.
					if (delimiter == '"') {
						// closing "
						strings[1] = i;
						inString = false;
						delimiter = 0;
					}
				} else {
					// first "
					delimiter = '"';
					strings[0] = i;
					inString = true;
				}
			} else if (line[i] == '\'') {
				if (wrapper != null) {
					wrapper.append(line[i]);
				}
				if (i < (line.length - 1) && line[i + 1] == '\'') {
					if (wrapper != null) {
						wrapper.append(line[i + 1]);
					}
					i++;
				} else if (inString) {
					if (delimiter == '\'') {
						// closing '
						strings[1] = i;
						inString = false;
						delimiter = 0;
					}
				} else {
					// first '
					delimiter = '\'';
					strings[0] = i;
					inString = true;
				}
			} else if (wrapper != null) {
				if (inString) {
					wrapper.append(line[i]);
				} else if (colon) {
					wrapper.append(line[i]);
					if (!Character.isJavaIdentifierPart(line[i]))
						colon = false;
				} else if (line[i] == ':') {
					wrapper.append(line[i]);
					if (i < line.length - 1 && line[i + 1] == '>') {
						wrapper.append(line[i + 1]);
						i++;
						colon = true;
					}
				} else {
					if (Character.isLetter(line[i])) {
						if (generationUpperCase)
							wrapper.append(Character.toUpperCase(line[i]));
						else
							wrapper.append(Character.toLowerCase(line[i]));
					} else {
						wrapper.append(line[i]);
					}
				}
			}
			i++;
		}
		return strings;
	}

	/**
	 * Continuation lines get six spaces and an indicator column holding '-' when they continue a
	 * split literal or word.
	 */
	private String formatLineANSI(String line) {
		StringBuilder out = new StringBuilder();
		
		StringBuilder wrapper = (generationMode != DEFAULT_GENERATION ? new StringBuilder() : null);

		if (line.length() <= ANSI_LIMIT) {
			if (wrapper != null) {
				analyzeAndReplace(line.toCharArray(), ANSI_LIMIT, wrapper);
				line = wrapper.toString();
				
			}
			out.append("       ").append(line).append(eol);
		} else {
			int shift = 0;
			for (shift = 0; shift < line.length() && line.charAt(shift) == ' '; shift++) {
			}
			// Strips whole 65-character blocks of indentation until shift is below 65.
			while (shift >= ANSI_LIMIT) {
				shift -= ANSI_LIMIT;
				line = line.substring(ANSI_LIMIT);
			}
			boolean hyphen = false;
			while (line.length() > ANSI_LIMIT) {
				char[] chars = line.toCharArray();

				int pos2;
				int[] strings = analyzeAndReplace(chars, ANSI_LIMIT, wrapper);
				if (wrapper != null) {
					line = wrapper.toString();
					wrapper.delete(0, wrapper.length());
				}
				// A literal that opens inside the text area and closes at or past index 65 is cut
				// at the limit. The next line restarts with the same delimiter c and gets '-'.
				if (strings[0] < ANSI_LIMIT && strings[1] >= ANSI_LIMIT) {
					out.append("      ");
					if (hyphen) {
						out.append("-");
					} else {
						out.append(" ");
					}
					char c = chars[strings[0]];

					if (line.charAt(ANSI_LIMIT - 1) == c) {
						// if char before ANSI_LIMIT is equal to c
						// check if next to limit and prev to limit are equal to c
						int delims = 1;
						// Counts the run of delimiters ending at index 64. For example, three at
						// 62..64 plus one at 65 is an odd run, so pos2 becomes 64.
						for (int i = ANSI_LIMIT - 2; i >= 0 && line.charAt(i) == c; i--) {
							delims++;
						}
						if (((delims & 1) == 1) && line.charAt(ANSI_LIMIT) == c) {
							// keep an escaped delimiter pair together by breaking one char earlier
							out.append(' ');
							pos2 = ANSI_LIMIT - 1;
						} else {
							pos2 = ANSI_LIMIT;
						}
					} else {
						pos2 = ANSI_LIMIT;
					}
					out.append(line.substring(0, pos2)).append(eol);
					hyphen = true;
					line = spaces(shift) + c + line.substring(pos2);
				} else {
					// Whitespace inside the literal range does not count as a break point.
					for (pos2 = ANSI_LIMIT; pos2 >= shift && !isSeparator(chars[pos2], pos2, strings); pos2--) {
					}
					if (pos2 >= shift) {
						out.append("      ");
						if (hyphen) {
							out.append("-");
						} else {
							out.append(" ");
						}
						out.append(line.substring(0, pos2 + 1)).append(eol);
						line = spaces(shift) + line.substring(pos2 + 1);
						hyphen = false;
					} else {
						out.append("      ");
						if (hyphen) {
							out.append("-");
						} else {
							out.append(" ");
						}
						out.append(line.substring(0, ANSI_LIMIT)).append(eol);
						// A hard cut followed by a non-whitespace character means a word was
						// split, so the next line gets '-'.
						hyphen = !(chars.length <= ANSI_LIMIT || isSeparator(chars[ANSI_LIMIT]));
						line = spaces(shift) + line.substring(ANSI_LIMIT);
					}
				}
			}
			if (line.length() > 0) {
				out.append("      ");
				if (hyphen) {
					out.append("-");
				} else {
					out.append(" ");
				}
				if (wrapper != null) {
					analyzeAndReplace(line.toCharArray(), ANSI_LIMIT, wrapper);
					line = wrapper.toString();
				}
				out.append(line);
			}
			out.append(eol);
		}
		return out.toString();
	}

	private static boolean isSeparator(char c, int i, int[] strings) {
		if (isSeparator(c)) {
			// The literal range is inclusive; with the default -1,-1 every whitespace position
			// qualifies.
			return (i < strings[0] || i > strings[1]);
		} else {
			return false;
		}
	}

	private static boolean isSeparator(char c) {
		return Character.isWhitespace(c);
	}

	/**
	 * Format a comment
	 * 
	 * @param comment
	 *            the comment
	 * @return the comment with the prefix
	 */
	public String formatComment(String comment) {
		return formatComment(comment, (ansiFormat ? "      " : null));
	}

	/**
	 * Format a comment
	 * 
	 * @param comment
	 *            the comment
	 * @param prefix
	 *            the prefix for the ANSI sequence area
	 * @return the comment with the prefix
	 */
	public String formatComment(String comment, String prefix) {
		StringBuilder out = new StringBuilder();
		// The prefix fills the six-column sequence area, cut or padded to six. "AB" becomes "AB"
		// plus four spaces, then '*' in column 7 marks the comment.
		if (ansiFormat) {
			if (prefix == null)
				prefix = "      ";
			else if (prefix.length() > 6)
				prefix = prefix.substring(0, 6);
			out.append(prefix);
			int i = 6 - prefix.length();
			if (i > 0) {
				out.append("      ".substring(0, i));
			}
			out.append("*");
		} else {
			// Free layout uses the "*>" marker and ignores prefix.
			out.append("*>");
		}
		out.append(comment);
		out.append(eol);
		return out.toString();
	}

	/**
	 * Format a line
	 * 
	 * @param line
	 *            the line
	 * @return the formatted line
	 */
	public String formatLine(String line) {
		if (ansiFormat)
			return formatLineANSI(line);
		return formatLineTerminal(line);
	}

	/**
	 * @return the line limit
	 */
	public int getLineLimit() {
		return lineLimit;
	}

	/**
	 * Set the line limit
	 * 
	 * @param lineLimit
	 *            the line limit
	 */
	public void setLineLimit(int lineLimit) {
		this.lineLimit = lineLimit;
		// setLineLimit(0) and setLineLimit(400) both give 320.
		if (this.lineLimit <= 0 || this.lineLimit > 320)
			this.lineLimit = 320;
	}

	/**
	 * @return true if format is ANSI
	 */
	public boolean isAnsiFormat() {
		return ansiFormat;
	}

	/**
	 * @param ansiFormat
	 *            true if format is ANSI
	 */
	public void setAnsiFormat(boolean ansiFormat) {
		this.ansiFormat = ansiFormat;
	}

	/**
	 * @return Returns the generationMode.
	 */
	public int getGenerationMode() {
		return generationMode;
	}

	/**
	 * @return Returns the lineDelimiter.
	 */
	public String getLineDelimiter() {
		return eol;
	}

	/**
	 * Format the username
	 * 
	 * @param usr
	 *            the username
	 * @param mode
	 *            the mode
	 * @return the formatted username
	 */
	public static String formatUsername(String usr, int mode) {
		// Only the lowercase and uppercase modes change usr; any other mode returns it unchanged.
		switch (mode) {
		case LOWERCASE_GENERATION:
			return usr.toLowerCase();
		case UPPERCASE_GENERATION:
			return usr.toUpperCase();
		default:
			return usr;
		}
	}
	
	/**
	 * Prints seven spaces then the unchanged sample; println adds a second break after eol.
	 */
	public static void main(String[] args) {
		String line = "   move a to b";
		CobolFormatter cf = new CobolFormatter(true, DEFAULT_GENERATION, System.getProperty("line.separator", "\n"));
		System.out.println(cf.formatLineANSI(line));
	}
}
