/*
 * Collects, as the second page of the new-class wizard, the class name, an optional superclass, a
 * list of interfaces and three stub options. Each typed class name is checked by loading it with a
 * class loader built for the project chosen on the first page. Modify listeners update the stored
 * values and three flags, and setPageComplete combines the flags. The first page's
 * createNewClassFile reads the results through the package-private getters. getClassLoader reads
 * the first page's container, so loading works only after that page is set.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Vector;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class VelteraNewClassPage2 extends WizardPage {
	private Text nameTxt;
	private Text superTxt;
	private Tree interfacesTree;

	private Button mainMethBtn;
	private Button superConstrBtn;
	private Button inherBtn;
	
	/**
	 * Cached after the first project loader is built and not rebuilt if the user goes back and
	 * picks another container.
	 */
	private ClassLoader cLoader;
	private String className;
	private Class superClass;
	/**
	 * Class objects in the order they were added; kept in step with the items of interfacesTree.
	 */
	private Vector interfaces = new Vector();
	/**
	 * Starts false because the name field starts empty; superOk and intOk start true because empty
	 * fields are valid.
	 */
	private boolean myClassOk;
	private boolean superOk = true;
	private boolean intOk = true; // The list of interfaces is correct.
	
	/**
	 * Create the wizard page.
	 */
	public VelteraNewClassPage2() {
		super(IsresourceBundle.getString("new_class_title"), IsresourceBundle
				.getString("new_class_desc"), null);
		setPageComplete(false);
	}

	//Create classLoader using the source folder (previous page)
	private ClassLoader getClassLoader()
	{
		if (cLoader != null) {
			return cLoader;
		}
		
		VelteraNewClassPage prevPage = ((VelteraNewClassWizard)getWizard()).getClassPage();
		IPath p = prevPage.getContainerFullPath();
		IWorkspace workspace= ResourcesPlugin.getWorkspace();    
		IWorkspaceRoot root= workspace.getRoot();
		// A one-segment path names a project; a longer one names a folder, e.g. "/proj" versus
		// "/proj/src".
		IFolder folder = p.segmentCount() > 1 ? root.getFolder(p) : null;
		if (folder != null ? folder.exists() : root.getProject(p.lastSegment()).exists())
		{
			IProject project = folder != null ? folder.getProject() : root.getProject(p.lastSegment());
			if (project != null) {
				cLoader = PluginUtilities.getClassLoader(project, PluginUtilities.getCurrentSettingMode(project));
			}
		}
		//On folder failure, retrieve the default classLoader.
		if (cLoader != null) {
			return cLoader;
		}
		// This fallback is not cached, so the next call tries the project again.
		return VelteraNewClassPage2.class.getClassLoader();
	}
	
	/**
	 * Create contents of the wizard page.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		setControl(container);
		GridLayout gl_container = new GridLayout();
		gl_container.numColumns = 3;
		container.setLayout(gl_container);

		Label label = new Label(container, SWT.NONE);
		label.setText(IsresourceBundle.getString("classname_lbl") + ":");

		nameTxt = new Text(container, SWT.BORDER);
		GridData gd_nameTxt = new GridData(GridData.FILL_HORIZONTAL);
		nameTxt.setLayoutData(gd_nameTxt);
		nameTxt.addModifyListener(e -> {
					String s = nameTxt.getText();
					if (s.length() > 0) {
						// When the field is cleared, className keeps the old text, but myClassOk
						// turns false and blocks completion.
						className = s;
						myClassOk = true;
					} else {
						myClassOk = false;
					}
					setPageComplete();
				});
		new Label(container, SWT.NONE); // To avoid the centring
		
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setText(IsresourceBundle.getString("superclass_lbl") + ":");

		superTxt = new Text(container, SWT.BORDER);
		GridData gd_superTxt = new GridData(GridData.FILL_HORIZONTAL);
		superTxt.setLayoutData(gd_superTxt);
		superTxt.addModifyListener(e -> {
					String s = superTxt.getText();
					if (s.length() > 0) {
						// Runs on every keystroke; isValidClassName sets or clears the page error
						// message.
						superClass = isValidClassName(s, false);
						superOk = superClass != null;
					} else {
						// An empty superclass field means no superclass and is valid.
						superClass = null;
						superOk = true;
					}
					setPageComplete();
				});
		new Label(container, SWT.NONE); // To avoid the centring

		Label lblinterfaces = new Label(container, SWT.NONE);
		lblinterfaces.setText(IsresourceBundle.getString("interfaces_lbl")
				+ ":");

		final Text implementsTxt = new Text(container, SWT.BORDER);
		implementsTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final Button addBtn = new Button(container, SWT.PUSH);
		addBtn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		addBtn.setText(IsresourceBundle.getString("add_lbl"));
		addBtn
				.addSelectionListener(SelectionListener
						.widgetSelectedAdapter(e -> {
							// Holds the last interface that passed validation, set by the
							// implementsTxt listener.
							Class impl = (Class) addBtn.getData();
							// An interface already in the list is ignored.
							if (impl != null && !interfaces.contains(impl)) {
								TreeItem ti = new TreeItem(interfacesTree,
										SWT.NONE);
								ti.setText(impl.getName());
								interfaces.addElement(impl);
								implementsTxt.setText("");
							}
						}));

		implementsTxt.addModifyListener(e -> {
					final String s = implementsTxt.getText();
					if (s.length() > 0) {
						Class cl = isValidClassName(s, true);
						intOk = cl != null;
						// Add is enabled only while the text names a loadable interface.
						addBtn.setEnabled(intOk);
						if (cl != null) {
							addBtn.setData(cl);
						}
					} else {
						intOk = true;
						// An empty field is valid but leaves nothing to add.
						addBtn.setEnabled(false);
					}
					setPageComplete();
				});

		// To avoid the centring
		new Label(container, SWT.NONE);

		interfacesTree = new Tree(container, SWT.BORDER);
		GridData gd_interfacesTree = new GridData(GridData.FILL_BOTH);
		interfacesTree.setLayoutData(gd_interfacesTree);

		Button removeBtn = new Button(container, SWT.PUSH);
		removeBtn.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		removeBtn.setText(IsresourceBundle.getString("remove_lbl"));
		removeBtn
				.addSelectionListener(SelectionListener
						.widgetSelectedAdapter(e -> {
							TreeItem[] ti = interfacesTree.getSelection();
							if (ti != null) {
								for (int i = 0; i < ti.length; i++) {
									// Keep the interface list in sync with the tree
									final String name = ti[i].getText();
									// Tree items only hold the class name, so the matching Class
									// is found by name.
									interfaces.removeIf(o -> ((Class) o).getName().equals(name));
									ti[i].dispose();
								}
							}
							interfacesTree.redraw();
						}));

		Label whichMethStubs = new Label(container, SWT.NONE);
		whichMethStubs.setText(IsresourceBundle
				.getString("which_meth_stubs_lbl"));
		GridData labelData = new GridData();
		labelData.horizontalSpan = 3;
		whichMethStubs.setLayoutData(labelData);
		mainMethBtn = new Button(container, SWT.CHECK);
		mainMethBtn.setText("public static void main");
		GridData mainMethBtnData = new GridData();
		mainMethBtnData.horizontalSpan = 3;
		mainMethBtn.setLayoutData(mainMethBtnData);
		superConstrBtn = new Button(container, SWT.CHECK);
		superConstrBtn.setText(IsresourceBundle.getString("super_constr_lbl"));
		GridData superConstrBtnData = new GridData();
		superConstrBtnData.horizontalSpan = 3;
		superConstrBtn.setLayoutData(superConstrBtnData);
		inherBtn = new Button(container, SWT.CHECK);
		inherBtn.setText(IsresourceBundle.getString("inherit_abstr_meth_lbl"));
		GridData inherBtnData = new GridData();
		inherBtnData.horizontalSpan = 3;
		inherBtn.setLayoutData(inherBtnData);
		// Abstract-method stubs are on by default.
		inherBtn.setSelection(true);
	}
 
	String getClassName()
	{
		return className;
	}
	
	Class getSuperClass()	
	{
		return superClass;
	}
	
	private void setPageComplete()
	{
		// The page is complete only when the name, superclass and interface field are all valid.
		super.setPageComplete(myClassOk && superOk && intOk);
	}
	
	boolean getCreateMain() {
		return mainMethBtn.getSelection();
	}
	boolean getCreateSuperConstructors() {
		return superConstrBtn.getSelection();
	}
	boolean getCreateAbstractMethods() {
		return inherBtn.getSelection();
	}

	/**
	 * Loads and initializes the class through getClassLoader, returning the class or null and
	 * setting the page error. An interface check turns a non-interface into null with its own
	 * message. LinkageError is caught too, since loading can fail that way rather than by
	 * exception.
	 */
	private Class isValidClassName(String s, boolean validateAsInterface)
	{
		Class c = null;
		try
		{ 
			c = Class.forName(s, true, getClassLoader());
			if (validateAsInterface && !c.isInterface())
			{
				setErrorMessage("'" + s + "' " + IsresourceBundle.getString("not_interface_msg"));
				return null;
			}
			
			setErrorMessage(null);
		} catch(Exception | LinkageError e) 
		{ 
			setErrorMessage(IsresourceBundle.getString("class_not_found_msg") + ": '" + s + "'");
		}
		return c;
	}
	
	Class[] getInterfaces()
	{
		// Copies the list into an array of exactly its size, in insertion order.
		Class[] cls = new Class[interfaces.size()];
		interfaces.toArray(cls);
		return cls;
	}
}
