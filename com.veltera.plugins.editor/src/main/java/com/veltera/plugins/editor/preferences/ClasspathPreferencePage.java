/*
 * Generic preference page that edits the classpath of one ExternalToolManager type, chosen by
 * subclasses through the constructor. createContents builds a ClasspathPanel and fills it from the
 * manager's current classpath. performOk writes the panel's list back to that manager.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.ClasspathPanel;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.util.ClasspathItem;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ClasspathPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private ClasspathPanel panel;
	private String classpathLabel;
	private Class<? extends ExternalToolManager> type;

	public ClasspathPreferencePage(String label, Class<? extends ExternalToolManager> type) {
		classpathLabel = label;
		this.type = type;
		// Without Defaults and Apply buttons, edits are saved only when performOk runs.
		noDefaultAndApplyButton();
	}
	
	@Override
	protected Control createContents(Composite parent) {
		panel = new ClasspathPanel(this);
		Control control = panel.createContents(parent, classpathLabel);
		// The panel is reloaded from the manager each time the contents are created, so it always
		// starts from the stored classpath.
		ClasspathItem[] cp = ExternalToolManager.getInstance(type).getClasspath();
		panel.setClasspath(cp);
		return control;
	}
	
	public void init(IWorkbench workbench) {
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public boolean performOk() {
		// Relies on createContents having set panel; the manager stores the list, not this page's
		// preference store.
		ExternalToolManager.getInstance(type).setClasspath(panel.getClasspath());
		return super.performOk();
	}
	
}
