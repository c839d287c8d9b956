/*
 * Edits values of debug variables. editVariable opens a dialog filled with the current value
 * string and checks each entry with the variable's verifyValue. saveVariable sets an inline-edited
 * expression on a VelteraVariable, but only once verifyValue accepts it. Both methods always
 * return true, reporting the edit as handled.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.dialogs.ChangeVariableValueInputDialog;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.actions.IVariableValueEditor;
import org.eclipse.swt.widgets.Shell;

/**
 * Implementation of an <code>IVariableValueEditor</code> that prompts the user
 * to change the value of a variable using a "change variable value" input
 * dialog.
 */
public class VelteraVariableValueEditor implements IVariableValueEditor {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.actions.IVariableValueEditor#editVariable(org.
	 * eclipse.debug.core.model.IVariable, org.eclipse.swt.widgets.Shell)
	 */
	@Override
	public boolean editVariable(final IVariable variable, Shell shell) {
		try {
			// If reading the value throws, no dialog opens and the exception is swallowed.
			String currentValue = variable.getValue().getValueString();
			ChangeVariableValueInputDialog dialog = 
					new ChangeVariableValueInputDialog(shell, 
							"Set Value", 
							"Enter a new value for " + variable.getName(), 
							currentValue, 
							newValue -> {
								try {
									// The validator returns null to accept and a message to
									// reject; an exception from verifyValue also counts as a
									// rejection.
									return variable.verifyValue(newValue) ? null 
											: "Invalid Value";
								} catch (DebugException e) {
									return "Invalid Value";
								}
							});
			dialog.open();
		} catch (DebugException e) {
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.ui.actions.IVariableValueEditor#saveVariable(org.
	 * eclipse.debug.core.model.IVariable, java.lang.String,
	 * org.eclipse.swt.widgets.Shell)
	 */
	@Override
	public boolean saveVariable(final IVariable variable, String expression, 
			Shell shell) {
		if (variable instanceof VelteraVariable) {
			try {
				// Other variable types are ignored; a rejected expression or a DebugException
				// leaves the value unchanged.
				if (((VelteraVariable) variable).verifyValue(expression)) {
					variable.setValue(expression);
				}
			} catch (DebugException e) {
			}
		}
		return true;
	}

}
