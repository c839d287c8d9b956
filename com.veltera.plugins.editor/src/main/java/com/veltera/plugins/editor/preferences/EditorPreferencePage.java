/*
 * Builds the settings page for the Veltera editor, which works both as a workbench preference page
 * and, once a wizard is set, as a wizard page. createContents lays out field editors bound to the
 * plugin's preference store, plus hand-built controls for tab width and for tab stops per source
 * format; init must run first so the store and the vertical-lines flag are ready. Tab stops for
 * five source formats are kept as comma-separated strings in data slots of the tab list, keyed by
 * preference name: loadProp fills them from the store, loadList shows the selected format,
 * createString writes edits back, and store copies all five to the store. performOk saves and
 * refreshes the active Veltera editor, while performDefaults resets controls without saving.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.StringTokenizer;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Implements IWizardPage itself: the wizard and the previous page are only held in fields, and
 * whether a wizard is set decides if the content scrolls and if the preference links are added.
 */
public class EditorPreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage , IWizardPage
{
    /**
     * Largest tab stop the Add button accepts; values outside 1 to this number are dropped with no
     * message.
     */
    private static int MAX_TAB_STOP = 317;

    private BooleanFieldEditor foldingEditor;
    private RadioGroupFieldEditor reconcilingEditor;
    private BooleanFieldEditor showTooltipMouseHoverEditor;
    private BooleanFieldEditor lineNumberEditor;
    private BooleanFieldEditor showVerticalLinesEditor;
    private BooleanFieldEditor openDeclarationEditor;
    private BooleanFieldEditor handMouseIconEnabledEditor;
    private IntegerFieldEditor handMouseIconDelayEditor;
    private ColorFieldEditor verticalLinesFgEditor;
    private BooleanFieldEditor insertSpacesEditor;
    private BooleanFieldEditor showHRuler;
    private Composite verticalLinesFgEditorCmp;
    private Composite handMouseIconDelayCmp;
    private Combo sourceFormatCmb;
    private Text newTabTxt;
    private Text tabWidthTxt;
    private List tabList;
    private Button addTabBtn;
    private Button deleteTabBtn;

    /**
     * Working copy of the show-vertical-lines setting: seeded in init, updated by the checkbox
     * listener, reset in performDefaults, and written to the store directly in store().
     */
    private boolean showVerticalLines;

    /**
     * Set only through setPreviousPage, by the wizard framework.
     */
    private IWizardPage prevPage;

    /**
     * Null on the preference-dialog path; if set through setWizard before createContents, the
     * content becomes scrollable and next-page lookup goes to the wizard.
     */
    private IWizard wizard;

    /**
     * Keeps the dialog's Restore Defaults and Apply buttons, unlike the titled constructor.
     */
    public EditorPreferencePage()
    {
    }

    public EditorPreferencePage(String title)
    {
        super(title);
        // Removes the Restore Defaults and Apply buttons for pages built with a title.
        noDefaultAndApplyButton();
    }

