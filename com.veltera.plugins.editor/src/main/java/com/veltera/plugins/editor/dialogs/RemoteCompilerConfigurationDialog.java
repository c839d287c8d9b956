/*
 * Collects remote compiler settings in a modal dialog: host and port, a preprocessor mode, and
 * three output-generation flags. The constructors store initial values, and createDialogArea
 * builds the widgets and loads those values into them. The private mode setters keep the three
 * preprocessor radio buttons and the list controls consistent, and okPressed validates the widgets
 * and copies them back into the fields. The getters are meant to be read after the dialog closes;
 * until OK succeeds they return the constructor values. When a RemoteServer is supplied, the
 * server and options groups are not built and host and port stay null.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Remote Compiler settings configuration dialog 
 */
public class RemoteCompilerConfigurationDialog extends Dialog {
	/**
	 * The preprocessor selection is kept as one string: ALL, NONE, or a comma-separated list of
	 * names such as "pp1,pp2".
	 */
	private String  host,
					port,
					preprocessorList;
	private boolean generateClass,
					generateError,
					generateListing;
	
	/**
	 * Non-null only through the second constructor; it switches off the server and options groups
	 * and all host and port handling in the rest of the class.
	 */
	private RemoteServer server;
	
	/**
	 * Created only when no server was supplied; otherwise these stay null.
	 */
	private Text hostTxt,
				 portTxt;
	private List ppList;
	/**
	 * The three check boxes exist only without a server, so every method that touches them tests
	 * genClsBtn for null first.
	 */
	private Button genClsBtn,
				   genErrBtn,
				   genLstBtn,
				   useAllPPBtn,
				   dontUsePPBtn,
				   ppListBtn,
				   addBtn,
				   removeBtn,
				   removeAllBtn;
	
	/**
	 * Used when host and port are edited in the dialog, so the server and options groups are
	 * shown.
	 */
	public RemoteCompilerConfigurationDialog(Shell shell, String host, String port,
											 String preprocessorList,
											 boolean generateClass,
											 boolean generateError,
											 boolean generateListing) {
		super(shell);
		this.host=host;
		// A null or empty host or port falls back to a fixed default, so in this mode both fields
		// are never null and the text fields always start filled in.
		if(this.host == null || this.host.length() == 0) {
			this.host="localhost"; //$NON-NLS-1$
		}
		this.port=port;
		if(this.port == null || this.port.length() == 0) {
			this.port="11999"; //$NON-NLS-1$
		}
		this.preprocessorList = preprocessorList;
		this.generateClass = generateClass;
		this.generateError = generateError;
		this.generateListing = generateListing;
	}
	
	/**
	 * Used with an existing server: only the preprocessor section is shown.
	 */
	public RemoteCompilerConfigurationDialog(Shell shell,
											 RemoteServer server,
											 String preprocessorList,
											 boolean generateClass,
											 boolean generateError,
											 boolean generateListing) {
		super(shell);
		// host and port are left null here; createDialogArea relies on that to skip setting the
		// text fields it never created.
		this.server = server;
		this.preprocessorList = preprocessorList;
		this.generateClass = generateClass;
		this.generateError = generateError;
		this.generateListing = generateListing;
	}
	
