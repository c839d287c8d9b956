/*
 * Re-indents the selected lines, or the caret line, of a Veltera editor by tokenizing each line
 * and aligning its first token with an anchor token found by scanning upward. The anchor is the
 * matching opener for an end word, the nearest open block, or an entry with a smaller level
 * number. run resolves the editor and line range via getSelectionRanges, indentText builds the new
 * text line by line, and the whole range is replaced in one undoable change. The per-run arrays
 * indent and tl are shared by the helpers: tl caches token lists for lines in the range, and
 * indent records how far each line was shifted, so later lines can account for shifts already made
 * to their anchors. When hosted in a FormEditor, the action listens for page changes to keep its
 * enabled state current.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.compiler.PreProcessor;
import com.veltera.compiler.Token;
import com.veltera.compiler.TokenList;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.Tokens;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.VarDecl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.editor.FormEditor;

public class CorrectIndentationAction extends Action 
implements IEditorActionDelegate, IPageChangedListener {

	public static final String ID = 
		"com.veltera.plugins.editor.actions.CorrectIndentationAction"; //$NON-NLS-1$
	public static final String DEFINITION_ID = "com.veltera.plugins.editor.commands.textCorrectIndentation"; //$NON-NLS-1$
	/**
	 * Joins rebuilt lines and starts wrapped continuation lines; it defaults to "\n" when the
	 * property is unset.
	 */
	private static final String eol = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	protected IEditorPart editor;
	/**
	 * The four range fields are -1 when no Veltera viewer is available, which makes run do
	 * nothing.
	 */
	protected int startLineNumber = -1;
	protected int endLineNumber = -1;
	protected int startOffset = -1;
	protected int endOffset = -1;
	private TextViewer viewer;
	private VelteraEditor velteraEditor;
	private IAction action;

	public CorrectIndentationAction() {
		super();
		setText(IsresourceBundle
				.getString("correctIndentationAction.label")); //$NON-NLS-1$ //$IS-NLS$
		setActionDefinitionId(DEFINITION_ID);
		setId(ID);
	}

	public CorrectIndentationAction(String text, String toolTip,
			ImageDescriptor descriptor) {
		super();
		setText(text);
		setToolTipText(toolTip);
		setImageDescriptor(descriptor);
	}

	public void setActiveEditor(IAction action, IEditorPart editor) {
		// Unregisters from the previous FormEditor before switching, so an old editor stops
		// calling pageChanged on this action.
		if (this.editor instanceof FormEditor)
			((FormEditor) this.editor).removePageChangedListener(this);
		this.editor = editor;
		if (this.editor instanceof FormEditor)
			((FormEditor) this.editor).addPageChangedListener(this);
	}

	public void run(IAction action) {
		run();
	}

	public void run() {
		// Refreshes the editor, viewer and range fields first; the locals below then hold this
		// run's values.
		getSelectionRanges();
		TextViewer viewer = this.viewer;
		int startLineNumber = this.startLineNumber;
		int endLineNumber = this.endLineNumber;
		int startOffset = this.startOffset;
		int endOffset = this.endOffset;
		VelteraEditor velteraEditor = this.velteraEditor;
		if (velteraEditor == null || viewer == null || startLineNumber < 0)
			return;
		StyledText styledText = viewer.getTextWidget();
		String indentedText = indentText(velteraEditor, styledText, startLineNumber,
				endLineNumber);
		if (indentedText != null) {
			// The caret offset is restored as the same number after replacement; it is not shifted
			// by the change in text length.
			int caretOffset = styledText.getCaretOffset();
			IUndoManager undo = viewer.getUndoManager();
			// The compound change lets a single undo restore the whole range.
			undo.beginCompoundChange();
			styledText.replaceTextRange(startOffset, endOffset - startOffset,
					indentedText);
			undo.endCompoundChange();
			styledText.setCaretOffset(caretOffset);
		}
	}

	protected String indentText(VelteraEditor velteraEditor, StyledText styledText,
			int startLineNumber, int endLineNumber) {
		// Both arrays are indexed by line minus startLineNumber; lines above the range have no
		// slot and are tokenized anew each time a scan reads them.
		int []indent = new int[endLineNumber - startLineNumber + 1];
		TokenList []tl = new TokenList[endLineNumber - startLineNumber + 1];
		StringBuffer sb = new StringBuffer();
		for (int i = startLineNumber; i <= endLineNumber; i++) {
			sb.append(indentLine(velteraEditor, styledText, i, startLineNumber, indent, tl));
			if (i < endLineNumber) { // no line separator after the last line
				sb.append(eol);
			}
		}
		return sb.toString();
	}

	/**
	 * True when the first token is a '*' at offset 6 in ANSI fixed format or at offset 0 in
	 * terminal format, or when its word begins with "*>"; such lines keep their text unchanged.
	 */
	private boolean isComment(Token t, int format) {
		return (t.getToknum() == '*' && (t.getOffset() == 6 && PluginUtilities.isAnsiFixedFormat(format) 
				|| t.getOffset() == 0 && PluginUtilities.isTerminalFormat(format))) 
				||  t.getWord().startsWith("*>"); //$NON-NLS-1$
	}

	protected String indentLine(VelteraEditor velteraEditor, StyledText styledText,
		int li, int first, int []indent, TokenList []tl) {

		IsFragment f = velteraEditor.getFragmentAtLine(li);
		// sb starts as the line's current text, and indent edits it in place at the first token's
		// offset.
		StringBuffer sb = new StringBuffer(styledText.getLine(li));
		
		int tabw = velteraEditor.getTabWidth();
		int fragtype = 0;
		if (f != null)
			fragtype = f.getType();

		int format = velteraEditor.getFormat();
		TokenList l = getTokenList((li - first), tl, li, styledText, format);
		Token ft = l.getFirst();
		// Empty lines and comment lines are returned untouched, leaving indent[li - first] at 0.
		if (ft == null || isComment(ft, format))
			return sb.toString();
		
		boolean done = false;
		Token lt = null;
		switch (fragtype) {
		case IsFragment.PARAGRAPH:
			// A line that begins with the paragraph's own name is aligned with the nearest line
			// above whose first token is 645, with no extra offset.
			if (ft.getWord().toUpperCase().equals(f.getName())) {
				lt = findToken(645, styledText, li - 1, first, tl, format);						
    			indent(velteraEditor, sb, lt, ft, li, first, indent, 0);
				done = true;
			} else {
				// An end word aligns with its matching opener; any other line goes one step deeper
				// than the nearest open block, by tabw, or by 4 when that block starts with a 645
				// token.
				String endToken = Tokens.endTokens.get(ft.getWord().toUpperCase());
				int off = 0;
				if (endToken != null) {
					lt = findOpenToken(styledText, li - 1, first, tl, endToken, format);
				} else {
					lt = findOpenToken(styledText, li - 1, first, tl, format);
					if (lt != null && lt.getToknum() != 645)
						off = tabw;
					else
						off = 4;
				}
				indent(velteraEditor, sb, lt, ft, li, first, indent, off);
				done = true;
			}
			break;
		case IsFragment.VARIABLE:
			IsFragment parent;
			// Climbs to the first ancestor fragment that is not a variable; its name lets
			// findLevelNumberLess stop at that ancestor's header line.
			for (parent = f; parent.getType() == IsFragment.VARIABLE; parent = parent.getParent());
			int levNum = ((VarDecl)f).getLevel();
			// Levels 77 and 78 become 1, so no positive level number is smaller and only the
			// parent-name line can serve as the anchor.
			if (levNum == 77 || levNum == 78)
				levNum = 1;
			lt = findLevelNumberLess(levNum, styledText, li - 1, first, tl, parent.getName().toUpperCase(), format);
			// An anchor of kind 10002 puts this line one tab width deeper; otherwise a placeholder
			// token built for this line becomes the anchor, with no extra offset.
			if (lt != null && lt.getToknum() == 10002) {
				indent(velteraEditor, sb, lt, ft, li, first, indent, tabw);
			} else {
				lt = new Token('?', li, 6, ""); //$NON-NLS-1$
				indent(velteraEditor, sb, lt, ft, li, first, indent, 0);
			}
			done = true;
			break;
		default:
			// For a 10009 line followed by a 10006 token, the anchor is the nearest 645 line
			// above; when getNext moved onto some other token, getPrevious steps the cursor back
			// and the line falls through to the checks below.
			if (ft.getToknum() == 10009) {
				Token nt = l.getNext();
				if (nt != null && nt.getToknum() == 10006)
					lt = findToken(645, styledText, li - 1, first, tl, format);
				else if (nt != null)
					l.getPrevious();
				if (lt != null) {
					indent(velteraEditor, sb, lt, ft, li, first, indent, 0);
					done = true;
				}
			}
			// The remaining checks run in order and stop at the first that finds an anchor: end
			// word, enclosing open block, then smaller level number; if none finds one, the line
			// is left as it was.
			if (!done) {
				String endToken = Tokens.endTokens.get(ft.getWord().toUpperCase());
				if (endToken != null) {
					lt = findOpenToken(styledText, li - 1, first, tl, endToken, format);
					if (lt != null) {
						indent(velteraEditor, sb, lt, ft, li, first, indent, 0);
						done = true;
					}
				}
			}
			if (!done) {
				lt = findOpenToken(styledText, li - 1, first, tl, format);
				if (lt != null) {
					int off;
					if (lt.getToknum() != 645)
						off = tabw;
					else
						off = 4;
					indent(velteraEditor, sb, lt, ft, li, first, indent, off);
					done = true;
				}
			}
			if (!done) {
				int ln = Tokens.getLevelNumber(ft.getWord());
				if (ln == 77 || ln == 78)
					ln = 1;
				lt = findLevelNumberLess(ln, styledText, li - 1, first, tl, null, format);
				if (lt != null) {
					int off;
					// Aligned with the anchor, or one tab width deeper when the anchor's kind is
					// 10002.
					if (lt.getToknum() != 10002)
						off = 0;
					else
						off = tabw;
					indent(velteraEditor, sb, lt, ft, li, first, indent, off);
					done = true;
				}
			}
			break;
		}
		return sb.toString();
	}

	private void indent(VelteraEditor velteraEditor, StringBuffer sb, Token lt, Token ft, 
			int li, int first, int []indent, int off) {
		if (lt != null) {
			// Anchors carry their line as li + 1, so ind is the anchor line's index in the range;
			// lind adds the shift already applied to that line, because token offsets come from
			// the unshifted text.
			int ind = lt.getFLN() - 1 - first;
			int lind = ind >= 0 && ind < indent.length ? indent[ind] : 0;
			// Example: anchor at offset 7 on a line already shifted by 4, first token at offset 8,
			// off 3, gives p = 7 + 4 - 8 + 3 = 6, so six spaces are inserted; a negative p removes
			// that many characters just before the first token.
			int p = lt.getOffset() + lind - ft.getOffset() + off;
			if (p < 0)
				sb.delete(ft.getOffset() + p, ft.getOffset());
			else if (p > 0) {
				sb.insert(ft.getOffset(), getSpaces(p));
				// In ANSI fixed format, a line longer than 72 characters after the insert is split
				// at the last space at or before index 71 - p, unless that character is itself a
				// space, and the rest continues on a new line after twelve spaces.
				if (PluginUtilities.isAnsiFixedFormat(velteraEditor.getFormat())) {
					if (sb.length() > 72) {
						if (sb.charAt(71 - p) != ' ') {
							int red = sb.lastIndexOf(" ", 71 - p); //$NON-NLS-1$
							sb.replace(red, red, eol + "            "); //$NON-NLS-1$
						}
					}
				}
			}
			// Recorded even when p is 0, so later lines anchored on this line use the correct
			// shift.
			indent[li - first] = p;
		}
	}

	private String getSpaces(int p) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < p; i++)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * The copy carries line number l with the original kind, word and offset; indent reads only
	 * its offset and line.
	 */
	private Token cloneToken(Token tt, int l) {
		return new Token(tt.getToknum(), tt.getWord(), l, tt.getOffset(), null);
	}

	private TokenList getTokenList(int li, TokenList []tl, int l, StyledText styledText, int format) {
		// Tokenizes a copy, so the ANSI fixed-format cleanup below never touches the widget text.
		StringBuffer sb = new StringBuffer(styledText.getLine(l));
		if (PluginUtilities.isAnsiFixedFormat(format)) {
			// Blanks the first six characters without removing them, so token offsets still match
			// positions in the real line.
			if (sb.length() >= 6)
				sb.replace(0, 6, getSpaces(6));
			// The indicator stays at offset 6 for isComment, '/' counting as a comment too; any
			// other indicator ('-', 'D') is blanked so it is never taken as the first token.
			if (sb.length() > 6 && sb.charAt(6) != '*')
				sb.setCharAt(6, sb.charAt(6) == '/' ? '*' : ' ');
			// Text after the 72nd character is dropped before tokenizing.
			if (sb.length() > 72)
				sb.setLength(72);
		}
		// li is relative to the range; in-range lines are tokenized once per run and reused, since
		// the upward scans read the same lines many times.
		if (li >= 0 && li < tl.length) {
			if (tl[li] == null)
				tl[li] = PreProcessor.tokenizer(sb, '.', true, null);
			return tl[li];
		}
		return PreProcessor.tokenizer(sb, '.', true, null);
	}

	private Token findOpenToken(StyledText styledText, int li, int first, TokenList []tl, String token, int format) {
		int closeToken = 0;

		while (li >= 0) {
			TokenList l = getTokenList((li - first), tl, li, styledText, format);
			Token tt = l.getLast();
			Token tt2 = null;
			while (tt != null) {
				String s = tt.getWord().toUpperCase();
				// closeToken counts end words for the wanted opener seen on the way up; a
				// first-of-line opener pairs with one of them, and only an unpaired opener is
				// returned. PERFORM followed by a 10009 token is ignored in both counts.
				if (isFirst(l) && s.equals(token)) {
					if (!(tt2 != null && s.equals("PERFORM") //$NON-NLS-1$
							&& tt2.getToknum() == 10009)) {
						if (closeToken == 0)
							return cloneToken(tt, li + 1);
						else
							closeToken--;
					}
				} else {
					String s2;
					if ((s2 = Tokens.endTokens.get(s)) != null && s2.equals(token)) { 
						if (!(tt2 != null && s.equals("PERFORM") //$NON-NLS-1$
								&& tt2.getToknum() == 10009))
							closeToken++;
					} else {
						// A line starting with a 645 token ends the search and is returned as the
						// anchor.
						if (isFirst(l) && tt.getToknum() == 645)
							return cloneToken(tt, li + 1);
					}
				}
				tt2 = tt;
				tt = l.getPrevious();
			}			
			li--;
		}
		return null;
	}

	/**
	 * Same scan as above, but any word in Tokens.openTokens opens and any end word or 10006 token
	 * closes, whatever block it belongs to.
	 */
	private Token findOpenToken(StyledText styledText, int li, int first, TokenList []tl, int format) {
		int closeToken = 0;

		while (li >= 0) {
			TokenList l = getTokenList((li - first), tl, li, styledText, format);
			Token tt = l.getLast();
			Token tt2 = null;
			while (tt != null) {
				String s = tt.getWord().toUpperCase();
				if (isFirst(l) && Tokens.openTokens.contains(s)) {
					if (!(tt2 != null && s.equals("PERFORM") //$NON-NLS-1$
							&& tt2.getToknum() == 10009)) {
						if (closeToken == 0)
							return cloneToken(tt, li + 1);
						else
							closeToken--;
					}
				} else if (Tokens.endTokens.containsKey(s) || tt.getToknum() == 10006)
					closeToken++;
				else if (isFirst(l) && tt.getToknum() == 645)
					return cloneToken(tt, li + 1);
				tt2 = tt;
				tt = l.getPrevious();
			}			
			li--;
		}
		return null;
	}

	private Token findToken(int token, StyledText styledText, int li, int first, TokenList []tl, int format) {
		while (li >= 0) {
			TokenList l = getTokenList((li - first), tl, li, styledText, format);
			Token tt = l.getLast();
			while (tt != null) {
				if (isFirst(l) && tt.getToknum() == token)
					return cloneToken(tt, li + 1);
				tt = l.getPrevious();
			}
			li--;
		}
		return null;
	}

	// checks whether the current token is the first of the list, leaving the position unchanged
	private boolean isFirst(TokenList l) {
		boolean b = (l.getPrevious() == null);
		if (!b)
			l.getNext();
		return b;
	}

	/**
	 * Returns the nearest line above whose first word has a positive level number below ln, or is
	 * a prefix of f when f is given. Example: with ln 5, a line above starting with level 3 is
	 * returned.
	 */
	private Token findLevelNumberLess(int ln, StyledText styledText, int li, int first, TokenList []tl, String f, int format) {
		while (li >= 0) {
			TokenList l = getTokenList((li - first), tl, li, styledText, format);
			Token tt = l.getLast();
			while (tt != null) {
				String s = tt.getWord();
				if (isFirst(l)) {
					int ln2 = Tokens.getLevelNumber(s);
					// break leaves only this line's token loop; a first word at level 88 skips the
					// line and the scan continues with the line above.
					if (ln2 == 88) 
						break;
					if (ln2 > 0 && ln2 < ln)
						return cloneToken(tt, li + 1);
					if (f != null && f.startsWith(s))
						return cloneToken(tt, li + 1);
				}
				tt = l.getPrevious();
			}			
			li--;
		}
		return null;
	}

	/**
	 * Enabled when the editor is an VelteraEditor, or a FormEditor whose active page is one. The
	 * action is kept so pageChanged can update it.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
		boolean b = false;
		if (editor instanceof VelteraEditor)
			b = true;
		else if (editor instanceof FormEditor) {
			b = ((FormEditor)editor).getActiveEditor() instanceof VelteraEditor;
		}
		action.setEnabled(b);
	}
	
	/**
	 * When the editor is neither a VelteraEditor nor adapts to one, viewer stays null and the
	 * range fields are reset to -1.
	 */
	private void getSelectionRanges() {
    	//only if there is a viewer, which happens if an Veltera editor is active
		if (editor != null) { 
			if (editor instanceof VelteraEditor) {
		       velteraEditor  = (VelteraEditor) editor;
			   viewer = velteraEditor.getViewer();
			} else {
				velteraEditor = editor.getAdapter(VelteraEditor.class);
				if (velteraEditor != null)
					viewer = velteraEditor.getViewer();
				else
					viewer = null;
			}
		} else {
			viewer = null;
		}
		if (viewer == null) {
			startLineNumber = endLineNumber = 
				startOffset = endOffset = -1;
			return;
		}
		StyledText styledText = viewer.getTextWidget();
		if (styledText.getSelectionCount() > 0) {
			Point p = styledText.getSelectionRange();
			startLineNumber = styledText.getLineAtOffset(p.x);
			// The end line is the one holding the selection end, so a selection ending exactly at
			// the start of a line includes that line. Example: offset 10 with length 20 covers the
			// lines holding offsets 10 and 30.
			endLineNumber = styledText.getLineAtOffset(p.x + p.y);
			startOffset = styledText.getOffsetAtLine(startLineNumber);
			// endOffset is the end of the last line's text without its delimiter, so the delimiter
			// after the range is kept.
			endOffset = styledText.getOffsetAtLine(endLineNumber) + 
				styledText.getLine(endLineNumber).length();
		} else {
			startLineNumber = endLineNumber = 
				styledText.getLineAtOffset(styledText.getCaretOffset());
			startOffset = styledText.getOffsetAtLine(startLineNumber);
			endOffset = styledText.getOffsetAtLine(startLineNumber) + 
				styledText.getLine(startLineNumber).length();
		}
	}

	public void pageChanged(PageChangedEvent event) {
		// action is null until selectionChanged has stored it.
		if (editor instanceof FormEditor && action != null) { 
			action.setEnabled(((FormEditor)editor).getActiveEditor() instanceof VelteraEditor);
		}
	}
}
