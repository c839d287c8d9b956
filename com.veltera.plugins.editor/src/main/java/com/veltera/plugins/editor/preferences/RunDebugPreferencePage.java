/*
 * Builds the run/debug preference page and keeps its widgets in step with the plugin preference
 * store. createContents reads the stored values into radio buttons, two field editors, a checkable
 * tree item and text fields, and it connects modify and selection listeners to validatePage.
 * validatePage takes the first failing rule from findPageError, shows it as the page error and
 * sets the page's validity. findPageError also refreshes appFlags from the tree item. performOk
 * writes the widget values back to the store, and performDefaults loads the defaults with the
 * detail-field listener muted, then validates once.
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
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * The run/debug preference page.
 */
public class RunDebugPreferencePage extends PreferencePage	implements IWorkbenchPreferencePage {
	/**
	 * The choice is stored as "0", "1" or "2" under veltera.switchback.ispersp (see labelValues
	 * below).
	 */
	private RadioGroupFieldEditor switchBackPerspEditor;
	/**
	 * Both radio buttons share groupDebug, so only one can be selected; only the external button's
	 * state is stored, as the boolean veltera.useextdebug.
	 */
	private Button useExternalDebugBtn; 
	private Button useStandardDebugBtn;
	/**
	 * Bit 0 is set when the velteRa item in the run/debug-as tree is checked. findPageError
	 * recomputes it, so after any validation it is 0 or 1.
	 */
	private int appFlags;
	/**
	 * The only item in the run/debug-as tree; findPageError rejects the page while it is
	 * unchecked.
	 */
	private TreeItem velteraItem;
	/**
	 * The five detail-view limits are loaded from and saved to the store as raw text, each under
	 * its own key, and findPageError parses each as an int.
	 */
	private Text maxHexDumpLengthTxt;
	private Text hexDumpStartTxt;
	private Text maxArrayLengthTxt;
	private Text arrayStartTxt;
	private Text maxTextLengthTxt;
	private BooleanFieldEditor warnDebugInfoEditor;
	/**
	 * A random port is stored as 0; otherwise the text of jettyPortTxt is stored.
	 */
	private Button useRandomPortBtn;
	private Button usePortBtn;
	private Text jettyPortTxt;
	/**
	 * Read only by the shared listener ml of the five detail fields; jettyPortTxt's listener
	 * ignores it.
	 */
	private boolean modifyListenerEnabled = true;

