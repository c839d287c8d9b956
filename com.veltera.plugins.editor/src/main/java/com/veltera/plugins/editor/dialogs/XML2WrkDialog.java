/*
 * Collects the settings for an XML-to-WRK run: an input XML file, an output file, a prefix choice
 * and a disambiguate flag. Each location can be a workspace path or a filesystem path, chosen by a
 * radio pair. createDialogArea builds the widgets and pre-fills the input from a single selected
 * .xml file in the workbench; setWorkspaceInputFile may also propose an output path. okPressed
 * runs the validators for the active choices and, only if all pass, fills the result fields and
 * closes. Callers read the results through the getters after the dialog returns.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.XML2WrkManager;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;

/** 
 * Class that creates the dialog for the XML to WRK utility. 
 */
public class XML2WrkDialog extends Dialog {

	private Button disambiguateBtn;
	
	private Button noPrefixBtn;
	
	private Button defaultPrefixBtn;
	
	private Button prefixBtn;
	
	private Text prefixTxt;
	
	private Text workspaceInputTxt;
	
	private Text fileSystemInputTxt;
	
	private Text fileSystemOutputTxt;
	
	private Text workspaceOutputTxt;
	
	private Button workspaceInputBtn;
	
	private Button fileSystemInputBtn;
	
	private Button workspaceOutputBtn;
	
	private Button fileSystemOutputBtn;
	
	private Button workspaceInputBrowseBtn;
	
	private Button fileSystemInputBrowseBtn;
	
	private Button workspaceOutputBrowseBtn;
	
	private Button fileSystemOutputBrowseBtn;
	
	/**
	 * Absolute filesystem path of the input file, written only by a successful okPressed; stays
	 * null if the dialog was cancelled.
	 */
	private String input;
	
	/**
	 * Absolute filesystem path of the output file; like input, it is set only when okPressed
	 * validation succeeds.
	 */
	private String output;
	
	/**
	 * Either String.valueOf of one of the two XML2WrkManager prefix constants or the custom prefix
	 * text, depending on which prefix radio was selected at OK time.
	 */
	private String prefix;
	
	/**
	 * Copied from the checkbox only on a successful OK; false if the dialog was cancelled.
	 */
	private boolean disambiguate;
	
	/**
	 * Constructor
	 * @param shell the shell
	 */
	public XML2WrkDialog(Shell shell) {
		super(shell);
	}
	
	/**
	 * Gets the input file.
	 * @return the input file
	 */
	public String getInput(){
		return input;
	}
	
	/**
	 * Gets the output file.
	 * @return the output file
	 */
	public String getOutput(){
		return output;
	}
	
	/**
	 * Gets the disambiguate flag
	 * @return the disambiguate flag
	 */
	public boolean getDisambiguateFlag(){
		return disambiguate;
	}
	
	/**
	 * Gets the prefix.
	 * 
	 * @return the prefix. "0" if no prefix is to be used, "1" if the default prefix is to be used, 
	 * 		   the specified string value if a customized prefix was set.
	 */
	public String getPrefix(){
		return prefix;
	}
	
	/**
	 * OK listener. 
	 */
	@Override
	public void okPressed() {
		// The validators are combined with &= rather than &&, so every one of them runs and each
		// failure shows its own error box. For example, an empty workspace input with an empty
		// Customized prefix shows "Set Workspace Input" and then "Set Prefix".
		boolean ok = true;

		// Only the text of the selected radio is checked, so whatever remains in the disabled
		// alternative field is ignored.
		if(workspaceInputBtn.getSelection()){
			ok &= validateWorkspaceInput();
		} else {
			ok &= validateFileSystemInput();
		}
		
		if(workspaceOutputBtn.getSelection()){
			ok &= validateWorkspaceOutput();
		} else {
			ok &= validateFileSystemOutput();
		}
		
		ok &= validatePrefix();
		
		if(ok){
			disambiguate = disambiguateBtn.getSelection();
			if(noPrefixBtn.getSelection()){
				prefix = String.valueOf(XML2WrkManager.NO_PREFIX);
			} else if (defaultPrefixBtn.getSelection()) {
				prefix = String.valueOf(XML2WrkManager.DEFAULT_PREFIX);
			} else {
				prefix = prefixTxt.getText();
			}
			
			//get input file path
			if(workspaceInputBtn.getSelection()){
				// The workspace text is a full workspace path such as /proj/a.xml. getFile
				// resolves it against the workspace root, and getLocation turns it into a local
				// filesystem path, so the caller always receives filesystem paths.
				input = ResourcesPlugin.getWorkspace().getRoot().getFile(
						new org.eclipse.core.runtime.Path(workspaceInputTxt.getText())).getLocation().toString(); 
			} else {
				input = fileSystemInputTxt.getText();
			}
			
			//get output file path
			if(workspaceOutputBtn.getSelection()){
				output = ResourcesPlugin.getWorkspace().getRoot().getFile(
						new org.eclipse.core.runtime.Path(workspaceOutputTxt.getText())).getLocation().toString(); 
			} else {
				output = fileSystemOutputTxt.getText();
			}
			// Reached only when validation passed; on failure the dialog stays open with the
			// user's entries intact.
			super.okPressed();
		}
	}
	
