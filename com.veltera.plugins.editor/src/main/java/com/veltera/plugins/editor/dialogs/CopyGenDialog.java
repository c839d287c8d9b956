/*
 * Modal dialog that collects a package, a list of class names and an output directory for the
 * CopyGen external tool. The constructor builds a URLClassLoader from the tool's configured
 * classpath, and each class name is checked by loading it through that loader without
 * initialisation. okPressed validates the output choice and the class list. Only on success does
 * it copy the values into the fields read by getOutputDirectory, getPackage and getClassNames
 * before the dialog closes. close then releases the loader.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.CopyGenManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.util.ClasspathItem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CopyGenDialog extends Dialog {

    private Text fileSystemOutputTxt;

    private Text workspaceOutputTxt;

    private Button workspaceOutputBtn;

    private Button fileSystemOutputBtn;

    private Button workspaceOutputBrowseBtn;

    private Button fileSystemOutputBrowseBtn;

    private Text packageTxt;

    /**
     * Holds simple class names; the package text is prefixed only when they are validated.
     */
    private List classList;

    private Button addBtn;

    private Button removeBtn;

    private Button removeAllBtn;

    private String pkg;

    private String outputDir;

    private String[] classNames;

    /**
     * Loader over the CopyGen classpath, used only to check that named classes can be resolved; it
     * is closed in close().
     */
    private ClassLoader cLoader;

    public CopyGenDialog(Shell parentShell) {
        super(parentShell);
        // Only entries whose exists flag is set become URLs. Workspace entries use their
        // resource's filesystem location, and other entries treat the path as a local file. An
        // entry whose URL cannot be formed is skipped silently.
        java.util.List<URL> urls = new ArrayList<>();
        ClasspathItem[] classpath = ExternalToolManager.getInstance(CopyGenManager.class).getClasspath();
        for (ClasspathItem cpItem : classpath) {
            if (cpItem.exists) {
                try {
                    if (cpItem.resource != null) {
                        urls.add(cpItem.resource.getLocation().toFile().toURI().toURL());
                    } else {
                        urls.add(new File(cpItem.path).toURI().toURL());
                    }
                } catch (MalformedURLException e) {
                }
            }
        }
        // The dialog's own class loader is the parent, so classes visible to the plugin also pass
        // validation.
        cLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
    }

    public String getOutputDirectory() {
        return outputDir;
    }

    public String getPackage() {
        return pkg;
    }

    public String[] getClassNames() {
        return classNames;
    }

    /**
     * Closes the loader only when the dialog has really closed, releasing the opened archives; a
     * failure while closing is ignored.
     */
    @Override
    public boolean close() {
        boolean closed = super.close();
        if (closed && cLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) cLoader).close();
            } catch (IOException e) {
            }
        }
        return closed;
    }

    /**
     * Uses non-short-circuit &, so both the output check and the class-list check run, and the
     * user may see two error boxes in a row. The result fields stay null until validation passes
     * and are set before super.okPressed, so they can be read once open returns OK.
     */
    @Override
    public void okPressed() {
        boolean isValid = true;
        if (workspaceOutputBtn.getSelection()) {
            isValid = isValid & validateWorkspaceOutput();
        } else {
            isValid = isValid & validateFileSystemOutput();
        }
        isValid = isValid & validateClassList();
        if (isValid) {
            if (workspaceOutputBtn.getSelection()) {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                // findMember is non-null here because validateWorkspaceOutput has just confirmed
                // an IContainer. The workspace path is then turned into an absolute filesystem
                // location.
                outputDir = root.findMember(new Path(workspaceOutputTxt.getText())).getLocation().toString();
            } else {
                outputDir = fileSystemOutputTxt.getText();
            }
            classNames = classList.getItems();
            pkg = packageTxt.getText();
            super.okPressed();
        }
    }

    private void showErrorMessage(String message) {
        MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
        mb.setText("Error");
        mb.setMessage(message);
        mb.open();
    }

    /**
     * Requires a non-empty path naming an existing directory; a missing path and a plain file both
     * give the same error.
     */
    private boolean validateFileSystemOutput() {

        if (fileSystemOutputTxt.getText().length() > 0) {
            File outit = new File(fileSystemOutputTxt.getText());
            if (!outit.exists() || !outit.isDirectory()) {
                showErrorMessage("Invalid Filesystem Output Directory");
                return false;
            }
            return true;
        } else {
            showErrorMessage("Set Filesystem Output Directory");
            return false;
        }
    }

    /**
     * Rechecks every listed class against the current package, because the package field can
     * change after classes were added. Stops at the first class that cannot be loaded.
     */
    private boolean validateClassList() {

        if (classList.getItemCount() == 0) {
            showErrorMessage("Set at least a Class Name");
            return false;
        }
        String[] classNames = classList.getItems();
        String checkResult = null;
        for (String className : classNames) {
            checkResult = validateClassName0(className);
            if (checkResult != null) {
                break;
            }
        }
        if (checkResult != null) {
            showErrorMessage(checkResult);
            return false;
        }
        return true;
    }

    /**
     * Validator for the Add dialog: null means the name is acceptable, and any other string is
     * shown as the error. An exact duplicate of a listed name is rejected before the load check.
     */
    private String validateClassName(String className) {
        String[] classNames = classList.getItems();
        for (String cname : classNames) {
            if (cname.equals(className)) {
                return "Class already inserted";
            }
        }
        return validateClassName0(className);
    }

    /**
     * Joins package and class name, so package 'p.q' and class 'Foo' give 'p.q.Foo'; with an empty
     * package the name is used as typed. Class.forName with initialize false avoids running static
     * initialisers. LinkageError is also caught, so a class whose dependencies are absent from the
     * classpath counts as not found. An empty name fails the same way.
     */
    private String validateClassName0(String className) {
        String fullClassName = className;
        if (packageTxt.getText().length() > 0) {
            fullClassName = packageTxt.getText() + "." + className;
        }
        try {
            Class.forName(fullClassName, false, cLoader);
        } catch (Exception | LinkageError e) {
            return "Class not found '" + fullClassName + "'";
        }
        return null;
    }

    /**
     * findMember returns null for a path that is not in the workspace, and the instanceof test
     * rejects that as well as a plain file.
     */
    private boolean validateWorkspaceOutput() {

        if (workspaceOutputTxt.getText().length() > 0) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IResource outit = root.findMember(new Path(workspaceOutputTxt.getText()));
            if (!(outit instanceof IContainer)) {
                showErrorMessage("Invalid Workspace Output Directory");
                return false;
            }
            return true;
        }
        showErrorMessage("Set Workspace Output Directory");
        return false;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(IsresourceBundle.getString("copygen_lbl") + " Utility");
    }

    /**
     * Relabels only the OK button; Cancel keeps its default text.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button btn = super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
            btn.setText("Run");
        }
        return btn;
    }

    /**
     * Builds a two-column grid: a package row, a class-list group with its buttons, and an output
     * group with two radio rows. The workspace radio starts selected, so the filesystem text and
     * browse button start disabled to match.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        composite.setLayout(gl);
        Label pkgLbl = new Label(composite, SWT.NONE);
        pkgLbl.setText("Package");
        packageTxt = new Text(composite, SWT.BORDER);
        packageTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Group classgroup = new Group(composite, SWT.NONE);
        classgroup.setText("Class Names");
        GridLayout groupgl = new GridLayout();
        groupgl.numColumns = 2;
        classgroup.setLayout(groupgl);
        GridData groupgl1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        groupgl1.horizontalSpan = 2;
        classgroup.setLayoutData(groupgl1);

        // SWT.SINGLE means Remove deletes one selected item at a time.
        classList = new List(classgroup, SWT.V_SCROLL | SWT.BORDER | SWT.SINGLE);
        GridData classListgl = new GridData(SWT.FILL, SWT.CENTER, true, false);
        classListgl.verticalSpan = 3;
        classListgl.heightHint = 150;
        classList.setLayoutData(classListgl);
        GridData gd = new GridData();
        gd.widthHint = 100;
        gd.verticalAlignment = SWT.TOP;

        addBtn = new Button(classgroup, SWT.PUSH);
        addBtn.setText("Add");
        addBtn.setLayoutData(gd);
        removeBtn = new Button(classgroup, SWT.PUSH);
        removeBtn.setText("Remove");
        removeBtn.setLayoutData(gd);
        removeAllBtn = new Button(classgroup, SWT.PUSH);
        removeAllBtn.setText("Remove All");
        removeAllBtn.setLayoutData(gd);

        Group outputgroup = new Group(composite, SWT.NONE);
        outputgroup.setText("Output Directory");
        outputgroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout outputgl = new GridLayout();
        outputgl.numColumns = 3;
        outputgroup.setLayout(outputgl);
        GridData outputgrpgl = new GridData();
        outputgrpgl.horizontalSpan = 2;
        outputgroup.setLayoutData(outputgrpgl);

        workspaceOutputBtn = new Button(outputgroup, SWT.RADIO);
        workspaceOutputBtn.setText("Workspace:");
        workspaceOutputBtn.setSelection(true);
        workspaceOutputTxt = new Text(outputgroup, SWT.BORDER);
        GridData gdtxt = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gdtxt.widthHint = 500;
        workspaceOutputTxt.setLayoutData(gdtxt);
        workspaceOutputBrowseBtn = new Button(outputgroup, SWT.PUSH);
        workspaceOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));

        fileSystemOutputBtn = new Button(outputgroup, SWT.RADIO);
        fileSystemOutputBtn.setText("Filesystem:");
        fileSystemOutputTxt = new Text(outputgroup, SWT.BORDER);
        GridData gdtxt2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gdtxt2.widthHint = 500;
        fileSystemOutputTxt.setLayoutData(gdtxt2);
        fileSystemOutputTxt.setEnabled(false);
        fileSystemOutputBrowseBtn = new Button(outputgroup, SWT.PUSH);
        fileSystemOutputBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        fileSystemOutputBrowseBtn.setEnabled(false);

        // Each radio enables its own text and browse button and disables the other pair. okPressed
        // reads only the selected radio's text.
        workspaceOutputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            workspaceOutputTxt.setEnabled(true);
            workspaceOutputBrowseBtn.setEnabled(true);
            fileSystemOutputTxt.setEnabled(false);
            fileSystemOutputBrowseBtn.setEnabled(false);
        }));
        fileSystemOutputBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            workspaceOutputTxt.setEnabled(false);
            workspaceOutputBrowseBtn.setEnabled(false);
            fileSystemOutputTxt.setEnabled(true);
            fileSystemOutputBrowseBtn.setEnabled(true);
        }));
        workspaceOutputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Only folders may be chosen. The first result's workspace path, such as '/proj/out',
            // is written to the text and resolved later in okPressed.
            ResourceSelectionDialog rsd = new ResourceSelectionDialog(
                    CopyGenDialog.this.getShell(),
                    ResourcesPlugin.getWorkspace().getRoot(),
                    IResource.FOLDER,
                    false,
                    "Select Folder",
                    "Select Output Folder");
            rsd.open();
            Object[] objs = rsd.getResult();
            if (objs != null && objs.length > 0) {
                workspaceOutputTxt.setText(((IContainer) objs[0]).getFullPath().toString());
            }
        }));
        fileSystemOutputBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            DirectoryDialog fd = new DirectoryDialog(CopyGenDialog.this.getShell());
            // open returns null on cancel, which leaves the text unchanged.
            String file = fd.open();
            if (file != null) {
                fileSystemOutputTxt.setText(file);
            }
        }));
        addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // The validator keeps OK disabled until the name is both new and loadable, so only
            // checked names reach the list.
            InputDialog ind = new InputDialog(CopyGenDialog.this.getShell(), "Add Class", "Class Name:", null,
                    newText -> validateClassName(newText));
            if (ind.open() == Window.OK) {
                classList.add(ind.getValue());
            }
        }));
        removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // getSelectionIndex returns -1 when nothing is selected, and then nothing is removed.
            if (classList.getSelectionIndex() >= 0) {
                classList.remove(classList.getSelectionIndex());
            }
        }));
        removeAllBtn
                .addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> classList.removeAll()));

        return composite;
    }

}
