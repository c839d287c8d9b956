/*
 * Modal dialog that collects the options for a run started by its OK button. createDialogArea
 * builds three sections, each driven by a check box: an optional -c configuration file, a
 * no-arguments switch that enables a file argument when cleared, and, under that file, an optional
 * dictionary file whose ResourceGroup is built with "xml" as its second argument. Selection
 * listeners keep each ResourceGroup enabled only while its controlling boxes allow it. okPressed
 * validates only the sections that are in use and copies their values into fields, which callers
 * read through the getters after openDialog returns true.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class GifeDialog extends Dialog {

	private Button noArgsBtn;
	private Button efdBtn;
	private Button confFileBtn;
	private ResourceGroup fileGroup;
	private ResourceGroup confFileGroup;
	private ResourceGroup efdDictionaryFileGroup;
	/**
	 * Starts true to match noArgsBtn's initial check, so isNoArgs reports true until an OK
	 * succeeds; the three string fields stay null until their section is in use on an accepted OK.
	 */
	private boolean noArgs=true;
	private String filename;
	private String confFile;
	private String efdDictionary;

	public GifeDialog(Shell parentShell) {
		super(parentShell);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	public void okPressed() {
		// Checks follow the same rules as the listeners: the config file only with -c checked, the
		// file only with no-args cleared, and the dictionary only when efdBtn is also checked. The
		// first failure skips later checks and leaves the dialog open, because super.okPressed is
		// never reached.
		boolean valid=true;
		if(confFileBtn.getSelection()) {
			valid=confFileGroup.validate();
		}                             
		if(valid&&!noArgsBtn.getSelection()) {
			valid=fileGroup.validate();
			if(valid&&efdBtn.getSelection()) {
				valid=efdDictionaryFileGroup.validate();
			}
		}
		if(valid) {
		    // Values are copied only after every check passes, and a field whose section is not in
		    // use keeps whatever it held before.
		    if(confFileBtn.getSelection()) {
		        confFile=confFileGroup.getValue();
		    }
			noArgs=noArgsBtn.getSelection();
			if(!noArgs) {
			    filename=fileGroup.getValue();
			    if(efdBtn.getSelection()) {
			        efdDictionary=efdDictionaryFileGroup.getValue();
			    }
			}
			super.okPressed();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(IsresourceBundle.getString("gife_lbl")); //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite,
	 *      int, java.lang.String, boolean)
	 */
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Only the OK button gets the run_lbl text; the other buttons keep their default labels.
		if(id==IDialogConstants.OK_ID) button.setText(IsresourceBundle.getString("run_lbl")); //$NON-NLS-1$
		return button;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite ret=(Composite)super.createDialogArea(parent);
		ret.setLayout(new GridLayout());
		confFileBtn=new Button(ret,SWT.CHECK);
		confFileBtn.setText("-c"); //$NON-NLS-1$
		confFileGroup=new ResourceGroup(SWT.NONE,null)
		    .createClientArea(ret,IsresourceBundle.getString("conffile_lbl"));
		// Starts disabled because -c starts unchecked; the listener on confFileBtn toggles it.
		confFileGroup.setEnabled(false);
		noArgsBtn=new Button(ret,SWT.CHECK); 
		noArgsBtn.setText(IsresourceBundle.getString("no_args_lbl")); //$NON-NLS-1$
		// Starts checked, so the file group, the dictionary check box and the dictionary group are
		// all created disabled.
		noArgsBtn.setSelection(true);
		Group fileArgsGroup=new Group(ret,SWT.NONE);
		fileArgsGroup.setLayout(new GridLayout());
		fileGroup=new ResourceGroup(SWT.NONE,null) 
				.createClientArea(fileArgsGroup,IsresourceBundle.getString("filename_lbl")); //$NON-NLS-1$
		fileGroup.setEnabled(false);
		efdBtn=new Button(fileArgsGroup,SWT.CHECK); 
		efdBtn.setText(IsresourceBundle.getString("efd_dictionary_lbl"));  //$NON-NLS-1$
		efdBtn.setEnabled(false);
		efdDictionaryFileGroup=new ResourceGroup(SWT.NONE,"xml") 
		.createClientArea(fileArgsGroup,IsresourceBundle.getString("efd_dictionary_lbl")); //$NON-NLS-1$
		efdDictionaryFileGroup.setEnabled(false);
		// Clearing no-args enables the dictionary group only if efdBtn is already checked, so the
		// earlier dictionary choice comes back instead of being forced on.
		noArgsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
			boolean enabled=!noArgsBtn.getSelection();
			fileGroup.setEnabled(enabled);
			efdBtn.setEnabled(enabled);
			efdDictionaryFileGroup.setEnabled(enabled&&efdBtn.getSelection());
		}));
		efdBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
			// Needs both conditions, because efdBtn keeps its check state while it is disabled
			// under no-args.
			efdDictionaryFileGroup.setEnabled(!noArgsBtn.getSelection()&&efdBtn.getSelection());
		}));
		confFileBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> 
		    confFileGroup.setEnabled(confFileBtn.getSelection())));
		return ret;
	}
	
	public boolean isNoArgs() {
		return noArgs;
	}

	public String getFilename() {
		return filename;
	}

    public String getEfdDictionary() {
        return efdDictionary;
    }        

    public String getConfFile() {
        return confFile;
    }        

    public boolean openDialog() {
		// True only when the dialog closed through OK, which okPressed allows only after
		// validation passes.
		return open() == IDialogConstants.OK_ID;
	}
    
    public void create() {
        super.create();
        // super.create runs createDialogArea first, so confFileGroup exists before focus moves to
        // it.
        confFileGroup.setFocus();
    }
    
}