	/**
	 * Opens a modal error box and blocks until the user dismisses it, which is why several failed
	 * validators produce boxes one after another.
	 */
	private void showErrorMessage(String message){
		MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		box.setText("Error");
		box.setMessage(message);
		box.open();
	}
	
	private boolean validatePrefix(){
		// None and Default always pass. Only the Customized choice requires text.
		if(prefixBtn.getSelection()){
			if(prefixTxt.getText().length() > 0){
				// Rejects any prefix containing a whitespace character anywhere: "my pre" fails,
				// while "pre_1" passes.
				if(prefixTxt.getText().matches(".*[\\s]+.*")){
					showErrorMessage("Invalid Prefix");
					return false;
				}
			} else {
				showErrorMessage("Set Prefix");
				return false;
			}
		}
		return true;
	}
	
	private boolean validateWorkspaceInput(){
		if(workspaceInputTxt.getText().length() > 0){
			// A null result or a file that does not exist is rejected. Only existence is checked
			// here, not the extension.
			IFile inputFile = PluginUtilities.getWorkspaceFile(workspaceInputTxt.getText());
			if(inputFile == null || !inputFile.exists()){
				showErrorMessage("Invalid Workspace Input");
				return false;
			} 
		} else {
			showErrorMessage("Set Workspace Input");
			return false;
		}
		return true;
	}
	
	private boolean validateFileSystemInput(){
		if(fileSystemInputTxt.getText().length() > 0){
			File inputFile = new File(fileSystemInputTxt.getText());
			// Requires an existing non-directory file whose name ends with ".xml". The comparison
			// is case-sensitive, so "DATA.XML" is rejected.
			if(!inputFile.exists() || inputFile.isDirectory() || (!inputFile.getName().endsWith(".xml"))){
				showErrorMessage("Invalid Filesystem Input");
				return false;
			} 
		} else {
			showErrorMessage("Set Filesystem Input");
			return false;
		}
		return true;
	}
	
	private boolean validateFileSystemOutput(){
		if(fileSystemOutputTxt.getText().length() > 0){
			File outputFile = new File(fileSystemOutputTxt.getText());
			// Only a path with no parent component is rejected. A bare "out.wrk" fails, but
			// "dir/out.wrk" passes without checking whether dir exists.
			if(outputFile.getParentFile() == null){
				showErrorMessage("Invalid Filesystem Output");
				return false;
			} 
		} else {
			showErrorMessage("Set Filesystem Output");
			return false;
		}
		return true;
	}
	
	private boolean validateWorkspaceOutput(){
		if(workspaceOutputTxt.getText().length() > 0){
			IFile outputFile = PluginUtilities.getWorkspaceFile(workspaceOutputTxt.getText());
			// The output file itself need not exist, only its parent container. The null check
			// keeps getParent from being called on a missing result.
			IContainer container = outputFile == null ? null : outputFile.getParent();
			if(container == null || !container.exists()){
				showErrorMessage("Invalid Workspace Output");
				return false;
			} 
		} else {
			showErrorMessage("Set Workspace Output");
			return false;
		}
		return true;
	}
	
