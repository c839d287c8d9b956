package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Gruppo di controlli per la selezione delle risorse (files o cartelle).
 * 
 * Fornisce i riferimenti alla risorsa sia a livello di workspace che di filesystem.
 */
public class ResourceGroup {
	
	/**
	 * Costante che indica che deve essere selezionata una risorsa in input (file esistente).
	 */
	public static final int GROUP_INPUT		= 0;
	
	/**
	 * Costante che indica che deve essere selezionata una risorsa in output (file inesistente).
	 */
	public static final int GROUP_OUTPUT	= 1;
	
	/**
	 * Costante che indica che deve essere selezionata una risorsa destinata ad accogliere
	 * una struttura di directory
	 */
	public static final int GROUP_DIRECTORY	= 2;
	
	//Larghezza text della risorsa 
	private static final int textWidth		= 500;
	
	//Controlli intreni
	private Button 	workspaceBtn,
					fileSystemBtn;
	/**
	 * The text and browse button of a row are enabled only while that row's radio button is
	 * selected.
	 */
	private Text 	workspaceTxt,
					fileSystemTxt;
	private Button 	workspaceBrowseBtn,
					fileSystemBrowseBtn;
	
	/**
	 * Set by createClientArea. Every other method touching widgets or showing a message needs it
	 * to have run first.
	 */
	private Shell shell;

	/**
	 * This is read at the moment of each action, so after setType the browse buttons and
	 * validation follow the new type.
	 */
	private int type;
	
	private final String defExt;
	
	private String grpLabel;
	
