/*
 * A modal SWT dialog that collects the settings for one Stream2Wrk run, with its widgets chosen by
 * the Type given to the constructor. WSDL gets a remote-URL input and a version checkbox, JSON
 * gets disambiguate, prefix and root-name controls, and any other type gets the full set of flags
 * and suffix groups. createDialogArea builds the widgets, prefills the workspace input from a
 * single matching selected file and wires the enable/disable listeners. okPressed validates in
 * stages and shows error boxes; only when everything passes does it copy widget state into plain
 * fields, which the getters expose after the dialog closes.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.Stream2WrkManager;
import com.veltera.plugins.editor.launch.externaltools.Stream2WrkManager.Type;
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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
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

public class Stream2WrkDialog
	extends Dialog {
	/**
	 * Widgets are created in createDialogArea and only for the types that use them; the rest stay
	 * null, which is why okPressed null-checks most of them before reading.
	 */
	private Button ignoreUnboundedBtn;
	private Button notGenerateCommentBtn;
	private Button generateCountBtn;
	private Button generateEnumBtn;
	private OptionGroup prefixGrp;
	private OptionGroup lengthGrp;
	private OptionGroup attrSuffixGrp;
	private OptionGroup dataSuffixGrp;
	private OptionGroup countSuffixGrp;
	private OptionGroup capacitySuffixGrp;
	private OptionGroup enumSuffixGrp;
	private Text workspaceInputTxt;
	private Text fileSystemInputTxt;
	private Text remoteUrlInputTxt;
	private Text fileSystemOutputTxt;
	private Text workspaceOutputTxt;
	private Text rootNameTxt;
	private Button workspaceInputBtn;
	private Button fileSystemInputBtn;
	private Button remoteUrlInputBtn;
	private Button workspaceOutputBtn;
	private Button fileSystemOutputBtn;
	private Button workspaceInputBrowseBtn;
	private Button fileSystemInputBrowseBtn;
	private Button workspaceOutputBrowseBtn;
	private Button fileSystemOutputBrowseBtn;
	private Button disambiguateBtn;
	private Button v11Btn; //WSDL
	/**
	 * Selects which widgets exist and which checks run; its lowercased toString also serves as the
	 * input file extension filter and the match for the preselected file.
	 */
	private Stream2WrkManager.Type type;

	/**
	 * Result fields stay null or false until okPressed succeeds. For values taken from an
	 * OptionGroup, null means the first option, "" means the second and any other string is the
	 * custom text.
	 */
	private String input;
	private String output;
	private String prefix;
	private String length;
	private String attributeSuffix;
	private String enumerationSuffix;
	private String countSuffix;
	private String capacitySuffix;
	private String dataSuffix;
	private String rootName;
	private boolean disambiguate;
	private boolean ignoreUnbounded;
	private boolean notGenerateComment;
	private boolean generateCount;
	private boolean generateEnum;
	private boolean v11;
	
	/**
	 * Only stores the type; no widgets exist until JFace calls createDialogArea while opening the
	 * dialog.
	 */
	public Stream2WrkDialog(Shell shell, Stream2WrkManager.Type type) {
		super(shell);
		this.type = type;	
	}

	/**
	 * For a workspace input this is the resolved filesystem location, not the workspace path; for
	 * the other inputs it is the text exactly as typed.
	 */
	public String getInput() {
		return input;
	}

	/**
	 * Resolved like getInput; the output file itself need not exist, only its parent was checked.
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * Set only for JSON, where the root-name field exists; null for every other type.
	 */
	public String getRootName() {
		return rootName;
	}

	/**
	 * Set only for WSDL; false otherwise.
	 */
	public boolean getV11Version() {
		return v11;
	}

	/**
	 * Set only for non-WSDL types.
	 */
	public boolean getDisambiguateFlag() {
		return disambiguate;
	}

	public boolean getIgnoreUnboundedFlag() {
		return ignoreUnbounded;
	}

	public boolean getNotGenerateCommentFlag() {
		return notGenerateComment;
	}

	public boolean getGenerateCountFlag() {
		return generateCount;
	}

	public boolean getGenerateEnumFlag() {
		return generateEnum;
	}

	/**
	 * Null for the first (dynamic) option, "" for the fixed default, or custom digits already
	 * checked to be a positive int.
	 */
	public String getLength() {
		return length;
	}

	public String getAttributeSuffix() {
		return attributeSuffix;
	}

	public String getEnumerationSuffix() {
		return enumerationSuffix;
	}

	public String getCountSuffix() {
		return countSuffix;
	}

	public String getCapacitySuffix() {
		return capacitySuffix;
	}

	public String getDataSuffix() {
		return dataSuffix;
	}

	/**
	 * Never assigned for WSDL, which has no prefix group.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Validation runs in stages guarded by valid, so output is checked only after input passes and
	 * so on. If anything fails the method returns without calling super.okPressed, leaving the
	 * dialog open with the user's entries intact.
	 */
	public void okPressed() {
		boolean valid = true;
		// The remote branch is reached only when neither file radio is selected and the remote
		// radio exists, which is the case only for WSDL.
		if (workspaceInputBtn.getSelection()) {
			valid &= validateWorkspaceInput();
		} else if (fileSystemInputBtn.getSelection()) {
			valid &= validateFileSystemInput();
		} else if (remoteUrlInputBtn != null) { 
			valid &= validateRemoteUrlInput();
		}
		if (valid) {
			if (workspaceOutputBtn.getSelection()) {
				valid &= validateWorkspaceOutput();
			} else {
				valid &= validateFileSystemOutput();
			}
		}
		// Only non-WSDL types have a prefix group; this also makes prefixGrp non-null here.
		if (valid && type != Type.WSDL) {
			valid &= prefixGrp.validate(IsresourceBundle.getString("set_prefix_msg"));
		}
		if (valid && type == Type.JSON) {
			valid &= validateRootName();
		}
		if (valid) {
			if (lengthGrp != null) {
				// Accepts strictly positive ints: "8" passes, "0" and "-3" fail, and "abc" or a
				// value above Integer.MAX_VALUE throw NumberFormatException and fail. It only runs
				// when the custom option is chosen.
				TextValidator validator = new TextValidator() {
					public boolean validate(String text) {
						try {
							if (Integer.parseInt(text) > 0) {
								return true;
							} else {
								return false;
							}
						} catch (NumberFormatException e) {
							return false;
						}
					}
				};			
				valid &= lengthGrp.validate(validator, IsresourceBundle.getString("set_length_msg"));
			}
			// Because &= evaluates its right side every time, each of these groups is validated
			// even after one fails, so several error boxes can appear in a row. A group disabled
			// by its checkbox is still checked and later read.
			if (attrSuffixGrp != null) {
				valid &= attrSuffixGrp.validate(IsresourceBundle.getString("set_attr_suffix_msg"));
			}
			if (dataSuffixGrp != null) {
				valid &= dataSuffixGrp.validate(IsresourceBundle.getString("set_data_suffix_msg"));
			}
			if (countSuffixGrp != null) {
				valid &= countSuffixGrp.validate(IsresourceBundle.getString("set_count_suffix_msg"));
			}
			if (capacitySuffixGrp != null) {
				valid &= capacitySuffixGrp.validate(IsresourceBundle.getString("set_capacity_suffix_msg"));
			}
			if (enumSuffixGrp != null) {
				valid &= enumSuffixGrp.validate(IsresourceBundle.getString("set_enum_suffix_msg"));
			}
		}
		
		// The commit happens only after every check, so a rejected OK leaves all result fields as
		// they were.
		if (valid) {
			if (type == Type.WSDL) {
				v11 = v11Btn.getSelection();
			} else {
				disambiguate = disambiguateBtn.getSelection();
				prefix = prefixGrp.getValue();
			}
			if (workspaceInputBtn.getSelection()) {
				// Turns the workspace-relative path typed by the user into an absolute filesystem
				// location string.
				input = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(workspaceInputTxt.getText())).getLocation().toString();
			} else if (fileSystemInputBtn.getSelection()) {
				input = fileSystemInputTxt.getText();
			} else if (remoteUrlInputBtn != null) {
				input = remoteUrlInputTxt.getText();
			}
			if (workspaceOutputBtn.getSelection()) {
				output = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(workspaceOutputTxt.getText())).getLocation().toString();
			} else {
				output = fileSystemOutputTxt.getText();
			}
			if (rootNameTxt != null) {
				rootName = rootNameTxt.getText();
			}
			if (ignoreUnboundedBtn != null) {
				ignoreUnbounded = ignoreUnboundedBtn.getSelection();
			}
			if (notGenerateCommentBtn != null) {
				notGenerateComment = notGenerateCommentBtn.getSelection();
			}
			if (generateCountBtn != null) {
				generateCount = generateCountBtn.getSelection();
			}
			if (generateEnumBtn != null) {
				generateEnum = generateEnumBtn.getSelection();
			}
			if (lengthGrp != null) {
				length = lengthGrp.getValue();
			}

			if (attrSuffixGrp != null) {
				attributeSuffix = attrSuffixGrp.getValue();
			}
			if (dataSuffixGrp != null) {
				dataSuffix = dataSuffixGrp.getValue();
			}
			if (enumSuffixGrp != null) {
				enumerationSuffix = enumSuffixGrp.getValue();
			}
			if (countSuffixGrp != null) {
				countSuffix = countSuffixGrp.getValue();
			}
			if (capacitySuffixGrp != null) {
				capacitySuffix = capacitySuffixGrp.getValue();
			}
			// Closes the dialog with the OK return code; callers read the getters only after this
			// point.
			super.okPressed();
		}
	}
	
	/**
	 * Uses this dialog's shell as the message box parent.
	 */
	private void showErrorMessage(String message) {
		showErrorMessage(getShell(), message);
	}

	/**
	 * Static so the static nested OptionGroup can report errors with its own shell.
	 */
	private static void showErrorMessage(Shell shell, String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(IsresourceBundle.getString("error_lbl"));
		box.setMessage(message);
		box.open();
	}
	
	/**
	 * Rejects any whitespace anywhere, e.g. "my root"; an empty name passes because it contains no
	 * whitespace.
	 */
	private boolean validateRootName() {
		if (rootNameTxt.getText().matches(".*[\\s]+.*")) {
			showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + rootNameTxt.getText() + "'");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * An empty field gets the "set input" prompt; a non-empty one must resolve through
	 * PluginUtilities to an existing workspace file.
	 */
	private boolean validateWorkspaceInput() {
		if (workspaceInputTxt.getText().length() > 0) {
			IFile file = PluginUtilities.getWorkspaceFile(workspaceInputTxt.getText());
			if (file != null && file.exists()) {
				return true;
			} else {
				showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + workspaceInputTxt.getText() + "'");
				return false;
			}
		} else {
			showErrorMessage(IsresourceBundle.getString("set_workspace_input_msg"));
			return false;
		}
	}
	
	/**
	 * The path must exist and must not be a directory; a relative path is resolved by java.io.File
	 * against the process working directory.
	 */
	private boolean validateFileSystemInput() {
		if (fileSystemInputTxt.getText().length() > 0) {
			File file = new File(fileSystemInputTxt.getText());
			if (file.exists() && !file.isDirectory()) {
				return true;
			} else {
				showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + fileSystemInputTxt.getText() + "'");
				return false;
			}
		} else {
			showErrorMessage(IsresourceBundle.getString("set_fs_input_msg"));
			return false;
		}
	}
	
	/**
	 * Only checks that the path has a parent component: "out.wrk" is rejected, while
	 * "/tmp/out.wrk" is accepted without checking that /tmp exists.
	 */
	private boolean validateFileSystemOutput() {
		if (fileSystemOutputTxt.getText().length() > 0) {
			if (new File(fileSystemOutputTxt.getText()).getParentFile() != null) {
				return true;
			} else {
				showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + fileSystemOutputTxt.getText() + "'");
				return false;
			}
		} else {
			showErrorMessage(IsresourceBundle.getString("set_fs_output_msg"));
			return false;
		}
	}
	
	/**
	 * The file may be new, but its parent container must already exist in the workspace.
	 */
	private boolean validateWorkspaceOutput() {
		if (workspaceOutputTxt.getText().length() > 0) {
			IFile file = PluginUtilities.getWorkspaceFile(workspaceOutputTxt.getText());
			if (file != null && file.getParent() != null && file.getParent().exists()) {
				return true;
			} else {
				showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + workspaceOutputTxt.getText() + "'");
				return false;
			}
		} else {
			showErrorMessage(IsresourceBundle.getString("set_workspace_output_msg"));
			return false;
		}
	}

	private boolean validateRemoteUrlInput() {
		if (remoteUrlInputTxt.getText().length() > 0) {
			try {
				new URL(remoteUrlInputTxt.getText());
				return true;
			} catch (MalformedURLException e) {
				showErrorMessage(IsresourceBundle.getString("invalid_value_msg") + ": '" + remoteUrlInputTxt.getText() + "'");
				return false;
			}
		} else {
			showErrorMessage(IsresourceBundle.getString("set_r_url_input_msg"));
			return false;
		}
	}
	
	/**
	 * The title ends with the type's toString in parentheses, e.g. "(JSON)".
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Stream2Wrk " + IsresourceBundle.getString("utility_lbl") + " (" + type + ")");
	}

	
    /**
     * Relabels only the OK button as the run label; every other button keeps its default text.
     */
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
            button.setText(IsresourceBundle.getString("run_lbl"));
        }
        return button;
    }
	
	/**
	 * The dialog area uses a two-column grid: input and output groups span both columns, and
	 * option checkboxes and groups otherwise fill it two per row.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		dialogArea.setLayout(mainLayout);

		// INPUT
		Group inputGroup = new Group(dialogArea, SWT.NONE);
		inputGroup.setText(IsresourceBundle.getString("input_lbl"));
		GridData inputGroupData = new GridData(GridData.FILL_HORIZONTAL);
		inputGroupData.horizontalSpan = 2;
		inputGroup.setLayoutData(inputGroupData);
		GridLayout inputLayout = new GridLayout();
		// Three columns per row: radio, text field and browse button.
		inputLayout.numColumns = 3;
		inputGroup.setLayout(inputLayout);

		// Workspace starts selected, so the filesystem text and browse button below start disabled
		// to match.
		workspaceInputBtn = new Button(inputGroup, SWT.RADIO);
		workspaceInputBtn.setText(IsresourceBundle.getString("workspace_lbl") + ":");
		workspaceInputBtn.setSelection(true);
		workspaceInputTxt = new Text(inputGroup, SWT.BORDER);
		GridData workspaceInputData = new GridData(GridData.FILL_HORIZONTAL);
		workspaceInputData.widthHint = 500;
		workspaceInputTxt.setLayoutData(workspaceInputData);
		workspaceInputBrowseBtn = new Button(inputGroup, SWT.PUSH);
		workspaceInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));

		fileSystemInputBtn = new Button(inputGroup, SWT.RADIO);
		fileSystemInputBtn.setText(IsresourceBundle.getString("filesystem_lbl") + ":");
		fileSystemInputTxt = new Text(inputGroup, SWT.BORDER);
		GridData fileSystemInputData = new GridData(GridData.FILL_HORIZONTAL);
		fileSystemInputData.widthHint = 500;
		fileSystemInputTxt.setLayoutData(fileSystemInputData);
		fileSystemInputTxt.setEnabled(false);
		fileSystemInputBrowseBtn = new Button(inputGroup, SWT.PUSH);
		fileSystemInputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemInputBrowseBtn.setEnabled(false);

		if (type == Type.WSDL) {
			remoteUrlInputBtn = new Button(inputGroup, SWT.RADIO);
			remoteUrlInputBtn.setText(IsresourceBundle.getString("r_url_lbl") + ":");
			remoteUrlInputTxt = new Text(inputGroup, SWT.BORDER);
			remoteUrlInputTxt.setEnabled(false);
			GridData remoteUrlInputData = new GridData(GridData.FILL_HORIZONTAL);
			remoteUrlInputData.widthHint = 500;
			remoteUrlInputTxt.setLayoutData(remoteUrlInputData);
			// The remote-URL row has no browse button, so an empty label fills the third column to
			// keep the grid aligned.
			new Label(inputGroup, SWT.NONE);
		}
		
		// OUTPUT
		Group outputGroup = new Group(dialogArea, SWT.NONE);
		outputGroup.setText(IsresourceBundle.getString("output_lbl"));
		GridData outputGroupData = new GridData(GridData.FILL_HORIZONTAL);
		outputGroupData.horizontalSpan = 2;
		outputGroup.setLayoutData(outputGroupData);
		GridLayout outputLayout = new GridLayout();
		outputLayout.numColumns = 3;
		outputGroup.setLayout(outputLayout);

		workspaceOutputBtn = new Button(outputGroup, SWT.RADIO);
		workspaceOutputBtn.setText(IsresourceBundle.getString("workspace_lbl") + ":");
		workspaceOutputBtn.setSelection(true);
		workspaceOutputTxt = new Text(outputGroup, SWT.BORDER);
		GridData workspaceOutputData = new GridData(GridData.FILL_HORIZONTAL);
		workspaceOutputData.widthHint = 500;
		workspaceOutputTxt.setLayoutData(workspaceOutputData);
		workspaceOutputBrowseBtn = new Button(outputGroup, SWT.PUSH);
		workspaceOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));

		fileSystemOutputBtn = new Button(outputGroup, SWT.RADIO);
		fileSystemOutputBtn.setText(IsresourceBundle.getString("filesystem_lbl") + ":");
		fileSystemOutputTxt = new Text(outputGroup, SWT.BORDER);
		GridData fileSystemOutputData = new GridData(GridData.FILL_HORIZONTAL);
		fileSystemOutputData.widthHint = 500;
		fileSystemOutputTxt.setLayoutData(fileSystemOutputData);
		fileSystemOutputTxt.setEnabled(false);
		
		fileSystemOutputBrowseBtn = new Button(outputGroup, SWT.PUSH);
		fileSystemOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		fileSystemOutputBrowseBtn.setEnabled(false);

		// OPTIONS
		if (type == Type.WSDL) {
			// WSDL gets only the version checkbox, spanning both columns.
			v11Btn = new Button(dialogArea, SWT.CHECK);
			GridData v11Data = new GridData();
			v11Data.horizontalSpan = 2; 
			v11Btn.setLayoutData(v11Data);
			v11Btn.setText(IsresourceBundle.getString("use_wsdl_version_lbl") + " 1.1");
		} else {
			disambiguateBtn = new Button(dialogArea, SWT.CHECK);
			disambiguateBtn.setText(IsresourceBundle.getString("disambiguate_flag_lbl"));

			// For JSON the disambiguate checkbox spans both columns because no other checkbox sits
			// beside it.
			if (type == Type.JSON) {
				GridData disambiguateData = new GridData();
				disambiguateData.horizontalSpan = 2; 
				disambiguateBtn.setLayoutData(disambiguateData);
			} else {
				ignoreUnboundedBtn = new Button(dialogArea, SWT.CHECK);
				ignoreUnboundedBtn.setText(IsresourceBundle.getString("ignore_unbounded_flag_lbl"));

				notGenerateCommentBtn = new Button(dialogArea, SWT.CHECK);
				notGenerateCommentBtn.setText(IsresourceBundle.getString("not_generate_comment_flag_lbl"));

				generateCountBtn = new Button(dialogArea, SWT.CHECK);
				generateCountBtn.setText(IsresourceBundle.getString("generate_count_flag_lbl"));
				// countSuffixGrp is created further down this method, but the listener only runs
				// on later user clicks, by which time it exists. The same holds for enumSuffixGrp
				// below.
				generateCountBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
					countSuffixGrp.setGroupEnabled(generateCountBtn.getSelection());
				}));

				generateEnumBtn = new Button(dialogArea, SWT.CHECK);
				generateEnumBtn.setText(IsresourceBundle.getString("generate_enum_flag_lbl"));
				generateEnumBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
					enumSuffixGrp.setGroupEnabled(generateEnumBtn.getSelection());
				}));
				GridData generateEnumData = new GridData();
				// Top alignment keeps this checkbox at the top of its cell when the length group
				// beside it is taller.
				generateEnumData.verticalAlignment = SWT.TOP; 
				generateEnumBtn.setLayoutData(generateEnumData);

				// Default 0 selects the first (dynamic) option with the text field disabled.
				lengthGrp = new OptionGroup(
						dialogArea, 
						IsresourceBundle.getString("length_flag_lbl"), 
						IsresourceBundle.getString("dynamic_lbl"), 
						IsresourceBundle.getString("fixed_default_lbl"), 
						IsresourceBundle.getString("fixed_lbl"),
						0);
			}
			
			// Default 0 selects the first (none) option, so no prefix is set unless the user picks
			// another option.
			prefixGrp = new OptionGroup(
				dialogArea, 
				IsresourceBundle.getString("prefix_flag_lbl"), 
				IsresourceBundle.getString("none_lbl"), 
				IsresourceBundle.getString("default_lbl"), 
				IsresourceBundle.getString("customized_lbl"),
				0);

			// JSON gets a full-width prefix group followed by a label-and-text row for the root
			// name.
			if (type == Type.JSON) {
				GridData prefixData = new GridData();
				prefixData.horizontalSpan = 2; 
				prefixGrp.setLayoutData(prefixData);

				Composite rootNameComposite = new Composite(dialogArea, SWT.NONE);
				rootNameComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GridLayout rootNameLayout = new GridLayout();
				rootNameLayout.numColumns = 2;
				rootNameComposite.setLayout(rootNameLayout);
					
					new Label(rootNameComposite, SWT.NONE).setText("JSON " + IsresourceBundle.getString("root_name_lbl") + ":");
					rootNameTxt = new Text(rootNameComposite, SWT.BORDER);
					rootNameTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					
			} else {
				// Default 1 selects the second (default) option, so each suffix getter returns ""
				// unless changed.
				attrSuffixGrp = new OptionGroup(
					dialogArea,  
					IsresourceBundle.getString("attr_suffix_flag_lbl"), 
					IsresourceBundle.getString("none_lbl"), 
					IsresourceBundle.getString("default_lbl"), 
					IsresourceBundle.getString("customized_lbl"),
					1);
				dataSuffixGrp = new OptionGroup(
						dialogArea,
						IsresourceBundle.getString("data_suffix_flag_lbl"), 
						IsresourceBundle.getString("none_lbl"),
						IsresourceBundle.getString("default_lbl"), 
						IsresourceBundle.getString("customized_lbl"),
						1);
				capacitySuffixGrp = new OptionGroup(
						dialogArea,
						IsresourceBundle.getString("capacity_suffix_flag_lbl"), 
						IsresourceBundle.getString("none_lbl"),
						IsresourceBundle.getString("default_lbl"),
						IsresourceBundle.getString("customized_lbl"),
						1);
				enumSuffixGrp = new OptionGroup(
						dialogArea,
						IsresourceBundle.getString("enum_suffix_flag_lbl"),
						IsresourceBundle.getString("none_lbl"),
						IsresourceBundle.getString("default_lbl"),
						IsresourceBundle.getString("customized_lbl"),
						1);
				// Starts disabled to match the unchecked generate-enum checkbox; countSuffixGrp
				// below is likewise tied to generate-count.
				enumSuffixGrp.setGroupEnabled(false);
				countSuffixGrp = new OptionGroup(
						dialogArea,
						IsresourceBundle.getString("count_suffix_flag_lbl"),
						IsresourceBundle.getString("none_lbl"),
						IsresourceBundle.getString("default_lbl"),
						IsresourceBundle.getString("customized_lbl"),
						1);
				countSuffixGrp.setGroupEnabled(false);
			}
		}
		
		// Prefills the input only when exactly one IFile is selected and its extension equals the
		// lowercased type name. For example "orders.json" matches for JSON, while "orders.JSON"
		// does not, since the comparison is case-sensitive.
		IFile file = null;
		ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection struStructuredSelection = (IStructuredSelection)selection;
			if (struStructuredSelection.size() == 1 && (struStructuredSelection.getFirstElement() instanceof IFile)) {
				IFile firstElement = (IFile)struStructuredSelection.getFirstElement();
				if (type.toString().toLowerCase().equals(firstElement.getFileExtension())) {
					file = firstElement;
				}
			}
		}
		if (file != null) {
			setWorkspaceInputFile(file);
		}

		// Each input radio enables its own text and browse button and disables the other choices.
		// The remote-URL text is touched only when it exists.
		workspaceInputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			workspaceInputTxt.setEnabled(true);
			workspaceInputBrowseBtn.setEnabled(true);
			fileSystemInputTxt.setEnabled(false);
			fileSystemInputBrowseBtn.setEnabled(false);
			if (remoteUrlInputTxt != null) {
				remoteUrlInputTxt.setEnabled(false);
			}
		}));
		fileSystemInputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			workspaceInputTxt.setEnabled(false);
			workspaceInputBrowseBtn.setEnabled(false);
			fileSystemInputTxt.setEnabled(true);
			fileSystemInputBrowseBtn.setEnabled(true);
			if (remoteUrlInputTxt != null) {
				remoteUrlInputTxt.setEnabled(false);
			}
		}));
		workspaceOutputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			workspaceOutputTxt.setEnabled(true);
			workspaceOutputBrowseBtn.setEnabled(true);
			fileSystemOutputTxt.setEnabled(false);
			fileSystemOutputBrowseBtn.setEnabled(false);
		}));
		fileSystemOutputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			workspaceOutputTxt.setEnabled(false);
			workspaceOutputBrowseBtn.setEnabled(false);
			fileSystemOutputTxt.setEnabled(true);
			fileSystemOutputBrowseBtn.setEnabled(true);
		}));

		// The first chosen file goes through setWorkspaceInputFile, so picking a file can also
		// propose an output path.
		workspaceInputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			ResourceSelectionDialog dialog = new ResourceSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), IResource.DEPTH_ONE, false, new String[] {type.toString().toLowerCase()}, IsresourceBundle.getString("sel_file_lbl"), IsresourceBundle.getString("sel_file_lbl"));
			dialog.open();
			Object[] result = dialog.getResult();
			if (result != null && result.length > 0) {
				setWorkspaceInputFile((IFile)result[0]);
			}
		}));
		// Filters to "*." plus the lowercased type, e.g. "*.json"; a cancelled dialog returns null
		// and leaves the text unchanged.
		fileSystemInputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			FileDialog dialog = new FileDialog(getShell());
			dialog.setFilterExtensions(new String[] {"*." + type.toString().toLowerCase()});
			String path = dialog.open();
			if (path != null) {
				fileSystemInputTxt.setText(path);
			}
		}));
		if (remoteUrlInputBtn != null) {
			remoteUrlInputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
				workspaceInputTxt.setEnabled(false);
				workspaceInputBrowseBtn.setEnabled(false);
				fileSystemInputTxt.setEnabled(false);
				fileSystemInputBrowseBtn.setEnabled(false);
				remoteUrlInputTxt.setEnabled(true);
			}));
		}
		// A null result from a cancelled save dialog leaves the output text as it was.
		workspaceOutputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			SaveDialog dialog = new SaveDialog(getShell());
			dialog.setHelpAvailable(false);
			dialog.open();
			IPath result = dialog.getResult();
			if (result != null) {
				workspaceOutputTxt.setText(result.toString());
			}
		}));
		fileSystemOutputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
			// SWT.SAVE opens a save-style dialog, so the chosen file need not exist yet.
			String path = new FileDialog(getShell(), SWT.SAVE).open();
			if (path != null) {
				fileSystemOutputTxt.setText(path);
			}
		}));

		return dialogArea;
	}
	
	/**
	 * This always overwrites the input field. In an velteRa project it also replaces any output
	 * path already typed.
	 */
	private void setWorkspaceInputFile(IFile file) {
		workspaceInputTxt.setText(file.getFullPath().toString());
		// for velteRa projects, propose a .wrk output in the first copy folder
		try {
			// If any call here throws CoreException, the catch below leaves the input text already
			// set and the output text unchanged.
			if (file.getProject() != null && file.getProject().hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) {
				String currentSettingMode = PluginUtilities.getCurrentSettingMode(file.getProject());
				IContainer[] copyFolders = PluginUtilities.getCopyFolders(file.getProject(), currentSettingMode);
				String fileExtension = file.getFileExtension();
				String baseName;
				if (fileExtension != null) {
					// Strips the extension and its dot: for "orders.json" the extension has length
					// 4, so 11 - 4 - 1 = 6 gives "orders".
					baseName = file.getName().substring(0, file.getName().length() - fileExtension.length() - 1);
				} else {
					baseName = file.getName();
				}
				// Uses only the first copy folder; with none, the output field is left untouched.
				if (copyFolders != null && copyFolders.length > 0) {
					IFile outputFile = copyFolders[0].getFile(new Path(baseName + ".wrk"));
					workspaceOutputTxt.setText(outputFile.getFullPath().toString());
				}
			}
		} catch (CoreException e) {
		}
	}

	/**
	 * Checks the custom text of an OptionGroup; okPressed supplies one for the positive-integer
	 * length rule.
	 */
	private interface TextValidator {
		boolean validate(String text);
	}
	/**
	 * A composite holding a titled group with three radio buttons and a text field in one
	 * four-column row. The text field is enabled only while the third option is selected.
	 */
	private static class OptionGroup
		extends Composite {
		Button opt1;
		Button opt2;
		Button opt3;
		Text txt;
		
		OptionGroup(Composite parent, String groupLabel, String opt1Label, String opt2Label, String opt3Label, int defaultOption) {
			super(parent, SWT.NONE);
			FillLayout layout = new FillLayout();
			setLayout(layout);
			
			Group group = new Group(this, SWT.NONE);
			group.setText(groupLabel);
			GridLayout groupLayout = new GridLayout();
			groupLayout.numColumns = 4;
			group.setLayout(groupLayout);
			
			opt1 = new Button(group, SWT.RADIO);
			opt1.setText(opt1Label);

			opt2 = new Button(group, SWT.RADIO);
			opt2.setText(opt2Label);

			opt3 = new Button(group, SWT.RADIO);
			opt3.setText(opt3Label);

			txt = new Text(group, SWT.BORDER);
			GridData prefixData = new GridData();
			prefixData.widthHint = 100;
			txt.setLayoutData(prefixData);
			
			// 0, or any value other than 1 or 2, selects the first option; 1 selects the second.
			// In both cases the text field starts disabled.
			switch (defaultOption) {
			case 1:
				opt2.setSelection(true);
				txt.setEnabled(false);
				break;
			case 2:
				opt2.setSelection(true);
				break;
			default:
				opt1.setSelection(true);
				txt.setEnabled(false);
				break;
			}
			
			// One listener is shared by all three radios, so any change re-syncs the text field
			// with the third option.
			SelectionListener listener = SelectionListener.widgetSelectedAdapter((e) -> {
				txt.setEnabled(opt3.getSelection());
			});
			
			opt1.addSelectionListener(listener);
			opt2.addSelectionListener(listener);
			opt3.addSelectionListener(listener);
		}
		
		/**
		 * The first option gives null, the second "" and the third the raw text, which validate
		 * has already required to be non-empty.
		 */
		String getValue() {
			if (opt1.getSelection()) {
				return null;
			} else if (opt2.getSelection()) {
				return "";
			} else {
				return txt.getText();
			}
		}

		/**
		 * The default rule allows only letters, digits, '-' and '_': "my_pfx-2" passes, while
		 * "a.b" or "a b" fail. Letters and digits follow Character.isLetterOrDigit, so non-ASCII
		 * letters also pass.
		 */
		boolean validate(String message) {
			return validate((s) -> {
				for (char c : s.toCharArray()) {
					if (!(c == '-' || c == '_' || Character.isLetterOrDigit(c))) {
						return false;
					}
				}
				return true;
			}, message);
		}
		
		/**
		 * Only the third option is checked. Empty text shows the caller's message, and text the
		 * validator rejects shows the invalid-value message with the text quoted.
		 */
		boolean validate(TextValidator validator, String message) {
			if (opt3.getSelection()) {
				if (txt.getText().length() > 0) {
					if (!validator.validate(txt.getText())) {
						showErrorMessage(getShell(), IsresourceBundle.getString("invalid_value_msg") + ": '" + txt.getText() + "'");
						return false;
					}
				} else {
					showErrorMessage(getShell(), message);
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Disabling keeps the current radio selection, so re-enabling restores the text field only
		 * if the third option is still chosen.
		 */
		void setGroupEnabled(boolean enabled) {
			opt1.setEnabled(enabled);
			opt2.setEnabled(enabled);
			opt3.setEnabled(enabled);
			txt.setEnabled(enabled && opt3.getSelection());
		}
	}
}