	/**
	 * Sets the dialog title.
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("XML2Wrk Utility");
	}

	/**
	 * Creates a button, labelling the OK button "Run".
	 * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite, int, java.lang.String, boolean)
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button b = super.createButton(parent, id, label, defaultButton);
		// Only the OK button is relabelled; Cancel keeps its default label.
		if(id == OK){
			b.setText("Run");
		}
		return b;
	}

	/**
	 * Creates the dialog area.
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The composite from super is given a two-column grid. The Input and Output groups span
		// both columns, while the Prefix group and the Disambiguate checkbox share the last row.
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		dialogArea.setLayout(layout);
		
		Group inputGroup = new Group(dialogArea, SWT.NONE);
		inputGroup.setText("Input");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		inputGroup.setLayoutData(gd);
		
		GridLayout inputGroupLayout = new GridLayout();
		inputGroupLayout.numColumns = 3;
		inputGroup.setLayout(inputGroupLayout);
		
		// The workspace radio starts selected, which is why the filesystem text and browse button
		// below start disabled. The radio listeners keep that enabled state consistent afterwards.
		workspaceInputBtn = new Button(inputGroup, SWT.RADIO);
		workspaceInputBtn.setText("Workspace:");
		workspaceInputBtn.setSelection(true);
		
		workspaceInputTxt = new Text(inputGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 500;
		workspaceInputTxt.setLayoutData(gd);
		
		workspaceInputBrowseBtn = new Button(inputGroup, SWT.PUSH);
		workspaceInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		
		fileSystemInputBtn = new Button(inputGroup, SWT.RADIO);
		fileSystemInputBtn.setText("Filesystem:");
		
		fileSystemInputTxt = new Text(inputGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 500;
		fileSystemInputTxt.setLayoutData(gd);
		fileSystemInputTxt.setEnabled(false);
		
		fileSystemInputBrowseBtn = new Button(inputGroup, SWT.PUSH);
		fileSystemInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemInputBrowseBtn.setEnabled(false);
		
		Group outputGroup = new Group(dialogArea, SWT.NONE);
		outputGroup.setText("Output");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		outputGroup.setLayoutData(gd);
		
		GridLayout outputGroupLayout = new GridLayout();
		outputGroupLayout.numColumns = 3;
		outputGroup.setLayout(outputGroupLayout);
		
		workspaceOutputBtn = new Button(outputGroup, SWT.RADIO);
		workspaceOutputBtn.setText("Workspace:");
		workspaceOutputBtn.setSelection(true);
		
		workspaceOutputTxt = new Text(outputGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 500;
		workspaceOutputTxt.setLayoutData(gd);
		
		workspaceOutputBrowseBtn = new Button(outputGroup, SWT.PUSH);
		workspaceOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		
		fileSystemOutputBtn = new Button(outputGroup, SWT.RADIO);
		fileSystemOutputBtn.setText("Filesystem:");
		
		fileSystemOutputTxt = new Text(outputGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 500;
		fileSystemOutputTxt.setLayoutData(gd);
		fileSystemOutputTxt.setEnabled(false);
		
		fileSystemOutputBrowseBtn = new Button(outputGroup, SWT.PUSH);
		fileSystemOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemOutputBrowseBtn.setEnabled(false);
		
		Group prefixGroup = new Group(dialogArea, SWT.NONE);
		prefixGroup.setText("Prefix");
		prefixGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridLayout prefixGroupLayout = new GridLayout();
		prefixGroupLayout.numColumns = 2;
		prefixGroup.setLayout(prefixGroupLayout);
		
		noPrefixBtn = new Button(prefixGroup, SWT.RADIO);
		noPrefixBtn.setText("None");
		gd = new GridData();
		gd.horizontalSpan = 2;
		noPrefixBtn.setLayoutData(gd);
		
		defaultPrefixBtn = new Button(prefixGroup, SWT.RADIO);
		defaultPrefixBtn.setText("Default");
		gd = new GridData();
		gd.horizontalSpan = 2;
		defaultPrefixBtn.setLayoutData(gd);
		
		prefixBtn = new Button(prefixGroup, SWT.RADIO);
		prefixBtn.setText("Customized");
		
		prefixTxt = new Text(prefixGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		prefixTxt.setLayoutData(gd);
		
		// The checkbox is a direct child of the dialog area, so it takes the second column beside
		// the Prefix group. SWT.TOP keeps it level with the group's top edge.
		disambiguateBtn = new Button(dialogArea, SWT.CHECK);
		disambiguateBtn.setText("Disambiguate Flag");
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		disambiguateBtn.setLayoutData(gd);
		
		//no prefix is selected by default. the editable text is disabled.
		noPrefixBtn.setSelection(true);
		prefixTxt.setEnabled(false);
		
		IFile currentFile = null;
		// Pre-fills the input only when exactly one element is selected and it is an IFile whose
		// extension equals "xml". The check is case-sensitive, and a file without an extension
		// (null) fails it.
		ISelection sel = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		
		if(sel instanceof IStructuredSelection){
			IStructuredSelection imSel = (IStructuredSelection)sel;
			if(imSel.size() == 1 && imSel.getFirstElement() instanceof IFile){
				IFile fileS = (IFile)imSel.getFirstElement();
				if("xml".equals(fileS.getFileExtension())){
					currentFile = fileS;
				}
			}
		}
		
		if(currentFile != null) {
			// This must run after both workspace text fields exist, because setWorkspaceInputFile
			// writes to the input and possibly the output field.
			setWorkspaceInputFile(currentFile);
		}

		// Within each radio pair, only the chosen side's text field and browse button are enabled.
		workspaceInputBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				workspaceInputTxt.setEnabled(true);
				workspaceInputBrowseBtn.setEnabled(true);
				fileSystemInputTxt.setEnabled(false);
				fileSystemInputBrowseBtn.setEnabled(false);
			}
		});
		fileSystemInputBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				workspaceInputTxt.setEnabled(false);
				workspaceInputBrowseBtn.setEnabled(false);
				fileSystemInputTxt.setEnabled(true);
				fileSystemInputBrowseBtn.setEnabled(true);
			}
		});
		
		workspaceOutputBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				workspaceOutputTxt.setEnabled(true);
				workspaceOutputBrowseBtn.setEnabled(true);
				fileSystemOutputTxt.setEnabled(false);
				fileSystemOutputBrowseBtn.setEnabled(false);
			}
		});
		fileSystemOutputBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				workspaceOutputTxt.setEnabled(false);
				workspaceOutputBrowseBtn.setEnabled(false);
				fileSystemOutputTxt.setEnabled(true);
				fileSystemOutputBrowseBtn.setEnabled(true);
			}
		});
		
		
		workspaceInputBrowseBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The first result is treated as an IFile and routed through
				// setWorkspaceInputFile. Picking an input can therefore also overwrite the output
				// field. A null or empty result leaves both fields unchanged.
				ResourceSelectionDialog d = new ResourceSelectionDialog(getShell(), 
						ResourcesPlugin.getWorkspace().getRoot(), IResource.FILE, false, new String[] {"xml"} , 
						"Select File", "Select XML File");
				d.open();
				Object[] res = d.getResult();
				if (res != null && res.length > 0) {
					setWorkspaceInputFile((IFile) res[0]);
				}
			}
		});
		fileSystemInputBrowseBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				FileDialog d = new FileDialog(getShell());
				// The "*.xml" filter only narrows the listing; validateFileSystemInput still
				// enforces the extension at OK time.
				d.setFilterExtensions(new String[] {"*.xml"});
				String res = d.open();
				if(res != null){
					fileSystemInputTxt.setText(res);
				}
			}
		});
		workspaceOutputBrowseBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The chosen workspace path is stored as text and is checked only later, by
				// validateWorkspaceOutput. A null result (for example, on cancel) leaves the field
				// as it was.
				SaveDialog d = new SaveDialog(getShell());
				d.setHelpAvailable(false);
				d.open();
				IPath newPath = d.getResult();
				if (newPath != null)
					workspaceOutputTxt.setText(newPath.toString());
			}
		});
		fileSystemOutputBrowseBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// SWT.SAVE lets the user name a file that does not exist yet. On cancel, open
				// returns null and the field is untouched.
				FileDialog d = new FileDialog(getShell(), SWT.SAVE);
				String newPath = d.open();
				if (newPath != null)
					fileSystemOutputTxt.setText(newPath);
			}
		});
		
		// One listener is shared by all three prefix radios and enables the text only while
		// Customized is selected. Disabling does not clear the text; okPressed simply ignores it
		// unless Customized is chosen.
		SelectionAdapter selectionListener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				prefixTxt.setEnabled(prefixBtn.getSelection());
			}
		};

		noPrefixBtn.addSelectionListener(selectionListener);
		defaultPrefixBtn.addSelectionListener(selectionListener);
		prefixBtn.addSelectionListener(selectionListener);

		return dialogArea;
	}

	/**
	 * Always shows the file's full workspace path. For a project with the named nature, it also
	 * proposes an output in the first copy folder for the current setting mode. The name is formed
	 * by dropping the last four characters and appending ".wrk", so data.xml becomes data.wrk. Any
	 * CoreException from these calls is ignored, leaving the output field as it was.
	 */
	private void setWorkspaceInputFile(IFile f){
		workspaceInputTxt.setText(f.getFullPath().toString());
		try {
			if(f.getProject() != null && f.getProject().hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")){
				String currentSettingsMode = PluginUtilities.getCurrentSettingMode(f.getProject());
				IContainer[] copyFolders = PluginUtilities.getCopyFolders(f.getProject(), currentSettingsMode);
				// When there are no copy folders, or the result is null, no output is proposed and
				// the user must set one.
				if(copyFolders != null && copyFolders.length > 0){
					// replaces the ".xml" extension with ".wrk"
					IFile out = copyFolders[0].getFile(new org.eclipse.core.runtime.Path(
							f.getName().substring(0, f.getName().length() - 4) + ".wrk"));
					workspaceOutputTxt.setText(out.getFullPath().toString());
				}
			}
		} catch (CoreException e) {}
	}
	
	/**
	 * A SaveAsDialog that only changes its texts. The texts are set after super.createContents
	 * because the shell and title area exist only once the contents have been built.
	 */
	private static class SaveDialog extends SaveAsDialog {

		public SaveDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createContents(Composite parent) {
			Control control = super.createContents(parent);
			getShell().setText("Save");
			setTitle("Save");
			setMessage(
					"Set the output file");
			return control;
		}
	}
}
