/*
 * Provides a workbench preference page that edits a load-balancer properties file and keeps three
 * values in the plugin preference store: the file path, the reuse-address flag and the JVM
 * arguments. createContents builds the form, restores the store values and calls load to fill the
 * other fields from the file. Every edit runs validatePage, which turns the first failed check
 * into an error or warning and sets the page's validity. performOk writes the store values and
 * then rewrites the properties file through writePropFile. The nested ServerDialog collects one
 * server entry, which the page keeps as a single list string.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.InsertLicenseDialog;
import com.veltera.plugins.editor.license.LicenseUtils;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Most state lives in the widgets; the properties file is read into them by load and written from
 * them by writePropFile, so the widget fields are the only copy of the file's values between those
 * calls.
 */
public class LoadBalancerPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	/**
	 * Converted to a String both when building the license property key and when passing a prefix
	 * to InsertLicenseDialog, so both uses get the same text.
	 */
	private static final byte[] licenseKeyPrefix = new byte[] { 'i', 's', 'c', 'o', 'b', 'o', 'l', '.', 
		'b', 'a', 'l', 'a', 'n', 'c', 'e', 'r', '.', 'l', 'i', 'c', 'e', 'n', 's', 'e' };
	/*PUBLIC_BEGIN*/
	private Text propFileTxt;
	private Button propFileBrowseBtn;
	private Text hostnameTxt;
	private Button reuseAddressBtn;
	private Button enableLoggingBtn;
	private Text logFileTxt;
	private Button logFileBrowseBtn;
	private Label logFileLbl;
	private Text portTxt;
	private Text updateIntervalTxt;
	private Text updateTimeoutTxt;
	private Text jvmArgsTxt;
	/**
	 * Each item has the form host[:port][,users], which getServerParameters splits again when an
	 * item is edited.
	 */
	private List serverList;
	/**
	 * Read-only in the form; its text changes only through load or the insert-license dialog.
	 */
	private Text licenseKeyTxt;
	/*PUBLIC_END*/

	private final int year = LicenseUtils.getLicenseYear();
		
	/*PUBLIC_BEGIN*/

	@Override
	protected Control createContents(Composite parent)
	{
		// Builds every widget, restores the stored and file values, attaches the listeners and
		// runs validatePage once, so the page opens already showing any error or warning.
		Composite root = new Composite(parent, SWT.NONE);
		GridLayout rootLayout = new GridLayout();
		// Each row uses three cells: a label, a field and a trailing cell that holds a unit label
		// or is spanned by the field.
		rootLayout.numColumns = 3;
		root.setLayout(rootLayout);

		//{:~Setting up the properties file.
		
		Group propFileGroup = new Group(root, SWT.NONE);
		propFileGroup.setText(IsresourceBundle.getString("lb_propfile_lbl"));
		GridLayout propFileGroupLayout = new GridLayout();
		propFileGroupLayout.numColumns = 2;
		propFileGroup.setLayout(propFileGroupLayout);
		GridData propFileGroupData = new GridData(GridData.FILL_HORIZONTAL);
		propFileGroupData.horizontalSpan = 3;
		propFileGroup.setLayoutData(propFileGroupData);
		
		// Not editable, so the path can only change through the Browse button, load or
		// performDefaults.
		propFileTxt = new Text(propFileGroup, SWT.BORDER);
		GridData propFileTxtData = new GridData(GridData.FILL_HORIZONTAL);
		propFileTxt.setLayoutData(propFileTxtData);
		propFileTxt.setEditable(false);

		propFileBrowseBtn = new Button(propFileGroup, SWT.PUSH);
		propFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
				
		//}:~Setting up the properties file.
		//{:~Setting up the host name.
		
		new Label(root, SWT.NONE).setText(IsresourceBundle.getString("host_lbl")+":");
		hostnameTxt = new Text(root, SWT.BORDER);
		GridData hostnameData = new GridData();
		hostnameData.widthHint = 300;
		// Spans the last two cells so the row is complete without a unit label.
		hostnameData.horizontalSpan = 2;
		hostnameTxt.setLayoutData(hostnameData);
				
		//}:~Setting up the host name.
		//{:~Setting up the port.
		
		new Label(root, SWT.NONE).setText(IsresourceBundle.getString("port_lbl")+":");
		portTxt = new Text(root, SWT.BORDER|SWT.RIGHT);
		GridData portData = new GridData();
		portData.widthHint = 60;
		portData.horizontalSpan = 2;
		portTxt.setLayoutData(portData);
				
		//}:~Setting up the port.
		//{:~Setting up the update interval.
		
		new Label(root, SWT.NONE).setText(IsresourceBundle.getString("update_interval_lbl")+":");
		// Takes one cell, leaving the third for the "seconds" label that follows.
		updateIntervalTxt = new Text(root, SWT.BORDER|SWT.RIGHT);
		GridData updateIntervalData = new GridData();
		updateIntervalData.widthHint = 60;
		updateIntervalTxt.setLayoutData(updateIntervalData);
		new Label(root, SWT.NONE).setText("seconds");
		
		//}:~Setting up the update interval.
		//{:~Setting up the update timeout.
		
		new Label(root, SWT.NONE).setText(IsresourceBundle.getString("update_timeout_lbl")+":");
		updateTimeoutTxt = new Text(root, SWT.BORDER|SWT.RIGHT);
		GridData updateTimeoutData = new GridData();
		updateTimeoutData.widthHint = 60;
		updateTimeoutTxt.setLayoutData(updateTimeoutData);
		new Label(root, SWT.NONE).setText("seconds");
		
		//}:~Setting up the update timeout.
		//{:~Setting up the reuse address option.
		
		reuseAddressBtn = new Button(root, SWT.CHECK);
		reuseAddressBtn.setText(IsresourceBundle.getString("reuse_address_lbl"));
		GridData reuseAddressData = new GridData();
		reuseAddressData.horizontalSpan = 3;
		reuseAddressBtn.setLayoutData(reuseAddressData);
				
		//}:~Setting up the reuse address option.
		//{:~Setting up the logging settings.
		
		Composite loggingComposite = new Composite(root, SWT.NONE);
		GridData loggingCompositeData = new GridData(GridData.FILL_HORIZONTAL);
		loggingCompositeData.horizontalSpan = 3;
		loggingComposite.setLayoutData(loggingCompositeData);
		GridLayout loggingCompositeLayout = new GridLayout();
		loggingCompositeLayout.numColumns = 2;
		loggingCompositeLayout.marginWidth = 0;
		loggingCompositeLayout.marginLeft = 0;
		loggingComposite.setLayout(loggingCompositeLayout);
				
		// The checkbox sits to the left of the log group, and its state enables or disables the
		// group's controls through setEnableLoggingGroupEnabled.
		enableLoggingBtn = new Button(loggingComposite, SWT.CHECK);
		GridData enableLoggingData = new GridData();
		enableLoggingData.verticalAlignment = SWT.TOP;
		enableLoggingBtn.setLayoutData(enableLoggingData);
				
		Group logGroup = new Group(loggingComposite, SWT.NONE);
		logGroup.setText(IsresourceBundle.getString("enable_log_lbl"));
		logGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout logGroupLayout = new GridLayout();
		logGroupLayout.numColumns = 3;
		logGroup.setLayout(logGroupLayout);
				
		logFileLbl = new Label(logGroup, SWT.NONE);
		logFileLbl.setText(IsresourceBundle.getString("log_file_lbl")+":");
		logFileTxt = new Text(logGroup, SWT.BORDER);
		logFileTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		logFileBrowseBtn = new Button(logGroup, SWT.PUSH);
		logFileBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
				
		//}:~Setting up the logging settings.
		//{:~Setting up the JVM arguments.
		
		Group jvmArgsGroup = new Group(root, SWT.NONE);
		jvmArgsGroup.setText(IsresourceBundle.getString("jvm_args_lbl"));
		GridData jvmArgsGroupData = new GridData(GridData.FILL_HORIZONTAL);
		jvmArgsGroupData.horizontalSpan = 3;
		jvmArgsGroupData.heightHint = 50;
		jvmArgsGroup.setLayoutData(jvmArgsGroupData);
		jvmArgsGroup.setLayout(new FillLayout());
		// FillLayout makes the text fill the group, whose height hint of 50 sets the visible area.
		jvmArgsTxt = new Text(jvmArgsGroup, SWT.MULTI|SWT.BORDER|SWT.WRAP);
				
		//}:~Setting up the JVM arguments.
		//{:~Setting up the Server Group.
		
		Group serversGroup = new Group(root, SWT.NONE);
		serversGroup.setText("Servers");
		GridData serversGroupData = new GridData(GridData.FILL_HORIZONTAL);
		serversGroupData.horizontalSpan = 3;
		serversGroup.setLayoutData(serversGroupData);
		GridLayout serversGroupLayout = new GridLayout();
		serversGroupLayout.numColumns = 2;
		serversGroup.setLayout(serversGroupLayout);
				
		// Multi-selection lets Remove delete several entries in one action.
		serverList = new List(serversGroup, SWT.MULTI|SWT.BORDER);
		GridData serverListData = new GridData(SWT.FILL, SWT.FILL, true, true);
		serverListData.heightHint = 70;
		serverList.setLayoutData(serverListData);
				
		Composite serverButtonsComposite = new Composite(serversGroup, SWT.NONE);
		GridData serverButtonsData = new GridData();
		serverButtonsData.verticalAlignment = SWT.TOP;
		serverButtonsComposite.setLayoutData(serverButtonsData);
		RowLayout serverButtonsLayout = new RowLayout();
		serverButtonsLayout.type = SWT.VERTICAL;
		serverButtonsLayout.fill = true;
		serverButtonsComposite.setLayout(serverButtonsLayout);
				
		Button newServerBtn = new Button(serverButtonsComposite, SWT.PUSH);
		newServerBtn.setText(IsresourceBundle.getString("new_lbl"));
		
		Button editServerBtn = new Button(serverButtonsComposite, SWT.PUSH);
		editServerBtn.setText(IsresourceBundle.getString("edit_lbl"));
		
		Button removeServerBtn = new Button(serverButtonsComposite, SWT.PUSH);
		removeServerBtn.setText(IsresourceBundle.getString("remove_lbl"));
		
		Button removeAllServersBtn = new Button(serverButtonsComposite, SWT.PUSH);
		removeAllServersBtn.setText(IsresourceBundle.getString("remove_all_lbl"));

		//}:~Setting up the Server Group.
		//{:~Setting up the License Key.
		
		Group licenseGroup = new Group(root, SWT.NONE);
		licenseGroup.setText(IsresourceBundle.getString("license_key_lbl"));
		GridData licenseGroupData = new GridData(GridData.FILL_HORIZONTAL);
		licenseGroupData.horizontalSpan = 3;
		licenseGroup.setLayoutData(licenseGroupData);
		licenseGroup.setLayout(new GridLayout());
		
		licenseKeyTxt = new Text(licenseGroup, SWT.MULTI|SWT.BORDER|SWT.WRAP);
		GridData licenseKeyData = new GridData(GridData.FILL_HORIZONTAL);
		licenseKeyData.heightHint = 40;
		licenseKeyData.widthHint = 200;
		licenseKeyTxt.setLayoutData(licenseKeyData);
		licenseKeyTxt.setEditable(false);
		
		Button insertLicenseBtn = new Button(licenseGroup, SWT.PUSH);
		insertLicenseBtn.setText(IsresourceBundle.getString("insert_new_license_lbl"));
		
		//}:~Setting up the License Key.
		//{:~Restore data.
		
		reuseAddressBtn.setSelection( 
			VelteraEditorPlugin.getBooleanFromStore("veltera.balancer.reuseaddr") );
		// These two values come from the preference store rather than the properties file, so load
		// does not reset them.
		jvmArgsTxt.setText(
			VelteraEditorPlugin.getStringFromStore("veltera.balancer.jvmargs") );
		// An unreadable file is ignored here; load has already reset the fields to its defaults
		// before reading, so the form still shows usable values.
		try { load( 
			VelteraEditorPlugin.getStringFromStore("veltera.balancer.propfile") ); } catch (IOException e0) { }
		
		//}:~Restore data.
		//{:~Setting up button actions.
		
		propFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(propFileBrowseBtn.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] {"*.properties", "*.*"});
			String path = dialog.open();
			// The dialog returns null when cancelled, and then nothing is loaded.
			if (path != null)
			{
				// If reading fails, the fields keep the defaults that load set and the path shows
				// the chosen file, so validatePage then checks that state.
				try { load(path); } catch (IOException e1) { MessageDialog.openError(propFileBrowseBtn.getShell(), IsresourceBundle.getString("lb_propfile_lbl"), "'"+path+"': "+e1.getLocalizedMessage()); }
				validatePage();
			}
		}));
		
		newServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			ServerDialog dialog = new ServerDialog(root.getShell(), IsresourceBundle.getString("new_server_title"));
			if (dialog.open() == Dialog.OK)
			{
				// Port and user count are appended only when given; for example host srv1, port
				// 8080 and users 5 give "srv1:8080,5", and host srv1 with only users 5 gives
				// "srv1,5".
				String server = dialog.host;
				if (dialog.port != null && dialog.port.length() > 0)
					server += ":"+dialog.port;
				if (dialog.numberOfUsers != null && dialog.numberOfUsers.length() > 0)
					server += ","+dialog.numberOfUsers;
				serverList.add(server);
			}
		}));
		
		editServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// A negative index means nothing is selected; with several items selected, only the
			// first selected one is edited.
			int selectionIndex = serverList.getSelectionIndex();
			if (selectionIndex >= 0)
			{
				// Returns {host, port, users}, where a missing part is null, and ServerDialog
				// leaves that field empty.
				String[] serverParameters = 
					getServerParameters(serverList.getSelection()[0]);
				ServerDialog dialog = new ServerDialog(root.getShell(), 
					IsresourceBundle.getString("edit_server_title"),
					serverParameters[0], serverParameters[1], serverParameters[2]);
				if (dialog.open() == Dialog.OK)
				{
					String server = dialog.host;
					if (dialog.port != null && dialog.port.length() > 0)
						server += ":"+dialog.port;
					if (dialog.numberOfUsers != null && dialog.numberOfUsers.length() > 0)
						server += ","+dialog.numberOfUsers;
					serverList.setItem(selectionIndex, server);
				}
			}
		}));
		
		removeServerBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// With no selection the index array is empty and the list stays unchanged.
			int[] selectionIndices = serverList.getSelectionIndices();
			serverList.remove(selectionIndices);
		}));
		
		removeAllServersBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			serverList.removeAll();
		}));
		
		insertLicenseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// The dialog starts from the current key text; the page takes the new key only on OK.
			InsertLicenseDialog dialog = new InsertLicenseDialog(root.getShell(), 
					licenseKeyTxt.getText(), new String(licenseKeyPrefix));
				if ( dialog.open() == Dialog.OK)
					licenseKeyTxt.setText(dialog.getLicense());
		}));
		
		//}:~Setting up button actions.
		//{:~Setting up modify listeners.
		
		hostnameTxt.addModifyListener(modifyListener);
		portTxt.addModifyListener(modifyListener);
		updateIntervalTxt.addModifyListener(modifyListener);
		updateTimeoutTxt.addModifyListener(modifyListener);
		logFileTxt.addModifyListener(modifyListener);

		// Validates again because turning logging on brings the log-file check into effect.
		enableLoggingBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			setEnableLoggingGroupEnabled(enableLoggingBtn.getSelection());
			validatePage();
		}));
				
		logFileBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// SAVE mode allows choosing a file that does not exist yet.
			FileDialog dialog = new FileDialog(root.getShell(), SWT.SAVE);
			String path = dialog.open();
			if (path != null)
				logFileTxt.setText(path);
			// Runs even on cancel, which has no effect beyond repeating the current result.
			validatePage();
		}));
				
		//}:~Setting up modify listeners.
		
		validatePage();
		
		return root;
	}

	/**
	 * Set when the instance is constructed, before the workbench calls createContents, so it is
	 * non-null when the text fields register it.
	 */
	private ModifyListener modifyListener = new ModifyListener()
	{
		@Override
		public void modifyText(ModifyEvent e)
		{
			validatePage();
		}
	};

	/**
	 * Boolean.valueOf gives true only for "true" in any letter case; a missing property (null) or
	 * any other text gives false.
	 */
	private boolean getBoolean(String value, boolean defValue)
	{
		try 
		{
			return Boolean.valueOf(value);
		} 
		catch (Exception e) 
		{
			return defValue;
		}		
	}

	/**
	 * Resets every file-backed field to fixed defaults, then overrides them from the file when it
	 * exists; the reset runs first so no values from an earlier file survive.
	 */
	private void load(String path) throws IOException
	{
		File file = new File(path);
		serverList.removeAll();
		hostnameTxt.setText("localhost");
		portTxt.setText("10999");
		updateTimeoutTxt.setText("60");
		updateIntervalTxt.setText("60");
		enableLoggingBtn.setSelection(false);
		// The checkbox listener does not fire on programmatic setSelection, so the group state is
		// updated here directly.
		setEnableLoggingGroupEnabled(false);
		logFileTxt.setText("");
		propFileTxt.setText(path);
		licenseKeyTxt.setText("");
		// A missing file is not an error: the defaults stay and writePropFile creates the file on
		// save.
		if (file.exists())
		{
			Properties props = new Properties();
			try (FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
			}
			// When the file exists, a missing key clears the field instead of keeping the default,
			// so validation then reports it.
			hostnameTxt.setText(props.getProperty("veltera.balancer.hostname",""));
			portTxt.setText(props.getProperty("veltera.balancer.port",""));
			updateIntervalTxt.setText(props.getProperty("veltera.balancer.update.interval",""));
			updateTimeoutTxt.setText(props.getProperty("veltera.balancer.update.timeout",""));
			enableLoggingBtn.setSelection(getBoolean(props.getProperty("veltera.balancer.logging"),false));
			setEnableLoggingGroupEnabled(enableLoggingBtn.getSelection());
			// The stored log path is shown only when logging is on; otherwise the field stays
			// empty.
			if (enableLoggingBtn.getSelection())
				logFileTxt.setText(props.getProperty("veltera.balancer.logfile",""));
			// Servers are added in the order Properties enumerates the keys, which is not sorted
			// by their numeric suffix.
			for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements(); )
			{
				String k = (String)e.nextElement();
				// The length check skips a key that is exactly the prefix and has no suffix.
				if (k.startsWith("veltera.balancer.server.") && k.length() > "veltera.balancer.server.".length())
					serverList.add( props.getProperty(k) );
			}
			// The key is the prefix string, a dot and the year value, so a key stored under
			// another year is not shown.
			licenseKeyTxt.setText(props.getProperty(new String(licenseKeyPrefix)+"."+year,""));
		}
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// performOk and performDefaults both read through this store.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	public boolean performOk()
	{
		// The three store values are set before the file is written, so they are kept in the store
		// even if the write then fails.
		IPreferenceStore store = getPreferenceStore();
		store.setValue("veltera.balancer.propfile", propFileTxt.getText());
		store.setValue("veltera.balancer.reuseaddr", reuseAddressBtn.getSelection());
		store.setValue("veltera.balancer.jvmargs", jvmArgsTxt.getText());
		
		//{:~Save changes on file.
		
		try {
			// A failed write shows the error on the page and returns false, which keeps the dialog
			// open.
			writePropFile(propFileTxt.getText()); 
		} catch (Exception e) {
			setErrorMessage("'"+propFileTxt.getText()+"': "+e.getLocalizedMessage());
			return false;
		}
		
		//}:~Save changes on file.

		return super.performOk();
	}

	private void writePropFile(String path) throws IOException
	{
		File file = new File(path);
		Properties props = new Properties();
		// Existing content is read first so that keys this page does not manage are written back
		// unchanged.
		if (file.exists())
		{
			try (FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
			}
		}
		// Through setProp an empty field removes its key, so a cleared field does not leave an
		// empty entry.
		setProp(props, "veltera.balancer.hostname", hostnameTxt.getText());
		setProp(props, "veltera.balancer.port", portTxt.getText());
		setProp(props, "veltera.balancer.update.interval", updateIntervalTxt.getText());
		setProp(props, "veltera.balancer.update.timeout", updateTimeoutTxt.getText());
		setProp(props, new String(licenseKeyPrefix)+"."+year, licenseKeyTxt.getText());
		// Logging off stores "" and so removes the key; load then reads the missing key as false.
		setProp(props, "veltera.balancer.logging", (enableLoggingBtn.getSelection() ? "true" : ""));
		setProp(props, "veltera.balancer.logfile", logFileTxt.getText());
		// drop the servers stored earlier so removed entries do not come back
		for (String key : props.stringPropertyNames())
		{
			if (key.startsWith("veltera.balancer.server."))
				props.remove(key);
		}
		// Servers are renumbered from 1 on each save; list items a and b become server.1=a and
		// server.2=b.
		for (int i = 0; i < serverList.getItemCount(); i++)
		{
			props.setProperty("veltera.balancer.server." + (i+1), serverList.getItem(i));
		}
		// The file is rewritten whole from the merged properties, and no header comment is
		// written.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			props.store(fos, null);
		}
	}
	
	/**
	 * Removing instead of storing an empty value keeps unset options out of the file.
	 */
	private void setProp(Properties props, String key, String value)
	{
		if (value.length() > 0)
			props.setProperty(key, value);
		else
			props.remove(key);
	}
	
	@Override
	protected void performDefaults()
	{
		IPreferenceStore preferenceStore = getPreferenceStore();
		// Returns the fields to the defaults registered in the store, then loads the default
		// properties file path.
		String propFile = preferenceStore.getDefaultString("veltera.balancer.propfile");
		reuseAddressBtn.setSelection( preferenceStore.getDefaultBoolean("veltera.balancer.reuseaddr") );
		jvmArgsTxt.setText( preferenceStore.getDefaultString("veltera.balancer.jvmargs") );
		// As at startup, a read failure leaves the fields at load's own reset values.
		try { load(propFile); } catch (IOException e0) { }
		super.performDefaults();
	}
	
	//{:~Private methods
	
	private void setEnableLoggingGroupEnabled(boolean enabled)
	{
		// Disabled controls keep their text; load clears the log path separately.
		logFileLbl.setEnabled(enabled);
	    logFileTxt.setEnabled(enabled);
		logFileBrowseBtn.setEnabled(enabled);
	}
	
	//}:~Private methods.
	//{:~Validation.
	
	private void validatePage()
	{
		// Index 0 holds a warning and index 1 an error; validateAll fills at most one of them.
		String[] messageInfo = validateAll();
		
		if (messageInfo[0] != null)
		{
			// The warning and the error are each cleared before the other is shown, so only one
			// message shows at a time.
			setErrorMessage(null);
			setMessage(messageInfo[0], WARNING);
		}
		else
		{
			if (messageInfo[1] != null)
			{
				setMessage(null);
				setErrorMessage(messageInfo[1]);
			}
			else
			{
				setMessage(null);
				setErrorMessage(null);
			}
		}
		// Only an error blocks OK; a warning about the properties file still lets the page be
		// saved.
		setValid(messageInfo[1] == null);
	}
	
	private String[] validateAll()
	{
		// Checks run in a fixed order and stop at the first failure: log file, host, port, update
		// interval, update timeout, and only if all pass the properties-file warning.
		String[] messageInfo = new String[2];
		
		String error = null;
		
		if ((error = validateLogFile()) != null)
			messageInfo[1] = error;
		else
		if (!PluginUtilities.validateHostName(hostnameTxt.getText()))
		{
			messageInfo[1] = IsresourceBundle.getString("invalid_host_msg");
		}
		else if (!PluginUtilities.validatePortNumber(portTxt.getText()))
		{
			messageInfo[1] = IsresourceBundle.getString("invalid_port_msg");
		}
		else if (!validatePositiveIntValue(updateIntervalTxt.getText(), 0))
		{
			messageInfo[1] = IsresourceBundle.getString("invalid_update_interval_msg");
		}
		else if (!validatePositiveIntValue(updateTimeoutTxt.getText(), 0))
		{
			messageInfo[1] = IsresourceBundle.getString("invalid_update_timeout_msg");
		}
		else
		if ((error = validatePropFile()) != null)
			messageInfo[0] = error;
		
		return messageInfo;
	}
	
	private String validateLogFile()
	{
		// An unchecked box or an empty path always passes.
		if (enableLoggingBtn.getSelection())
		{
			if (logFileTxt.getText().length() > 0)
			{
				File file = new File(logFileTxt.getText());
				// "/var/x/lb.log" fails when /var/x does not exist, and a bare "lb.log" fails
				// because it has no parent directory.
				if (file.isDirectory() || file.getParentFile() == null || ! file.getParentFile().exists())
					return "'"+logFileTxt.getText()+"': "+IsresourceBundle.getString("invalid_log_file_msg");
			}
		}
		return null;
	}
	
	private String validatePropFile()
	{
		// A file that does not exist yet is accepted when its parent directory exists, since
		// saving can create it there.
		File file = new File(propFileTxt.getText());
		if (!file.exists())
		{
			if (file.getParentFile() == null || ! file.getParentFile().exists())
				return IsresourceBundle.getString("set_valid_prop_file_msg");
		}
		return null;
	}

	private static boolean validatePositiveIntValue(String value, int threshold)
	{
		try
		{
			// Any parse failure, such as empty text, text that is not a number or a value out of
			// int range, counts as invalid.
			return Integer.parseInt(value) >= threshold;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private static String[] getServerParameters(String server)
	{
		// Splits at the first ':' and then the first ',' after it; "srv1:8080,5" gives {srv1,
		// 8080, 5}, "srv1:8080" gives {srv1, 8080, null}, and "srv1,5" gives {srv1, null, 5}.
		String[] serverItems = new String[3];
		int index;
		if ((index = server.indexOf(':')) >= 0)
		{
			serverItems[0] = server.substring(0, index);
			String s = server.substring(index+1);
			int index_ = s.indexOf(',');
			if (index_ >= 0)
			{
				serverItems[1] = s.substring(0,index_);
				serverItems[2] = s.substring(index_+1);
			}
			else
				serverItems[1] = s;
		}
		else
		if ((index = server.indexOf(',')) >= 0)
		{
			// Reached only when there is no ':', so the text after the comma is the user count and
			// the port stays null.
			serverItems[0] = server.substring(0,index);
			serverItems[2] = server.substring(index+1);
		}
		else
			serverItems[0] = server;
		return serverItems;
	}
	
	//}:~Validation.
	//{:~ServerDialog class.
	
	private static class ServerDialog
		extends Dialog
	{
		/**
		 * The widgets exist only while the dialog is open; the String fields below keep the values
		 * after it closes.
		 */
		private Text hostTxt;
		private Text portTxt;
		private Text numberOfUsersTxt;
		
		/**
		 * On open these hold the initial values, and after OK the entered text, which the page
		 * reads directly once open returns OK.
		 */
		private String host;
		private String port;
		private String numberOfUsers;
		
		private String title;
	
		ServerDialog(Shell shell, String title)
		{
			// With all values null the fields start empty.
			this(shell, title, null, null, null);
		}
	
		ServerDialog(Shell shell, String title, String host, String port, String numberOfUsers)
		{
			super(shell);
			this.title = title;
			this.host = host;
			this.port = port;
			this.numberOfUsers = numberOfUsers;
		}
	
		@Override
		public void okPressed()
		{
			// The text is copied before super.okPressed closes the dialog and disposes the
			// widgets.
			host = hostTxt.getText();
			port = portTxt.getText();
			numberOfUsers = numberOfUsersTxt.getText();
			super.okPressed();
		}
	
		@Override
		protected void configureShell(Shell shell)
		{
			super.configureShell(shell);
			shell.setText(title);
		}
	
		void updateOkButtonEnabledState()
		{
			// getButton returns the OK button only after the button bar exists, which is why this
			// is first called from createButtonsForButtonBar.
			getButton(IDialogConstants.OK_ID).setEnabled( validate() );
		}
		
		boolean validate()
		{
			// The host is required, while the port and user count may be empty; a given user count
			// must be at least 1.
			if (!PluginUtilities.validateHostName(hostTxt.getText()))
			{
				setErrorMessage(IsresourceBundle.getString("invalid_host_msg"));
				return false;
			}
			if (portTxt.getText().length() > 0 && !PluginUtilities.validatePortNumber(portTxt.getText()))
			{
				setErrorMessage(IsresourceBundle.getString("invalid_port_msg"));
				return false;
			}
			if (numberOfUsersTxt.getText().length() > 0 && !LoadBalancerPreferencePage.validatePositiveIntValue(numberOfUsersTxt.getText(), 1))
			{
				setErrorMessage(IsresourceBundle.getString("invalid_number_of_users_msg"));
				return false;
			}
			setErrorMessage(null);
			return true;
		}
		
		/**
		 * Each edit checks all three fields again and enables or disables OK to match.
		 */
		private ModifyListener modListener = new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				updateOkButtonEnabledState();
			}
		};

		private Label messageImageLbl;
		private Label messageLbl;
		
		/**
		 * Shows or hides the error icon together with the text, so the icon appears only while a
		 * message is shown.
		 */
		private void setErrorMessage(String error)
		{
			if (error != null)
			{
				messageImageLbl.setVisible(true);
				messageLbl.setText(error);
			}
			else
			{
				messageImageLbl.setVisible(false);
				messageLbl.setText("");
			}
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			// Runs after the OK button is created, so it starts disabled when the initial values
			// are invalid.
			super.createButtonsForButtonBar(parent);
			updateOkButtonEnabledState();
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			// JFace creates the dialog area before the button bar, so the text widgets exist when
			// updateOkButtonEnabledState first reads them.
			Composite root = (Composite)super.createDialogArea(parent);
			GridLayout rootLayout = new GridLayout();
			rootLayout.numColumns = 2;
			root.setLayout(rootLayout);
			
			Composite messageComposite = new Composite(root, SWT.NONE);
			GridData messageCompositeData = new GridData(GridData.FILL_HORIZONTAL);
			messageCompositeData.horizontalSpan = 2;
			messageComposite.setLayoutData(messageCompositeData);
			GridLayout messageCompositeLayout = new GridLayout();
			messageCompositeLayout.numColumns = 2;
			messageComposite.setLayout(messageCompositeLayout);
			
			messageImageLbl = new Label(messageComposite, SWT.NONE);
			// The icon starts visible; setErrorMessage hides it when validation passes.
			messageImageLbl.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/error_obj.gif"));
			messageLbl = new Label(messageComposite, SWT.NONE);
			messageLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Label hostLbl = new Label(root, SWT.NONE);
			hostLbl.setText(IsresourceBundle.getString("host_lbl")+":");
			hostTxt = new Text(root, SWT.BORDER);
			GridData hostData = new GridData(GridData.FILL_HORIZONTAL);
			hostData.widthHint = 200;
			hostTxt.setLayoutData(hostData);

			Label portLbl = new Label(root, SWT.NONE);
			portLbl.setText(IsresourceBundle.getString("port_lbl")+":");
			portTxt = new Text(root, SWT.BORDER|SWT.RIGHT);
			GridData portData = new GridData();
			portData.widthHint = 50;
			portTxt.setLayoutData(portData);

			Label numberOfUsersLbl = new Label(root, SWT.NONE);
			numberOfUsersLbl.setText(IsresourceBundle.getString("number_of_users_lbl")+":");
			numberOfUsersTxt = new Text(root, SWT.BORDER|SWT.RIGHT);
			GridData numberOfUserData = new GridData();
			numberOfUserData.widthHint = 50;
			numberOfUsersTxt.setLayoutData(numberOfUserData);
			
			// The initial values are set before the listeners are added, so these setText calls do
			// not trigger a check while the OK button does not exist yet.
			if (host != null)
				hostTxt.setText(host);
			if (port != null)
				portTxt.setText(port);
			if (numberOfUsers != null)
				numberOfUsersTxt.setText(numberOfUsers);
			
			hostTxt.addModifyListener(modListener);
			portTxt.addModifyListener(modListener);
			numberOfUsersTxt.addModifyListener(modListener);
		
			return root;
		}
	}
	
	//}:~ServerDialog class.
	
	/*PUBLIC_END*/
}
