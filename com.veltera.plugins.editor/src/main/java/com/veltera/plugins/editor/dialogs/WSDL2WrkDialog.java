/*
 * Collects the settings for a WSDL-to-copy conversion: a WSDL source from the workspace, the file
 * system or a remote URL, an output copy file in the workspace or on the file system, and a WSDL
 * 1.1 flag. Radio-button listeners enable only the text field and browse button of the chosen
 * option. okPressed checks the selected input and output, and only when both pass does it store
 * the resolved values and close; callers then read them through the getters. On creation, a single
 * selected wsdl workspace file is preloaded, with a suggested output when its project has the
 * plugin's nature.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;

public class WSDL2WrkDialog extends Dialog {

	private Button v11Btn;
	private Button workspaceInputBtn;
	private Text workspaceInputTxt;
	private Button workspaceInputBrowseBtn;
	private Button fileSystemInputBtn;
	private Text fileSystemInputTxt;
	private Button fileSystemInputBrowseBtn;
	private Button remoteUrlInputBtn;
	private Text remoteUrlInputTxt;
	private Button workspaceOutputBtn;
	private Text workspaceOutputTxt;
	private Button workspaceOutputBrowseBtn;
	private Button fileSystemOutputBtn;
	private Text fileSystemOutputTxt;
	private Button fileSystemOutputBrowseBtn;

	/**
	 * Set only by a successful okPressed; they stay null and false if the dialog is cancelled.
	 * input and output hold file-system paths or the URL text, never workspace paths.
	 */
	private boolean v11;
	private String input;
	private String output;

	public WSDL2WrkDialog(Shell parentShell) {
		super(parentShell);
	}
	
	public String getInput() {
		return input;
	}
	
	public String getOutput() {
		return output;
	}
	
	public boolean getV11Version() {
		return v11;
	}
	
	@Override
	public void okPressed() {
		// Both checks always run because &= does not short-circuit, so an invalid input and an
		// invalid output each show their own error box while the dialog stays open.
		boolean valid = true;
		// validate the input
		if (workspaceInputBtn.getSelection()) {
			valid &= validateWorkspaceInput();
		} else if (fileSystemInputBtn.getSelection()) {
			valid &= validateFileSystemInput();
		} else {
			valid &= validateRemoteUrlInput();
		}
		// validate the output
		if (workspaceOutputBtn.getSelection()) {
			valid &= validateWorkspaceOutput();
		} else {
			valid &= validateFileSystemOutput();
		}		
		if (valid) {
			this.v11 = v11Btn.getSelection();
			// set the input
			if (workspaceInputBtn.getSelection()) {
				// A workspace path such as /proj/svc.wsdl is turned into the file's absolute
				// location on disk, so input and output end up as file paths or URL text.
				IFile wsdlFile = ResourcesPlugin.getWorkspace().getRoot().
						getFile(new Path(workspaceInputTxt.getText()));
				input = wsdlFile.getLocation().toString();
			} else if (fileSystemInputBtn.getSelection()) {
				input = fileSystemInputTxt.getText();
			} else {
				input = remoteUrlInputTxt.getText();
			}
			// set the output
			if (workspaceOutputBtn.getSelection()) {
				IFile copyFile = ResourcesPlugin.getWorkspace().getRoot().
					getFile(new Path(workspaceOutputTxt.getText()));		
				output = copyFile.getLocation().toString();
			} else {
				output = fileSystemOutputTxt.getText();
			}
			// Reached only after the values above are set; it closes the dialog with the OK return
			// code.
			super.okPressed();
		}
	}
	
	/**
	 * Shows a modal error box on the dialog shell; each validator calls it once before returning
	 * false.
	 */
	private void showErrorMessage(String message) {
		MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR|SWT.OK);
		errorBox.setText("Error");
		errorBox.setMessage(message);
		errorBox.open();
	}
	
	/**
	 * Accepts a non-empty workspace path that PluginUtilities resolves to an existing file; an
	 * empty field and an unresolvable path get different messages.
	 */
	private boolean validateWorkspaceInput() {
		String errorMsg = null;
		if (workspaceInputTxt.getText().length() > 0) {
			// validate the input value
			IFile selectedFile = PluginUtilities.getWorkspaceFile(workspaceInputTxt.getText());
			if (selectedFile != null && selectedFile.exists()) {
				return true;
			} else {
				errorMsg = "Invalid Workspace Input";
			}
		} else {
			errorMsg = "Set Workspace Input";
		}
		showErrorMessage(errorMsg);
		return false;
	}
	
	private boolean validateFileSystemInput() {
		String errorMsg = null;
		if (fileSystemInputTxt.getText().length() > 0) {
			// validate the input value
			File wsdlFile = new File(fileSystemInputTxt.getText());
			// The name check is case-sensitive, so svc.WSDL is rejected, and a directory named
			// x.wsdl fails the isDirectory test.
			if (wsdlFile.exists() && !wsdlFile.isDirectory() && wsdlFile.getName().endsWith(".wsdl")) {
				return true;
			} else {
				errorMsg = "Invalid Filesystem Input";
			}
		} else {
			errorMsg = "Set Filesystem Input";
		}
		showErrorMessage(errorMsg);
		return false;		
	}
	
	private boolean validateRemoteUrlInput() {
		String errorMsg = null;
		if (remoteUrlInputTxt.getText().length() > 0) {
			// validate the input value
			try {
				new URL(remoteUrlInputTxt.getText());
				return true;
			} catch (MalformedURLException e) {
				errorMsg = "Invalid Remote URL Input";
			}
		} else {
			errorMsg = "Set Remote URL Input";
		}
		showErrorMessage(errorMsg);
		return false;		
	}	
		
	private boolean validateFileSystemOutput() {
		String errorMsg = null;
		if (fileSystemOutputTxt.getText().length() > 0) {
			// validate the output value
			File copyFile = new File(fileSystemOutputTxt.getText());
			// A bare name such as out.cpy has no parent and is rejected, while dir/out.cpy passes
			// even if dir does not exist; the file itself need not exist.
			if (copyFile.getParentFile() != null) {
				return true;
			} else {
				errorMsg = "Invalid Filesystem Output";
			}
		} else {
			errorMsg = "Set Filesystem Output";
		}
		showErrorMessage(errorMsg);
		return false;		
	}
	
	private boolean validateWorkspaceOutput() {
		String errorMsg = null;
		if (workspaceOutputTxt.getText().length() > 0) {
			// validate the output value
			IFile copyFile = PluginUtilities.getWorkspaceFile(workspaceOutputTxt.getText());
			// The output file may be new, but its parent folder or project must already exist in
			// the workspace.
			if (copyFile != null && copyFile.getParent() != null && copyFile.getParent().exists()) {
				return true;
			} else {
				errorMsg = "Invalid Workspace Output"; 
			}
		} else {
			errorMsg = "Set Workspace Output"; 
		}
		showErrorMessage(errorMsg);
		return false;		
	}	
	
	@Override
    protected void configureShell(Shell newShell) {
       super.configureShell(newShell);
       newShell.setText("WSDL2Wrk Utility");
    }
	
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		// change the OK button text
		Button okButton = super.createButton(parent, id, label, defaultButton);
		// Only the OK button is relabelled Run; its id stays OK_ID, so pressing it still reaches
		// okPressed.
		if (id == IDialogConstants.OK_ID) {
			okButton.setText("Run");
		}
		return okButton;		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// create the container
		final Composite container = (Composite)super.createDialogArea(parent);
		// Single-column grid: the version check box, then the Input and Output groups stacked
		// below it.
		container.setLayout(new GridLayout());
		
		// the WSDL version
		v11Btn = new Button(container, SWT.CHECK); 
		v11Btn.setText("Use WSDL version 1.1");
		GridData v11BtnGridData = new GridData();
		v11BtnGridData.horizontalAlignment = SWT.RIGHT;
		v11Btn.setLayoutData(v11BtnGridData);
		
		// the WSDL input
		Group wsdlInputGroup = new Group(container, SWT.NONE);
		wsdlInputGroup.setText("Input");
		wsdlInputGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));	
		GridLayout wsdlGroupGridLayout = new GridLayout();
		// Three columns give each option one row holding its radio button, text field and browse
		// button.
		wsdlGroupGridLayout.numColumns = 3;
		wsdlInputGroup.setLayout(wsdlGroupGridLayout);
		
		// the Workspace option
		workspaceInputBtn = new Button(wsdlInputGroup, SWT.RADIO);		
		workspaceInputBtn.setText("Workspace:");
		// Workspace is the initial choice, so its controls stay enabled while the other options'
		// controls start disabled to match.
		workspaceInputBtn.setSelection(true);
		// the Workspace text field
		workspaceInputTxt = new Text(wsdlInputGroup, SWT.BORDER);
		GridData wsdlInputTxtGridData = new GridData(GridData.FILL_HORIZONTAL);
		wsdlInputTxtGridData.widthHint = 500;
		workspaceInputTxt.setLayoutData(wsdlInputTxtGridData);
		// the Browse button
		workspaceInputBrowseBtn = new Button(wsdlInputGroup, SWT.PUSH);
		workspaceInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		// the Filesystem option
		fileSystemInputBtn = new Button(wsdlInputGroup, SWT.RADIO);		
		fileSystemInputBtn.setText("Filesystem:");
		// the Filesystem text field
		fileSystemInputTxt = new Text(wsdlInputGroup, SWT.BORDER);
		GridData fileSystemTxtGridData = new GridData(GridData.FILL_HORIZONTAL);
		fileSystemTxtGridData.widthHint = 500;
		fileSystemInputTxt.setLayoutData(fileSystemTxtGridData);
		fileSystemInputTxt.setEnabled(false);
		// the Browse button
		fileSystemInputBrowseBtn = new Button(wsdlInputGroup, SWT.PUSH);
		fileSystemInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemInputBrowseBtn.setEnabled(false);		
		// the Remote URL option
		remoteUrlInputBtn = new Button(wsdlInputGroup, SWT.RADIO);		
		remoteUrlInputBtn.setText("Remote URL:");
		// the Remote URL text field
		remoteUrlInputTxt = new Text(wsdlInputGroup, SWT.BORDER);
		remoteUrlInputTxt.setEnabled(false);
		GridData remoteUrlTxtGridData = new GridData(GridData.FILL_HORIZONTAL);
		remoteUrlTxtGridData.widthHint = 500;
		remoteUrlInputTxt.setLayoutData(remoteUrlTxtGridData);
		// The remote URL row has no browse button, so this empty label fills its third cell and
		// keeps the grid aligned.
		new Label(wsdlInputGroup, SWT.NONE);			
		
		// the COPY output
		Group copyOutputGroup = new Group(container, SWT.NONE);
		copyOutputGroup.setText("Output");
		copyOutputGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));	
		GridLayout copyGroupGridLayout = new GridLayout();
		copyGroupGridLayout.numColumns = 3;
		copyOutputGroup.setLayout(copyGroupGridLayout);
		
		// the Workspace option
		workspaceOutputBtn = new Button(copyOutputGroup, SWT.RADIO);		
		workspaceOutputBtn.setText("Workspace:");
		workspaceOutputBtn.setSelection(true);
		// the Workspace text field
		workspaceOutputTxt = new Text(copyOutputGroup, SWT.BORDER);
		GridData workspaceTxtGridData = new GridData(GridData.FILL_HORIZONTAL);
		workspaceTxtGridData.widthHint = 500;
		workspaceOutputTxt.setLayoutData(workspaceTxtGridData);
		// the Browse button
		workspaceOutputBrowseBtn = new Button(copyOutputGroup, SWT.PUSH);
		workspaceOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		// the Filesystem option
		fileSystemOutputBtn = new Button(copyOutputGroup, SWT.RADIO);		
		fileSystemOutputBtn.setText("Filesystem:");
		// the Filesystem text field
		fileSystemOutputTxt = new Text(copyOutputGroup, SWT.BORDER);
		GridData filesystemTxtGridData = new GridData(GridData.FILL_HORIZONTAL);		
		filesystemTxtGridData.widthHint = 500;
		fileSystemOutputTxt.setLayoutData(filesystemTxtGridData);
		fileSystemOutputTxt.setEnabled(false);
		// the Browse button
		fileSystemOutputBrowseBtn = new Button(copyOutputGroup, SWT.PUSH);
		fileSystemOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemOutputBrowseBtn.setEnabled(false);		
		
		// initialize the values
		IFile selectedFile = null;
		// Preloads the input only when exactly one workbench item is selected and it is a
		// workspace file with extension wsdl; anything else leaves the fields empty.
		ISelection currentSel = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (currentSel instanceof IStructuredSelection) {
			IStructuredSelection currentStructuredSel = (IStructuredSelection) currentSel;
			if (currentStructuredSel.size() == 1 && currentStructuredSel.getFirstElement() instanceof IFile){
				IFile currentFile = (IFile) currentStructuredSel.getFirstElement();
				if ("wsdl".equals(currentFile.getFileExtension())) {
					selectedFile = currentFile;					
				}
			}
		}
		if (selectedFile != null) {
			setWorkspaceInputFile(selectedFile);
		}

		// add the listeners
		workspaceInputBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				workspaceInputTxt.setEnabled(true);
				workspaceInputBrowseBtn.setEnabled(true);
				fileSystemInputTxt.setEnabled(false);
				fileSystemInputBrowseBtn.setEnabled(false);
				remoteUrlInputTxt.setEnabled(false);
			}
		}); 
		fileSystemInputBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				workspaceInputTxt.setEnabled(false);
				workspaceInputBrowseBtn.setEnabled(false);
				fileSystemInputTxt.setEnabled(true);
				fileSystemInputBrowseBtn.setEnabled(true);
				remoteUrlInputTxt.setEnabled(false);
			}
		}); 
		remoteUrlInputBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				workspaceInputTxt.setEnabled(false);
				workspaceInputBrowseBtn.setEnabled(false);
				fileSystemInputTxt.setEnabled(false);
				fileSystemInputBrowseBtn.setEnabled(false);
				remoteUrlInputTxt.setEnabled(true);
			}
		}); 		
		workspaceOutputBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				workspaceOutputTxt.setEnabled(true);
				workspaceOutputBrowseBtn.setEnabled(true);
				fileSystemOutputTxt.setEnabled(false);
				fileSystemOutputBrowseBtn.setEnabled(false);
			}
		}); 
		fileSystemOutputBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				workspaceOutputTxt.setEnabled(false);
				workspaceOutputBrowseBtn.setEnabled(false);
				fileSystemOutputTxt.setEnabled(true);
				fileSystemOutputBrowseBtn.setEnabled(true);
			}
		});
		workspaceInputBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ResourceSelectionDialog dlg = new ResourceSelectionDialog(getShell(), 
						ResourcesPlugin.getWorkspace().getRoot(), IResource.FILE, false, 
						new String[]{"wsdl"}, "Select File", "Select WSDL File");
				dlg.open();
				Object[] result = dlg.getResult();
				// Only a non-empty result is used; its first element is cast to IFile and passed
				// to setWorkspaceInputFile, which may also fill the output.
				if (result != null && result.length > 0) {
					setWorkspaceInputFile((IFile)result[0]);
				}
			}
		});
		fileSystemInputBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell());
				dlg.setFilterExtensions(new String[]{"*.wsdl"});
				String filePath = dlg.open();
				// FileDialog.open returns null on cancel, which leaves the field untouched.
				if (filePath != null) {
					fileSystemInputTxt.setText(filePath);
				}
			}
		});
		workspaceOutputBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				SaveDialog dlg = new SaveDialog(getShell());
				dlg.setHelpAvailable(false);				
				dlg.open();
				// The result is a workspace path, kept as text so that validateWorkspaceOutput and
				// okPressed can resolve it later.
				IPath outputFile = dlg.getResult();
				if (outputFile != null) {
					workspaceOutputTxt.setText(outputFile.toString());
				}				
			}
		});		
		fileSystemOutputBrowseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String filePath = new FileDialog(getShell(), SWT.SAVE).open();
				if (filePath != null) {
					fileSystemOutputTxt.setText(filePath);
				}				
			}
		});		
	    return container;
	} 
	
	/**
	 * Sets the input field to the file's workspace path. For projects with the plugin's nature, it
	 * then proposes an output in the first copy folder: orders.wsdl loses its last five characters
	 * and becomes orders.cpy. If the nature or folder lookup throws CoreException, the output
	 * field keeps its value, while the input text has already been set.
	 */
	private void setWorkspaceInputFile(IFile wsdlFile) {
		workspaceInputTxt.setText(wsdlFile.getFullPath().toString());
		// if the wsdl file is in a veltera project, set also the copy output
		try {
			if (wsdlFile.getProject() != null && wsdlFile.getProject().hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) {
				String currentMode = PluginUtilities.getCurrentSettingMode(wsdlFile.getProject());
				// get the copy folders
				IContainer[] srcFolders = PluginUtilities.getCopyFolders(wsdlFile.getProject(), currentMode);
				if (srcFolders != null && srcFolders.length > 0) {
					IFile copyFile = srcFolders[0].getFile(new Path(wsdlFile.getName().substring(0, 
							wsdlFile.getName().length() - 5)+ ".cpy"));				
					workspaceOutputTxt.setText(copyFile.getFullPath().toString());
				}
			}    				
		} catch (CoreException e) {
			// ignore
		}		
	}
	
	/**
	 * Save-as dialog whose shell title, title and message are replaced after super.createContents
	 * has built them, so the dialog reads Save and asks for the output file.
	 */
	private static class SaveDialog extends SaveAsDialog {

		public SaveDialog(Shell shell) {
			super(shell);
		}
		
		@Override
		protected Control createContents(Composite parent) {
			Control contents = super.createContents(parent);
			getShell().setText("Save");
			setTitle("Save");
			setMessage("Set the output file");		
			return contents;
		}
		
	}
}
