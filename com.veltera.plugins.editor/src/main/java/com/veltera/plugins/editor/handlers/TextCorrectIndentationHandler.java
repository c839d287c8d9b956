/*
 * Re-indents whole lines in a COBOL source editor: the lines touched by the selection, or the
 * caret line when nothing is selected. execute first runs an inline analysis of the editor
 * contents. A local verb notifier gives each selected line inside a verb's span an indent based on
 * how deeply that verb is nested. Lines still at -1 are handled by indentLine, which scans
 * backward through per-line token lists for an anchor (an opener, a PROCEDURE token or a lower
 * level number) and shifts the line's first token relative to it. The lineIndent array, indexed
 * from the first selected line, is shared by the notifier, indentLine and indent, and the rebuilt
 * text replaces the lines in one compound undo step.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.interfaces.compiler.IVerb;
import com.veltera.interfaces.compiler.VerbNotifierExt;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.CobolFormatter;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.VarDecl;
import com.veltera.plugins.editor.util.intf.CompilerTokens;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class TextCorrectIndentationHandler 
extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		SelectionRanges range = getSelectionRanges(
				HandlerUtil.getActiveEditor(event));
		// Nothing is done when the active editor is not a VelteraEditor and does not adapt to one,
		// or when no line was found; every path of execute returns null.
		if (range.velteraEditor == null || 
				range.viewer == null || range.startLineNumber < 0) {
			return null;
		}

		final String fileName = range.velteraEditor.getEditorInput().getName();
		StringBuilder content = new StringBuilder();
		final int tabw = range.velteraEditor.getTabWidth();
		// linesAdded from getContentsForPcc is added to a token's file line number minus 1 to get
		// a widget line index; any exception there aborts the command silently.
		final int linesAdded;
		try {
			linesAdded = range.velteraEditor.getContentsForPcc(content);
		} catch (Exception e) {
			return null;
		}
		
		final int[] lineIndent = new int[range.endLineNumber - range.startLineNumber + 1];
		Arrays.fill(lineIndent, -1);

		StringReader reader = new StringReader(content.toString());
		// The token callback dereferences lastVerb, so it relies on foundVerb(IVerb) having been
		// called first for the verb being reported.
		class MyVerbNotifier 
		implements VerbNotifierExt  {
			IVerb lastVerb;
			@Override
			public boolean foundVerb(IToken fileVerb, IToken end, IToken endWith) {
				File f = new File(fileVerb.getFileName());
				// Verbs whose token comes from a file with another name than the editor input are
				// skipped, and analysis continues.
				if (!f.getName().equals(fileName)) {
					return true;
				}
				int startLN = fileVerb.getFLN() + linesAdded - 1;
				// This is the only path that returns false: the verb starts below the range.
				if (range.endLineNumber < startLN) {
					return false;
				}
				// A later endWith in the same file index stretches the verb's span to that token.
				if (endWith != null && 
					endWith.getFLN() > end.getFLN() && 
					endWith.getFileIndex() == end.getFileIndex()) {
					end = endWith;
				}
				int endLN = end.getFLN() + linesAdded - 1;
				boolean startIn = startLN >= range.startLineNumber && startLN <= range.endLineNumber;
				if (startIn || 
					(endLN >= range.startLineNumber && endLN <= range.endLineNumber)) {
					// lvl is tabw for each ancestor verb above lastVerb's parent; with tabw 4 and
					// two ancestors, lvl is 8.
					IVerb parent = lastVerb.getParent().getParentVerb();
					int lvl = 0;
					while (parent != null) {
						lvl += tabw;
						parent = parent.getParent().getParentVerb();
					}
					int offset = 0;
					// offset is the width of the prefix skipped before reading a line's words: 7
					// for formats 1, 5 and 6, 1 for format 2, otherwise 0.
					switch (range.velteraEditor.getFormat()) {
					case 1:
					case 5:
					case 6:
						offset = 7;
						break;
					case 2:
						offset = 1;
						break;
					}
					
					StyledText styledText = range.viewer.getTextWidget();
					// The verb's span is clipped to the range so the lineIndent slots stay in
					// bounds.
					int startLine = Math.max(range.startLineNumber, startLN);
					int endLine = Math.min(range.endLineNumber, endLN);			
					int fin = -1;
					// An earlier verb's value wins; fin records the first line that was already
					// claimed.
					for (int ln = startLine; ln <= endLine; ln++) {
						if (lineIndent[ln - range.startLineNumber] == -1) {
							lineIndent[ln - range.startLineNumber] = lvl;
						} else {
							if (fin < 0) {
								fin = ln;
							}
						}
					}
					if (fin >= 0) {
						for (int l = startLine + 1; l < fin - 1; l++) {
							lineIndent[l - range.startLineNumber] += tabw;
						}
					} else if (endLine > startLine){
						String word = styledText.getLine(endLine);
						if (offset > 0 && word.length() > offset) {
							word = word.substring(offset);
						}
						word = word.trim().toUpperCase();
						if (word.startsWith("END-")) {
							endLine--;
						}
						for (int l = startLine + 1; l <= endLine; l++) {
							lineIndent[l - range.startLineNumber] += tabw;
						}
					}
					// When the verb starts in range, the column of the first letter on its line,
					// after the prefix, is compared with the keyword's token offset. If the letter
					// lies more than one column before the keyword, tabw is taken back from the
					// verb's lines.
					if (startIn) {
						String word = styledText.getLine(startLN);
						if (offset > 0 && word.length() > offset) {
							word = word.substring(offset);
						}
						int pos = 0;
						for (; pos < word.length() && !Character.isLetter(word.charAt(pos)); pos++);
						int toknumStart = lastVerb.getKeyWord().getOffset();
						if (pos < toknumStart - 1) {
							for (int l = startLN; l <= endLine && l <= endLN; l++) {
								lineIndent[l - range.startLineNumber] -= tabw;
							}
						}
					}
				}
				return true;
			}
			
			public boolean foundVerb(IVerb verb) {
				lastVerb = verb;
				return true;
			}
		};
		MyVerbNotifier verbNotifier = new MyVerbNotifier();
		// inlineAnalyze drives both callbacks, so lineIndent is complete only after this call
		// returns.
		PluginUtilities.inlineAnalyze(range.velteraEditor, reader, fileName, null, 
				verbNotifier);

		ICompiler compiler = com.veltera.plugins.editor.util.intf.Factory.getCompiler(range.velteraEditor.getProject());
		CompilerTokens syntax = com.veltera.plugins.editor.util.intf.Factory.getCompilerTokens(range.velteraEditor.getProject());
		String lineDelimiter = range.viewer.getTextWidget().getLineDelimiter();
		CobolFormatter formatter = new CobolFormatter(true, 0, lineDelimiter);
		StyledText styledText = range.viewer.getTextWidget();
		String newContent = indentText(
				compiler, syntax, range.velteraEditor, 
				styledText, range.startLineNumber, range.endLineNumber,
				lineIndent, formatter);
		if (newContent != null) {
			int start = range.startOffset;
			int len = range.endOffset - range.startOffset;
			// The caret is restored to the same numeric offset, not to the same text, after the
			// replacement.
			int caret = styledText.getCaretOffset();
			
			final IUndoManager undoManager = range.viewer.getUndoManager();
			
			// The compound change lets a single undo revert the whole re-indent.
			undoManager.beginCompoundChange();
			styledText.replaceTextRange(start, len, newContent);
			undoManager.endCompoundChange();
			
			styledText.setCaretOffset(caret);
		}
		return null;
	}

	/**
	 * Builds the replacement by re-indenting each line in order, with a delimiter between lines
	 * but none after the last. That matches the replaced range, which ends at the end of the last
	 * line's text. tokenLists caches token lists per range line across all calls.
	 */
	protected String indentText(
			ICompiler compiler, 
			CompilerTokens syntax, VelteraEditor velteraEditor,
			StyledText viewer, 
			int startLine, int endLine, 
			int[] lineIndents, 
			CobolFormatter formatter) {
		
		ITokenList[] tokenLists = new ITokenList[endLine - startLine + 1];
		StringBuilder outString = new StringBuilder();
		for (int i = startLine; i <= endLine; i++) {
			String newLine = indentLine(
					compiler, 
					syntax, velteraEditor, viewer, i, 
					startLine, lineIndents, tokenLists, formatter);
			outString.append(newLine);
			if (i < endLine) {
				outString.append(formatter.getLineDelimiter());
			}
		}
		return outString.toString();
	}
	
	/**
	 * A comment is a '*' token at offset 6 in ANSI fixed, variable or long-line formats, a '*' at
	 * offset 0 in terminal or variable formats, or any word starting with "*>". Offset 6 is the
	 * indicator column after getTokenList pads the line.
	 */
	private boolean isComment(IToken t, int format) {
		boolean isAnsiFixed = PluginUtilities.isAnsiFixedFormat(format);
		boolean isTerminal = PluginUtilities.isTerminalFormat(format);
		boolean isFree = PluginUtilities.isVariableFormat(format);
		boolean isLL = PluginUtilities.isLongLineFormat(format);
		return ((t.getToknum() == '*' && 
				((t.getOffset() == 6 && 
					(isAnsiFixed || isFree || isLL)) ||
					(t.getOffset() == 0 && 
					(isTerminal || isFree))
				)
			) ||
			t.getWord().startsWith("*>"));
	}
	
	/**
	 * Rebuilds the line from scratch when the notifier gave it an indent; otherwise copies the
	 * line and lets indent shift its first token next to an anchor found by scanning upward.
	 */
	private String indentLine(
			ICompiler compiler, 
			CompilerTokens syntax, VelteraEditor velteraEditor,
			StyledText viewer, int lineIndex, int firstLine, int[] lineIndents, 
			ITokenList[] tokenList, CobolFormatter formatter) {
	
		String lineText = viewer.getLine(lineIndex);
		int fmt = velteraEditor.getFormat();
		
		ITokenList tl = getTokenList(compiler, lineIndex - firstLine, tokenList, lineIndex, viewer, fmt);
		IToken firstToken = tl.getFirst();
		// Blank lines and comment lines are returned unchanged.
		if (firstToken == null || isComment(firstToken, fmt)) {
			return lineText;
		}
		StringBuilder newLine = new StringBuilder();
		int currentLineIndent = lineIndents[lineIndex - firstLine];
		// The prefix is kept, then the indent plus a base of 4 (0 for format 2) in spaces, then
		// the trimmed text. In format 1 with indent 4, the text starts 8 spaces after the
		// 7-character prefix.
		if (currentLineIndent >= 0) {
			switch (fmt) {
			case 1:
			case 5:
			case 6:
			case 2: {
				int offset = 0;
				int ind = 4;
				if (fmt == 2) {
					offset = 1;
					ind = 0;
				} else {
					offset = 7;
					ind = 4;
				}
				if (lineText.length() <= offset) {
					// Lines no longer than the prefix are left as they are.
					return lineText;
				}
				newLine.append(lineText.substring(0, offset));
				String nl = getSpaces(currentLineIndent + ind) + 
						lineText.substring(offset).trim();
				
				// In format 1, if prefix plus body would exceed 72 characters (7 + 65), the line
				// goes through formatter.formatLine and the formatter's own first 7 characters are
				// dropped.
				if (fmt == 1 && 
					nl.length() > 65) {
					newLine.append(
						formatter.formatLine(nl).substring(offset));
				} else {
					newLine.append(nl);
				}
			} break;
			default:
				if (currentLineIndent > 0) {
					newLine.append(getSpaces(currentLineIndent));
				}
				newLine.append(lineText.trim());
				break;
			}
			return newLine.toString();
		}
		// Indent-less lines keep their text and are edited in place by indent.
		newLine.append(lineText); 

		int tabw = velteraEditor.getTabWidth();
		IsFragment isFragment = velteraEditor.getFragmentAtLine(lineIndex);
		int fragmentType = isFragment != null ? isFragment.getType() : 0;
		boolean foundIndentation = false;
		switch (fragmentType) {
		case IsFragment.PARAGRAPH:
			// A line that starts with the paragraph's own name is aligned with the nearest
			// line-leading PROCEDURE token, with no extra spaces.
			if (firstToken.getWord().equalsIgnoreCase(
					isFragment.getName())) {
				IToken procedureToken = findToken(
						compiler, 
						syntax.PROCEDURE, viewer, 
						lineIndex - 1, firstLine, tokenList, fmt);

				indent(velteraEditor, newLine, 
						procedureToken, firstToken, lineIndex, firstLine, lineIndents, 
						0, formatter);

			} else {
				String closing = CompilerTokens.endTokens.get(firstToken.getWord().toUpperCase());
				IToken start;
				int spaces;
				// A closing word lines up with its matching opener. Other lines sit tabw deeper
				// than a non-PROCEDURE opener, or 4 deeper when the opener is PROCEDURE or none is
				// found.
				if (closing != null) {
					start = findOpenToken(
							compiler, 
							syntax, viewer,	lineIndex - 1, firstLine, tokenList, 
							closing, fmt);
					spaces = 0;
				} else {
					start = findOpenToken(
							compiler, 
							syntax, viewer, lineIndex - 1, firstLine, tokenList, fmt);
					if (start != null && start.getToknum() != syntax.PROCEDURE) {
						spaces = tabw;
					} else {
						spaces = 4;
					}
				}
				indent(velteraEditor, newLine, start, firstToken, 
					lineIndex, firstLine, lineIndents, spaces, formatter);
			}
            break;

		case IsFragment.VARIABLE: {
			IsFragment var = isFragment;
			// The walk up to the first non-variable ancestor yields the name that
			// findLevelNumberLess accepts as a stop word.
			while (var.getType() == IsFragment.VARIABLE) {
				var = var.getParent();
			}
			int level = ((VarDecl)isFragment).getLevel();
			// With level 1 no positive level number is lower, so a 77 or 78 item can anchor only
			// on a line starting with a prefix of that ancestor name.
			if (level == 77 || level == 78) {
				level = 1;
			}
			IToken open = findLevelNumberLess(
							compiler, 
							level, 
							viewer,	lineIndex - 1, firstLine, tokenList, 
							var.getName().toUpperCase(), fmt);
			int spaces;
			// An anchor with token number 10002 gets tabw extra; otherwise a '?' token at offset 6
			// becomes the anchor with no extra spaces.
			if (open != null && open.getToknum() == 10002) {
				spaces = tabw;
			} else {
				spaces = 0;
				open = compiler.newToken('?', lineIndex, 6, "");
			}
			indent(velteraEditor, newLine, 
					open, firstToken, lineIndex, firstLine, lineIndents, spaces, formatter);
			break;
		}

		default:
			if (firstToken.getToknum() == 10009) {
				IToken nextToken = tl.getNext();
				if (nextToken != null && 
					nextToken.getToknum() == 10006) {
					IToken procedureToken = findToken(compiler, 
							syntax.PROCEDURE, viewer, 
							lineIndex - 1, firstLine, tokenList, fmt);
					if (procedureToken != null) {
						indent(velteraEditor, newLine, 
								procedureToken, firstToken, lineIndex, firstLine, lineIndents, 
								0, formatter);
						foundIndentation = true;
					}
				} else if (nextToken != null) {
					// Steps the list back after peeking at the token that follows the first one.
					tl.getPrevious();
				}
			}
			if (!foundIndentation) {
				// A closing word aligns with its matching opener, when one is found above.
				String otherToken = CompilerTokens.endTokens.get(
						firstToken.getWord().toUpperCase());
				if (otherToken != null) {
					IToken tk = findOpenToken(
							compiler, syntax,
							viewer, lineIndex - 1, firstLine, tokenList, 
							otherToken, fmt);
					if (tk != null) {
						indent(velteraEditor, newLine, 
								tk, firstToken, lineIndex, firstLine, lineIndents, 0, 
								formatter);
						foundIndentation = true;
					}
				}
			}
			if (!foundIndentation) {
				IToken tk = findOpenToken(compiler, syntax,
						viewer, lineIndex - 1, firstLine, tokenList, fmt);
				if (tk != null) {
					// The nearest open construct above gives 4 extra spaces under PROCEDURE and
					// tabw under anything else.
					int ts = tk.getToknum() == syntax.PROCEDURE ? 4 : tabw;
					indent(velteraEditor, newLine, 
							tk, firstToken, lineIndex, firstLine, lineIndents,
							ts, formatter);
					foundIndentation = true;
				}
			}
			if (!foundIndentation) {
				// As a last resort, the line's level number is matched against an earlier line
				// with a lower one.
				int level = CompilerTokens.getLevelNumber(firstToken.getWord());
				if (level == 77 || level == 78) {
					level = 1;
				}
				IToken tk = findLevelNumberLess(
						compiler, 
						level,
						viewer, lineIndex - 1, firstLine, tokenList, null, fmt);
				int ts = 0;
				if (tk != null) {
					if (tk.getToknum() == 10002){
						ts = tabw;
					}
					indent(velteraEditor, newLine, 
							tk, firstToken, lineIndex, firstLine, lineIndents, ts, 
							formatter);
					foundIndentation = true;
				}
			}
			break;
		}
		return newLine.toString();
	}
	
	/**
	 * Inserts or deletes spaces before the line's first token so that it lands addSpaces past the
	 * anchor's offset plus the anchor line's stored shift. For example, anchor offset 11 with no
	 * stored shift, token offset 8 and addSpaces 4 give ds = 7, so 7 spaces are inserted at 8.
	 */
	private void indent(
			VelteraEditor velteraEditor, 
			StringBuilder buff, IToken tkstart, IToken tkend, 
			int lineIndex, int firstLineIndex, int[] lineIndents, 
			int addSpaces, CobolFormatter formatter) {
		if (tkstart != null) {
			// The search methods clone anchors with ln + 1 as line number, so subtracting 1 and
			// the first line gives the anchor's slot; anchors outside the range use 0.
			int startln = tkstart.getFLN() - 1 - firstLineIndex;
			int ln = startln >= 0 && startln < lineIndents.length ? lineIndents[startln] : -1;
			if (ln < 0) {
				ln = 0;
			}
			int ds = tkstart.getOffset() + ln - tkend.getOffset() + addSpaces;
			if (ds < 0) {
				// In formats 1, 5 and 6 a leftward shift is reduced so that the token's new offset
				// is never below 6: offset 8 with ds -5 becomes ds -2.
				switch (velteraEditor.getFormat()) {
				case 1:
				case 5:
				case 6:
					int n = tkend.getOffset() + ds;
					if (n < 6) {
						ds += 6 - n;
					}
				}
			}
			if (ds < 0) {
				buff.delete(tkend.getOffset() + ds, tkend.getOffset());
			} else if (ds > 0) {
				buff.insert(tkend.getOffset(), getSpaces(ds));
				// In ANSI fixed format, when the widened line passes 72 characters and the
				// character at 71 - ds is not a space, the line is broken at the last space before
				// it. The break is a delimiter and 12 spaces.
				if (PluginUtilities.isAnsiFixedFormat(velteraEditor.getFormat())) {
					if (buff.length() > 72 && 
							buff.charAt(71 - ds) != ' ') {
						int ix = buff.lastIndexOf(" ", 71 - ds);
						buff.replace(ix, ix, formatter.getLineDelimiter() + "            ");
					}
				}
			}
			// The slot stores the shift ds, not an absolute column, and lines anchored to this one
			// later add it to the anchor offset.
			lineIndents[lineIndex - firstLineIndex] = ds;
		}
	}

	private String getSpaces(int count) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count; i++) {
			out.append(' ');
		}
		return out.toString();
	}
	
	/**
	 * The copy carries the given line index; each caller passes the scanned line plus 1, which
	 * indent reads back through getFLN.
	 */
	private IToken cloneToken(ICompiler compiler, IToken orig, int lineIndex) {
		return compiler.newToken(orig.getToknum(), orig.getWord(), lineIndex, orig.getOffset(), null);
	}

	/**
	 * Lines inside the range are tokenized once and cached by slot; lines outside it are tokenized
	 * again on every call.
	 */
	private ITokenList getTokenList(
			ICompiler compiler, int lineIndex, 
			ITokenList[] tokenList, int lineNumber, StyledText viewer,
			int fmt) {
		StringBuffer sb = new StringBuffer(viewer.getLine(lineNumber));
		if (PluginUtilities.isAnsiFixedFormat(fmt)) {
			if (sb.length() >= 6) {
				// The first seven characters become six spaces, so from there on token offsets are
				// one less than widget columns; a '*' indicator is kept at offset 6. ANSI fixed
				// lines are also cut to 72 characters.
				sb.replace(0, 7, sb.length() > 6 && sb.charAt(6) == '*' ? getSpaces(6) + "*" : getSpaces(6));
			}
			if (sb.length() > 72) {
				sb.setLength(72);
			}
		} else if (PluginUtilities.isVariableFormat(fmt) || 
				   PluginUtilities.isLongLineFormat(fmt)) {
			// Variable and long-line formats get the same seven-to-six padding but no 72-character
			// cut.
			if (sb.length() >= 6) {
				sb.replace(0, 7, sb.length() > 6 && sb.charAt(6) == '*' ? getSpaces(6) + "*" : getSpaces(6));
			}
		}
		if (lineIndex < 0 || lineIndex >= tokenList.length) {
			return compiler.tokenizer(sb, '.', true);
		}
		if (tokenList[lineIndex] == null) {
			tokenList[lineIndex] = compiler.tokenizer(sb, '.', true);
		}
		return tokenList[lineIndex];
	}
			
	/**
	 * Scans upward from lineIndex and, within a line, from the last token back, counting closers
	 * of openToken as nesting. It returns a copy of the first line-leading openToken found at
	 * depth 0, or of a line-leading PROCEDURE token; lines above the range are scanned too.
	 */
	private IToken findOpenToken(
			ICompiler compiler, 
			CompilerTokens syntax, StyledText viewer,
			int lineIndex, int firstLine, ITokenList[] tokenList, 
			String openToken, int fmt) {
		int ln;
		int levels = 0;
		for (ln = lineIndex; ln >= 0; ln--) {
			ITokenList tl = getTokenList(compiler, ln - firstLine, tokenList, ln, viewer, fmt);
			IToken tk = tl.getLast();
			// token that follows tk on the line
			IToken pk = null;
			while (tk != null) {
				String word = tk.getWord().toUpperCase();
				if (isFirst(tl) && word.equals(openToken)) {
					// A PERFORM followed by a token numbered 10009 neither opens nor closes.
					if (pk == null || !word.equals("PERFORM") ||
							pk.getToknum() != 10009) {
						if (levels == 0) {
							tk = cloneToken(compiler, tk, ln + 1);
							return tk;
						} else {
							levels--;
						}
					}
				} else {
					String o = CompilerTokens.endTokens.get(word);
					if (o != null && o.equals(openToken)) {
						if (pk == null || !word.equals("PERFORM") ||
							pk.getToknum() != 10009) {
							levels++;
						}
					} else if (isFirst(tl)) {
						// Ripartizione procedure
						if (tk.getToknum() == syntax.PROCEDURE) {
							tk = cloneToken(compiler, tk, ln + 1);
							return tk;
						}
					}
				}
				pk = tk;
				tk = tl.getPrevious();
			}
		}
		return null;
	}

	/**
	 * Like the variant above, but any word in openTokens opens, and any word in endTokens or any
	 * token numbered 10006 adds a nesting level.
	 */
	private IToken findOpenToken(
			ICompiler compiler, CompilerTokens syntax,
			StyledText viewer, int lineIndex, int firstLine, ITokenList[] tokenList, 
			int fmt) {
		int ln;
		int levels = 0;
		for (ln = lineIndex; ln >= 0; ln--) {
			ITokenList tl = getTokenList(compiler, ln - firstLine, tokenList, ln, viewer, fmt);
			IToken tk = tl.getLast();
			// token that follows tk on the line
			IToken pk = null;
			while (tk != null) {
				String word = tk.getWord().toUpperCase();
				if (isFirst(tl) && CompilerTokens.openTokens.contains(word)) {
					if (pk == null || !word.equals("PERFORM") ||
						pk.getToknum() != 10009) {
						if (levels == 0) {
							tk = cloneToken(compiler, tk, ln + 1);
							return tk;
						} else {
							levels--;
						}
					}
				} else if (CompilerTokens.endTokens.containsKey(word) ||
							tk.getToknum() == 10006) {
					levels++;
				} else if (isFirst(tl)) {
					// Ripartizione procedure
					if (tk.getToknum() == syntax.PROCEDURE) {
						tk = cloneToken(compiler, tk, ln + 1);
						return tk;
					}
				}
				pk = tk;
				tk = tl.getPrevious();
			}
		}
		return null;
	}
	
	/**
	 * Returns a copy of the nearest line-leading token with the given number at or above
	 * lineIndex, or null when no line has one.
	 */
	private IToken findToken(ICompiler compiler, 
			int toknum, StyledText viewer, int lineIndex, int firstLine, 
			ITokenList[] tokenList, int fmt) {
		int ln;
		for (ln = lineIndex; ln >= 0; ln--) {
			ITokenList tl = getTokenList(compiler, ln - firstLine, tokenList, ln, viewer, fmt);
			IToken tk = tl.getLast();
			while (tk != null) {
				if (isFirst(tl) && tk.getToknum() == toknum) {
					tk = cloneToken(compiler, tk, ln + 1);
					return tk;
				}
				tk = tl.getPrevious();
			}
		}
		return null;
	}

	// Tells whether the current token is the first of its line, leaving the list position unchanged
	private boolean isFirst(ITokenList tl) {
		boolean f = tl.getPrevious() == null;
		if (!f) {
			tl.getNext();
		}
		return f; 
	}

	/**
	 * Scans upward for a line starting with a level number lower than level, or with a word that
	 * is a prefix of varName. A line starting with level 88 is skipped, but scanning goes on above
	 * it.
	 */
	private IToken findLevelNumberLess(
			ICompiler compiler, 
			int level, StyledText viewer, int lineIndex, int firstLine, 
			ITokenList[] tokenList, String varName, int fmt) {
		int ln;
		for (ln = lineIndex; ln >= 0; ln--) {
			ITokenList tl = getTokenList(compiler, ln - firstLine, tokenList, ln, viewer, fmt);
			IToken tk = tl.getLast();
			while (tk != null) {
				String word = tk.getWord();
				if (isFirst(tl)) {
					int declLevel = CompilerTokens.getLevelNumber(word);
					if (declLevel == 88) {
						break;
					}
					if (declLevel > 0 && declLevel < level) {
						tk = cloneToken(compiler, tk, ln + 1);
						return tk;
					}
					if (varName != null && varName.startsWith(word)) {
						tk = cloneToken(compiler, tk, ln + 1);
						return tk;
					}
				}
				tk = tl.getPrevious();
			}
		}
		return null;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	private static class SelectionRanges {
		int startLineNumber = -1;
		int endLineNumber = -1;
		int startOffset = -1;
		int endOffset = -1;
		TextViewer viewer;
		VelteraEditor velteraEditor;
	}

	private SelectionRanges getSelectionRanges(IEditorPart editor) {
		SelectionRanges range = new SelectionRanges();

		if (editor != null) {
			if (editor instanceof VelteraEditor) {
				range.velteraEditor = (VelteraEditor) editor;
				range.viewer = range.velteraEditor.getViewer();
			} else {
				range.velteraEditor = editor.getAdapter(
						VelteraEditor.class);
				if (range.velteraEditor != null) {
					range.viewer = range.velteraEditor.getViewer();
				} else {
					range.viewer = null;
				}
			}
		} else {
			range.viewer = null;
		}
		if (range.viewer == null) {
			range.endOffset = range.startOffset = range.endLineNumber = range.startLineNumber = -1;
			return range;
		}
		final StyledText textWidget = range.viewer.getTextWidget();
		if (textWidget.getSelectionCount() > 0) {
			Point selectionRange = textWidget.getSelectionRange();
			range.startLineNumber = textWidget.getLineAtOffset(selectionRange.x);
			range.endLineNumber = textWidget.getLineAtOffset(
					selectionRange.x + selectionRange.y);
			
			range.startOffset = textWidget.getOffsetAtLine(range.startLineNumber);
			range.endOffset = textWidget.getOffsetAtLine(range.endLineNumber) + 
					        textWidget.getLine(range.endLineNumber).length();
		} else {
			range.endLineNumber = range.startLineNumber = textWidget.getLineAtOffset(
					textWidget.getCaretOffset());
			range.startOffset = textWidget.getOffsetAtLine(range.startLineNumber);
			range.endOffset = textWidget.getOffsetAtLine(range.startLineNumber) + 
					        textWidget.getLine(range.startLineNumber).length(); 
		}
		return range;
	}
}
