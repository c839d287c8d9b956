/*
 * Builds a tabbed preference page for the defaults of new projects: general folders, classpath,
 * compile and run options, and EasyDB settings. Each folder field is a string field editor loaded
 * from the plugin preference store, and several forward every edit to the options panel as a
 * property change so it can react before anything is saved. Every state check of any field
 * revalidates all folder fields and enables or disables the page. performOk writes fields, text
 * boxes, panels and classpath back to the store, while performDefaults reloads defaults and
 * empties the classpath; init must set the store before createContents runs.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ClasspathPanel;
import com.veltera.plugins.editor.util.ClasspathItem;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.wizards.EasyDBSettingsPanel;
import com.veltera.plugins.editor.wizards.ProjectSettingsPanel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NewProjectPreferencePage
extends PreferencePage
implements IWorkbenchPreferencePage {

	private NewProjectPreferencePage.MyStringFieldEditor sourceDir;
	private NewProjectPreferencePage.MyStringFieldEditor screenCopyDir;
	private NewProjectPreferencePage.MyStringFieldEditor screenDir;
	private NewProjectPreferencePage.MyStringFieldEditor outDir;
	private NewProjectPreferencePage.MyStringFieldEditor copyDir;
	private NewProjectPreferencePage.MyStringFieldEditor resourceDir;
	private NewProjectPreferencePage.MyStringFieldEditor fileLayoutDir;
	private NewProjectPreferencePage.MyStringFieldEditor logsDir;
	private NewProjectPreferencePage.MyStringFieldEditor errsDir;
	private NewProjectPreferencePage.MyStringFieldEditor listDir;
	private NewProjectPreferencePage.MyStringFieldEditor dataDir;
	private NewProjectPreferencePage.MyStringFieldEditor fdslCopyDir;
	private NewProjectPreferencePage.MyStringFieldEditor htmlDir;
	private Text velteraPropTxt;
	private Text sysProps;
	private EasyDBSettingsPanel edbSettings;
	/**
	 * Evaluated once when the page is constructed; when false, screenDir and fileLayoutDir are
	 * never created and stay null, which is why performOk and performDefaults guard them with the
	 * same flag.
	 */
	private boolean screenPainterPluginLoaded = PluginUtilities.checkScreenBundle();
	private ProjectSettingsPanel panel;
	private ClasspathPanel cpPanel;
	private CTabFolder tabFolder;
	/**
	 * Keyed by label text in insertion order, so validation and label sizing walk the fields in
	 * the order they appear on screen; two fields with the same label would leave only the later
	 * one in the map.
	 */
	private Map<String, MyStringFieldEditor> editors = new LinkedHashMap<>();
	
	/**
	 * Creates a tab whose content is a FillLayout holder wrapping a vertically scrolling
	 * composite, and returns the inner four-column composite for the caller to fill (callers
	 * replace its layout with their own).
	 */
	private Composite createTabItem(String name) {
		CTabItem item=new CTabItem(tabFolder,SWT.NONE);
		item.setText(name);
		final Composite othercmp = new Composite(tabFolder, SWT.NONE);
		FillLayout flayout = new FillLayout();
		othercmp.setLayout(flayout);
		ScrolledComposite scrollComposite= new ScrolledComposite(
				othercmp,SWT.V_SCROLL);
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.setExpandVertical(true);
		final Composite outercmp = new Composite(scrollComposite, SWT.NONE);
		GridLayout glayout = new GridLayout();
		glayout.numColumns = 4;
		outercmp.setLayout(glayout);

		scrollComposite.setContent(outercmp);
		item.setControl(othercmp);
		// On every resize the minimum size is recomputed at the current client width, so the
		// content wraps to that width and the vertical scrollbar appears only when the content is
		// taller than the visible area.
		scrollComposite.addControlListener(ControlListener.controlResizedAdapter(e -> scrollComposite.setMinSize(othercmp.computeSize(scrollComposite.getClientArea().width, SWT.DEFAULT))));
		return outercmp;
	}
	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout();
		composite.setLayout(layout);
		tabFolder=new CTabFolder(composite,SWT.TOP);
        GridData gdata=new GridData(GridData.FILL_BOTH);
        gdata.heightHint = 700;
        tabFolder.setLayoutData(gdata);
		// The general tab's verify listeners use panel, which is only created by the options tab
		// below; they run on later user edits, after createContents has finished, so panel is set
		// by then.
		createGeneralSettingsMask(createTabItem(IsresourceBundle.getString("general_lbl")));
		createClasspathMask(createTabItem(IsresourceBundle.getString("classpath_lbl")));
		createOptionsMask(createTabItem(IsresourceBundle.getString("comp_run_opt_lbl")));
		createEasyDBOptionsMask(createTabItem(IsresourceBundle.getString("veltera.easyDBPreferencePage.name")));
		tabFolder.setSelection(0);
		return composite;
	}

	private void createEasyDBOptionsMask(Composite tabComp) {
		edbSettings=new EasyDBSettingsPanel(tabComp,this,getPreferenceStore());
	}

	private void createOptionsMask(Composite tabComp) {
		GridLayout layout=new  GridLayout();
		tabComp.setLayout(layout);
		panel=new ProjectSettingsPanel(tabComp, getPreferenceStore(), this);
        GridData gdata=new GridData(GridData.FILL_BOTH);
        panel.setLayoutData(gdata);
	}

	/**
	 * The classpath list starts from the value saved under the new-project classpath key.
	 */
	private void createClasspathMask(Composite tabComp) {
		GridLayout layout=new  GridLayout();
		tabComp.setLayout(layout);
		cpPanel=new ClasspathPanel(this);
		Composite composite=(Composite)cpPanel.createContents(tabComp,IsresourceBundle.getString("classpath_lbl"));
        GridData gdata=new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gdata);
        ClasspathItem[] classpath=ClasspathItem.getClasspath("veltera.newproject.classpath");
        cpPanel.setClasspath(classpath);
	}

	/**
	 * Lays out two-column (label, text) groups of folder fields, a third group only when the
	 * screen plugin is loaded, then the veltera.properties text and the runtime system properties
	 * line.
	 */
	private void createGeneralSettingsMask(Composite tabComp) {
		GridLayout layout=new  GridLayout();
		layout.verticalSpacing=10;
		tabComp.setLayout(layout);
		Group tmpGroup = new Group(tabComp,SWT.NONE);
	    tmpGroup.setText(IsresourceBundle.getString("source_files_lbl"));
	    tmpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    GridLayout tmpLayout=new GridLayout();
	    tmpLayout.numColumns = 2;
	    tmpGroup.setLayout(tmpLayout);
		// The verify event arrives before the edit is applied, so the current text is the old
		// value and the new value is built by replacing the range start..end with the inserted
		// text; for example "src" with start 3, end 3 and text "x" yields "srcx". The panel
		// receives it under the same key the field stores.
		copyDir=createStringFieldEditor("veltera.newproject._copydir", IsresourceBundle.getString("cpy_dir_lbl"), tmpGroup, e -> {
		String oldString = copyDir.getTextControl().getText();
		String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
		panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject._copydir", oldString, newString));
		});
		errsDir=createStringFieldEditor("veltera.newproject.errsdir", IsresourceBundle.getString("errs_dir_lbl"), tmpGroup, e -> {
			String oldString = errsDir.getTextControl().getText();
			String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
			panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject.errsdir", oldString, newString));
			});
		fdslCopyDir=createStringFieldEditor("veltera.newproject.fdsldir", IsresourceBundle.getString("fdsl_copy_dir_lbl"), tmpGroup, e -> {
			String oldString = fdslCopyDir.getTextControl().getText();
			String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
			panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject.fdsldir", oldString, newString));
			});
		// No listener is passed here, so edits in this field are not forwarded to the options
		// panel.
		htmlDir=createStringFieldEditor("veltera.newproject.htmlandroiddir", IsresourceBundle.getString("html_android_dir_lbl"), tmpGroup,null);
		listDir=createStringFieldEditor("veltera.newproject.listdir", IsresourceBundle.getString("list_dir_lbl"), tmpGroup, e -> {
			String oldString = listDir.getTextControl().getText();
			String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
			panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject.listdir", oldString, newString));
			});
		screenCopyDir=createStringFieldEditor("veltera.newproject.copydir", IsresourceBundle.getString("screen_pgm_copy_dir_lbl"), tmpGroup, e -> {
			String oldString = screenCopyDir.getTextControl().getText();
			String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
			panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject.copydir", oldString, newString));
			});
		sourceDir=createStringFieldEditor("veltera.newproject.sourcedir", IsresourceBundle.getString("src_dir_lbl"), tmpGroup, null);
	    tmpGroup = new Group(tabComp, SWT.NONE);
	    tmpGroup.setText(IsresourceBundle.getString("runtime_items_lbl"));
	    tmpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    tmpLayout=new GridLayout();
	    tmpLayout.numColumns = 2;
	    tmpGroup.setLayout(tmpLayout);
		dataDir=createStringFieldEditor("veltera.newproject.datadir", IsresourceBundle.getString("data_dir_lbl"), tmpGroup, null);
		logsDir=createStringFieldEditor("veltera.newproject.logsdir", IsresourceBundle.getString("logs_dir_lbl"), tmpGroup, null);
		outDir=createStringFieldEditor("veltera.newproject.outdir", IsresourceBundle.getString("out_dir_lbl"), tmpGroup, e -> {
			String oldString = outDir.getTextControl().getText();
			String newString = new StringBuilder(oldString).replace(e.start, e.end, e.text).toString();
			panel.propertyChange(new PropertyChangeEvent(this, "veltera.newproject.outdir", oldString, newString));
			});
		resourceDir=createStringFieldEditor("veltera.newproject.resourcesdir", IsresourceBundle.getString("res_dir_lbl"), tmpGroup, null);
		if (screenPainterPluginLoaded) {
		    tmpGroup = new Group(tabComp, SWT.NONE);
		    tmpGroup.setText(IsresourceBundle.getString("project_items_lbl"));
		    tmpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		    tmpLayout=new GridLayout();
		    tmpLayout.numColumns = 2;
		    tmpGroup.setLayout(tmpLayout);
			screenDir=createStringFieldEditor("veltera.newproject.screendir", IsresourceBundle.getString("screen_dir_lbl"), tmpGroup, null);
			fileLayoutDir=createStringFieldEditor("veltera.newproject.fddir", IsresourceBundle.getString("fd_dir_lbl"), tmpGroup, null);
		}
		// all labels share one layout data, sized to the widest label text
		GridData	labelGridData= new GridData();
		labelGridData.widthHint = 0;
		// Each label's pixel width is the sum of the advance widths of its characters measured
		// with a GC on that label; because every label shares the same GridData, the largest width
		// found wins for all of them, e.g. labels of 80 and 120 pixels both end up 120 wide.
		for (Iterator iterator = editors.values().iterator(); iterator.hasNext();) {
		    MyStringFieldEditor element = (MyStringFieldEditor) iterator.next();
		    Label label=element.getLabelControl(element.parentCmp);
		    GC gc = new GC	(label);
		    int max=0;
			for (char c : label.getText().toCharArray()) {
				max+=gc.getAdvanceWidth(c);
			}
			// A GC holds a native graphics resource and is disposed right after measuring each
			// label.
			gc.dispose();
			if(max>labelGridData.widthHint)
				labelGridData.widthHint=max;
			label.setLayoutData(labelGridData);
		}
		tmpGroup = new Group(tabComp,SWT.NONE);
		GridData data=new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 250;
		tmpGroup.setLayoutData(data);
	    tmpGroup.setText("veltera.properties");
	    tmpGroup.setLayout(new FillLayout());
    	velteraPropTxt = new Text(tmpGroup,SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL); 
		// Shows the stored value when the store holds the key, otherwise falls back to the default
		// string.
		if (getPreferenceStore().contains("veltera.newproject.ispropsfile"))
	        velteraPropTxt.setText(getPreferenceStore().getString("veltera.newproject.ispropsfile"));
		else
	        velteraPropTxt.setText(getPreferenceStore().getDefaultString("veltera.newproject.ispropsfile"));
		tmpGroup = new Group(tabComp, SWT.NONE);
	    tmpGroup.setLayout(new FillLayout());
	    tmpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    tmpGroup.setText(IsresourceBundle.getString("run_sys_props_lbl"));
    	sysProps = new Text(tmpGroup,SWT.BORDER);
		if (getPreferenceStore().contains("veltera.newproject.runtimesysprops"))
			sysProps.setText(getPreferenceStore().getString("veltera.newproject.runtimesysprops"));
		else
			sysProps.setText(getPreferenceStore().getDefaultString("veltera.newproject.runtimesysprops"));
	}
	
	/**
	 * Binds the editor to this page and the page's store and loads its value before the verify
	 * listener is attached, so the text set by load is not passed to the listener; the editor is
	 * then registered under its label for validation and label sizing.
	 */
	private NewProjectPreferencePage.MyStringFieldEditor createStringFieldEditor(String name, String label, Composite parent, VerifyListener verifyListener) {
		NewProjectPreferencePage.MyStringFieldEditor tmpTxt = new NewProjectPreferencePage.MyStringFieldEditor(name, label, parent);
		tmpTxt.setPage(this);
		tmpTxt.setPreferenceStore(getPreferenceStore());
		tmpTxt.load();
		if (verifyListener != null)
			tmpTxt.getTextControl().addVerifyListener(verifyListener);
		this.editors.put(label, tmpTxt);
		return tmpTxt;
	}

	/**
	 * Checks each folder field in on-screen order with isValidPathName and stops at the first
	 * failure, building a message such as "<invalid-value text> <label>: '<value>'"; returns null
	 * when every field passes, and sets the page's valid flag to match.
	 */
	private String validatePage() {
		String result=null;
		for (Iterator iterator=editors.keySet().iterator();iterator.hasNext();) {
			String element=(String)iterator.next();
			MyStringFieldEditor editor=editors.get(element);
			String v = editor.getTextControl().getText(); 
			if(!PluginUtilities.isValidPathName(v)) {
				result=IsresourceBundle.getString("invalid_value_msg")+" "+element+": '"+v+"'";
				break;
			}
		}
		setValid(result==null);
		return result;
	}
	
	public NewProjectPreferencePage() {
	}
	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// All field editors and panels read from this store, so it has to be set before
		// createContents builds them.
		this.setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	/*
	 * @see PreferencePage#performOk()
	 */
	public boolean performOk() {
        // Each store call writes the editor's current text to its own preference key; the two
        // screen fields are stored only if they were created.
        sourceDir.store();
       	htmlDir.store();
        fdslCopyDir.store();
        screenCopyDir.store();
        outDir.store();
        copyDir.store();
        if(screenPainterPluginLoaded) {
	        screenDir.store();
	        fileLayoutDir.store();
        }
        resourceDir.store();
        listDir.store();
        logsDir.store();
        errsDir.store();
        dataDir.store();
        getPreferenceStore().setValue("veltera.newproject.ispropsfile",velteraPropTxt.getText());
        getPreferenceStore().setValue("veltera.newproject.runtimesysprops",sysProps.getText());
        // After the fields, the free-text values, the options panel, the EasyDB panel and the
        // classpath are saved, and the base implementation's result is returned.
        panel.performOk(null,false);
		edbSettings.performOk(null);
		ClasspathItem.setClasspath("veltera.newproject.classpath",cpPanel.getClasspath());
		return super.performOk();
	}
	/*
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
	    // Every field is reset to the store's default for its key, the two text boxes to their
	    // default strings and both panels to their own defaults.
	    sourceDir.loadDefault();
       	htmlDir.loadDefault();
	    fdslCopyDir.loadDefault();
	    screenCopyDir.loadDefault();
        outDir.loadDefault();
        copyDir.loadDefault();
        if(screenPainterPluginLoaded) {
		    screenDir.loadDefault();
		    fileLayoutDir.loadDefault();
        }
	    resourceDir.loadDefault();
        listDir.loadDefault();
        logsDir.loadDefault();
        errsDir.loadDefault();
        dataDir.loadDefault();
        velteraPropTxt.setText(getPreferenceStore().getDefaultString("veltera.newproject.ispropsfile"));
        sysProps.setText(getPreferenceStore().getDefaultString("veltera.newproject.runtimesysprops"));
        if(panel!=null)
        	panel.performDefaults(); 
        edbSettings.performDefaults();
        // The classpath is reset to an empty list rather than to a stored default.
        cpPanel.setClasspath(new ClasspathItem[0]);
	}

	/**
	 * Field editor that remembers its parent composite, needed to look up its label for sizing,
	 * and whose state check also validates every folder field on the page.
	 */
	private  class  MyStringFieldEditor extends StringFieldEditor {
        private Composite parentCmp;
        MyStringFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
            parentCmp=parent;
        }
        
        @Override
        protected boolean checkState() {
			// The base check runs first and its failure is returned as is; only if it passes is
			// the whole page validated, so an edit in one field can show the error for a different
			// field.
			boolean b=super.checkState();
			if(!b)
				return b;
			String error=validatePage();
			setErrorMessage(error);
			b=error==null;
			if(b) clearErrorMessage(); else showErrorMessage();
        	return b;
		}
        
        /**
         * Exposed as public so the page and its listeners can read the live text of each field.
         */
        public Text getTextControl() {
        	return super.getTextControl();
        }
    }

}
