/*
 * Strips one comment marker from each selected line, or from the line where the editor's highlight
 * range starts when nothing is selected, and writes the rebuilt lines back with a single document
 * replace. run picks the line range, expands tabs to spaces of the configured tab width, and
 * removes the marker whose position depends on editor.getFormat(). It also tracks how each deleted
 * character moves the caret and the selection. The editor is only set by setActiveEditor, so run
 * returns at once until that has been called with an editor.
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

public class RemoveCommentAction extends Action implements IEditorActionDelegate {
	/**
	 * Command id bound through setActionDefinitionId in both constructors, so key bindings for
	 * this command reach the action.
	 */
	public static final String ID = "com.veltera.plugins.editor.commands.removeComment";

	/**
	 * Starts as the plugin's default delimiter and is replaced by the text widget's delimiter once
	 * an editor with a viewer is set; it is appended after each rebuilt line that had a delimiter.
	 */
	private String eol = PluginUtilities.getLineDelimiter();

	private VelteraEditor editor;

	public RemoveCommentAction() {
		setActionDefinitionId(ID);
	}

	public RemoveCommentAction(String label, String tooltip, ImageDescriptor image) {
		setText(label);
		setToolTipText(tooltip);
		setImageDescriptor(image);
		setActionDefinitionId(ID);
	}

	public void setActiveEditor(IAction action, IEditorPart activeEditor) {
		// A null part clears the editor, which makes run return early.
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

		// The cast assumes the editor's selection provider always hands out a TextSelection.
		TextSelection selection = (TextSelection)editor.getSelectionProvider().getSelection();

		int startLine = -1;
		int endLine = -1;
		int[] oldOffsets = null;
		IDocument document = editor.getViewer().getDocument();
		if (selection != null && !selection.isEmpty()) {
			startLine = selection.getStartLine();
			endLine = selection.getEndLine();
			// Holds the selection start, its length and the offset of its last character; for
			// offset 10 and length 5 this is {10, 5, 14}. A deletion at or before [0] shifts the
			// whole selection left, a deletion up to [2] shortens [1], and a later deletion
			// changes nothing.
			oldOffsets = new int[]{
					selection.getOffset(),selection.getLength(),
					selection.getOffset() + selection.getLength() - 1};
		} else {
			// With no selection only the first line of the highlight range is processed; a missing
			// or empty range, or a bad offset, leaves startLine at -1 and run stops.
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
		// caretStart keeps the caret as it was before any edit, while caretOffset accumulates
		// every shift made line by line.
		int caretStart = caretOffset;
		for (int j = startLine; j <= endLine; j++) {
			IRegion lineInfo;
			try {
				lineInfo = document.getLineInformation(j);
				String rawText = document.get(lineInfo.getOffset(),lineInfo.getLength());
				// Each expanded tab lengthens the line, moving the caret and selection behind it.
				caretOffset += AddCommentAction.tabGrowth(rawText, lineInfo.getOffset(), sp.length(), caretStart, oldOffsets, selection);
				// Tabs stay expanded in the rewritten text, so uncommenting also turns the line's
				// tabs into spaces.
				String lineText = rawText.replaceAll("\t", sp);
				StringBuilder lineBuffer = new StringBuilder(lineText);
				// Formats 1, 4, 5 and 6 look for the marker at index 6, format 2 at index 0, and
				// every other format looks for "*>" after leading spaces.
				switch (editor.getFormat()) {
				case 1:
				case 4:
				case 5:
				case 6:
					// The length test makes index 6 exist, as in "      *x" (length 8); only the
					// '*' is removed, and a '>' after it stays.
					if (lineBuffer.length() > 6 &&
					lineBuffer.charAt(6) == '*') {
						lineBuffer.deleteCharAt(6);
						caretOffset--;
						if (oldOffsets != null) {
							// The deleted character sat at line offset + 6, which is compared with
							// the selection start and end to decide which part of oldOffsets
							// moves.
							if (lineInfo.getOffset() + 6 <= oldOffsets[0])
								oldOffsets[0]--;
							else if (lineInfo.getOffset() + 6 <= oldOffsets[2])
								oldOffsets[1]--;
						}
					}
					break;
				case 2:
					if (lineBuffer.length() > 0 && lineBuffer.charAt(0) == '*') {
						lineBuffer.deleteCharAt(0);
						caretOffset--;
						if (oldOffsets != null) {
							if (lineInfo.getOffset() <= oldOffsets[0])
								oldOffsets[0]--;
							else if (lineInfo.getOffset() <= oldOffsets[2])
								oldOffsets[1]--;
						}
						// After the leading '*' goes, a '>' that followed it is removed too; it
						// was at line offset + 1 in the original text.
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
					}
					break;
				default:
					// A true result means two characters were deleted, so the caret moves back
					// two.
					if (defaultRemoveComment(lineBuffer, lineInfo, oldOffsets))
						caretOffset -= 2;
				}
				newText.append(lineBuffer);
				// The last document line has no delimiter, so none is added and the new text
				// matches the replaced range.
				if (document.getLineDelimiter(j) != null)
					newText.append(eol);
			} catch (BadLocationException e) {
				PluginUtilities.log(e);
			}
		}
		try {
			// The replaced range runs from the start of startLine to the end of endLine's
			// delimiter, matching the eol appended to each rebuilt line that had one.
			int off = document.getLineOffset(startLine);
			document.replace(off,document.getLineOffset(endLine)
					+ document.getLineLength(endLine) - off,newText.toString());
			editor.redraw();
			// The caret is placed only for a single-line edit; for several lines the restored
			// selection sets the view instead.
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
	 * Skips leading spaces and removes the first "*>" that follows them, returning whether it did.
	 * For "   *> x", k is 3, characters 3 and 4 go, and "    x" remains. The test k < length - 1
	 * makes charAt(k + 1) valid, so a line of only spaces or ending in a lone '*' is left alone.
	 */
	private boolean defaultRemoveComment(StringBuilder lineBuffer, IRegion lineInfo,
			int[] oldOffsets) {
		int k = 0;
		while (k < lineBuffer.length() && lineBuffer.charAt(k) == ' ')
			k++;
		if (k < lineBuffer.length() - 1 &&
				lineBuffer.charAt(k) == '*' && lineBuffer.charAt(k + 1) == '>') {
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
	 * Builds the tab replacement; a width of zero or less gives an empty string, so tabs are
	 * dropped outright.
	 */
	private static String getSpaces(int len) {
		StringBuilder sb = new StringBuilder();
		for (int k=0; k<len; k++)
			sb.append(' ');
		return sb.toString();
	}
}
