/*
 * Builds a wizard page for importing files: the user picks a destination resource in a
 * subclass-filled tree, a source directory shown as a lazily filled directory tree, and files to
 * import by checking them in a file tree. Each change to these choices recomputes the parallel
 * progNames/progFiles arrays from the checked items and reruns validatePage, which checks for
 * projects, then the parent, then the subclass's selection rule. createFiles runs the subclass's
 * createFiles(IProgressMonitor) in a background Job. Per-file overwrite and newer-release prompts
 * keep their answers in overwriteCode and greaterVersionCode, so a "to all" answer is reused on
 * later calls.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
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
import org.eclipse.ui.PlatformUI;

public abstract class AbstractImportPage<T> extends WizardPage {

    /**
     * The four codes follow the order of the buttons passed to MessageDialog in openMessageDialog,
     * so the button index returned by dialog.open() maps directly onto them.
     */
    public static final int YES = 0;
    public static final int YES_ALL = 1;
    public static final int NO = 2;
    public static final int NO_ALL = 3;

    private IStructuredSelection selection;
    private IWorkbench workbench;
    private Tree dirTree;
    private TreeItem dirTreeRootItem;
    protected Tree fileTree;
    private Button advancedBtn, selectAll, deselectAll;
    private TreeEditor fileTreeEditor;
    private Tree destTree;
    private TreeItem lastFileItem, lastDirItem;
    private Text fromDir;
    private Composite advancedCmp;
    private IResource parentResource;
    /**
     * While false, validatePage reports the no-projects message and fails, whatever the other
     * choices are.
     */
    public boolean existsProjects = false;
    /**
     * Remembered dialog answers: NO and YES still prompt on the next conflict, YES_ALL accepts
     * without prompting and NO_ALL refuses without prompting.
     */
    protected int overwriteCode = NO;
    protected int greaterVersionCode = NO;

    /**
     * Parallel arrays built by setProgramFiles from the checked file-tree items: display name at
     * index i pairs with the file at index i; both are null when nothing is checked.
     */
    protected String[] progNames;
    protected File[] progFiles;

    /**
     * Keeps only directories; used to fill the directory tree, never the file tree.
     */
    private FileFilter filter = file -> {
        return file.isDirectory();
    };

    public AbstractImportPage(String title, String description) {
        super(title, description, null);
    }

    protected abstract String getLastImportDirectory();

    protected abstract void setLastImportDirectory(String value);

    public IWorkbench getWorkbench() {
        return workbench;
    }

    public IStructuredSelection getSelection() {
        return selection;
    }

    protected boolean isVelteraProject(IProject project) {
        try {
            // Any exception, for example from a closed or missing project, counts as "not an
            // velteRa project".
            return project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null;
        } catch (Exception e) {
            return false;
        }
    }

    protected boolean allowRenaming() {
        return true;
    }

    /**
     * Lays out three columns: the destination label and tree, optional tagged-area controls, the
     * source directory row, then a two-column panel holding the directory tree, the file tree, the
     * advanced area and the buttons. Preselection relies on init having stored the selection
     * before this runs.
     */
    public void createControl(Composite cmp) {
        Composite container = new Composite(cmp, SWT.NONE);
        setControl(container);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        container.setLayout(layout);

        GridData gridData;
        // Destination project label
        Label lbl1 = new Label(container, SWT.NONE);
        lbl1.setText(IsresourceBundle.getString("sel_dst_prj_lbl"));
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        lbl1.setLayoutData(gridData);

        destTree = new Tree(container, SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 3;
        gridData.heightHint = 80;
        gridData.minimumHeight = 80;
        destTree.setLayoutData(gridData);
        // The tree is filled before select(sel) runs below, because select searches its items;
        // every item's data must be an IResource, since the listener casts it and select calls
        // equals on it.
        loadDestinationTree(destTree);
        destTree.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> {
                    parentResource = (IResource) ((TreeItem) e.item)
                            .getData();
                    validatePage();
                }));

        if (hasTaggedAreaControls()) {
            createTaggedAreaControls(container, 3);
        }

        Label lbl2 = new Label(container, SWT.NONE);
        lbl2.setText("From directory");
        fromDir = new Text(container, SWT.BORDER);
        // DefaultSelection fires when Enter is pressed in the field, so Enter reloads the trees
        // from the typed path.
        fromDir.addListener(SWT.DefaultSelection, e -> {
            loadSourceDirectoryTree(fromDir.getText());
        });
        fromDir.addTraverseListener(e -> {
            switch (e.detail) {
            // Cancelling the Return traversal keeps Enter inside the text field, so it does not
            // also activate the wizard's default button.
            case SWT.TRAVERSE_RETURN: {
                e.doit = false;
                e.detail = SWT.TRAVERSE_NONE;
                break;
            }
            // Leaving the field with Tab or Shift+Tab applies the typed path, so the trees match
            // the text without pressing Enter.
            case SWT.TRAVERSE_TAB_PREVIOUS:
            case SWT.TRAVERSE_TAB_NEXT: {
                loadSourceDirectoryTree(fromDir.getText());
                break;
            }
            }
        });
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        fromDir.setLayoutData(gridData);
        Button browseButton = new Button(container, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> {
                    DirectoryDialog dd = new DirectoryDialog(getShell(),
                            SWT.NONE);
                    dd.setText(getTitle());
                    String value = dd.open();
                    if (value != null) {
                        fromDir.setText(value);
                        loadSourceDirectoryTree(value);
                    }
                }));

        Composite files = new Composite(container, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 3;
        files.setLayoutData(gridData);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        files.setLayout(gl);

        if (allowRenaming()) {
            // Empty placeholder fills the first column so the hint label lands above the file tree
            // in the second column.
            new Label(files, SWT.NONE);
            Label lblHint = new Label(files, SWT.NONE);
            lblHint.setText("("
                    + IsresourceBundle.getString("rename_help_msg") + ")");
            gridData = new GridData();
            gridData.horizontalIndent = 10;
            lblHint.setLayoutData(gridData);
        }

        // VIRTUAL means items exist only as counts until shown; the SetData listener below
        // supplies their text and data.
        dirTree = new Tree(files, SWT.VIRTUAL | SWT.BORDER | SWT.SINGLE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 250;
        gridData.widthHint = 300;
        dirTree.setLayoutData(gridData);
        // fills the virtual directory items on demand
        dirTree.addListener(SWT.SetData, e -> {
            File[] children;
            TreeItem selItem = (TreeItem) e.item;
            int index;
            TreeItem parent = selItem.getParentItem();
            if (parent == dirTreeRootItem) {
                children = (File[]) dirTreeRootItem.getData("children");
                index = dirTreeRootItem.indexOf(selItem);
            } else {
                children = (File[]) parent.getData("children");
                index = parent.indexOf(selItem);
            }
            selItem.setText(children[index].getName());
            selItem.setImage(VelteraEditorPlugin.getDefault()
                    .getImageProvider().getImage("/folder.gif"));
            selItem.setData("file", children[index]);
            File[] files2 = PluginUtilities.listFiles(children[index],
                    filter);
            // A directory with no subdirectories, or one that cannot be listed, gets no child
            // count and so no expand arrow.
            if (files2 != null && files2.length > 0) {
                selItem.setData("children", files2);
                selItem.setItemCount(files2.length);
            }
        });
        dirTree.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> {
                    // The file tree is reloaded only when a different directory is chosen;
                    // reselecting the same item keeps the current checks.
                    TreeItem item = dirTree.getSelection()[0];
                    if (item != lastDirItem) {
                        File file = (File) item.getData("file");
                        fromDir.setText(file.getAbsolutePath());
                        loadFileTree(file);
                    }
                    lastDirItem = item;
                }));

        // CHECK style: the checked state of each top-level item decides what setProgramFiles puts
        // into the import lists.
        fileTree = new Tree(files, SWT.SINGLE | SWT.BORDER | SWT.CHECK);
        if (allowRenaming()) {
            fileTree.setToolTipText(
                    IsresourceBundle.getString("rename_help_msg"));
            fileTreeEditor = new TreeEditor(fileTree);
            // F2 opens the rename editor on the last selected file; the isDisposed test is needed
            // because reloading the file tree disposes old items while lastFileItem still refers
            // to one.
            fileTree.addKeyListener(KeyListener.keyPressedAdapter(e -> {
                if (e.keyCode == SWT.F2 && lastFileItem != null
                        && !lastFileItem.isDisposed()) {
                    activateEditor(lastFileItem);
                }
            }));
        }
        fileTree.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> {
                    handleFileTreeSelection(e);
                }));
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 250;
        gridData.widthHint = 300;
        gridData.horizontalIndent = 10;
        fileTree.setLayoutData(gridData);

        if (hasAdvancedControls()) {
            // A one-element array so the listener lambda can flip the expanded state.
            final boolean[] expanded = new boolean[1];
            Composite advancedParent = new Composite(files, SWT.NONE);
            advancedParent.setLayout(new GridLayout());
            advancedBtn = new Button(advancedParent, SWT.PUSH);
            advancedBtn.setText("Advanced >>");
            final GridData tmp = new GridData(SWT.FILL, SWT.FILL,
                    true, true);
            // The hidden advanced composite is excluded from layout; the button flips exclude
            // together with visibility, and packing the shell resizes the wizard to fit.
            tmp.exclude = true;
            advancedBtn.addSelectionListener(SelectionListener
                    .widgetSelectedAdapter(e -> {
                        tmp.exclude = !tmp.exclude;
                        if (expanded[0]) {
                            expanded[0] = false;
                            advancedBtn.setText("Advanced >>");
                            advancedCmp.setVisible(false);
                        } else {
                            expanded[0] = true;
                            advancedBtn.setText("<< Advanced");
                            advancedCmp.setVisible(true);
                        }
                        advancedParent.getShell().pack();
                    }));
            advancedCmp = new Composite(advancedParent, SWT.NONE);
            advancedCmp.setLayoutData(tmp);
            advancedCmp.setVisible(false);
            createAdvancedControls(advancedCmp);
        } else {
            new Label(files, SWT.NONE);
        }

        createButtonPanel(files);

        // The initial destination comes from the container of the workbench selection's first
        // element, mapped by the subclass's getContainer.
        IResource sel = null;
        if (selection != null
                && (sel = getContainer(selection.getFirstElement())) != null) {
            select(sel);
        }

        // Restoring the last directory calls loadSourceDirectoryTree, which fills both trees and
        // saves the directory again.
        String lastDirectory = getLastImportDirectory();
        if (lastDirectory != null) {
            fromDir.setText(lastDirectory);
            loadSourceDirectoryTree(lastDirectory);
        }
        validatePage();
    }

    /**
     * With SWT.CHECK, toggling a check box also sends a selection event, so check changes reach
     * this handler and update the import lists.
     */
    protected void handleFileTreeSelection(SelectionEvent e) {
        lastFileItem = (TreeItem) e.item;
        setProgramFiles();
        validatePage();
    }

    /**
     * Sets the check state of every top-level item and, through PluginUtilities.checkItems, its
     * descendants; setProgramFiles reads only the top-level items.
     */
    protected void setSelectedAll(boolean selected) {
        for (TreeItem ti : fileTree.getItems()) {
            ti.setChecked(selected);
            if (ti.getItemCount() > 0) {
                PluginUtilities.checkItems(ti, selected);
            }
        }
        setProgramFiles();
        validatePage();
    }

    protected Composite createButtonPanel(final Composite parent) {
        Composite btnCmp = new Composite(parent, SWT.NONE);
        GridData tmp = new GridData();
        GridLayout l = new GridLayout();
        l.numColumns = 2;
        btnCmp.setLayout(l);
        btnCmp.setLayoutData(tmp);

        // Changing the GridData after setLayoutData still applies because the composite keeps the
        // same object.
        tmp.verticalAlignment = SWT.TOP;

        selectAll = new Button(btnCmp, SWT.PUSH);
        selectAll.setText("Select All");
        selectAll.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> setSelectedAll(true)));
        deselectAll = new Button(btnCmp, SWT.PUSH);
        deselectAll.setText("Deselect All");
        deselectAll.addSelectionListener(SelectionListener
                .widgetSelectedAdapter(e -> setSelectedAll(false)));

        return btnCmp;
    }

    protected abstract void loadDestinationTree(Tree dstTree);

    protected boolean hasAdvancedControls() {
        return false;
    }

    protected void createAdvancedControls(Composite parent) {
    }

    protected boolean hasTaggedAreaControls() {
        return false;
    }

    protected void createTaggedAreaControls(Composite parent, int colspan) {
    }

    /**
     * Clears both trees and the import lists first, so a path that does not exist, or is not a
     * directory, leaves the page empty. Only a valid directory is saved as the last import
     * directory and becomes the root item, with its subdirectories as virtual children.
     */
    private void loadSourceDirectoryTree(String value) {
        dirTree.removeAll();
        fileTree.removeAll();
        File file = new File(value);
        progNames = null;
        progFiles = null;
        if (file.exists() && file.isDirectory()) {
            setLastImportDirectory(value);
            dirTreeRootItem = new TreeItem(dirTree, SWT.NONE);
            dirTreeRootItem.setText(file.getName());
            dirTreeRootItem.setImage(VelteraEditorPlugin.getDefault()
                    .getImageProvider().getImage("/folder.gif"));
            dirTreeRootItem.setData("file", file);
            File[] files = PluginUtilities.listFiles(file, filter);
            if (files != null && files.length > 0) {
                dirTreeRootItem.setData("children", files);
                dirTreeRootItem.setItemCount(files.length);
                dirTreeRootItem.setExpanded(true);
            }
            loadFileTree(file);
        }
        // Selecting the root lets getSelectedDirectory return the loaded directory without a user
        // click.
        if (dirTree.getItemCount() > 0) {
            dirTree.select(dirTree.getItem(0));
        }
        validatePage();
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

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
        this.workbench = workbench;
    }

    /**
     * Returns the File stored under "file" on the selected directory item, or null when nothing is
     * selected.
     */
    protected File getSelectedDirectory() {
        if (dirTree.getSelectionCount() > 0) {
            return (File) dirTree.getSelection()[0].getData("file");
        }
        return null;
    }

    /**
     * Opens an in-place text editor over a file item. The text sits inside a black composite inset
     * by one pixel so the composite shows as a border; the edited text becomes the item's label
     * and so its program name.
     */
    protected void activateEditor(final TreeItem ti) {
        final boolean border = true;
        final Composite cmp = new Composite(fileTree, SWT.NONE);
        if (border) {
            cmp.setBackground(VelteraEditorPlugin.getDefault()
                    .getColorProvider().getColor(new RGB(0, 0, 0)));
        }
        final Text text = new Text(cmp, SWT.NONE);
        final int border2 = (border ? 1 : 0);
        // Keeps the text one border width inside the composite on each side whenever the editor is
        // resized.
        cmp.addControlListener(ControlListener.controlResizedAdapter(e -> {
            Rectangle rect = cmp.getClientArea();
            text.setBounds(rect.x + border2, rect.y + border2,
                    rect.width - border2 * 2, rect.height - border2 * 2);
        }));
        // Losing focus commits the typed name, recomputes the import lists and removes the editor.
        text.addFocusListener(FocusListener.focusLostAdapter(e -> {
            ti.setText(text.getText());
            setProgramFiles();
            validatePage();
            cmp.dispose();
        }));
        text.addTraverseListener(e -> {
            switch (e.detail) {
            // Return commits the name and then falls through to the Escape case, which disposes
            // the editor; Escape alone closes it without changing the item.
            case SWT.TRAVERSE_RETURN: {
                ti.setText(text.getText());
                setProgramFiles();
                validatePage();
            }
            case SWT.TRAVERSE_ESCAPE: {
                cmp.dispose();
                e.doit = false;
            }
            }
        });
        // Resizes the editor while typing: the future text is measured with a GC, and the width
        // becomes the larger of that and the item width plus both borders, capped at the space
        // from the item's left edge to the tree's right edge. Example: text 120, item 80, border 1
        // gives 122; with the item at x=200 and the client area ending at 300, it is capped to
        // 100.
        text.addVerifyListener(e -> {
            String s = text.getText();
            String leftSide = s.substring(0, e.start);
            String rightSide = s.substring(e.end, s.length());
            GC gc = new GC(text);
            Point size = gc
                    .textExtent(leftSide + e.text + rightSide);
            gc.dispose();
            Point size2 = text.computeSize(size.x, SWT.DEFAULT);
            fileTreeEditor.horizontalAlignment = SWT.LEFT;
            Rectangle itemRect = ti.getBounds();
            Rectangle cmpRect = fileTree.getClientArea();
            fileTreeEditor.minimumWidth = Math.max(size2.x, itemRect.width)
                    + border2 * 2;
            int left = itemRect.x;
            int right = cmpRect.x + cmpRect.width;
            fileTreeEditor.minimumWidth = Math
                    .min(fileTreeEditor.minimumWidth, right - left);
            fileTreeEditor.minimumHeight = size2.y + border2 * 2;
            fileTreeEditor.layout();
        });
        fileTreeEditor.setEditor(cmp, ti);
        text.setText(ti.getText());
        text.selectAll();
        text.setFocus();
    }

    /**
     * The checks run in a fixed order, and each failing one sets its own error message; only when
     * all pass are the messages cleared and the page marked complete.
     */
    protected boolean validatePage() {
        if (!existsProjects) {
            setPageInvalid(IsresourceBundle.getString("no_projects_msg"));
            return false;
        }
        boolean result = validateParent() && validateSelection();
        if (result) {
            setPageValid();
        }
        return result;
    }

    /**
     * The parent is valid when its project has the plugin's nature; if getNature throws
     * CoreException, the parent is accepted.
     */
    protected boolean validateParent() {
        if (parentResource == null) {
            setPageInvalid(
                    IsresourceBundle.getString("select_parent_prj_msg"));
            return false;
        }
        try {
            if (parentResource.getProject()
                    .getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) {
                setPageInvalid("'" + parentResource.getProject().getName()
                        + "': "
                        + IsresourceBundle.getString("not_veltera_prj_msg"));
                return false;
            }
        } catch (CoreException e1) {
            return true;
        }
        return true;
    }

    protected abstract boolean validateSelection();

    /**
     * Only top-level checked items are collected; the name is the item's displayed text, which may
     * have been edited, while the file is the one stored when the item was created.
     */
    protected void setProgramFiles() {
        Vector<String> vn = new Vector<String>();
        Vector<File> vf = new Vector<File>();
        TreeItem[] items = fileTree.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getChecked()) {
                vn.addElement(items[i].getText());
                vf.addElement((File) items[i].getData());
            }
        }
        // Leaving both arrays null when nothing is checked makes createFiles return without
        // starting a job.
        if (vf.size() == 0) {
            progNames = null;
            progFiles = null;
        } else {
            progNames = new String[vn.size()];
            vn.toArray(progNames);
            progFiles = new File[vf.size()];
            vf.toArray(progFiles);
        }
    }

    /**
     * A resource with no local location counts as not existing.
     */
    protected boolean exists(IResource res) {
        IPath loc = res.getLocation();
        return loc != null && loc.toFile().exists();
    }

    protected abstract void createFiles(IProgressMonitor m);

    /**
     * Does nothing when no names are set. Otherwise the job maps OperationCanceledException to a
     * cancel status and logs any other exception, returning it as an error status. The progress
     * service is told to show the job in a dialog before the job is scheduled.
     */
    protected void createFiles() {
        if (progNames == null) {
            return;
        }

        Job job = new Job("Import ...") {

            protected IStatus run(IProgressMonitor m) {
                try {
                    createFiles(m);
                    return Status.OK_STATUS;
                } catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    PluginUtilities.log(e.getMessage(), e);
                    return new Status(IStatus.ERROR,
                            "com.veltera.plugins.editor.VelteraEditor", e.getMessage(),
                            e);
                }
            }
        };
        PlatformUI.getWorkbench().getProgressService()
                .showInDialog(getWorkbench().getActiveWorkbenchWindow()
                        .getShell(), job);
        job.schedule();
    }

    public IResource getParentResource() {
        return parentResource;
    }

    private void select(IResource projectRes) {
        if (projectRes != null) {
            select(destTree.getItems(), projectRes);
            this.parentResource = projectRes;
        }
        validatePage();
    }

    /**
     * Checks every item on the current level before descending into children, and selects the
     * first match; the search stops at the first success.
     */
    private boolean select(TreeItem[] items, IResource projectRes) {
        int i;
        for (i = 0; i < items.length; i++) {
            if (items[i].getData().equals(projectRes)) {
                destTree.select(items[i]);
                return true;
            }
        }
        for (i = 0; i < items.length; i++) {
            if (select(items[i].getItems(), projectRes)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean validateFileName(String name);

    /**
     * Lists only regular files that the subclass's validateFileName accepts; each item shows the
     * name without its extension and keeps the File as data. The new items start unchecked, so
     * progNames is cleared.
     */
    protected void loadFileTree(File dir) {
        File files[] = PluginUtilities.listFiles(dir, file -> {
            return file.isFile()
                    && validateFileName(file.getName());
        });

        fileTree.removeAll();

        for (int i = 0; i < files.length; i++) {
            TreeItem ti = new TreeItem(fileTree, SWT.NONE);
            ti.setText(getFileTreeItemText(files[i].getName()));
            ti.setData(files[i]);
            ti.setImage(getFileTreeItemImage());
        }
        progNames = null;
        validatePage();
    }

    protected boolean isExistsProjects() {
        return existsProjects;
    }

    protected void setExistsProjects(boolean value) {
        this.existsProjects = value;
    }

    /**
     * @return image shown for the items of the file tree
     */
    protected abstract Image getFileTreeItemImage();

    /**
     * @return text of the file managed in the treeItem
     */
    protected String getFileTreeItemText(final String name) {
        // Strips only the last extension: "report.v1.prg" gives "report.v1", a name without a dot
        // is unchanged, and ".cfg" gives an empty string.
        String res = name;
        int idx = res.lastIndexOf('.');
        if (idx >= 0) {
            res = res.substring(0, idx);
        }

        return res;
    }

    /**
     * Runs the dialog on the UI thread with syncExec, since import code can run in a Job; the
     * array carries the result out of the lambda. The button index maps onto YES to NO_ALL;
     * callers turn a negative result into NO.
     */
    protected int openMessageDialog(final String msg) {
        final int[] code = new int[]{YES};
        Display.getDefault().syncExec(() -> {
            Shell shell = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell();
            MessageDialog dialog = new MessageDialog(shell, getTitle(), null,
                    msg, MessageDialog.QUESTION,
                    new String[]{IDialogConstants.YES_LABEL,
                            IDialogConstants.YES_TO_ALL_LABEL,
                            IDialogConstants.NO_LABEL,
                            IDialogConstants.NO_TO_ALL_LABEL}, 0);
            code[0] = dialog.open();
        });
        return code[0];
    }

    protected abstract IFile getFile(Object object);

    protected abstract IResource getContainer(Object object);

    /**
     * A file that does not exist yet is imported without asking. For an existing file, YES_ALL
     * imports at once, NO_ALL refuses silently, and NO or YES prompts again. Example: answering
     * "Yes to All" on the first conflict stores 1, so later conflicts import with no dialog.
     */
    protected boolean importProgramInfo(T in, File lastDirectory) {
        if (exists(getFile(in))) {
            switch (overwriteCode) {
            case YES_ALL:
                return tryImportProgramInfo(in, lastDirectory);
            case NO:
            case YES: {
                overwriteCode = openMessageDialog(
                        "Overwrite " + "program '" + getFile(in).getName()
                                + "'");
                if (overwriteCode < 0) {
                    overwriteCode = NO;
                }
                switch (overwriteCode) {
                case YES:
                case YES_ALL:
                    return tryImportProgramInfo(in, lastDirectory);
                }
                return false;
            }
            default:
                return false;
            }
        } else {
            return tryImportProgramInfo(in, lastDirectory);
        }
    }

    /**
     * Any exception from the subclass's import is logged and reported as a failed import, so one
     * bad file does not end the whole import.
     */
    protected boolean tryImportProgramInfo(T in, File lastDirectory) {
        try {
            return importProgramInfo0(in, lastDirectory);
        } catch (Exception e) {
            PluginUtilities.log(e);
            return false;
        }
    }

    protected abstract boolean importProgramInfo0(T in, File lastDirectory)
            throws Exception;

    /**
     * Prompts only when the release is non-null and compares as a string greater than the current
     * velteRa release. A null release always passes.
     */
    protected boolean checkRelease(String release, String name) {
        // Uses the same remembered-answer scheme as importProgramInfo, with greaterVersionCode in
        // place of overwriteCode, so a "to all" answer covers later files.
        if (release != null
                && release.compareTo(PluginUtilities.getVelteraRelease()) > 0) {
            switch (greaterVersionCode) {
            case YES_ALL:
                return true;
            case NO:
            case YES: {
                greaterVersionCode = openMessageDialog("The file '" + name
                        + "' is " + "saved with Jopaz release '" + release
                        + "'," + " so some settings could be lost."
                        + " Do you want to continue?");
                if (greaterVersionCode < 0) {
                    greaterVersionCode = NO;
                }
                switch (greaterVersionCode) {
                case YES:
                case YES_ALL:
                    return true;
                }
                return false;
            }
            default:
                return false;
            }
        } else {
            return true;
        }
    }

}
