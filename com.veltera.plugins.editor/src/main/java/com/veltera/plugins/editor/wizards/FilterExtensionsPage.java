/*
 * Lets the user choose which file extensions a project includes in compile and which it excludes,
 * and works both as a property page and as a wizard page. createContents builds two matching
 * groups, one per list. Each group has a checkable tree of fixed extensions, select-all and
 * deselect-all buttons and a free-text field for other extensions, and is filled from the
 * project's persistent properties. Each text field's modify listener revalidates the page, and
 * isValid, isPageComplete and canFlipToNextPage all rest on the same validate check. performOk
 * joins the checked items and the text back into ';'-separated strings and stores them on the
 * project. createContents must run before any method that reads the widgets.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Serves both as a project property page and as a wizard page, editing two ';'-separated extension
 * lists: one included in compile ("veltera.filterexts") and one excluded from it
 * ("veltera.exclfilterexts").
 */
public class FilterExtensionsPage extends PropertyPage implements IWizardPage {
	/**
	 * These back the IWizardPage methods; the class only stores and returns them and never
	 * consults them itself.
	 */
	private IWizard wizard=null;
	private IWizardPage prevPage=null;
	private IWizardPage nextPage=null;
	
	/**
	 * All four widgets are created in createContents and stay null until it has run.
	 */
	private Text inclOtherTxt;
	private Tree inclExtensionsTree;
	private Text exclOtherTxt;
	private Tree exclExtensionsTree;
	
    @Override
    public boolean canFlipToNextPage() {
		return isValid();
	}
	
	/**
	 * Checks the 'other' field of the included list (incl true) or the excluded list. An empty
	 * field is accepted; otherwise the text must be one or more '*.word' entries joined by ';', so
	 * '*.cbl;*.cpy' passes while '*.cbl;' or 'cbl' fails. It also sets or clears the page error
	 * message as a side effect.
	 */
	private boolean validate(boolean incl) {
	    Text otherTxt = (incl ? inclOtherTxt : exclOtherTxt);
		if (otherTxt.getText().length() > 0) {
			String s = otherTxt.getText();
			String pat = "(\\*\\.\\w+)(\\;\\*\\.\\w+)*";
			if (!s.matches(pat)) {
				setErrorMessage(IsresourceBundle.getString("invalid_extensions_msg"));
				return false;
			}
		}
		// Reached for empty or matching text; clearing here removes an earlier message once the
		// text has been corrected.
		setErrorMessage(null);
		return true;
	}

    @Override
    public String getName() {
		return IsresourceBundle.getString("filter_extensions_lbl");
	}

    @Override
    public IWizard getWizard() {
		return wizard;
	}

    /**
     * Resets only the widgets: nothing included, every fixed excluded extension checked and both
     * text fields emptied. Nothing is stored until performOk.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
        for (TreeItem item: inclExtensionsTree.getItems()) {
            item.setChecked(false);
        }
        inclOtherTxt.setText("");
        for (TreeItem item: exclExtensionsTree.getItems()) {
            item.setChecked(true);
        }
        exclOtherTxt.setText("");
    }

    @Override
    public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

    public void setNextPage(IWizardPage newpage) {
		nextPage = newpage;

	}

    @Override
    public IWizardPage getNextPage() {
		return nextPage;
	}

    @Override
    public void setPreviousPage(IWizardPage page) {
		prevPage = page;

	}

    @Override
    public IWizardPage getPreviousPage() {
		return prevPage;
	}

    @Override
    public boolean isPageComplete() {
		return isValid();
	}

	/**
	 * Converts the page element to a project through castOrAdapt; a ClassCastException is
	 * swallowed, so callers see null, which both createContents and performOk treat as having no
	 * project.
	 */
	private IProject getProject() {
		IProject project = null;
		try {
		    project = PluginUtilities.castOrAdapt(getElement(), IProject.class);		    
		} catch (ClassCastException ex) {
			// nothing
		}
		return project;
	}
			