    protected Control createContents(Composite parent)
    {
    	ScrolledComposite scroll = null;
    	Composite composite;
    	Composite mainComp;
    	// In a wizard the page can be smaller than its content, so the controls go into a scrolled
    	// composite and that is returned as the page control; otherwise the inner composite is
    	// returned directly.
    	if (wizard != null) {
    		scroll = new ScrolledComposite(
    				parent,
					SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	    	// Both expand flags make the content fill the viewport; scrollbars appear only below
	    	// the minimum size set at the end of this method.
	    	scroll.setExpandHorizontal(true);
	    	scroll.setExpandVertical(true);
	    	composite = new Composite(scroll, SWT.NONE);
	    	scroll.setContent(composite);
	    	mainComp = scroll;
    	} else {
        	composite = new Composite(parent, SWT.NONE);
        	mainComp = composite;
        }
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        // The links cast getContainer() to a workbench preference container, which holds inside
        // the preferences dialog, so they are added only when no wizard is set.
        if (wizard == null) {
	        Composite linkComp = PluginUtilities.addPreferenceLink(
	        		composite,
	        		(IWorkbenchPreferenceContainer)getContainer(),
					IsresourceBundle.getString("text_editor_lnk"),
					"org.eclipse.ui.preferencePages.GeneralTextEditor");
	        GridData gridData = new GridData();
	        gridData.horizontalSpan = 2;
	        linkComp.setLayoutData(gridData);
	        linkComp = PluginUtilities.addPreferenceLink(
	        		composite,
	        		(IWorkbenchPreferenceContainer)getContainer(),
					IsresourceBundle.getString("line_delimiter_lnk"),
					"org.eclipse.ui.preferencePages.Workspace"); //$NON-NLS-1$
	        // Gets its own GridData, so both links span the two columns.
	        gridData = new GridData();
	        gridData.horizontalSpan = 2;
	        linkComp.setLayoutData(gridData);
        }

        Group g = new Group(composite, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        g.setLayoutData(gridData);
        layout = new GridLayout();
        // Four columns: width label, width text, spacer and insert-spaces checkbox on the first
        // row, then format label and combo, then the tab-stops group spanning all four.
        layout.numColumns = 4;
        g.setLayout(layout);

        g.setText("Tabs");

        Label l = new Label(g, SWT.NONE);
        l.setText(IsresourceBundle.getString("tab_width_lbl") + ":");

        tabWidthTxt = new Text(g, SWT.BORDER);
        gridData = new GridData();
        gridData.widthHint = 40;
        tabWidthTxt.setLayoutData(gridData);
        // Two characters caps the width at 99; longer input is stopped before the modify listener
        // sees it.
        tabWidthTxt.setTextLimit(2);

        // Every change reparses the text; empty or non-numeric text shows an error and marks the
        // page invalid, and a later parseable value clears both.
        tabWidthTxt.addModifyListener(new ModifyListener()
                {
                    public void modifyText(ModifyEvent e)
                    {
                        try
                        {
                            int i = Integer.parseInt(tabWidthTxt.getText());
                            setErrorMessage(null);
                            setValid(true);
                        }
                        catch (NumberFormatException ex)
                        {
                            setErrorMessage("Invalid value for " + IsresourceBundle.getString("tab_width_lbl"));
                            setValid(false);
                        }
                    }
                });

        // Set after the listener is attached, so the stored value is checked at once and a bad
        // stored value leaves the page invalid from the start.
        tabWidthTxt.setText(VelteraEditorPlugin.getStringFromStore("veltera.tabwidth"));

        // Empty 20-pixel label acting as a spacer in the third column.
        l = new Label(g, SWT.NONE);
        gridData = new GridData();
        gridData.widthHint = 20;
        l.setLayoutData(gridData);

        // Insert spaces
        Composite c = new Composite(g, SWT.NONE);
        // Each field editor gets its own composite as parent, so its layout settings stay apart
        // from the group's four-column grid.
        insertSpacesEditor = new BooleanFieldEditor("veltera.insertspaces",
        		IsresourceBundle.getString("insert_spaces_lbl"),
        		c);
        insertSpacesEditor.setPage(this);
        insertSpacesEditor.setPreferenceStore(getPreferenceStore());
        // load copies the stored value into the checkbox; it goes back to the store only when
        // store() calls store on this editor.
        insertSpacesEditor.load();

        l = new Label(g, SWT.NONE);
        l.setText(IsresourceBundle.getString("src_format_lbl") + ":");

        // Each entry maps its label to the preference key holding its tab stops
        sourceFormatCmb = new Combo(g, SWT.BORDER | SWT.READ_ONLY);
        sourceFormatCmb.add("ANSI");
        sourceFormatCmb.setData("ANSI","veltera.tabs.ansi");
        sourceFormatCmb.add("Terminal");
        sourceFormatCmb.setData("Terminal","veltera.tabs.terminal");
        sourceFormatCmb.add("Free");
        sourceFormatCmb.setData("Free","veltera.tabs.free");
        sourceFormatCmb.add("Variable");
        sourceFormatCmb.setData("Variable","veltera.tabs.variable");
        sourceFormatCmb.add("Long Line");
        sourceFormatCmb.setData("Long Line","veltera.tabs.longline");
        // ANSI is selected first, so the list shown when the page opens holds the ANSI tab stops.
        sourceFormatCmb.select(0);

        // Switching format only reloads the list from its data slot; edits survive because
        // createString saves them into the slot after each add or delete.
        sourceFormatCmb.addSelectionListener (new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                loadList();
            }
        });

        // Tab stops
        Group gTabStops = new Group(g, SWT.NONE);
        gTabStops.setText("Tab Stops");
        layout = new GridLayout();
        layout.numColumns = 2;
        gTabStops.setLayout(layout);
        gridData = new GridData();
        gridData.horizontalSpan = 4;
        gTabStops.setLayoutData(gridData);

        newTabTxt = new Text(gTabStops, SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 50;
        newTabTxt.setLayoutData(gridData);
        // Rejects inserted text that does not parse as an integer, such as letters or a lone
        // minus; empty text, as sent for deletions, always passes.
        newTabTxt.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e)
            {
                if (e.text.length() > 0)
                {
                    try
                    {
                        Integer.parseInt(e.text);
                    }
                    catch (NumberFormatException ex)
                    {
                        e.doit = false;
                    }
                }
            }
        });

        addTabBtn = new Button(gTabStops, SWT.PUSH);
        addTabBtn.setText("Add");
        addTabBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // Empty input just returns focus to the field.
                if (newTabTxt.getText().length() > 0)
                {
                    try
                    {
                        int newTab = Integer.parseInt(newTabTxt.getText());
                        // Out-of-range values are ignored with no message, and the text stays in
                        // the field.
                        if (newTab < 1 || newTab > MAX_TAB_STOP)
                            return;

                        // The list is kept ascending, so the scan stops at the first larger stop
                        // and inserts there, while an equal stop means a duplicate and nothing is
                        // added. Example: with 8, 16, 24 and input 12, the scan passes 8, breaks
                        // at index 1 on 16, and the list becomes 8, 12, 16, 24.
                        int index = 0;
                        for (; index < tabList.getItemCount(); index++)
                        {
                            // If an item does not parse, the catch below ends the add with no
                            // change.
                            int curTab = Integer.parseInt(tabList.getItem(index));
                            if (curTab == newTab)
                                return;
                            else if (curTab > newTab)
                                break;
                        }
                        // When the scan ran to the end, the new stop is the largest and is
                        // appended.
                        if (index < tabList.getItemCount())
                            tabList.add(newTabTxt.getText(), index);
                        else
                            tabList.add(newTabTxt.getText());
                        // Writes the edited list back into the current format's data slot at once,
                        // which is what lets a format switch keep the change.
                        createString();
                    }
                    catch (NumberFormatException nfe)
                    {
                    }
                }
                newTabTxt.setFocus();
            }
        });

        gridData = new GridData();
        gridData.widthHint = 60;
        addTabBtn.setLayoutData(gridData);

        // Multi-select, so several stops can be removed with one Delete.
        tabList = new List(gTabStops, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 100;
        tabList.setLayoutData(gridData);

        // The list must exist before its data slots are filled, and all five formats are loaded up
        // front so store() writes every format even if the user never views it.
        loadProp("veltera.tabs.ansi");
        loadProp("veltera.tabs.terminal");
        loadProp("veltera.tabs.free");
        loadProp("veltera.tabs.variable");
        loadProp("veltera.tabs.longline");
        // Shows the stops of the selected format, ANSI at this point.
        loadList();

        deleteTabBtn = new Button(gTabStops, SWT.PUSH);
        deleteTabBtn.setText("Delete");
        deleteTabBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // getSelectionIndex is -1 when nothing is selected, so Delete then does nothing.
                if (tabList.getSelectionIndex() >= 0)
                {
                    tabList.remove(tabList.getSelectionIndices());
                    createString();
                }
            }
        });

        gridData = new GridData();
        gridData.widthHint = 60;
        gridData.verticalAlignment = SWT.TOP;
        deleteTabBtn.setLayoutData(gridData);

        // Misc
        g = new Group(composite, SWT.NONE);
        g.setText("Miscellaneous");

        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        g.setLayoutData(gridData);

        layout = new GridLayout();
        // Default single-column layout, so each editor composite sits on its own row.
        g.setLayout(layout);

        c = new Composite(g, SWT.NONE);
        foldingEditor = new BooleanFieldEditor("veltera.folding.enabled",
        		IsresourceBundle.getString("en_folding_lbl"),
                c);
        foldingEditor.setPage(this);
        foldingEditor.setPreferenceStore(getPreferenceStore());
        foldingEditor.load();

        c = new Composite(g, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 3;
        c.setLayout(layout);

        // Stored values are the strings 0, 1 and 2 for always, when opening a file, and never.
        String[][] options = {
                {IsresourceBundle.getString("always_lbl"), Integer.toString(0)},
                {IsresourceBundle.getString("when_opening_file_lbl"), Integer.toString(1)},
                {IsresourceBundle.getString("never_lbl"), Integer.toString(2)}};
        // Three radio columns and no surrounding group box, from the final false.
        reconcilingEditor = new RadioGroupFieldEditor("veltera.reconciling.enabled",
        		IsresourceBundle.getString("en_reconc_lbl"),
                3, options, c, false);
        reconcilingEditor.setPage(this);
        reconcilingEditor.setPreferenceStore(getPreferenceStore());
        reconcilingEditor.load();

        c = new Composite(g, SWT.NONE);
        showTooltipMouseHoverEditor = new BooleanFieldEditor("veltera.showtooltipmousehover.enabled",
        		IsresourceBundle.getString("show_tooltip_mh_lbl"),
                c);
        showTooltipMouseHoverEditor.setPage(this);
        showTooltipMouseHoverEditor.setPreferenceStore(getPreferenceStore());
        showTooltipMouseHoverEditor.load();

        c = new Composite(g, SWT.NONE);
        showHRuler = new BooleanFieldEditor("veltera.showhruler",
        		IsresourceBundle.getString("show_h_ruler_lbl"),
                c);
        showHRuler.setPage(this);
        showHRuler.setPreferenceStore(getPreferenceStore());
        showHRuler.load();

        c = new Composite(g, SWT.NONE);
        lineNumberEditor = new BooleanFieldEditor("lineNumberRuler",
        		IsresourceBundle.getString("show_line_numbers_lbl"),
                c);
        lineNumberEditor.setPage(this);
        // Uses the shared text editor store and its key, so this checkbox changes the line-number
        // setting in that store rather than in this plugin's store.
        lineNumberEditor.setPreferenceStore(EditorsUI.getPreferenceStore());
        lineNumberEditor.load();

        // Two-column composite without margins: the vertical-lines checkbox and color editor sit
        // side by side, and the open-declaration checkbox wraps to the next row.
        c = new Composite(g, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        c.setLayout (layout);

        Composite c1 = new Composite(c, SWT.NONE);
        showVerticalLinesEditor = new BooleanFieldEditor("veltera.syntaxcoloring.showareadelimiterlines",
        		IsresourceBundle.getString("show_vertical_lines_lbl"),
                c1);
        showVerticalLinesEditor.setPage(this);
        showVerticalLinesEditor.setPreferenceStore(getPreferenceStore());
        showVerticalLinesEditor.load();
        // The listener reads verticalLinesFgEditor, created just below; it fires on user toggles
        // after this method has finished, when the field is already set.
        showVerticalLinesEditor.setPropertyChangeListener(
        		new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						showVerticalLines = showVerticalLinesEditor.getBooleanValue();
						verticalLinesFgEditor.setEnabled(showVerticalLines, verticalLinesFgEditorCmp);
					}
				});

        verticalLinesFgEditorCmp = new Composite(c, SWT.NONE);
        verticalLinesFgEditor = new ColorFieldEditor("veltera.syntaxcoloring.areadelimiterlinescolor",
                                                     "Color:",
                                                     verticalLinesFgEditorCmp);
        verticalLinesFgEditor.setPage(this);
        verticalLinesFgEditor.setPreferenceStore(getPreferenceStore());
        verticalLinesFgEditor.load();
        // Initial enablement comes from the flag read in init, not from the checkbox.
        verticalLinesFgEditor.setEnabled(showVerticalLines, verticalLinesFgEditorCmp);

        // Open Declaration New Editor
        Composite openDeclCmp = new Composite(c, SWT.NONE);
        openDeclarationEditor = new BooleanFieldEditor("veltera.opendeclaration.neweditor",
        		IsresourceBundle.getString("open_decl_new_editor_lbl"),
                openDeclCmp);
        openDeclarationEditor.setPage(this);
        openDeclarationEditor.setPreferenceStore(getPreferenceStore());
        openDeclarationEditor.load();

        // Hand Mouse Icon
        Group handMouseGroup = new Group(g, SWT.NONE);
        handMouseGroup.setText(IsresourceBundle.getString("var_hand_mouse_icon_lbl"));
        layout = new GridLayout();
        layout.numColumns = 2;
        handMouseGroup.setLayout(layout);

        Composite handEnCmp = new Composite(handMouseGroup, SWT.NONE);
        handMouseIconEnabledEditor =
            new BooleanFieldEditor("veltera.editor.handmouseicon.enabled",
            		IsresourceBundle.getString("enabled_lbl"), handEnCmp);
        handMouseIconEnabledEditor.setPage(this);
        handMouseIconEnabledEditor.setPreferenceStore(getPreferenceStore());
        handMouseIconEnabledEditor.load();

        // Kept both as a field, for performDefaults, and as a local that the listener below
        // captures.
        Composite handDelCmp = handMouseIconDelayCmp = new Composite(handMouseGroup, SWT.NONE);
        handMouseIconDelayEditor =
            new IntegerFieldEditor("veltera.editor.handmouseicon.delay",
            					IsresourceBundle.getString("delay_lbl"),
            					handDelCmp);
        // getTextControl returns the text the editor already made in this parent, which is then
        // fixed at 50 pixels wide.
        Text delayTxt = handMouseIconDelayEditor.getTextControl(handDelCmp);
        GridData gd = new GridData();
        gd.widthHint = 50;
        delayTxt.setLayoutData(gd);
        handMouseIconDelayEditor.setPage(this);
        handMouseIconDelayEditor.setPreferenceStore(getPreferenceStore());
        handMouseIconDelayEditor.load();
        // Initial enablement reads the stored flag rather than the checkbox just loaded.
        boolean en =
            VelteraEditorPlugin.getBooleanFromStore("veltera.editor.handmouseicon.enabled");
        delayTxt.setEnabled(en);
        handMouseIconDelayEditor.getLabelControl(handDelCmp).setEnabled(en);
        // Toggling the checkbox enables or disables both the delay text and its label.
        handMouseIconEnabledEditor.setPropertyChangeListener(
        		new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent event) {
						final boolean en =
				            handMouseIconEnabledEditor.getBooleanValue();
				        handMouseIconDelayEditor.getTextControl(handDelCmp).setEnabled(en);
				        handMouseIconDelayEditor.getLabelControl(handDelCmp).setEnabled(en);
					}
				});

        if (wizard != null) {
        	// Done last, once every child exists, so the minimum size covers all the content and
        	// scrollbars appear when the wizard area is smaller.
        	scroll.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
        
        return mainComp;
    }
    
    /**
     * Copies one format's stored stops into the tab list's data slot under the same key, falling
     * back to the store default when the key has no value. It only fills the slot; loadList
     * displays it.
     */
    private void loadProp(String prop)
    {
        IPreferenceStore ps = getPreferenceStore();
        if (ps.contains(prop))
            tabList.setData(prop, ps.getString(prop));
        else
            tabList.setData(prop, ps.getDefaultString(prop));
    }

    /**
     * Replaces one format's slot with its default; the store is untouched until store() runs.
     */
    private void loadDefault(String prop)
    {
        IPreferenceStore ps = getPreferenceStore();
        tabList.setData(prop, ps.getDefaultString(prop));
    }

    private void loadList()
    {
        // The combo text is the selected label, which looks up the key set for it in the combo's
        // data, for example Terminal gives veltera.tabs.terminal.
        String prop = (String)sourceFormatCmb.getData(sourceFormatCmb.getText());
        loadList(prop);
    }

    private void loadList(String prop)
    {
        String plist = (String)tabList.getData(prop);
        // A missing slot shows as an empty list.
        if(plist == null) {
            plist = "";
        }
        // StringTokenizer skips empty tokens, so a slot of 8,,16 shows as 8 and 16.
        StringTokenizer st = new StringTokenizer(plist,",");
        // Cleared before filling, so the list shows only the chosen format.
        tabList.removeAll();
        while (st.hasMoreTokens())
            tabList.add(st.nextToken());
    }

    public void init(IWorkbench workbench)
    {
        // Every field editor here except the line-number one uses this store, so init must run
        // before createContents.
        IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
        setPreferenceStore(store);

        // Takes the stored value if one is set, else the default.
        if (store.contains("veltera.syntaxcoloring.showareadelimiterlines"))
            showVerticalLines = store.getBoolean("veltera.syntaxcoloring.showareadelimiterlines");
        else
            showVerticalLines = store.getDefaultBoolean("veltera.syntaxcoloring.showareadelimiterlines");
    }

    private void createString()
    {
        String prop = (String)sourceFormatCmb.getData(sourceFormatCmb.getText());
        createString(prop);
    }

    /**
     * Joins the items with commas in list order, so 8, 12, 16 becomes 8,12,16; an empty list
     * stores an empty string, which loadList shows as no stops.
     */
    private void createString(String prop)
    {
        if (tabList.getItemCount() > 0)
        {
            StringBuilder sb = new StringBuilder(tabList.getItem(0));
            for (int i = 1; i < tabList.getItemCount(); i++)
                sb.append(",").append(tabList.getItem(i));
            tabList.setData(prop, sb.toString());
        }
        else
            tabList.setData(prop, "");
    }

    /**
     * Saves first, then redraws the active editor only when it is an VELTERA editor, so it picks
     * up the new values.
     */
    public boolean performOk()
    {
        store();

        IEditorPart editor = VelteraEditorPlugin.getDefault().
            getWorkbench().
            getActiveWorkbenchWindow().
            getActivePage().
            getActiveEditor();

        if (editor != null && editor instanceof VelteraEditor)
        {
            VelteraEditor velteraEditor = (VelteraEditor)editor;
            velteraEditor.redraw();
            velteraEditor.refreshEditor();
        }
    	
        // Returns the superclass result, which the dialog uses to decide whether to close.
        return super.performOk();
    }

    /**
     * Needs createContents to have run, since it reads every editor and control on the page.
     */
    public void store()
    {
        foldingEditor.store();
        showHRuler.store();
        reconcilingEditor.store();
        // Saved as the field's raw text; the modify listener is what keeps it numeric while the
        // page is valid.
        getPreferenceStore().setValue("veltera.tabwidth", tabWidthTxt.getText());
        insertSpacesEditor.store();
        showTooltipMouseHoverEditor.store();
        lineNumberEditor.store();
        openDeclarationEditor.store();
        handMouseIconDelayEditor.store();
        handMouseIconEnabledEditor.store();

        // Tabs
        getPreferenceStore().setValue("veltera.tabs.ansi",
                                      (String)tabList.getData("veltera.tabs.ansi"));
        getPreferenceStore().setValue("veltera.tabs.terminal",
                                      (String)tabList.getData("veltera.tabs.terminal"));
        getPreferenceStore().setValue("veltera.tabs.free",
                                      (String)tabList.getData("veltera.tabs.free"));
        getPreferenceStore().setValue("veltera.tabs.variable",
                                      (String)tabList.getData("veltera.tabs.variable"));
        getPreferenceStore().setValue("veltera.tabs.longline",
                                      (String)tabList.getData("veltera.tabs.longline"));

        // The vertical-lines flag is written from the tracked field, not through
        // showVerticalLinesEditor.
        getPreferenceStore().setValue("veltera.syntaxcoloring.showareadelimiterlines", showVerticalLines);
        verticalLinesFgEditor.store();
    }
    
    /**
     * Resets controls and the five tab-stop slots to store defaults without saving; values reach
     * the store only through store().
     */
    protected void performDefaults()
    {
        foldingEditor.loadDefault();
        showHRuler.loadDefault();
        reconcilingEditor.loadDefault();
        tabWidthTxt.setText(getPreferenceStore().getDefaultString("veltera.tabwidth"));
        insertSpacesEditor.loadDefault();
        showTooltipMouseHoverEditor.loadDefault();
        lineNumberEditor.loadDefault();

        // Tabs
        loadDefault("veltera.tabs.ansi");
        loadDefault("veltera.tabs.terminal");
        loadDefault("veltera.tabs.free");
        loadDefault("veltera.tabs.variable");
        loadDefault("veltera.tabs.longline");
        // Refreshes the visible list from the reset slot of the selected format.
        loadList();

        // Reset directly, since the color editor's enablement below reads this field.
        showVerticalLines =
            getPreferenceStore().getDefaultBoolean("veltera.syntaxcoloring.showareadelimiterlines");
        showVerticalLinesEditor.loadDefault();
        openDeclarationEditor.loadDefault();
        handMouseIconDelayEditor.loadDefault();
        handMouseIconEnabledEditor.loadDefault();
        // Reapplies the delay editor's enablement from the reset checkbox value.
        handMouseIconDelayEditor.setEnabled(handMouseIconEnabledEditor.getBooleanValue(), handMouseIconDelayCmp);

        verticalLinesFgEditor.loadDefault();
        verticalLinesFgEditor.setEnabled(showVerticalLines, verticalLinesFgEditorCmp);
    }

    @Override
	public boolean canFlipToNextPage() {
		// False whenever no wizard is set, because getNextPage then returns null.
		return isPageComplete() && getNextPage() != null;
	}

	@Override
	public String getName() {
		return "EditorPreferencePage";
	}

	@Override
	public IWizardPage getNextPage() {
		// Without a wizard there is no next page.
		if (wizard == null) {
			return null;
		}
		return wizard.getNextPage(this);
	}

	@Override
	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public boolean isPageComplete() {
		// Always complete, so canFlipToNextPage depends only on a next page existing.
		return true;
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		// Recorded so getPreviousPage can return it for back navigation.
		prevPage = page;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		// Must be called before createContents for the scrollable, link-free layout to be used.
		wizard = newWizard;
	}
}