	/**
	 * Builds every control first and only then loads the stored values, because the mode setters
	 * it calls need the radios, the list and its buttons to exist.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = new Composite(parent, SWT.NONE);
		dialogComposite.setLayout(new GridLayout());
		if(server == null) {
			Group serverGroup = new Group(dialogComposite, SWT.NONE);
			serverGroup.setText("Server");  //$NON-NLS-1$
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			serverGroup.setLayout(layout);
			serverGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			(new Label(serverGroup, SWT.NONE)).setText(IsresourceBundle.getString("hostname_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
			hostTxt = new Text(serverGroup, SWT.BORDER);
			GridData gd = new GridData();
			gd.widthHint = 200;
			hostTxt.setLayoutData(gd);
			(new Label(serverGroup, SWT.NONE)).setText(IsresourceBundle.getString("portnumber_lbl")+":"); //$NON-NLS-1$ //$NON-NLS-2$
			portTxt = new Text(serverGroup, SWT.BORDER);
			gd = new GridData();
			gd.widthHint = 50;
			portTxt.setLayoutData(gd);
		}
		Group ppGroup = new Group(dialogComposite, SWT.NONE);
		ppGroup.setText("PreProcessors");  //$NON-NLS-1$
		ppGroup.setLayout(new GridLayout());
		ppGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		useAllPPBtn = new Button(ppGroup, SWT.RADIO);
		useAllPPBtn.setText(IsresourceBundle.getString("use_all_pp_lbl")); //$NON-NLS-1$
		dontUsePPBtn = new Button(ppGroup, SWT.RADIO);
		dontUsePPBtn.setText(IsresourceBundle.getString("dont_use_pp_lbl")); //$NON-NLS-1$
		
		ppListBtn = new Button(ppGroup, SWT.RADIO);
		ppListBtn.setText(IsresourceBundle.getString("use_pp_list_lbl")); //$NON-NLS-1$
		Composite ppListComposite = new Composite(ppGroup, SWT.NONE);
		ppListComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		ppListComposite.setLayout(layout);
		ppList = new List(ppListComposite, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 200;
		gd.heightHint = 150;
		ppList.setLayoutData(gd);
		Composite buttonsComposite = new Composite(ppListComposite, SWT.NONE);
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsComposite.setLayoutData(gd);
		buttonsComposite.setLayout(new GridLayout());
		addBtn = new Button(buttonsComposite, SWT.PUSH);
		addBtn.setText(IsresourceBundle.getString("add_lbl")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addBtn.setLayoutData(gd);
		// Opens a name prompt; a null value from a cancelled prompt or a blank name adds nothing,
		// while a non-blank name is added as typed, without trimming.
		addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e ->  {
				InputDialog inputDlg = new InputDialog(getShell(), getShell().getText(), 
				"PreProcessor Name:", null, null); //$NON-NLS-1$
				inputDlg.open();
				String value = inputDlg.getValue();
				if(value != null && value.trim().length() > 0) {
					ppList.add(value);
				}
			}));
		removeBtn = new Button(buttonsComposite, SWT.PUSH);
		removeBtn.setText(IsresourceBundle.getString("remove_lbl")); //$NON-NLS-1$
		removeBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Removes all selected entries at once by their indices.
		removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> ppList.remove(ppList.getSelectionIndices())));
		removeAllBtn = new Button(buttonsComposite, SWT.PUSH);
		removeAllBtn.setText(IsresourceBundle.getString("remove_all_lbl")); //$NON-NLS-1$
		removeAllBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> ppList.removeAll()));
		if(server == null) {
			Group optionsGroup = new Group(dialogComposite, SWT.NONE);
			optionsGroup.setText("Options");  //$NON-NLS-1$
			optionsGroup.setLayout(new GridLayout());
			optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
			genClsBtn = new Button(optionsGroup, SWT.CHECK);
			genClsBtn.setText(IsresourceBundle.getString("gen_cls_lbl")); //$NON-NLS-1$
			gd = new GridData();
			genClsBtn.setLayoutData(gd);
		
			genLstBtn = new Button(optionsGroup, SWT.CHECK);
			genLstBtn.setText(IsresourceBundle.getString("gen_lst_lbl")); //$NON-NLS-1$
			gd = new GridData();
			genLstBtn.setLayoutData(gd);
		
			genErrBtn = new Button(optionsGroup, SWT.CHECK);
			genErrBtn.setText(IsresourceBundle.getString("gen_err_lbl")); //$NON-NLS-1$
			gd = new GridData();
			genErrBtn.setLayoutData(gd);
		
			genClsBtn.setSelection(generateClass);
			genLstBtn.setSelection(generateListing);
			genErrBtn.setSelection(generateError);
		}
		// Only true without a server, which is exactly when hostTxt and portTxt exist.
		if(host != null) {
			hostTxt.setText(host);
		}
		if(port != null) {
			portTxt.setText(port);
		}
		// Tokens are read in order and ALL or NONE match in any case; "a,b" selects list mode with
		// two entries, while "a,ALL,b" adds a, then meets ALL, clears the list and selects
		// all-mode.
		if(preprocessorList != null) {	
			StringTokenizer st = new StringTokenizer(preprocessorList, ","); //$NON-NLS-1$
			while(st.hasMoreTokens()) {
				String value = st.nextToken();
				if(value.equalsIgnoreCase("ALL")) { //$NON-NLS-1$
					setUseAllPP();
					ppList.removeAll();
					break;
				}
				if(value.equalsIgnoreCase("NONE")) { //$NON-NLS-1$
					setDontUsePP();
					ppList.removeAll();
					break;
				}
				setUsePPList();
				ppList.add(value);
			}
			// Covers a string with no tokens, such as "" or ",", which leaves every radio
			// unselected; the list radio is then picked with an empty list.
			if(!useAllPPBtn.getSelection() && !dontUsePPBtn.getSelection()) {
				ppListBtn.setSelection(true);
			}
		} else {
			// A null setting means all preprocessors.
			setUseAllPP();
		}
		
		//Listener per i radio-button
		useAllPPBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setUseAllPP()));
		dontUsePPBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setDontUsePP()));
		ppListBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setUsePPList()));
		return dialogComposite;
	}
	
	
	//Imposta in modalita di utilizzo di tutti i preprocessori.
	private void setUseAllPP() {
		// Shared by the initial load and the radio listener; it sets all three radios explicitly,
		// disables list editing and re-enables the class check box that NONE mode locks.
		useAllPPBtn.setSelection(true);
		dontUsePPBtn.setSelection(false);
		ppListBtn.setSelection(false);
		ppList.setEnabled(false);
		addBtn.setEnabled(false);
		removeBtn.setEnabled(false);
		removeAllBtn.setEnabled(false);
		if(genClsBtn != null) {
			genClsBtn.setEnabled(true);
		}
	}
	
	//Imposta in modalita di utilizzo di nessun preprocessore.
	private void setDontUsePP() {
		useAllPPBtn.setSelection(false);
		dontUsePPBtn.setSelection(true);
		ppListBtn.setSelection(false);
		ppList.setEnabled(false);
		addBtn.setEnabled(false);
		removeBtn.setEnabled(false);
		removeAllBtn.setEnabled(false);
		if(genClsBtn != null) {
			// With no preprocessing the class option is forced on and cannot be changed.
			genClsBtn.setEnabled(false);
			genClsBtn.setSelection(true);
		}
	}
	
	//Imposta in modalita di utilizzo di una lista di preprocessori.
	private void setUsePPList() {
		useAllPPBtn.setSelection(false);
		dontUsePPBtn.setSelection(false);
		ppListBtn.setSelection(true);
		// This is the only mode in which the list and its buttons can be edited.
		ppList.setEnabled(true);
		addBtn.setEnabled(true);
		removeBtn.setEnabled(true);
		removeAllBtn.setEnabled(true);
		if(genClsBtn != null) {
			genClsBtn.setEnabled(true);
		}
	}
	
	//Override okPressed per impostare  l'effettiva lista di preprocessori
	public void okPressed() {
		// Each validation failure logs an error and returns before super.okPressed, so the dialog
		// stays open and no field changes.
		if(server == null) {
			if(!PluginUtilities.validateHostName(hostTxt.getText())) {
				PluginUtilities.logError(IsresourceBundle.getString("invalid_host_msg")); //$NON-NLS-1$
				return;
			}
			if(!PluginUtilities.validatePortNumber(portTxt.getText())) {
				PluginUtilities.logError(IsresourceBundle.getString("invalid_port_msg")); //$NON-NLS-1$
				return;
			}
		}
		// List mode with no entries is refused, which guarantees that getItem(0) below finds an
		// item.
		if(ppListBtn.getSelection() && ppList.getItemCount()==0) {
			PluginUtilities.logError(IsresourceBundle.getString("add_pp_msg")); //$NON-NLS-1$
			return;
		}
		if(server == null) {
			host = hostTxt.getText();
			port = portTxt.getText();
		}
		// The options are copied only when the check boxes were built, so in server mode the flags
		// keep their constructor values.
		if(genClsBtn != null) {
			this.generateClass = genClsBtn.getSelection();
			this.generateError = genErrBtn.getSelection();
			this.generateListing = genLstBtn.getSelection();
		}
		if(useAllPPBtn.getSelection()) {
			this.preprocessorList = "ALL"; //$NON-NLS-1$
		} else if(dontUsePPBtn.getSelection()) {
			this.preprocessorList = "NONE"; //$NON-NLS-1$
		} else {
			// Joins entries with commas in list order, e.g. a, b, c becomes "a,b,c", the same form
			// createDialogArea parses.
			this.preprocessorList = ppList.getItem(0);
			for(int i=1; i < ppList.getItemCount(); i++) {
				this.preprocessorList += "," + ppList.getItem(i); //$NON-NLS-1$
			}
		}
		// Closes the dialog with the OK return code only after the fields hold the new values.
		super.okPressed();
	}
	
	public String getPreprocessorList() {
		return preprocessorList;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getPort() {
		return port;
	}
	
	public boolean isGenerateClass() {
		return generateClass;
	}
	
	public boolean isGenerateError() {
		return generateError;
	}
	
	public boolean isGenerateListing() {
		return generateListing;
	}

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    // The title comes from the resource bundle and is set after the base class has configured the
    // shell.
    shell.setText(IsresourceBundle.getString("rc_config_title")); //$NON-NLS-1$
  }
}
