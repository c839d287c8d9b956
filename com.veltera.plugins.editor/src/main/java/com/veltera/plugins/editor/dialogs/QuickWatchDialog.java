/*
 * Implements a quick-watch dialog that sends textual "display" commands to the current debug
 * target's invoker and shows each result as a two-column name/value tree. Refresh builds a command
 * from the variable combo, class and property fields, runs it and rebuilds the tree. Toggling hex
 * or a successful value change replays the last displayed name and updates the existing rows in
 * place. Modify reads the current value, opens AcceptVariableDialog and runs the command it
 * returns; add-monitor opens MonitorDialog and registers the watchpoint it yields. Each of these
 * actions moves the typed name to the top of a history list shared by all instances through a
 * static field.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.interfaces.debugger.IDebuggerInvoker;
import com.veltera.interfaces.debugger.ITree;
import com.veltera.interfaces.debugger.ITreeNode;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraWatchpoint;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.DebuggerUserObject;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class QuickWatchDialog extends
		Dialog {

	private Combo varCmb;
	private Text clsTxt;
	private Text propTxt;
	private Button hexChk;
	private Button refreshBtn;
	private Button modifyBtn;
	private Button addMonBtn;
	private Tree varTree;
	
	
	private String initVarname;
	private String initCls;
	private String[] itemsToAdd;
	private String currVarname;
	private IDebugger debugger;
	
	/**
	 * Most-recent-first name history, shared by every dialog instance. addItem removes entries by
	 * the same index from this list and from varCmb, so both must hold the same names in the same
	 * order; createDialogArea fills the combo from this list in order for that reason.
	 */
	private static ArrayList items = new ArrayList();

	public QuickWatchDialog(Shell parentShell,String initVarname,String initCls,String[] itemsToAdd,IDebugger debugger) {
		super(parentShell);
		this.initVarname=initVarname;
		this.initCls=initCls;
		this.itemsToAdd=itemsToAdd;
		this.debugger=debugger;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(IsresourceBundle.getString("quickwatch_title"));
	}

	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
	    // no OK button; the Cancel button is labelled "Close"
	    if (id == IDialogConstants.OK_ID) {
	    	return null; 
	    }
	    if (id == IDialogConstants.CANCEL_ID) {
	    	label = IsresourceBundle.getString("close_lbl");
	    }
		return super.createButton(parent, id, label, defaultButton);
	}
	
	protected Control createContents(Composite parent) {
		Control c=super.createContents(parent);
		Shell shell=getShell();
		// refreshBtn is created inside createDialogArea, which super.createContents runs, so it is
		// only non-null after that call; making it the default button lets Enter trigger a
		// refresh.
		shell.setDefaultButton(refreshBtn);
		return c;
	}
	
	
	protected Control createDialogArea(Composite parent) {
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout gl0=new GridLayout();
		gl0.numColumns=2;
		Composite inputArea=new Composite(c,SWT.NONE);
		inputArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl=new GridLayout();
		gl.numColumns=2;
		inputArea.setLayout(gl);
		// The outer composite gets two columns: the input area on the left and the button column
		// on the right.
		c.setLayout(gl);
		
		
		Label l=new Label(inputArea,SWT.NONE);
		l.setText(IsresourceBundle.getString("varname_lbl"));
		varCmb=new Combo(inputArea,SWT.NONE);
		varCmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		l=new Label(inputArea,SWT.NONE);
		l.setText(IsresourceBundle.getString("meth_prg_name_lbl"));
		clsTxt=new Text(inputArea,SWT.NONE);
		clsTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		l=new Label(inputArea,SWT.NONE);
		l.setText(IsresourceBundle.getString("propname_lbl"));
		propTxt=new Text(inputArea,SWT.NONE);
		propTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		hexChk=new Button(inputArea,SWT.CHECK);
		hexChk.setText(IsresourceBundle.getString("display_var_as_hex_lbl"));
		GridData dataChk=new GridData();
		dataChk.horizontalSpan=gl.numColumns;
		hexChk.setLayoutData(dataChk);
		
		
		varTree=new Tree(inputArea,SWT.SINGLE|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL|SWT.FULL_SELECTION);
		varTree.setLinesVisible(true);
		varTree.setHeaderVisible(true);
		GridData data7=new GridData(GridData.FILL_BOTH);
		data7.horizontalSpan=gl.numColumns;
		data7.widthHint=505;
		data7.heightHint=400;
		varTree.setLayoutData(data7);
		
		TreeColumn treeColumn=new TreeColumn(varTree,SWT.NONE);
		treeColumn.setWidth(150);
		treeColumn.setText("Name");
		
		TreeColumn treeColumn2=new TreeColumn(varTree,SWT.NONE);
		treeColumn2.setWidth(350);
		treeColumn2.setText("Value");
		
		Composite c2=new Composite(c,SWT.NONE);
		c2.setLayout(new GridLayout());
		GridData data2=new GridData();
		data2.verticalAlignment=SWT.TOP;
		c2.setLayoutData(data2);
		refreshBtn=new Button(c2,SWT.PUSH);
		refreshBtn.setText(IsresourceBundle.getString("refresh_lbl"));
		modifyBtn=new Button(c2,SWT.PUSH);
		modifyBtn.setText(IsresourceBundle.getString("modify_value_lbl"));
		addMonBtn=new Button(c2,SWT.PUSH);
		addMonBtn.setText(IsresourceBundle.getString("add_monitor_lbl")); 
		
		// Saved history goes in first, then each itemsToAdd entry and finally initVarname are
		// moved to the front, so initVarname ends up first and is left as the combo text.
		for (int i=0;i<items.size();i++) {
			varCmb.add(items.get(i).toString());
		}
		
		if (itemsToAdd!=null) {
			for (int i=0;i<itemsToAdd.length;i++) {
				addItem(itemsToAdd[i]);
			}
		}
		
		if (initVarname!=null && initVarname.length()>0) {
			addItem(initVarname);
		}
		
		if (initCls!=null) {
			clsTxt.setText(initCls);
		}
		
		
		// Hex display and a property name are exclusive; with both set, a warning is logged and
		// nothing is refreshed; otherwise the last displayed name is re-read and its rows are
		// updated in place.
		hexChk.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			if (hexChk.getSelection() && propTxt.getText().length()>0) {
				error(IsresourceBundle.getString("confl_opt_msg"));
				return;
			}
			refreshCurrent();
		}));
		
		refreshBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> refresh()));
		
		addMonBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> addMonitor()));
		
		modifyBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> modifyValue()));
		
		// Selecting a row only copies its expression into the combo; no command is sent until
		// Refresh is pressed.
		varTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			if (varTree.getSelectionCount()>0) {
				updateVarCmb(varTree.getSelection()[0]);
			}
		}));
		

		
		
		return c;
	}
	
	/**
	 * Builds an expression of the form "child of parent of grandparent", keeping only the selected
	 * node's parenthesised suffix and appending it at the end. Example: node "b (x)" under "a"
	 * under "root" gives "b of a of root(x)".
	 */
	private String itemToVarname(TreeItem it) {
		DebuggerUserObject duo=(DebuggerUserObject)it.getData();
		String varname=duo.getVarName();
		int pIdx=varname.indexOf('(');
		String propname=null; 
		if (pIdx>=0) {
			propname=varname.substring(pIdx);
			varname=varname.substring(0,pIdx).trim();
		}
		StringBuilder sb=new StringBuilder(varname);
		TreeItem parent=it.getParentItem();
		while (parent!=null) {
			DebuggerUserObject duo2=(DebuggerUserObject)parent.getData();
			String varname2=duo2.getVarName();
			int pIdx2=varname2.indexOf('(');
			if (pIdx2>=0) {
				varname2=varname2.substring(0,pIdx2).trim();
			}
			sb.append(" of "+varname2);
			parent=parent.getParentItem();
		}
		if (propname!=null) {
			sb.append(propname);
		}
		return sb.toString().trim();
	}
	
	/**
	 * Everything from the first "::" onward is dropped, so "x of y::z" becomes "x of y".
	 */
	private void updateVarCmb(TreeItem it) {
		String varname=itemToVarname(it);
		int idx=varname.indexOf("::");
		if (idx>=0) {
			varname=varname.substring(0,idx);
		}
		varCmb.setText(varname);
		
	}
	
	/**
	 * Failures are written to the plugin log as warnings; the dialog itself shows nothing.
	 */
	private void  error(String msg) {
		PluginUtilities.logMessage(msg,IStatus.WARNING);
	}
	
	/**
	 * The name is added to the history even when the option conflict stops the command.
	 * currVarname is set only after a command has been sent, and it is what refreshCurrent
	 * replays.
	 */
	private void refresh() {
		String varname=varCmb.getText();
		
		if (varname.length()>0) { 
			String propName=propTxt.getText();
			if (hexChk.getSelection() && propName.length()>0) { 
				error(IsresourceBundle.getString("confl_opt_msg"));
			} else {
				String cmd=getDisplayCommand(varname);
				if (cmd!=null) {
					IDebuggerInvoker invoker=VelteraDebugTarget.getCurrent().getInvoker();
					IDebugResponse response=invoker.processCommand(cmd);
					handleResponse(response,5);
					currVarname=varname;
				}
			}
			addItem(varname);
		}
		
		
	}
	
	// command 5 = display, command 6 = set value
	private void handleResponse(IDebugResponse response,int command) {
		// A zero return code means success; any other code logs the message with its first two
		// characters removed, so the message must be at least two characters long.
		if (response.getReturnCode()==0) {
			switch(command) {
				case 5:
					updateVarTree(response,true);
					break;
				case 6:
					refreshCurrent();
					break;
				default: 
					break;			
			}
		} else {
			error(response.getMessage().substring(2));
		}

	}
	
	private TreeItem createTreeItem(ITreeNode node,TreeItem parent,boolean hex) {
		TreeItem item; 
		if (parent!=null) {
			item=new TreeItem(parent,SWT.NONE);
		} else {
			item=new TreeItem(varTree,SWT.NONE);
		}
		
		setItemData(item,node,hex);
		return item;
	}
	
	private void setItemData(TreeItem item,ITreeNode node,boolean hex) {
		if (node.getVarName()!=null) {
			item.setText(0,node.getVarName());
		} else {
			item.setText(0,"");
		}
		if (node.getVarValue()!=null) {
			item.setText(1,node.getVarValue());
		} else {
			item.setText(1,"");
		}
		DebuggerUserObject data=new DebuggerUserObject(node.getVarName(),node.getVarValue());
		data.setHex(hex);
		item.setData(data);
	}
	
	private void addTreeItems(ITreeNode[] children,TreeItem parent,boolean hex) {
		for (int i=0;i<children.length;i++) {
			TreeItem item=createTreeItem(children[i],parent,hex);
			ITreeNode[] childs=children[i].getChildren();
			addTreeItems(childs,item,hex);
		}
	}
	
	/**
	 * Reuses existing rows by position, so each level of the tree must already hold at least as
	 * many items as the new node array; surplus existing rows are left untouched.
	 */
	private void updateTreeItems(ITreeNode[] children,TreeItem parent,boolean hex) {
		for (int i=0;i<children.length;i++) {
			TreeItem item;
			if (parent!=null) {			
				item=parent.getItem(i);
			} else {
				item=varTree.getItem(i);
			}
			
			setItemData(item,children[i],hex);			
			ITreeNode[] childs=children[i].getChildren();
			updateTreeItems(childs,item,hex);
		}
	}
	
	/**
	 * With create true the tree is cleared and rebuilt; with false the current rows are rewritten
	 * in place. A single childless child becomes one row, an empty child list shows the root node
	 * itself, and any other shape is mirrored in full with the hex flag.
	 */
	private void updateVarTree(IDebugResponse response,boolean create) {
		if (create) {
			varTree.removeAll();
		}
		ITree root=response.getTree();
		if (root!=null) {
			ITreeNode[] children=root.getRoot().getChildren();
			if (children.length==1 && children[0].getChildCount()==0) {
				if (create) {
					createTreeItem(children[0],null,false);
				} else {
					TreeItem item=varTree.getItem(0);
					setItemData(item,children[0],false);
				}
			} else if (children.length==0) {
				if (create) {
					createTreeItem(root.getRoot(),null,false);
				} else {
					TreeItem item=varTree.getItem(0);
					setItemData(item,root.getRoot(),false);
				}
			} else {
				if (create) {
					addTreeItems(children,null,hexChk.getSelection());
				} else {
					updateTreeItems(children,null,hexChk.getSelection());
				}
			}

		} else {
			// no tree: show the simple "name = value" message as a single item
			String response2=response.getMessage().substring(2);
			String name=null; 
			String value=null;
			int idx=response2.indexOf('=');
			if (idx>=0) {
				name=response2.substring(0,idx).trim();
				value=response2.substring(idx+1).trim();
			} else {
				name=response2;
			}
			TreeItem item;
			if (create) {
				item=new TreeItem(varTree,SWT.NONE);
			} else {
				item=varTree.getItem(0);
			}
			if (name!=null) {
				item.setText(0,name);
			} else {
				item.setText(0,"");
			}
			if (value!=null) {
				item.setText(1, value);
			} else {
				item.setText(1,"");
			}
			DebuggerUserObject data=new DebuggerUserObject(name,value);
			item.setData(data);
		}
		
		// Rows are expanded only on a rebuild, so in-place updates keep whatever the user has
		// collapsed.
		if (create) {
			expandAll(varTree.getItems());
		}
	}
	
	private void expandAll(TreeItem[] items) {
		for (int i=0;i<items.length;i++) {
			items[i].setExpanded(true);
			expandAll(items[i].getItems());
		}
	}
	
	/**
	 * Replays the remembered name with the current property, hex and class fields; a null or
	 * failed response leaves the tree unchanged, and nothing is logged.
	 */
	private void refreshCurrent() {
		if (currVarname!=null) {
			String cmd=getDisplayCommand(currVarname);
			IDebugResponse response=VelteraDebugTarget.getCurrent().getInvoker().processCommand(cmd);
			if (response!=null && response.getReturnCode()==0) {
				updateVarTree(response,false);
			}			
		}
	}
	
	/**
	 * Line number is the only match key, and the first watchpoint found with that number is
	 * returned.
	 */
	private VelteraWatchpoint findWatchpoint(int lineNumber) {
		IBreakpoint[] breakpoints=DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
		for (int i=0;i<breakpoints.length;i++) {
			if (breakpoints[i] instanceof VelteraWatchpoint) {
				VelteraWatchpoint watchpoint=(VelteraWatchpoint)breakpoints[i];
				if (watchpoint.getLineNumber()==lineNumber) {
					return watchpoint;
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens MonitorDialog with the typed name, class and property. If it yields a watchpoint, that
	 * watchpoint is recorded as the target's last breakpoint, any watchpoint on the same line is
	 * removed (with deletion) and the new one is registered.
	 */
	private void addMonitor() {
		String varname=varCmb.getText();
		if (varname.length()>0) {
			String propName=propTxt.getText();
			String cls=clsTxt.getText();
			if (hexChk.getSelection() && propName.length()>0) {
				error(IsresourceBundle.getString("confl_opt_msg"));
			} else {
				MonitorDialog md=new MonitorDialog(getShell(),IsresourceBundle.getString("set_mon_title"),null,varname,cls,propName,false,debugger);
				md.open();
				VelteraWatchpoint watchpoint=md.getWatchpoint();
				if (watchpoint!=null) {
					try {
						VelteraDebugTarget.getCurrent().setLastBreakpoint(watchpoint);
						IBreakpointManager bpManager=DebugPlugin.getDefault().getBreakpointManager();
						VelteraWatchpoint oldMonitor=findWatchpoint(watchpoint.getLineNumber());
						if (oldMonitor!=null) {
							bpManager.removeBreakpoint(oldMonitor,true);
						}
						bpManager.addBreakpoint(watchpoint);
					} catch(CoreException ce) {/*ignore*/}
				}
			}
			addItem(varname);
		}		
	}
	
	/**
	 * Reads the current value with a plain display command rather than a tree request. Hex comes
	 * first, then the class (only when the debugger implements IDebuggerExtension7), then the
	 * name, then the property. Example: no hex, class "PGM", name "x" gives "display -c PGM x".
	 * Without that interface, the class passed on is null.
	 */
	private void modifyValue() {
		String varname=varCmb.getText();
		if (varname.length()>0) {
			String propName=propTxt.getText();
			if (hexChk.getSelection() && propName.length()>0) {
				error(IsresourceBundle.getString("confl_opt_msg"));
			} else {
				String currValue=null;
				StringBuilder sb=new StringBuilder("display");
				if (hexChk.getSelection()) {
					sb.append(" -x");
				}
				String cls=null;
				if (debugger instanceof IDebuggerExtension7) {
					cls=clsTxt.getText();
					if (cls.length()>0) {
						sb.append(" -c ");
						sb.append(cls);
					}
				}
				sb.append(" "+varname);
				if (propName.length()>0) {
					sb.append(" property ");
					sb.append(propName);
				}
				IDebuggerInvoker invoker= VelteraDebugTarget.getCurrent().getInvoker();
				IDebugResponse response=invoker.processCommand(sb.toString());
				if (response!=null && response.getReturnCode()==0) {
					// If the read fails, currValue stays null and the dialog opens without a
					// current value.
					currValue=response.getVarValue().trim();
				}
				
				
				AcceptVariableDialog avd=new AcceptVariableDialog(getShell(),
					IsresourceBundle.getString("accept_var_title"),
					varname,
					cls,
					currValue,
					propName,
					hexChk.getSelection());
				
				avd.open();
				
				String command=avd.getCommandString();
				
				// A null command string means no change is sent; the name is still added to the
				// history.
				if (command!=null) {
					// Code 6 marks a set-value reply; on success, handleResponse replays the
					// current display so the tree shows the new value.
					handleResponse(invoker.processCommand(command),6);
				}
				
				
			}
			addItem(varname);
		}
		
		
	}
	
	/**
	 * Any entry equal to varname ignoring case is removed before the name is inserted at the
	 * front. Example: history [A, b] plus "B" gives [B, A]. Nothing limits the length of the
	 * history.
	 */
	private void addItem(String varname) {
		int idx=varCmb.getItemCount();
		for (int i=0;i<idx;i++) {
			if (varCmb.getItem(i).equalsIgnoreCase(varname)) {
				items.remove(i);
				varCmb.remove(i);
				break;
			}
		}
		varCmb.add(varname,0);
		items.add(0,varname);
		varCmb.setText(varname);
	}
	
	/**
	 * With a property the command is "display x property len", and hex and class are ignored.
	 * Without one it asks for a tree. Example: hex on, class "PGM", name "x" gives "display -tree
	 * -x -c PGM x".
	 */
	private String getDisplayCommand(String varname) {
		String propName=propTxt.getText();
		StringBuilder sb=new StringBuilder();
		sb.append("display");
        sb.append(" ");
		if (propName.length()>0) {
			sb.append(varname);
            sb.append(" ");
            sb.append("property");
            sb.append(" ");
            sb.append(propName);
		} else {
			sb.append("-tree");
			if (hexChk.getSelection()) {
				sb.append(" ");
				sb.append("-x");
			}
			if (debugger instanceof IDebuggerExtension7) {
				String cls=clsTxt.getText();
			    if (cls.length()>0) {
			    	sb.append(" ");
					sb.append("-c");
			    	sb.append(" ");
			    	sb.append(cls);
			    }
			}
			
			sb.append(" ");
			sb.append(varname);
		}
		return sb.toString();
	}

}
