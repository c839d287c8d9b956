/*
 * Builds a preference page, also usable as a wizard page, that edits two on/off flags and many RGB
 * colors for source-format areas and syntax-highlighting token kinds. init reads both flags and
 * every color key into the colorMap field, and createContents builds two groups, each with a
 * checkbox, a tree and a background/foreground ColorFieldEditor pair. Selecting a tree item calls
 * updateEditors, which points one editor of the matching pair at a preference key and shows the
 * pending color for it; color-selector listeners write the user's picks back into colorMap. store,
 * called from performOk, writes colorMap and the flags to the store, and performDefaults resets
 * them from store defaults. init must run before createContents and any selection, because
 * colorMap is filled only there and the listeners ignore keys it lacks.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PreferenceConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Works as a workbench preference page and, once setWizard has been called, as a page inside a
 * wizard, where it keeps its own previous page and asks the wizard for the next one.
 */
public class SyntaxColoringPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage, IWizardPage {

	/**
	 * Area id stored on the top-level format items of the source tree; no case in updateEditors
	 * matches it, so selecting a format node disables both color editors of that group.
	 */
	private static final int NONE = -1;

	/**
	 * Ids 1 to 4 and 13 to 15 are source-format areas and 5 to 12 are syntax-highlighting token
	 * kinds; each travels as tree item data and selects a case in updateEditors.
	 */
	private static final int SEQUENCE_NUMBER = 1;

	private static final int INDICATOR_AREA = 2;

	private static final int AREA_A = 3;

	private static final int AREA_B = 4;

	private static final int COMMENTS = 5;

	private static final int KEYWORDS = 6;

	private static final int STRINGS = 7;

	private static final int NUMBERS = 8;

	private static final int STATEMENTS = 9;

	private static final int LEVEL_NUMBER = 10;

	private static final int FIGURATIVE_CONST = 11;

	private static final int DBG_CURRENT_LINE = 12;

	private static final int IDENTIFICATION_AREA = 13;

	private static final int FREE_AREA = 14;

	private static final int IGNORED_AREA = 15;

	/**
	 * Pending colors keyed by preference name. init puts one entry per color key the trees can
	 * select, and the selector listeners only update keys already present, so a pick made while an
	 * editor still has the placeholder name "NONE" is dropped. store writes all entries;
	 * performDefaults overwrites all of them with store defaults.
	 */
	private Map<String, RGB> colorMap = new HashMap<String, RGB>();

	/**
	 * Each tree shares one background and one foreground editor; updateEditors renames the editor
	 * to the selected key instead of using one editor per key.
	 */
	private ColorFieldEditor sourceFormatBgEditor;

	private ColorFieldEditor sourceFormatFgEditor;

	private ColorFieldEditor syntaxHltBgEditor;

	private ColorFieldEditor syntaxHltFgEditor;

	/**
	 * Parents of the color editors, kept because FieldEditor.setEnabled takes the composite that
	 * holds the editor's label and button.
	 */
	private Composite sourceFormatColorGrp;

	private Composite syntaxHltColorGrp;

	private BooleanFieldEditor sourceFormatEnEditor;

	private BooleanFieldEditor syntaxHltEnEditor;

	private Tree sourceFormatTree;

	private Tree syntaxHltTree;

	/**
	 * Flags persisted by store; seeded in init, changed by the checkbox listeners and
	 * performDefaults, and used to enable or disable each tree together with its editors.
	 */
	private boolean syntaxHltEnabled;

	private boolean sourceFormatEnabled;

	/**
	 * Area id of the most recently selected tree item, set by updateEditors.
	 */
	private int currElement;

	private IWizardPage prevPage;

	/**
	 * When non-null, createContents wraps the page in a scrolling composite and getNextPage asks
	 * this wizard, so setWizard has to be called before createContents.
	 */
	private IWizard wizard;

	/**
	 * Keeps the Defaults and Apply buttons, unlike the titled constructor.
	 */
	public SyntaxColoringPreferencePage() {
	}

