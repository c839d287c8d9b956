/*
 * Builds a preference page for the plug-in's javac settings, export prompting, property edit mode
 * and COBOL generation case and format, and lets it also serve as a wizard page. Each constructor
 * looks up an optional extension through VelteraAdaptable, whose hooks run at construction, at the
 * end of createContents, after store and after performDefaults. The compiler path and radio groups
 * use field editors bound to the page store, while the options text and two combos are copied by
 * hand under the same keys in createContents, store and performDefaults.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.VelteraAdaptable;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. It can also be shown as a page of a wizard.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class VelteraPreferencePage
		extends PreferencePage
		implements IWorkbenchPreferencePage, IWizardPage {
	
	/**
	 * Field editors persist their own keys; the plain Text and Combo widgets are read and written
	 * by hand.
	 */
	private FileFieldEditor javacCompilerEditor;
	private Text            javacCompOptTxt;
	private Combo           javacSourceCompOptCmb;
	private Combo           javacTargetCompOptCmb;
	private RadioGroupFieldEditor exportWithoutAskEditor;
	private RadioGroupFieldEditor editModeEditor;
	private RadioGroupFieldEditor genModeEditor;
	private RadioGroupFieldEditor sourceFormatEditor;

	/**
	 * Null when VelteraAdaptable has no adapter for MainPreferencePageExtension; every hook call
	 * below checks for that.
	 */
	private VelteraPreferencePageExtension prefPageExt;
	private IWizardPage prevPage;
	/**
	 * A null wizard means the page sits in the Preferences dialog rather than a wizard.
	 */
	private IWizard wizard;
	
	public VelteraPreferencePage() {
		super();
		init();
	}

	/**
	 * Hides the Restore Defaults and Apply buttons; the no-argument constructor keeps them.
	 */
	public VelteraPreferencePage(String title) {
		super(title);
		init();
		noDefaultAndApplyButton();
	}

	/**
	 * Runs from both constructors, so the extension's init hook sees the page before any controls
	 * exist.
	 */
	private void init() {
		prefPageExt = (VelteraPreferencePageExtension) VelteraAdaptable
				.getInstance().getAdapter(MainPreferencePageExtension.class);
		if (prefPageExt != null) {
			prefPageExt.init(this);
		}
	}
	
	/**
	 * Returns the scrolled wrapper when a wizard is set, else the plain composite; the same wizard
	 * test later guards setMinSize, since scrolled stays null without one.
	 */
	protected Control createContents(Composite parent) {
		ScrolledComposite scrolled;
		Composite contents;
		Composite control;
		if (wizard != null) {
			// must add a scrollBar to the parent
			// this is done when the page is created into 
			// the wizard workbench
			control = scrolled = new ScrolledComposite(parent, 
					SWT.VERTICAL | SWT.HORIZONTAL | SWT.BORDER
					);
			// With both expansions on, scroll bars appear only when the viewport is smaller than
			// the minimum size set at the end.
			scrolled.setExpandHorizontal(true);
			scrolled.setExpandVertical(true);
			contents = new Composite(scrolled, SWT.NONE);
			scrolled.setContent(contents);
		} else {
			scrolled = null;
			control = contents = new Composite(parent, SWT.NONE);
		}
		
		GridLayout parentLayout =new GridLayout();
		parentLayout.numColumns = 1;
		contents.setLayout(parentLayout);

		Label label = new Label(contents, SWT.NONE);
		label.setText(IsresourceBundle
				.getString("general_settings_lbl"));
		GridData gd = new GridData();
		gd.heightHint = 30;
		label.setLayoutData(gd);
		
		Group group = new Group(contents, SWT.NONE);
		group.setText(IsresourceBundle
				.getString("java_compiler_lbl"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		group.setLayout(gridLayout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The true argument requires an absolute path; the group's three columns hold the editor's
		// label, text field and Browse button.
		javacCompilerEditor = 
			new FileFieldEditor("veltera.compiler.javac",
					IsresourceBundle
					.getString("executable_lbl"), true, group);
		javacCompilerEditor.setPage(this);
		// The store must be set before load, which copies the current value into the text field.
		javacCompilerEditor.setPreferenceStore(getPreferenceStore());
		javacCompilerEditor.load();
		label = new Label(group, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.heightHint = 20;
		gd.horizontalIndent = 30;
		label.setLayoutData(gd);
		// Any OS other than linux gets the win32 example text.
		label.setText(Platform.getOS().equals("linux") ?
				IsresourceBundle.getString("eg_javac_compiler_linux_lbl")
				:
				IsresourceBundle.getString("eg_javac_compiler_win32_lbl"));
		
		Group optGroup = new Group(group, SWT.NONE);
		gridLayout = new GridLayout();
		// Five columns fit the options text, the -source label and combo, and the -target label
		// and combo in one row.
		gridLayout.numColumns = 5;
		optGroup.setLayout(gridLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		optGroup.setLayoutData(gd);
		optGroup.setText(IsresourceBundle.getString("opt_lbl"));
		Composite c = optGroup;
		javacCompOptTxt = new Text(c, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		javacCompOptTxt.setLayoutData(gd);
		label = new Label(c, SWT.NONE);
		label.setText("-source");
		javacSourceCompOptCmb = new Combo(c, SWT.READ_ONLY | SWT.BORDER);
		// The empty first item lets the key be stored as an empty string.
		javacSourceCompOptCmb.setItems(new String[] {"", "1.8", "11", "17"});
		label = new Label(c, SWT.NONE);
		label.setText("-target");
		javacTargetCompOptCmb = new Combo(c, SWT.READ_ONLY | SWT.BORDER);
		javacTargetCompOptCmb.setItems(new String[] {"", "1.8", "11", "17"});
		
		// SWT ignores setText on a read-only combo when the string is not one of its items, so a
		// stored value such as "9" leaves the combo blank.
		javacCompOptTxt.setText(getPreferenceStore()
				.getString("veltera.compiler.javac.options"));
		javacSourceCompOptCmb.setText(getPreferenceStore()
						.getString("veltera.compiler.javac.source.option"));
		javacTargetCompOptCmb.setText(getPreferenceStore()
						.getString("veltera.compiler.javac.target.option"));
		
		fillArea(10, 1, contents);

		group = new Group(contents, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		group.setLayout(gridLayout);
		group.setText(IsresourceBundle
				.getString("misc_lbl"));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The link opens the workbench Local History page and spans both columns of the misc
		// group.
		Composite miscLnk = PluginUtilities.addPreferenceLink(
				group,
				(IWorkbenchPreferenceContainer)getContainer(),
				IsresourceBundle
					.getString("localhistory_lnk"), 
				"org.eclipse.ui.preferencePages.FileStates");
		gd = new GridData();
		gd.horizontalSpan = 2;
		miscLnk.setLayoutData(gd);
		
		Composite radioGroup = new Composite(group, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		radioGroup.setLayout(gridLayout);
		// Each row is {label, stored value}: the always label stores "0", prompt stores "1".
		String[][] labelsAndValues = new String[][] {
				{ IsresourceBundle.getString("always_lbl"), 
					Integer.toString(0) },
				{ IsresourceBundle.getString("prompt_lbl"), 
					Integer.toString(1) } 
				};
		// Arguments 2 and true lay the two buttons in two columns inside a titled group box.
		exportWithoutAskEditor = new RadioGroupFieldEditor(
				"veltera.export.dontask",
				IsresourceBundle
					.getString("continue_export_se_lbl"),
				2, labelsAndValues,
				radioGroup, true);
		exportWithoutAskEditor.setPage(this);
		exportWithoutAskEditor.setPreferenceStore(getPreferenceStore());
		exportWithoutAskEditor.load();
		
		Composite radioGroup2 = new Composite(group, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		radioGroup2.setLayout(gridLayout);
		
		// Double click stores "2", not "1", so readers of this key see 0 or 2.
		String[][] labelsAndValues2 = new String[][] {
				{ IsresourceBundle.getString("single_click_lbl"), 
					Integer.toString(0) },
				{ IsresourceBundle.getString("double_click_lbl"), 
					Integer.toString(2) } 
				};
		
		editModeEditor = new RadioGroupFieldEditor(
				"veltera.propertyEditMode",
				IsresourceBundle
					.getString("property_edit_mode_lbl"),
				2, labelsAndValues2,
				radioGroup2, true);
				
		editModeEditor.setPage(this);
		editModeEditor.setPreferenceStore(getPreferenceStore());
		editModeEditor.load();

		Group genGroup = new Group(group, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		genGroup.setLayout(gridLayout);
		genGroup.setText(IsresourceBundle
				.getString("cobol_gen_lbl"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		genGroup.setLayoutData(gd);

		radioGroup = new Composite(genGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		radioGroup.setLayout(gridLayout);
		// Default, lower and upper case store "0", "1" and "2", laid out in three columns.
		labelsAndValues = new String[][] {
				{ IsresourceBundle.getString("default_lbl"), 
					Integer.toString(0)},
				{ IsresourceBundle.getString("lowerCaseAction.label"), 
					Integer.toString(1) },
				{ IsresourceBundle.getString("upperCaseAction.label"), 
					Integer.toString(2) }
				};
		genModeEditor = new RadioGroupFieldEditor(
				"veltera.cobolgen.mode",
				IsresourceBundle
					.getString("case_lbl"),
				3, labelsAndValues, 
				radioGroup, true);
		genModeEditor.setPage(this);
		genModeEditor.setPreferenceStore(getPreferenceStore());
		genModeEditor.load();
		
		radioGroup = new Composite(genGroup, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		radioGroup.setLayout(gridLayout);
		// Format values start at 1: ANSI stores "1", Terminal "2".
		labelsAndValues = new String[][] {
				{ "ANSI", Integer.toString(1) },
				{ "Terminal", Integer.toString(2) }
				};
		sourceFormatEditor = new RadioGroupFieldEditor(
				"veltera.cobolgen.format",
				IsresourceBundle
					.getString("src_format_lbl"),
				2, labelsAndValues, 
				radioGroup, true);
		sourceFormatEditor.setPage(this);
		sourceFormatEditor.setPreferenceStore(getPreferenceStore());
		sourceFormatEditor.load();
		// The extension receives the misc group, so its controls follow the built-in editors
		// there.
		if (prefPageExt != null) {
			prefPageExt.createContents(group);
		}
		// Computed after every child, extension included, so the scroll range covers the whole
		// page.
		if (wizard != null) {
			scrolled.setMinSize(contents.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		return control;
	}
	
	/**
	 * Adds an empty label as a vertical spacer of the given pixel height across colSpan columns.
	 */
	private void fillArea(int height, int colSpan, Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		GridData gd = new GridData(SWT.DEFAULT, height);
		gd.horizontalSpan = colSpan;
		l.setLayoutData(gd);
	}

	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Every editor and widget in createContents reads this plug-in store through
		// getPreferenceStore.
		setPreferenceStore(VelteraEditorPlugin
				.getDefault()
				.getPreferenceStore());
	}

	/**
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	@Override	
	public boolean performOk() {
		// The compiler path is accepted only if getJavacVersion yields a version; an IOException
		// is swallowed and treated as no version.
		String javacFileName = javacCompilerEditor.getStringValue();
		String javacVersionNumber = null;
		try {
			javacVersionNumber = VelteraEditorPlugin.getJavacVersion(javacFileName);
		} catch (IOException e) {
		}
		// Returning false keeps the page open with nothing stored; for example an IOException
		// leaves the version null, so only an error is logged.
		if (javacVersionNumber == null || javacVersionNumber.length() == 0) {
			PluginUtilities.logError("Invalid javac compiler value");
			return false;
		}
		// The version is handed to the plug-in before any setting is written.
		VelteraEditorPlugin.getDefault().setJavacVersion(javacVersionNumber);
		store();
		return super.performOk();
	}

	
	/**
	 * Writes each editor and widget under the keys createContents read, then lets the extension
	 * save its own values last.
	 */
	public void store() {
		IPreferenceStore store = getPreferenceStore();
		
		exportWithoutAskEditor.store();

		editModeEditor.store();

		javacCompilerEditor.store();
		
		store.setValue(
				"veltera.compiler.javac.options", javacCompOptTxt.getText());

		store.setValue(
				"veltera.compiler.javac.source.option", 
				javacSourceCompOptCmb.getText());
		
		store.setValue(
				"veltera.compiler.javac.target.option", 
				javacTargetCompOptCmb.getText());
		
		genModeEditor.store();

		sourceFormatEditor.store();
		if (prefPageExt != null) {
			prefPageExt.performOk();
		}
	}
	
	/**
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		IPreferenceStore store = getPreferenceStore();

		// Mirrors store: widgets show the store defaults, but nothing is written until store runs.
		exportWithoutAskEditor.loadDefault();

		editModeEditor.loadDefault();

		javacCompilerEditor.loadDefault();
		javacCompOptTxt.setText(
				store.getDefaultString("veltera.compiler.javac.options"));
		javacSourceCompOptCmb.setText(
				store.getDefaultString(
						"veltera.compiler.javac.source.option"));
		javacTargetCompOptCmb.setText(
				store.getDefaultString(
						"veltera.compiler.javac.target.option"));
		
		genModeEditor.loadDefault();

		sourceFormatEditor.loadDefault();
		if (prefPageExt != null) {
			prefPageExt.performDefaults();
		}
	}

	/**
	 * Because isPageComplete is always true, this is true only inside a wizard that reports a page
	 * after this one.
	 */
	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	public String getName() {
		return "VelteraPreferencePage";
	}

	/**
	 * Outside a wizard there is no next page; otherwise the wizard decides the order.
	 */
	public IWizardPage getNextPage() {
		if (wizard == null) {
			return null;
		}
		return wizard.getNextPage(this);
	}

	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	public IWizard getWizard() {
		return wizard;
	}

	public boolean isPageComplete() {
		// we always should have valid values
		return true;
	}

	public void setPreviousPage(IWizardPage page) {
		prevPage = page;
	}

	/**
	 * Also switches getNextPage from always returning null to asking this wizard.
	 */
	public void setWizard(IWizard newWizard) {
		this.wizard = newWizard;
	}
}
