/*
 * Toggles hexadecimal display of debugger variable values. It keeps the command's toggle state and
 * a preference in step and redraws the variables when a debug session is paused.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ShowValuesAsHexHandler extends AbstractHandler implements IElementUpdater {

	public ShowValuesAsHexHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		State state = event.getCommand().getState("STYLE");
		Boolean cv = (Boolean) state.getValue();
		// The flipped value is stored both in the preference, which updateElement reads for the
		// menu check mark, and in the command state.
		cv = !cv;
		VelteraEditorPlugin.getDefault().getPreferenceStore()
		.setValue("veltera.variableview.showhex", cv);
		state.setValue(cv);
		
		VelteraDebugTarget t = VelteraDebugTarget.getCurrent();
		// Variables are refreshed only when a target is live and suspended; otherwise only the
		// setting changes.
		if (t != null && !t.isTerminated() && t.isSuspended()) {
			t.refreshVariables();
			VelteraDebugTarget.refreshVariablesView();
		}
		return null;
	}


	public void updateElement(UIElement element, Map parameters) {
		boolean showHex = VelteraEditorPlugin.getDefault()
				.getPreferenceStore().getBoolean("veltera.variableview.showhex");
		element.setChecked(showHex);
	}

}
