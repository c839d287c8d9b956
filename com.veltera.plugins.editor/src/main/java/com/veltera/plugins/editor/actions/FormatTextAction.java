package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import java.lang.reflect.Method;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Base for actions that rewrite each selected block of text in an VelteraEditor through
 * formatText(). Subclasses supply only the transformation.
 */
public abstract class FormatTextAction extends Action implements
		IEditorActionDelegate {
	private TextViewer viewer;
	
	protected IEditorPart editor;
	/**
	 * One {start offset, length} pair per selected block. It is null when there is no usable
	 * viewer or nothing is selected.
	 */
	protected int[][] selectionRanges;
	
	public FormatTextAction(){
		super();
	}
	public FormatTextAction(String text, String toolTipText,
			ImageDescriptor image) {
		this.setText(text);
		this.setToolTipText(toolTipText);
		this.setImageDescriptor(image);
	}
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		editor = targetEditor;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		getSelectionRanges();
		// The action is enabled only when an VelteraEditor viewer was found and it has a non-empty
		// selection.
		action.setEnabled(viewer != null && selectionRanges != null);
	}

	/**
	 * Refreshes viewer and selectionRanges from the current editor. The editor may be an
	 * VelteraEditor or adapt to one.
	 */
	private void getSelectionRanges() {
		if (editor != null) 
		{
			if (editor instanceof VelteraEditor) 
			{
				viewer = ((VelteraEditor) editor).getViewer();
			} 
			else 
			{
				VelteraEditor iEditor = editor.getAdapter(VelteraEditor.class);
				if ( iEditor != null ) viewer = iEditor.getViewer();
				else viewer = null;
			}
		} 
		else 
		{
			viewer = null;
		}

		if (viewer == null) 
		{
			selectionRanges = null;
		}
		else
		{
			StyledText styledText = viewer.getTextWidget();
			if (styledText.getSelectionCount() > 0) 
			{
				try
				{
					// use reflection to avoid compatibility issues
					// old style is represented by a single range of selected characters
					// new style by multiple ranges
					Method meth = styledText.getClass().getMethod("getSelectionRanges");
					int[] ranges = (int[])meth.invoke(styledText);
					// The flat array holds offset/length pairs, e.g. {10,3,40,5} becomes
					// {{10,3},{40,5}}.
					selectionRanges = new int[ranges.length/2][2];
					for (int i = 0, index = 0 ; i<ranges.length ; )
					{
						selectionRanges[index][0] = ranges[i++]; // block start offset
						selectionRanges[index][1] = ranges[i++]; // block length
						index++;
					}
				}
				catch(Throwable th)
				{
					// If the multi-range call fails for any reason, fall back to the single range.
					// Its x is the offset and y the length.
					Point p = styledText.getSelectionRange();
					selectionRanges = new int[][] {{ p.x , p.y }};
				}
			}
			else
			{
				selectionRanges = null;
				// Cleared so an empty selection leaves nothing to format.
				viewer = null;
			}
		}
	}
	public void run() {
		getSelectionRanges();
		TextViewer tViewer = viewer;
		int [][] ranges = selectionRanges;
		if(tViewer != null && ranges != null){
			String [] text = new String[ranges.length];
			StyledText styledText = tViewer.getTextWidget();
			
			for (int i = 0 ; i < ranges.length ; i++ )
			{
				if (ranges[i][1] > 0)
				{
					// The end index of getText is inclusive, hence the -1. Zero-length blocks
					// become "".
					text[i] = styledText.getText(
						ranges[i][0], 
						ranges[i][0]
						+ ranges[i][1] - 1);
				}
				else
					text[i] = "";
			}

			String[] result = formatText(text);
			if (result != null) 
			{
				IUndoManager undoManager = tViewer.getUndoManager();
				// Grouped so one undo reverts every replaced block.
				undoManager.beginCompoundChange();
				// Stops at the shorter array if formatText returns fewer entries.
				for (int i = Math.min(ranges.length, result.length) - 1 ; i >= 0; i-- )
				{
					if (ranges[i][1] > 0)
						styledText.replaceTextRange(
								ranges[i][0], 
								ranges[i][1], 
								result[i]
							);
				}
				undoManager.endCompoundChange();
			}
		}
	}

	public void run(IAction action){
		run();
	}
	protected abstract String[] formatText(String text[]);
}
