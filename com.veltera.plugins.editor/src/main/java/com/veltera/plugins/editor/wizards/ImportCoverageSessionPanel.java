/*
 * Builds and backs the controls for importing a coverage session: a name field prefilled with a
 * default name, a single-select tree of workspace projects that pass isVelteraProject, and a
 * session file field with a browse button filtered to *.xml. Each edit of the file field and each
 * tree selection calls setErrorMessage, which recomputes errorMessage and passes it to the owning
 * page. validate either returns that cached message or copies the widget values into fields, so
 * getFileName, getProject and getNewName return null until validate succeeds.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ImportCoverageSessionPanel {
    private Tree tree;
    private Text nameTxt;
    private Text fileNameTxt;
    private String newName;
    private IProject project;
    private String fileName;    
    private String errorMessage;
    /**
     * The page that receives messages; it may be null, in which case the message is only kept in
     * errorMessage.
     */
    private DialogPage dialogPage;
    
    public ImportCoverageSessionPanel(DialogPage dialogPage) {
        this.dialogPage = dialogPage;        
    }

    public ImportCoverageSessionPanel() {
        this(null);
    }
    
    /**
     * Depends on errorMessage being current: it is non-null whenever no project is selected, so
     * getSelection()[0] is reached only with a selection present. An empty name falls back to
     * getDefaultName. Returns null on success.
     */
    public String validate() {
    	if (errorMessage != null) {
    		return errorMessage;
    	}
    	fileName = fileNameTxt.getText();
    	project = (IProject) tree.getSelection()[0].getData();
		newName = nameTxt.getText(); 
		if (newName.length() == 0) {
			newName = getDefaultName();
		}
        return null;
    }
    
    /**
     * Called at the end of createDialogArea and on each change, so a WizardPage starts incomplete
     * until both a file and a project are given.
     */
    public void setErrorMessage() {
        errorMessage = computeErrorMessage();
        if (dialogPage != null) {
            dialogPage.setErrorMessage(errorMessage);
            if (dialogPage instanceof WizardPage) {
                ((WizardPage)dialogPage).setPageComplete(errorMessage == null);
            }
        }
    } 
    
    /**
     * The file field is checked before the tree, so when both are missing only the filename
     * message appears. Only emptiness is tested, not whether the file exists.
     */
    private String computeErrorMessage() {
        if (fileNameTxt.getText().length() == 0) {
            return IsresourceBundle.getString("insert_session_filename_msg");
        }
        if (tree.getSelectionCount() == 0) {
            return IsresourceBundle.getString("select_target_project_msg");
        }        
        return null;        
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }    

    public Control createDialogArea(Composite parent) {
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        parent.setLayout(gl);
            
        new Label(parent, SWT.NONE).setText(IsresourceBundle.getString("imported_session_name_lbl")+":");
        nameTxt = new Text(parent, SWT.BORDER);        
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        nameTxt.setLayoutData(gd);        
        nameTxt.setText(getDefaultName());
        
	    Label lab =  new Label(parent, SWT.NONE);
	    lab.setText(IsresourceBundle.getString("target_project_lbl"));
	    gd = new GridData();
	    gd.horizontalSpan=2;
	    lab.setLayoutData(gd);
	    
	    // SWT.SINGLE allows at most one selected project, matching validate's use of element 0.
	    tree = new Tree(parent, SWT.SINGLE | SWT.BORDER);
	    gd = new GridData();
	    gd.widthHint = 500;
	    gd.heightHint = 300;
	    gd.horizontalSpan=2;
	    tree.setLayoutData(gd);
    
	    IProject[] projects = 
	        ResourcesPlugin.getWorkspace().getRoot().getProjects();
	    for (IProject project: projects) {
	    	if (isVelteraProject(project)) {
	    		TreeItem item = new TreeItem(tree, SWT.NONE);
	    		// The project is stored as item data so that validate can cast it back to
	    		// IProject.
	    		item.setData(project);
	    		item.setText(project.getName());
	    		item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
	    	}
	    }
	    
        Composite fileComposite = new Composite(parent, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 3;
        fileComposite.setLayout(gl);        
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan=2;
        fileComposite.setLayoutData(gd);
    
    	new Label(fileComposite, SWT.NONE).setText(IsresourceBundle.getString("cov_session_filename_lbl"));
    	fileNameTxt = new Text(fileComposite, SWT.BORDER);
    	gd = new GridData(GridData.FILL_HORIZONTAL);
    	fileNameTxt.setLayoutData(gd);

    	Button btn = new Button(fileComposite, SWT.PUSH);
		btn.setText(IsresourceBundle.getString("browse_lbl"));
		btn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[]{"*.xml"});
			String s = dialog.open();
			if (s != null)
			{
				fileNameTxt.setText(s);
			}
		}));
					 
        fileNameTxt.addModifyListener(event -> setErrorMessage());
    	tree.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> setErrorMessage()));
        setErrorMessage();
        
        return parent;
    }
    
    private static String getDefaultName() {
    	return IsresourceBundle.getString("imported_lbl");
    }
    
    /**
     * Any CoreException from hasNature counts as false, so that project is simply left out of the
     * tree.
     */
    private static boolean isVelteraProject(IProject project) {
        try {
            return project.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature");
        } catch (CoreException e) {
            return false;
        }
	}

    public String getFileName() {
    	return fileName;
    }
    
    public String getNewName() {
    	return newName;
    }
    
    public IProject getProject() {
    	return project;
    }
}
