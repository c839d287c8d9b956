/*
 * Builds an Eclipse preference page that edits the launch settings of an application server: host
 * name, a choice between two mutually exclusive servers with their ports, optional file and HTTP
 * servers, a configuration-file option, address reuse, logging, JVM arguments and a working
 * directory. createContents reads each stored value into a widget, calls the matching
 * set...GroupEnabled helper so dependent fields follow their checkbox or radio button, and then
 * hooks listeners that re-run validatePage after every edit. validatePage turns the first failing
 * check into the page error and validity flag. performOk writes the widgets back to the store that
 * init sets, and performDefaults refills the widgets from that store's defaults without saving.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The AppServerPreferencePage show the options that are common to all projects
 * and allow to change it.
 * 
 */
public class AppServerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The widget fields stay null until createContents runs; the enable helpers, validatePage,
     * performOk and performDefaults all dereference them, so none of these may be called before
     * the page contents exist.
     */
    private Text hostnameTxt = null;
    private Text wrkDirTxt = null;
    private Button enableLoggingBtn = null;
    private Text logFileTxt = null;
    private Button logFileBrowseBtn = null;
    private Label logFileLbl = null;
    private Button startAppServerBtn = null;
    private Label portLbl = null;
    private Text portTxt = null;
    private Button startIDERemoteServerBtn = null;
    private Label idePortLbl = null;
    private Text idePortTxt = null;
    private Button startFileServerBtn = null;
    private Label fsPortLbl = null;
    private Text fsPortTxt = null;
    private Button startHttpServerBtn = null;
    private Label hsPortLbl = null;
    private Text hsPortTxt = null;
    private Label hsBasedirLbl = null;
    private Text hsBasedirTxt = null;
    private Button hsBasedirBrowseBtn = null;
    /**
     * Item 0 of this combo is the localized "none" label and items 1 and 2 are option flags; the
     * listener, performOk and validatePage0 all treat a selection index above zero as "a
     * configuration file is in use".
     */
    private Combo confFileCmb = null;
    private Text confFileTxt = null;
    private Button confFileBrowseBtn = null;
    private Button reuseAddressBtn = null;
    private Text jvmArgsTxt = null;

    /**
     * Lays out a three-column grid in which most rows are nested composites or groups spanning all
     * three columns, while the final working-directory row fills the three cells directly with a
     * label, text field and browse button. Values are loaded through VelteraEditorPlugin, not
     * through getPreferenceStore. Listeners are added only after all initial setText calls, so
     * loading stored values does not trigger validation; until the first edit the page keeps
     * PreferencePage's starting validity and shows no error even if stored values would fail
     * validatePage0.
     */
    protected Control createContents(final Composite parent) {
	Composite result = new Composite(parent, SWT.NONE);
	GridLayout layout = new GridLayout();
	layout.numColumns = 3;
	result.setLayout(layout);
	
	// Hostname
	Composite compositeHostname = new Composite(result, SWT.NONE);
	// Two columns: the label and a 300-pixel text field.
	GridLayout gridlayoutHostname = new GridLayout();
	gridlayoutHostname.numColumns = 2;
	compositeHostname.setLayout(gridlayoutHostname);
	GridData gdHostname = new GridData();
	gdHostname.horizontalSpan = 3;
	compositeHostname.setLayoutData(gdHostname);
	
	Label hostnameLbl = new Label(compositeHostname, SWT.NONE);
        hostnameLbl.setText(IsresourceBundle.getString("host_lbl") + " (-hostname):");
	hostnameTxt = new Text(compositeHostname, SWT.BORDER);
	gdHostname = new GridData();
	gdHostname.widthHint = 300;
	hostnameTxt.setLayoutData(gdHostname);
	hostnameTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.appserver.hostname"));
	
	// AppServer server properties
	Composite compositeAppserver = new Composite(result, SWT.NONE);
	// Four columns, so the application-server radio, its group, the IDE-server radio and its group
	// sit on one row.
	GridLayout gridlayoutAppserver = new GridLayout();
	gridlayoutAppserver.numColumns = 4;
	compositeAppserver.setLayout(gridlayoutAppserver);
	GridData gdAppserver = new GridData(GridData.FILL_HORIZONTAL);
	gdAppserver.horizontalSpan = 3;
	compositeAppserver.setLayoutData(gdAppserver);
	
	// Both radio buttons have compositeAppserver as parent, so SWT groups them: selecting one
	// clears the other, and the listeners below keep each port field's enabled state in step with
	// its button.
	startAppServerBtn = new Button(compositeAppserver, SWT.RADIO);
	boolean appServerEnabled = VelteraEditorPlugin.getBooleanFromStore(
	        "veltera.appserver.enabled");
	startAppServerBtn.setSelection(appServerEnabled);
	gdAppserver = new GridData();
	gdAppserver.verticalAlignment = SWT.TOP;
	startAppServerBtn.setLayoutData(gdAppserver);
	
	Group groupAppserver = new Group(compositeAppserver, SWT.NONE);
        groupAppserver.setText(IsresourceBundle.getString("start_app_server_lbl") + " (-as)");
	GridLayout gridlayoutGroupAppserver = new GridLayout();
	gridlayoutGroupAppserver.numColumns = 2;
	groupAppserver.setLayout(gridlayoutGroupAppserver);
	
        portLbl = new Label(groupAppserver, SWT.NONE);
        portLbl.setText(IsresourceBundle.getString("port_lbl") + " (-port):");
        portTxt = new Text(groupAppserver, SWT.BORDER | SWT.RIGHT);
	gdAppserver = new GridData();
	gdAppserver.widthHint = 60;
	portTxt.setLayoutData(gdAppserver);
	portTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.appaserver.portnumber"));
	// Must follow the creation of portLbl and portTxt, since the helper dereferences both; calling
	// it earlier would throw a NullPointerException. The same ordering holds for every
	// set...GroupEnabled call below.
	setStartAppServerGroupEnabled(appServerEnabled);

	// IDE Remote Server properties
	startIDERemoteServerBtn = new Button(compositeAppserver, SWT.RADIO);
	boolean ideServerEnabled = VelteraEditorPlugin.getBooleanFromStore(
	        "veltera.ideserver.enabled");
	startIDERemoteServerBtn.setSelection(ideServerEnabled);
	gdAppserver = new GridData();
	gdAppserver.verticalAlignment = SWT.TOP;
	startIDERemoteServerBtn.setLayoutData(gdAppserver);
	
	Group groupIDEServer = new Group(compositeAppserver, SWT.NONE);
        groupIDEServer.setText(IsresourceBundle.getString("start_ide_remote_server_lbl") + " (-ide)");
	GridLayout gridlayoutGroupIDEServer = new GridLayout();
	gridlayoutGroupIDEServer.numColumns = 2;
	groupIDEServer.setLayout(gridlayoutGroupIDEServer);
	
        idePortLbl = new Label(groupIDEServer, SWT.NONE);
        idePortLbl.setText(IsresourceBundle.getString("port_lbl") + " (-port):");
        idePortTxt = new Text(groupIDEServer, SWT.BORDER | SWT.RIGHT);
	gdAppserver = new GridData();
	gdAppserver.widthHint = 60;
	idePortTxt.setLayoutData(gdAppserver);
	idePortTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.ideserver.portnumber"));
	setStartIdeServerGroupEnabled(ideServerEnabled);

	// File Server properties
	Composite compositeFileserver = new Composite(result, SWT.NONE);
	GridLayout gridlayoutFileserver = new GridLayout();
	gridlayoutFileserver.numColumns = 2;
	compositeFileserver.setLayout(gridlayoutFileserver);
	GridData gdFileserver = new GridData(GridData.FILL_HORIZONTAL);
	gdFileserver.horizontalSpan = 3;
	compositeFileserver.setLayoutData(gdFileserver);
	
	// A checkbox rather than a radio, so the file server is switched independently of the two
	// servers above.
	startFileServerBtn = new Button(compositeFileserver, SWT.CHECK);
	boolean fileServerEnabled = VelteraEditorPlugin.getBooleanFromStore(
	        "veltera.fileserver.enabled");
	startFileServerBtn.setSelection(fileServerEnabled);
	gdFileserver = new GridData();
	gdFileserver.verticalAlignment = SWT.TOP;
	startFileServerBtn.setLayoutData(gdFileserver);

	Group groupFileserver = new Group(compositeFileserver, SWT.NONE);
        groupFileserver.setText(IsresourceBundle.getString("start_file_server_lbl") + " (-fs)");
	GridLayout gridlayoutGroupFileserver = new GridLayout();
	gridlayoutGroupFileserver.numColumns = 2;
	groupFileserver.setLayout(gridlayoutGroupFileserver);

        fsPortLbl = new Label(groupFileserver, SWT.NONE);
        fsPortLbl.setText(IsresourceBundle.getString("port_lbl") + " (-fsport):");
        fsPortTxt = new Text(groupFileserver, SWT.BORDER | SWT.RIGHT);
	gdFileserver = new GridData();
	gdFileserver.widthHint = 60;
	fsPortTxt.setLayoutData(gdFileserver);
	fsPortTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.fileserver.portnumber"));
	setStartFileServerGroupEnabled(fileServerEnabled);

	// HTTP Server properties
	Composite compositeHTTPserver = new Composite(result, SWT.NONE);
	GridLayout gridlayoutHTTPserver = new GridLayout();
	gridlayoutHTTPserver.numColumns = 2;
	compositeHTTPserver.setLayout(gridlayoutHTTPserver);
	GridData gdHTTPserver = new GridData(GridData.FILL_HORIZONTAL);
	gdHTTPserver.horizontalSpan = 3;
	compositeHTTPserver.setLayoutData(gdHTTPserver);
	
	startHttpServerBtn = new Button(compositeHTTPserver, SWT.CHECK);
	boolean httpServerEnabled = VelteraEditorPlugin.getBooleanFromStore(
	        "veltera.httpserver.enabled");
	startHttpServerBtn.setSelection(httpServerEnabled);
	gdHTTPserver = new GridData();
	gdHTTPserver.verticalAlignment = SWT.TOP;
	startHttpServerBtn.setLayoutData(gdHTTPserver);

	Group groupHTTPserver = new Group(compositeHTTPserver, SWT.NONE);
        groupHTTPserver.setText(IsresourceBundle.getString("start_http_server_lbl") + " (-hs)");
	GridLayout gridlayoutGroupHTTPserver = new GridLayout();
	// Five columns: port label, port text, base-directory label, base-directory text and browse
	// button share a single row.
	gridlayoutGroupHTTPserver.numColumns = 5;
	groupHTTPserver.setLayout(gridlayoutGroupHTTPserver);
	groupHTTPserver.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        hsPortLbl = new Label(groupHTTPserver, SWT.NONE);
        hsPortLbl.setText(IsresourceBundle.getString("port_lbl") + " (-hsport):");
        hsPortTxt = new Text(groupHTTPserver, SWT.BORDER | SWT.RIGHT);
	gdHTTPserver = new GridData();
	gdHTTPserver.widthHint = 60;
	hsPortTxt.setLayoutData(gdHTTPserver);
	hsPortTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.httpserver.portnumber"));
	
        hsBasedirLbl = new Label(groupHTTPserver, SWT.NONE);
        hsBasedirLbl.setText(IsresourceBundle.getString("basedir_lbl") + " (-hsroot):");
	hsBasedirTxt = new Text(groupHTTPserver, SWT.BORDER);
	gdHTTPserver = new GridData(GridData.FILL_HORIZONTAL);
	gdHTTPserver.widthHint = 300;
	hsBasedirTxt.setLayoutData(gdHTTPserver);
	hsBasedirTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.httpserver.basedir"));
	
	hsBasedirBrowseBtn = new Button(groupHTTPserver, SWT.PUSH);
        hsBasedirBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
	setStartHttpServerGroupEnabled(httpServerEnabled);

	// Options (configuration file)
	Group groupConfigurationFile = new Group(result, SWT.NONE);
	groupConfigurationFile.setText(IsresourceBundle.getString("conffile_lbl"));
	GridData gdGroupConfigurationFile = new GridData(GridData.FILL_HORIZONTAL);
	gdGroupConfigurationFile.horizontalSpan = 3;
	groupConfigurationFile.setLayoutData(gdGroupConfigurationFile);
	GridLayout gridlayoutGroupConfigurationFile = new GridLayout();
	gridlayoutGroupConfigurationFile.numColumns = 3;
	groupConfigurationFile.setLayout(gridlayoutGroupConfigurationFile);
	
	confFileCmb = new Combo(groupConfigurationFile, SWT.BORDER | SWT.READ_ONLY);
        String noneItem = IsresourceBundle.getString("none_lbl");
	// Item order matters: index 0 means no configuration file in performOk, validatePage0 and the
	// combo listener.
	confFileCmb.setItems(new String[] { noneItem, "-c", "-conly"});
        String confFile = VelteraEditorPlugin.getStringFromStore(
                "veltera.appserver.conffile").trim();
        boolean isConfCheck = confFile.length() > 0;
        String confFileTemp = noneItem;
        String confFileName = "";
        if (isConfCheck) {
            // stored as "<option>/<file>"
            int indexOf = confFile.indexOf('/');
            if (indexOf < 0) {
                indexOf = confFile.length();
            }
            confFileTemp = confFile.substring(0, indexOf);
            confFileName = indexOf < confFile.length() ? confFile.substring(indexOf + 1) : "";
	}
	// The stored option is placed in the read-only combo by its text, not by index.
	confFileCmb.setText(confFileTemp);
	
	confFileTxt = new Text(groupConfigurationFile, SWT.BORDER);
	GridData gdConfFileTxt = new GridData(GridData.FILL_HORIZONTAL);
	confFileTxt.setLayoutData(gdConfFileTxt);
	confFileTxt.setText(confFileName);

        confFileBrowseBtn = new Button(groupConfigurationFile, SWT.PUSH);
        confFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
        // Enablement here follows whether anything was stored, whereas the combo listener later
        // uses a selection index above zero.
        setConfigurationFileGroupEnabled(isConfCheck);
	
	reuseAddressBtn = new Button(result, SWT.CHECK);
	reuseAddressBtn.setText(IsresourceBundle.getString("reuse_address_lbl"));
	GridData gdReuseAddressBtn = new GridData();
	gdReuseAddressBtn.horizontalSpan = 3;
	reuseAddressBtn.setLayoutData(gdReuseAddressBtn);
	reuseAddressBtn.setSelection(
	        VelteraEditorPlugin.getBooleanFromStore("veltera.appserver.reuseaddr"));
        
	// Log properties
	Composite compositeLog = new Composite(result, SWT.NONE);
	GridData gdlayoutLog = new GridData(GridData.FILL_HORIZONTAL);
	gdlayoutLog.horizontalSpan = 3;
	compositeLog.setLayoutData(gdlayoutLog);
	GridLayout gridlayoutLog = new GridLayout();
	gridlayoutLog.numColumns = 2;
	// Zero margins remove the composite's own horizontal padding around the log checkbox and
	// group.
	gridlayoutLog.marginWidth = 0;
	gridlayoutLog.marginLeft = 0;
	compositeLog.setLayout(gridlayoutLog);
	
	enableLoggingBtn = new Button(compositeLog, SWT.CHECK);
	gdlayoutLog = new GridData();
	gdlayoutLog.verticalAlignment = SWT.TOP;
	enableLoggingBtn.setLayoutData(gdlayoutLog);
	
	Group groupLog = new Group(compositeLog, SWT.NONE);
        groupLog.setText(IsresourceBundle.getString("enable_log_lbl"));
	groupLog.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout gridlayoutGroupLog = new GridLayout();
	gridlayoutGroupLog.numColumns = 3;
	groupLog.setLayout(gridlayoutGroupLog);
	
        logFileLbl = new Label(groupLog, SWT.NONE);
        logFileLbl.setText(IsresourceBundle.getString("log_file_lbl") + ":");
        logFileTxt = new Text(groupLog, SWT.BORDER);
	logFileTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
        logFileBrowseBtn = new Button(groupLog, SWT.PUSH);
        logFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
	
	enableLoggingBtn.setSelection(
	        VelteraEditorPlugin.getBooleanFromStore("veltera.appserver.log.enabled"));
	// The checkbox is set before the group is enabled from it; the file field is filled from the
	// store only when logging is on, otherwise it starts empty even if a path was stored.
	setLoggingGroupEnabled(enableLoggingBtn.getSelection());
	
	if (enableLoggingBtn.getSelection()) {
	    logFileTxt.setText(
	            VelteraEditorPlugin.getStringFromStore("veltera.appserver.log.file"));
	}

	// JVM arguments
	Group groupJVMargs = new Group(result, SWT.NONE);
        groupJVMargs.setText(IsresourceBundle.getString("jvm_args_lbl"));
	GridData gdJVMargs = new GridData(GridData.FILL_HORIZONTAL);
	gdJVMargs.horizontalSpan = 3;
	// FillLayout lets the multi-line text fill the whole group, and the height hint gives the
	// group a fixed preferred height of 50 pixels.
	gdJVMargs.heightHint = 50;
	groupJVMargs.setLayoutData(gdJVMargs);
	groupJVMargs.setLayout(new FillLayout());
	
	jvmArgsTxt = new Text(groupJVMargs, SWT.MULTI | SWT.WRAP | SWT.BORDER);
	jvmArgsTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.appserver.jvmargs"));

	// Working directory
        new Label(result, SWT.NONE).setText(IsresourceBundle.getString("workdir_lbl") + ":");
	wrkDirTxt = new Text(result, SWT.BORDER);
	GridData gdWrkDirTxt = new GridData(GridData.FILL_HORIZONTAL);
	wrkDirTxt.setLayoutData(gdWrkDirTxt);
	wrkDirTxt.setText(
	        VelteraEditorPlugin.getStringFromStore("veltera.appserver.workdir"));
	
        Button wrkDirBrowseBtn = new Button(result, SWT.PUSH);
        wrkDirBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
	// A cancelled dialog returns null and leaves the field unchanged; validation runs either way,
	// and a chosen path also triggers the modify listener on wrkDirTxt, so validatePage can run
	// twice.
	wrkDirBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                String par = (new DirectoryDialog(result.getShell())).open();
                if (par != null) {
                    wrkDirTxt.setText(par);
                }
                validatePage();
	}));

	// One shared listener: any edit of these text fields re-validates the whole page, not only the
	// edited field. jvmArgsTxt is not registered, and validatePage0 never inspects it.
	ModifyListener ml = e -> validatePage();
        
	hostnameTxt.addModifyListener(ml);
	portTxt.addModifyListener(ml);
	idePortTxt.addModifyListener(ml);
	fsPortTxt.addModifyListener(ml);
	hsPortTxt.addModifyListener(ml);
	hsBasedirTxt.addModifyListener(ml);
	confFileTxt.addModifyListener(ml);
	wrkDirTxt.addModifyListener(ml);
	logFileTxt.addModifyListener(ml);
	
        // Each button listener toggles the dependent widgets before validating, so validatePage0
        // already sees the new selection and skips the checks of sections that are now off.
        enableLoggingBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            setLoggingGroupEnabled(enableLoggingBtn.getSelection());
            validatePage();
        }));
        logFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // SWT.SAVE lets the user name a file that does not exist yet; validatePage0 only
            // requires that its parent directory exists.
            String par = (new FileDialog(result.getShell(), SWT.SAVE)).open();
            if (par != null) {
                logFileTxt.setText(par);
            }
            validatePage();
        }));
	

        startAppServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Start Appserver
            setStartAppServerGroupEnabled(startAppServerBtn.getSelection());
            validatePage();
        }));

        // SWT also sends a selection event to the radio button that loses the selection, so this
        // listener and the one above together disable the port field of the server that was
        // switched off.
        startIDERemoteServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Start IDE Remote Server
            setStartIdeServerGroupEnabled(startIDERemoteServerBtn.getSelection());
            validatePage();
        }));

        startFileServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Start File Server 
        	setStartFileServerGroupEnabled(startFileServerBtn.getSelection());
            validatePage();
        }));

        startHttpServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Start HTTP Server
            setStartHttpServerGroupEnabled(startHttpServerBtn.getSelection());
            validatePage();
        }));

        confFileCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Configuration file
            setConfigurationFileGroupEnabled(confFileCmb.getSelectionIndex() > 0);
            validatePage();
        }));
        confFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Configuration file
            String par = (new FileDialog(result.getShell(), SWT.SAVE)).open();
            if (par != null) {
                confFileTxt.setText(par);
            }
            validatePage();
        }));

        hsBasedirBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // HTTP server Document Root
            String par = (new DirectoryDialog(result.getShell())).open();
            if (par != null) {
                hsBasedirTxt.setText(par);
            }
            validatePage();
        }));
        
	return result;
    }

    /**
     * Binds the page to the plugin's preference store; performOk and performDefaults read it
     * through getPreferenceStore, so init must run before either.
     */
    @Override
    public void init(final IWorkbench workbench) {
        setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
    }
    
    /**
     * Writes every widget back to the store. For a disabled server the port is reset to the store
     * default instead of keeping what was typed, so unchecking the file server and pressing OK
     * discards a custom port; the HTTP base directory and log file are cleared to empty strings
     * instead. Text values are stored as typed, without trimming.
     */
    @Override
    public boolean performOk() {
        IPreferenceStore ps = getPreferenceStore();
        
        // Hostname
        ps.setValue("veltera.appserver.hostname", hostnameTxt.getText());
        
        // AppServer Parameters
        boolean appServerEnabled = startAppServerBtn.getSelection();
        ps.setValue("veltera.appserver.enabled", appServerEnabled);
        boolean ideServerEnabled = startIDERemoteServerBtn.getSelection();
        ps.setValue("veltera.ideserver.enabled", ideServerEnabled);
        
        if (appServerEnabled) {
            ps.setValue("veltera.appaserver.portnumber", portTxt.getText());
        } else {
            ps.setValue("veltera.appaserver.portnumber",
                    ps.getDefaultString("veltera.appaserver.portnumber"));
        }
        if (ideServerEnabled) {
            ps.setValue("veltera.ideserver.portnumber", idePortTxt.getText());
        } else {
            ps.setValue("veltera.ideserver.portnumber",
                    ps.getDefaultString("veltera.ideserver.portnumber"));
        }

        // File Server
        boolean fileServerEnabled = startFileServerBtn.getSelection();
        ps.setValue("veltera.fileserver.enabled", fileServerEnabled);
        if (fileServerEnabled) {
            ps.setValue("veltera.fileserver.portnumber", fsPortTxt.getText());
        } else {
            ps.setValue("veltera.fileserver.portnumber",
                    ps.getDefaultString("veltera.fileserver.portnumber"));
        }

        // HTTP Server
        boolean httpServerEnabled = startHttpServerBtn.getSelection();
        ps.setValue("veltera.httpserver.enabled", httpServerEnabled);
        if (httpServerEnabled) {
            ps.setValue("veltera.httpserver.portnumber", hsPortTxt.getText());
            ps.setValue("veltera.httpserver.basedir", hsBasedirTxt.getText());
        } else {
            ps.setValue("veltera.httpserver.portnumber", 
                    ps.getDefaultString("veltera.httpserver.portnumber"));
            ps.setValue("veltera.httpserver.basedir", "");
        }
        
        // Options (configuration file)
        if (confFileCmb.getSelectionIndex() > 0) {
            ps.setValue(
                    "veltera.appserver.conffile", 
                    confFileCmb.getText() + "/" + confFileTxt.getText());
        } else {
            ps.setValue("veltera.appserver.conffile", "");
        }

        // Reuse address
        ps.setValue("veltera.appserver.reuseaddr", reuseAddressBtn.getSelection());
        
        // Log
        ps.setValue("veltera.appserver.log.enabled", enableLoggingBtn.getSelection());
        // Only the checkbox decides whether the path is kept; with logging on, an empty path is
        // stored as empty.
        if (enableLoggingBtn.getSelection()) {
            ps.setValue("veltera.appserver.log.file", logFileTxt.getText());
        } else {
            ps.setValue("veltera.appserver.log.file", "");
        }

        // JVM arguments
        ps.setValue("veltera.appserver.jvmargs", jvmArgsTxt.getText());
    	
        // Working directory
        ps.setValue("veltera.appserver.workdir", wrkDirTxt.getText());
        
        // The superclass returns true, accepting the OK; blocking OK on bad input is done
        // separately through setValid in validatePage.
        return super.performOk();
    }
    
    /**
     * Refills the widgets from the store's default values without writing anything; they reach the
     * store only if performOk runs afterwards. Programmatic setText fires the modify listeners, so
     * validatePage runs during these steps, while setSelection fires no selection events, which is
     * why each section calls its enable helper itself. The last setText, on wrkDirTxt, runs after
     * every button is set, so the final validation sees the complete default state.
     */
    @Override
    protected void performDefaults() {
        IPreferenceStore ps = getPreferenceStore();
        
        hostnameTxt.setText(ps.getDefaultString("veltera.appserver.hostname"));

        startAppServerBtn.setSelection(ps.getDefaultBoolean("veltera.appserver.enabled"));
        portTxt.setText(ps.getDefaultString("veltera.appaserver.portnumber"));
        setStartAppServerGroupEnabled(startAppServerBtn.getSelection());
        startIDERemoteServerBtn.setSelection(ps.getDefaultBoolean("veltera.ideserver.enabled"));
        idePortTxt.setText(ps.getDefaultString("veltera.ideserver.portnumber"));
        setStartIdeServerGroupEnabled(startIDERemoteServerBtn.getSelection());

        startFileServerBtn.setSelection(ps.getDefaultBoolean("veltera.fileserver.enabled"));
        fsPortTxt.setText(ps.getDefaultString("veltera.fileserver.portnumber"));
        setStartFileServerGroupEnabled(startFileServerBtn.getSelection());

        startHttpServerBtn.setSelection(ps.getDefaultBoolean("veltera.httpserver.enabled"));
        hsPortTxt.setText(ps.getDefaultString("veltera.httpserver.portnumber"));
        hsBasedirTxt.setText(ps.getDefaultString("veltera.httpserver.basedir"));
        setStartHttpServerGroupEnabled(startHttpServerBtn.getSelection());

        // The configuration-file option has no stored default; the page always returns to "none"
        // with an empty file.
        confFileCmb.select(0);
        confFileTxt.setText("");
        setConfigurationFileGroupEnabled(false);

        reuseAddressBtn.setSelection(
                ps.getDefaultBoolean("veltera.appserver.reuseaddr"));
        
        enableLoggingBtn.setSelection(
                ps.getDefaultBoolean("veltera.appserver.log.enabled"));
        logFileTxt.setText(
                ps.getDefaultString("veltera.appserver.log.file"));
        setLoggingGroupEnabled(enableLoggingBtn.getSelection());
        
        jvmArgsTxt.setText(ps.getDefaultString("veltera.appserver.jvmargs"));

        wrkDirTxt.setText(ps.getDefaultString("veltera.appserver.workdir"));
    }

    /**
     * These helpers only toggle enabled state and leave text untouched, so a value typed into a
     * disabled field stays visible but is ignored by validatePage0 and replaced by performOk while
     * its section is off.
     */
    private void setLoggingGroupEnabled(boolean status) {
        logFileLbl.setEnabled(status);
        logFileTxt.setEnabled(status);
        logFileBrowseBtn.setEnabled(status);
    }
    
    private void setStartAppServerGroupEnabled(boolean status) {
        portLbl.setEnabled(status);
        portTxt.setEnabled(status);
    }

    private void setStartIdeServerGroupEnabled(boolean status) {
        idePortLbl.setEnabled(status);
        idePortTxt.setEnabled(status);
    }

    private void setStartFileServerGroupEnabled(boolean status) {
        fsPortLbl.setEnabled(status);
        fsPortTxt.setEnabled(status);
    }

    private void setStartHttpServerGroupEnabled(boolean status) {
        hsPortLbl.setEnabled(status);
        hsPortTxt.setEnabled(status);
        hsBasedirLbl.setEnabled(status);
        hsBasedirTxt.setEnabled(status);
        hsBasedirBrowseBtn.setEnabled(status);
    }
    
    /**
     * The combo itself stays enabled, since it is the control that switches this group on and off.
     */
    private void setConfigurationFileGroupEnabled(boolean status) {
        confFileTxt.setEnabled(status);
        confFileBrowseBtn.setEnabled(status);
    }

    // Validates the contents of this composite
    private void validatePage() {
        // A null result clears the error and marks the page valid; any message is both shown and,
        // through setValid(false), keeps OK from being accepted.
        String errorMessage = validatePage0();
        setErrorMessage(errorMessage);
        setValid(errorMessage == null);
    }
    
    /**
     * Returns the message of the first failing check, or null when all pass; the order is fixed,
     * so if the host name and a port are both bad only the host name is reported. Port and path
     * checks apply only to enabled sections, while the host name is passed to validateHostName
     * whatever the server settings.
     */
    private String validatePage0() {
        if (!PluginUtilities.validateHostName(hostnameTxt.getText())) {
            return "'" + hostnameTxt.getText() + "': " + IsresourceBundle.getString("invalid_host_msg");
        }
        if (startAppServerBtn.getSelection() && !PluginUtilities.validatePortNumber(portTxt.getText())) {
            return "'" + portTxt.getText() + "': " + IsresourceBundle.getString("invalid_port_msg");
        }
        if (startIDERemoteServerBtn.getSelection() && !PluginUtilities.validatePortNumber(idePortTxt.getText())) {
            return "'" + idePortTxt.getText() + "': " + IsresourceBundle.getString("invalid_port_msg");
        }
        // An empty working directory is accepted; a non-empty one only has to exist, and
        // File.exists is also true for an ordinary file.
        if (wrkDirTxt.getText().length() > 0 && !new File(wrkDirTxt.getText()).exists()) {
                return "'" + wrkDirTxt.getText() + "': " + IsresourceBundle.getString("folder_not_exist_msg");
        }
        if (enableLoggingBtn.getSelection() && logFileTxt.getText().length() > 0) {
                File logFile = new File(logFileTxt.getText());
                // A bare name such as "server.log" has no parent in java.io.File, so getParentFile
                // returns null and the name is rejected; "/tmp/server.log" passes when /tmp
                // exists, whether or not the file does. An empty path is not checked even with
                // logging on.
                if (logFile.isDirectory() || logFile.getParentFile() == null || !logFile.getParentFile().exists()) {
                    return "'" + logFileTxt.getText() + 
                            "': " + IsresourceBundle.getString("invalid_log_file_msg");
                }
        }
        if (startFileServerBtn.getSelection() && !PluginUtilities.validatePortNumber(fsPortTxt.getText())) {
            return "'" + fsPortTxt.getText() + "': " +  IsresourceBundle.getString("invalid_port_msg");
        }
        if (startHttpServerBtn.getSelection() && !PluginUtilities.validatePortNumber(hsPortTxt.getText())) {
            return "'" + hsPortTxt.getText() + "': " +  IsresourceBundle.getString("invalid_port_msg");
        }
        // The base directory may be empty; only a non-empty path has to exist.
        if (startHttpServerBtn.getSelection() && hsBasedirTxt.getText().length() > 0
                && !new File(hsBasedirTxt.getText()).exists()) {
            return "'" + hsBasedirTxt.getText() + "': " +  IsresourceBundle.getString("folder_not_exist_msg");
        }
        if (confFileCmb.getSelectionIndex() > 0) { // Configuration file
            // The same parent-directory rule as the log file applies, but an empty name is not
            // exempt: new File("") has no parent, so choosing an option flag without a file keeps
            // the page invalid.
            File confFile = new File(confFileTxt.getText());
            if (confFile.isDirectory() || confFile.getParentFile() == null || !confFile.getParentFile().exists()) {
                return "'" + confFileTxt.getText() + 
                          "': " + IsresourceBundle.getString("invalid_log_file_msg");
            }
        }
    	return null;
    }
    
}
