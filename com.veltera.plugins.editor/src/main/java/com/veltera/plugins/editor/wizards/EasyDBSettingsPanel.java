/*
 * Builds and drives the EasyDB settings form: a launch checkbox, a group of database type
 * checkboxes and one option group per database family. Each option is modelled by a
 * GenericOptionGroup, which owns its button and optional text field. The constructor first creates
 * those models from the EasyDBOptionList name lists, then builds the widgets, reading each
 * starting value through getProperty. Toggling a type button calls databaseBtnSelchanged, which
 * keeps a family's options enabled only while one of its type buttons is checked. performOk, store
 * and performDefaults read the widgets back, so they need the constructor to have finished.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.preferences.EasyDBOptionList;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Builds the EasyDB launch checkbox, the database type checkboxes and one option group per
 * database family. Values live either in the preference store (when a page is given) or in the
 * project's persistent properties under "Default". Flags are stored as the
 * "___veltera.option.true" or "___veltera.option.false" markers, and options with a value store
 * their text.
 */
public class EasyDBSettingsPanel {
	/**
	 * A non-null page puts getProperty in preference-store mode and adds the preferences link;
	 * null means project mode.
	 */
	private DialogPage page;
	private IProject project;

	/**
	 * databaseBtn holds one check button per database option, and each carries its option name as
	 * widget data so the easydb.<name> key can be rebuilt when saving.
	 */
	private Button launchEasyDbBtn, genDatabaseBtn, databaseBtn[];
	/**
	 * The constructor sorts the type buttons into these family lists; isSelected over a list
	 * decides whether that family's options are enabled.
	 */
	private List<Button> oracleBtns = new ArrayList<Button>();
	private List<Button> mysqlBtns = new ArrayList<Button>();
	private List<Button> postgreBtns = new ArrayList<Button>();
	private List<Button> sqlserverBtns = new ArrayList<Button>();
	private List<Button> informixBtns = new ArrayList<Button>();
			
	/**
	 * Each array parallels the option name list returned by EasyDBOptionList for its family, with
	 * one model per name.
	 */
	private GenericOptionGroup[] oracleOptions, mySqlOptions, sqlServerOptions, genericOptions, postgreOptions, informixOptions;
	private IPreferenceStore store;
	
