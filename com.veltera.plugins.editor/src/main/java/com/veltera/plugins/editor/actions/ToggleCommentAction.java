/*
 * Comments or uncomments the selected lines, or the line where the highlight range starts, as one
 * toggle. A first pass checks whether every line already carries a marker. If so, a second pass
 * removes the markers; otherwise it adds one to every line. The marker sits at index 6 for formats
 * 1, 4, 5 and 6, at index 0 for format 2, and is "*>" for other formats. The second pass expands
 * tabs, tracks how each edit moves the caret and selection, and the result replaces the lines in
 * one document edit. run does nothing until setActiveEditor has set an editor.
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

public class ToggleCommentAction extends Action implements IEditorActionDelegate {
	public static final String ID = "com.veltera.plugins.editor.commands.toggleComment";

	/**
	 * Default delimiter until setActiveEditor copies the text widget's delimiter; it is written
	 * after each rebuilt line that had one.
	 */
	private String eol = PluginUtilities.getLineDelimiter();

	private VelteraEditor editor;

	public ToggleCommentAction() {
		setActionDefinitionId(ID);
	}

	public ToggleCommentAction(String label, String tooltip, ImageDescriptor image) {
		setText(label);
		setToolTipText(tooltip);
		setImageDescriptor(image);
		setActionDefinitionId(ID);
	}

	public void setActiveEditor(IAction action, IEditorPart activeEditor) {
		editor = (VelteraEditor) activeEditor;
		if (editor != null && editor.getViewer() != null)
			eol = editor.getViewer().getTextWidget().getLineDelimiter();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action) {
		run();
	}

	public void run() {
		if (editor == null)
			return;

		// The cast assumes the selection provider returns a TextSelection.
		TextSelection selection = (TextSelection)editor.getSelectionProvider().getSelection();

		int startLine = -1;
		int endLine = -1;
		int[] oldOffsets = null;
		IDocument document = editor.getViewer().getDocument();
		if (selection != null && !selection.isEmpty()) {
			startLine = selection.getStartLine();
			endLine = selection.getEndLine();
			// Selection start, length and last character offset; for offset 10 and length 5 this
			// is {10, 5, 14}. Edits at or before [0] shift the start, and edits up to [2] change
			// the length.
			oldOffsets = new int[]{
					selection.getOffset(),selection.getLength(),
					selection.getOffset() + selection.getLength() - 1};
		} else {
			// With no selection only the first line of the highlight range is toggled; an empty or
			// missing range leaves startLine at -1 and run stops.
			IRegion ir = editor.getHighlightRange();
			if (ir != null && ir.getLength() > 0) {
				try {
					startLine = document.getLineOfOffset(ir.getOffset());
					endLine = startLine;
				} catch (BadLocationException e) {
				}
			}
		}
		if (startLine < 0)
			return;

		StringBuilder newText = new StringBuilder();
		String sp = getSpaces(editor.getConfiguration().getTabWidth(null));
		int caretOffset = editor.getViewer().getTextWidget().getCaretOffset();
		// caretStart is the caret before any edit, while caretOffset accumulates each insertion
		// and deletion.
		int caretStart = caretOffset;
		
		// if all lines are commented, un-comment the whole selection
		boolean unCommentAll = true;
		// The loop stops at the first line without a marker. A line whose text cannot be read is
		// logged and does not clear the flag.
		for (int j = startLine; j <= endLine && unCommentAll; j++) {
			IRegion lineInfo;
			try {
				lineInfo = document.getLineInformation(j);
				String lineText = document.get(lineInfo.getOffset(),lineInfo.getLength()).replaceAll("\t", sp);
				StringBuilder lineBuffer = new StringBuilder(lineText);
				switch (editor.getFormat()) {
				case 1:
				case 4:
				case 5:
				case 6:
						// A line counts as commented with a '*' at index 6, as in "      *x", or
						// with "*>" after leading spaces.
						if (!(lineBuffer.length() > 6 &&
								lineBuffer.charAt(6) == '*' ||
								shouldDefaultRemoveComment(lineBuffer)))
							unCommentAll = false;
					break;
				case 2:
					if (!(lineBuffer.length() > 0 && lineBuffer.charAt(0) == '*' ||
							shouldDefaultRemoveComment(lineBuffer)))
						unCommentAll = false;
					break;
				default:
					if (!shouldDefaultRemoveComment(lineBuffer))
						unCommentAll = false;
				}
			} catch (BadLocationException e) {
				PluginUtilities.log(e);
			}
		}

		for (int j = startLine; j <= endLine; j++) {
			IRegion lineInfo;
			try {
				lineInfo = document.getLineInformation(j);
				String rawText = document.get(lineInfo.getOffset(),lineInfo.getLength());
				// Each expanded tab lengthens the line, moving the caret and selection behind it.
				caretOffset += AddCommentAction.tabGrowth(rawText, lineInfo.getOffset(), sp.length(), caretStart, oldOffsets, selection);
				String lineText = rawText.replaceAll("\t", sp);
				StringBuilder lineBuffer = new StringBuilder(lineText);
				switch (editor.getFormat()) {
				case 1:
				case 4:
				case 5:
				case 6:
					// Removing takes the '*' at index 6 and then a '>' that has moved into index
					// 6; in the original line that '>' sat at offset + 7.
					if (unCommentAll && lineBuffer.length() > 6 &&
					lineBuffer.charAt(6) == '*') {
						lineBuffer.deleteCharAt(6);
						caretOffset--;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() + 6 <= oldOffsets[0])
								oldOffsets[0]--;
							else if (lineInfo.getOffset() + 6 <= oldOffsets[2])
								oldOffsets[1]--;
						}
						if (lineBuffer.length() > 6 &&
								lineBuffer.charAt(6) == '>') {
							lineBuffer.deleteCharAt(6);
							caretOffset--;
							if (oldOffsets != null) {
								if (lineInfo.getOffset() + 7 <= oldOffsets[0])
									oldOffsets[0]--;
								else if (lineInfo.getOffset() + 7 <= oldOffsets[2])
									oldOffsets[1]--;
							}
						}
					} else if (!unCommentAll || !defaultRemoveComment(lineBuffer,lineInfo,oldOffsets)) {
						// A short line is padded with spaces up to length 6 so the marker lands at
						// index 6. "ab" gets four spaces and then '*', becoming "ab    *", and
						// each space shifts the caret and selection.
						if (lineBuffer.length() > 6)
							lineBuffer.insert(6, '*');
						else {
							for (int l = lineBuffer.length(); l < 6; l++) {
								lineBuffer.append(' ');
								caretOffset++;
								if (oldOffsets != null) {
									if (lineInfo.getOffset() + l <= oldOffsets[0])
										oldOffsets[0]++;
									else if (lineInfo.getOffset() + l <= oldOffsets[2])
										oldOffsets[1]++;
								}
							}
							lineBuffer.append('*');
						}
						// One further shift for the '*' itself, whichever branch placed it.
						caretOffset++;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() + 6 <= oldOffsets[0])
								oldOffsets[0]++;
							else if (lineInfo.getOffset() + 6 <= oldOffsets[2])
								oldOffsets[1]++;
						}
					} else
						caretOffset -= 2;
					break;
				case 2:
					if (unCommentAll && lineBuffer.length() > 0 && lineBuffer.charAt(0) == '*') {
						lineBuffer.deleteCharAt(0);
						caretOffset--;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() <= oldOffsets[0])
								oldOffsets[0]--;
							else if (lineInfo.getOffset() <= oldOffsets[2])
								oldOffsets[1]--;
						}
						if (lineBuffer.length() > 0 && lineBuffer.charAt(0) == '>') {
							lineBuffer.deleteCharAt(0);
							caretOffset--;
							if (oldOffsets != null) {
								if (lineInfo.getOffset() + 1 <= oldOffsets[0])
									oldOffsets[0]--;
								else if (lineInfo.getOffset() + 1 <= oldOffsets[2])
										oldOffsets[1]--;
							}
						}
					} else if (!unCommentAll || !defaultRemoveComment(lineBuffer,lineInfo,oldOffsets)) {
						// An empty line becomes just "*".
						if (lineBuffer.length() > 0)
							lineBuffer.insert(0, '*');
						else
							lineBuffer.append("*");
						caretOffset++;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() <= oldOffsets[0])
								oldOffsets[0]++;
							else if (lineInfo.getOffset() <= oldOffsets[2])
									oldOffsets[1]++;
						}
					} else
						caretOffset -= 2;
					break;
				default:
					// "*>" is inserted at column 0, while removal finds it after leading spaces,
					// so "  x" becomes "*>  x" and toggles back to "  x".
					if (unCommentAll && defaultRemoveComment(lineBuffer,lineInfo,oldOffsets))
						caretOffset -= 2;
					else {
						lineBuffer.insert(0, "*>");
						caretOffset += 2;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() <= oldOffsets[0])
								oldOffsets[0] += 2;
							else if (lineInfo.getOffset() <= oldOffsets[2])
									oldOffsets[1] += 2;
						}
					}
				}
				// No delimiter is added after the document's last line, matching the replaced
				// range.
				newText.append(lineBuffer).append(document.getLineDelimiter(j) != null ? eol : "");
			} catch (BadLocationException e) {
				PluginUtilities.log(e);
			}
		}
		try {
			// The replaced range runs from the start of startLine through the delimiter of
			// endLine.
			int off = document.getLineOffset(startLine);
			document.replace(off,document.getLineOffset(endLine)
					+ document.getLineLength(endLine) - off,newText.toString());
			editor.redraw();
			// The caret is placed only for a one-line toggle; for several lines the adjusted
			// selection is restored instead.
			if (startLine == endLine)
				editor.getViewer().getTextWidget().setCaretOffset(caretOffset);
			if (oldOffsets != null)
				editor.getSelectionProvider().setSelection(
						new TextSelection(oldOffsets[0],oldOffsets[1]));
		} catch (BadLocationException e) {
			PluginUtilities.log(e);
		}
	}

	/**
	 * Removes the first "*>" after leading spaces and shifts oldOffsets by two, returning whether
	 * it did. For "   *> x" it deletes characters 3 and 4, leaving "    x".
	 */
	private boolean defaultRemoveComment(StringBuilder lineBuffer, IRegion lineInfo,
			int[] oldOffsets) {
		int k = 0;
		while (k < lineBuffer.length() && lineBuffer.charAt(k) == ' ')
			k++;
		if (k < lineBuffer.length() - 1
				&& lineBuffer.charAt(k) == '*' && lineBuffer.charAt(k + 1) == '>') {
			lineBuffer.delete(k,k + 2);
			if (oldOffsets != null) {
				if (lineInfo.getOffset() + k <= oldOffsets[0])
					oldOffsets[0] -= 2;
				else if (lineInfo.getOffset() + k <= oldOffsets[2])
					oldOffsets[1] -= 2;
			}
			return true;
		}
		return false;
	}

	/**
	 * Applies the same "*>" test without changing the buffer, so the first pass can inspect lines
	 * before deciding what to do.
	 */
	private boolean shouldDefaultRemoveComment(StringBuilder lineBuffer) {
		int k = 0;
		while (k < lineBuffer.length() && lineBuffer.charAt(k) == ' ')
			k++;
		if (k < lineBuffer.length() - 1
				&& lineBuffer.charAt(k) == '*' && lineBuffer.charAt(k + 1) == '>') 
			return true;
		return false;
	}

	/**
	 * Tab replacement; a width of zero or less gives an empty string, so tabs are dropped.
	 */
	private static String getSpaces(int len) {
		StringBuilder sb = new StringBuilder();
		for (int k=0; k<len; k++)
			sb.append(' ');
		return sb.toString();
	}
}
