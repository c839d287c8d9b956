/*
 * Rewrites typed editor commands before they reach the document. A Tab press becomes spaces up to
 * the next tab stop, and in ANSI fixed format it may not push code past column 72. A command
 * ending in a line delimiter goes to the default indent strategy. Any other typed text is checked
 * against the token it touches. If that token is a closing word, earlier lines are scanned for its
 * unmatched opener, and the command's offset, length and text are reshaped so the closer starts in
 * the opener's column.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Strategia di editing automatico del plug-in Editor di VelteraIDE. Si
 * occupa di convertire i tab in spazi e di allineare i terminatori di
 * istruzione con l'istruzione corrispondente.
 */
public class VelteraAutoEditStrategy implements IAutoEditStrategy {

	/**
	 * Handles commands whose text ends in a legal line delimiter.
	 */
	private DefaultIndentLineAutoEditStrategy defaultStrategy =
		new DefaultIndentLineAutoEditStrategy();
	private VelteraSourceViewerConfiguration configuration;
	/**
	 * Read once from the text widget; only the typed text before its first occurrence is
	 * tokenized.
	 */
	private final String eol;

	public VelteraAutoEditStrategy(
			VelteraSourceViewerConfiguration configuration) {
		this.configuration = configuration;
		this.eol = this.configuration.getEditor().getViewer().getTextWidget().getLineDelimiter();
	}

