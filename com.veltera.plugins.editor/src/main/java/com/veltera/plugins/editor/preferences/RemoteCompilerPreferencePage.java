/*
 * Edits a remote compiler configuration kept in an XML file, whose path is stored in the plugin
 * preference store. createContents lays out the server, folder and preprocessor controls, then
 * load reads the file into them. Each preprocessor gets its own PPTabGroup, stored as data on
 * ppTabContainer under its name and shown through a StackLayout when it is picked in ppList.
 * Validation, selection and saving all look groups up by list item text, so list items and data
 * keys must stay in step. validatePage reruns validateAll after most edits, and performOk writes
 * the XML with writeXmlFile before it stores the path.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.remote.IRemoteCompiler;
import com.veltera.interfaces.compiler.remote.IRemoteOption;
import com.veltera.interfaces.compiler.remote.IRemotePreProcessor;
import com.veltera.interfaces.compiler.remote.IRemoteVariable;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.EnvVarDialog;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.PopupList;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The page counts as valid only while validateAll reports no error; a warning about the
 * configuration file path still allows OK.
 */
public class RemoteCompilerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Preprocessor names in file or insertion order; each item's text is also the data key on
     * ppTabContainer for that preprocessor's PPTabGroup.
     */
    private List ppList;

    private Text portTxt;
    private Text hostTxt;
    private Text outFolderTxt;
    private Text deplFolderTxt;
    private Button cleanWhenExitBtn;

    /**
     * Layout of ppTabContainer; its topControl decides which preprocessor's tab folder, or the
     * placeholder from createEmptyTabGroup, is visible.
     */
    private StackLayout stackLayout;
    private Composite ppTabContainer;

    /**
     * Holds the configuration file path; load sets it, writeXmlFile writes to it and performOk
     * stores it.
     */
    private Text rcFileTxt;

    private Button rcFileBrowseBtn;
    private Button outFolderBrowseBtn;
    private Button deplFolderBrowseBtn;
    private Button addPPBtn;
    private Button removePPBtn;
    private Button renamePPBtn;

    /**
     * Widgets for one preprocessor's editor, with General, Options and Environment tabs;
     * writeXmlFile reads these fields directly, so until OK the widgets are the only store of the
     * preprocessor's settings.
     */
    private class PPTabGroup {
        CTabFolder tab;
        Text nameTxt;
        Text executableTxt;
        Button executableBrowseBtn;
        Text outExtTxt;
        Text lstExtTxt;
        Text errExtTxt;

        Table optTbl;
        Button addOptBtn;
        Button editOptBtn;
        Button removeOptBtn;
        Button removeAllOptBtn;
        Table varTbl;
        Button addEnvVarBtn;
        Button editEnvVarBtn;
        Button removeEnvVarBtn;
        Button removeAllEnvVarBtn;
        Button appendEnvBtn;
        Button replaceEnvBtn;

        /**
         * Returns a message when the executable path names nothing on disk, or null otherwise; an
         * empty field gives new File(""), which does not exist, so a freshly added preprocessor
         * starts out invalid.
         */
        String validate() {
            if (!new File(executableTxt.getText()).exists()) {
                return IsresourceBundle.getString("set_valid_exec_msg");
            }
            return null;
        }

        /**
         * Builds the tab folder under parent and fills it from rpp when one is given; otherwise
         * nameStr, if not null, becomes the name. Passing both as null gives a blank group, as
         * createEmptyTabGroup does.
         */
        void createControl(Composite parent, IRemotePreProcessor rpp, String nameStr) {
            //////////////////////////////////////////////////////////////////////
            // MAIN COMPOSITE
            //////////////////////////////////////////////////////////////////////
            tab = new CTabFolder(parent, SWT.BORDER);

            //////////////////////////////////////////////////////////////////////
            // GENERAL TAB ITEM
            //////////////////////////////////////////////////////////////////////
            CTabItem tabItem = new CTabItem(tab, SWT.NONE);
            tabItem.setText("General");
            // Two-column grid: labels go in the left column and fields in the right, while the
            // name and executable rows span both.
            Composite generalComposite = new Composite(tab, SWT.NONE);
            tabItem.setControl(generalComposite);
            GridLayout gridLayout2 = new GridLayout();
            gridLayout2.numColumns = 2;
            generalComposite.setLayout(gridLayout2);

            //////////////////////////////////////////////////////////////////////
            // name
            //////////////////////////////////////////////////////////////////////
            Composite nameComposite = new Composite(generalComposite, SWT.NONE);
            GridData gridData5 = new GridData(GridData.FILL_HORIZONTAL);
            gridData5.horizontalSpan = 2;
            nameComposite.setLayoutData(gridData5);
            GridLayout gridLayout5 = new GridLayout();
            gridLayout5.numColumns = 2;
            nameComposite.setLayout(gridLayout5);
            new Label(nameComposite, SWT.NONE).setText(IsresourceBundle.getString("name_lbl") + ":");
            nameTxt = new Text(nameComposite, SWT.BORDER);
            // The name changes only through the page's Rename button, which keeps it equal to the
            // ppList item and the data key.
            nameTxt.setEditable(false);
            nameTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            //////////////////////////////////////////////////////////////////////
            // executable location
            //////////////////////////////////////////////////////////////////////
            Group executableGroup = new Group(generalComposite, SWT.NONE);
            GridData gridData10 = new GridData(GridData.FILL_HORIZONTAL);
            gridData10.horizontalSpan = 2;
            executableGroup.setLayoutData(gridData10);
            GridLayout gridLayout11 = new GridLayout();
            gridLayout11.numColumns = 2;
            gridLayout11.marginWidth = 0;
            executableGroup.setLayout(gridLayout11);
            executableGroup.setText(IsresourceBundle.getString("executable_lbl"));
            executableTxt = new Text(executableGroup, SWT.BORDER);
            GridData gridData11 = new GridData(GridData.FILL_HORIZONTAL);
            gridData11.widthHint = 300;
            executableTxt.setLayoutData(gridData11);
            executableBrowseBtn = new Button(executableGroup, SWT.PUSH);
            executableBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
            // A cancelled file dialog returns null, which leaves the path unchanged.
            executableBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                String s = new FileDialog(executableBrowseBtn.getShell(), SWT.OPEN).open();
                if (s != null)
                    executableTxt.setText(s);
            }));

            // The three extension fields are written to the file only when non-empty.
            new Label(generalComposite, SWT.NONE).setText(IsresourceBundle.getString("dflt_out_ext_lbl") + ":");
            outExtTxt = new Text(generalComposite, SWT.BORDER);
            GridData gridData = new GridData();
            gridData.widthHint = 100;
            outExtTxt.setLayoutData(gridData);

            new Label(generalComposite, SWT.NONE).setText(IsresourceBundle.getString("dflt_err_ext_lbl") + ":");
            errExtTxt = new Text(generalComposite, SWT.BORDER);
            GridData gridData1 = new GridData();
            gridData1.widthHint = 100;
            errExtTxt.setLayoutData(gridData1);

            new Label(generalComposite, SWT.NONE).setText(IsresourceBundle.getString("dflt_lst_ext_lbl") + ":");
            lstExtTxt = new Text(generalComposite, SWT.BORDER);
            GridData gridData2 = new GridData();
            gridData2.widthHint = 100;
            lstExtTxt.setLayoutData(gridData2);

            //////////////////////////////////////////////////////////////////////
            // OPTIONS TAB ITEM
            //////////////////////////////////////////////////////////////////////
            tabItem = new CTabItem(tab, SWT.NONE);
            tabItem.setText("Options");
            Composite optionComposite = new Composite(tab, SWT.NONE);
            tabItem.setControl(optionComposite);
            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 2;
            optionComposite.setLayout(gridLayout);

            //////////////////////////////////////////////////////////////////////
            // option table
            //////////////////////////////////////////////////////////////////////
            optTbl = new Table(optionComposite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
            optTbl.setHeaderVisible(true);
            optTbl.setLinesVisible(true);
            TableColumn column = new TableColumn(optTbl, SWT.NONE);
            column.setText("VALUE");
            column.setWidth(200);
            column = new TableColumn(optTbl, SWT.NONE);
            column.setText("IF");
            column.setWidth(60);
            optTbl.setLayoutData(new GridData(GridData.FILL_BOTH));

            //////////////////////////////////////////////////////////////////////
            // buttons
            //////////////////////////////////////////////////////////////////////
            Composite buttonsComposite = new Composite(optionComposite, SWT.NONE);
            // Vertical row layout with fill, so the buttons stack at the top and share the widest
            // button's width.
            RowLayout layout = new RowLayout();
            layout.type = SWT.VERTICAL;
            layout.fill = true;
            buttonsComposite.setLayout(layout);
            gridData = new GridData();
            gridData.verticalAlignment = SWT.TOP;
            buttonsComposite.setLayoutData(gridData);

            // ADD
            addOptBtn = new Button(buttonsComposite, SWT.PUSH);
            addOptBtn.setText(IsresourceBundle.getString("add_lbl"));
            addOptBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                OptionDialog d = new OptionDialog(addOptBtn.getShell(), "Add Option");
                // open() returns 0 for the OK button, so a cancelled dialog adds no row.
                if (d.open() == 0) {
                    new TableItem(optTbl, SWT.NONE).setText(new String[] { d.value, d.If });
                }
            }));

            // EDIT
            editOptBtn = new Button(buttonsComposite, SWT.PUSH);
            editOptBtn.setText(IsresourceBundle.getString("edit_lbl"));
            editOptBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                // With no row selected, getSelectionIndex returns -1 and the button does nothing.
                if (optTbl.getSelectionIndex() >= 0) {
                    TableItem i = optTbl.getItem(optTbl.getSelectionIndex());
                    // The dialog is seeded with the row's current text and condition key, and on
                    // OK it overwrites both cells of that same row.
                    OptionDialog d = new OptionDialog(addOptBtn.getShell(), "Edit Option", i.getText(0), i.getText(1));
                    if (d.open() == 0) {
                        i.setText(new String[] { d.value, d.If });
                    }
                }
            }));

            // REMOVE
            removeOptBtn = new Button(buttonsComposite, SWT.PUSH);
            removeOptBtn.setText(IsresourceBundle.getString("remove_lbl"));
            removeOptBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                if (optTbl.getSelectionIndex() >= 0) {
                    // Disposing the TableItem removes that row from the table.
                    optTbl.getItem(optTbl.getSelectionIndex()).dispose();
                }
            }));

            // REMOVE ALL
            removeAllOptBtn = new Button(buttonsComposite, SWT.PUSH);
            removeAllOptBtn.setText(IsresourceBundle.getString("remove_all_lbl"));
            removeAllOptBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> optTbl.removeAll()));

            //////////////////////////////////////////////////////////////////////
            // ENVIRONMENT TAB ITEM
            //////////////////////////////////////////////////////////////////////
            tabItem = new CTabItem(tab, SWT.NONE);
            tabItem.setText("Environment");
            Composite environmentComposite = new Composite(tab, SWT.NONE);
            tabItem.setControl(environmentComposite);
            GridLayout gridLayout4 = new GridLayout();
            gridLayout4.numColumns = 2;
            environmentComposite.setLayout(gridLayout4);

            // Both radio buttons share environmentComposite, so SWT keeps at most one selected; in
            // a new group neither is set, and writeXmlFile then stores append as false.
            appendEnvBtn = new Button(environmentComposite, SWT.RADIO);
            GridData gridData3 = new GridData();
            gridData3.horizontalSpan = 2;
            appendEnvBtn.setLayoutData(gridData3);
            appendEnvBtn.setText(IsresourceBundle.getString("append_env_lbl"));

            replaceEnvBtn = new Button(environmentComposite, SWT.RADIO);
            GridData gridData4 = new GridData();
            gridData4.horizontalSpan = 2;
            replaceEnvBtn.setLayoutData(gridData4);
            replaceEnvBtn.setText(IsresourceBundle.getString("replace_env_lbl"));

            //////////////////////////////////////////////////////////////////////
            // environment table
            //////////////////////////////////////////////////////////////////////
            varTbl = new Table(environmentComposite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
            varTbl.setHeaderVisible(true);
            varTbl.setLinesVisible(true);
            column = new TableColumn(varTbl, SWT.NONE);
            column.setText("NAME");
            column.setWidth(60);
            column = new TableColumn(varTbl, SWT.NONE);
            column.setText("VALUE");
            column.setWidth(200);
            varTbl.setLayoutData(new GridData(GridData.FILL_BOTH));

            //////////////////////////////////////////////////////////////////////
            // buttons
            //////////////////////////////////////////////////////////////////////
            Composite envStuffButtonsComposite = new Composite(environmentComposite, SWT.NONE);
            layout = new RowLayout();
            layout.type = SWT.VERTICAL;
            layout.fill = true;
            envStuffButtonsComposite.setLayout(layout);
            gridData = new GridData();
            gridData.verticalAlignment = SWT.TOP;
            envStuffButtonsComposite.setLayoutData(gridData);

            // ADD
            addEnvVarBtn = new Button(envStuffButtonsComposite, SWT.PUSH);
            addEnvVarBtn.setText(IsresourceBundle.getString("add_lbl"));
            addEnvVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                EnvVarDialog d = new EnvVarDialog(addEnvVarBtn.getShell(), "Add Variable");
                if (d.open() == 0) {
                    // The dialog's name and value become a new row at the end, in the order they
                    // will be written.
                    new TableItem(varTbl, SWT.NONE).setText(new String[] { d.getName(), d.getValue() });
                }
            }));

            // EDIT
            editEnvVarBtn = new Button(envStuffButtonsComposite, SWT.PUSH);
            editEnvVarBtn.setText(IsresourceBundle.getString("edit_lbl"));
            editEnvVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                if (varTbl.getSelectionIndex() >= 0) {
                    TableItem i = varTbl.getItem(varTbl.getSelectionIndex());
                    EnvVarDialog d = new EnvVarDialog(addEnvVarBtn.getShell(), "Edit Variable", i.getText(0), i.getText(1));
                    if (d.open() == 0) {
                        i.setText(new String[] { d.getName(), d.getValue() });
                    }
                }
            }));

            // REMOVE
            removeEnvVarBtn = new Button(envStuffButtonsComposite, SWT.PUSH);
            removeEnvVarBtn.setText(IsresourceBundle.getString("remove_lbl"));
            removeEnvVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                if (varTbl.getSelectionIndex() >= 0) {
                    varTbl.getItem(varTbl.getSelectionIndex()).dispose();
                }
            }));

            // REMOVE ALL
            removeAllEnvVarBtn = new Button(envStuffButtonsComposite, SWT.PUSH);
            removeAllEnvVarBtn.setText(IsresourceBundle.getString("remove_all_lbl"));
            removeAllEnvVarBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> varTbl.removeAll()));

            //////////////////////////////////////////////////////////////////////
            // Fill with preprocessor
            //////////////////////////////////////////////////////////////////////
            if (rpp != null) {
                if (rpp.getName() != null)
                    nameTxt.setText(rpp.getName());
                if (rpp.getExecutable() != null)
                    executableTxt.setText(rpp.getExecutable().getAbsolutePath());
                if (rpp.getErrorFileExtension() != null)
                    errExtTxt.setText(rpp.getErrorFileExtension());
                if (rpp.getListingFileExtension() != null)
                    lstExtTxt.setText(rpp.getListingFileExtension());
                if (rpp.getOutputFileExtension() != null)
                    outExtTxt.setText(rpp.getOutputFileExtension());
                if (rpp.getOptionList() != null) {
                    IRemoteOption opt[] = rpp.getOptionList().getOptions();
                    // Rows are added in the preprocessor's option order; a null value or condition
                    // leaves that cell empty, which writeXmlFile treats as no condition.
                    for (int i = 0; i < opt.length; i++) {
                        TableItem item = new TableItem(optTbl, SWT.NONE);
                        if (opt[i].getValue() != null) {
                            item.setText(0, opt[i].getValue());
                        }
                        if (opt[i].getIf() != null) {
                            item.setText(1, opt[i].getIf());
                        }
                    }
                }
                if (rpp.getEnvironment() != null) {
                    // The stored append flag picks which radio starts selected; without an
                    // environment, neither radio is selected.
                    if (rpp.getEnvironment().getAppend()) {
                        appendEnvBtn.setSelection(true);
                    } else {
                        replaceEnvBtn.setSelection(true);
                    }
                    IRemoteVariable vars[] = rpp.getEnvironment().getVariables();
                    for (int i = 0; i < vars.length; i++) {
                        TableItem item = new TableItem(varTbl, SWT.NONE);
                        if (vars[i].getName() != null) {
                            item.setText(0, vars[i].getName());
                        }
                        if (vars[i].getValue() != null) {
                            item.setText(1, vars[i].getValue());
                        }
                    }
                }
            } else if (nameStr != null) {
                nameTxt.setText(nameStr);
            }

            // Added after the fields are filled, so only later edits rerun validatePage, which
            // picks up this group's result through validatePPExecNames.
            executableTxt.addModifyListener(e -> validatePage());
        }
    }

    /**
     * Modal dialog for one option row; after OK, value holds the entered text and If the condition
     * key, which the button handlers copy into the option table.
     */
    private static class OptionDialog extends Dialog {
        private Text valueTxt;
        private String title;
        private Combo ifCmb;
        private Button addKeywordBtn;

        String value;
        String If;

        /**
         * Opens with an empty value and the first condition.
         */
        protected OptionDialog(Shell parentShell, String title) {
            this(parentShell, title, null, null);
        }

        protected OptionDialog(Shell parentShell, String title, String value, String If) {
            super(parentShell);
            this.title = title;
            this.value = value;
            this.If = If;
        }

        /**
         * Maps the selected label back to its key using the data set in createDialogArea, so
         * choosing the second entry yields "listing". The index is never -1 here, because
         * createDialogArea always selects an entry in the read-only combo.
         */
        @Override
        public void okPressed() {
            value = valueTxt.getText();
            int i = ifCmb.getSelectionIndex();
            If = (String) ifCmb.getData(ifCmb.getItem(i));
            super.okPressed();
        }

        /**
         * Puts the caller's title, such as "Add Option" or "Edit Option", on the dialog window.
         */
        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(title);
        }

        /**
         * OK stays disabled while the value field is empty, so the dialog never returns an empty
         * option text.
         */
        void updateOkButtonEnabledState() {
            getButton(IDialogConstants.OK_ID).setEnabled(valueTxt.getText().length() > 0);
        }

        /**
         * The OK button exists only after the superclass creates it, so the check must follow; the
         * dialog area is built before the button bar, so valueTxt is already set.
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);
            updateOkButtonEnabledState();
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout();
            layout.numColumns = 3;
            composite.setLayout(layout);

            Label vl = new Label(composite, SWT.NONE);
            vl.setText("VALUE:");
            valueTxt = new Text(composite, SWT.BORDER);
            GridData gridData = new GridData();
            gridData.widthHint = 400;
            valueTxt.setLayoutData(gridData);

            addKeywordBtn = new Button(composite, SWT.NONE);
            addKeywordBtn.setText(IsresourceBundle.getString("add_keyword_lbl"));
            // Inserts the chosen placeholder at the caret: with text "-o " and the caret at 3,
            // picking ${inputfile} gives "-o ${inputfile}". The popup opens at the caret's screen
            // position, and dismissing it returns null, which changes nothing.
            addKeywordBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                PopupList list = new PopupList(valueTxt.getShell());
                list.setItems(new String[] { "${inputfile}", "${outputfile}", "${errorfile}", "${listfile}" });
                Point p = valueTxt.toDisplay(valueTxt.getCaretLocation());
                String key = list.open(new Rectangle(p.x, p.y, 200, 20));
                if (key != null && key.length() > 0)
                    valueTxt.setText(new StringBuilder(valueTxt.getText()).insert(valueTxt.getCaretPosition(), key).toString());
            }));

            Label ll = new Label(composite, SWT.NONE);
            ll.setText("ADDED WHEN:");
            ifCmb = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
            // Each label is stored with its key as data, using the label itself as the lookup
            // name; the empty key goes with "Always", and writeXmlFile then leaves out the if
            // attribute.
            String s = "Always";
            ifCmb.add(s);
            ifCmb.setData(s, "");
            s = "Client requests the generation of the listing file";
            ifCmb.add(s);
            ifCmb.setData(s, "listing");
            s = "Client requests the generation of the error file";
            ifCmb.add(s);
            ifCmb.setData(s, "error");

            gridData = new GridData();
            gridData.horizontalSpan = 2;
            gridData.widthHint = 385;
            ifCmb.setLayoutData(gridData);

            // A null value from the short constructor leaves the field empty, and OK then starts
            // disabled.
            if (value != null)
                valueTxt.setText(value);

            // An unknown key falls back to the first entry, so pressing OK replaces it with the
            // empty key.
            if (If == null || If.length() == 0)
                ifCmb.select(0);
            else {
                if (If.equals("listing")) {
                    ifCmb.select(1);
                } else if (If.equals("error")) {
                    ifCmb.select(2);
                } else {
                    ifCmb.select(0);
                }
            }

            valueTxt.addModifyListener(e -> updateOkButtonEnabledState());

            return composite;
        }

    }

    /**
     * Linear search that ignores case, so "cpp" and "CPP" count as the same name; returns -1 when
     * no item matches.
     */
    private int indexOfPP(String name) {
        for (int i = 0; i < ppList.getItemCount(); i++) {
            if (name.equalsIgnoreCase(ppList.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used for new names, where any existing match counts as a duplicate.
     */
    private String validatePPName(String s) {
        return validatePPName(s, -1);
    }

    /**
     * Returns null for a valid name, an empty string for empty input (InputDialog shows no text
     * but keeps OK disabled), or a message. oldIndex lets a rename keep its own name or change
     * only its case: renaming item 2 from "pp" to "PP" finds index 2 and passes. Names must be
     * Java identifiers, so "pp1" passes while "1pp" and "my-pp" fail.
     */
    private String validatePPName(String s, int oldIndex) {
        if (s.length() == 0) {
            return "";
        }
        int index = indexOfPP(s);
        if (index >= 0 && index != oldIndex) {
            return IsresourceBundle.getString("pp_already_exists_msg");
        }
        if (!Character.isJavaIdentifierStart(s.charAt(0))) {
            return IsresourceBundle.getString("invalid_pp_name_msg");
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return IsresourceBundle.getString("invalid_pp_name_msg");
            }
        }
        return null;
    }

    /**
     * Builds the page from top to bottom, then calls load; load must come last, because it
     * disposes and creates tab groups inside ppTabContainer and sets stackLayout.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        mainComposite.setLayout(gridLayout);

        //////////////////////////////////////////////////////////////////////
        // RC FILE
        //////////////////////////////////////////////////////////////////////
        Group rcFileGroup = new Group(mainComposite, SWT.NONE);
        rcFileGroup.setText(IsresourceBundle.getString("rc_conffile_lbl"));
        GridLayout gridLayout2 = new GridLayout();
        gridLayout2.numColumns = 2;
        rcFileGroup.setLayout(gridLayout2);
        rcFileGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        rcFileTxt = new Text(rcFileGroup, SWT.NONE | SWT.BORDER);
        GridData gridData9 = new GridData(GridData.FILL_HORIZONTAL);
        rcFileTxt.setLayoutData(gridData9);
        // The path changes only through Browse, which reloads the whole page from the chosen file.
        rcFileTxt.setEditable(false);

        //////////////////////////////////////////////////////////////////////
        // RC FILE BROWSE BUTTON
        //////////////////////////////////////////////////////////////////////
        rcFileBrowseBtn = new Button(rcFileGroup, SWT.PUSH);
        rcFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        // Picking a file discards all current edits and replaces them with that file's content; if
        // the chosen path does not exist, the page is cleared and keeps the path, so OK can create
        // the file.
        rcFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            FileDialog fd = new FileDialog(rcFileBrowseBtn.getShell(), SWT.OPEN);
            fd.setFilterExtensions(new String[] { "*.xml", "*.*" });
            String sn = fd.open();
            if (sn != null) {
                load(sn);
                validatePage();
            }
        }));

        //////////////////////////////////////////////////////////////////////
        // RC ATTRIBUTES COMPOSITE
        //////////////////////////////////////////////////////////////////////
        Composite attrComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout gridLayout3 = new GridLayout();
        gridLayout3.marginWidth = 0;
        attrComposite.setLayout(gridLayout3);
        attrComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        //////////////////////////////////////////////////////////////////////
        // SERVER
        //////////////////////////////////////////////////////////////////////
        Group clientGroup = new Group(attrComposite, SWT.NONE);
        clientGroup.setText("Server");
        GridLayout serverLayout = new GridLayout();
        serverLayout.numColumns = 4;
        clientGroup.setLayout(serverLayout);

        Label label = new Label(clientGroup, SWT.NONE);
        label.setText(IsresourceBundle.getString("hostname_lbl") + ":");
        hostTxt = new Text(clientGroup, SWT.NONE | SWT.BORDER);
        GridData gridData = new GridData();
        gridData.widthHint = 200;
        hostTxt.setLayoutData(gridData);
        // Host and port are revalidated on each edit; an empty field passes.
        hostTxt.addModifyListener(e -> validatePage());

        label = new Label(clientGroup, SWT.NONE);
        label.setText(IsresourceBundle.getString("portnumber_lbl") + ":");
        portTxt = new Text(clientGroup, SWT.RIGHT | SWT.BORDER);
        gridData = new GridData();
        gridData.widthHint = 50;
        portTxt.setLayoutData(gridData);
        portTxt.addModifyListener(e -> validatePage());

        //////////////////////////////////////////////////////////////////////
        // OUTPUT FOLDER
        //////////////////////////////////////////////////////////////////////
        Group outFolderGroup = new Group(attrComposite, SWT.NONE);
        outFolderGroup.setText(IsresourceBundle.getString("out_dir_lbl"));
        GridLayout gridLayout4 = new GridLayout();
        gridLayout4.numColumns = 2;
        outFolderGroup.setLayout(gridLayout4);
        outFolderGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        outFolderTxt = new Text(outFolderGroup, SWT.NONE | SWT.BORDER);
        outFolderTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        outFolderBrowseBtn = new Button(outFolderGroup, SWT.PUSH);
        outFolderBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        outFolderBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String s = new DirectoryDialog(rcFileBrowseBtn.getShell(), SWT.OPEN).open();
            if (s != null)
                outFolderTxt.setText(s);
        }));

        // load checks this box before reading, so a missing file or failed read leaves it checked.
        cleanWhenExitBtn = new Button(outFolderGroup, SWT.CHECK);
        cleanWhenExitBtn.setText(IsresourceBundle.getString("cleanoutfolderwhenexit_lbl"));
        GridData gridData8 = new GridData();
        gridData8.horizontalSpan = 2;
        cleanWhenExitBtn.setLayoutData(gridData8);

        //////////////////////////////////////////////////////////////////////
        // DEPLOYMENT FOLDER
        //////////////////////////////////////////////////////////////////////
        Group deplFolderGroup = new Group(attrComposite, SWT.NONE);
        deplFolderGroup.setText(IsresourceBundle.getString("deplfolder_lbl"));
        GridLayout gridLayout5 = new GridLayout();
        gridLayout5.numColumns = 2;
        deplFolderGroup.setLayout(gridLayout5);
        deplFolderGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        deplFolderTxt = new Text(deplFolderGroup, SWT.NONE | SWT.BORDER);
        deplFolderTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        deplFolderBrowseBtn = new Button(deplFolderGroup, SWT.PUSH);
        deplFolderBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        deplFolderBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            String s = new DirectoryDialog(rcFileBrowseBtn.getShell(), SWT.OPEN).open();
            if (s != null)
                deplFolderTxt.setText(s);
        }));

        //////////////////////////////////////////////////////////////////////
        // PPs MASTER COMPOSITE
        //////////////////////////////////////////////////////////////////////
        Composite ppsComposite = new Composite(mainComposite, SWT.NONE);
        ppsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout6 = new GridLayout();
        gridLayout6.numColumns = 2;
        ppsComposite.setLayout(gridLayout6);

        //////////////////////////////////////////////////////////////////////
        // PRE-PROCESSORS 
        //////////////////////////////////////////////////////////////////////
        Group ppGroup = new Group(ppsComposite, SWT.NONE);
        ppGroup.setText("PreProcessors");
        GridLayout gridLayout7 = new GridLayout();
        gridLayout7.numColumns = 2;
        ppGroup.setLayout(gridLayout7);
        ppGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

        //////////////////////////////////////////////////////////////////////
        // PP LIST BOX
        //////////////////////////////////////////////////////////////////////
        ppList = new List(ppGroup, SWT.BORDER | SWT.SINGLE);
        GridData gridData2 = new GridData(GridData.FILL_BOTH);
        gridData2.widthHint = 200;
        ppList.setLayoutData(gridData2);

        //////////////////////////////////////////////////////////////////////
        // PP BUTTONS
        //////////////////////////////////////////////////////////////////////
        Composite ppButtonsComposite = new Composite(ppGroup, SWT.NONE);
        gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        ppButtonsComposite.setLayoutData(gridData);
        RowLayout layout = new RowLayout();
        layout.type = SWT.VERTICAL;
        layout.fill = true;
        ppButtonsComposite.setLayout(layout);

        // ADD
        addPPBtn = new Button(ppButtonsComposite, SWT.PUSH);
        addPPBtn.setText("New");
        // InputDialog runs validatePPName on each edit and keeps OK disabled until it returns
        // null, and Cancel makes getValue null; so a non-null value is always a valid, unused
        // name.
        addPPBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            InputDialog d = new InputDialog(addPPBtn.getShell(), IsresourceBundle.getString("new_pp_title"),
                IsresourceBundle.getString("name_lbl"), null, s -> validatePPName(s));
            d.open();
            if (d.getValue() != null) {
                ppList.add(d.getValue());
                PPTabGroup ptg = new PPTabGroup();
                ptg.createControl(ppTabContainer, null, d.getValue());
                ppTabContainer.setData(d.getValue(), ptg);
                // The new group is selected and shown at once, and revalidation then reports its
                // empty executable as an error.
                ppList.select(ppList.getItemCount() - 1);
                ppListSelchange(ppList.getItemCount() - 1);
                validatePage();
            }
        }));

        // RENAME
        renamePPBtn = new Button(ppButtonsComposite, SWT.PUSH);
        renamePPBtn.setText("Rename");
        renamePPBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Nothing happens without a selection; i is passed to the validator so the item's own
            // name is not reported as taken.
            int i = ppList.getSelectionIndex();
            if (i < 0)
                return;
            InputDialog d = new InputDialog(addPPBtn.getShell(), IsresourceBundle.getString("rename_pp_title"),
                IsresourceBundle.getString("name_lbl"), ppList.getItem(i), s -> validatePPName(s, i));
            d.open();
            if (d.getValue() != null) {
                // The group is fetched under the old item text before the item changes, then
                // registered under the new name, and the name field is updated to match.
                PPTabGroup ptg = (PPTabGroup) ppTabContainer.getData(ppList.getItem(i));
                ppTabContainer.setData(d.getValue(), ptg);
                ppList.setItem(i, d.getValue());
                ptg.nameTxt.setText(d.getValue());
            }
        }));

        // REMOVE
        removePPBtn = new Button(ppButtonsComposite, SWT.PUSH);
        removePPBtn.setText("Remove");
        removePPBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // The group is looked up and disposed while its name can still be read from the list
            // item.
            if (ppList.getSelectionIndex() >= 0) {
                String data = ppList.getItem(ppList.getSelectionIndex());
                PPTabGroup ptg = (PPTabGroup) ppTabContainer.getData(data);
                ptg.tab.dispose();
                ppList.remove(ppList.getSelectionIndex());
                validatePage();
            }
        }));

        //////////////////////////////////////////////////////////////////////
        // PP TAB CONTAINER COMPOSITE
        //////////////////////////////////////////////////////////////////////
        ppTabContainer = new Composite(ppsComposite, SWT.NONE);
        GridData gridData4 = new GridData(GridData.FILL_BOTH);
        ppTabContainer.setLayoutData(gridData4);
        // Shows one child at a time; ppListSelchange and createEmptyTabGroup choose which.
        stackLayout = new StackLayout();
        ppTabContainer.setLayout(stackLayout);

        //////////////////////////////////////////////////////////////////////
        // LISTENER SECTION
        //////////////////////////////////////////////////////////////////////
        ppList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> ppListSelchange(ppList.getSelectionIndex())));

        // Filling happens after every widget exists, and load itself ends with validatePage.
        load();

        validatePage();
        return mainComposite;
    }

    /**
     * Maps validateAll's pair onto the page: slot 0 shows as a warning and keeps the page valid,
     * while slot 1 shows as an error and makes it invalid. At most one slot is ever filled, so the
     * branches never compete.
     */
    private void validatePage() {
        String s[] = validateAll();
        if (s[0] != null) {
            setErrorMessage(null);
            setMessage(s[0], IMessageProvider.WARNING);
        } else {
            if (s[1] != null) {
                setMessage(null);
                setErrorMessage(s[1]);
            } else {
                setMessage(null);
                setErrorMessage(null);
            }
        }
        // Only an error blocks OK; a warning about the configuration path does not.
        setValid(s[1] == null);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: preprocessor executables,
     * then host, then port, then the configuration path. Only the path check gives a warning, so a
     * bad host combined with a missing path reports just the host error.
     */
    private String[] validateAll() {
        String ret[] = new String[2];
        String msg;
        if ((msg = validatePPExecNames()) != null) {
            ret[1] = msg;
        } else if ((msg = validateHostName()) != null) {
            ret[1] = msg;
        } else if ((msg = validatePortNumber()) != null) {
            ret[1] = msg;
        } else if ((msg = validateRCFile()) != null) {
            ret[0] = msg;
        }
        return ret;
    }

    /**
     * An empty port is accepted; otherwise PluginUtilities.validatePortNumber decides.
     */
    private String validatePortNumber() {
        if (portTxt.getText().length() > 0) {
            if (!PluginUtilities.validatePortNumber(portTxt.getText())) {
                return IsresourceBundle.getString("invalid_port_msg");
            }
        }
        return null;
    }

    private String validateHostName() {
        // An empty host is accepted; otherwise PluginUtilities.validateHostName decides.
        if (hostTxt.getText().length() > 0) {
            if (!PluginUtilities.validateHostName(hostTxt.getText())) {
                return IsresourceBundle.getString("invalid_host_msg");
            }
        }
        return null;
    }

    /**
     * Passes when the file exists or its parent directory does, so a new file in an existing
     * folder can be written by performOk; a bare name such as "rc.xml" has no parent and must
     * exist already.
     */
    private String validateRCFile() {
        File f = new File(rcFileTxt.getText());
        if (f.exists() || (f.getParentFile() != null && f.getParentFile().exists())) {
            return null;
        }
        return IsresourceBundle.getString("set_valid_rc_conf_file_msg");
    }

    private String validatePPExecNames() {
        for (int i = 0; i < ppList.getItemCount(); i++) {
            // Groups are fetched by list item text, so the placeholder from createEmptyTabGroup,
            // which has no list item, is never checked.
            PPTabGroup ppgd = (PPTabGroup) ppTabContainer.getData(ppList.getItem(i));
            String s = ppgd.validate();
            if (s != null)
                return ppgd.nameTxt.getText() + " PreProcessor: " + s;
        }
        return null;
    }

    /**
     * index must name an existing list item, because its text is the key for the group that is
     * brought to the top.
     */
    private void ppListSelchange(int index) {
        String s = ppList.getItem(index);
        PPTabGroup ppgd = (PPTabGroup) ppTabContainer.getData(s);
        stackLayout.topControl = ppgd.tab;
        // Each switch resets the shown group to its General tab, and layout() makes the new
        // topControl take effect.
        ppgd.tab.setSelection(0);
        ppTabContainer.layout();
    }

    /**
     * Uses the stored path when the store holds one, and the default path otherwise.
     */
    private void load() {
        load(getPreferenceStore().contains("veltera.remotecompiler.conffile") ?
            getPreferenceStore().getString("veltera.remotecompiler.conffile") :
            getPreferenceStore().getDefaultString("veltera.remotecompiler.conffile"));
    }

    /**
     * Clears the page first, disposing every child of ppTabContainer (the placeholder included)
     * and emptying the fields, so nothing from the previous file remains. The file is then read if
     * it exists; a missing file, or one without preprocessors, leaves a hidden placeholder group
     * on top.
     */
    private void load(String rcPath) {
        File rcFile = new File(rcPath);
        rcFileTxt.setText(rcPath);
        Control c[] = ppTabContainer.getChildren();
        for (int i = 0; i < c.length; i++) {
            c[i].dispose();
        }
        ppList.removeAll();
        portTxt.setText("");
        outFolderTxt.setText("");
        deplFolderTxt.setText("");
        hostTxt.setText("");
        cleanWhenExitBtn.setSelection(true);
        if (rcFile.exists()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // no external entities are resolved while reading the configuration file
            try {
                // A parser that does not support a feature throws here; the exception is ignored
                // and parsing goes on with the parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
            }
            DocumentBuilder builder = null;
            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
            }
            InputStreamReader is = null;
            try {
                // Factory.getCompiler(null) supplies the object that turns the root element into
                // an IRemoteCompiler; an exception from reading, parsing or filling is logged, and
                // fields filled before it keep their values.
                ICompiler temp = Factory.getCompiler(null);
                is = new InputStreamReader(new FileInputStream(rcFile));
                IRemoteCompiler rc = temp.newRemoteCompiler(builder.parse(new InputSource(is)).getDocumentElement());
                // The port is always written, turned into text by string concatenation.
                portTxt.setText("" + rc.getPortNumber());
                if (rc.getHostName() != null)
                    hostTxt.setText(rc.getHostName());
                if (rc.getOutputFolder() != null)
                    outFolderTxt.setText(rc.getOutputFolder());
                if (rc.getDeploymentFolder() != null)
                    deplFolderTxt.setText(rc.getDeploymentFolder());
                cleanWhenExitBtn.setSelection(rc.getCleanOutputFolderWhenExit());
                IRemotePreProcessor rpps[] = rc.getPreProcessors();
                // Duplicate names, compared ignoring case, keep only the first, so list items and
                // data keys stay one-to-one; the first item is then selected and shown.
                if (rpps.length > 0) {
                    for (int i = 0; i < rpps.length; i++) {
                        if (indexOfPP(rpps[i].getName()) < 0) {
                            ppList.add(rpps[i].getName());
                            PPTabGroup ptg = new PPTabGroup();
                            ptg.createControl(ppTabContainer, rpps[i], null);
                            ppTabContainer.setData(rpps[i].getName(), ptg);
                        }
                    }
                    ppList.setSelection(0);
                    ppListSelchange(0);
                } else {
                    createEmptyTabGroup();
                }
            } catch (Exception e) {
                PluginUtilities.logError(e.getMessage());
            } finally {
                // The reader is closed in all cases, and a failure while closing is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } else {
            // A missing file is not an error here; validateRCFile accepts it when its folder
            // exists.
            createEmptyTabGroup();
        }
        validatePage();
    }

    /**
     * Puts a hidden tab group inside a placeholder composite and makes that composite the stack's
     * top control. The group is neither added to ppList nor stored as data, so validation and
     * saving skip it, and the next load disposes it with the other children.
     */
    private void createEmptyTabGroup() {
        PPTabGroup ptg = new PPTabGroup();
        Composite c = new Composite(ppTabContainer, SWT.NONE);
        c.setLayout(new FillLayout());
        ptg.createControl(c, null, null);
        stackLayout.topControl = c;
        ppTabContainer.layout();
        ptg.tab.setVisible(false);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    @Override
    public void init(IWorkbench workbench) {
        // All settings on this page live in the plugin's preference store, under the key
        // "veltera.remotecompiler.conffile".
        setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
    }

    @Override
    public boolean performOk() {
        // The file is written before the path is stored. An exception while writing is
        // reported and keeps the page open.
        try {
            writeXmlFile(rcFileTxt.getText());
        } catch (Exception ex) {
            setErrorMessage(ex.toString());
            return false;
        }
        getPreferenceStore().setValue("veltera.remotecompiler.conffile", rcFileTxt.getText());
        return super.performOk();
    }

    /**
     * Rebuilds the whole document from the widgets and overwrites the file: a remoteCompiler root
     * holds the server attributes, followed by one preProcessor element per list item in list
     * order, each with optionList and environment children. Empty text fields are left out, except
     * a preprocessor's name and executable, which are always written.
     */
    private void writeXmlFile(String fileName) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.newDocument();
        Element remC = document.createElement("remoteCompiler");
        document.appendChild(remC);

        if (portTxt.getText().length() > 0)
            remC.setAttribute("portNumber", portTxt.getText());
        if (hostTxt.getText().length() > 0)
            remC.setAttribute("hostName", hostTxt.getText());
        if (outFolderTxt.getText().length() > 0)
            remC.setAttribute("outputFolder", outFolderTxt.getText());
        if (deplFolderTxt.getText().length() > 0)
            remC.setAttribute("deploymentFolder", deplFolderTxt.getText());
        // Written even when false, so the file records the checkbox state either way.
        remC.setAttribute("cleanOutputFolderWhenExit", Boolean.toString(cleanWhenExitBtn.getSelection()));

        for (int i = 0; i < ppList.getItemCount(); i++) {
            String name = ppList.getItem(i);
            // The group is fetched by list item text, relying on Add and Rename to keep the keys
            // in step.
            PPTabGroup ppg = (PPTabGroup) ppTabContainer.getData(name);
            Element ppE;
            remC.appendChild(ppE = document.createElement("preProcessor"));

            ppE.setAttribute("name", ppg.nameTxt.getText());
            ppE.setAttribute("executable", ppg.executableTxt.getText());
            if (ppg.outExtTxt.getText().length() > 0)
                ppE.setAttribute("outputFileExt", ppg.outExtTxt.getText());
            if (ppg.lstExtTxt.getText().length() > 0)
                ppE.setAttribute("listFileExt", ppg.lstExtTxt.getText());
            if (ppg.errExtTxt.getText().length() > 0)
                ppE.setAttribute("errorFileExt", ppg.errExtTxt.getText());

            Element optListE;
            ppE.appendChild(optListE = document.createElement("optionList"));
            for (int t = 0; t < ppg.optTbl.getItemCount(); t++) {
                Element optE;
                optListE.appendChild(optE = document.createElement("option"));
                TableItem item = ppg.optTbl.getItem(t);
                if (item.getText(1).length() > 0)
                    optE.setAttribute("if", item.getText(1));
                // The option text becomes element content and the condition key an if attribute,
                // which is dropped when empty; a row "-v" with "listing" gives <option
                // if="listing">-v</option>.
                optE.appendChild(document.createTextNode(item.getText(0)));
            }

            Element envE;
            ppE.appendChild(envE = document.createElement("environment"));
            // Stores whether the append radio is selected; with neither radio selected, this is
            // false.
            envE.setAttribute("append", Boolean.toString(ppg.appendEnvBtn.getSelection()));
            for (int r = 0; r < ppg.varTbl.getItemCount(); r++) {
                Element varE;
                envE.appendChild(varE = document.createElement("variable"));
                TableItem item = ppg.varTbl.getItem(r);
                // Name and value are always written, even when empty.
                varE.setAttribute("name", item.getText(0));
                varE.setAttribute("value", item.getText(1));
            }
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            // Not every TransformerFactory accepts this attribute; a rejection is ignored, and the
            // INDENT property below still turns on indentation at the factory's default width.
            transformerFactory.setAttribute("indent-number", 3);
        } catch (Exception e) {
        }
        Transformer transformer = transformerFactory.newTransformer();
        Properties oprops = transformer.getOutputProperties();
        oprops.setProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperties(oprops);

        DOMSource source = new DOMSource(document);
        FileOutputStream os = new FileOutputStream(fileName);
        StreamResult result = new StreamResult(new OutputStreamWriter(os));
        // The whole document is serialised in one pass, after all elements are built.
        transformer.transform(source, result);
        os.close();
    }

    /**
     * Reloads the page from the default path and discards its edits; nothing is written or stored
     * until OK.
     */
    @Override
    protected void performDefaults() {
        load(getPreferenceStore().getDefaultString("veltera.remotecompiler.conffile"));
        super.performDefaults();
    }
}