	/**
	 * Holds the model and widgets for one option. It uses a check button, or a radio button when
	 * the option belongs to an exclusive sub-group, plus a text field when the option takes a
	 * value. enabled records whether the option's family is active, so the text field can follow
	 * both that and the button's selection.
	 */
	private class GenericOptionGroup {
		String labelText;
		String optionName;
		boolean hasValue;
		boolean hasNumericValue;
		boolean enabled;
		String value;
		Button button;
		Text textField;
		Group radioGrp;
		GenericOptionGroup(String optionName) {
			this.labelText = EasyDBOptionList.getDescription(optionName);
			this.optionName = optionName;
			hasValue = EasyDBOptionList.hasValue(optionName);
			hasNumericValue = EasyDBOptionList.hasNumericValue(optionName);
		}
		void create(Group group, String value, boolean enabled, Group radioGrp) {
			this.enabled = enabled;
			this.value = value;
			this.radioGrp = radioGrp;
			// Radio members share one sub-group and each sets its title, so the title ends up as
			// the label of the last member created.
			if (radioGrp != null) {
				button = new Button(group, SWT.RADIO);
				group.setText(labelText);
				button.setText("[" + optionName + "]");
			} else {
				button = new Button(group, SWT.CHECK);
				button.setText("[" + optionName + "]" + " " + labelText);
			}
			// Value options put a text field in the second column: numeric ones are right-aligned
			// and 50 pixels wide, others 200.
			if (hasValue) {
				int style = SWT.BORDER;
				if (hasNumericValue) {
					style |= SWT.RIGHT;
				}
				textField = new Text(group, style);
				GridData gd = new GridData();
				gd.widthHint = hasNumericValue ? 50 : 200;
				textField.setLayoutData(gd);
			} else if (radioGrp == null) {
				GridData gd = new GridData();
				gd.horizontalSpan = 2;
				button.setLayoutData(gd);
			}
			// Any stored text other than the false marker counts as selected, and for value
			// options that text also becomes the field's contents.
			if (this.value == null || this.value.equals("___veltera.option.false")) {
				// stay unchecked
			} else {
				button.setSelection(true);
				if (hasValue) {
					textField.setText(this.value);
				}
			}
			button.setEnabled(this.enabled);
			if (hasValue) {
				// The text field is editable only while the family is enabled and the button is
				// checked; the listener keeps this rule as the button toggles.
				textField.setEnabled(this.enabled && button.getSelection());
				button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> 
						textField.setEnabled(this.enabled && button.getSelection())));
			}
		}
		/**
		 * Also toggles the sub-group and its first child, which is the None radio that
		 * createSubGroup adds before any member.
		 */
		void setEnabled(boolean enabled) {
			this.enabled = enabled;
			button.setEnabled(enabled);
			if (radioGrp != null) {
				radioGrp.setEnabled(enabled);
				radioGrp.getChildren()[0].setEnabled(enabled);
			}
			if (hasValue) {
				textField.setEnabled(enabled && button.getSelection());
			}
		}
		/**
		 * Unchecking clears and disables the text field. Checking fills the field but enables it
		 * only if the family is enabled, so setEnabled has to run before this for the field's
		 * state to be correct.
		 */
		void setValue(String value) {
			if (value == null || value.equals("___veltera.option.false")) {
				button.setSelection(false);
				if (hasValue) {
					textField.setEnabled(false);
					textField.setText("");
				}
			} else {
				button.setSelection(true);
				if (hasValue) {
					textField.setEnabled(this.enabled && button.getSelection());
					textField.setText(value);
				}
			}
		}
	}
	
	public EasyDBSettingsPanel(Composite parent, IProject project, IPreferenceStore store) {
		this(parent, null, project, store);
	}
	public EasyDBSettingsPanel(Composite parent, DialogPage page, IPreferenceStore store) {
		this(parent, page, null, store);
	}
	/**
	 * Callers set only one of page and project, because each public constructor passes null for
	 * the other.
	 */
	private EasyDBSettingsPanel(Composite parent, DialogPage page, IProject project, IPreferenceStore store) {
		this.project = project;
		this.page = page;
		this.store = store;

		EasyDBOptionList.getFolderOptions();
		String options[];
		options = EasyDBOptionList.getOracleOptions();
		oracleOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < oracleOptions.length; i++) {
			oracleOptions[i] = new GenericOptionGroup(options[i]);
		}
		options = EasyDBOptionList.getPostgreOptions();
		postgreOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < postgreOptions.length; i++) {
			postgreOptions[i] = new GenericOptionGroup(options[i]);
		}
		options = EasyDBOptionList.getInformixOptions();
		informixOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < informixOptions.length; i++) {
			informixOptions[i] = new GenericOptionGroup(options[i]);
		}
		options = EasyDBOptionList.getMySqlOptions();
		mySqlOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < mySqlOptions.length; i++) {
			mySqlOptions[i] = new GenericOptionGroup(options[i]);
		}
		options = EasyDBOptionList.getSqlServerOptions();
		sqlServerOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < sqlServerOptions.length; i++) {
			sqlServerOptions[i] = new GenericOptionGroup(options[i]);
		}
		options = EasyDBOptionList.getGenericOptions();
		genericOptions = new GenericOptionGroup[options.length];
		for (int i = 0; i < genericOptions.length; i++) {
			genericOptions[i] = new GenericOptionGroup(options[i]);
		}

		parent.setLayout(new GridLayout());
		// The link to the EasyDB preferences page appears only when the host is a PreferencePage,
		// because it opens the target through that page's workbench preference container.
		if (page != null && page instanceof PreferencePage) {
			PreferencePage prefPage = (PreferencePage)page;
			FormText link = new FormText(parent, SWT.NONE);
			link.setText(IsresourceBundle.getString("easydb_runtime_lnk"), true, false);
			link.addHyperlinkListener(IHyperlinkListener.linkActivatedAdapter(e -> 
				((IWorkbenchPreferenceContainer)prefPage.getContainer()).openPage("veltera.EasyDBPreferencesPage", null)));
		}
		launchEasyDbBtn = new Button(parent, SWT.CHECK);
		launchEasyDbBtn.setText("Launch EDBIIS during build"); 
		String val = getProperty("veltera.launcheasydb");
		// Only the true marker checks the box; a missing value or any other text leaves it
		// unchecked.
		launchEasyDbBtn.setSelection(val != null && val.equals("___veltera.option.true")); 
		
		Group group = new Group(parent, SWT.NONE);
		group.setText("Database Types");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);
		genDatabaseBtn = new Button(group, SWT.CHECK);
		genDatabaseBtn.setText("Generic");
		val = getProperty("easydb.Generic");
		genDatabaseBtn.setSelection(val != null && val.equals("___veltera.option.true")); 
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		genDatabaseBtn.setLayoutData(gd);
		options = EasyDBOptionList.getDatabaseOptions();
		databaseBtn = new Button[options.length];
		// The first matching isX test files each type button into one family list at most; a type
		// that matches none of them only affects saving.
		for (int i = 0; i < options.length; i++) {
			String labelText = "[" + options[i] + "] " + EasyDBOptionList.getDescription(options[i]);
			databaseBtn[i] = new Button(group, SWT.CHECK);
			databaseBtn[i].setText(labelText);
			databaseBtn[i].setData(options[i]);
			val = getProperty("easydb." + options[i]);
			databaseBtn[i].setSelection(val != null && val.equals("___veltera.option.true"));
			databaseBtn[i].addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> databaseBtnSelchanged()));
			if (EasyDBOptionList.isOracle(options[i])) {
				oracleBtns.add(databaseBtn[i]);
			} else if (EasyDBOptionList.isMySQL(options[i])) {
				mysqlBtns.add(databaseBtn[i]);
			} else if (EasyDBOptionList.isInformix(options[i])) {
				informixBtns.add(databaseBtn[i]);
			} else if (EasyDBOptionList.isSQLServer(options[i])) {
				sqlserverBtns.add(databaseBtn[i]);
			} else if (EasyDBOptionList.isPostgreSql(options[i])) {
				postgreBtns.add(databaseBtn[i]);
			}
		}

		// Generic options are always created enabled; each family's group starts enabled only if
		// one of its type buttons is already checked.
		createOptionGroup(parent, "Generic Options", genericOptions, true);
		createOptionGroup(parent, "Oracle Options", oracleOptions, isSelected(oracleBtns));
		createOptionGroup(parent, "PostgreSql Options", postgreOptions, isSelected(postgreBtns));
		createOptionGroup(parent, "Informix Options", informixOptions, isSelected(informixBtns));
		createOptionGroup(parent, "MySQL Options", mySqlOptions, isSelected(mysqlBtns));
		createOptionGroup(parent, "SQL Server Options", sqlServerOptions, isSelected(sqlserverBtns));
	}

	/**
	 * Returns true if any button in the list is checked; an empty list gives false, which leaves
	 * that family disabled.
	 */
	private boolean isSelected(List<Button> l) {
		for (Button b : l) {
			if (b.getSelection()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null for a missing or empty value, and in project mode also for the false marker, so
	 * callers need only a null check. In preference mode a stored key wins over its default; in
	 * project mode the value comes from the project's Default properties.
	 */
	private String getProperty(String key) {
		String value;
		if (page != null) {
			if (store.contains(key)) {
				value = store.getString(key);
			} else {
				value = store.getDefaultString(key);
			}
		} else {
			value = PluginUtilities.getPersistentProperty(project, "Default", key);
			if (value == null || value.equals("___veltera.option.false")) {
				value = null;
			}
		}
		if (value != null && value.length() == 0) {
			value = null;
		}
		return value;
	}
	
	/**
	 * Each exclusive set of options starts with a None radio so the user can deselect every
	 * member. The caller sets numColumns to the member count plus one to keep the set on one row.
	 * The sub-group spans both columns of the family group.
	 */
	private Group createSubGroup(Composite parent, int numColumns, boolean enabled) {
		Group subGroup = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		subGroup.setLayout(layout);
		GridData gd;
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		subGroup.setLayoutData(gd);
		Button button = new Button(subGroup, SWT.RADIO);
		button.setText("None");
		button.setEnabled(enabled);
		return subGroup;
	}
	
	private Group createOptionGroup(Composite parent, String label, GenericOptionGroup[] options, 
			boolean dbSelected) {		
		Group group = new Group(parent, SWT.NONE);
		group.setText(label);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		group.setLayout(layout);
		// og is the option group of the previous option and subGroup is the widget made for it, so
		// consecutive options of the same group share one sub-group.
		EasyDBOptionList.OptionGroup og = null, tmpog;
		Group subGroup = null;
		Group tmpParent;
		
		for (int i = 0; i < options.length; i++) {
			tmpog = null;
			// Example: G lists two options, and the family's options are A and B in G, then C in
			// no group. A creates a three-column sub-group after its None radio, and B reuses it.
			// C sets subGroup to null and goes into the family group as a check box.
			EasyDBOptionList.OptionGroup oog = EasyDBOptionList.getGroup(options[i].optionName);
			if (og != null) {
				if (og == oog) {
					// use same group
					tmpParent = subGroup;
					tmpog = og;
				} else {
					// A different group directly after another starts a new sub-group instead of
					// joining the previous one.
					if (oog != null) {
						// using another group
						subGroup = createSubGroup(group, oog.getOptions().length + 1, dbSelected);
						tmpParent = subGroup;
						tmpog = oog;
					} else {
						tmpParent = group;
						subGroup = null;
					}
				}
			} else {
				if (oog != null) {
					// group not yet created
					subGroup = createSubGroup(group, oog.getOptions().length + 1, dbSelected);
					tmpParent = subGroup;
					tmpog = oog;
				} else {
					tmpParent =  group;
				}
			}
			og = tmpog;
			// Passing subGroup as the radio group makes the option a radio button exactly when it
			// sits in a sub-group.
			options[i].create(tmpParent, getProperty("easydb." + options[i].optionName), dbSelected, subGroup);
		}
		return group;
	}
	
	/**
	 * Writes every control to the preference store as true/false markers or field text; performOk
	 * calls it when no project is given.
	 */
	public void store() {
		if (launchEasyDbBtn.getSelection()) {
			store.setValue("veltera.launcheasydb", "___veltera.option.true");
		} else {
			store.setValue("veltera.launcheasydb", "___veltera.option.false");
		}	
		if (genDatabaseBtn.getSelection()) {
			store.setValue("easydb.Generic", "___veltera.option.true");
		} else {
			store.setValue("easydb.Generic", "___veltera.option.false");
		}
		for (Button b : databaseBtn) {
			String key = "easydb." + b.getData();
			if (b.getSelection()) {
				store.setValue(key, "___veltera.option.true");
			} else {
				store.setValue(key, "___veltera.option.false");
			}
		}
		performOk(genericOptions);
		performOk(oracleOptions);
		performOk(postgreOptions);
		performOk(sqlServerOptions);
		performOk(informixOptions);
		performOk(mySqlOptions);
	}
	
	/**
	 * A null project sends everything to store(); otherwise the same keys and markers go to the
	 * project's Default persistent properties.
	 */
	public void performOk(IProject project) {
		if (project == null) {
			store();
		} else {
			PluginUtilities.setPersistentProperty(project, "Default", 
					"veltera.launcheasydb", 
					launchEasyDbBtn.getSelection() ? "___veltera.option.true" : "___veltera.option.false");
			if (genDatabaseBtn.getSelection()) {
				PluginUtilities.setPersistentProperty(project, "Default", 
						"easydb.Generic", "___veltera.option.true");
			} else {
				PluginUtilities.setPersistentProperty(project, "Default", 
						"easydb.Generic", "___veltera.option.false");
			}
			for (int i = 0; i < databaseBtn.length; i++) {
				String key = "easydb." + databaseBtn[i].getData();
				if (databaseBtn[i].getSelection()) {
					PluginUtilities.setPersistentProperty(project, "Default", 
							key, "___veltera.option.true");
				} else {
					PluginUtilities.setPersistentProperty(project, "Default", 
							key, "___veltera.option.false");
				}
			}
			performOk(genericOptions, project);
			performOk(oracleOptions, project);
			performOk(postgreOptions, project);
			performOk(informixOptions, project);
			performOk(sqlServerOptions, project);
			performOk(mySqlOptions, project);
		}
	}
	
	/**
	 * Checked value options save the field text as typed, which may be empty. getProperty reads an
	 * empty string back as null, so such an option reloads unchecked. Unchecked options save the
	 * false marker.
	 */
	private void performOk(GenericOptionGroup[] options) {
		for (GenericOptionGroup og : options) {
			String key = "easydb." + og.optionName;
			if (og.button.getSelection()) {
				if (og.hasValue) {
					store.setValue(key, og.textField.getText());
				} else {
					store.setValue(key, "___veltera.option.true");
				}
			} else {
				store.setValue(key, "___veltera.option.false");
			}
		}
	}
	
	/**
	 * Writes the same keys and values as the store-based overload, but to the project's Default
	 * persistent properties.
	 */
	private void performOk(GenericOptionGroup[] options, IProject project) {
		for (GenericOptionGroup og : options) {
			String key = "easydb." + og.optionName;
			if (og.button.getSelection()) {
				if (og.hasValue) {
					PluginUtilities.setPersistentProperty(project, "Default", 
							key, og.textField.getText());
				} else {
					PluginUtilities.setPersistentProperty(project, "Default", 
							key, "___veltera.option.true");
				}
			} else {
				PluginUtilities.setPersistentProperty(project, "Default", 
						key, "___veltera.option.false");
			}
		}
	}
	
	/**
	 * Resets the type and option controls. In project mode it prefers a value already in the
	 * store; in preference mode it reads only the store's defaults.
	 */
	public void performDefaults() {
		String val;
		boolean isProjectSettings = this.project != null;

		// genericDb
		String key = "easydb.Generic";
		if (isProjectSettings) {
			if (store.contains(key)) {
				val = store.getString(key);
			} else {
				val = store.getDefaultString(key);
			}
		} else {
			val = store.getDefaultString(key);
		}
		genDatabaseBtn.setSelection(val != null && val.equals("___veltera.option.true")); 
		
		// database type
		for (int i = 0; i < databaseBtn.length; i++) {
			key = "easydb." + databaseBtn[i].getData();
			if (isProjectSettings) {
				if (store.contains(key)) {
					val = store.getString(key);
				} else {
					val = store.getDefaultString(key);
				}
			} else {
				val = store.getDefaultString(key);
			}
			databaseBtn[i].setSelection(val != null && val.equals("___veltera.option.true")); 
		}
		// Recomputes family enablement before option values are reset, because setValue enables a
		// text field only if its option is already enabled.
		databaseBtnSelchanged();
		
		performDefaults(genericOptions, isProjectSettings);
		performDefaults(oracleOptions, isProjectSettings);
		performDefaults(postgreOptions, isProjectSettings);
		performDefaults(informixOptions, isProjectSettings);
		performDefaults(sqlServerOptions, isProjectSettings);
		performDefaults(mySqlOptions, isProjectSettings);
		
		// The launch box is reset to checked instead of being read from the store.
		if (launchEasyDbBtn != null) {
			launchEasyDbBtn.setSelection(true);
		}
	}
	
	private void performDefaults(GenericOptionGroup[] options, boolean isProjectSettings) {
		String value, key;
		for (GenericOptionGroup og : options) {
			value = null;
			key = "easydb." + og.optionName;
			if (isProjectSettings) {
				if (store.contains(key)) {
					value = store.getString(key);
				} else {
					value = store.getDefaultString(key);
				}
			} else {
				value = store.getDefaultString(key);
			}			
			// An empty default is handled as unset, so the option is unchecked and its field
			// cleared.
			if (value != null && value.length() == 0) {
				value = null;
			}
			og.setValue(value);
		}
	}
	
	/**
	 * Runs on every type button toggle and again after defaults are applied; generic options are
	 * never changed here.
	 */
	private void databaseBtnSelchanged() {
		boolean enable = isSelected(oracleBtns);
		for (int i = 0; i < oracleOptions.length; i++) {
			oracleOptions[i].setEnabled(enable);
		}	
		enable = isSelected(postgreBtns);
		for (int i = 0; i < postgreOptions.length; i++) {
			postgreOptions[i].setEnabled(enable);
		}	
		enable = isSelected(mysqlBtns);
		for (int i = 0; i < mySqlOptions.length; i++) {
			mySqlOptions[i].setEnabled(enable);
		}	
		enable = isSelected(sqlserverBtns);
		for (int i = 0; i < sqlServerOptions.length; i++) {
			sqlServerOptions[i].setEnabled(enable);
		}	
		enable = isSelected(informixBtns);
		for (int i = 0; i < informixOptions.length; i++) {
			informixOptions[i].setEnabled(enable);
		}	
	}
	
	/**
	 * Always true, so the hosting page reports complete as soon as the panel exists.
	 */
	public boolean isValid() {
		return true;
	}
}
