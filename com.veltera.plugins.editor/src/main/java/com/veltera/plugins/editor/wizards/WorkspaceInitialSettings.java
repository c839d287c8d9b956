/*
 * Runs once per workbench start through earlyStartup, which queues the real work on the UI thread.
 * A marker file in the workspace root decides the first-run behaviour. When the file is absent,
 * the default perspective is set, the initialization wizard is shown and, after the dialog
 * returns, the marker is created. While the wizard is open, each change of its compatibility
 * property resets the compile panel and applies a fixed set of compiler option values for the
 * chosen type through ProjectSettingsPanel.setCompilerOptionValue.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Startup hook. When VelteraEditorPlugin.isVelteraIDE() holds, it asks the settings import and export
 * questions, and when the workspace has no marker file it sets the perspective and runs the
 * initialization wizard.
 */
public class WorkspaceInitialSettings implements IStartup {
	public WorkspaceInitialSettings() {
	}

	@Override
	public void earlyStartup() {
		// earlyStartup is called off the UI thread, so this work, which opens dialogs and touches
		// the workbench, is posted to the display thread.
		Display.getDefault().asyncExec(() -> {
			initWorkspaceIfNecessary();
		});
	}

	private void initWorkspaceIfNecessary() {
		if (!VelteraEditorPlugin.isVelteraIDE()) {
			return;
		}

		String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		// The marker sits at the file-system location of the workspace root, and its presence
		// means first-run setup has already been done.
		File file = new File(workspacePath + File.separator + ".isIDE");
		// Read before the settings import question, which marks the workspace as well.
		boolean initialized = file.exists();
		if (!initialized) {
			// Queued before the import question, so it runs while that question is open, before
			// imported settings (a default perspective among them) reach the running workbench.
			openVelteraPerspective();
		}
		VelteraEditorPlugin.getDefault().manageInitialSettings();
		if (!initialized) {
			startInitialWizard(file);
		}
	}

	private void openVelteraPerspective() {
		// Queued rather than run inline. The default perspective changes only when it is not
		// already "VelteraPerspective", and a failure to show it is printed, not rethrown.
		Display.getDefault().asyncExec(() -> {
			String s = PlatformUI.getWorkbench().getPerspectiveRegistry().getDefaultPerspective();
			if (s == null || !s.equals("VelteraPerspective")) {
				PlatformUI.getWorkbench().getPerspectiveRegistry().setDefaultPerspective("VelteraPerspective");
				try {
					PlatformUI.getWorkbench().showPerspective("VelteraPerspective",
							PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				} catch (WorkbenchException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void startInitialWizard(File file) {
		try {
			NewWorkspaceInitializationWizard wizard = new NewWorkspaceInitializationWizard();
			// The dialog is parented on the active window's shell. If no window is active, the
			// resulting exception is logged by the catch below, no wizard appears and the marker
			// is not written.
			WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dlg.setHelpAvailable(false);
			// Page size is in pixels, 770 wide by 450 high.
			dlg.setPageSize(770, 450);
			wizard.addPropertyChangeListener((event) -> {
				// The handler reacts only to the compatibility property. Its new value is cast to
				// CompatibilityType, so it must be one of that type's constants.
				if (event.getProperty() == "compatibility") {
					ProjectSettingsPanel psPanel = wizard.getCompileRuntimeOptionsPage().getPanel();
					// A non-null old value means a type was chosen earlier, so the panel is reset
					// to defaults first. Without the reset, option values from two types would
					// pile up.
					if (event.getOldValue() != null) {
						psPanel.performDefaults();
					}
					switch ((NewWorkspaceInitializationWizard.CompatibilityType) event.getNewValue()) {
					case ACU_COBOL:
						setAcuDefaults(psPanel);
						break;
					case MICROFOCUS_COBOL:
						setMFDefaults(psPanel);
						break;
					case I_COBOL:
						setIDefaults(psPanel);
						break;
					case MICROSOFT_COBOL:
						setMCDefaults(psPanel);
						break;
					case RM_COBOL:
						setRMDefaults(psPanel);
						break;
					case NCR_COBOL:
						setNCRDefaults(psPanel);
						break;
					case MBP_COBOL:
						setMBPDefaults(psPanel);
						break;
					case REALIA_COBOL:
						setRealiaDefaults(psPanel);
						break;
					case IBM_COBOL:
						setIBMDefaults(psPanel);
						break;
					// A type with no case here leaves the panel at whatever values it already had.
					default:
						break;
					}
				}
			});
			dlg.open();
			// Opening and closing an empty stream creates the empty marker file, so later starts
			// skip the wizard. This happens however the wizard was closed, because dlg.open
			// returns only when the dialog is gone.
			new FileOutputStream(file).close();

		} catch (Exception e) {
			// Any failure is logged rather than shown. If it happens before the marker is written,
			// the wizard runs again on the next start.
			PluginUtilities.log(e);
		}
	}

	/**
	 * Every preset below writes into the panel's "All" category.
	 */
	private void setOptionValue(ProjectSettingsPanel psPanel, String cat, String optionName, String value) {
		psPanel.setCompilerOptionValue(cat, optionName, value);
	}

	private void setMBPDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-dcb", "___veltera.option.true");
	}
	private void setNCRDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-dcn", "___veltera.option.true");
	}
	
	private void setRealiaDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-dcr", "___veltera.option.true");
	}

	private void setIBMDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-cv", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-cva", "___veltera.option.true");
	}

	private void setAcuDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-ca", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-cnlz", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-crv", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-smat", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-wlu", "___veltera.option.true");
	}

	private void setMFDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-cm", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-dcm", "___veltera.option.true");
	}

	private void setIDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-ci", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-dcd", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-dz", "___veltera.option.true");
	}

	private void setRMDefaults(ProjectSettingsPanel psPanel) {
		// Not every value is the true marker: options whose names end in "=" take a text value
		// instead.
		setOptionValue(psPanel, "All", "-ce=", "cbl");
		setOptionValue(psPanel, "All", "-cko", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-cr", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-crlk", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-dcii", "___veltera.option.true");
		setOptionValue(psPanel, "All", "-dvext=", "32");
		setOptionValue(psPanel, "All", "-pt0", "___veltera.option.true");
	}

	private void setMCDefaults(ProjectSettingsPanel psPanel) {
		setOptionValue(psPanel, "All", "-cms", "___veltera.option.true");
	}
}
