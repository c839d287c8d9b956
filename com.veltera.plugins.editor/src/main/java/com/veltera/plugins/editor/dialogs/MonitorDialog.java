/*
 * Shows a dialog that either edits an existing VelteraWatchpoint or builds a new one from what the
 * user types. createDialogArea lays out check boxes, text fields and a condition combo, then fills
 * them from the given watchpoint or from the default variable, class and property. okPressed
 * either writes changed settings back to the existing watchpoint, marking its marker with
 * SKIP_EVENT while the edits run, or resolves the typed name to a declaration line in the active
 * editor's program and constructs a new watchpoint. Callers read getWatchpoint and isModified once
 * the dialog has closed.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IVarName;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.VarDecl;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Watch variable dialog.
 */
public class MonitorDialog extends Dialog {

	private Text varTxt;
	private Text clsTxt;
	private Text propTxt;
	private Text valTxt;
	private Button enBtn;
	private Button hexBtn;
	private Button envBtn;
	private Combo  whenCmb;
	private String title;
	private VelteraWatchpoint watchpoint;
	private String defVar;
	private String defCls;
	private String defProp;
	/**
	 * Set only on the edit path, when at least one watchpoint setting actually changed; creating a
	 * new watchpoint leaves it false.
	 */
	private boolean modified;
	private boolean envVar;
	private IDebugger debugger;
	private boolean varTxtEditable;

	public MonitorDialog(Shell parentShell, String title, VelteraWatchpoint watchpoint, 
			String defVar, String defCls, String defProp, boolean envVar,
			IDebugger debugger) {
		// Passes varTxtEditable as false, so a supplied default variable name appears read-only.
		this(parentShell, title, watchpoint, defVar, false, defCls, defProp, envVar, debugger);
	}
	