	/**
	 * Costruttore
	 * 
	 * @param type Tipo di gruppo. Questo può assumere i valori indicati dalle costanti GROUP_*
	 * 		  @see ResourceGroup#GROUP_INPUT
	 * 		  @see ResourceGroup#GROUP_OUTPUT
	 * 		  @see ResourceGroup#GROUP_DIRECTORY
	 * @param defaultExtension Estensione di default	
	 */
	public ResourceGroup(int type, String defaultExtension) {
		this.type = type;
		this.defExt = defaultExtension;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Abilita/disabilita il gruppo di controlli. 
	 */
	public void setEnabled(boolean setEnabled) {
		workspaceBtn.setEnabled(setEnabled);
		// Disabling then re-enabling restores only the controls of the selected radio, not both
		// rows.
		workspaceTxt.setEnabled(setEnabled && workspaceBtn.getSelection());
		workspaceBrowseBtn.setEnabled(setEnabled && workspaceBtn.getSelection());
		fileSystemBtn.setEnabled(setEnabled);
		fileSystemBrowseBtn.setEnabled(setEnabled && fileSystemBtn.getSelection());
		fileSystemTxt.setEnabled(setEnabled && fileSystemBtn.getSelection());
	}
	
	/**
	 * Restituisce il valore della risorsa selezionata.
	 */
	public String getValue() {
		// Workspace paths are turned into file-system locations, while file-system input is
		// returned as typed. This relies on the path naming a resource that validate accepted.
		if(workspaceBtn.getSelection()) {
			String input = workspaceTxt.getText();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			if(type == GROUP_DIRECTORY) {
				IPath folderPath = new Path(input);
				IFolder folder = folderPath.segmentCount() > 1 ? root.getFolder(folderPath) : null;
				if(folder != null && folder.exists()) {
					return folder.getLocation().toString();
				}
				// If no folder exists at the path, the input is taken as a project name.
				IProject project = root.getProject(input);
				return project.getLocation().toString();
			} else {
				IFile file = root.getFile(new Path(input));
				if(type == GROUP_INPUT) {
					return file.getLocation().toString();
				} else {
					// An output file need not exist yet, so its location is built from the
					// parent's location plus its name.
					return file.getParent().getLocation().toString() +  File.separator + file.getName();
				}
			}
		} else {
			return fileSystemTxt.getText();
		}
	}
	
	
	/**
	 * Verifica la coerenza del valore della risorsa.
	 * 
	 * Se la risorsa è di tipo GROUP_OUTPUT verifica se la directory che deve ospitare la risorsa
	 * esiste, altrimenti se la risorsa è di tipo GROUP_DIRECTORY verifica se la direcroty 
	 * associata alla risorsa esiste, in caso contrario verifica invece se la risorsa esiste
	 * effettivamente. 
	 */
	public boolean validate() {
		boolean valid = false;
		if(workspaceBtn.getSelection()) {
			String input = workspaceTxt.getText();
			if(input.length()>0) {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				if(type == GROUP_DIRECTORY) {
					IPath folderPath = new Path(input);
					valid = folderPath.segmentCount() > 1 && root.getFolder(folderPath).exists();	
					if(!valid) {
						IProject project = root.getProject(input);
						valid = project != null
								&& project.exists() 
								&& project.isOpen();
					}
				} else if(new Path(input).segmentCount() > 1) {
					IFile file = root.getFile(new Path(input));
					if(type == GROUP_INPUT) {
						valid = file.exists();
						// Input given without its extension is accepted when the default-extension
						// file exists. For example, "prog" with defExt "cbl" passes if "prog.cbl"
						// exists, but getValue still returns "prog".
						if(!valid && defExt!=null) {
							valid = root.getFile(new Path(input+"."+defExt)).exists();  //$NON-NLS-1$
						}
					} else {
						// For output, only the containing folder has to exist.
						valid = file.getParent().exists();
					}
				}
				if(!valid) {
					showErrorMessage(IsresourceBundle.getString("invalid_value_msg")+": '"+input+"'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				showErrorMessage(IsresourceBundle.getString("set_lbl")+" "+grpLabel); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			String input = fileSystemTxt.getText();
			if(input.length()>0) {
				File file = new File(input);
				if(type == GROUP_DIRECTORY) {
					valid = file.exists() && file.isDirectory();
				} else if(type == GROUP_INPUT) {
					valid = file.exists();
					if(!valid && defExt!=null) {
						valid = (new File(input+"."+defExt)).exists();  //$NON-NLS-1$
					}
				} else {
					// un nome senza directory si riferisce alla directory corrente
					File parentDir = file.getAbsoluteFile().getParentFile();
					valid = parentDir != null && parentDir.exists();
				}
				// Every failure shows a modal error box before returning false.
				if(!valid) {
					showErrorMessage(IsresourceBundle.getString("invalid_value_msg")+": '"+input+"'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				showErrorMessage(IsresourceBundle.getString("set_lbl")+" "+grpLabel); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return valid;
	}
	
	private void showErrorMessage(String message) {
		MessageBox  callupMessage = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		callupMessage.setText(IsresourceBundle.getString("error_lbl")); //$NON-NLS-1$
		callupMessage.setMessage(message);
		callupMessage.open();
	}
	
	/**
	 * Crea il gruppo di controlli.
	 * 
	 * @param parent Il componente parent del gruppo
	 * @param groupLabel L'etichetta testuale da associare al gruppo di controlli.
	 */
	public ResourceGroup createClientArea(Composite parent, String groupLabel) {
		grpLabel = groupLabel;
		
		shell = parent.getShell();
		
		Group group = new Group (parent, 0);
		group.setText(groupLabel);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		// Three columns: radio button, text field and browse button on each row.
		layout.numColumns = 3;
		group.setLayout(layout);
		
		workspaceBtn = new Button(group, SWT.RADIO);
		workspaceBtn.setText(IsresourceBundle.getString("workspace_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
		// The workspace row starts selected, so the file-system field and button start disabled.
		workspaceBtn.setSelection(true);
		workspaceTxt = new Text(group, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = textWidth;
		workspaceTxt.setLayoutData(gd);
		workspaceBrowseBtn = new Button(group, SWT.PUSH);
		workspaceBrowseBtn.setText(IsresourceBundle.getString("browse_lbl")); //$NON-NLS-1$
		
		fileSystemBtn = new Button(group, SWT.RADIO);
		fileSystemBtn.setText(IsresourceBundle.getString("filesystem_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
		fileSystemTxt = new Text(group, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = textWidth;
		fileSystemTxt.setLayoutData(gd);
		fileSystemTxt.setEnabled(false);
		fileSystemBrowseBtn = new Button(group, SWT.PUSH);
		fileSystemBrowseBtn.setText(IsresourceBundle.getString("browse_lbl")); //$NON-NLS-1$
		fileSystemBrowseBtn.setEnabled(false);
		
		// Aggiunge listener ai controlli
		workspaceBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				workspaceTxt.setEnabled(true);
				workspaceBrowseBtn.setEnabled(true);
				fileSystemTxt.setEnabled(false);
				fileSystemBrowseBtn.setEnabled(false);
			}));
		fileSystemBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				workspaceTxt.setEnabled(false);
				workspaceBrowseBtn.setEnabled(false);
				fileSystemTxt.setEnabled(true);
				fileSystemBrowseBtn.setEnabled(true);
			}));
		
		//Browse action
		workspaceBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				// Output resources may not exist yet, so a save dialog is used instead of a
				// selection dialog.
				if(type == GROUP_OUTPUT) {
					SaveDialog sd = new SaveDialog(shell);
					sd.setHelpAvailable(false);
					sd.open();
					IPath path = sd.getResult();
					if(path != null) {
						workspaceTxt.setText(path.toString());
					}
				} else {
					String message;
					int resType;
					if(type == GROUP_INPUT) {
						message = IsresourceBundle.getString("sel_file_lbl");  //$NON-NLS-1$
						resType = IResource.FILE;
					} else {
						message = IsresourceBundle.getString("select_folder_lbl"); //$NON-NLS-1$
						resType = IResource.FOLDER;
					}
					ResourceSelectionDialog selDlg = 
							new ResourceSelectionDialog(shell, ResourcesPlugin.getWorkspace().getRoot(), 
							resType, false, null, message, message);
					selDlg.open();
					Object[] elems = selDlg.getResult();
					// Only the first selected resource is used; a cancelled dialog leaves the text
					// unchanged.
					if(elems!=null && elems.length>0) {
						workspaceTxt.setText(((IResource)elems[0]).getFullPath().toString());
					}
				}	
			}));
		
		fileSystemBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				String path = null;
				if(type == GROUP_DIRECTORY) {
					DirectoryDialog sd = new DirectoryDialog(shell);
					path = sd.open();
				} else {
					int style;
					if(type == GROUP_INPUT) {
						style = SWT.OPEN;
					} else {
						style = SWT.SAVE;
					}
					FileDialog sd = new FileDialog(shell, style);
					path = sd.open();
				}
				// Null means the dialog was cancelled, and the current text is kept.
				if(path != null) {
					fileSystemTxt.setText(path);
				}
			}));
		
		// Returns this so creation can be chained onto the constructor.
		return this;
	}
	
	public void setFocus() {
		workspaceTxt.setFocus();
	}
}
