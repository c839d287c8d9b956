/*
 * Lets the user pick the Veltera-nature project whose properties are imported into or exported
 * from. The isImport flag chooses the title word and whether the label asks for a destination or a
 * source project. createControl lists the open projects that carry the nature in a tree and keeps
 * the picked one in parentProject, which other code reads through getParentProject. It then tries
 * to preselect the project of the first selected resource and validates. The page is complete only
 * when the list is not empty and a project is chosen.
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
 * A Wizard page that allows to select a project to import or export.
 */
public class VelteraPropertiesImportExportPage extends WizardPage {
	private IStructuredSelection selection;
	private Tree tree;
	/**
	 * Becomes true once any project is added to the tree; validatePage checks it first so an empty
	 * workspace gets its own message.
	 */
	private boolean existsProjects = false;
	/**
	 * Null until a tree item is picked or the initial selection matches one; validateParent
	 * requires it to be set.
	 */
	protected IProject parentProject;
	/**
	 * True for import: the label then asks for a destination project instead of a source project.
	 */
	private boolean Import;

	/**
	 * Constructor for VelteraPropertiesImportExportPage.
	 * 
	 * @param pageName
	 */
	public VelteraPropertiesImportExportPage(String pageName,
			IStructuredSelection selection, boolean isImport
			) {
		// For example, isImport true gives the title "Import Project Properties".
		super(pageName, (isImport?"Import":"Export")+" Project Properties",
				null);
		this.selection = selection;
		this.Import = isImport;
	}


	/**
	 * @return the parent project.
	 */
	public IProject getParentProject() {
		return parentProject;
	}

	/**
	 * The order sets which message the user sees: no projects first, then no selection. Only
	 * success calls setPageValid.
	 */
	private boolean validatePage() {
		if (!existsProjects) {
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
		// Marking the page incomplete keeps the wizard from advancing while the error is shown.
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
		if (parentProject == null) {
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
		layout.numColumns = 3;
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		if(this.Import)
			label.setText(IsresourceBundle.getString("sel_dst_prj_lbl"));
		else
			label.setText(IsresourceBundle.getString("sel_src_prj_lbl"));
		GridData gdl = new GridData();
		gdl.horizontalSpan=3;
		label.setLayoutData(gdl);

		tree = new Tree(container, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan=3;
		// FILL_BOTH lets the tree grow, and heightHint sets its preferred height to 80 pixels.
		gd.heightHint = 80;
		tree.setLayoutData(gd);

		// Only open projects with the VelteraNature are listed. existsProjects stays false when
		// none match.
		IProject[] projList = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		if (projList != null) {
			for (int i=0;i<projList.length;i++)
				if (projList[i].isOpen()) {
					if (this.isVelteraProject(projList[i]))
					{
						existsProjects = true;
						TreeItem ti=new TreeItem(tree,SWT.NONE);
						ti.setImage(VelteraEditorPlugin.getDefault().getImageProvider()
								.getImage("/prj.gif"));
						ti.setText(projList[i].getName());
						// The IProject kept as item data is what the selection listener reads
						// back.
						ti.setData(projList[i]);
					}
				}
		}

		tree.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected (SelectionEvent event) {
				TreeItem item = (TreeItem) event.item;
				// Unlike the standalone export page, the choice is only stored here and is not
				// passed to other pages.
				parentProject = (IProject)item.getData();
				validatePage();
			}
		});

		// The first selected element is used only when it is an IResource. Its project is matched
		// to a tree item by name.
		if (!selection.isEmpty() && selection.getFirstElement() instanceof IResource) {
			IProject selectedPrj = ((IResource) selection.getFirstElement()).getProject();
			TreeItem items[] = tree.getItems();
			for (int i = 0; i < items.length; i++) {
				// A project that is closed or lacks the nature has no matching item, so
				// parentProject stays null.
				if (items[i].getText().equals(selectedPrj.getName())) {
					// SWT's setSelection raises no selection event, so the field is assigned
					// directly on the next line.
					tree.setSelection(items[i]);
					parentProject = selectedPrj;
				}
			}
		}

		// Sets the initial completion state; with no preselection the page opens asking for a
		// project.
		validatePage();
	}

	private boolean isVelteraProject(IProject prj) {
		// getNature throws for a closed or missing project; any exception is treated as not a
		// Veltera project.
		String CESNATURE_ID = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";
		try {
			return (prj.getNature(CESNATURE_ID) != null);
		} catch (Exception e) {
			return false;
		}
	}
}
