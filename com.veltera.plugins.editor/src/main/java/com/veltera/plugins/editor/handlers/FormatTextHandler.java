/*
 * Base class for commands that rewrite the selected text of the active editor. getSelectionRanges
 * finds the text viewer and the selection as offset/length pairs. execute reads each range's text
 * and passes all of them to the subclass's formatText. It then writes the results back in range
 * order inside one compound change, so a single undo reverts the whole edit.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraMultiPageEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class FormatTextHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		SelectionRanges selRanges = getSelectionRanges(HandlerUtil.getActiveEditor(event));
		if (selRanges.viewer == null || selRanges.selectionRanges == null) {
			return null;
		}
		String[] textsToReplace = new String[selRanges.selectionRanges.length];
		StyledText st = selRanges.viewer.getTextWidget();
		for (int i = 0; i < selRanges.selectionRanges.length; i++) {
			if (selRanges.selectionRanges[i][1] > 0) {
				// StyledText.getText takes an inclusive end offset, hence the -1: a range at
				// offset 10 with length 4 reads offsets 10 to 13. Empty ranges yield "".
				textsToReplace[i] = st.getText(
						selRanges.selectionRanges[i][0], 
						selRanges.selectionRanges[i][0] + selRanges.selectionRanges[i][1] - 1);
			} else {
				textsToReplace[i] = "";
			}
		}
		String[] replacingTexts = formatText(textsToReplace);
		// A null result leaves the text unchanged, and a shorter array replaces only the leading
		// ranges.
		if (replacingTexts != null) {
			IUndoManager undoManager = selRanges.viewer.getUndoManager();
			undoManager.beginCompoundChange();
			for (int i = 0; i < selRanges.selectionRanges.length; i++) {
				if (i >= replacingTexts.length) {
					break;
				}
				if (selRanges.selectionRanges[i][1] > 0) {
					st.replaceTextRange(
							selRanges.selectionRanges[i][0], 
							selRanges.selectionRanges[i][1], 
							replacingTexts[i]);
				}
			}
			undoManager.endCompoundChange();
		}
		return null;
	}

	/**
	 * Receives one string per selection range, in range order, and returns the replacement for
	 * each at the same index.
	 */
	protected abstract String[] formatText(String[] textsToReplace);

	private static class SelectionRanges {
		/**
		 * Each row is {offset, length} for one selected range.
		 */
		int[][]  selectionRanges;
		TextViewer viewer;
	}
	
	private SelectionRanges getSelectionRanges(IEditorPart part) {
		SelectionRanges selRanges = new SelectionRanges();
		if (part != null) {
			if (part instanceof VelteraEditor) {
				selRanges.viewer = ((VelteraEditor) part).getViewer();
			} else {
				if (part instanceof VelteraMultiPageEditor) {
					VelteraEditor mp = ((VelteraMultiPageEditor) part).getActiveVelteraEditor();
					if (mp != null) {
						selRanges.viewer = mp.getViewer();
					} else {
						selRanges.viewer = null; 
					}
				} else { 
					VelteraEditor isedit = part.getAdapter(VelteraEditor.class);
					if (isedit != null) {
						selRanges.viewer = isedit.getViewer();
					} else {
						selRanges.viewer = null; 
					}
				}
			}
		} else {
			selRanges.viewer = null;
		}
		
		if (selRanges.viewer == null) {
			return selRanges;
		}
		
		StyledText st = selRanges.viewer.getTextWidget();

		if (st.getSelectionCount() > 0) {
			try {
				// getSelectionRanges returns a flat array of offset and length pairs, which the
				// loop splits into rows.
				int[] ranges = st.getSelectionRanges();
				selRanges.selectionRanges = new int[ranges.length / 2][2];
				for (int i = 0, j = 0; i < ranges.length; j++) {
					selRanges.selectionRanges[j][0] = ranges[i++];
					selRanges.selectionRanges[j][1] = ranges[i++];
				}
			} catch (Exception e) {
				// On any failure this falls back to the single primary selection range.
				Point r = st.getSelectionRange();
				selRanges.selectionRanges = new int[1][2];
				selRanges.selectionRanges[0] = new int[] {r.x, r.y};
			}
		} else {
			// Without a selection the viewer is cleared too, so execute does nothing.
			selRanges.viewer = null;
			selRanges.selectionRanges = null;
		}
		return selRanges;
	}
}
