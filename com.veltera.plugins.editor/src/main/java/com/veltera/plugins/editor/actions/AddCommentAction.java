/*
 * Comments out whole lines of the active velteRa editor's document. setActiveEditor stores the
 * editor and takes the text widget's line delimiter. run, reached directly or through
 * run(IAction), picks the selected lines or the line of the highlight range, rebuilds each line
 * with its tabs expanded and a comment mark added, and replaces them all in one document edit.
 * tabGrowth and the per-format insertions shift the caret and a saved copy of the selection, so
 * both still cover the same text after the lines have grown.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * The <code>AddCommentAction</code> is an <code>IEditorActionDelegate</code> that
 * comments out the selected lines of the editor.
 */
public class AddCommentAction extends Action implements IEditorActionDelegate {

	/**
	 * Command id that both constructors pass to setActionDefinitionId, linking the action to that
	 * command.
	 */
	public static final String ID = "com.veltera.plugins.editor.commands.addComment"; //$NON-NLS-1$
	
	
	private VelteraEditor editor;
	/**
	 * Delimiter written after each rebuilt line; the PluginUtilities default holds until
	 * setActiveEditor finds a viewer and takes the widget's own delimiter.
	 */
	private String eol = PluginUtilities.getLineDelimiter();

	public AddCommentAction() {
		this.setActionDefinitionId(ID);
	}
	
