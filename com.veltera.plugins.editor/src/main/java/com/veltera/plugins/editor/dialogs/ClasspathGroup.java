/*
 * Lets the user view and edit a classpath string as an SWT tree with up to three root nodes. The
 * first holds library jar files, and an optional node shows a stored "veltera.classpath" property
 * of the resource. The user node's children are the editable entries. init stores the resource,
 * property name and classpath, and createControl builds the widgets and calls initData, which
 * splits the classpath into user children. Every add or remove action changes the user node's
 * children, then calls buildClasspath to rejoin their texts and set modified, then
 * firePropertyChange to pass the new string to the single listener. Button enablement follows the
 * tree selection and, for a RemoteServer resource, its isModifiable answer.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class ClasspathGroup {

	/**
	 * Property name carried by every event that firePropertyChange sends.
	 */
	public static final String CLASSPATH_PROPERTY = "classpath";	
	
	private Tree 	classpathTree;	
	/**
	 * Root nodes: velteraItem is created first, projectItem is inserted at index 1 when present,
	 * and only userItem's children are serialized into classpath.
	 */
	private TreeItem velteraItem;
	private TreeItem projectItem;
	private TreeItem userItem;
	private Button 	addJarsBtn;
	private Button 	addFldBtn;	
	/**
	 * Both external buttons are created only when the resource is not a RemoteServer and stay null
	 * otherwise, so every use checks for null.
	 */
	private Button 	addExtJarsBtn;
	private Button 	addExtFldBtn;
	private Button 	removeBtn;
	private Button 	removeAllBtn;
	
	/**
	 * Entries joined with File.pathSeparator; init replaces null with "", so this is never null.
	 */
	private String	classpath = ""; 
	/**
	 * Assigned at the end of createControl; init uses it to tell whether the tree exists and can
	 * be refilled.
	 */
	private Control	control;
	/**
	 * Set by buildClasspath and cleared by init; setModified lets a caller reset it.
	 */
	private boolean modified;	

	private IPropertyChangeListener propertyChangeListener;
	
	/**
	 * Its type decides which dialogs, buttons and nodes appear: IProject, RemoteServer or anything
	 * else.
	 */
	private Object resource;
	/**
	 * "veltera.classpath" changes the user node's label and icon; "veltera.prog.cp" together with
	 * a RemoteServer resource makes initProjectItem show the server node.
	 */
	private String propName;

	public void init(IProject project, String classpath) {
		// Delegates with a null propName, so neither special label applies.
		init(project, classpath, null);
	}

	/**
	 * May run before or after createControl; before it, initData is deferred until createControl
	 * calls it. modified is cleared after reloading.
	 */
	public void init(Object resource, String classpath, String propName) {
		this.resource = resource;
		this.propName = propName;
		this.classpath = classpath;
		if(this.classpath == null){
			this.classpath = "";
		}
		if (control != null){
			initData();
		}
		modified = false;
	}
	
	public IPropertyChangeListener getPropertyChangeListener() {
		return propertyChangeListener;
	}

	public void setPropertyChangeListener(
			IPropertyChangeListener propertyChangeListener) {
		this.propertyChangeListener = propertyChangeListener;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	private boolean isModifiable() {
		// Any resource that is not a RemoteServer counts as modifiable; a RemoteServer decides for
		// itself.
		return !(resource instanceof RemoteServer) || ((RemoteServer) resource).isModifiable();
	}

	/**
	 * init should run first, because the library files, node labels and the button set are all
	 * chosen here from resource and propName.
	 */
	public Control createControl(Composite ancestor) {			
		Group classpathGroup = new Group(ancestor,SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		classpathGroup.setLayout(layout);


		classpathGroup.setText(IsresourceBundle.getString("jar_class_lbl"));

		classpathTree = new Tree(classpathGroup,SWT.MULTI | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		classpathTree.setLayoutData(gd);	

		velteraItem = new TreeItem(classpathTree,SWT.NONE);	
		velteraItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/veltera16x16.png"));
		velteraItem.setText(IsresourceBundle.getString("is_entries_lbl"));
		// Any exception while listing library files is swallowed, leaving the first node without
		// children.
		try {	
			File[] files = PluginUtilities.getVelteraLibraryFiles(resource, false, false).toArray(new File[0]);
			for (File file : files){
				TreeItem item = new TreeItem(velteraItem,SWT.NONE);				
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
				item.setText(file.getName());
			}
		} catch (Exception e) {
		}
		
		userItem = new TreeItem(classpathTree,SWT.NONE);					
		// A null propName falls to the else branch and gets the ordinary user-entries label.
		if("veltera.classpath".equals(propName)) {
			// remote server property
			userItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/isserver.png"));
			userItem.setText(IsresourceBundle.getString("remote_server_lbl"));	
		} else {
			userItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/classpath.gif"));
			userItem.setText(IsresourceBundle.getString("user_entries_lbl"));	
		}

		Composite buttonsPanel = new Composite(classpathGroup,SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.fill = true;
		rowLayout.type = SWT.VERTICAL;
		buttonsPanel.setLayout(rowLayout);	
		
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsPanel.setLayoutData(gd);

		addJarsBtn = new Button(buttonsPanel, SWT.PUSH);
		addJarsBtn.setText(IsresourceBundle.getString("add_jars_lbl"));
		addJarsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
		event -> 
		{				
			if (resource instanceof RemoteServer) {
				showAddRemoteJarsDialog();
			} else {
				showAddLocalJarsDialog();
			}				

		}));
		// Initial state only; setButtonsEnabled(false) below disables every button until the user
		// selects something in the tree.
		addJarsBtn.setEnabled(isModifiable());	                

		if (!(resource instanceof RemoteServer)) {
			addExtJarsBtn = new Button(buttonsPanel, SWT.PUSH);
			addExtJarsBtn.setText(IsresourceBundle.getString("add_ext_jars_lbl"));
			addExtJarsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
			event -> 
			{				
				showAddExternalJarsDialog();
			}));
		}


		addFldBtn = new Button(buttonsPanel, SWT.PUSH);
		addFldBtn.setText(IsresourceBundle.getString("add_class_fld_lbl"));
		addFldBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
		event -> 
		{				
			if (resource instanceof RemoteServer) {
				showAddRemoteFoldersDialog();
			} else {
				showAddLocalFoldersDialog();
			}				

		}));
		addFldBtn.setEnabled(isModifiable());	                

		if (!(resource instanceof RemoteServer)) {
			addExtFldBtn = new Button(buttonsPanel, SWT.PUSH);
			addExtFldBtn.setText(IsresourceBundle.getString("add_ext_class_fld_lbl"));
			addExtFldBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
			event -> 
			{				
				showAddExternalFoldersDialog();
			}));		               
		}

		removeBtn = new Button(buttonsPanel, SWT.PUSH);
		removeBtn.setText(IsresourceBundle.getString("remove_lbl"));
		removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
		event -> 
		{				
			// The selection listener enables this button only when every selected item is a child
			// of userItem, so disposal touches user entries and buildClasspath sees the result.
			TreeItem[] selItems = classpathTree.getSelection();
			if (selItems != null) {
				for (int i = 0; i < selItems.length; i++){
					selItems[i].dispose();
				}
				buildClasspath();
				firePropertyChange();
			}
			classpathTree.redraw();
		}));
		removeBtn.setEnabled(isModifiable());
		
		removeAllBtn = new Button(buttonsPanel, SWT.PUSH);
		removeAllBtn.setText(IsresourceBundle.getString("remove_all_lbl"));
		removeAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(	
		event -> 
		{				
			// Clears only user entries; the library and project nodes are left intact.
			userItem.removeAll();
			buildClasspath();
			firePropertyChange();
		}));
		removeAllBtn.setEnabled(isModifiable());

		// Overrides the isModifiable-based states set above, so no action is possible before a
		// selection event.
		setButtonsEnabled(false);                

		classpathTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(
				event -> 
				{
						// canBeModified requires each selected item to be userItem or its child;
						// modifiable requires each to be a child. Selecting only userItem gives
						// true and false, enabling add and Remove All but not Remove. When the
						// loop stops early on a foreign item, modifiable has already turned false
						// for that same item.
						boolean userEntryCanBeModified = true;
						boolean userEntryModifiable = true;
						TreeItem[] selItems = classpathTree.getSelection();           
						if (selItems.length > 0){	
							for (int i = 0; i < selItems.length && userEntryCanBeModified;i++){
								userEntryCanBeModified &= (selItems[i] == userItem) || (selItems[i].getParentItem() == userItem);
								userEntryModifiable &= (selItems[i].getParentItem() == userItem);								
							}
						} else {							
							userEntryCanBeModified = userEntryModifiable = false;
						}

						addJarsBtn.setEnabled(isModifiable() && userEntryCanBeModified);
						if (addExtJarsBtn != null) {
							// The external buttons skip isModifiable because they exist only for
							// non-remote resources, where it is always true.
							addExtJarsBtn.setEnabled(userEntryCanBeModified);
						}
						addFldBtn.setEnabled(isModifiable() && userEntryCanBeModified);  
						if (addExtFldBtn != null) {
							addExtFldBtn.setEnabled(userEntryCanBeModified);
						}
						removeBtn.setEnabled(isModifiable() && userEntryModifiable);
						removeAllBtn.setEnabled(isModifiable() && userEntryCanBeModified);
				}));
		
		// Runs after userItem exists, since initData fills it.
		initData();
		
		// control is assigned only after initData, so an init call made earlier skipped the refill
		// and this call covers it.
		control = classpathGroup;
		return control;
	}	
	
	private void showAddExternalFoldersDialog() {	
		DirectoryDialog dialog = new DirectoryDialog(addExtFldBtn.getShell(),SWT.OPEN);
		dialog.setText(IsresourceBundle.getString("select_fld_title"));
		dialog.setMessage(IsresourceBundle.getString("choose_fld_lbl"));
		// A null result is treated as cancel; otherwise the absolute directory path becomes the
		// entry text.
		String path = dialog.open();
		if (path != null) {
			TreeItem item = new TreeItem(userItem,SWT.NONE);
			item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
			item.setText(path);
			buildClasspath();
			firePropertyChange();
		}
	}	

	private void showAddRemoteFoldersDialog() {	
		RemotePathsSelectionDialog f = new RemotePathsSelectionDialog(addJarsBtn.getShell(),
				(RemoteServer) resource,
				true,
				null,
				true,
				IsresourceBundle.getString("select_fld_title"),
				IsresourceBundle.getString("choose_fld_lbl"));

		// The returned array's length is read directly, so each path in it becomes one folder
		// entry.
		String[] sels = f.openDialog();
		if (sels.length > 0) {	
			for (int i = 0; i < sels.length; i++){
				TreeItem item = new TreeItem(userItem,SWT.NONE);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
				item.setText(sels[i]);
			}
			buildClasspath();
			firePropertyChange();
		}
	}

	private void showAddLocalFoldersDialog() {	
		ElementTreeSelectionDialog f = new ElementTreeSelectionDialog(addFldBtn.getShell(),									
				new ClasspathPanel.TreeLabelProvider(),
				new ClasspathPanel.TreeContentProvider(false));

		f.setInput(ResourcesPlugin.getWorkspace().getRoot());
		f.setTitle(IsresourceBundle.getString("select_fld_title"));
		f.setMessage(IsresourceBundle.getString("choose_fld_lbl"));
		// Blocks OK while nothing is selected.
		f.setValidator(selections -> {
			if (selections.length == 0) {
				return new Status(IStatus.ERROR,"com.veltera.plugins.editor.VelteraEditor","");
			}
			return new Status(IStatus.OK,"com.veltera.plugins.editor.VelteraEditor","");
		});
		f.setHelpAvailable(false);
		f.open();

		// getResult is null when the dialog was cancelled, so nothing is added then.
		Object[] sels = f.getResult();
		if (sels != null && sels.length > 0) {	
			for (int i = 0; i < sels.length; i++){
				TreeItem item = new TreeItem(userItem,SWT.NONE);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage(
						sels[i] instanceof IProject ? "/gen_project.gif" : "/folder.gif"));
				// Stores the workspace path without its leading slash, e.g. "/proj/bin" becomes
				// "proj/bin"; a project gets the project icon.
				item.setText(((IContainer)sels[i]).getFullPath().toString().substring(1));
			}
			buildClasspath();
			firePropertyChange();
		}
	}

	private void showAddExternalJarsDialog() {	
		FileDialog dialog = new FileDialog(addExtJarsBtn.getShell(),SWT.MULTI | SWT.OPEN);
		dialog.setText(IsresourceBundle.getString("select_jar_title"));
		dialog.setFilterExtensions(new String[] {"*.jar","*.zip"});
		dialog.setFilterNames(new String[] {"*.jar","*.zip"});
		dialog.open();
		// The names check decides whether anything is added; each entry is filterPath + "/" +
		// name, e.g. "/opt/libs" and "a.jar" give "/opt/libs/a.jar".
		String[] names = dialog.getFileNames(); 
		if (names != null && names.length > 0){
			String filterPath = dialog.getFilterPath(); 
			for (int i = 0; i < names.length; i++){
				TreeItem item = new TreeItem(userItem, SWT.NONE);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
				item.setText(filterPath +"/" + names[i]);
			}
			buildClasspath();
			firePropertyChange();
		}
	}	

	private void showAddRemoteJarsDialog() {	
		RemotePathsSelectionDialog f = new RemotePathsSelectionDialog(
				addJarsBtn.getShell(),
				(RemoteServer) resource,
				false,
				new String[] {"jar","zip"},
				true,
				IsresourceBundle.getString("select_jar_title"),
				IsresourceBundle.getString("choose_jar_lbl"));

		String[] sels = f.openDialog();
		if (sels.length > 0) {	
			for (int i = 0; i < sels.length; i++){
				TreeItem item = new TreeItem(userItem,SWT.NONE);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
				item.setText(sels[i]);
			}
			buildClasspath();
			firePropertyChange();
		}
	}

	private void showAddLocalJarsDialog() {	
		ElementTreeSelectionDialog f = new ElementTreeSelectionDialog(addJarsBtn.getShell(),									
				new ClasspathPanel.TreeLabelProvider(),
				new ClasspathPanel.TreeContentProvider(true));

		f.setInput(ResourcesPlugin.getWorkspace().getRoot());
		f.setTitle(IsresourceBundle.getString("select_jar_title"));
		f.setMessage(IsresourceBundle.getString("choose_jar_lbl"));
		// Rejects any selection containing a non-file, so the IFile cast below only sees files.
		f.setValidator(selections -> {
			if (selections.length == 0) {
				return new Status(IStatus.ERROR,"com.veltera.plugins.editor.VelteraEditor","");
			}
			for (int i = 0; i < selections.length; i++) {
				if (!(selections[i] instanceof IFile)) {
					return new Status(IStatus.ERROR,"com.veltera.plugins.editor.VelteraEditor","");
				}
			}
			return new Status(IStatus.OK,"com.veltera.plugins.editor.VelteraEditor","");
		});
		f.setHelpAvailable(false);
		f.open();

		Object[] sels = f.getResult();
		if (sels != null && sels.length > 0) {	
			for (int i = 0; i < sels.length; i++) {
				TreeItem item = new TreeItem(userItem,SWT.NONE);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
				item.setText(((IFile)sels[i]).getFullPath().toString().substring(1));
			}
			buildClasspath();
			firePropertyChange();
		}
	}

	private boolean isJar(String path) {
		// Case-sensitive suffix test used to pick project-node icons; "A.JAR" counts as a folder.
		return path.endsWith(".jar") || path.endsWith(".zip");
	}

	/**
	 * Needs classpathTree to exist. It reuses an existing projectItem after clearing its children,
	 * otherwise inserts one at index 1, and disposes it when the resource no longer qualifies.
	 */
	public void initProjectItem(){

		boolean isRemote = false;
		if (resource instanceof IProject || 
				(resource instanceof RemoteServer && (isRemote="veltera.prog.cp".equals(propName)))) {
			if(projectItem != null){
				projectItem.removeAll();
			}else{
				projectItem = new TreeItem(classpathTree,SWT.NONE,1);
			}
			projectItem.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage(isRemote ? "/isserver.png" : "/prj.gif"));
			if ( isRemote ) {
				projectItem.setText(IsresourceBundle.getString("remote_server_lbl") + " - " + ((RemoteServer) resource).getName());
			} else {
				projectItem.setText(IsresourceBundle.getString("prj_entries_lbl") + " - " + ((IProject) resource).getName());
			}
			// The project node shows the resource's stored "veltera.classpath" property. It is
			// display-only and never written back by this class.
			String cp = PluginUtilities.getPersistentProperty(resource, "Default", false, "veltera.classpath");
			if(cp != null){ 
				// StringTokenizer skips empty segments, so doubled separators add no blank nodes.
				StringTokenizer st = new StringTokenizer(cp,File.pathSeparator);
				for(;st.hasMoreTokens();){
					String w = st.nextToken();
					TreeItem item = new TreeItem(projectItem,SWT.NONE);
					item.setText(w);
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage(isJar(w) ? "/jar.gif" : "/folder.gif"));				
				}
			}	
		} else {
			if(projectItem!=null){
				projectItem.dispose();
				projectItem = null;
			}
		}
	}
		

	/**
	 * Rebuilds the project node and the user node from classpath. On a ':' platform "a.jar::bin"
	 * yields two entries.
	 */
	private void initData(){
		initProjectItem();
		userItem.removeAll();
		StringTokenizer st = new StringTokenizer(classpath,File.pathSeparator);
		while(st.hasMoreTokens()){
			String w = st.nextToken();
			TreeItem item = new TreeItem(userItem,SWT.NONE);
			item.setText(w);
			// A path ending in "/" or naming an existing local directory gets a folder icon;
			// anything else, including a missing folder without a trailing slash, gets the jar
			// icon.
			boolean isFolder = w.endsWith("/") || new File(w).isDirectory();

			item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage(isFolder ? "/folder.gif" : "/jar.gif"));
		}
	}
	
	/**
	 * Called once at creation time to disable all actions before any selection.
	 */
	private void setButtonsEnabled(boolean flag) {
		addJarsBtn.setEnabled(flag);
		if (addExtJarsBtn != null) {
			addExtJarsBtn.setEnabled(flag);
		}
		addFldBtn.setEnabled(flag);
		if (addExtFldBtn != null) {
			addExtFldBtn.setEnabled(flag);
		}
		removeBtn.setEnabled(flag);		
		removeAllBtn.setEnabled(flag);		
	}

	private void buildClasspath() {
		// Children are joined in tree order, e.g. "a.jar" and "bin" give "a.jar:bin" with ':' as
		// separator; an empty user node gives "". modified is set even if the text did not change.
		StringBuilder sb = new StringBuilder();
		TreeItem[] items = userItem.getItems();
		for(int i = 0; i < items.length; i++){
			if(sb.length() > 0){
				sb.append(File.pathSeparator);
			}			
			sb.append(items[i].getText());
		}
		classpath = sb.toString();
		modified = true;
	}

	private void firePropertyChange() {
		if (propertyChangeListener != null) {			
			// The old value is always passed as null, so listeners see only the new string.
			propertyChangeListener.propertyChange(new PropertyChangeEvent(this,CLASSPATH_PROPERTY,null,classpath));
		}
	}

	public String getClasspath() {
		return classpath;
	}

	public void setProject(IProject project) {
		// Keeps the current classpath, clears propName, refills the tree if it exists and resets
		// modified.
		init(project, classpath);
	}
}
