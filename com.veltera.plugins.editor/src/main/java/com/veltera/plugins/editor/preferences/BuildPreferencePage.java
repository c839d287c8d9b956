/*
 * Workbench preference page that edits the plugin's build settings and keeps them in the plugin's
 * preference store. init binds that store to the page, and createContents then hands the store to
 * each field editor and loads it. Because of that, the editors only work if init has run first.
 * Most settings go through JFace field editors, which performOk saves and performDefaults resets.
 * The severity combo is handled by hand, so createContents and performOk translate between its
 * indices and the stored integers.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class BuildPreferencePage 
	extends PreferencePage 
	implements IWorkbenchPreferencePage 
{
	private BooleanFieldEditor showCompileResultEditor;
	private BooleanFieldEditor keepSrcStructEditor;
	private RadioGroupFieldEditor refreshProjectEditor;
	/**
	 * Has no field editor, so its stored value is read in createContents and written in performOk.
	 */
	private Combo copyContainsErrCmb;
	private RadioGroupFieldEditor askGenBeforeCompCode;	
	private BooleanFieldEditor genLinkedCopies;
	private BooleanFieldEditor genLinkedProgram;

	
	/**
	 * Must run before createContents, which hands this store to every field editor.
	 */
	public void init(IWorkbench workbench) {
	    setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
    protected Control createContents(Composite parent) {
    	Composite composite = new Composite(parent, SWT.NULL);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        composite.setLayout(gl);

        // Link to the workbench's general preference page, spanning both columns of the page grid.
        Composite linkComp = PluginUtilities.addPreferenceLink(
        		composite, (IWorkbenchPreferenceContainer)getContainer(), 
        		IsresourceBundle.getString("general_page_lnk"), 
        		"org.eclipse.ui.preferencePages.Workbench");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        linkComp.setLayoutData(gd);
        
        // Each editor follows the same steps: setPage, setPreferenceStore, then load, which reads
        // the current store value into the widget; store() in performOk and loadDefault() in
        // performDefaults depend on the same store.
        showCompileResultEditor = new BooleanFieldEditor("veltera.promptcompresult", 
        		IsresourceBundle.getString("prompt_comp_result_lbl"),
        		composite);
        showCompileResultEditor.setPage(this);
        showCompileResultEditor.setPreferenceStore(getPreferenceStore());
        showCompileResultEditor.load();

        keepSrcStructEditor = new BooleanFieldEditor("veltera.build.kss", 
        		IsresourceBundle.getString("keep_src_struct_lbl"),
        		composite);
        keepSrcStructEditor.setPage(this);
        keepSrcStructEditor.setPreferenceStore(getPreferenceStore());
        keepSrcStructEditor.load();
        
        // These strings are the values saved under veltera.build.projectrefresh: 1 after compile,
        // 2 after project build, 3 no refresh.
        String[][] labelAndValues = new String[][] { 
	            	{IsresourceBundle.getString("after_compile_lbl"), Integer.toString(1)}, 
	            	{IsresourceBundle.getString("after_project_build_lbl"), Integer.toString(2)}, 
	            	{IsresourceBundle.getString("no_refresh_lbl"), Integer.toString(3)}
	            };  
        Composite refreshComp = new Composite(composite,SWT.NULL);
        GridData gd1 = new GridData();
        gd1.horizontalSpan = 4;
        refreshComp.setLayoutData(gd1);
        gl = new GridLayout();
        gl.numColumns = 1;
        refreshComp.setLayout(gl);
        // One column stacks the three radios vertically; the final true draws them inside a titled
        // group box.
        refreshProjectEditor = new RadioGroupFieldEditor(
        		"veltera.build.projectrefresh",
				IsresourceBundle.getString("refresh_project_lbl"), 
        		1, labelAndValues, refreshComp, true);
        refreshProjectEditor.setPage(this);
        refreshProjectEditor.setPreferenceStore(getPreferenceStore());
        refreshProjectEditor.load();
		Group errWarnGroup = new Group(composite, SWT.NULL);
		errWarnGroup.setText(IsresourceBundle.getString("err_warn_lbl"));
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		errWarnGroup.setLayout(grid);
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 4;
		errWarnGroup.setLayoutData(gd2);
		Label errLab = new Label(errWarnGroup, SWT.NONE);
		errLab.setText(IsresourceBundle.getString("copy_err_msg") + ":");
		copyContainsErrCmb = new Combo(errWarnGroup, SWT.READ_ONLY | SWT.BORDER);
		copyContainsErrCmb.setItems(
                new String[] {
                        "Error",
                        "Warning", 
                        "Info" 
                });
		// Stored values map to combo indices as 1 to Warning (1) and 2 to Error (0); anything
		// else, including 0, shows Info (2).
		switch (VelteraEditorPlugin.getIntFromStore("veltera.errwarn.cce")) {
		case 1:
			copyContainsErrCmb.select(1); 
			break;
		case 2:
			copyContainsErrCmb.select(0); 
			break;
		default:
			copyContainsErrCmb.select(2); 
		}
		// Saved values for veltera.askgenbefcomp: 0 yes, 1 no, 2 prompt.
		labelAndValues = new String[][] { 
            	{IsresourceBundle.getString("yes_lbl"), Integer.toString(0)}, 
            	{IsresourceBundle.getString("no_lbl"), Integer.toString(1)}, 
            	{IsresourceBundle.getString("prompt_lbl"), Integer.toString(2)}
            };             
        Composite askGenComp = new Composite(composite,SWT.NULL);
        gd = new GridData();
        gd.horizontalSpan = 4;
        askGenComp.setLayoutData(gd);
        gl = new GridLayout();
        gl.numColumns = 3;
        askGenComp.setLayout(gl);
        // Three columns put the yes, no and prompt radios on a single row.
        askGenBeforeCompCode = new RadioGroupFieldEditor(
        		"veltera.askgenbefcomp",
				"Generate source before compiling",  //TODO: TRANSLATE
				3, labelAndValues, askGenComp, true);
        askGenBeforeCompCode.setPage(this);
        askGenBeforeCompCode.setPreferenceStore(getPreferenceStore());
        askGenBeforeCompCode.load();
        
        genLinkedCopies = new BooleanFieldEditor("veltera.genlinkedcopies", 
        		IsresourceBundle.getString("gen_linked_copies_lbl"),
        		composite);
        genLinkedCopies.setPage(this);
        genLinkedCopies.setPreferenceStore(getPreferenceStore());
        genLinkedCopies.load();
        
        genLinkedProgram = new BooleanFieldEditor("veltera.askgenlinkedprogram", 
				IsresourceBundle.getString("gen_linked_program_lbl"),
				composite);
		genLinkedProgram.setPage(this);
		genLinkedProgram.setPreferenceStore(getPreferenceStore());
		genLinkedProgram.load();
        
	    return composite;    	
    }

	/**
	 * Each field editor writes its own key, while the combo is translated back by hand.
	 */
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		showCompileResultEditor.store();	
		keepSrcStructEditor.store();
		refreshProjectEditor.store();
		askGenBeforeCompCode.store();
		genLinkedCopies.store();
		genLinkedProgram.store();
		int value = 0;
		// This reverses the mapping in createContents: Error (0) saves 2 and Warning (1) saves 1;
		// Info, or -1 when nothing is selected, saves 0. A stored 2 therefore reloads as Error.
		switch (copyContainsErrCmb.getSelectionIndex()) {
		case 0:
			value = 2;
			break;
		case 1:
			value = 1;
			break;
		default:
			value = 0;
			break;
		}
		store.setValue("veltera.errwarn.cce", value);
		return super.performOk();
	}
	
	/**
	 * The combo is forced to Info rather than read from the store's default. Nothing is written to
	 * the store until performOk.
	 */
	protected void performDefaults() {
		showCompileResultEditor.loadDefault();
		keepSrcStructEditor.loadDefault();
		refreshProjectEditor.loadDefault();
		copyContainsErrCmb.select(2);
		askGenBeforeCompCode.loadDefault();
		genLinkedCopies.loadDefault();
		genLinkedProgram.loadDefault();
	}
}
