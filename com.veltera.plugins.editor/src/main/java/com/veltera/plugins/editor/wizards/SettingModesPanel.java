package com.veltera.plugins.editor.wizards;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.dialogs.ExternalPreProcessorConfigurationDialog;
import com.veltera.plugins.editor.dialogs.RemoteCompilerConfigurationDialog;
import com.veltera.plugins.editor.preferences.PreferencesUtil;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.SettingMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Edits the setting modes of a project, a file, a remote server or, with a preference store, the
 * settings given to new projects: the compiler options of each compiler mode, with its external
 * preprocessor and remote compiler, and the list of compiler and runtime modes. The mode "All"
 * edits every compiler mode at once. Edits are kept here until setOptionsAsPersistent writes them.
 * Flags are kept as the "___veltera.option.true" or "___veltera.option.false" markers, and
 * options with a value keep their text.
 */
public class SettingModesPanel extends Composite implements IPropertyChangeListener {

	/**
	 * The kind of file system entry an option value names.
	 */
	public enum OptionType {
		FOLDER,
		FILE
	}

	/**
	 * Folder names of the new-project settings and the option that holds each of them; -sp= holds
	 * the copy folders in its path list.
	 */
	private static final Map<String, String> FOLDER_OPTIONS = new HashMap<String, String>();
	static {
		FOLDER_OPTIONS.put("veltera.newproject._copydir", "-sp=");
		FOLDER_OPTIONS.put("veltera.newproject.copydir", "-sp=");
		FOLDER_OPTIONS.put("veltera.newproject.fdsldir", "-sp=");
		FOLDER_OPTIONS.put("veltera.newproject.errsdir", "-eo=");
		FOLDER_OPTIONS.put("veltera.newproject.listdir", "-lo=");
		FOLDER_OPTIONS.put("veltera.newproject.outdir", "-od=");
	}

	private static final String[] PREPROC_KEYS = { VelteraEditorPlugin.PREPROC_ENABLED_KEY,
			VelteraEditorPlugin.PREPROC_PRG_KEY, VelteraEditorPlugin.PREPROC_ENVIR_KEY };
	private static final String[] REMOTECOMP_KEYS = { VelteraEditorPlugin.REMOTECOMP_ENABLED_KEY,
			VelteraEditorPlugin.REMOTECOMP_HOST_KEY, VelteraEditorPlugin.REMOTECOMP_PORT_KEY,
			VelteraEditorPlugin.REMOTECOMP_PPLIST_KEY, VelteraEditorPlugin.REMOTECOMP_GENCLASS_KEY,
			VelteraEditorPlugin.REMOTECOMP_GENERR_KEY, VelteraEditorPlugin.REMOTECOMP_GENLIST_KEY };
	/**
	 * Run settings a new project takes from the preferences; the numbered environment variables
	 * are not among them.
	 */
	private static final String[] RUNTIME_KEYS = { VelteraEditorPlugin.PROGRAM_ARGUMENTS_KEY,
			VelteraEditorPlugin.PROGRAM_SYSTEM_PROPERTIES_KEY, VelteraEditorPlugin.PROGRAM_LAF_OPTION_KEY,
			VelteraEditorPlugin.PROGRAM_CONFIGURATION_FILE_KEY, VelteraEditorPlugin.PROGRAM_CONFIGURATION_FILE_REMOTE_KEY,
			VelteraEditorPlugin.PROGRAM_UTILITY_OPTION_KEY, VelteraEditorPlugin.PROGRAM_CLASSPATH_KEY,
			VelteraEditorPlugin.PROGRAM_APPEND_ENV_KEY, VelteraEditorPlugin.PROGRAM_WORKDIR_KEY };

	/** IResource, RemoteServer, or null for the new-project settings. */
	private Object res;
	private IProject prj;
	private IPreferenceStore store;
	private ICompiler compiler;
	private PreferencePage page;
	private boolean restoredDefaults;
	private boolean editable;
	/** Modes can be added and removed only for a project or a remote server. */
	private boolean modesEditable;