	public AddCommentAction(String text, String tooltip, ImageDescriptor image) {
		setText(text);
		setToolTipText(tooltip);
		setImageDescriptor(image);
		this.setActionDefinitionId(ID);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null editor is stored as is and makes run return at once.
		this.editor = (VelteraEditor)targetEditor;
		if (editor != null && editor.getViewer() != null) {
			eol = editor.getViewer().getTextWidget().getLineDelimiter();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void run() {
		if (editor == null) return;
		TextSelection sel = (TextSelection)editor.getSelectionProvider().getSelection();
		int firstLine = -1;
		int lastLine = -1;
		int selOffset = -1;
		int selLen = -1;
		int selEnd = -1;
		int[] offsets = null;
		IDocument doc = editor.getViewer().getDocument();
		// With no selection, only the line holding the start of a non-empty highlight range is
		// commented, and offsets stays null so no selection is restored; if the lookup throws,
		// firstLine stays -1 and nothing changes.
		if (sel == null || sel.isEmpty()) {
			// check if there's an highlight range
			IRegion highlightRange = editor.getHighlightRange();
			if (highlightRange != null && highlightRange.getLength() > 0) { 
				try {
					lastLine = firstLine = doc.getLineOfOffset(highlightRange.getOffset());
				} catch (BadLocationException e) {
				}
			}
		} else {
			firstLine = sel.getStartLine();
			lastLine = sel.getEndLine();
			selOffset = sel.getOffset();
			selLen = sel.getLength();
			// selEnd is the last selected offset, inclusive: offset 100 with length 5 gives 104;
			// offsets keeps start, length and this end, and is updated as text is inserted.
			selEnd = selOffset + selLen - 1;
			offsets = new int[3];
			offsets[0] = selOffset;
			offsets[1] = selLen;
			offsets[2] = selEnd;
		}
		if (firstLine >= 0) {
			StringBuilder sb = new StringBuilder();
			int tabWidth = editor.getConfiguration().getTabWidth(null);
			String spaces = getSpaces(tabWidth);
			// caret grows by the tab expansion before it and by each comment character inserted,
			// but it is written back only when a single line was commented.
			int caret = editor.getViewer().getTextWidget().getCaretOffset(); 
			int caretStart = caret;
			IRegion reg;
			for (int line = firstLine; line <= lastLine; line++) {
				try {
					reg = doc.getLineInformation(line);
					String s = doc.get(reg.getOffset(), reg.getLength());
					// Growth is measured before the tabs are replaced, because tabGrowth needs the
					// original tab positions and compares them with the unchanged selection.
					caret += tabGrowth(s, reg.getOffset(), tabWidth, caretStart, offsets, sel);
					s = s.replaceAll("\t", spaces); //$NON-NLS-1$
					StringBuilder lineSb = new StringBuilder(s);
					switch(editor.getFormat()) {
					case 1 :
					case 4 :
					case 5 :
					case 6 :
						// fixed formats: the comment indicator goes in column 7
						if (lineSb.length() > 6) {
							lineSb.insert(6, '*');
						} else {
							for (int i = lineSb.length(); i < 6; i++) {
								lineSb.append(' ');
								caret ++;
								if (offsets != null) {
									// A padding space at or before the selection start moves the
									// start; one inside the selection lengthens it.
									if (reg.getOffset() + i <= offsets[0]) {
										offsets[0] ++;
									} else if (reg.getOffset() + i <= offsets[2]) {
										offsets[1] ++;
									}
								}
							}
							lineSb.append('*');
						}
						// Counts the '*' itself, whichever branch placed it.
						caret ++;
						if (offsets != null) {
							if (reg.getOffset() + 6 <= offsets[0]) {
								offsets[0] ++;
							} else if (reg.getOffset() + 6 <= offsets[2]) {
								offsets[1] ++;
							}
						}
						break;
					case 2 :
					default :
						// Other formats prefix "*>": a selection starting at this line's offset
						// 100 moves to 102, while a selection that began on an earlier line grows
						// by 2.
						lineSb.insert(0, "*>"); //$NON-NLS-1$
						caret += 2;
						if (offsets != null) {
							if (reg.getOffset() <= offsets[0]) {
								offsets[0] += 2;
							} else if (reg.getOffset() <= offsets[2]) {
								offsets[1] += 2;
							}
						}
						break;
					}
					
					sb.append(lineSb);
					// A delimiter is written only where the line had one, so a final line without
					// a delimiter keeps none.
					if (doc.getLineDelimiter(line) != null) {
						sb.append(eol);
					}
				} catch (BadLocationException e) {
					PluginUtilities.log(e);
				}
			}
			try {
				int off = doc.getLineOffset(firstLine);
				// Range runs from the start of firstLine through the delimiter of lastLine, so
				// every line is replaced by its rebuilt text plus eol where it had a delimiter.
				int len = doc.getLineOffset(lastLine) + doc.getLineLength(lastLine) - off;
				doc.replace(off, len, sb.toString());
				editor.redraw();
				// The caret is moved only for a single commented line; for several lines only the
				// saved selection is restored.
				if (firstLine == lastLine) {
					editor.getViewer().getTextWidget().setCaretOffset(caret);
				}
				if (offsets != null) {
					editor.getSelectionProvider().setSelection(
						new TextSelection(offsets[0], offsets[1]));
				}
			} catch (BadLocationException e) {
				PluginUtilities.log(e);
			}
		}
	}
	
	/**
	 * Each tab of the line expands to tabWidth spaces and so moves what lies behind it: the growth
	 * is added to offsets[0] for a tab before the selection and to offsets[1] for one inside it, and
	 * the growth before caret is returned.
	 */
	static int tabGrowth(String line, int lineOffset, int tabWidth, int caret, int[] offsets, TextSelection sel) {
		int growth = 0;
		for (int t = line.indexOf('\t'); t >= 0; t = line.indexOf('\t', t + 1)) {
			if (lineOffset + t < caret) {
				// Each tab becomes tabWidth spaces, one of which takes the tab's own place, so it
				// adds tabWidth - 1: with tabWidth 4, a line at offset 10 with a tab at index 0
				// and caret 12 gives growth 3.
				growth += tabWidth - 1;
			}
			if (offsets != null) {
				if (lineOffset + t < sel.getOffset()) {
					offsets[0] += tabWidth - 1;
				} else if (lineOffset + t < sel.getOffset() + sel.getLength()) {
					offsets[1] += tabWidth - 1;
				}
			}
		}
		return growth;
	}

	/**
	 * Returns the n spaces that replace one tab; n of zero or less gives an empty string, so run
	 * then removes tabs instead of expanding them.
	 */
	private static String getSpaces(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