	public Control createContents(Composite parent) {
		setTitle(IsresourceBundle.getString("filter_extensions_lbl"));
        final Composite topComposite = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout();
        topComposite.setLayout(gl);
        // Runs once for the included list (true) and once for the excluded list (false); each pass
        // assigns that list's tree and text field, and its listeners capture this pass's incl and
        // tree.
        for (boolean incl: new boolean[]{true, false}) {
            Group mainComposite = new Group(topComposite, SWT.NONE);
            gl = new GridLayout();
            gl.numColumns = 2;
            mainComposite.setLayout(gl);
            
            Tree extensionsTree; 
            if (incl) {
            	inclExtensionsTree = new Tree(mainComposite, SWT.CHECK | SWT.BORDER);
            	extensionsTree = inclExtensionsTree;
            	mainComposite.setText(IsresourceBundle.getString("incl_compile_msg"));
            } else {
            	exclExtensionsTree = new Tree(mainComposite, SWT.CHECK | SWT.BORDER);
            	extensionsTree = exclExtensionsTree;
            	mainComposite.setText(IsresourceBundle.getString("excl_compile_msg"));
            }

            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan=2;
            extensionsTree.setLayoutData(gd);
            // Fixed extensions start as unchecked items; the stored values read below only ever
            // check them.
            for (String ext: incl ? VelteraEditorPlugin.INCL_FIXED_EXTENSIONS 
            			: VelteraEditorPlugin.EXCL_FIXED_EXTENSIONS) {
                TreeItem item = new TreeItem(extensionsTree, SWT.NONE);
                item.setText(ext);
            }

            Button btnSelect = new Button(mainComposite, SWT.PUSH);
    		btnSelect.setText(IsresourceBundle.getString("select_all_lbl"));
    		// extensionsTree is a fresh local in each pass, so each button acts only on its own
    		// group's tree.
    		btnSelect.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
    			for (TreeItem item: extensionsTree.getItems()) {
                    item.setChecked(true);
                }
    		}));
    		
    		Button btnDeselect = new Button(mainComposite, SWT.PUSH);
    		btnDeselect.setText(IsresourceBundle.getString("deselect_all_lbl"));
    		btnDeselect.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
    			for (TreeItem item: extensionsTree.getItems()) {
                    item.setChecked(false);
                }
    		}));


            Composite otherComp = new Composite(mainComposite, SWT.NONE);
            gl = new GridLayout();
            gl.numColumns = 2;
            otherComp.setLayout(gl);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan=2;
            otherComp.setLayoutData(gd);

            Label lab = new Label(otherComp, SWT.NONE);
            lab.setText(IsresourceBundle.getString("other_extensions_lbl")+":");
            Text otherTxt;
            if (incl) {
            	inclOtherTxt = new Text(otherComp, SWT.BORDER);
            	otherTxt = inclOtherTxt;
            } else {
            	exclOtherTxt = new Text(otherComp, SWT.BORDER);
            	otherTxt = exclOtherTxt;
            }
            otherTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            IProject project = getProject();
            if (project != null) {
                // The stored value is the ';'-separated list that performOk writes.
                String ext = PluginUtilities.getPersistentProperty(project, "Default", incl ?
        				"veltera.filterexts" : "veltera.exclfilterexts");
                // When the excluded list was never stored, EXCL_DEFAULTS is used instead; a
                // missing included list leaves every item unchecked.
                if (ext == null && !incl) {
                    ext = VelteraEditorPlugin.EXCL_DEFAULTS; 
                }
            	if (ext != null) {
            		String s = "";
            		// Each token that equals a fixed item's text checks that item; unmatched
            		// tokens are joined again with ';' into the text field. With fixed items 'a'
            		// and 'b', the value 'a;*.x;b' checks both and puts '*.x' in the field.
            		// StringTokenizer skips empty tokens, so ';;' adds nothing.
            		for (StringTokenizer st = new StringTokenizer(ext, ";"); st.hasMoreTokens();) {
            			String tok = st.nextToken();
            			boolean flag = false;
            			for (TreeItem item: extensionsTree.getItems()) {
                            if (item.getText().equals(tok)) {
                                item.setChecked(true);
                                flag = true;
                                break;
                            }
                        }
            			if (!flag) {
            				if (s.length() > 0) {
            					s += ";";
            				}
            				s += tok;
            			}
            		}
            		otherTxt.setText(s);
            	}
            } else if (!incl) {
            	// without a project, all fixed extensions are excluded by default
                for (TreeItem item: extensionsTree.getItems()) {
                    item.setChecked(true);
                }
            }
            
            
            // The listener is added after the initial setText, so loading stored values does not
            // fire it; afterwards each edit validates only this field and sets page validity from
            // it.
            otherTxt.addModifyListener(event -> setValid(validate(incl)));
        }
                
		return topComposite;
	}

    /**
     * The && short-circuits: when the included field fails, the excluded check does not run, so
     * its call to setErrorMessage(null) cannot wipe the first message.
     */
    @Override
	public boolean isValid() {
		return validate(true) && validate(false);
	}
    
    /**
     * Writes both lists even when nothing changed, in the format createContents reads: checked
     * fixed items in tree order, then the other text verbatim. For example, checked 'a' and 'b'
     * plus '*.x' gives 'a;b;*.x'. An empty selection is stored as an empty string. Without a
     * project nothing is saved, and true is returned in every case.
     */
    @Override
    public boolean performOk() {
    	IProject project = getProject();
    	if (project != null) {
    		StringBuilder str = new StringBuilder();
    		for (TreeItem item: inclExtensionsTree.getItems()) {
                if (item.getChecked()) {
                    if (str.length() > 0) {
                    	str.append(';');
                    }
                    str.append(item.getText());
                }
            }
    		if (inclOtherTxt.getText().length() > 0) {
    			if (str.length() > 0) {
                	str.append(';');
                }
    			str.append(inclOtherTxt.getText());
    		}
            PluginUtilities.setPersistentProperty(project, "Default", 
            		"veltera.filterexts", str.toString());
            
            str = new StringBuilder();
            for (TreeItem item: exclExtensionsTree.getItems()) {
                if (item.getChecked()) {
                    if (str.length() > 0) {
                    	str.append(';');
                    }
                    str.append(item.getText());
                }
            }
            if (exclOtherTxt.getText().length() > 0) {
                if (str.length() > 0) {
                	str.append(';');
                }
                str.append(exclOtherTxt.getText());
            }
            PluginUtilities.setPersistentProperty(project, "Default", 
                    "veltera.exclfilterexts", str.toString());
    		// Called once, after both properties are set, so both lists are saved together.
    		PluginUtilities.saveProjectOptions(project);
    	}
        return true;
    }
}
