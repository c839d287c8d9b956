/*
 * Check-box action whose run copies its checked state into the plugin preference
 * veltera.outlinesort.enabled; its label and other settings come from VelteraAbstractAction using
 * the "sortAction." prefix. An explicit change event fires only when the previous value read back
 * as null.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;

public class SortAction extends VelteraAbstractAction {
	public SortAction() {
		super("sortAction.", IAction.AS_CHECK_BOX);
	}

	@Override
	public void run() {
	    final IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	    String old = store.getString("veltera.outlinesort.enabled");
		store.setValue("veltera.outlinesort.enabled", isChecked());
		if (old == null) {
			store.firePropertyChangeEvent("veltera.outlinesort.enabled",
					null, isChecked());
		}
	}
}