	/** Compiler mode name to its values, by key; a missing key is a value never set. */
	private Map<String, Map<String, String>> modes = new LinkedHashMap<String, Map<String, String>>();
	private List<String> runtimeModes = new ArrayList<String>();
	/** Modes added here, mapped to the mode they copy (null for none), and modes removed here. */
	private Map<String, String> addedModes = new LinkedHashMap<String, String>();
	private Map<String, String> addedRuntimeModes = new LinkedHashMap<String, String>();
	private List<String> removedModes = new ArrayList<String>();
	private List<String> removedRuntimeModes = new ArrayList<String>();
	private List<String> optionKeys = new ArrayList<String>();

	private Combo modeCmb, runtimeModeCmb;
	private Button addModeBtn, removeModeBtn, addRuntimeModeBtn, removeRuntimeModeBtn;
	private Table optionsTbl;
	private Button preprocBtn, preprocCfgBtn, rcBtn, rcCfgBtn;

	/**
	 * With a store the panel edits the new-project settings in it. With neither a store nor a
	 * resource it shows the new-project settings of the preferences and writes them to the
	 * resource later given to setOptionsAsPersistent, e.g. a project just created.
	 */
	public SettingModesPanel(Composite parent, Object res, IProject prj, boolean isProject,
			IPreferenceStore store, ICompiler compiler) {
		super(parent, SWT.NONE);
		this.res = res;
		this.prj = prj;
		this.store = store;
		this.compiler = compiler;
		// A remote server is edited only while it allows it.
		editable = !(res instanceof RemoteServer) || ((RemoteServer) res).isModifiable();
		modesEditable = (isProject && res != null) || res instanceof RemoteServer;
		for (Enumeration<?> e = compiler.getAllOptionKeys(true); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// The server does not hold the project's folder options.
			if (!(res instanceof RemoteServer && RemoteServer.excludedServerOptions.contains(key))) {
				optionKeys.add(key);
			}
		}
		loadValues(false);

		setLayoutData(new GridData(GridData.FILL_BOTH));
		setLayout(new GridLayout());
		Group modeGrp = new Group(this, SWT.NONE);
		modeGrp.setText("Compiler mode");
		modeGrp.setLayoutData(new GridData(GridData.FILL_BOTH));
		modeGrp.setLayout(new GridLayout(3, false));
		modeCmb = new Combo(modeGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
		modeCmb.add(SettingMode.ALL_MODE);
		for (String m : modes.keySet()) {
			modeCmb.add(m);
		}
		modeCmb.select(0);
		modeCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> fillOptions()));
		if (modesEditable) {
			addModeBtn = new Button(modeGrp, SWT.PUSH);
			addModeBtn.setText(IsresourceBundle.getString("add_lbl"));
			addModeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addMode(false)));
			removeModeBtn = new Button(modeGrp, SWT.PUSH);
			removeModeBtn.setText(IsresourceBundle.getString("remove_lbl"));
			removeModeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> removeMode(false)));
		}

		Label l = new Label(modeGrp, SWT.NONE);
		l.setText(IsresourceBundle.getString("comp_opt_lbl") + ":");
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		optionsTbl = new Table(modeGrp, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.SINGLE);
		optionsTbl.setHeaderVisible(true);
		TableColumn tc = new TableColumn(optionsTbl, SWT.NONE);
		tc.setText(IsresourceBundle.getString("opt_lbl"));
		tc.setWidth(150);
		tc = new TableColumn(optionsTbl, SWT.NONE);
		tc.setText(IsresourceBundle.getString("value_lbl"));
		tc.setWidth(300);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.heightHint = 250;
		optionsTbl.setLayoutData(gd);
		optionsTbl.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				optionChecked((TableItem) e.item);
			}
		});
		// Double-clicking a set option with a value edits the value.
		optionsTbl.addListener(SWT.DefaultSelection, e -> {
			TableItem item = (TableItem) e.item;
			if (editable && item.getChecked() && compiler.optionHasValue(item.getText(0))) {
				String value = askValue(item.getText(0), item.getText(1));
				if (value != null) {
					setValue(item.getText(0), value);
					fillOptions();
				}
			}
		});

		// A server compiles remotely itself, so it has neither an external preprocessor nor a
		// remote compiler switch. The builder uses the remote compiler only without a
		// preprocessor, so the two switches exclude each other.
		if (!(res instanceof RemoteServer)) {
			preprocBtn = new Button(modeGrp, SWT.CHECK);
			preprocBtn.setText(IsresourceBundle.getString("use_ext_pp_lbl"));
			preprocBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			preprocBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				setFlag(VelteraEditorPlugin.PREPROC_ENABLED_KEY, preprocBtn.getSelection());
				if (preprocBtn.getSelection()) {
					setFlag(VelteraEditorPlugin.REMOTECOMP_ENABLED_KEY, false);
				}
				fillOptions();
			}));
			preprocCfgBtn = new Button(modeGrp, SWT.PUSH);
			preprocCfgBtn.setText(IsresourceBundle.getString("configure_lbl"));
			preprocCfgBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> configurePreprocessor()));
			rcBtn = new Button(modeGrp, SWT.CHECK);
			rcBtn.setText(IsresourceBundle.getString("use_rc_lbl"));
			rcBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			rcBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				setFlag(VelteraEditorPlugin.REMOTECOMP_ENABLED_KEY, rcBtn.getSelection());
				if (rcBtn.getSelection()) {
					setFlag(VelteraEditorPlugin.PREPROC_ENABLED_KEY, false);
				}
				fillOptions();
			}));
		} else {
			new Label(modeGrp, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		rcCfgBtn = new Button(modeGrp, SWT.PUSH);
		rcCfgBtn.setText(IsresourceBundle.getString("configure_lbl"));
		rcCfgBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> configureRemoteCompiler()));

		if (modesEditable) {
			Group runtimeGrp = new Group(this, SWT.NONE);
			runtimeGrp.setText("Runtime mode");
			runtimeGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			runtimeGrp.setLayout(new GridLayout(3, false));
			runtimeModeCmb = new Combo(runtimeGrp, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (String m : runtimeModes) {
				runtimeModeCmb.add(m);
			}
			runtimeModeCmb.select(0);
			runtimeModeCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateEnablement()));
			addRuntimeModeBtn = new Button(runtimeGrp, SWT.PUSH);
			addRuntimeModeBtn.setText(IsresourceBundle.getString("add_lbl"));
			addRuntimeModeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addMode(true)));
			removeRuntimeModeBtn = new Button(runtimeGrp, SWT.PUSH);
			removeRuntimeModeBtn.setText(IsresourceBundle.getString("remove_lbl"));
			removeRuntimeModeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> removeMode(true)));
		}
		fillOptions();

		// Folder names edited on the project settings page reach the options through this
		// listener.
		PreferencesUtil.getInstance().addPropertyChangeListener(this);
		addDisposeListener(e -> PreferencesUtil.getInstance().removePropertyChangeListener(this));
	}

	private static boolean isSet(String value) {
		return value != null && value.length() > 0 && !value.equals("___veltera.option.false");
	}

	/**
	 * Unset values are the same whatever marker they carry.
	 */
	private static boolean same(String a, String b) {
		return isSet(a) == isSet(b) && (!isSet(a) || a.equals(b));
	}

	private boolean isStoreScope() {
		return res == null;
	}

	/**
	 * The new-project settings come from the given store, else from the plugin preferences. A
	 * file shows its own value, else its project's.
	 */
	private void loadValues(boolean defaults) {
		Map<String, Map<String, String>> loaded = new LinkedHashMap<String, Map<String, String>>();
		List<String> modeNames = new ArrayList<String>();
		if (isStoreScope()) {
			modeNames.add(SettingMode.RELEASE_MODE);
			modeNames.add(SettingMode.DEBUG_MODE);
		} else if (!defaults) {
			// A file has its project's modes.
			Object scope = res instanceof IFile ? prj : res;
			String[] names = PluginUtilities.getSettingModes(scope, false);
			for (int i = 0; names != null && i < names.length; i++) {
				if (!names[i].equals(SettingMode.DEFAULT_MODE)) {
					modeNames.add(names[i]);
				}
			}
			names = PluginUtilities.getSettingModes(scope, true);
			for (int i = 0; names != null && i < names.length; i++) {
				runtimeModes.add(names[i]);
			}
		} else {
			modeNames.addAll(modes.keySet());
		}
		IPreferenceStore prefs = store != null ? store : VelteraEditorPlugin.getDefault().getPreferenceStore();
		for (String m : modeNames) {
			Map<String, String> values = new HashMap<String, String>();
			for (String key : getKeys()) {
				String value;
				if (isStoreScope() || (defaults && !(res instanceof IFile) && !(res instanceof RemoteServer))) {
					String k = "veltera.newproject." + m + "." + key;
					value = defaults && store != null ? prefs.getDefaultString(k) : PluginUtilities.getStringValue(k, prefs);
				} else {
					value = PluginUtilities.getPersistentProperty(defaults && res instanceof IFile ? prj : res, m, false, key);
					if (value == null && res instanceof IFile) {
						value = PluginUtilities.getPersistentProperty(prj, m, false, key);
					}
				}
				if (value != null) {
					values.put(key, value);
				}
			}
			loaded.put(m, values);
		}
		modes = loaded;
	}

	private List<String> getKeys() {
		List<String> keys = new ArrayList<String>(optionKeys);
		for (String k : PREPROC_KEYS) {
			keys.add(k);
		}
		for (String k : REMOTECOMP_KEYS) {
			keys.add(k);
		}
		return keys;
	}

	/**
	 * In the mode "All" a value shows only when every compiler mode has it.
	 */
	private String getValue(String key) {
		String value = null;
		boolean first = true;
		for (Map.Entry<String, Map<String, String>> e : modes.entrySet()) {
			if (SettingMode.ALL_MODE.equals(modeCmb.getText()) || e.getKey().equals(modeCmb.getText())) {
				String v = e.getValue().get(key);
				if (first) {
					value = v;
					first = false;
				} else if (v == null ? value != null : !v.equals(value)) {
					return null;
				}
			}
		}
		return value;
	}

	private void setValue(String key, String value) {
		setCompilerOptionValue(modeCmb.getText(), key, value);
	}

	private void setFlag(String key, boolean on) {
		setValue(key, on ? "___veltera.option.true" : "___veltera.option.false");
	}

	/**
	 * Sets a value in one compiler mode, or in every one with the mode "All". A value of null or
	 * "___veltera.option.false" leaves the option unset.
	 */
	public void setCompilerOptionValue(String cat, String optionName, String value) {
		for (Map.Entry<String, Map<String, String>> e : modes.entrySet()) {
			if (SettingMode.ALL_MODE.equals(cat) || e.getKey().equals(cat)) {
				e.getValue().put(optionName, value);
			}
		}
		if (optionsTbl != null) {
			fillOptions();
		}
	}

	private void fillOptions() {
		optionsTbl.removeAll();
		for (String key : optionKeys) {
			TableItem item = new TableItem(optionsTbl, SWT.NONE);
			String value = getValue(key);
			item.setText(0, key);
			item.setChecked(isSet(value));
			if (isSet(value) && compiler.optionHasValue(key)) {
				item.setText(1, value);
			}
		}
		if (preprocBtn != null) {
			preprocBtn.setSelection(isSet(getValue(VelteraEditorPlugin.PREPROC_ENABLED_KEY)));
			rcBtn.setSelection(isSet(getValue(VelteraEditorPlugin.REMOTECOMP_ENABLED_KEY)));
		}
		updateEnablement();
		if (page != null) {
			page.setValid(page.isValid());
		}
	}

	private void updateEnablement() {
		optionsTbl.setEnabled(editable);
		if (preprocBtn != null) {
			preprocBtn.setEnabled(editable);
			preprocCfgBtn.setEnabled(editable && preprocBtn.getSelection());
			rcBtn.setEnabled(editable);
		}
		rcCfgBtn.setEnabled(editable && (rcBtn == null || rcBtn.getSelection()));
		if (modesEditable) {
			addModeBtn.setEnabled(editable);
			removeModeBtn.setEnabled(editable && !SettingMode.isFixedMode(modeCmb.getText()));
			addRuntimeModeBtn.setEnabled(editable);
			removeRuntimeModeBtn.setEnabled(editable && !SettingMode.isRuntimeFixedMode(runtimeModeCmb.getText()));
		}
	}

	/**
	 * Checking an option with a value asks for it first; without a value it stays unchecked.
	 */
	private void optionChecked(TableItem item) {
		String key = item.getText(0);
		if (!item.getChecked()) {
			setValue(key, "___veltera.option.false");
		} else if (compiler.optionHasValue(key)) {
			String value = askValue(key, "");
			if (value == null || value.length() == 0) {
				item.setChecked(false);
				return;
			}
			setValue(key, value);
		} else {
			setValue(key, "___veltera.option.true");
		}
		fillOptions();
	}

	/**
	 * Returns null when cancelled.
	 */
	private String askValue(String key, String value) {
		InputDialog dlg = new InputDialog(getShell(), key, IsresourceBundle.getString("value_lbl") + ":", value, null);
		return dlg.open() == Window.OK ? dlg.getValue().trim() : null;
	}

	private String getModeValue(String key) {
		String value = getValue(key);
		// With the mode "All" and differing values, the first mode's value is offered.
		if (value == null && !modes.isEmpty()) {
			value = modes.values().iterator().next().get(key);
		}
		return value;
	}

	private void configurePreprocessor() {
		String prg = getModeValue(VelteraEditorPlugin.PREPROC_PRG_KEY);
		String env = getModeValue(VelteraEditorPlugin.PREPROC_ENVIR_KEY);
		ExternalPreProcessorConfigurationDialog dlg = new ExternalPreProcessorConfigurationDialog(getShell(),
				IsresourceBundle.getString("pp_config_title"), prg != null ? prg : "", env != null ? env : "");
		if (dlg.open() == Window.OK) {
			setValue(VelteraEditorPlugin.PREPROC_PRG_KEY, dlg.getProgname());
			setValue(VelteraEditorPlugin.PREPROC_ENVIR_KEY, dlg.getProperties());
		}
	}

	/**
	 * A server gets only the preprocessor list; its host and port are the server's own.
	 */
	private void configureRemoteCompiler() {
		String pplist = getModeValue(VelteraEditorPlugin.REMOTECOMP_PPLIST_KEY);
		boolean genClass = isSet(getModeValue(VelteraEditorPlugin.REMOTECOMP_GENCLASS_KEY));
		boolean genErr = isSet(getModeValue(VelteraEditorPlugin.REMOTECOMP_GENERR_KEY));
		boolean genList = isSet(getModeValue(VelteraEditorPlugin.REMOTECOMP_GENLIST_KEY));
		RemoteCompilerConfigurationDialog dlg;
		if (res instanceof RemoteServer) {
			dlg = new RemoteCompilerConfigurationDialog(getShell(), (RemoteServer) res, pplist, genClass, genErr, genList);
		} else {
			dlg = new RemoteCompilerConfigurationDialog(getShell(), getModeValue(VelteraEditorPlugin.REMOTECOMP_HOST_KEY),
					getModeValue(VelteraEditorPlugin.REMOTECOMP_PORT_KEY), pplist, genClass, genErr, genList);
		}
		if (dlg.open() == Window.OK) {
			if (!(res instanceof RemoteServer)) {
				setValue(VelteraEditorPlugin.REMOTECOMP_HOST_KEY, dlg.getHost());
				setValue(VelteraEditorPlugin.REMOTECOMP_PORT_KEY, dlg.getPort());
			}
			setValue(VelteraEditorPlugin.REMOTECOMP_PPLIST_KEY, dlg.getPreprocessorList());
			setFlag(VelteraEditorPlugin.REMOTECOMP_GENCLASS_KEY, dlg.isGenerateClass());
			setFlag(VelteraEditorPlugin.REMOTECOMP_GENERR_KEY, dlg.isGenerateError());
			setFlag(VelteraEditorPlugin.REMOTECOMP_GENLIST_KEY, dlg.isGenerateListing());
		}
	}

	/**
	 * A new compiler mode copies the selected one (nothing when "All" is selected); a new runtime
	 * mode copies the selected runtime mode when the settings are written.
	 */
	private void addMode(final boolean runtime) {
		final Combo cmb = runtime ? runtimeModeCmb : modeCmb;
		InputDialog dlg = new InputDialog(getShell(), runtime ? "Runtime mode" : "Compiler mode",
				IsresourceBundle.getString("name_lbl") + ":", "", s -> {
					if (s.length() == 0) {
						return IsresourceBundle.getString("name_lbl") + " " + IsresourceBundle.getString("must_be_spec_msg");
					}
					if (cmb.indexOf(s) >= 0 || SettingMode.isFixedMode(s) || SettingMode.isRuntimeFixedMode(s)) {
						return "'" + s + "' " + IsresourceBundle.getString("already_exists_msg");
					}
					return PluginUtilities.isValidIdentifier(s) ? null : IsresourceBundle.getString("invalid_value_msg");
				});
		if (dlg.open() != Window.OK) {
			return;
		}
		String name = dlg.getValue();
		String src = cmb.getText();
		if (runtime) {
			runtimeModes.add(name);
			addedRuntimeModes.put(name, src);
		} else {
			modes.put(name, SettingMode.ALL_MODE.equals(src) ? new HashMap<String, String>()
					: new HashMap<String, String>(modes.get(src)));
			addedModes.put(name, SettingMode.ALL_MODE.equals(src) ? null : src);
		}
		cmb.add(name);
		cmb.select(cmb.indexOf(name));
		fillOptions();
	}

	private void removeMode(boolean runtime) {
		Combo cmb = runtime ? runtimeModeCmb : modeCmb;
		String name = cmb.getText();
		Map<String, String> added = runtime ? addedRuntimeModes : addedModes;
		// A mode added here and removed again never reaches the settings.
		if (added.containsKey(name)) {
			added.remove(name);
		} else {
			(runtime ? removedRuntimeModes : removedModes).add(name);
		}
		if (runtime) {
			runtimeModes.remove(name);
		} else {
			modes.remove(name);
		}
		cmb.remove(name);
		cmb.select(0);
		fillOptions();
	}

	/**
	 * Makes the panel read-only.
	 */
	public void disableAll() {
		editable = false;
		updateEnablement();
	}

	public boolean isRestoredDefaults() {
		return restoredDefaults;
	}

	public void setRestoredDefaults(boolean aValue) {
		restoredDefaults = aValue;
	}

	/**
	 * The page is told to check its validity after every edit.
	 */
	public void setPreferencePage(PreferencePage page) {
		this.page = page;
	}

	/**
	 * Returns the first problem of a set option, prefixed by its mode, or null.
	 */
	public String validate() {
		for (Map.Entry<String, Map<String, String>> e : modes.entrySet()) {
			for (String key : optionKeys) {
				String value = e.getValue().get(key);
				if (isSet(value) && compiler.optionHasValue(key)) {
					String err = null;
					if (compiler.optionValueIsDirectory(key)) {
						err = validateOpt(prj, key, value, OptionType.FOLDER);
					} else if (compiler.optionValueIsFile(key)) {
						err = validateOpt(prj, key, value, OptionType.FILE);
					}
					if (err != null) {
						return e.getKey() + ": " + err;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks that a folder or file setting is given and, when it names an existing entry, that
	 * the entry is of the expected kind. A relative value is resolved in the project; without a
	 * project only an absolute value is checked.
	 */
	public static String validateOpt(IProject project, String opt, String value, OptionType type) {
		if (value == null || value.trim().length() == 0) {
			return opt + " " + IsresourceBundle.getString("must_be_spec_msg");
		}
		File file = new File(project != null ? PluginUtilities.getAbsolutePath(project, value) : value);
		if (file.isAbsolute() && file.exists() && file.isDirectory() != (type == OptionType.FOLDER)) {
			return "Invalid value of " + opt + ": '" + value + "' is not a "
					+ (type == OptionType.FOLDER ? "folder" : "file");
		}
		return null;
	}

	/**
	 * A project and the new-project settings go back to the preference values (the preference
	 * defaults when the panel edits a store); a file shows its project's values again and a
	 * server its own.
	 */
	public void restoreProjectDefaults() {
		loadValues(true);
		fillOptions();
	}

	/**
	 * A folder renamed in the new-project or project settings is renamed in the options holding
	 * it, in every compiler mode; e.g. renaming "cpy" to "copy" turns -sp= "cpy;fdsl" into
	 * "copy;fdsl".
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String option = FOLDER_OPTIONS.get(event.getProperty());
		String oldDir = (String) event.getOldValue();
		String newDir = (String) event.getNewValue();
		if (option == null || oldDir == null || newDir == null) {
			return;
		}
		for (Map<String, String> values : modes.values()) {
			String value = values.get(option);
			if (!isSet(value)) {
				continue;
			}
			if (option.equals("-sp=")) {
				StringBuilder sb = new StringBuilder();
				for (String dir : PluginUtilities.getPathIterable(value)) {
					dir = dir.equals(oldDir) ? newDir : dir;
					if (dir.length() > 0) {
						sb.append(sb.length() > 0 ? ";" : "").append(dir);
					}
				}
				values.put(option, sb.toString());
			} else if (value.equals(oldDir)) {
				values.put(option, newDir);
			}
		}
		if (!isDisposed()) {
			fillOptions();
		}
	}

	/**
	 * Writes the modes and values to the resource or server, or to the store when aRes is null.
	 * A file keeps only the values that differ from its project's. A new project also gets the
	 * run settings of the preferences. updateJdbcLib is accepted for the callers; this panel
	 * holds no JDBC library setting.
	 */
	public void setOptionsAsPersistent(Object aRes, boolean updateJdbcLib) {
		if (aRes == null) {
			for (Map.Entry<String, Map<String, String>> e : modes.entrySet()) {
				for (String key : getKeys()) {
					String k = "veltera.newproject." + e.getKey() + "." + key;
					String value = e.getValue().get(key);
					// An unset option is stored as false only where the default sets it.
					if (isSet(value) || isSet(store.getDefaultString(k))) {
						store.setValue(k, isSet(value) ? value : "___veltera.option.false");
					} else {
						store.setToDefault(k);
					}
				}
			}
			return;
		}
		for (String m : removedModes) {
			PluginUtilities.removeSettingMode(m, false, aRes);
		}
		for (String m : removedRuntimeModes) {
			PluginUtilities.removeSettingMode(m, true, aRes);
		}
		for (Map.Entry<String, String> e : addedModes.entrySet()) {
			PluginUtilities.addSettingMode(e.getKey(), false, aRes);
			if (e.getValue() != null) {
				PluginUtilities.copySettingMode(e.getValue(), e.getKey(), false, aRes);
			}
		}
		for (Map.Entry<String, String> e : addedRuntimeModes.entrySet()) {
			PluginUtilities.addSettingMode(e.getKey(), true, aRes);
			PluginUtilities.copySettingMode(e.getValue(), e.getKey(), true, aRes);
		}
		removedModes.clear();
		removedRuntimeModes.clear();
		addedModes.clear();
		addedRuntimeModes.clear();
		// Only changed values are written, so listeners of the settings hear only real changes.
		for (Map.Entry<String, Map<String, String>> e : modes.entrySet()) {
			for (String key : getKeys()) {
				String value = e.getValue().get(key);
				String current = PluginUtilities.getPersistentProperty(aRes, e.getKey(), false, key);
				// A file made by a new-file wizard gets its project only now.
				if (aRes instanceof IFile && same(value, PluginUtilities.getPersistentProperty(((IFile) aRes).getProject(), e.getKey(), false, key))) {
					if (current != null) {
						PluginUtilities.removePersistentProperty((IResource) aRes, e.getKey(), false, key);
					}
				} else if (!same(value, current) || (aRes instanceof IFile && current == null)) {
					PluginUtilities.setPersistentProperty(aRes, e.getKey(), false, key, isSet(value) ? value : null);
				}
			}
		}
		if (res == null && store == null && aRes instanceof IProject) {
			IPreferenceStore prefs = VelteraEditorPlugin.getDefault().getPreferenceStore();
			for (String key : RUNTIME_KEYS) {
				String value = PluginUtilities.getStringValue(key, SettingMode.RUNTIME_RUN_MODE, prefs);
				if (isSet(value)) {
					PluginUtilities.setPersistentProperty(aRes, SettingMode.RUNTIME_RUN_MODE, true, key, value);
				}
			}
			// The new project gets the folders its options name (copy, error, list and output
			// folders), as the project settings page creates the folders it names.
			for (Map<String, String> values : modes.values()) {
				for (String option : FOLDER_OPTIONS.values()) {
					String dirs = values.get(option);
					for (String dir : PluginUtilities.getPathIterable(isSet(dirs) ? dirs : "")) {
						IFolder folder = ((IProject) aRes).getFolder(dir);
						if (!new File(dir).isAbsolute() && !dir.startsWith("${") && !folder.exists()) {
							PluginUtilities.createFolder(folder);
						}
					}
				}
			}
		}
	}
}
