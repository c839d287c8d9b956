/*
 * An Eclipse launch configuration tab that edits the settings used to launch a client: host, port,
 * configuration files, system properties, look-and-feel option, flags, credentials, arguments and
 * working directory. createControl builds the widgets into the fields, so it must run before
 * initializeFrom or performApply touch them. initializeFrom copies stored attributes into the
 * widgets, and performApply writes the widgets back under the same attribute keys. Every edit to a
 * saved field calls updateLaunchConfigurationDialog, which lets the launch dialog refresh and
 * re-apply.
 */
package com.veltera.plugins.editor.launch;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ClientConfTab extends AbstractLaunchConfigurationTab {
	/**
	 * Widget fields stay null until createControl runs. Each one maps to one attribute key that
	 * initializeFrom and performApply share.
	 */
	private Text hostNameTxt;
	private Text portNumberTxt;
	private Text confFileTxt;
	private Text localConfFileTxt;
	private Text uptConfFileTxt;
	private Text propsTxt;
	private Text argsTxt;
	private Text workdirTxt;
	/**
	 * Read-only combo, so only its listed items can be shown. A stored value outside the list
	 * leaves the shown item unchanged.
	 */
	private Combo lafOptCmb;
	private Button utilityBtn;
	private Button nodisconnecterrBtn;
	private Text usernameTxt;
	private Text passwordTxt;
	private Button showPwdBtn;

	/**
	 * Reads each attribute with a fallback: "localhost" and "10999" for host and port, empty text
	 * for strings, and false for the two checkboxes. If a read throws CoreException, the exception
	 * is swallowed. Widgets set before that read keep their new values, and the rest keep whatever
	 * they showed before.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			hostNameTxt.setText(configuration.getAttribute("clienthost",
					"localhost")); //$NON-NLS-1$
			portNumberTxt.setText(configuration.getAttribute("clientport",
					"10999")); //$NON-NLS-1$
			confFileTxt.setText(configuration.getAttribute("clientconffile",
					"")); //$NON-NLS-1$
			localConfFileTxt.setText(configuration.getAttribute(
					"clientlocconffile", "")); //$NON-NLS-1$
			uptConfFileTxt.setText(configuration.getAttribute(
					"clientuptconffile", "")); //$NON-NLS-1$
			propsTxt.setText(configuration.getAttribute("systemprops", "")); //$NON-NLS-1$
			lafOptCmb.setText(configuration.getAttribute("lafprops", "")); //$NON-NLS-1$
			utilityBtn.setSelection(configuration.getAttribute("utilityprop",
					false));
			nodisconnecterrBtn.setSelection(configuration.getAttribute(
					"clientnodisconnecterr", false));
			argsTxt.setText(configuration.getAttribute("arguments", "")); //$NON-NLS-1$
			workdirTxt.setText(configuration.getAttribute("workdir", "")); //$NON-NLS-1$
			usernameTxt
					.setText(configuration.getAttribute("clientuser", "")); //$NON-NLS-1$
			passwordTxt.setText(configuration.getAttribute("clientpassword", "")); //$NON-NLS-1$
		} catch (CoreException e) {
			// do nothing
		}
	}

	/**
	 * Supplies the message the launch dialog shows for this tab, taken from the resource bundle.
	 */
	@Override
	public String getMessage() {
		return IsresourceBundle.getString("run_client_msg"); //$NON-NLS-1$
	}

	/**
	 * Lays out a three-column grid. A plain row is a label plus a field spanning two cells. A
	 * browse row is a label, a one-cell field and a push button, so every row fills all three
	 * columns.
	 */
	@Override
	public void createControl(Composite parent) {

		final Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		panel.setLayout(layout);

		Label label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("hostname_lbl") + ":"); //$NON-NLS-1$
		hostNameTxt = new Text(panel, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		hostNameTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("portnumber_lbl") + ":"); //$NON-NLS-1$
		portNumberTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		portNumberTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("conffile_lbl") + ":"); //$NON-NLS-1$
		confFileTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		confFileTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("locconffile_lbl") + ":"); //$NON-NLS-1$
		localConfFileTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		localConfFileTxt.setLayoutData(data);
		Button button = new Button(panel, SWT.PUSH);
		button.setText(IsresourceBundle.getString("browse_lbl")); //$NON-NLS-1$
		// Shared by both configuration-file rows; each instance writes into the Text it was given.
		class BrowseListener extends SelectionAdapter {
			final Text t;

			BrowseListener(Text t) {
				this.t = t;
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// Offers a filter for properties files first, with an all-files filter as the
				// alternative.
				dialog.setFilterExtensions(new String[] { "*.properties", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				String val = dialog.open();
				// The dialog returns null when cancelled, so the field keeps its old path.
				if (val != null) {
					t.setText(val);
				}
			}
		}
		;
		button.addSelectionListener(new BrowseListener(localConfFileTxt));

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("uptconffile_lbl") + ":"); //$NON-NLS-1$
		uptConfFileTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		uptConfFileTxt.setLayoutData(data);
		button = new Button(panel, SWT.PUSH);
		button.setText(IsresourceBundle.getString("browse_lbl")); //$NON-NLS-1$
		button.addSelectionListener(new BrowseListener(uptConfFileTxt));

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("system_prop_lbl") + ":"); //$NON-NLS-1$
		propsTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		propsTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("laf_option_lbl") + ":"); //$NON-NLS-1$
		lafOptCmb = new Combo(panel, SWT.BORDER | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		lafOptCmb.setLayoutData(data);
		// The empty first item lets the user choose no option; performApply then stores an empty
		// string.
		lafOptCmb.setItems(new String[] { "", "--system", "--metal",
				"--motif", "--GTK", "--nimbus" });

		// Without layout data this checkbox fills one cell. Together with the next checkbox
		// spanning two cells, the row uses all three columns.
		utilityBtn = new Button(panel, SWT.CHECK);
		utilityBtn.setText(IsresourceBundle.getString("is_utility_lbl")); //$NON-NLS-1$

		nodisconnecterrBtn = new Button(panel, SWT.CHECK);
		nodisconnecterrBtn.setText(IsresourceBundle
				.getString("nodisconnecterr_lbl"));
		data = new GridData();
		data.horizontalSpan = 2;
		nodisconnecterrBtn.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("username_lbl") + ":"); //$NON-NLS-1$
		usernameTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		usernameTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("password_lbl") + ":"); //$NON-NLS-1$
		// The password field is followed by a one-cell "show" checkbox instead of a two-cell span.
		passwordTxt = new Text(panel, SWT.BORDER | SWT.PASSWORD);
		// Captures the platform's masking character before any toggle, so hiding the password
		// again can restore it.
		char echoChar = passwordTxt.getEchoChar();
		data = new GridData(GridData.FILL_HORIZONTAL);
		passwordTxt.setLayoutData(data);
		showPwdBtn = new Button(panel, SWT.CHECK);
		showPwdBtn.setText(IsresourceBundle.getString("show_lbl")); //$NON-NLS-1$

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("arguments_lbl") + ":"); //$NON-NLS-1$
		argsTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		argsTxt.setLayoutData(data);

		label = new Label(panel, SWT.NONE);
		label.setText(IsresourceBundle.getString("workdir_lbl") + ":"); //$NON-NLS-1$
		workdirTxt = new Text(panel, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		workdirTxt.setLayoutData(data);
		Button workdirButton = new Button(panel, SWT.PUSH);
		workdirButton.setText(IsresourceBundle.getString("browse_lbl")); //$NON-NLS-1$
		// Puts the chosen directory in the working-directory field; a cancelled dialog returns
		// null and changes nothing.
		workdirButton.addSelectionListener(widgetSelectedAdapter(e -> {
			String dir = new DirectoryDialog(getShell()).open();
			if (dir != null) {
				workdirTxt.setText(dir);
			}
		}));

		// Text fields report through modify events and the combo and checkboxes through selection
		// events. Both routes call updateLaunchConfigurationDialog so the dialog notices unsaved
		// changes.
		ModifyListener lst = e -> updateLaunchConfigurationDialog();
		SelectionListener sel = widgetSelectedAdapter(
				e -> updateLaunchConfigurationDialog());
		hostNameTxt.addModifyListener(lst);
		portNumberTxt.addModifyListener(lst);
		confFileTxt.addModifyListener(lst);
		localConfFileTxt.addModifyListener(lst);
		uptConfFileTxt.addModifyListener(lst);
		argsTxt.addModifyListener(lst);
		propsTxt.addModifyListener(lst);
		workdirTxt.addModifyListener(lst);
		usernameTxt.addModifyListener(lst);
		passwordTxt.addModifyListener(lst);
		lafOptCmb.addSelectionListener(sel);
		utilityBtn.addSelectionListener(sel);
		nodisconnecterrBtn.addSelectionListener(sel);
		// Only toggles masking. An echo character of 0 shows plain text, and the toggle is neither
		// saved nor reported to the dialog.
		showPwdBtn.addSelectionListener(widgetSelectedAdapter(e -> {
			if (showPwdBtn.getSelection()) {
				passwordTxt.setEchoChar((char) 0);
			} else {
				passwordTxt.setEchoChar(echoChar);
			}
		}));

		// After this call getControl() is non-null, which performApply checks before reading the
		// widgets.
		setControl(panel);

	}

	/**
	 * Copies every widget back under the keys initializeFrom reads. The combo text and checkbox
	 * states are stored as a string and two booleans.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {

		// If the tab's controls were never created, the widget fields are null, so the method
		// writes nothing.
		if (getControl() == null) {
			return;
		}

		configuration.setAttribute("clienthost", hostNameTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("clientport", portNumberTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("clientconffile", confFileTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("clientlocconffile", localConfFileTxt //$NON-NLS-1$
				.getText());
		configuration.setAttribute("clientuptconffile", uptConfFileTxt //$NON-NLS-1$
				.getText());
		configuration.setAttribute("systemprops", propsTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("arguments", argsTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("workdir", workdirTxt.getText()); //$NON-NLS-1$
		configuration.setAttribute("lafprops", lafOptCmb.getText()); //$NON-NLS-1$
		configuration.setAttribute("utilityprop", utilityBtn.getSelection());
		configuration.setAttribute("clientnodisconnecterr",
				nodisconnecterrBtn.getSelection());
		configuration.setAttribute("clientuser", usernameTxt.getText()); //$NON-NLS-1$
		// Written as an ordinary string attribute, like the other text fields.
		configuration.setAttribute("clientpassword", passwordTxt.getText()); //$NON-NLS-1$
		// Writes the same process factory id on every apply, so the launch uses that factory
		// whatever the user edited.
		configuration.setAttribute("process_factory_id", //$NON-NLS-1$ 
				"com.veltera.plugins.processFactory"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	@Override
	public String getName() {
		// The tab title comes from the resource bundle.
		return IsresourceBundle.getString("client_pars_lbl");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse
	 * .debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Only clears the container, which keeps the configuration in workspace metadata rather
		// than in a project. No attributes are written here, so a new configuration shows the
		// fallback values from initializeFrom.
		configuration.setContainer(null);
	}
}