	public MonitorDialog(Shell parentShell, String title, VelteraWatchpoint watchpoint, 
			String defVar, boolean varTxtEditable, 
			String defCls, String defProp, boolean envVar,
			IDebugger debugger) {
		super(parentShell);
		this.title = title;
		this.watchpoint = watchpoint;
		this.defVar = defVar;
		this.varTxtEditable = varTxtEditable;
		this.defCls = defCls;
		this.defProp = defProp;
		this.envVar = envVar;
		this.debugger = debugger;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		Group grp = new Group(composite, SWT.NONE);
		GridLayout grpLayout = new GridLayout();
		grpLayout.numColumns = 2;
		grp.setLayout(grpLayout);

		// Shared by the env and hex check boxes: the property field stays enabled only while
		// neither box is checked.
		SelectionListener sl = SelectionListener.widgetSelectedAdapter(e -> propTxt.setEnabled(
				!(envBtn.getSelection() || hexBtn.getSelection())));
		
		envBtn = new Button(grp, SWT.CHECK);
		envBtn.setText(IsresourceBundle.getString("envname_lbl"));
		envBtn.addSelectionListener(sl);
		envBtn.setSelection(envVar);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		envBtn.setLayoutData(data);
		hexBtn = new Button(grp, SWT.CHECK);
		hexBtn.addSelectionListener(sl);
		hexBtn.setText(IsresourceBundle.getString("hexadecimal_lbl"));
        data = new GridData();
		data.horizontalSpan = 2;
		hexBtn.setLayoutData(data);
		enBtn = new Button(grp, SWT.CHECK);
		enBtn.setText(IsresourceBundle.getString("enabled_lbl"));
		data = new GridData();
		data.horizontalSpan = 2;
		enBtn.setLayoutData(data);
		Label label = new Label(grp, SWT.NONE);
		label.setText(IsresourceBundle.getString("varname_lbl"));
		varTxt = new Text(grp, SWT.BORDER);
		data = new GridData();
		data.widthHint = 220;
		varTxt.setLayoutData(data);
		label = new Label(grp, SWT.NONE);
		label.setText(IsresourceBundle.getString("meth_prg_name_lbl"));
		clsTxt = new Text(grp, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		clsTxt.setLayoutData(data);	
		label = new Label(grp, SWT.NONE);
		label.setText(IsresourceBundle.getString("propname_lbl"));
		propTxt = new Text(grp, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		propTxt.setLayoutData(data);
		label = new Label(grp, SWT.NONE);
		label.setText(IsresourceBundle.getString("notify_when_lbl"));
		whenCmb = new Combo(grp, SWT.DROP_DOWN|SWT.READ_ONLY);
		whenCmb.add("changed");
		whenCmb.add("=");
		whenCmb.add("!=");
		whenCmb.add(">");
		whenCmb.add("<");
		whenCmb.add(">=");
		whenCmb.add("<=");
		// Only "changed" carries widget data, mapping it to the condition type "ALWAYS"; okPressed
		// falls back to the item text for the operator items.
		whenCmb.setData("changed", "ALWAYS");
		whenCmb.select(0);
		data = new GridData();
		data.widthHint = 100;
		whenCmb.setLayoutData(data);
		label = new Label(grp, SWT.NONE);
		label.setText(IsresourceBundle.getString("value_lbl"));
		valTxt = new Text(grp, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		valTxt.setLayoutData(data);
		// In edit mode the identity fields and env box are locked, so only enabled, hex, condition
		// and value can change.
		if (watchpoint != null) {
			propTxt.setEditable(false);
			clsTxt.setEditable(false);
			varTxt.setEditable(false);
			envBtn.setEnabled(false);
			String envName = watchpoint.getEnvName();
			// An env name takes precedence over the variable name for display.
			String var = envName != null ? envName : watchpoint.getVariableName();
			if (var.length() > 0) {
				varTxt.setText(var);
				varTxt.selectAll();
			}
			// If the enabled state cannot be read, the box is left unchecked.
			try {
				enBtn.setSelection(watchpoint.isEnabled());
			} catch (CoreException e) {
			}
			if (envName != null || watchpoint.isHexadecimal()) {
				if (envName != null) {
					envBtn.setSelection(true);
				}
				if (watchpoint.isHexadecimal()) {
					hexBtn.setSelection(true);
				}
			}
			if (watchpoint.getPropertyName() != null) {
				propTxt.setText(watchpoint.getPropertyName());
			}
			String s;
			// The value is restored only when a condition type exists; a type matching no item,
			// such as "ALWAYS", leaves "changed" selected.
			if ((s = watchpoint.getConditionType()) != null) {
				select(s);
				if ((s = watchpoint.getConditionValue()) != null) {
					valTxt.setText(s);
				}
			}
		} else {
			if (defVar != null) {
				varTxt.setText(defVar);
				enBtn.setSelection(true);
				varTxt.setEditable(varTxtEditable);
				if (defCls != null) {
					clsTxt.setText(defCls);
				}
				if (defProp != null) {
					propTxt.setText(defProp);
				}
				
			} else {
				enBtn.setSelection(true);
			}
			// Only in create mode does the property field start disabled when the env box was
			// preset.
			propTxt.setEnabled(!envBtn.getSelection());
		}
		return composite;
	}
	
	/**
	 * Matches case-insensitively and leaves the current selection untouched when nothing matches.
	 */
	private void select(String condition) {
		String cond[] = whenCmb.getItems();
		int i;
		for (i = 0; i < cond.length; ++i) {
			if (condition.equalsIgnoreCase(cond[i])) {
				whenCmb.select(i);
				break;
			}
		}
	}
	
	protected void okPressed() {
		if (watchpoint != null) {
			try {
				if (enBtn.getSelection() != watchpoint.isEnabled()) {
					setModified();
					watchpoint.setEnabled(enBtn.getSelection());
				} 
				if (hexBtn.getSelection() != watchpoint.isHexadecimal()) {
					setModified();
					watchpoint.setHexadecimal(hexBtn.getSelection());
				}
				// With "changed" selected the type becomes "ALWAYS", with "=" it stays "="; the
				// stored type defaults to "always", so an unconditioned watchpoint with "changed"
				// selected counts as unchanged.
				String type = (String) whenCmb.getData(whenCmb.getText());
				if (type == null) {
					type = whenCmb.getText();
				}
				if (!type.equalsIgnoreCase(
						watchpoint.getConditionType("always"))) {
					setModified();
					watchpoint.setConditionType(type);
				}
				if (!valTxt.getText().equals(watchpoint.getConditionValue(""))) {
					setModified();
					watchpoint.setConditionValue(valTxt.getText());
				} 
				// setModified raised SKIP_EVENT before the first change; it is cleared only after
				// all edits, while any CoreException skips the remaining steps.
				if (modified) {
					watchpoint.getMarker().setAttribute(
							"SKIP_EVENT", false);
				}
			} catch (CoreException e) {
			}
		} else {
			String v;
			// An empty variable name creates nothing, yet the dialog still closes with a null
			// watchpoint.
			if ((v = varTxt.getText()).length() > 0) {
				String var = v;
				String className = "";
				if ((v = clsTxt.getText()).length() > 0) {
					// For variable "X" and class "P" the parsed name becomes "-c P X".
					className += "-c " + v + " ";
				}
				String varName = className + var;
				// When the env box is checked the bare variable name is the env name and the class
				// prefix goes unused.
				String envName = envBtn.getSelection() ? var : null;				
				String propName;
				if ((propName = propTxt.getText()).length() == 0) {
					propName = null;
				}
				// Index 0 ("changed") gives no condition and therefore no condition value; other
				// items pass their operator text, for example ">".
				String cond = whenCmb.getSelectionIndex() > 0 ? 
						whenCmb.getItem(whenCmb.getSelectionIndex()) : null;
				String condVal = cond != null ? valTxt.getText() : null;
				VelteraEditor editor = PluginUtilities.getActiveVelteraEditor();
				int line = -1;
				IResource r = null;
				IStorage storage = null;
				if (envName == null) {
					try {
						// command type 5 parses the name as a variable reference
						IVarName varNameObj = ((IVariableCommand)VelteraDebugTarget.getCurrent()
								.getInvoker().parseCommand(5, 
										debugger.newDebugTM(varName, 0))).getVarName();
						VarDecl varDecl;
						IsFragment prgF;
						// Any exception during parsing or lookup, including a missing editor,
						// leaves line at -1.
						if ((prgF = editor.getProgramFragment()) != null && 
							(varDecl = prgF.getVarDecl(varNameObj.getName())) != null) {
							VarDecl[] duplicateVarDecl = varDecl.getDuplicatesVars();
							// A single declaration is taken directly without checking ancestors.
							if (duplicateVarDecl.length == 1) {
								line = duplicateVarDecl[0].getStartLine();
							} else {
								// Picks the first declaration whose parent chain matches the
								// parsed ancestors in order: ancestors ["A","B"] need a parent
								// named A whose own parent is named B, compared
								// case-insensitively.
								for (int i = 0; i < duplicateVarDecl.length && line < 0; i++) {
									boolean ok = true;
									IsFragment parent = duplicateVarDecl[i].getParent();
									for (int k = 0; k < varNameObj.getNAncestors() && ok; k++) {
										if (parent != null && 
												parent.getName().equalsIgnoreCase(varNameObj.getAncestor(k))) {
											parent = parent.getParent();	
										} else {
											ok = false;
										}
									}
									if (ok) {
										// The line is the start line of the matching declaration.
										line = duplicateVarDecl[i].getStartLine();
									}
								}
							}
						}
					} catch (Exception e) {
					}
					// The new watchpoint receives the declaration's start line plus one, on the
					// editor input's resource or, failing that, its storage.
					if (line >= 0) {
						r = editor.getEditorInput().getAdapter(IResource.class);
						if (r == null) {
							storage = editor.getEditorInput().getAdapter(IStorage.class);
						}
						try {
							watchpoint = new VelteraWatchpoint(envName, propName, var, hexBtn.getSelection(), 
									enBtn.getSelection(), cond, condVal, r != null ? (IStorage)r : storage, 
									line + 1, editor);
						} catch (CoreException e) {
						} 
					} else {
						// No matching declaration: an error is logged and no watchpoint is
						// created, but the dialog still closes.
						PluginUtilities.logError(
								IsresourceBundle.getString("data_item_not_found_msg"));
					}
				} else {
					try {
						watchpoint = new VelteraWatchpoint(envName, null, null, 
								false, true, cond, condVal, storage, 1, editor);
					} catch (CoreException e) {
					} 
				}
			}
		}
		// Reached on every path, so OK always closes the dialog even when creation failed.
		super.okPressed();
	}
	
	/**
	 * Raises SKIP_EVENT only on the first change of this okPressed run, before the corresponding
	 * setter is applied.
	 */
	private void setModified() throws CoreException {
		if (!modified) {
			watchpoint.getMarker().setAttribute(
					"SKIP_EVENT", true);
		}
		modified = true;
	}
	
	/**
	 * Null when the dialog started without a watchpoint and none could be created.
	 */
	public VelteraWatchpoint getWatchpoint() {
		return watchpoint;
	}
	
	public boolean isModified() {
		return modified;
	}
}
