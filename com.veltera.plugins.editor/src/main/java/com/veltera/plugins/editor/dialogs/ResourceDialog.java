/*
 * Base dialog for choosing one resource file by typing its name, picking it through a native file
 * dialog, or picking it from the project's resources folder. Both pick buttons copy the chosen
 * name into the text field and then call okPressed, which closes the dialog only if checkFileName
 * accepts the name. A modify listener keeps filename in step with the field. openDialog returns
 * that value after OK and null otherwise. baseCreateDialogArea and baseOkPressed give subclasses
 * the plain Dialog behaviour.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class ResourceDialog extends Dialog implements
		FileExtensionValidator {

	protected Button selFromFsBtn, selFromResBtn;

	protected Text filenameTxt;

	protected Label filenameLbl;

	/**
	 * Mirrors the text field through its modify listener; this is the value that openDialog
	 * returns.
	 */
	protected String filename;

	protected IProject project;

	protected String initValue;

	protected String title;

	protected String typeName;

	/**
	 * Passed to both the native file dialog and the resources dialog to limit the files they show.
	 */
	protected String[] filterExtensions;

	public ResourceDialog(Shell parentShell, IProject project,
			String initValue, String title, String typeName,
			String[] filterExtensions) {
		super(parentShell);
		this.project = project;
		this.initValue = initValue;
		this.title = title;
		this.typeName = typeName;
		this.filterExtensions = filterExtensions;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	/**
	 * Builds the bare Dialog area without intCreateDialogArea, for subclasses that lay out their
	 * own controls.
	 */
	protected final Control baseCreateDialogArea(Composite parent) {
		return super.createDialogArea(parent);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		intCreateDialogArea(composite);
        return composite;
	}

	protected void intCreateDialogArea(Composite composite) {

		// Two columns put the two pick buttons side by side; the name row below spans both
		// columns.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		selFromFsBtn = new Button(composite, SWT.PUSH);
		selFromFsBtn.setText("Select from filesystem");
		selFromFsBtn.addSelectionListener(SelectionListener
				.widgetSelectedAdapter((SelectionEvent e) -> {
					FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
					dlg.setFilterExtensions(filterExtensions);
					String programName = dlg.open();
					if (programName != null && programName.length() > 0) {
						filenameTxt.setText(programName);
						// Accepts at once, but the picked name still goes through checkFileName
						// before the dialog closes.
						okPressed();
					}
				}));

		selFromResBtn = new Button(composite, SWT.PUSH);
		selFromResBtn.setText("Select from project's resources");
		selFromResBtn.addSelectionListener(SelectionListener
				.widgetSelectedAdapter((SelectionEvent e) -> {
					// A CoreException is ignored and leaves folder null, so it ends in the same
					// error message as an unset resources folder.
					IFolder folder = null;
					try {
						folder = PluginUtilities.getResourcesFolder(project);
					} catch (CoreException e1) {
					}
					if (folder == null) {
						MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						msgBox.setText(getShell().getText());
						msgBox
								.setMessage("The Resources Directory has not been set correctly for this project. Please set it in the project's options");
						msgBox.open();
					} else {
						GUIResourcesSelectionDialog dlg = new GUIResourcesSelectionDialog(
								getShell(), folder, typeName, filterExtensions,
								this);
						String programName = dlg.openDialog();
						if (programName != null && programName.length() > 0) {
							filenameTxt.setText(programName);
							okPressed();
						}
					}
				}));

		Composite fileComp = new Composite(composite, SWT.NONE);
		GridLayout fcLayout = new GridLayout();
		fcLayout.numColumns = 2;
		fileComp.setLayout(fcLayout);
		GridData fcGd = new GridData(GridData.FILL_HORIZONTAL);
		fcGd.horizontalSpan = 2;
		fileComp.setLayoutData(fcGd);

		filenameLbl = new Label(fileComp, SWT.NONE);
		filenameLbl.setText(typeName + ":");
		filenameTxt = new Text(fileComp, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 500;
		filenameTxt.setLayoutData(gd);
		filenameTxt
				.addModifyListener((ModifyEvent e) -> filename = filenameTxt.getText());
		// With no initial value the field starts empty, and checkFileName rejects an empty field
		// on OK.
		if (initValue != null) {
			filenameTxt.setText(initValue);
			filename = initValue;
		}
	}

	/**
	 * Returns null on Cancel or close; after OK the name has passed checkFileName, so it is
	 * non-empty unless a subclass changes that check.
	 */
	public String openDialog() {
		int res = open();
		if (res != Window.OK) {
			return null;
		}
		return filename;
	}

	/**
	 * Closes with OK without running checkFileName, for subclasses that validate in another way.
	 */
	protected void baseOkPressed() {
		super.okPressed();
	}
	
	/**
	 * A rejected name keeps the dialog open; checkFileName reports the reason through logError.
	 */
	public void okPressed() {
		if (checkFileName()) {
			super.okPressed();
		}
	}

	/**
	 * Only checks that the field is not empty; subclasses can override this to add more rules.
	 */
	protected boolean checkFileName() {
		if (filenameTxt.getText().length()==0) {
			PluginUtilities.logError(typeName + " field cannot be empty");
			return false;
		}
		return true;
	}
}