	/* (non-Javadoc)
	 * From PreferencePage
	 */
	protected Control createContents(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		main.setLayout(layout);
		// The cast requires a workbench preference container; the link opens the platform
		// launching page inside that same container.
		IWorkbenchPreferenceContainer container = (IWorkbenchPreferenceContainer)getContainer();
		PluginUtilities.addPreferenceLink(
			main, 
			container,
			IsresourceBundle.getString("rundebug_lnk"),
			"org.eclipse.debug.ui.LaunchingPreferencePage");
		Group groupDebug = new Group(main, SWT.NONE);
		groupDebug.setLayout(new GridLayout());
		boolean useExtDebug = VelteraEditorPlugin.getBooleanFromStore("veltera.useextdebug");
		useStandardDebugBtn = new Button(groupDebug, SWT.RADIO);
		useStandardDebugBtn.setText(IsresourceBundle.getString("use_standard_debugger_lbl"));
		useExternalDebugBtn = new Button(groupDebug, SWT.RADIO);
		useExternalDebugBtn.setText(IsresourceBundle.getString("use_external_debugger_lbl"));
		if (useExtDebug) useExternalDebugBtn.setSelection(true);
		else useStandardDebugBtn.setSelection(true);
		Composite composite = new Composite(main, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		//switch back perspective
		String[][] labelValues = new String[3][2];
		labelValues[0][0] = IsresourceBundle.getString("yes_lbl");
		labelValues[0][1] = Integer.toString(0);
		labelValues[1][0] = IsresourceBundle.getString("no_lbl");
		labelValues[1][1] = Integer.toString(1);
		labelValues[2][0] = IsresourceBundle.getString("prompt_lbl");
		labelValues[2][1] = Integer.toString(2);
		// Three columns lay the Yes/No/Prompt choices side by side, and the final true draws them
		// inside a group; the stored values are the strings 0, 1 and 2.
		switchBackPerspEditor =	new RadioGroupFieldEditor(
			"veltera.switchback.ispersp", 
			IsresourceBundle.getString("switch_back_lbl"), 3, 
			labelValues, composite, true);
		// Field editors made by hand must be attached to the page and store and loaded explicitly;
		// performOk and performDefaults likewise call store and loadDefault on them.
		switchBackPerspEditor.setPage(this);
		switchBackPerspEditor.setPreferenceStore(getPreferenceStore());
		switchBackPerspEditor.load();
		//warning if debug info not found
		warnDebugInfoEditor = new BooleanFieldEditor(
			"veltera.debug.warndebuginfonotfound", 
			IsresourceBundle.getString("warning_debug_info_not_found_lbl"), 
			SWT.NONE, main);
		warnDebugInfoEditor.setPage(this);
		warnDebugInfoEditor.setPreferenceStore(getPreferenceStore());
		warnDebugInfoEditor.load();
		// Parsed from the stored string; updateItems checks the tree item only when bit 0 is set,
		// e.g. 1 or 3 check it, while 0 or 2 leave it as is.
		appFlags = Integer.parseInt(VelteraEditorPlugin.getStringFromStore("veltera.rundebugas"));
		//run as application tree
		Group group1 = new Group(main, SWT.NONE);
		group1.setText(IsresourceBundle.getString("run_debug_as_lbl"));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 80;
		group1.setLayoutData(gridData);
		group1.setLayout(new GridLayout());
		Tree configTree = new Tree(group1, SWT.BORDER | SWT.CHECK);
		gridData = new GridData(GridData.FILL_BOTH);
		configTree.setLayoutData(gridData);
        velteraItem = new TreeItem(configTree, SWT.NONE);
		velteraItem.setText(IsresourceBundle.getString("veltera.application.name"));		
		velteraItem.setImage(VelteraEditorPlugin
				.getDefault().getImageProvider().getImage("/veltera16x16.png"));
		//Jetty port
		Group groupJettyPort = new Group(main, SWT.NONE);
		groupJettyPort.setText(IsresourceBundle.getString("jetty_port_lbl"));
		layout = new GridLayout();
		layout.numColumns = 2;
		groupJettyPort.setLayout(layout);
		useRandomPortBtn = new Button(groupJettyPort, SWT.RADIO);
		useRandomPortBtn.setText(IsresourceBundle.getString("use_random_port_lbl"));
		GridData btnData = new GridData();
		btnData.horizontalSpan = 2;
		useRandomPortBtn.setLayoutData(btnData);
		usePortBtn = new Button(groupJettyPort, SWT.RADIO);
		usePortBtn.setText(IsresourceBundle.getString("use_port_lbl"));
		jettyPortTxt = new Text(groupJettyPort, SWT.RIGHT | SWT.BORDER);
		GridData txtData2 = new GridData();
		txtData2.widthHint = 50;
		jettyPortTxt.setLayoutData(txtData2);
		// A stored port of 0 selects the random option and leaves the box empty and disabled; any
		// other value selects the explicit port and shows it, e.g. 8080.
		int jettyPort = VelteraEditorPlugin.getIntFromStore("veltera.jetty.port");
		if (jettyPort == 0) {
			useRandomPortBtn.setSelection(true);
			jettyPortTxt.setEnabled(false);
		} else {
			usePortBtn.setSelection(true);
			jettyPortTxt.setEnabled(true);
			jettyPortTxt.setText(Integer.toString(jettyPort));
		}
		// SWT sends a selection event to a radio button when it is deselected as well, so this
		// listener also runs when usePortBtn is chosen and enables the box just for the explicit
		// port.
		useRandomPortBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			jettyPortTxt.setEnabled(!useRandomPortBtn.getSelection());
			validatePage();
		}));
		// Port edits validate every time, unlike the detail fields, whose listener checks
		// modifyListenerEnabled.
		jettyPortTxt.addModifyListener(e -> validatePage());
		Group groupDetailsViewSettings = new Group(main, SWT.NONE);
		groupDetailsViewSettings.setText(IsresourceBundle.getString("details_view_settings_lbl"));
		layout = new GridLayout();
		layout.numColumns = 2;
		groupDetailsViewSettings.setLayout(layout);
		ModifyListener ml = e -> {
			if (modifyListenerEnabled) {
				validatePage();
			}
		};
		//maximum hex dump length
		maxHexDumpLengthTxt = createTextField(
			"veltera.debug.maxhexdumplength", ml, 
			IsresourceBundle.getString("max_hex_dump_len_lbl") + ":", groupDetailsViewSettings);
		//hex dump start offset
		hexDumpStartTxt = createTextField(
			"veltera.debug.hexdumpstartoffset", ml, 
			IsresourceBundle.getString("hex_dump_start_offs_lbl") + ":", groupDetailsViewSettings);
		//maximum array length
		maxArrayLengthTxt = createTextField(
			"veltera.debug.maxarraylength", ml, 
			IsresourceBundle.getString("max_array_len_lbl") + ":", groupDetailsViewSettings);
		//array start offset
		arrayStartTxt = createTextField(
			"veltera.debug.startarrayindex", ml, 
			IsresourceBundle.getString("array_start_offs_lbl") + ":", groupDetailsViewSettings);
		//maximum text length
		maxTextLengthTxt = createTextField(
			"veltera.debug.maxtextlength", ml, 
			IsresourceBundle.getString("max_text_len_lbl") + ":", groupDetailsViewSettings);
        // Checks the tree item from appFlags; the listener added next revalidates whenever the
        // tree's check state or selection changes.
        updateItems();
        configTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> validatePage()));
		return main;
	}
	
	/**
	 * Adds one row to the two-column group: a label and a right-aligned box 50 pixels wide. The
	 * box gets the stored text before listener l is attached, so filling it runs no validation.
	 */
	private Text createTextField(String item, ModifyListener l, String label, Group group) {
		Label tmpLabel = new Label(group, SWT.NONE);
		tmpLabel.setText(label);
		Text tmpTxt = new Text(group, SWT.RIGHT | SWT.BORDER);
		GridData data = new GridData();
		data.widthHint = 50;
		tmpTxt.setLayoutData(data);
		String value = VelteraEditorPlugin.getStringFromStore(item);
		tmpTxt.setText(value);
		tmpTxt.addModifyListener(l);
		return tmpTxt;
	}
	
	/* (non-Javadoc)
	 * From IWorkbenchPreferencePage 
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Called by the workbench before createContents, which reads this store through
		// getPreferenceStore.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
	/**
	 * A null error clears the message and marks the page valid; updateApplyButton then makes the
	 * Apply button match that state.
	 */
	private void validatePage() {
		String err = findPageError();
		this.setErrorMessage(err);
		this.setValid(err==null);
		updateApplyButton();
	}
	
	private String findPageError() {
        // Reset before any early return, so appFlags mirrors the tree item whichever error is
        // found.
        appFlags = 0;
		if (velteraItem.getChecked()) appFlags++;
		// Checks run in a fixed order and the first failure is reported: port, tree item, then the
		// five detail fields from top to bottom.
		if (usePortBtn.getSelection()) {
			String port = jettyPortTxt.getText();
			if (port.length() == 0) return IsresourceBundle.getString("set_jetty_port_msg");
			try {
				int nport = Integer.parseInt(port);
				// Accepts 1 through 65535; e.g. 8080 passes, while 0 or 70000 fail, and text such
				// as 80a fails in parseInt with the same message.
				if (nport <= 0 || nport > 0xffff) {
					return IsresourceBundle.getString("set_jetty_port2_msg");
				}
			} catch (NumberFormatException ne) {
				return IsresourceBundle.getString("set_jetty_port2_msg");
			}
		}
        if (!velteraItem.getChecked()) {
        	return IsresourceBundle.getString("select_run_debug_as_app_msg");
        }
		String value;
		//maximum hex dump length
		value = maxHexDumpLengthTxt.getText();
		try {
			int length = Integer.parseInt(value);
			if (length <= 0) {
				return IsresourceBundle.getString("max_hex_dump_len_msg");
			} else if (length > 1024) {
				return IsresourceBundle.getString("max_hex_dump_len2_msg") + " " + 1024;
			}
		} catch (NumberFormatException e) {
			return IsresourceBundle.getString("max_hex_dump_len3_msg");
		}
		//hex dump start offset
		value = hexDumpStartTxt.getText();
		try {
			int length = Integer.parseInt(value);
			if (length <= 0) {
				return IsresourceBundle.getString("hex_dump_start_offs_msg");
			}
		} catch (NumberFormatException e) {
			return IsresourceBundle.getString("hex_dump_start_offs2_msg");
		}
		//maximum array length
		value = maxArrayLengthTxt.getText();
		try {
			int length = Integer.parseInt(value);
			if (length <= 0) {
				return IsresourceBundle.getString("max_array_len_msg");
			} else if (length > 100) {
				return IsresourceBundle.getString("max_array_len2_msg") + " " + 100;
			}
		} catch (NumberFormatException e) {
			return IsresourceBundle.getString("max_array_len3_msg");
		}
		//starting offset of an array
		value = arrayStartTxt.getText();
		try {
			int length = Integer.parseInt(value);
			if (length <= 0) {
				return IsresourceBundle.getString("array_start_offs_msg");
			}
		} catch (NumberFormatException e) {
			return IsresourceBundle.getString("array_start_offs2_msg");
		}
		//maximum text length
		value = maxTextLengthTxt.getText();
		try {
			int length = Integer.parseInt(value);
			if (length <= 0) {
				return IsresourceBundle.getString("max_text_len_msg");
			} else if (length > 2048) {
				return IsresourceBundle.getString("max_text_len2_msg") + " " + 2048;
			}
		} catch (NumberFormatException e) {
			return IsresourceBundle.getString("max_text_len3_msg");
		}
		//all fields are OK
		return null;
	}
	
	private void updateItems() {
        // Only ever checks the item; when bit 0 is clear, the current check state is left as it
        // is.
        if ((appFlags & 1) == 1) {
			velteraItem.setChecked(true);
		}
	}
	
	/**
	 * Performs special processing when this page's Apply button has been pressed.
	 * This method records the user's changes to the preference store.
	 */
	@Override
	public boolean performOk() {
		// The field editors write their own keys; the detail fields and the explicit port are
		// stored below as the raw text in their boxes.
		switchBackPerspEditor.store();
		warnDebugInfoEditor.store();
		IPreferenceStore pref = getPreferenceStore();
		// appFlags holds the result of the last findPageError run, or the loaded value if
		// validation has not run; 0 is never written, so the stored flags stay unchanged.
		if (appFlags > 0) {
			getPreferenceStore().setValue("veltera.rundebugas", appFlags);
		}
		pref.setValue("veltera.debug.maxhexdumplength", maxHexDumpLengthTxt.getText());
		pref.setValue("veltera.debug.hexdumpstartoffset", hexDumpStartTxt.getText());
		pref.setValue("veltera.debug.maxarraylength", maxArrayLengthTxt.getText());
		pref.setValue("veltera.debug.startarrayindex", arrayStartTxt.getText());
		pref.setValue("veltera.debug.maxtextlength", maxTextLengthTxt.getText());
		pref.setValue("veltera.useextdebug", useExternalDebugBtn.getSelection());
		// The random port is written as 0, the value createContents reads back as the random
		// choice.
		if (useRandomPortBtn.getSelection()) {
			pref.setValue("veltera.jetty.port", 0);
		} else {
			pref.setValue("veltera.jetty.port", jettyPortTxt.getText());
		}
		return super.performOk();
	}

	/**
	 * Sets the default values of the preferences.
	 */
	@Override
	protected void performDefaults() {
		// Only the widgets and appFlags change here; the store is written only in performOk.
		switchBackPerspEditor.loadDefault();
		warnDebugInfoEditor.loadDefault();
		appFlags = getPreferenceStore().getDefaultInt("veltera.rundebugas");
        updateItems();
        // Muting ml keeps the five setText calls below from each running validatePage.
        // jettyPortTxt's own listener is not muted, so clearing its text still validates.
        modifyListenerEnabled = false;
		IPreferenceStore pref = getPreferenceStore();
		useStandardDebugBtn.setSelection(true);
		useExternalDebugBtn.setSelection(false);
		maxHexDumpLengthTxt.setText(pref.getDefaultString("veltera.debug.maxhexdumplength"));
		hexDumpStartTxt.setText(pref.getDefaultString("veltera.debug.hexdumpstartoffset"));
		maxArrayLengthTxt.setText(pref.getDefaultString("veltera.debug.maxarraylength"));
		arrayStartTxt.setText(pref.getDefaultString("veltera.debug.startarrayindex"));
		maxTextLengthTxt.setText(pref.getDefaultString("veltera.debug.maxtextlength"));
		// These defaults are fixed in code and not read from the store: the standard debugger, and
		// a random port with an empty, disabled box.
		useRandomPortBtn.setSelection(true);
		usePortBtn.setSelection(false);
		jettyPortTxt.setEnabled(false);
		jettyPortTxt.setText("");
		validatePage();
		modifyListenerEnabled = true;
	}

}
