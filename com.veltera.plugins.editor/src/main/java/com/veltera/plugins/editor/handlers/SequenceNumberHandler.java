/*
 * Writes or clears six-digit sequence numbers in the first six columns of lines in the active
 * veltera editor. execute checks the editor type and the source format and asks a
 * SequenceNumberDialog for the line range and the numbering. sequenceNumber then rewrites each
 * line in that range as a single undoable change.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraProjectionViewer;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.SequenceNumberDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.text.DecimalFormat;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class SequenceNumberHandler extends AbstractHandler {

	public SequenceNumberHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		if (!(part instanceof VelteraEditor)) {
			PluginUtilities.logError(IsresourceBundle
					.getString("op_not_supported_msg"));
			return null;
		}
		VelteraEditor iEditor = (VelteraEditor) part;
		// sequence numbers are only supported for ANSI source format
		if (iEditor.getFormat() != 1) {
			PluginUtilities.logError(IsresourceBundle
					.getString("only_ansi_msg"));
			return null;
		}
		VelteraProjectionViewer viewer = iEditor.getViewer();
		int lines = viewer.getDocument().getNumberOfLines();		
		Point range = viewer.getSelectedRange();
		SequenceNumberDialog.Params params;
		// The dialog is told whether a non-empty selection exists; a null result means it was
		// cancelled, and nothing changes.
		if (( params = new SequenceNumberDialog(HandlerUtil
				.getActiveShell(event), lines, (range.x >= 0)
				&& (range.y > 0)).openDialog()) != null) {
			try {
				sequenceNumber(params,iEditor);
			} catch (BadLocationException e) {
				PluginUtilities.log(e);
			}
		}
		return null;
	}
	
	private void sequenceNumber(SequenceNumberDialog.Params params, VelteraEditor iEditor) throws BadLocationException {
		VelteraProjectionViewer viewer = iEditor.getViewer();
		IDocument document = viewer.getDocument();
		int lines = document.getNumberOfLines();	
		Point range = viewer.getSelectedRange();
		int nextNumber = params.startNumber;
		int st,end;
		int interval = params.interval;
		if (params.all) {
			st = 0;
			end = lines - 1;
		} else if (params.selection) {
			st = document.getLineOfOffset(range.x);
			end = document.getLineOfOffset(range.x+range.y);
		} else {
			// Dialog line numbers are 1-based, while document lines are 0-based.
			st = params.startLine - 1;
			end = params.endLine - 1;
		}
		DecimalFormat formatter = new DecimalFormat("000000");
		IUndoManager undo = viewer.getUndoManager();
		// Grouping every replacement into one compound change lets a single undo restore all the
		// lines.
		undo.beginCompoundChange();
		StyledText textWidget = viewer.getTextWidget();
		for (int i=st; i<=end; i++) {
			 IRegion line = document.getLineInformation(i);
			 String locLine = document.get(line.getOffset(), line.getLength());
			 String ns;
			 if (params.clear) {
				 ns = "      ";
			 } else {
				 ns = formatter.format(nextNumber);
			 }
			 String res = ns;
			 // Columns past the sixth are kept, and a line of six or fewer characters is replaced
			 // entirely, so "ABC" with number 10 becomes "000010".
			 if (locLine.length() > 6) {
				 res += locLine.substring(6);
			 }
			 document.replace(line.getOffset(), line.getLength(), res);
			 nextNumber += interval;
			 // Numbers wrap to stay within six digits: 999990 plus interval 20 gives 1000010,
			 // which is stored as 10 and printed as "000010".
			 nextNumber %= 1000000;
		}
		undo.endCompoundChange();
	}

}
