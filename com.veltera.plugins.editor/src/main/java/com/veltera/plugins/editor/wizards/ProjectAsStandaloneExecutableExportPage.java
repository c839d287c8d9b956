/*
 * Lists the open workspace projects that carry the Veltera nature in a tree and records the one
 * the user picks as the project to export. createControl builds the label and tree, fills the
 * tree, registers the selection listener, preselects the project of the first element of the
 * constructor's selection, and then validates. Each tree selection also passes the project to the
 * wizard pages at index 1 and 2, so the wizard must already hold pages of those two types in those
 * places. validatePage sets the page's completion and error message from existsProjects and
 * project.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A Wizard page that allows to select a project to export as a standalone executable.
 */
public class ProjectAsStandaloneExecutableExportPage extends WizardPage {
	/**
	 * Only the first element is read, in createControl, to preselect a project.
	 */
	private IStructuredSelection selection;
	private Tree tree;
	/**
	 * Set to true once any project is added to the tree, so validatePage can report an empty list
	 * before asking for a selection.
	 */
	private boolean existsProjects = false;
	/**
	 * Null until the user picks a tree item or the initial selection matches one; getProject and
	 * validateParent read it.
	 */
	protected IProject project;

	/**
	 * Constructor for ProjectAsStandaloneExecutableExportPage.
	 * 
	 * @param pageName
	 */
	public ProjectAsStandaloneExecutableExportPage(String pageName,
			IStructuredSelection selection) {
		super(pageName, "Export Project As Standalone Executable", null);
		this.selection = selection;
	}

	/**
	 * @return the selected project.
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * The no-projects check runs first, so its message wins over the select-a-project message.
	 * Failure paths set their own error, so only success calls setPageValid.
	 */
	private boolean validatePage() {
		if (!this.existsProjects) {
			setPageInvalid(IsresourceBundle.getString("no_projects_msg"));
			return false;
		}
		boolean ret = validateParent();
		if (ret)
			setPageValid();
		return ret;
	}

	/**
	 * Method setPageValid.
	 */
	protected void setPageValid() {
		// Clearing both the error and the normal message and marking the page complete lets the
		// wizard move on.
		setErrorMessage(null);
		setMessage(null);
		setPageComplete(true);
	}

	/**
	 * Method setPageInvalid.
	 * 
	 * @param errMsg
	 */
	protected void setPageInvalid(String errMsg) {
		setErrorMessage(errMsg);
		setMessage(null);
		setPageComplete(false);
	}

	/**
	 * Method validateParent.
	 * 
	 * @return boolean
	 */
	private boolean validateParent() {
		if (this.project == null) {
			setPageInvalid(IsresourceBundle.getString("select_parent_prj_msg"));
			return false;
		}
		return true;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout();
		// The label and the tree each span all three columns, so each takes a full row.
		layout.numColumns = 3;
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		label.setText(IsresourceBundle.getString("sel_src_prj_lbl"));
		GridData gdl = new GridData();
		gdl.horizontalSpan=3;
		label.setLayoutData(gdl);

		this.tree = new Tree(container, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan=3;
		// FILL_BOTH lets the tree grow with the dialog, while heightHint gives it a preferred
		// height of 80 pixels.
		gd.heightHint = 80;
		this.tree.setLayoutData(gd);

		// Only open projects with the VelteraNature are listed. existsProjects stays false when
		// none match.
		IProject[] projList = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		if (projList != null) {
			for (int i=0;i<projList.length;i++)
				if (projList[i].isOpen()) {
					if (this.isVelteraProject(projList[i]))
					{
						this.existsProjects = true;
						TreeItem ti=new TreeItem(this.tree,SWT.NONE);
						ti.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
								.getImage("/prj.gif"));
						ti.setText(projList[i].getName());
						// Storing the IProject as item data lets the listener get the project back
						// without a lookup by name.
						ti.setData(projList[i]);
					}
				}
		}

		this.tree.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent event) {
				TreeItem item = (TreeItem) event.item;
				// event.item is the tree item that was just selected; its data is the IProject
				// stored when the tree was filled.
				ProjectAsStandaloneExecutableExportPage.this.project = (IProject)item.getData();
				// Pass the selected project to the following wizard pages
				ProjectAsStandaloneExecutableExportPage2 mspage =
					(ProjectAsStandaloneExecutableExportPage2)
					ProjectAsStandaloneExecutableExportPage.this.getWizard().getPages()[1];
				// Pages are found by fixed index, and the casts throw ClassCastException unless
				// index 1 holds a ProjectAsStandaloneExecutableExportPage2 and index 2 a
				// ProjectAsStandaloneExecutableExportPage3.
				mspage.setSelectedProject(ProjectAsStandaloneExecutableExportPage.this.project);
				ProjectAsStandaloneExecutableExportPage3 stpage =
					(ProjectAsStandaloneExecutableExportPage3)
					ProjectAsStandaloneExecutableExportPage.this.getWizard().getPages()[2];
				stpage.setSelectedProject(ProjectAsStandaloneExecutableExportPage.this.project);
				validatePage();
			}
		});

		// Matching is by project name against item text. A closed project, or one without the
		// nature, has no item, so project stays null and validation asks for a selection.
		if (!this.selection.isEmpty()) {
			IProject selectedPrj = ((IResource) this.selection.getFirstElement()).getProject();
			TreeItem items[] = this.tree.getItems();
			for (int i = 0; i < items.length; i++) {
				if (items[i].getText().equals(selectedPrj.getName())) {
					// SWT's setSelection does not raise a selection event, so here only this
					// page's project field is set.
					this.tree.setSelection(items[i]);
					this.project = selectedPrj;
				}
			}
		}

		// Sets the page's initial completion state and message.
		validatePage();
	}

	private boolean isVelteraProject(IProject prj) {
		// getNature throws CoreException for a closed or missing project; the catch turns any
		// exception into false.
		String CESNATURE_ID = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";
		try {
			return (prj.getNature(CESNATURE_ID) != null);
		} catch (Exception e) {
			return false;
		}
	}
}