	/**
	 * True when the cursor column follows an indicator '*' at index 6, the '>' of a "*>", or a
	 * '|', so a Tab there is treated as comment text.
	 */
	private boolean isCommentLine(String line,int offset) {
		int dosStar, pipe;
		if(offset > 6 && line.charAt(6) == '*')
			return true;
		if ((dosStar = line.indexOf("*>")) >= 0 && dosStar + 1 < offset) {
			return true;
		}
		if ((pipe = line.indexOf("|")) >= 0 && pipe < offset) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IAutoEditStrategy#customizeDocumentCommand
	 * (org.eclipse.jface.text.IDocument, org.eclipse.jface.text.DocumentCommand)
	 */
	public void customizeDocumentCommand(IDocument doc, DocumentCommand cmd) {
		if ( cmd.text.equals("\t") && configuration.getEditor().getInsertSpacesForTab() ) {
			boolean insert_mode = configuration.getEditor().isInInsertMode();
			IRegion lineInfo = null;
			try {
				lineInfo = doc.getLineInformationOfOffset(cmd.offset);
			} catch (BadLocationException e) {
				return;
			}
			// Tab stops are 1-based columns and col is 0-based: with stops {8,12}, col 3 gives 4
			// spaces, while col 7 gives 0 at stop 8 and then 4 at stop 12.
			int col = cmd.offset - lineInfo.getOffset();
			boolean spacesIns = false;
			int[] tabStops = configuration.getEditor().getTabStops();
			for (int i=0; i<tabStops.length && !spacesIns; i++) {
				int diff = tabStops[i] - 1 - col;
				if (diff > 0) {
					cmd.text = getSpaces(diff);
					spacesIns = true;
				}
			}
			// Past the last stop, stops continue every tab width: last stop 12, width 4 and col 15
			// give 0 at 16, then 4 spaces at 20.
			if (!spacesIns) {
				int lastStop = tabStops.length > 0 ? tabStops[tabStops.length-1] : 0;
				int extraTabWidth = configuration.getEditor().getTabWidth();
				int i = lastStop + extraTabWidth;
				while (!spacesIns) {
					int diff = i - 1 - col;
					if (diff > 0) {
						cmd.text = getSpaces(diff);
						spacesIns = true;
					}
					i += extraTabWidth;
				}
				if (!spacesIns) {
					cmd.text = getSpaces(i - col);
				}
			}
			if (insert_mode) {
				if (PluginUtilities.isAnsiFixedFormat(configuration.getEditor().getFormat())) {
					String line = null;
					String anLine = null;
					try {
						line = doc.get(lineInfo.getOffset(),lineInfo.getLength());
					} catch (BadLocationException e) {
						return;
					}
					// Columns past 72 are outside the code area, so a Tab that would push visible
					// code beyond them is blocked.
					if (!isCommentLine(line,col)) {
						if (line.length() > 72) {
							anLine = line.substring(0, 72);
						} else {
							anLine = line;
						}
						// Trailing blanks are dropped so only visible content counts against the
						// limit, e.g. 70 visible characters plus 4 spaces exceed 72 and cancel the
						// Tab.
						anLine = anLine.replaceAll("\\s*$", "");
						if (col < anLine.length()) {
							if (anLine.length() + cmd.text.length() > 72) {
								cmd.doit = false;
								cmd.text = "";
								cmd.length = 0;
								return;
							}
							// The command replaces columns col..72 with the spaces plus the
							// shifted text, so everything from column 73 on keeps its position;
							// the caret lands after the spaces.
							if (line.length() > 72) {
								String s = cmd.text;
								cmd.text += line.substring(col, 72 - s.length());
								cmd.length = cmd.text.length();
								cmd.caretOffset = lineInfo.getOffset() + col + s.length();
							}
						}
					}
				}
			} else {
				// Overwrite mode replaces as many characters as spaces were inserted, capped at
				// the line end.
				cmd.length = Math.min(cmd.text.length(), lineInfo.getLength() - col);
			}
			return;
		}
		if (cmd.text == null || TextUtilities.endsWith(doc.getLegalLineDelimiters(), cmd.text) != -1) {
			defaultCustomizeDocumentCommand(doc, cmd);
			return;
		}
		ICompiler compiler = Factory.getCompiler(configuration.getEditor().getProject());
		ITokenList tl = null;
		IRegion lineInfo = null;
		String line = null;
		String newLine = null;
		int col = 0;
		try {
			lineInfo = doc.getLineInformationOfOffset(cmd.offset);
			line = doc.get(lineInfo.getOffset(), lineInfo.getLength());
			col = cmd.offset - lineInfo.getOffset();
		} catch (BadLocationException e) {
			return;
		}
		int eolPos = cmd.text.indexOf(eol);
		String text = (eolPos < 0 || eolPos >= cmd.text.length()) ? cmd.text : cmd.text.substring(0, eolPos);
		// The line as it will read once the command applies; Math.min keeps a replacement running
		// past the line end inside bounds.
		newLine = new StringBuilder(line).replace(col, Math.min(col + cmd.length, line.length()), text).toString();
		int format = configuration.getEditor().getFormat();
		tl = compiler.tokenizer(new StringBuffer(newLine), '.', false);
		String tok = null;
		int offset = -1;
		// Picks the first token whose end lies beyond col, i.e. the word being typed or touched,
		// and stops at the first comment token.
		for (IToken t = tl.getFirstWithSep(); t != null && tok == null; t = tl.getNextWithSep()) {
			if (isComment(t.getWord(),t.getOffset(),format)) {
				// nothing to do once a comment starts
				return;
			} else if ((t.getOffset() + t.getWord().length() > col)) {
				tok = t.getWord();
				offset = t.getOffset();
			}
		}
		// No alignment when nothing was found, or when a replacing command starts exactly at the
		// token's first character.
		if (tok == null || offset == col && cmd.length > 0) {
			return;
		}
		String word = tok.toUpperCase();
		// Words without an entry in endTokens are not closers and are left untouched.
		String matchingWord = CompilerTokens.endTokens.get(word);
		if (matchingWord != null) {
			int startLine = -1;
			int match = 0;
			int line_nr = 0;
			int pos = -1;
			try {
				line_nr = doc.getLineOfOffset(cmd.offset);
				startLine = line_nr;
				pos = -1;
				match = 0;
			} catch (BadLocationException e) {
				return;
			}
			// Walks upward from the current line, counting further closers as nesting; an opener
			// met while match is 0 is the partner, and its column is kept in pos.
			outer: while (line_nr >= 0) {
				try {
					IRegion info = doc.getLineInformation(line_nr);
					line = doc.get(info.getOffset(), info.getLength());
				} catch (BadLocationException e) {
					return;
				}
				tl = compiler.tokenizer(new StringBuffer(line), '.', true);
				IToken t = tl.getFirstWithSep();
				while (t != null && !isComment(t.getWord(),t.getOffset(),format)) {
					String enclosedTok = t.getWord().toUpperCase();
					if (enclosedTok.equals(word)) {
						match++;
					} else if (enclosedTok.equals(matchingWord)) {
						// Peeks at the token after PERFORM and restores the list position; when
						// that token has number 10009, this PERFORM is not counted as an opener.
						if (matchingWord.equals("PERFORM")) {
							// look at the token after PERFORM, then restore
							// the list position
							int currPos = tl.getCurrentIndex();
							IToken tt = tl.getNext();
							tl.getAt(currPos);
							if (tt != null && tt.getToknum() == 10009) {
								t = tl.getNextWithSep();
								continue;
							}
						}
						if (match == 0) {
							pos = t.getOffset();
							break outer;
						}
						match--;
					}
					t = tl.getNextWithSep();
				}
				line_nr--;
			}
			// line_nr < startLine requires the opener to sit on an earlier line.
			if (pos >= 0 && line_nr < startLine) {
				// A positive gap pads the token rightwards. Example: END-IF at 4, opener at 8,
				// typing F at col 9: the offset moves back 5, delPos is 1, and the text becomes
				// four spaces plus END-IF.
				int nspaces = pos - offset;
				if (nspaces > 0) {
					cmd.offset -= col - offset;
					cmd.length += col - offset;
					// delPos counts the characters of cmd.text already inside the token; they are
					// dropped because tok carries them.
					int delPos = offset + tok.length() - col;
					if (delPos < 0) {
						cmd.text = getSpaces(nspaces) + tok + cmd.text;
					} else if (delPos <= cmd.text.length()) {
						cmd.text = getSpaces(nspaces) + tok + cmd.text.substring(delPos);
					} else {
						// When the token runs past the typed text, the length grows to swallow the
						// rest of the old token.
						cmd.length += delPos - cmd.text.length();
						cmd.text = getSpaces(nspaces) + tok;
					}
				} else if (nspaces < 0) {
					// The closer sits too far right: the -nspaces characters before the token are
					// removed, but only if they are all blank.
					int delSpaces = col - offset - nspaces;
					int delPos = offset + tok.length() - col;
					String toDel = "";
					try {
						toDel = doc.get(cmd.offset - delSpaces, -nspaces);
					} catch (BadLocationException e) {
						return;
					}
					if (toDel.trim().length() > 0) {
						return;
					}
					cmd.offset -= delSpaces;
					cmd.length += delSpaces;
					if (delPos < 0) {
						cmd.text = tok + cmd.text;
					} else if (delPos <= cmd.text.length()) {
						cmd.text = tok + cmd.text.substring(delPos);
					} else {
						cmd.length += delPos - cmd.text.length();
						cmd.text = tok;
					}
				}
			}
		}
	}

	private void defaultCustomizeDocumentCommand(IDocument doc,
			DocumentCommand cmd) {
		defaultStrategy.customizeDocumentCommand(doc, cmd);
	}

	/**
	 * Recognises comment starts: "*>" or "|" anywhere, '*' at offset 0 in terminal or variable
	 * format, and '*' at offset 6 in ANSI fixed, long-line or variable format.
	 */
	private boolean isComment(String s,int offset,int format) {
		return (s.startsWith("*>") || s.startsWith("|") ||
				(s.equals("*") && offset == 0 &&
					(PluginUtilities.isTerminalFormat(format) || PluginUtilities.isVariableFormat(format))) ||
				(s.equals("*") && offset == 6 &&
					(PluginUtilities.isAnsiFixedFormat(format) || PluginUtilities.isLongLineFormat(format) || PluginUtilities.isVariableFormat(format))));
	}
	
	/**
	 * Returns an empty string for n of 0 or less.
	 */
	private String getSpaces(int n) {
	    StringBuilder copy=new StringBuilder();
	    for (int i=0; i<n; i++) {
	    	copy.append(' ');
	    }
	    return copy.toString();
	}
}
