/*
 * Builds and backs an SWT form for run settings (system properties, program arguments, working
 * directory, a look-and-feel option, a utility flag and a configuration-file option), keeping each
 * value both in a field and in its widget. Callers load values with init, and createControl builds
 * the widgets, fills them through initData and only then attaches listeners with addListeners.
 * From then on each widget edit writes back to its field, sets the modified flag and notifies the
 * single property change listener using one of the property-name constants. The coverage and
 * unitTest flags, fixed at construction, decide which widgets exist, while the resource passed to
 * init decides between remote and local browsing and whether editing is allowed. The setters all
 * route through init with listeners disabled, so refreshing the widgets fires no events, and then
 * mark the group modified.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RunGroup {
    /**
     * Property names sent as the property of each PropertyChangeEvent, one per value the user can
     * edit; the old value in those events is always null.
     */
    public final static String SYSTEM_PROPERTIES_PROPERTY="systemProperties";
    public final static String ARGUMENTS_PROPERTY="arguments";
    public final static String WORKING_DIRECTORY_PROPERTY="workingDirectory";
    public static final String LAF_OPTION_PROPERTY = "lafOption";
    public static final String UTILITY_OPTION_PROPERTY = "utilityOption";
    public static final String CONFIGURATION_FILE_PROPERTY = "configurationFile";
    public static final String CONFIGURATION_FILE_REMOTE_PROPERTY = "configurationFileRemote";

	/**
	 * Several of these widgets may stay null. The arguments and look-and-feel widgets are absent
	 * in unit-test mode, the utility box is absent for coverage or unit tests, the remote combo
	 * exists only for a RemoteServer resource, the working-directory variables button is absent
	 * for remote, and its browse button exists only when a resource is set.
	 */
	private Text systemPropsTxt;
	private Button systemPropsVarBtn;
	private Text argsTxt;
	private Button argsVarBtn;
	private Text workDirTxt;
	private Button workDirVarBtn;
	private Button workDirBrowseBtn;
	private Combo lafOptCmb;
    private Button utilityBtn;
	private Combo confFileCmb;
	private Combo confFileRemoteCmb;
	private Text confFileTxt;
	private Button confFileVarBtn;
	private Button confFileBrowseBtn;

	
	/**
	 * Set at the end of createControl; a non-null value tells init that widgets exist and must be
	 * refreshed.
	 */
	private Control control;

	/**
	 * After init these strings are never null, because init replaces null with an empty string.
	 */
	private String systemProperties = "";
    private String arguments = "";
    private String workDir = "";
	private String lafOption = "";
    private boolean utilityOption;
    private String configurationFile = "";
    /**
     * True when the first entry of the remote/local combo is selected, meaning the configuration
     * file lives on the server.
     */
    private boolean configurationFileRemote;

    private boolean modified;
    /**
     * When false, the modify listeners of the texts and the look-and-feel and utility listeners
     * return early, so programmatic setText calls are not reported.
     */
    private boolean listenersEnabled = true;
	
    /**
     * Read by createControl to decide which widgets to build, so init must run before
     * createControl for the remote combo and the browse button to appear; a null resource gives no
     * browse button and no remote combo.
     */
    private Object resource;
    
    private IPropertyChangeListener propertyChangeListener;

    private final boolean coverage;
    private final boolean unitTest;
    
    public RunGroup() {
        this(false,false);
    }

    public RunGroup(boolean coverage) {
        this(coverage,false);
    }
    
    /**
     * The two flags only control which widgets createControl builds and initData and addListeners
     * touch; they cannot change afterwards.
     */
    public RunGroup(boolean coverage,boolean unitTest) {
        this.coverage = coverage;
        this.unitTest = unitTest;
    }

	/**
	 * @return true if values have been modified
	 */
	public boolean isModified() {
	    return modified;
	}

    /**
     * @param modified the modified to set
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    /**
     * @param propertyChangeListener the propertyChangeListener to set
     */
    public void setPropertyChangeListener(IPropertyChangeListener propertyChangeListener) {
        // Only one listener is held, and setting a new one replaces the previous one; with null no
        // notifications are sent.
        this.propertyChangeListener = propertyChangeListener;
    }

    public void init(String systemProperties, String arguments, String workDir,IProject project) {
        // Shorthand that leaves the look-and-feel option empty, utility off, no configuration file
        // and local source, and passes false so the widget refresh fires no events.
        init(systemProperties,null,false,null,false,arguments,workDir,project,false);
	}

    public void init(String systemProperties, String lafOption,boolean utilityOption,String configurationFile,boolean configurationFileRemote, String arguments, String workDir, Object resource,boolean listenersEnabled) {
		// Set first because SWT Text fires a modify event on setText, and the listeners must see
		// this flag while initData below rewrites the widgets.
		this.listenersEnabled = listenersEnabled;
        this.resource = resource;

		this.systemProperties = systemProperties;
		if (this.systemProperties == null)
			this.systemProperties = ""; //$NON-NLS-1$

		this.lafOption = lafOption;
        if (this.lafOption == null)
            this.lafOption = ""; //$NON-NLS-1$

        this.utilityOption = utilityOption;

        this.configurationFile = configurationFile;
        if (this.configurationFile == null)
            this.configurationFile = ""; //$NON-NLS-1$

        this.configurationFileRemote = configurationFileRemote;
        
		this.arguments = arguments;
		if (this.arguments == null)
			this.arguments = ""; //$NON-NLS-1$

		this.workDir = workDir;
		if (this.workDir == null)
			this.workDir = ""; //$NON-NLS-1$

		// Before createControl only the fields are stored; createControl later copies them into
		// the new widgets.
		if (control != null)
			initData();

		// Both are reset whatever the argument was, so the listenersEnabled argument guards only
		// this one refresh, and a reload never counts as a user change.
		modified = false;
		this.listenersEnabled = true;
	}
	
	private boolean isModifiable() {
	    // Anything that is not a RemoteServer, including null or a project, is editable; a remote
	    // server decides for itself.
	    return !(resource instanceof RemoteServer) || ((RemoteServer)resource).isModifiable();
	}

	/**
	 * With a null comp a new three-column composite is made; otherwise comp is reused and must
	 * have a GridLayout, because its column count is read for the row spans below.
	 */
	public Control createControl(Composite parent,Composite comp) {
		if (comp == null) {
			comp = new Composite(parent, SWT.NULL);
			GridLayout layout = new GridLayout();
			layout.numColumns = 3;
			comp.setLayout(layout);
		}
		GridLayout layout = (GridLayout)comp.getLayout();
		Label lbl;
        lbl = new Label(comp,SWT.NULL);
        lbl.setText(IsresourceBundle.getString("system_prop_lbl")+":");
        systemPropsTxt = new Text(comp,SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		if (unitTest) {
            data.horizontalSpan = 3;
        }
		systemPropsTxt.setLayoutData(data);
        systemPropsVarBtn = new Button(comp,SWT.PUSH);
        systemPropsVarBtn.setText(IsresourceBundle.getString("variables_lbl"));
        if (!unitTest) {
            lbl = new Label(comp,SWT.NULL);
            lbl.setText(IsresourceBundle.getString("laf_option_lbl")+":");
            lafOptCmb = new Combo(comp,SWT.READ_ONLY|SWT.BORDER);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            lafOptCmb.setLayoutData(data);
            lafOptCmb.setItems(new String[]{"", "--system", "--metal", //$NON-NLS-1$
                                            "--motif", "--GTK", "--nimbus"});
        }
        if (!coverage && !unitTest) {
            utilityBtn = new Button(comp, SWT.CHECK);
            utilityBtn.setText(IsresourceBundle.getString("is_utility_lbl"));
            data = new GridData();
            // Spanning every column of the parent layout puts the check box on a row of its own.
            data.horizontalSpan = layout.numColumns;
            utilityBtn.setLayoutData(data);
        }

        boolean remote = resource instanceof RemoteServer;
        
        Group group = new Group(comp,SWT.NULL);
        group.setText(IsresourceBundle.getString("conffile_lbl"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = layout.numColumns;
        group.setLayoutData(data);
        // The group holds the option combo, the path text, the variables button and the browse
        // button in four columns; a remote server adds the remote/local combo as a fifth.
        layout = new GridLayout();
        layout.numColumns = 4;
        if (remote) {
            layout.numColumns++;
        }
        group.setLayout(layout);
        confFileCmb = new Combo(group,SWT.READ_ONLY|SWT.BORDER);
        // Index 0 is the "none" entry; the listeners treat selection index 0 as having no
        // configuration file.
        confFileCmb.setItems(new String[]{IsresourceBundle.getString("none_lbl"),"-c","-conly"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (remote) {
            confFileRemoteCmb = new Combo(group,SWT.READ_ONLY|SWT.BORDER);
            // Index 0 means remote and index 1 means local; initData and the listener map
            // configurationFileRemote onto these indexes.
            confFileRemoteCmb.setItems(new String[]{IsresourceBundle.getString("remote_lbl"),IsresourceBundle.getString("local_lbl")});
         }
        confFileTxt = new Text(group,SWT.BORDER);
        // The path text and its buttons start disabled; initData enables them once a configuration
        // file is set.
        confFileTxt.setEnabled(false);
        data = new GridData(GridData.FILL_HORIZONTAL);
        confFileTxt.setLayoutData(data);
        confFileVarBtn = new Button(group,SWT.PUSH);
        confFileVarBtn.setText(IsresourceBundle.getString("variables_lbl"));
        confFileVarBtn.setEnabled(false);
        confFileBrowseBtn = new Button(group,SWT.PUSH);
        confFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        confFileBrowseBtn.setEnabled(false);
		
        if (!unitTest) {
            // Arguments get their own nested three-column row spanning the parent: label, text and
            // variables button.
            Composite composite = new Composite(comp,SWT.NULL);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 3;
            composite.setLayoutData(data);
            layout = new GridLayout();
            layout.numColumns = 3;
            composite.setLayout(layout);
            lbl = new Label(composite,SWT.NULL);
            lbl.setText(IsresourceBundle.getString("arguments_lbl")+":");
            argsTxt = new Text(composite,SWT.BORDER);
            data = new GridData(GridData.FILL_HORIZONTAL);
            argsTxt.setLayoutData(data);
            argsVarBtn = new Button(composite,SWT.PUSH);
            argsVarBtn.setText(IsresourceBundle.getString("variables_lbl"));
        }

		lbl = new Label(comp,SWT.NULL);
		lbl.setText(IsresourceBundle.getString("workdir_lbl")+":");

		Composite composite = new Composite(comp,SWT.NULL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = unitTest ? 4 : 2;
		composite.setLayoutData(data);
		layout = new GridLayout();
        // One column for the text, one more for the variables button when local, and one for the
        // browse button when a resource is set; for example, a local project gives 3 columns and a
        // remote server gives 2.
        layout.numColumns = remote ? 1 : 2;
		if (resource != null)
		    layout.numColumns++;
		composite.setLayout(layout);
		workDirTxt = new Text(composite,SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		workDirTxt.setLayoutData(data);
        if (!remote) {
            workDirVarBtn = new Button(composite,SWT.PUSH);
            workDirVarBtn.setText(IsresourceBundle.getString("variables_lbl"));
        }
        if (resource != null) {
            workDirBrowseBtn = new Button(composite,SWT.PUSH);
            workDirBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        }
		
		// The widgets are filled before the listeners are attached, so the initial values neither
		// set modified nor notify the listener.
		initData();
		addListeners();
		
		control = comp;

		return control;
	}

	/**
	 * Copies the fields into the widgets, skipping the widgets that the unitTest and coverage
	 * flags left uncreated, then sets which controls are enabled.
	 */
	private void initData() {
		systemPropsTxt.setText(systemProperties);
		if (!unitTest) {
            argsTxt.setText(arguments);
        }
		workDirTxt.setText(workDir);
		if (!unitTest) {
            lafOptCmb.setText(lafOption);
            if (!coverage) {
                utilityBtn.setSelection(utilityOption);
            }
        }
        // The value is stored as option, slash, path and is split at the first slash; for example
        // "-c/conf/app.properties" gives combo text "-c" and path "conf/app.properties", so the
        // path may itself contain slashes.
        boolean hasConfFile = configurationFile != null && configurationFile.trim().length() > 0;
        if (hasConfFile) {
            int index = configurationFile.indexOf('/');
            confFileCmb.setText(configurationFile.substring(0,index));
            confFileTxt.setText(configurationFile.substring(index+1));
        } else {
            // An empty or blank value selects the "none" entry and clears the path.
            confFileCmb.select(0);
            confFileTxt.setText("");
        }
        if (confFileRemoteCmb != null) {
            confFileRemoteCmb.select(configurationFileRemote ? 0 : 1);
        }
		// A non-editable remote server disables every input widget that exists; the path text and
		// its two buttons are not touched here and keep their earlier state.
		if (!isModifiable()) {
			systemPropsTxt.setEnabled(false);
			if (lafOptCmb != null)
			    lafOptCmb.setEnabled(false);
			if (argsTxt != null)
			    argsTxt.setEnabled(false);
			if (utilityBtn != null)
	            utilityBtn.setEnabled(false); 
			confFileCmb.setEnabled(false);
			if (confFileRemoteCmb != null)
			    confFileRemoteCmb.setEnabled(false);
			workDirTxt.setEnabled(false);
			if (workDirVarBtn != null)
			    workDirVarBtn.setEnabled(false);
            if (workDirBrowseBtn != null)
                workDirBrowseBtn.setEnabled(false);
		} else {
		    // When editable, the path widgets follow whether a file is set, and with a
		    // remote/local combo the variables button is enabled only while local (index 1) is
		    // selected.
		    confFileTxt.setEnabled(hasConfFile);
		    if (confFileRemoteCmb != null) {
		        confFileRemoteCmb.setEnabled(hasConfFile);
                confFileVarBtn.setEnabled(hasConfFile && confFileRemoteCmb.getSelectionIndex() == 1);
		    } else if (confFileVarBtn != null) {
                confFileVarBtn.setEnabled(hasConfFile);
		    }
	        if (confFileBrowseBtn != null) {
	            confFileBrowseBtn.setEnabled(hasConfFile);
	        }
		}
	}

	private void addListeners() {
        // Each edit listener follows the same steps: copy the widget value into its field, set
        // modified, then notify with the matching property constant.
        systemPropsTxt.addModifyListener(e -> {
            if (!listenersEnabled) return;

			systemProperties = systemPropsTxt.getText();
			modified = true;
			if (propertyChangeListener != null)
			    propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,SYSTEM_PROPERTIES_PROPERTY,null,systemProperties));
		});
        // The variables dialog edits the target text, and that text's own modify listener then
        // records the change.
        systemPropsVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			PluginUtilities.showStringVariableSelectionDialog(systemPropsVarBtn.getShell(),systemPropsTxt);
		}));
        if (!unitTest) {
            argsTxt.addModifyListener(e -> {
                if (!listenersEnabled) return;
                            
                arguments = argsTxt.getText();
                modified = true;

                if (propertyChangeListener != null)
                    propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,ARGUMENTS_PROPERTY,null,arguments));
            });
            argsVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                PluginUtilities.showStringVariableSelectionDialog(argsVarBtn.getShell(),argsTxt);
            }));
            lafOptCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                if (!listenersEnabled) return;
                            
                lafOption = lafOptCmb.getText();
                modified = true;

                if (propertyChangeListener != null)
                    propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,LAF_OPTION_PROPERTY,null,lafOption));
            }));
            if (!coverage) {
                utilityBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    if (!listenersEnabled) return;
                                
                    utilityOption = utilityBtn.getSelection();
                    modified = true;
        
                    if (propertyChangeListener != null)
                        propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,UTILITY_OPTION_PROPERTY,null,utilityOption));
                }));
            }
        }
        workDirTxt.addModifyListener(e -> {
            if (!listenersEnabled) return;
            
			workDir = workDirTxt.getText();
			modified = true;

			if (propertyChangeListener != null)
			    propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,WORKING_DIRECTORY_PROPERTY,null,workDir));
		});
        confFileTxt.addModifyListener(e -> {
            if (!listenersEnabled) return;
            
            // The option is rebuilt from both widgets whenever the path is typed; for example,
            // "-conly" with "a.cfg" gives "-conly/a.cfg", while the "none" entry gives an empty
            // string whatever the text holds.
            configurationFile = confFileCmb.getSelectionIndex() > 0 ? confFileCmb.getText()+"/"+confFileTxt.getText() : ""; //$NON-NLS-1$
            modified = true;

            if (propertyChangeListener != null)
                propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,CONFIGURATION_FILE_PROPERTY,null,configurationFile));
        });
        // Unlike the text listeners, this one does not check listenersEnabled. It repeats the
        // enablement rules of initData for the new choice and then rebuilds the stored value the
        // same way as the path listener.
        confFileCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            boolean hasConfFile = confFileCmb.getSelectionIndex() > 0;
            confFileTxt.setEnabled(hasConfFile);
            if (confFileRemoteCmb != null) {
                confFileRemoteCmb.setEnabled(hasConfFile);
                confFileVarBtn.setEnabled(hasConfFile && confFileRemoteCmb.getSelectionIndex() == 1);
            } else if (confFileVarBtn != null) {
                confFileVarBtn.setEnabled(hasConfFile);
            }
            if (confFileBrowseBtn != null) {
                confFileBrowseBtn.setEnabled(hasConfFile);
            }
            if (hasConfFile)
                configurationFile = confFileCmb.getText()+"/"+confFileTxt.getText();
            else
                configurationFile = ""; //$NON-NLS-1$
            modified = true;

            if (propertyChangeListener != null)
                propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,CONFIGURATION_FILE_PROPERTY,null,configurationFile));
        }));
        if (confFileRemoteCmb != null) {
            confFileRemoteCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                // Index 0 (remote) gives true, and the variables button is enabled only for a
                // local file.
                configurationFileRemote = confFileRemoteCmb.getSelectionIndex() == 0;
                confFileVarBtn.setEnabled(!configurationFileRemote);
                modified = true;

                if (propertyChangeListener != null)
                    propertyChangeListener.propertyChange(new PropertyChangeEvent(RunGroup.this,CONFIGURATION_FILE_REMOTE_PROPERTY,null,configurationFileRemote));
            }));
        }
        if (workDirVarBtn != null) {
            workDirVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                PluginUtilities.showStringVariableSelectionDialog(workDirVarBtn.getShell(),workDirTxt);
            }));
        }
        if (workDirBrowseBtn != null) {
            workDirBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                // The browse button exists only when a resource is set; a remote server gets the
                // remote folder dialog and every other resource the local one.
                if (resource instanceof RemoteServer) {
                    showSelectRemoteFolderDialog();
                } else {
                    showSelectLocalFolderDialog();
                }
            }));
        }
        confFileVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            PluginUtilities.showStringVariableSelectionDialog(confFileVarBtn.getShell(),confFileTxt);
        }));
        confFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // confFileRemoteCmb is built by createControl whenever the resource is a RemoteServer,
            // so it is present on this branch; index 0 browses the server and index 1 the local
            // machine.
            if (resource instanceof RemoteServer) {
                if (confFileRemoteCmb.getSelectionIndex() == 0) {
                    showSelectRemoteFileDialog();
                } else {
                    showSelectLocalFileDialog();
                }
            } else {
                showSelectLocalFileDialog();
            }
        }));
	}
    
    /**
     * Only the first returned path is used, and an empty result leaves the text as it is. Setting
     * the text goes through the path modify listener, which updates configurationFile.
     */
    private void showSelectRemoteFileDialog() {
        RemotePathsSelectionDialog dialog = new RemotePathsSelectionDialog(confFileBrowseBtn.getShell(),
                                                                          (RemoteServer)resource,
                                                                          false,
                                                                          null,
                                                                          false,
                                                                          IsresourceBundle.getString("sel_propfile_lbl"),
                                                                          IsresourceBundle.getString("sel_propfile_lbl"));
        String[] files = dialog.openDialog();
        if (files.length > 0) {
            confFileTxt.setText(files[0]);
        }
    }
    
    /**
     * When the resource is a project, workspace browsing starts at that project; otherwise it
     * starts at the workspace root.
     */
    private void showSelectLocalFileDialog() {
        IProject project = null;
        if (resource instanceof IProject)
            project = (IProject)resource;
        FolderSelectionTypeDialog typeDialog = new FolderSelectionTypeDialog(confFileBrowseBtn.getShell(),
                                                                             IsresourceBundle.getString("sel_propfile_lbl"),
                                                                             project);
        if (typeDialog.open() == Window.OK) {                        
            // 1 selects from the workspace, otherwise from the file system
            if (typeDialog.getReturnValue() == 1) {
                ResourceSelectionDialog dlg = new ResourceSelectionDialog(confFileBrowseBtn.getShell(),
                                                                          project != null ? project : ResourcesPlugin.getWorkspace().getRoot(),
                                                                          IResource.FILE,
                                                                          false,
                                                                          IsresourceBundle.getString("sel_propfile_lbl"),
                                                                          IsresourceBundle.getString("sel_propfile_lbl"));
                dlg.open();
                // getFirstResult is null when nothing was chosen or the dialog was cancelled, in
                // which case the text stays unchanged. A chosen file is written as its full
                // workspace path, project segment included.
                IFile file = (IFile)dlg.getFirstResult();
                if (file != null) 
                    confFileTxt.setText(file.getFullPath().toString());
            } else {
                // FileDialog.open returns null on cancel, so the path is only set when a file was
                // picked.
                String path = new FileDialog(confFileBrowseBtn.getShell(),SWT.OPEN).open();
                if (path != null) {
                    confFileTxt.setText(path);
                }
            }
        }
    }
    
    private void showSelectRemoteFolderDialog() {
        RemotePathsSelectionDialog dialog = new RemotePathsSelectionDialog(workDirBrowseBtn.getShell(),
                                                                           (RemoteServer)resource,
                                                                           true,
                                                                           null,
                                                                           false,
                                                                           IsresourceBundle.getString("select_folder_lbl"),
                                                                           IsresourceBundle.getString("select_folder_lbl"));
        String[] folders = dialog.openDialog();
        if (folders.length > 0) {
            workDirTxt.setText(folders[0]);
        }
    }
    
    /**
     * Workspace folders are written relative to the project and file-system folders as the
     * absolute path returned by DirectoryDialog; the resource is cast to IProject here.
     */
    private void showSelectLocalFolderDialog() {
        IProject project = (IProject)resource;
        
        FolderSelectionTypeDialog typeDialog = new FolderSelectionTypeDialog(workDirBrowseBtn.getShell(),
                                                                             IsresourceBundle.getString("select_folder_lbl"),
                                                                             null);
        if (typeDialog.open() == Window.OK) {                        
            
            String path = null;
            // 1 selects from the workspace, otherwise from the file system
            if (typeDialog.getReturnValue() == 1) {
                FolderSelectionDialog dlg = new FolderSelectionDialog(workDirBrowseBtn.getShell(),
                                                                      IsresourceBundle.getString("select_fld_title"),
                                                                      IsresourceBundle.getString("select_folder_desc"),
                                                                      false,
                                                                      project);
                dlg.setInput(ResourcesPlugin.getWorkspace().getRoot());
                dlg.open();
    
                IStructuredSelection selection = dlg.getSelection();
                if (selection != null && !selection.isEmpty()) {
                    IContainer container = (IContainer) selection.getFirstElement();
                    
                    // The project segment is dropped; for example, "/app/run/dir" in the same
                    // project becomes "run/dir".
                    path = container.getFullPath().removeFirstSegments(1).toString();
                    if (container.getProject() != project) {
                        // A folder in another project is prefixed with that project's name; for
                        // example, "/other/run" becomes "${other}/run".
                        path = "${"+container.getProject().getName()+"}/"+path; 
                    }
                }
            } else {
                path = new DirectoryDialog(workDirBrowseBtn.getShell()).open();
            }
            // path stays null when the dialog was cancelled or nothing was selected, so the text
            // is left alone.
            if (path != null) {
                workDirTxt.setText(path);
            }
        }
    }
	
	/**
	 * The getters return the fields, which the listeners keep up to date while the user edits.
	 */
	public String getSystemProperties(){
		return systemProperties;
	}

    public String getLafOption(){
        return lafOption;
    }
    
    public boolean getUtilityOption(){
        return utilityOption;
    }
    
    public String getConfigurationFile(){
        return configurationFile;
    }
    
    public boolean isConfigurationFileRemote(){
        return configurationFileRemote;
    }

	public String getArguments(){
		return arguments;
	}

	public String getWorkingDirectory(){
		return workDir;
	}
	
	/**
	 * Each setter reruns init with only its own value replaced and listeners disabled, so the
	 * widgets refresh silently. Because init clears modified, the flag is set again afterwards.
	 */
	public void setSystemProperties(String systemProperties) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workDir,resource,false);
		modified = true;
	}
	
	public void setArguments(String arguments) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote,arguments, workDir,resource,false);
		modified = true;
	}
	
	public void setWorkingDirectory(String workingDir) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workingDir,resource,false);
		modified = true;
	}
    
    public void setLafOption(String lafOption) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workDir,resource,false);
        modified = true;
    }
    
    public void setUtilityOption(boolean utilityOption) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workDir,resource,false);
        modified = true;
    }
    
    public void setConfigurationFile(String configurationFile) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workDir,resource,false);
        modified = true;
    }
    
    public void setConfigurationFileRemote(boolean configurationFileRemote) {
        init(systemProperties, lafOption, utilityOption, configurationFile, configurationFileRemote, arguments, workDir,resource,false);
        modified = true;
    }

}
