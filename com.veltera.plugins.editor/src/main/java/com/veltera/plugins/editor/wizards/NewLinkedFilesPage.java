/*
 * Lets the user link files from a local directory into a folder of an open project that has the
 * Veltera nature, with optional renaming of each link. createControl builds three trees: a lazily
 * filled destination tree of projects and folders, a lazily filled tree of local subdirectories,
 * and a checkable list of the chosen directory's files. Checking, filtering and renaming all go
 * through setFiles, which fills the parallel fileNames/files arrays that createFiles later turns
 * into link files under parentFolder. validatePage decides page completion after each change.
 * Overwrite answers are kept in overwriteCode between files, and the last browsed directory is
 * kept in the plugin preference store.
 */
package com.veltera.plugins.editor.wizards;

import static org.eclipse.swt.events.ControlListener.controlResizedAdapter;
import static org.eclipse.swt.events.FocusListener.focusLostAdapter;
import static org.eclipse.swt.events.KeyListener.keyPressedAdapter;
import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.FilterTypesDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NewLinkedFilesPage
    extends WizardPage {
	/**
	 * These values equal the button indexes in openMessageDialog's label array, because
	 * MessageDialog.open returns the index of the pressed button.
	 */
	private static final int YES     = 0;
    private static final int YES_ALL = 1;
    private static final int NO      = 2;
    private static final int NO_ALL  = 3;
	
    private IStructuredSelection selection;
    private IWorkbench workbench;
    private Tree dirTree;
    private TreeItem dirTreeRootItem;
    private Tree fileTree;
    private Tree destTree;
    private TreeItem lastFileItem;
    private TreeItem lastDirItem;
    private TreeEditor fileTreeEditor;
    private Button selectAll;
    private Button deselectAll;
    private Button filterTypes;
    private Text fromDir;
    /**
     * Destination container, either a project or a folder; set from the destination tree selection
     * or from the initial workbench selection.
     */
    protected IContainer parentFolder;
    /**
     * Parallel to files: fileNames[i] is the link name (the item text, possibly renamed) for the
     * source files[i]; both are null when nothing is checked.
     */
    protected String[] fileNames;
    protected File[] files;
    private boolean existsProjects;
    /**
     * Starting at NO makes the first existing target prompt; createFiles does not reset it, so a
     * "to All" answer also applies to later createFiles calls on this page.
     */
    private int overwriteCode=NO;
    private String[] lastExtensions;
    private String lastOtherExtensions;
    /**
     * Accepts directories only; the local directory tree uses it to list subfolders.
     */
    private FileFilter filter=f->{return f.isDirectory();};

    public NewLinkedFilesPage(String pageName) {
        super(pageName);
    }

    public NewLinkedFilesPage(String pageName, String title,
                              ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }
    /**
     * The same preference key is written by setLastLinkDirectory whenever loadDirTree opens a
     * valid directory.
     */
    protected String getLastLinkDirectory() {
    	IPreferenceStore store=VelteraEditorPlugin.getDefault().getPreferenceStore();
    	return store.getString("veltera.LinkDirectory");
    }
    protected void setLastLinkDirectory(String lastLinkDirectory) {
    	IPreferenceStore store=VelteraEditorPlugin.getDefault().getPreferenceStore();
    	store.setValue("veltera.LinkDirectory",lastLinkDirectory);
    }
    public IWorkbench getWorkbench() {
        return workbench;
    }

    public IStructuredSelection getSelection() {
        return selection;
    }

    /**
     * Any exception from the nature lookup is treated as "not a Veltera project", so such projects
     * are left out of the destination tree.
     */
    private boolean isVelteraProject(IProject project) {
    	boolean isVelteraProject=false;
    	try {
    		isVelteraProject=project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")!=null;
    	} catch (Exception ex) {
    	}
    	return isVelteraProject;
    }

    /**
     * Controls are built in a three-column grid. At the end the initial selection, which init must
     * set beforehand, preselects a destination, and the remembered directory is reloaded.
     */
    public void createControl(Composite parent) {
        Composite topLevel = new Composite(parent, SWT.NONE);
        setControl(topLevel);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        topLevel.setLayout(gridLayout);
        Label label=new Label(topLevel,SWT.NONE);
        label.setText(IsresourceBundle.getString("select_dest_folder_lbl"));
        GridData gridData = new GridData();
        gridData.horizontalSpan =3;
        label.setLayoutData(gridData);
        destTree = new Tree(topLevel, SWT.BORDER | SWT.VIRTUAL);
        GridData data = new GridData(GridData.FILL_HORIZONTAL | 
                                     GridData.GRAB_VERTICAL |
                                     GridData.VERTICAL_ALIGN_FILL);
        data.horizontalSpan =3;
        data.heightHint =180;
        destTree.setLayoutData(data);
        // Only open projects with the nature are listed; the array is captured by the SetData
        // listener, so a top-level row's index maps directly to a project.
        final ArrayList<IProject> velteraProjects=new ArrayList<>();
        for (IProject workspaceProject : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (workspaceProject.isOpen() && isVelteraProject(workspaceProject)) {
                velteraProjects.add(workspaceProject);
            }
        }
        final IProject[] projects = velteraProjects.toArray(new IProject[0]);
        // On a virtual tree SetData fires only when a row must be shown; each row stores its
        // container under "folder" and its subfolders under "children", and its child count makes
        // the same listener fill those children later by index into the parent's array.
        destTree.addListener(SWT.SetData, e -> {
            TreeItem item = (TreeItem)e.item;
            TreeItem parentItem = item.getParentItem();
            if (parentItem != null) {
                IFolder[] parentFolder = (IFolder[])parentItem.getData("children");
                int index = parentItem.indexOf(item);
                item.setText(parentFolder[index].getName());
    	        item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
                item.setData("folder",parentFolder[index]);
                try {
                    IResource[] resources=parentFolder[index].members();
                    ArrayList<Object> folders=new ArrayList<Object>();
                    for (int i = 0; i < resources.length; i++) {
                        if (resources[i] instanceof IFolder) {
                            folders.add(resources[i]);
                        }
                    }
                    IFolder[] children=new IFolder[folders.size()];
                    folders.toArray(children);
                    item.setData("children",children);
                    // If members() throws, the row keeps its text but gets no children.
                    item.setItemCount(children.length);
                } catch (CoreException ex) {
                }
            } else {
				// Top-level rows take their project by position in the array of open Veltera projects.
				IProject project=projects[destTree.indexOf(item)];
        	    item.setText(project.getName());
    	        item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
                item.setData("folder",project);
                try {
                    IResource[] resources=project.members();
                    ArrayList<Object> folders=new ArrayList<Object>();
                    for (int i = 0; i < resources.length; i++) {
                        if (resources[i] instanceof IFolder) {
                            folders.add(resources[i]);
                        }
                    }
                    IFolder[] children=new IFolder[folders.size()];
                    folders.toArray(children);
                    item.setData("children",children);
                    item.setItemCount(children.length);
                } catch (CoreException ex) {
                }
            }
        });
        // Setting the count triggers lazy filling of the top-level rows; existsProjects lets
        // validatePage reject the page when no project qualifies.
        destTree.setItemCount(projects.length);
        existsProjects=projects.length>0;
        destTree.addSelectionListener(widgetSelectedAdapter(e -> {
            // The "folder" data may be an IProject or an IFolder, so the destination is held as an
            // IContainer.
            parentFolder=(IContainer)((TreeItem)e.item).getData("folder");
            validatePage();
        }));
        label=new Label(topLevel,SWT.NONE);
        label.setText(IsresourceBundle.getString("from_dir_lbl"));
        fromDir=new Text(topLevel,SWT.BORDER);
        // DefaultSelection fires when Return is pressed in the text field, so typing a path and
        // pressing Return loads it.
        fromDir.addListener(SWT.DefaultSelection, e -> {
        	loadDirTree(fromDir.getText());
        });
        // Cancelling the Return traversal keeps the key in the field, so it loads the directory
        // instead of activating the dialog's default button.
        fromDir.addTraverseListener(e -> {
	        if (e.detail==SWT.TRAVERSE_RETURN) {
	        	e.doit=false;
	        	e.detail=SWT.TRAVERSE_NONE;
	        }
        });
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        fromDir.setLayoutData(gridData);
        Button browse=new Button(topLevel,SWT.PUSH);
        browse.setText(IsresourceBundle.getString("browse_lbl"));
        browse.addSelectionListener(widgetSelectedAdapter(e -> {
        	DirectoryDialog dialog=new DirectoryDialog(getShell(),SWT.NONE);
            dialog.setText(getTitle());            
            String directoryName=dialog.open();
            if (directoryName!=null) {
            	fromDir.setText(directoryName);
                loadDirTree(directoryName);
            }
        }));
        Composite treeTopLevel = new Composite(topLevel, SWT.NONE);
        gridData = new GridData(GridData.FILL_HORIZONTAL |
        		GridData.GRAB_VERTICAL  |
        		GridData.VERTICAL_ALIGN_FILL);
        gridData.horizontalSpan = 3;
        treeTopLevel.setLayoutData(gridData);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        treeTopLevel.setLayout(gridLayout);
        // This empty label fills the first column so the help label sits above the file tree in
        // the second column.
        label=new Label(treeTopLevel,SWT.NONE);
        label=new Label(treeTopLevel,SWT.NONE);
        label.setText("(" + IsresourceBundle.getString("rename_help_msg") + ")");
        gridData = new GridData();
        gridData.horizontalIndent=10;
        label.setLayoutData(gridData);
        dirTree = new Tree(treeTopLevel, SWT.BORDER | SWT.SINGLE | SWT.VIRTUAL);
        data = new GridData(GridData.FILL_HORIZONTAL | 
        						 GridData.GRAB_VERTICAL |
        						 GridData.VERTICAL_ALIGN_FILL);
        data.heightHint =250;
        data.widthHint =300;
        dirTree.setLayoutData(data);
        // Rows directly under the root and deeper rows both read the parent's "children" array at
        // the row's index. Each row's subdirectories are listed when the row is shown, and a child
        // count is set only when there are some, so leaf directories show no expander.
        dirTree.addListener(SWT.SetData, e -> {
            TreeItem item = (TreeItem)e.item;
            File[] parentFile;
            int index;
            if (item.getParentItem() == dirTreeRootItem) {
                parentFile = (File[])dirTreeRootItem.getData("children");
                index = dirTreeRootItem.indexOf(item);
            } else {
                parentFile = (File[])item.getParentItem().getData("children");
                index = item.getParentItem().indexOf(item);
            }
            item.setText(parentFile[index].getName());
			item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
            item.setData("file",parentFile[index]);
            File[] children=PluginUtilities.listFiles(parentFile[index],filter);
            if (children!=null && children.length>0) {
                item.setData("children",children);
                item.setItemCount(children.length);
            }
        });
        dirTree.addSelectionListener(widgetSelectedAdapter(event -> {
            // The tree is SWT.SINGLE, so the first selected item is the only one. The file list is
            // reloaded only when a different row is chosen, so clicking the same row again keeps
            // the current checks and renames.
            TreeItem item=dirTree.getSelection()[0];
            if (item != null && item != lastDirItem) {
                loadFileTree((File)item.getData("file"));
            }
            lastDirItem = item;
        }));

        // Not virtual: every file row is created at once, its data is the source File and its text
        // is the link name that F2 renaming changes.
        fileTree=new Tree(treeTopLevel,SWT.BORDER|SWT.CHECK|SWT.SINGLE);
        fileTree.setToolTipText(IsresourceBundle.getString("rename_help_msg"));
        fileTreeEditor = new TreeEditor(fileTree);
        // Toggling a check box also sends a selection event, so the selected arrays are rebuilt on
        // every check change; the item is remembered for F2.
        fileTree.addSelectionListener(widgetSelectedAdapter(event -> {
			lastFileItem=(TreeItem)event.item;
            setFiles();
            validatePage();
        }));
        fileTree.addKeyListener(keyPressedAdapter(event -> {
			// The remembered item is disposed when loadFileTree clears the list, which is why it
			// is checked before editing.
			if (event.keyCode==SWT.F2 && lastFileItem!=null && !lastFileItem.isDisposed()) {
                activateEditor(lastFileItem);
			}
        }));
        data = new GridData(GridData.FILL_HORIZONTAL | 
						 GridData.GRAB_VERTICAL |
						 GridData.VERTICAL_ALIGN_FILL);
        data.heightHint =250;
        data.widthHint =300;
        data.horizontalIndent=10;
        fileTree.setLayoutData(data);

        Composite composite=new Composite(topLevel,SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        composite.setLayout(gridLayout);
		gridData = new GridData();
		gridData.horizontalSpan =3;
		composite.setLayoutData(gridData);
        filterTypes=new Button(composite,SWT.PUSH);
        filterTypes.setText(IsresourceBundle.getString("filter_types_lbl"));
        filterTypes.addSelectionListener(widgetSelectedAdapter(event -> {
        	// The dialog is seeded with the previous choices; on OK selectFiles re-checks every
        	// file by extension, replacing manual checks.
        	FilterTypesDialog dialog=new FilterTypesDialog(getShell(),lastExtensions,lastOtherExtensions);
            if (dialog.open()==Window.OK) {
            	lastExtensions=dialog.getExtensions();
            	lastOtherExtensions=dialog.getOtherExtensions();
            	selectFiles();
            }
        }));
        selectAll=new Button(composite,SWT.PUSH);
        selectAll.setText(IsresourceBundle.getString("select_all_lbl"));
        selectAll.addSelectionListener(widgetSelectedAdapter(event -> {
        	TreeItem[] items=fileTree.getItems();
            for (int i = 0; i < items.length; i++) {
            	items[i].setChecked(true);
			}
            setFiles();
			validatePage();
        }));
        deselectAll=new Button(composite,SWT.PUSH);
        deselectAll.setText(IsresourceBundle.getString("deselect_all_lbl"));
        deselectAll.addSelectionListener(widgetSelectedAdapter(event -> {
        	TreeItem[] items=fileTree.getItems();
            for (int i = 0; i < items.length; i++) {
            	items[i].setChecked(false);
			}
            setFiles();
			validatePage();
        }));
        if (selection != null) {
            Object selected = selection.getFirstElement();
            if (selected instanceof IContainer) {
            	select((IContainer)selected);
            }
        }
        // Restores the directory used last time; an invalid path simply leaves both local trees
        // empty.
        String directoryName=getLastLinkDirectory();
        if (directoryName!=null) {
        	fromDir.setText(directoryName);
            loadDirTree(directoryName);
        }
        validatePage();
    }

	/**
	 * Builds a set of extensions, then checks exactly the files whose extension is in it. Extra
	 * extensions are split on commas and "*." or "." prefixes are stripped, so "*.txt", ".txt" and
	 * "txt" all become "txt". Matching is exact and case-sensitive.
	 */
	private void selectFiles() {
		HashMap<String, String> extMap=new HashMap<>();
		// With no filter chosen yet the set stays empty, so every file ends up unchecked.
		if (lastExtensions!=null) {
			for (int i = 0; i < lastExtensions.length; i++) {
				extMap.put(lastExtensions[i], lastExtensions[i]);
			}
		}
		if (lastOtherExtensions!=null) {
			StringTokenizer st=new StringTokenizer(lastOtherExtensions,",");
			while (st.hasMoreTokens()) {
				String token=st.nextToken();
				if (token.startsWith("*.")) {
					token=token.substring("*.".length());
				} else if (token.startsWith(".")) {
					token=token.substring(".".length());
				}
				extMap.put(token,token);
			}
		}
		TreeItem[] items=fileTree.getItems();
		for (int i = 0; i < items.length; i++) {
			String itemName=items[i].getText();
			// The extension is the text after the last dot: "a.tar.gz" gives "gz", while "README"
			// or "name." count as having no extension and are unchecked.
			int posLPoint=itemName.lastIndexOf('.');
			if (posLPoint>=0 && posLPoint<itemName.length()-1) {
				String ext=itemName.substring(posLPoint+1);
				if (extMap.containsKey(ext)) {
					items[i].setChecked(true);
				} else {
					items[i].setChecked(false);
				}
			} else {
				items[i].setChecked(false);
			}
		}
		setFiles();
		validatePage();
	}

	/**
	 * Both trees and the selected arrays are cleared first, so a path that is not an existing
	 * directory leaves nothing selected and nothing remembered.
	 */
	private void loadDirTree(String directoryName) {
    	dirTree.removeAll();
        fileTree.removeAll();
        File currentDirectory=new File(directoryName);
        fileNames=null;
        files=null;
        if (currentDirectory.exists() && currentDirectory.isDirectory()) {
        	setLastLinkDirectory(directoryName);
        	dirTreeRootItem=new TreeItem(dirTree, SWT.NONE);
            dirTreeRootItem.setText(currentDirectory.getName());
    		dirTreeRootItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
            dirTreeRootItem.setData("file",currentDirectory);
            File[] children=PluginUtilities.listFiles(currentDirectory,filter);
            if (children!=null && children.length>0) {
                dirTreeRootItem.setData("children",children);
                dirTreeRootItem.setItemCount(children.length);
                // The root is expanded so its first level of subdirectories is visible at once.
                dirTreeRootItem.setExpanded(true);
            }
            // A programmatic setSelection sends no selection event, so the root's files are loaded
            // directly on the next line.
            dirTree.setSelection(dirTreeRootItem);
            loadFileTree(currentDirectory);
        }
        validatePage();
    }

    /**
     * setPageComplete drives the wizard's Next/Finish buttons; clearing both messages removes any
     * earlier error.
     */
    protected void setPageValid() {
        setErrorMessage(null);
        setMessage(null);
        setPageComplete(true);
    }

    protected void setPageInvalid(String text) {
        setErrorMessage(text);
        setMessage(null);
        setPageComplete(false);
    }

    /**
     * Must run before createControl for the selection to preselect a destination folder.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
        this.workbench = workbench;
    }

    /**
     * Opens an inline text editor over a file row to rename its link. The black composite with a
     * one-pixel inset draws a border around the text. Return or focus loss commits the text and
     * rebuilds fileNames through setFiles, while Escape discards it; each path disposes the
     * composite.
     */
    void activateEditor(TreeItem item) {
        boolean hasBorder=true;
		Composite composite=new Composite(fileTree,SWT.NONE);
        if (hasBorder) {
            composite.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
        final Text editor=new Text(composite,SWT.NONE);
        final int inset=hasBorder?1:0;
        // On every resize the text fills the composite minus the inset on each side.
        composite.addControlListener(controlResizedAdapter(e -> {
            Rectangle compositeRect=composite.getClientArea();
            editor.setBounds(compositeRect.x+inset,compositeRect.y+inset,
                             compositeRect.width-inset*2,compositeRect.height-inset*2);
        }));
        editor.addFocusListener(focusLostAdapter(e -> {
            item.setText(editor.getText());
			setFiles();
			validatePage();
            composite.dispose();
        }));
        editor.addTraverseListener(e -> {
            switch(e.detail) {
            case SWT.TRAVERSE_ESCAPE:
                composite.dispose();
                e.doit = false;
                break;
            case SWT.TRAVERSE_RETURN:
		        item.setText(editor.getText());
	            setFiles();
				validatePage();
                composite.dispose();
                e.doit = false;
                break;
            }
    	});
		// Resizes the editor as the user types by measuring the text as it will be after the edit
		// (left part + inserted text + right part).
		editor.addVerifyListener(e -> {
            String text = editor.getText();
            String leftText = text.substring(0, e.start);
            String rightText = text.substring(e.end, text.length());
            GC gc = new GC(editor);
            Point size = gc.textExtent(leftText + e.text + rightText);
            gc.dispose();
            size = editor.computeSize(size.x, SWT.DEFAULT);
            fileTreeEditor.horizontalAlignment = SWT.LEFT;
            Rectangle itemRect = item.getBounds();
            Rectangle rect = fileTree.getClientArea();
            // The width is at least the row width plus the border, but is capped at the distance
            // from the row to the tree's right edge; for example a row at x=40 in a 300-pixel-wide
            // client area starting at 0 allows at most 260.
            fileTreeEditor.minimumWidth = Math.max(size.x, itemRect.width)+inset*2;
            // Keep the editor within the visible client area of the tree
            int offset=itemRect.x;
            int left=rect.x+rect.width;
            fileTreeEditor.minimumWidth=Math.min(fileTreeEditor.minimumWidth, left-offset);
            fileTreeEditor.minimumHeight = size.y+inset*2;
            fileTreeEditor.layout();
       });
       fileTreeEditor.setEditor(composite, item);
       editor.setText(item.getText());
       editor.selectAll();
       editor.setFocus();
    }

    /**
     * Ensures that projects exist and a destination folder is selected.
     */
    private boolean validatePage() {
        if (!existsProjects) {
            setPageInvalid(IsresourceBundle.getString("no_projects_msg"));
            return false;
        }
	    // Short-circuit order: validateSelection is only consulted once a destination is set, and
	    // each failing check sets its own error message.
	    boolean valid =validateParent() && validateSelection();
	    if (valid) {
	        setPageValid();
	    }
	    return valid;
    }

    private boolean validateParent() {
        if (parentFolder == null) {
            setPageInvalid(IsresourceBundle.getString("select_dest_folder_lbl"));
            return false;
        }
        return true;
    }

    /**
     * Extension point for subclasses; the default accepts any selection.
     */
    protected boolean validateSelection() {
        return true;
    }
	
	/**
	 * Collects the checked rows in list order, pairing each row's current text with its source
	 * File so that index i matches in both arrays.
	 */
	private void setFiles() {
    	ArrayList<Object> selFileNames=new ArrayList<>();
    	ArrayList<Object> selFiles=new ArrayList<>();
    	TreeItem[] items=fileTree.getItems();
    	for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				selFileNames.add(items[i].getText());
				selFiles.add(items[i].getData());
			}
		}
    	if (selFiles.size()==0) {
            fileNames=null;
    		files=null;
    	} else {
            fileNames=new String[selFileNames.size()];
    		selFileNames.toArray(fileNames);
    		files=new File[selFiles.size()];
    		selFiles.toArray(files);
    	}
	}
	
    protected boolean exists(IResource resource) {
    	// Tests the file system location rather than workspace membership; a resource without a
    	// local location counts as not existing.
    	IPath location=resource.getLocation();
    	return location!=null && location.toFile().exists();
    }
    
    /**
     * Requires fileNames, files and parentFolder to be set. The destination is refreshed first so
     * existence checks see the disk state. Each file costs one monitor unit, and cancellation is
     * checked before each file. Existing targets the user agrees to overwrite are deleted and
     * relinked; declined ones have their persistent properties removed instead.
     */
    protected void createFiles(ArrayList<Object> linkedFiles, IProgressMonitor monitor) {
        try {
        	parentFolder.refreshLocal(IResource.DEPTH_INFINITE,null);
            if (monitor != null) {
                monitor.beginTask("Create Links",fileNames.length);
            }
            boolean projectSavePending=false;
            for (int i = 0; i < fileNames.length; i++) {
                if (monitor != null) {
                    if(monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                }
                String adjustedFileName=fileNames[i];
				// The name is resolved relative to parentFolder, so a renamed link containing "/"
				// addresses a path below the destination.
				Path fileName=new Path(adjustedFileName);
                IFile file=parentFolder.getFile(fileName);
                if (monitor != null) {
                    monitor.subTask("Link file '" + file.getName() + "'...");
                }
                if (canCreate(file,files[i])) {
                	if (exists(file)) {
                		PluginUtilities.deleteFile(file,false);
                	}
                	if (PluginUtilities.createLinkFile(file, files[i].toURI())) {
                        linkedFiles.add(file);
                		projectSavePending=true;
                	}
                } else {
                	PluginUtilities.removePersistentProperties(file);
                }
                if (monitor != null) {
                    monitor.worked(1);
                }
            }
            // Project options are saved once at the end, and only if at least one link was
            // created.
            if (projectSavePending) {
                PluginUtilities.saveProjectOptions(parentFolder.getProject());
            }
        } catch (CoreException ex) {
            // The error dialog must open on the UI thread, hence syncExec; the exception is then
            // rethrown unchecked so the caller stops.
            Display.getDefault().syncExec(() -> MessageDialog.openError(getShell(), getTitle(), ex.getMessage()));
            throw new RuntimeException(ex);
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }
    
    /**
     * Returns null both when nothing is checked and when linking fails or is cancelled, so null
     * does not tell these apart; links made before a failure remain.
     */
    protected IFile[] createFiles() {
    	if (fileNames==null) {
    		return null;
    	}
        try {
        	ArrayList<Object> linkedFiles=new ArrayList<>();
			createFiles(linkedFiles,null);
			IFile[] result=new IFile[linkedFiles.size()];
			linkedFiles.toArray(result);
			return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Selects the matching row in the destination tree, but sets parentFolder even when no row
     * matches the path.
     */
    private void select(IContainer folder) {
        if (folder != null) {
            IPath path = folder.getFullPath();
            TreeItem root[] = destTree.getItems();
            select(root,path,0);
            parentFolder = folder;
        }
        validatePage();
    }

    /**
     * Walks the tree one path segment per level; segment 0 is the project name matched against
     * top-level rows. For /proj/src/x it matches "proj", then "src", then selects "x". It selects
     * a match early if that row has no children, and selects nothing if a level has no match.
     */
    private void select(TreeItem[] node, IPath path, int i) {
        for(int j = 0; j < node.length; j++) {
            if(node[j].getText().equals(path.segment(i))) {
                if (i<path.segmentCount()-1 &&
                	node[j].getItemCount()>0) {
                    select(node[j].getItems(),path,i+1);
                } else {
                    destTree.setSelection(node[j]);
                }
                return;
            }
        }

    }

    /**
     * Default accepts every name.
     */
    public boolean validateFileName(String val) {
        return true;
    }

    /**
     * Lists only plain files, creates one checkable row per file, and then reapplies the last
     * extension filter; selectFiles also rebuilds the selected arrays from the new rows.
     */
    private void loadFileTree(File currentDirectory) {
    	File[] fileList=PluginUtilities.listFiles(currentDirectory,new FileFilter() {
			public boolean accept(File f) {
				return f.isFile();
			}
		});
        fileTree.removeAll();
        for (int i = 0; i < fileList.length; i++) {
            TreeItem item=new TreeItem(fileTree, SWT.NONE);
            item.setText(fileList[i].getName());
            item.setData(fileList[i]);
            item.setImage(PluginUtilities.getFileTreeItemImage(fileList[i].getName()));
        }
        fileNames=null;
        selectFiles();
        validatePage();
    }
    /**
     * Runs the question on the UI thread via syncExec, because createFiles may run under a
     * progress monitor off that thread; the one-element array carries the answer out of the
     * Runnable. Yes (index 0) is the default button.
     */
    private int openMessageDialog(String message) {
		final int[] result={YES};
    	Display.getDefault().syncExec( new Runnable( ) {
			public void run() {
	    		IWorkbench wb = PlatformUI.getWorkbench();
	    		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
	    		Shell shell=window.getShell();
	    		String[] labels={IDialogConstants.YES_LABEL,
	    						 IDialogConstants.YES_TO_ALL_LABEL,
	    						 IDialogConstants.NO_LABEL,
							     IDialogConstants.NO_TO_ALL_LABEL};
	    		
	    		MessageDialog dialog=new MessageDialog(shell,NewLinkedFilesPage.this.getTitle(),null,message,
	    		 									   MessageDialog.QUESTION,labels, 0);
	            result[0]=dialog.open();
		    }
		});
		return result[0];
    }
    /**
     * New targets are always allowed. For an existing target, the user is asked again while the
     * stored answer is a single YES or NO, while YES_ALL and NO_ALL answer without asking. For
     * example, answering "Yes" then "Yes to All" lets the third existing file through silently.
     */
    protected boolean canCreate(IFile file, File sourceFile) {
        if (exists(file)) {
            switch (overwriteCode) {
            case YES:
            case NO:
                overwriteCode = openMessageDialog(IsresourceBundle.getString("overwrite_lbl") + " file '" +
                                                   file.getName() + "'");
                // A negative result, such as closing the dialog without choosing a button, is
                // treated as NO.
                if (overwriteCode<0) {
                	overwriteCode=NO;
                }
                return (overwriteCode == YES || overwriteCode == YES_ALL);
            case YES_ALL:
                return true;
            default:
                return false;
            }
        }
        return true;
    }
}
