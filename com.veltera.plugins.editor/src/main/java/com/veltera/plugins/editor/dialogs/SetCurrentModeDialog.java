/*
 * Lets the user choose one compiler mode and one runtime mode for a named resource from radio
 * lists and returns both choices. The constructor seeds selMode with the current choices.
 * createGroup builds one radio group for each non-null list, preselects the entry equal to the
 * seed, and attaches listeners that overwrite that slot as the user clicks. openDialog returns the
 * array after OK and null after Cancel.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class SetCurrentModeDialog extends Dialog {
	private Button [] modeBtn;
	private Button [] runtimeModeBtn;
	private String [] selMode;
	private String [] modes;
	private String [] runtimeModes;
	private String resourceName;
	
	public SetCurrentModeDialog(Shell parentShell, String resourceName, String [] modes, 
			String selMode, String [] runtimeModes, String selRuntimeMode) {
		super(parentShell);
		this.modes = modes;
		// Slot order must match the selIdx passed to createGroup: 0 for compiler, 1 for runtime. A
		// null list leaves its seed value untouched.
		this.selMode = new String[]{selMode,selRuntimeMode};
		this.runtimeModes = runtimeModes;
		this.resourceName = resourceName;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(resourceName + " - " + IsresourceBundle.getString("set_curr_mode_title"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		
		if(modes != null) {
			createGroup(composite,"Compiler mode",modeBtn,modes,0);
		}
		if(runtimeModes != null) {
			createGroup(composite,"Runtime mode",runtimeModeBtn,runtimeModes,1);
		}

		return composite;
	}
	
	private void createGroup(Composite composite, String label, Button [] btns, String [] data, int selIdx) {
		Group modeGrp = new Group(composite, SWT.NONE);
		modeGrp.setLayoutData(new GridData(GridData.FILL_BOTH));
		modeGrp.setText(label);
		modeGrp.setLayout(new GridLayout());		
		Button [] _btns = new Button[data.length];
		for (int i = 0; i < _btns.length; i++) {
			_btns[i] = new Button(modeGrp, SWT.RADIO);
			_btns[i].setText(data[i]);
			// The match is by exact string; if no entry equals the current mode, no radio in the
			// group starts selected.
			if(data[i].equals(selMode[selIdx])) _btns[i].setSelection(true);
			_btns[i].addSelectionListener(SelectionListener.widgetSelectedAdapter((e)->{
				// Remember the mode chosen in this group
				Button btn = (Button)e.widget;
				// The radio being deselected also fires, so only the button that is now selected
				// writes its text into the slot.
				if(btn.getSelection()) selMode[selIdx] = btn.getText();
			}));
		}
	}
	
	public String [] openDialog() {
		// The listeners have already changed selMode in place, so it is returned only after OK.
		if(open() == Window.OK) return selMode;		
		return null;
	}
}