	public SyntaxColoringPreferencePage(String title) {
		super(title);
		// Removes the Defaults and Apply buttons from this page.
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		Composite contents = null;
		ScrolledComposite rootComposite = null;
		
		// Inside a wizard the content goes into a ScrolledComposite that expands on both axes, so
		// a dialog smaller than the page gets scrollbars; the setMinSize call at the end sets
		// where scrolling starts.
		if (wizard!=null) {
			rootComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			rootComposite.setExpandHorizontal(true);
			rootComposite.setExpandVertical(true);
			contents = new Composite(rootComposite,SWT.NONE);
			rootComposite.setContent(contents);
		} else {
			contents = new Composite(parent, SWT.NONE);
			rootComposite = null;
		}
		contents.setLayout(new GridLayout());
		Group sourceFormatGroup = new Group(contents, SWT.NONE);
		sourceFormatGroup.setText(IsresourceBundle.getString("src_format_lbl"));
		GridLayout sourceLayout = new GridLayout();
		sourceLayout.numColumns = 2;
		sourceFormatGroup.setLayout(sourceLayout);
		sourceFormatGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite sourceFormatEnComposite = new Composite(sourceFormatGroup,
				SWT.NONE);
		sourceFormatEnEditor = new BooleanFieldEditor(
				"veltera.sourceformat.enabled",
				IsresourceBundle.getString("src_format_en_lbl"),
				sourceFormatEnComposite);
		// The checkbox spans both columns so the tree and its color group share the next row side
		// by side.
		GridData sourceFormatEnGridData = new GridData();
		sourceFormatEnGridData.horizontalSpan = 2;
		sourceFormatEnComposite.setLayoutData(sourceFormatEnGridData);
		sourceFormatEnEditor.setPage(this);
		sourceFormatEnEditor.setPreferenceStore(getPreferenceStore());
		// The checkbox is read from the store key "veltera.sourceformat.enabled".
		sourceFormatEnEditor.load();
		sourceFormatTree = new Tree(sourceFormatGroup, SWT.BORDER);
		sourceFormatTree
				.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Every source item sets both "area" and "format", so these casts unbox to
						// int without hitting a missing value.
						updateEditors((Integer) e.item.getData("area"), (Integer) e.item
								.getData("format"));
					}
				});
		GridData sourceTreeData = new GridData(GridData.FILL_BOTH);
		sourceTreeData.widthHint = 250;
		sourceTreeData.heightHint = 150;
		sourceFormatTree.setLayoutData(sourceTreeData);
		// Runs when the user toggles the checkbox: it updates the flag that store persists and
		// enables or disables the tree and both editors together. It refers to the color editors
		// created further down, which exist by the time a user can toggle the box.
		sourceFormatEnEditor
				.setPropertyChangeListener(new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						sourceFormatEnabled = sourceFormatEnEditor
								.getBooleanValue();
						sourceFormatTree.setEnabled(sourceFormatEnabled);
						sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
								sourceFormatColorGrp);
						sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
								sourceFormatColorGrp);
					}
				});
		// Initial enablement uses the flag read in init, not the checkbox value just loaded.
		sourceFormatTree.setEnabled(sourceFormatEnabled);
		// "format" data: 1 ANSI, 2 Terminal, 3 Free, 5 Variable, 6 Long Line
		TreeItem ansiFormat = new TreeItem(sourceFormatTree, SWT.NONE);
		ansiFormat.setText("ANSI");
		// Format nodes carry NONE, so selecting one disables both editors; only their children
		// choose a key.
		ansiFormat.setData("area", NONE);
		ansiFormat.setData("format", 1);
		// Area and parent format together pick the key: this item makes updateEditors(1, 1) load
		// "veltera.syntaxcoloring.sequencenumber.ansi.background" into the background editor.
		TreeItem ansiSeqNumber = new TreeItem(ansiFormat, SWT.NONE);
		ansiSeqNumber.setText("Sequence number [columns 1-6]");
		ansiSeqNumber.setData("area", SEQUENCE_NUMBER);
		ansiSeqNumber.setData("format", 1);
		TreeItem ansiIndicator = new TreeItem(ansiFormat, SWT.NONE);
		ansiIndicator.setText("Indicator area [columns 7]");
		ansiIndicator.setData("area", INDICATOR_AREA);
		ansiIndicator.setData("format", 1);
		TreeItem ansiAreaA = new TreeItem(ansiFormat, SWT.NONE);
		ansiAreaA.setText("Area A [columns 8-11]");
		ansiAreaA.setData("area", AREA_A);
		ansiAreaA.setData("format", 1);
		TreeItem ansiAreaB = new TreeItem(ansiFormat, SWT.NONE);
		ansiAreaB.setText("Area B [columns 12-72]");
		ansiAreaB.setData("area", AREA_B);
		ansiAreaB.setData("format", 1);
		TreeItem ansiIdentArea = new TreeItem(ansiFormat, SWT.NONE);
		// The identification area appears only under ANSI, which matches updateEditors always
		// using the ANSI identification key for it.
		ansiIdentArea.setText("Identification area [columns 73-80]");
		ansiIdentArea.setData("area", IDENTIFICATION_AREA);
		ansiIdentArea.setData("format", 1);
		TreeItem ansiIgnoredArea = new TreeItem(ansiFormat, SWT.NONE);
		ansiIgnoredArea.setText("Ignored area [columns 81-EOL]");
		ansiIgnoredArea.setData("area", IGNORED_AREA);
		ansiIgnoredArea.setData("format", 1);
		TreeItem terminalFormat = new TreeItem(sourceFormatTree, SWT.NONE);
		terminalFormat.setText("Terminal");
		terminalFormat.setData("area", NONE);
		terminalFormat.setData("format", 2);
		// Terminal has no sequence-number item, and updateEditors has no Terminal key for that
		// area.
		TreeItem terminalIndicator = new TreeItem(terminalFormat, SWT.NONE);
		terminalIndicator.setText("Indicator area [column 1]");
		terminalIndicator.setData("area", INDICATOR_AREA);
		terminalIndicator.setData("format", 2);
		TreeItem terminalAreaA = new TreeItem(terminalFormat, SWT.NONE);
		terminalAreaA.setText("Area A [columns 2-4]");
		terminalAreaA.setData("area", AREA_A);
		terminalAreaA.setData("format", 2);
		TreeItem terminalAreaB = new TreeItem(terminalFormat, SWT.NONE);
		terminalAreaB.setText("Area B [columns 5-512]");
		terminalAreaB.setData("area", AREA_B);
		terminalAreaB.setData("format", 2);
		TreeItem terminalIgnoredArea = new TreeItem(terminalFormat, SWT.NONE);
		terminalIgnoredArea.setText("Ignored area [columns 513-EOL]");
		terminalIgnoredArea.setData("area", IGNORED_AREA);
		terminalIgnoredArea.setData("format", 2);
		TreeItem freeFormat = new TreeItem(sourceFormatTree, SWT.NONE);
		freeFormat.setText("Free");
		freeFormat.setData("area", NONE);
		freeFormat.setData("format", 3);
		// Free has a single FREE_AREA item whose key does not depend on the format number.
		TreeItem freeFormatArea = new TreeItem(freeFormat, SWT.NONE);
		freeFormatArea.setText("Free Area [columns 1-512]");
		freeFormatArea.setData("area", FREE_AREA);
		freeFormatArea
				.setData("format", 3);
		TreeItem freeFormatIgnoredArea = new TreeItem(freeFormat, SWT.NONE);
		freeFormatIgnoredArea.setText("Ignored area [columns 513-EOL]");
		freeFormatIgnoredArea.setData("area", IGNORED_AREA);
		freeFormatIgnoredArea.setData("format", 3);
		TreeItem variableFormat = new TreeItem(sourceFormatTree, SWT.NONE);
		variableFormat.setText("Variable");
		variableFormat.setData("area", NONE);
		variableFormat.setData("format", 5);
		TreeItem variableSeqNumber = new TreeItem(variableFormat, SWT.NONE);
		variableSeqNumber.setText("Sequence number [columns 1-6]");
		variableSeqNumber.setData("area", SEQUENCE_NUMBER);
		variableSeqNumber.setData("format", 5);
		TreeItem variableIndicator = new TreeItem(variableFormat, SWT.NONE);
		variableIndicator.setText("Indicator area [columns 7]");
		variableIndicator.setData("area", INDICATOR_AREA);
		variableIndicator.setData("format", 5);
		TreeItem variableAreaA = new TreeItem(variableFormat, SWT.NONE);
		variableAreaA.setText("Area A [columns 8-11]");
		variableAreaA.setData("area", AREA_A);
		variableAreaA.setData("format", 5);
		TreeItem variableAreaB = new TreeItem(variableFormat, SWT.NONE);
		variableAreaB.setText("Area B [columns 12-250]");
		variableAreaB.setData("area", AREA_B);
		variableAreaB.setData("format", 5);
		TreeItem variableIgnoredArea = new TreeItem(variableFormat, SWT.NONE);
		variableIgnoredArea.setText("Ignored area [columns 251-EOL]");
		variableIgnoredArea.setData("area", IGNORED_AREA);
		variableIgnoredArea.setData("format", 5);
		// Long Line lists no ignored area, so this tree never pairs IGNORED_AREA with format 6.
		TreeItem longlineFormat = new TreeItem(sourceFormatTree, SWT.NONE);
		longlineFormat.setText("Long Line");
		longlineFormat.setData("area", NONE);
		longlineFormat.setData("format", 6);
		TreeItem longlineSeqNumber = new TreeItem(longlineFormat, SWT.NONE);
		longlineSeqNumber.setText("Sequence number [columns 1-6]");
		longlineSeqNumber.setData("area", SEQUENCE_NUMBER);
		longlineSeqNumber.setData("format", 6);
		TreeItem longlineIndicator = new TreeItem(longlineFormat, SWT.NONE);
		longlineIndicator.setText("Indicator area [columns 7]");
		longlineIndicator.setData("area", INDICATOR_AREA);
		longlineIndicator.setData("format", 6);
		TreeItem longlineAreaA = new TreeItem(longlineFormat, SWT.NONE);
		longlineAreaA.setText("Area A [columns 8-11]");
		longlineAreaA.setData("area", AREA_A);
		longlineAreaA.setData("format", 6);
		TreeItem longlineAreaB = new TreeItem(longlineFormat, SWT.NONE);
		longlineAreaB.setText("Area B [columns 12-EOL]");
		longlineAreaB.setData("area", AREA_B);
		longlineAreaB.setData("format", 6);
		sourceFormatColorGrp = new Composite(sourceFormatGroup, SWT.NONE);
		GridData sourceFormatColorData = new GridData();
		sourceFormatColorData.heightHint = 100;
		sourceFormatColorData.widthHint = 180;
		sourceFormatColorData.verticalAlignment = SWT.TOP;
		sourceFormatColorGrp.setLayoutData(sourceFormatColorData);
		GridLayout sourceFormatColorLayout = new GridLayout();
		// Two columns put each ColorFieldEditor's label and color button on one row.
		sourceFormatColorLayout.numColumns = 2;
		sourceFormatColorGrp.setLayout(sourceFormatColorLayout);
		// Created under the placeholder name "NONE", which is not a colorMap key, so the listener
		// below records nothing until an item is selected.
		sourceFormatBgEditor = new ColorFieldEditor("NONE",
				IsresourceBundle.getString("background_lbl") + ":",
				sourceFormatColorGrp);
		sourceFormatBgEditor.setPage(this);
		sourceFormatBgEditor.setPreferenceStore(getPreferenceStore());
		// Listens to the color button rather than the field editor, so each pick lands in colorMap
		// under whatever key updateEditors last assigned; the preference store itself is untouched
		// until store runs.
		sourceFormatBgEditor.getColorSelector().addListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (colorMap.containsKey(sourceFormatBgEditor.getPreferenceName())) {
							colorMap.put(sourceFormatBgEditor.getPreferenceName(),
									sourceFormatBgEditor.getColorSelector()
											.getColorValue());
						}
					}
				});
		sourceFormatFgEditor = new ColorFieldEditor("NONE",
				IsresourceBundle.getString("foreground_lbl") + ":",
				sourceFormatColorGrp);
		sourceFormatFgEditor.setPage(this);
		sourceFormatFgEditor.setPreferenceStore(getPreferenceStore());
		sourceFormatFgEditor.getColorSelector().addListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (colorMap.containsKey(sourceFormatFgEditor.getPreferenceName())) {
							colorMap.put(sourceFormatFgEditor.getPreferenceName(),
									sourceFormatFgEditor.getColorSelector()
											.getColorValue());
						}
					}
				});
		// Starts enabled or disabled by the group flag; afterwards updateEditors enables or
		// disables each editor per selected item.
		sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
				sourceFormatColorGrp);
		sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
				sourceFormatColorGrp);
		Group syntaxHltGroup = new Group(contents, SWT.NONE);
		syntaxHltGroup
				.setText(IsresourceBundle.getString("syntax_high_lbl"));
		GridLayout syntaxHltLayout = new GridLayout();
		syntaxHltLayout.numColumns = 2;
		syntaxHltGroup.setLayout(syntaxHltLayout);
		syntaxHltGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite syntaxHltEnComposite = new Composite(syntaxHltGroup,
				SWT.NONE);
		syntaxHltEnEditor = new BooleanFieldEditor(
				"veltera.syntaxhighlighting.enabled",
				IsresourceBundle.getString("syntax_high_en_lbl"),
				syntaxHltEnComposite);
		syntaxHltEnEditor.setPage(this);
		syntaxHltEnEditor.setPreferenceStore(getPreferenceStore());
		syntaxHltEnEditor.load();
		GridData syntaxHltEnGridData = new GridData();
		syntaxHltEnGridData.horizontalSpan = 2;
		syntaxHltEnComposite.setLayoutData(syntaxHltEnGridData);
		syntaxHltTree = new Tree(syntaxHltGroup, SWT.BORDER);
		syntaxHltTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Syntax items keep their area id as the item's plain data, and format 0 tells
				// updateEditors to target the syntax-highlighting editors.
				updateEditors((Integer) e.item.getData(), 0);
			}
		});
		GridData syntaxTreeData = new GridData(GridData.FILL_BOTH);
		syntaxTreeData.widthHint = 250;
		syntaxTreeData.heightHint = 150;
		syntaxHltTree.setLayoutData(syntaxTreeData);
		syntaxHltEnEditor
				.setPropertyChangeListener(new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						syntaxHltEnabled = syntaxHltEnEditor.getBooleanValue();
						syntaxHltTree.setEnabled(syntaxHltEnabled);
						syntaxHltBgEditor.setEnabled(syntaxHltEnabled,
								syntaxHltColorGrp);
						syntaxHltFgEditor.setEnabled(syntaxHltEnabled,
								syntaxHltColorGrp);
					}
				});
		syntaxHltTree.setEnabled(syntaxHltEnabled);
		// These items are flat; selecting keywordsItem calls updateEditors(6, 0), which disables
		// syntaxHltBgEditor and loads "veltera.syntaxcoloring.keywords.foreground" into
		// syntaxHltFgEditor.
		TreeItem commentsItem = new TreeItem(syntaxHltTree, SWT.NONE);
		commentsItem.setText(IsresourceBundle.getString("comments_lbl"));
		commentsItem.setData(Integer.valueOf(COMMENTS));
		TreeItem keywordsItem = new TreeItem(syntaxHltTree, SWT.NONE);
		keywordsItem.setText(IsresourceBundle.getString("keywords_lbl"));
		keywordsItem.setData(Integer.valueOf(KEYWORDS));
		TreeItem stringsItem = new TreeItem(syntaxHltTree, SWT.NONE);
		stringsItem.setText(IsresourceBundle.getString("str_const_lbl"));
		stringsItem.setData(Integer.valueOf(STRINGS));
		TreeItem numbersItem = new TreeItem(syntaxHltTree, SWT.NONE);
		numbersItem.setText(IsresourceBundle.getString("num_const_lbl"));
		numbersItem.setData(Integer.valueOf(NUMBERS));
		TreeItem statementsItem = new TreeItem(syntaxHltTree, SWT.NONE);
		statementsItem.setText(IsresourceBundle.getString("statements_lbl"));
		statementsItem.setData(Integer.valueOf(STATEMENTS));
		TreeItem levelNumbersItem = new TreeItem(syntaxHltTree, SWT.NONE);
		levelNumbersItem.setText(IsresourceBundle
				.getString("level_numbers_lbl"));
		levelNumbersItem.setData(Integer.valueOf(LEVEL_NUMBER));
		TreeItem figConstItem = new TreeItem(syntaxHltTree, SWT.NONE);
		figConstItem.setText(IsresourceBundle.getString("fig_const_lbl"));
		figConstItem.setData(Integer.valueOf(FIGURATIVE_CONST));
		// The debug current-line item is the only one that loads both a foreground and a
		// background color.
		TreeItem dbgCurrLineItem = new TreeItem(syntaxHltTree, SWT.NONE);
		dbgCurrLineItem.setText(IsresourceBundle.getString("dbg_curr_line_lbl"));
		dbgCurrLineItem.setData(Integer.valueOf(DBG_CURRENT_LINE));
		syntaxHltColorGrp = new Composite(syntaxHltGroup, SWT.NONE);
		GridData syntaxHltColorData = new GridData();
		syntaxHltColorData.heightHint = 100;
		syntaxHltColorData.widthHint = 180;
		syntaxHltColorData.verticalAlignment = SWT.TOP;
		syntaxHltColorGrp.setLayoutData(syntaxHltColorData);
		GridLayout syntaxHltColorLayout = new GridLayout();
		syntaxHltColorLayout.numColumns = 2;
		syntaxHltColorGrp.setLayout(syntaxHltColorLayout);
		syntaxHltBgEditor = new ColorFieldEditor("NONE",
				IsresourceBundle.getString("background_lbl") + ":",
				syntaxHltColorGrp);
		syntaxHltBgEditor.setPage(this);
		syntaxHltBgEditor.setPreferenceStore(getPreferenceStore());
		syntaxHltBgEditor.getColorSelector().addListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (colorMap.containsKey(syntaxHltBgEditor.getPreferenceName())) {
							colorMap.put(syntaxHltBgEditor.getPreferenceName(),
									syntaxHltBgEditor.getColorSelector()
											.getColorValue());
						}
					}
				});
		syntaxHltFgEditor = new ColorFieldEditor("NONE",
				IsresourceBundle.getString("foreground_lbl") + ":",
				syntaxHltColorGrp);
		syntaxHltFgEditor.setPage(this);
		syntaxHltFgEditor.setPreferenceStore(getPreferenceStore());
		syntaxHltFgEditor.getColorSelector().addListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						if (colorMap.containsKey(syntaxHltFgEditor.getPreferenceName())) {
							colorMap.put(syntaxHltFgEditor.getPreferenceName(),
									syntaxHltFgEditor.getColorSelector()
											.getColorValue());
						}
					}
				});
		syntaxHltBgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
		syntaxHltFgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
		
		if (wizard!=null) {
			// Runs after every child exists so computeSize measures the whole page; the
			// ScrolledComposite shows scrollbars once its visible area is smaller than this size.
			rootComposite.setMinSize(contents.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		// Returns the outermost control built here, the one the page framework treats as the page
		// control.
		return (wizard!=null) ? rootComposite : contents;
	}

	// format: 0 for syntax highlighting items, otherwise the source format
	// (1 ANSI, 2 Terminal, 3 Free, 5 Variable, 6 Long Line; 4 is handled like ANSI)
	private void updateEditors(int area, int format) {
		currElement = area;
		// A positive format routes to the source-format editors and 0 routes to the
		// syntax-highlighting ones. The area decides whether the background editor, the foreground
		// editor or both receive a key; the other one is disabled. Example: Variable's Area B item
		// gives area 4, format 5, so key becomes
		// "veltera.syntaxcoloring.areab.variable.background", the source background editor shows
		// that color and the source foreground editor is disabled.
		boolean sourceFormat = format > 0;
		// Stays null only when a nested switch has no case for the format; every area item in the
		// source tree uses a format number that has a case.
		String key = null;
		switch (currElement) {
		case SEQUENCE_NUMBER:
			switch (format) {
			case 1:
			case 4:
				key = "veltera.syntaxcoloring.sequencenumber.ansi.background";
				break;
			case 5:
				key = "veltera.syntaxcoloring.sequencenumber.variable.background";
				break;
			case 6:
				key = "veltera.syntaxcoloring.sequencenumber.longline.background";
				break;
			default:
				break;
			}
			loadBackground(key, sourceFormat);
			unloadForeground(sourceFormat);
			break;
		case INDICATOR_AREA:
			switch (format) {
			case 1:
			case 4:
				key = "veltera.syntaxcoloring.indicatorarea.ansi.background";
				break;
			case 5:
				key = "veltera.syntaxcoloring.indicatorarea.variable.background";
				break;
			case 2:
				key = "veltera.syntaxcoloring.indicatorarea.terminal.background";
				break;
			case 6:
				key = "veltera.syntaxcoloring.indicatorarea.longline.background";
				break;
			default:
				break;
			}
			loadBackground(key, sourceFormat);
			unloadForeground(sourceFormat);
			break;
		case AREA_A:
			switch (format) {
			case 1:
			case 4:
				key = "veltera.syntaxcoloring.areaa.ansi.background";
				break;
			case 2:
				key = "veltera.syntaxcoloring.areaa.terminal.background";
				break;
			case 5:
				key = "veltera.syntaxcoloring.areaa.variable.background";
				break;
			case 6:
				key = "veltera.syntaxcoloring.areaa.longline.background";
				break;
			default:
				break;
			}
			loadBackground(key, sourceFormat);
			unloadForeground(sourceFormat);
			break;
		case AREA_B:
			switch (format) {
			case 1:
			case 4:
				key = "veltera.syntaxcoloring.areab.ansi.background";
				break;
			case 2:
				key = "veltera.syntaxcoloring.areab.terminal.background";
				break;
			case 5:
				key = "veltera.syntaxcoloring.areab.variable.background";
				break;
			case 6:
				key = "veltera.syntaxcoloring.areab.longline.background";
				break;
			default:
				break;
			}
			loadBackground(key, sourceFormat);
			unloadForeground(sourceFormat);
			break;
		// Token kinds have only a foreground color, so the background editor is disabled before
		// the foreground one is loaded.
		case COMMENTS:
			unloadBackground(sourceFormat);
			loadForeground("veltera.syntaxcoloring.comments.foreground",
					sourceFormat);
			break;
		case KEYWORDS:
			unloadBackground(sourceFormat);
			loadForeground("veltera.syntaxcoloring.keywords.foreground",
					sourceFormat);
			break;
		case STRINGS:
			unloadBackground(sourceFormat);
			loadForeground("veltera.syntaxcoloring.strings.foreground",
					sourceFormat);
			break;
		case NUMBERS:
			unloadBackground(sourceFormat);
			loadForeground("veltera.syntaxcoloring.numbers.foreground",
					sourceFormat);
			break;
		case STATEMENTS:
			unloadBackground(sourceFormat);
			loadForeground(
					"veltera.syntaxcoloring.statements.foreground",
					sourceFormat);
			break;
		case LEVEL_NUMBER:
			unloadBackground(sourceFormat);
			loadForeground(
					"veltera.syntaxcoloring.levelnumber.foreground",
					sourceFormat);
			break;
		case FIGURATIVE_CONST:
			unloadBackground(sourceFormat);
			loadForeground(
					"veltera.syntaxcoloring.figurativeconst.foreground",
					sourceFormat);
			break;
		// Uses the same key for any format; the tree offers this area only under ANSI.
		case IDENTIFICATION_AREA:
			loadBackground(
					"veltera.syntaxcoloring.identificationarea.ansi.background",
					sourceFormat);
			unloadForeground(sourceFormat);
			break;
		case IGNORED_AREA:
			switch (format) {
			case 1:
			case 4:
				key = "veltera.syntaxcoloring.ignoredarea.ansi.background";
				break;
			case 2:
				key = "veltera.syntaxcoloring.ignoredarea.terminal.background";
				break;
			case 5:
				key = "veltera.syntaxcoloring.ignoredarea.variable.background";
				break;
			case 3:
				key = "veltera.syntaxcoloring.ignoredarea.free.background";
				break;
			default:
				break;
			}
			loadBackground(key, sourceFormat);
			unloadForeground(sourceFormat);
			break;
		case FREE_AREA:
			loadBackground(
					"veltera.syntaxcoloring.freearea.background",
					sourceFormat);
			unloadForeground(sourceFormat);
			break;
		// Both editors are loaded, so neither stays disabled from an earlier selection.
		case DBG_CURRENT_LINE:
			loadForeground(
					"veltera.syntaxcoloring.debugcurrentline.foreground",
					sourceFormat);
			loadBackground(
					"veltera.syntaxcoloring.debugcurrentline.background",
					sourceFormat);
			break;
		// Reached by format nodes, whose area is NONE; both editors of the routed group are
		// disabled.
		default:
			unloadBackground(sourceFormat);
			unloadForeground(sourceFormat);
			break;
		}
	}

	/**
	 * Chooses the editor of the group selected by the flag that updateEditors computed.
	 */
	private void loadForeground(String key, boolean sourceFormat) {
		if (sourceFormat) {
			load(sourceFormatFgEditor, key, sourceFormatColorGrp);
		} else {
			load(syntaxHltFgEditor, key, syntaxHltColorGrp);
		}
	}

	private void loadBackground(String key, boolean sourceFormat) {
		if (sourceFormat) {
			load(sourceFormatBgEditor, key, sourceFormatColorGrp);
		} else {
			load(syntaxHltBgEditor, key, syntaxHltColorGrp);
		}
	}

	/**
	 * Enables the editor, which an earlier unload may have disabled, renames it to key so its
	 * selector listener writes back under that key, and shows the pending color from colorMap
	 * rather than from the store, so unsaved picks survive moving between items.
	 */
	private void load(ColorFieldEditor editor, String key, Composite colorGroup) {
		RGB rgb = colorMap.get(key);
		editor.setEnabled(true, colorGroup);
		editor.setPreferenceName(key);
		editor.getColorSelector().setColorValue(rgb);
	}

	/**
	 * Disabling is the only cleanup; the editor keeps its last preference name and color.
	 */
	private void unloadForeground(boolean sourceFormat) {
		if (sourceFormat) {
			sourceFormatFgEditor.setEnabled(false, sourceFormatColorGrp);
		} else {
			syntaxHltFgEditor.setEnabled(false, syntaxHltColorGrp);
		}
	}

	private void unloadBackground(boolean sourceFormat) {
		if (sourceFormat) {
			sourceFormatBgEditor.setEnabled(false, sourceFormatColorGrp);
		} else {
			syntaxHltBgEditor.setEnabled(false, syntaxHltColorGrp);
		}
	}

	/**
	 * Reads the store once: each flag comes from the stored value when the key is present and
	 * otherwise from its default, and every color key is copied into colorMap. Later edits change
	 * only colorMap and the two flag fields until store runs.
	 */
	public void init(IWorkbench workbench) {
		IPreferenceStore preferenceStore = VelteraEditorPlugin.getDefault()
				.getPreferenceStore();
		setPreferenceStore(preferenceStore);
		if (preferenceStore
				.contains("veltera.syntaxhighlighting.enabled")) {
			syntaxHltEnabled = preferenceStore
					.getBoolean("veltera.syntaxhighlighting.enabled");
		} else {
			syntaxHltEnabled = preferenceStore
					.getDefaultBoolean("veltera.syntaxhighlighting.enabled");
		}
		if (preferenceStore
				.contains("veltera.sourceformat.enabled")) {
			sourceFormatEnabled = preferenceStore
					.getBoolean("veltera.sourceformat.enabled");
		} else {
			sourceFormatEnabled = preferenceStore
					.getDefaultBoolean("veltera.sourceformat.enabled");
		}
		// updateEditors can only show and record colors for keys put here, so a new tree item
		// needs its key added both here and in updateEditors.
		colorMap
				.put(
						"veltera.syntaxcoloring.areaa.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areaa.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areaa.terminal.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areaa.terminal.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areaa.variable.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areaa.variable.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areaa.longline.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areaa.longline.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areab.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areab.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areab.terminal.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areab.terminal.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areab.variable.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areab.variable.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.areab.longline.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.areab.longline.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.indicatorarea.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.indicatorarea.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.indicatorarea.terminal.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.indicatorarea.terminal.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.indicatorarea.variable.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.indicatorarea.variable.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.indicatorarea.longline.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.indicatorarea.longline.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.identificationarea.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.identificationarea.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.ignoredarea.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.ignoredarea.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.ignoredarea.terminal.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.ignoredarea.terminal.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.ignoredarea.variable.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.ignoredarea.variable.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.ignoredarea.free.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.ignoredarea.free.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.freearea.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.freearea.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.sequencenumber.ansi.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.sequencenumber.ansi.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.sequencenumber.variable.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.sequencenumber.variable.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.sequencenumber.longline.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.sequencenumber.longline.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.comments.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.comments.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.strings.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.strings.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.numbers.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.numbers.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.statements.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.statements.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.keywords.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.keywords.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.levelnumber.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.levelnumber.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.figurativeconst.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.figurativeconst.foreground"));
		colorMap
				.put(
						"veltera.syntaxcoloring.debugcurrentline.background",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.debugcurrentline.background"));
		colorMap
				.put(
						"veltera.syntaxcoloring.debugcurrentline.foreground",
						PreferenceConverter
								.getColor(
										preferenceStore,
										"veltera.syntaxcoloring.debugcurrentline.foreground"));
	}

	/**
	 * Pending values are written first. Only then is the active editor, if it is an VelteraEditor,
	 * asked to repaint with them.
	 */
	public boolean performOk() {
		store();
		// Finds the active editor through the active window and page of the plugin's workbench;
		// only that editor, and only when it is a VelteraEditor, is redrawn and refreshed by this
		// method.
		IEditorPart currentEditor = VelteraEditorPlugin.getDefault().getWorkbench()
		.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (currentEditor != null
				&& currentEditor instanceof VelteraEditor) {
			VelteraEditor editor = (VelteraEditor) currentEditor;
			editor.redraw();
			editor.refreshEditor();
		}
		// PreferencePage.performOk returns true, which lets the dialog close.
		return super.performOk();
	}

	public void store() {
		// Writes every colorMap entry, changed or not, then both flags; the field editors' own
		// store methods are never called, so values reach the store only through this map and the
		// two flag fields.
		Iterator<String> it = colorMap.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			PreferenceConverter.setValue(getPreferenceStore(), name, colorMap
					.get(name));
		}
		getPreferenceStore().setValue(
				"veltera.sourceformat.enabled",
				sourceFormatEnabled);
		getPreferenceStore().setValue(
				"veltera.syntaxhighlighting.enabled",
				syntaxHltEnabled);
	}

	protected void performDefaults() {
		// Resets pending state to store defaults without writing the store; the values persist
		// only if store runs later. Enablement follows each group flag, even for an editor the
		// current selection had disabled.
		sourceFormatEnabled = getPreferenceStore().getDefaultBoolean(
				"veltera.sourceformat.enabled");
		sourceFormatEnEditor.loadDefault();
		sourceFormatTree.setEnabled(sourceFormatEnabled);
		sourceFormatBgEditor.setEnabled(sourceFormatEnabled,
				sourceFormatColorGrp);
		sourceFormatFgEditor.setEnabled(sourceFormatEnabled,
				sourceFormatColorGrp);
		syntaxHltEnabled = getPreferenceStore().getDefaultBoolean(
				"veltera.syntaxhighlighting.enabled");
		syntaxHltEnEditor.loadDefault();
		syntaxHltTree.setEnabled(syntaxHltEnabled);
		syntaxHltBgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
		syntaxHltFgEditor.setEnabled(syntaxHltEnabled, syntaxHltColorGrp);
		// Calling put while iterating keySet is fine here because every put replaces the value of
		// an existing key and leaves the map's structure unchanged.
		Iterator<String> it = colorMap.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			colorMap.put(name, PreferenceConverter.getDefaultColor(
					getPreferenceStore(), name));
		}
		// Only editors whose current name is a colorMap key change; one still named "NONE" finds
		// no entry and keeps its color.
		refreshColor(sourceFormatBgEditor);
		refreshColor(sourceFormatFgEditor);
		refreshColor(syntaxHltBgEditor);
		refreshColor(syntaxHltFgEditor);
		super.performDefaults();
	}

	private void refreshColor(ColorFieldEditor editor) {
		RGB rgb = colorMap.get(editor.getPreferenceName());
		if (rgb != null) {
			editor.getColorSelector().setColorValue(rgb);
		}
	}

	// IWizardPage interface implementation
	public boolean canFlipToNextPage() {
		// isPageComplete is always true, so this reduces to whether the wizard offers a page after
		// this one.
		return isPageComplete() && getNextPage() != null;
	}

	public String getName() {
		return "SyntaxColoringPreferencePage";
	}

	public IWizardPage getNextPage() {
		// Outside a wizard there is no next page.
		if (wizard==null) {
			return null;
		}
		return wizard.getNextPage(this);
	}

	public IWizardPage getPreviousPage() {
		// Returns whatever was last passed to setPreviousPage, or null if it was never called.
		return prevPage;
	}

	public IWizard getWizard() {
		return wizard;
	}

	public boolean isPageComplete() {
		return true;
	}

	public void setPreviousPage(IWizardPage page) {
		this.prevPage=page;
	}

	public void setWizard(IWizard newWizard) {
		wizard=newWizard;
	}

}
