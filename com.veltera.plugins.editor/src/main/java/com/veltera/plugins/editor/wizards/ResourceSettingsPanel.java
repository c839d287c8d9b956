/*
 * Builds the settings group for a project, for another resource or for the preference store, and
 * hands most option handling to a SettingModesPanel that the constructor creates last. The
 * constructor works out the owning project from the resource, gets a compiler for it from Factory
 * and, in project mode, adds a keep-structure checkbox. Validation, defaults, option changes and
 * storing pass through to the modes panel. The checkbox is saved as a project property, and its
 * default is restored from the plugin store.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ResourceSettingsPanel extends Composite {
	/**
	 * Width hint in pixels that ProjectSettingsPanel applies to this panel's grid cell.
	 */
	public static final int DEFAULT_WIDTH_HINT = 800;

	private IProject prj;
	/**
	 * This flag alone decides whether keepStructBtn is created, so keepStructBtn is null whenever
	 * it is false.
	 */
	private boolean isProject;
	private IPreferenceStore store;
	private IResource res;
	private Button keepStructBtn;

	private SettingModesPanel smPanel;

	public ResourceSettingsPanel(Composite parent, int style, IPreferenceStore store) {
		this(parent, style, null, false, store);
	}

	public ResourceSettingsPanel(Composite parent, int style, IResource res, boolean isProject) {
		this(parent, style, res, isProject, null);
	}

	private ResourceSettingsPanel(Composite parent, int style, IResource res, boolean isProject, IPreferenceStore prefStore) {
		super(parent, style);
		this.isProject = isProject;
		this.store = prefStore;
		this.res = res;
		if (res != null) {
			// A project resource is its own project; any other resource resolves to the project
			// that contains it.
			if (res.getType() == IResource.PROJECT) {
				prj = (IProject) res;
			} else {
				prj = res.getProject();
				// The source folder name comes from the project's "sourcedir" property and falls
				// back to "source" when that is unset. A CoreException while looking up the folder
				// leaves segRoot null.
				String pname = PluginUtilities.getPersistentProperty(prj, "Default", "sourcedir");
				if (pname == null) {
					pname = "source";
				}
				IContainer segRoot = null;
				try {
					segRoot = PluginUtilities.getSourceFolder(prj, pname);
				} catch (CoreException e) {
				}
				StringBuilder sb = new StringBuilder();
				IContainer parentDir = res.getParent();
				while (parentDir != null && !parentDir.equals(segRoot)) {
					sb.insert(0, "/" + parentDir.getName());
					parentDir = parentDir.getParent();
				}
			}
		} else {
			if (store != null) {
				prj = null;
			} else {
				prj = null;
			}
		}
		// Factory receives null when no project could be worked out, as in store mode.
		ICompiler compilerObj = Factory.getCompiler(prj);
		setLayout(new FillLayout());
		Group rightPanel = new Group(this, SWT.NONE);
		rightPanel.setLayout(new GridLayout());

		// The keep-structure checkbox exists only in project mode. Its initial value comes from
		// the project, or from the store key "veltera.build.kss" when there is no project.
		if (isProject) {
			keepStructBtn = new Button(rightPanel, SWT.CHECK);
			keepStructBtn.setText(IsresourceBundle.getString("keep_src_struct_lbl"));
			if (prj != null) {
				keepStructBtn.setSelection(PluginUtilities.keepStructure(prj));
			} else {
				keepStructBtn.setSelection(VelteraEditorPlugin.getBooleanFromStore("veltera.build.kss"));
			}
		}

		// The modes panel receives the original resource as well as its project, together with the
		// store and the compiler chosen above.
		smPanel = new SettingModesPanel(rightPanel, this.res, prj, isProject, store, compilerObj);
	}

	void disableAll() {
		smPanel.disableAll();
	}

	public boolean isRestoredDefaults() {
		return smPanel.isRestoredDefaults();
	}

	public void setRestoredDefaults(boolean aValue) {
		smPanel.setRestoredDefaults(aValue);
	}

	public String validate() {
		// With no project, as in store mode, validation always passes, so ProjectSettingsPanel
		// clears the host page's error message.
		if (prj == null) {
			return null;
		}
		return smPanel.validate();
	}

	public void setOptionsAsPersistent() {
		if (res != null) {
			setOptionsAsPersistent(res, false);
		}
	}

	/**
	 * The keep-structure flag is written only when there is no store and the resource is a
	 * project. It is saved as the text form of the checkbox state, for example "true".
	 */
	public void setOptionsAsPersistent(IResource aRes, boolean updateJdbcLib) {
		smPanel.setOptionsAsPersistent(aRes, updateJdbcLib);
		if (store == null) {
			if (aRes instanceof IProject) {
				PluginUtilities.setPersistentProperty(aRes, "Default", "keep_ss", "" + keepStructBtn.getSelection());
			}
		}
	}

	public void setPreferencePage(PreferencePage page) {
		smPanel.setPreferencePage(page);
	}

	void restoreProjectDefaults() {
		smPanel.restoreProjectDefaults();
		if (isProject) {
			// The checkbox default comes from the plugin store key, not from the project, so
			// restoring defaults replaces any project-specific value shown in the dialog.
			keepStructBtn.setSelection(VelteraEditorPlugin.getBooleanFromStore("veltera.build.kss"));
		}
	}

	public void setCompilerOptionValue(String cat, String optionName, String value) {
		smPanel.setCompilerOptionValue(cat, optionName, value);
	}

   public void propertyChange(final PropertyChangeEvent event) {
      smPanel.propertyChange(event);
   }
}
