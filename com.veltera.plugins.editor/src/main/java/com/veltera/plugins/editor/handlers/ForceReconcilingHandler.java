package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraMultiPageEditor;
import com.veltera.plugins.editor.VelteraReconcilingStrategy;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler forces reconciliation of the current text editor.
 */
public class ForceReconcilingHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		VelteraEditor isEditor = null;
		if(editor != null){
			if(editor instanceof VelteraEditor){
				isEditor = (VelteraEditor)editor;
			}
			else if(editor instanceof VelteraMultiPageEditor){
				// A multi-page editor reconciles only its active velteRa page.
				isEditor = ((VelteraMultiPageEditor)editor).getActiveVelteraEditor();
			}
			else{
				// Any other editor takes part only if it adapts to VelteraEditor.
				isEditor = editor.getAdapter(VelteraEditor.class);
			}
		}

		if (isEditor != null) {
			IReconciler reconciler = isEditor.getConfiguration().getReconciler(isEditor.getViewer());
			// The strategy for the default content type is expected to be an
			// VelteraReconcilingStrategy; reconcile(true) forces a full pass.
			IReconcilingStrategy s = reconciler.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE);
			((VelteraReconcilingStrategy)s).reconcile(true);
		}
		return null;
	}

}
