/*
 * Wizard page whose completion depends on picking a project from a flat tree built once in
 * createControl. Tree items carry their IProject as data. The selection listener copies that
 * project into parentProject, notifies the listener and revalidates, while validatePage sets the
 * message and completion state through setPageInvalid and setPageValid. With htmlProjects set,
 * only projects that also have an HTML folder are listed. Callers read the choice through
 * getParentProject and register at most one listener.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Lists the open projects that have the velteRa nature and tracks the project picked in the tree.
 * Each change is reported to an optional listener.
 */
public class VelteraProjectSelectionWizardPage extends WizardPage {
	private Tree tree;
	/**
	 * Set when at least one project is listed; while false, the page stays invalid with the
	 * no-projects message whatever is selected.
	 */
	private boolean existsProjects;
	/**
	 * Null until the user picks a project or the preselection finds a match.
	 */
	protected IProject parentProject;
	private IStructuredSelection selection;
	private String label;
	/**
	 * A single listener; null means changes are not reported.
	 */
	private IPropertyChangeListener listener;
	/**
	 * When true, a project must also have an HTML folder to be listed.
	 */
	private boolean htmlProjects;

	public VelteraProjectSelectionWizardPage(String pageName, String title,
			String label, IStructuredSelection selection) {
		// With htmlProjects false, every open Veltera project is listed.
		this(pageName, title, label, selection, false);
	}

	public VelteraProjectSelectionWizardPage(String pageName, String title,
			String label, IStructuredSelection selection, boolean htmlProjects) {
		super(pageName, title, null);
		this.label = label;
		this.selection = selection;
		this.htmlProjects = htmlProjects;
	}

	public IProject getParentProject() {
		return parentProject;
	}

	private boolean validatePage() {
		// Checked first, so an empty tree shows its own message rather than the prompt to select a
		// project.
		if (!existsProjects) {
			setPageInvalid(IsresourceBundle.getString("no_projects_msg")); //$NON-NLS-1$
			return false;
		}
		boolean valid = validateParent();
		if (valid) {
			setPageValid();
		}
		return valid;
	}

	protected void setPageValid() {
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}

	protected void setPageInvalid(String msg) {
		setErrorMessage(msg);
		setMessage(null);
		setPageComplete(false);
	}

	private boolean validateParent() {
		// No project selected
		if (parentProject == null) {
			setPageInvalid(IsresourceBundle
					.getString("select_parent_prj_msg")); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	public void createControl(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		setControl(content);
		GridLayout layout = new GridLayout();
		// Three columns, with the label and tree each spanning all three so they stack at full
		// width.
		layout.numColumns = 3;
		content.setLayout(layout);

		// Parent project section
		Label paragraph = new Label(content, SWT.NONE);
		paragraph.setText(label);
		GridData data1 = new GridData();
		data1.horizontalSpan = 3;
		paragraph.setLayoutData(data1);

		tree = new Tree(content, SWT.BORDER);
		GridData data2 = new GridData(GridData.FILL_BOTH);
		data2.horizontalSpan = 3;
		// Preferred height of 80 pixels for the tree.
		data2.heightHint = 80;
		tree.setLayoutData(data2);

		// Iterate all veltera projects and create the corresponding items.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				// Closed projects are skipped before their nature is queried.
				if (!projects[i].isOpen()
						|| !isVelteraProject(projects[i])) {
					continue;
				}

				existsProjects = true;
				TreeItem ti = new TreeItem(tree, SWT.NONE);
				ti.setImage(VelteraEditorPlugin.getDefault()
						.getImageProvider().getImage("/prj.gif")); //$NON-NLS-1$

				ti.setText(projects[i].getName());
				ti.setData(projects[i]);
			}
		}

		tree.addSelectionListener(SelectionListener
				.widgetSelectedAdapter(ev -> {
					// Every item was given its IProject as data when it was created, so the cast
					// holds.
					TreeItem item = (TreeItem) ev.item;
					IProject oldVal = parentProject;
					parentProject = (IProject) item.getData();
					// tell listeners we changed a property
					if (listener != null) {
						// Fired on every selection, even when the same project is picked again and
						// old and new values are equal.
						listener.propertyChange(new PropertyChangeEvent(this,
								"parentProject", oldVal, parentProject));//$NON-NLS-1$
					}
					validatePage();
				}));

		// Preselect the project of the current selection, if listed.
		if (!selection.isEmpty() && selection.getFirstElement() instanceof IResource) {
			// Only a first selected element that is an IResource is used. A project is preselected only if it
			// appears in the tree, and the listener is not told about this preselection.
			IProject p = ((IResource) selection.getFirstElement()).getProject();
			TreeItem[] ti = tree.getItems();
			for (int i = 0; i < ti.length; i++) {
				// Project names are unique in a workspace, so matching on the item text identifies
				// the project.
				if (ti[i].getText().equals(p.getName())) {
					tree.setSelection(ti[i]);
					parentProject = p;
				}
			}
		}
		// Sets the initial state: for example, with nothing preselected the page opens incomplete
		// and asks for a project.
		validatePage();
	}

	private boolean isVelteraProject(IProject project) {
		try {
			// Any exception from the nature or HTML-folder lookup leaves the project out of the
			// list.
			return project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null //$NON-NLS-1$
					&& (!htmlProjects || PluginUtilities.getHtmlFolder(project) != null);
		} catch (Exception e) {
			return false;
		}
	}

	public IPropertyChangeListener getListener() {
		return listener;
	}

	public void setListener(IPropertyChangeListener listener) {
		// Replaces any previously registered listener.
		this.listener = listener;
	}
}
