/*
 * Shows workspace containers in a tree so the user can pick one or more folders or projects, with
 * a button that creates a new folder in place. The content provider lists only containers. The
 * validator decides from the selection count whether the selection is acceptable. okPressed copies
 * the tree selection into a field that getSelection returns after the dialog closes. The tree
 * opens with the given project selected and expanded.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.dialogs.NewFolderDialog;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class FolderSelectionDialog extends ElementTreeSelectionDialog {

	private IProject currentProject;

	private String message;
	private IStructuredSelection selection;

	/**
	 * Images come from the workbench's shared images; a closed project gets no image, and
	 * resources are shown by name without their path.
	 */
	private static class FileLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			if (element instanceof IFile) {
				return images.getImage(ISharedImages.IMG_OBJ_FILE);
			}
			if (element instanceof IFolder) {
				return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
			}
			if (element instanceof IProject && ((IProject) element).isOpen()) {
				return images.getImage("IMG_OBJ_PROJECT");
			}
			return null;
		}
		
		@Override
		public String getText(Object element) {
			if (element instanceof IResource) {
				return ((IResource) element).getName();
			} else {
				return super.getText(element);
			}
		}
	}

	/**
	 * Feeds the tree from the resource model, returning only IContainer members so files never
	 * appear; if listing members throws CoreException, the element is shown with no children.
	 */
	private static class FileContentProvider implements ITreeContentProvider {
		private static final Object[] EMPTY = new Object[0];

		public Object[] getChildren(Object element) {
			if (element instanceof IContainer) {
				IResource[] members = null;
				try {
					members = ((IContainer) element).members();
				} catch (CoreException e) {
					return EMPTY;
				}
				ArrayList<IContainer> result = new ArrayList<IContainer>(members.length);
				for (int i = 0; i < members.length; i++) {
					if (members[i] instanceof IContainer) {
						result.add((IContainer) members[i]);
					}
				}
				return result.toArray();
			}
			return EMPTY;
		}

		public Object getParent(Object element) {
			if (element instanceof IResource) {
				return ((IResource) element).getParent();
			}
			return null;
		}

		/**
		 * Builds the full child list just to test its size, so each expansion check lists the
		 * container's members.
		 */
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		/**
		 * The input's own children are the roots, so the tree starts one level below whatever
		 * input the dialog is given.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Example: with multiSelect false, zero or two selected items give an ERROR status and one
	 * gives OK; with multiSelect true only an empty selection is an error. The message is empty in
	 * every case.
	 */
	private static class FileSelectionValidator implements ISelectionStatusValidator {
		private boolean multiSelect;
		public FileSelectionValidator(boolean multiSelect) {
			this.multiSelect = multiSelect;
		}
		public IStatus validate(Object[] selection) {
			int length = selection.length;
			String pluginId = "com.veltera.plugins.editor.VelteraEditor";
			if (length == 0 || (length > 1 && !this.multiSelect)) {
				return new Status(IStatus.ERROR, pluginId, IStatus.ERROR, "", //$NON-NLS-1$
						null);
			} else {
				return new Status(Status.OK, pluginId, Status.OK, "", null); //$NON-NLS-1$
			}
		}

	}

	public FolderSelectionDialog(Shell parent, String title, String message, boolean multiSelect, IProject currentProject) {
		super(parent, new FileLabelProvider(), new FileContentProvider());
		this.message = message;
		this.currentProject = currentProject;
		setTitle(title);
		setComparator(new ResourceComparator(ResourceComparator.NAME));
		setValidator(new FileSelectionValidator(multiSelect));
		setInitialSelection(this.currentProject);
	}

	/**
	 * Returning null adds no help control to the dialog.
	 */
	protected Control createHelpControl(Composite parent) {
		return null;
	}

	/**
	 * Null until OK is pressed; a cancelled dialog leaves it at null or at the previous OK's
	 * value.
	 */
	public IStructuredSelection getSelection() {
		return this.selection;
	}

	/**
	 * The selection is read before super.okPressed closes the dialog and disposes the tree.
	 */
	protected void okPressed() {
		this.selection = (IStructuredSelection) getTreeViewer().getSelection();
		super.okPressed();
	}

	protected Label createMessageArea(Composite composite) {
		Label label = super.createMessageArea(composite);
		label.setText(this.message);
		return label;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite groupComposite = new Group(composite,SWT.NONE);
		groupComposite.setLayout(new GridLayout());
		groupComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite folderOpComposite = new Composite(groupComposite,SWT.NONE);
		folderOpComposite.setLayout(new FormLayout());
		Button newFolderBtn = new Button(folderOpComposite, SWT.PUSH);
		newFolderBtn.setText(IsresourceBundle.getString("new_folder_lbl"));
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left = new FormAttachment(0, 10);
		newFolderBtn.setLayoutData(formData);
		// The new folder goes under the first selected container, or under the current project
		// when nothing is selected; the cast holds because the tree only holds containers.
		// Refreshing afterwards makes a created folder show up.
		newFolderBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			IStructuredSelection ssel = (IStructuredSelection)getTreeViewer().getSelection();
			IContainer container;
			Object[] els;
			if (ssel != null && (els = ssel.toArray()).length > 0) {
				container = (IContainer) els[0];
			} else {
				container = currentProject;
			}
			NewFolderDialog dlg = new NewFolderDialog(super.getShell(), container);
			dlg.open();
			getTreeViewer().refresh();
		}) );

		// Done after super.createDialogArea has built the tree viewer, so the project's folders
		// show without a click.
		getTreeViewer().setExpandedElements(new Object[] {this.currentProject} );
		return composite;
	}

}
