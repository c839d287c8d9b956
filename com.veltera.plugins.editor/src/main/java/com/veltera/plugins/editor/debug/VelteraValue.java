/*
 * Holds the display string of a debugger variable and lazily builds its child variables. Children
 * come either from the tree node given to the constructor, or from a get-variables command sent
 * through the debug target. That fetch happens only for group items or variables with occurs above
 * zero, and only while needRefresh is set. A value whose parent variable has a special type takes
 * its children straight from that parent. setNeedRefresh(true) marks a value and every nested
 * value below it, so the next getVariables call fetches again.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.ITreeNode;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.intf.DebuggerConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * VelteraValue represents the value of an VelteraVariable.
 */
public class VelteraValue extends VelteraDebugElement implements
        IValue {
	/**
	 * Display text; getValueString turns null into an empty string.
	 */
	private String value;
	/**
	 * Child variables; the list keeps its order across refreshes because known children are
	 * replaced in place.
	 */
	private ArrayList<VelteraVariable> variables = new ArrayList<>();
	/**
	 * Starts true so the first getVariables call on a group or occurs variable asks the debugger.
	 */
	private boolean needRefresh = true;
	private VelteraVariable parentVar;
	/**
	 * Type code copied from the parent variable; isGroupItem on it decides whether children are
	 * fetched.
	 */
	private int type;

	public VelteraValue(String value, VelteraVariable parent, 
			IDebugTarget debugTarget, ILaunch launch) {
        super(debugTarget, launch);
        this.setValueString(value);
        this.parentVar = parent;
        this.type = parentVar.getType();
	}
	
	public VelteraValue(ITreeNode valueNode, String value, VelteraVariable parent,
			IDebugTarget debugTarget, ILaunch launch) {
        super(debugTarget, launch);
		this.parentVar = parent;
		setValue(valueNode, value, false);
		this.type = parentVar.getType();
	}

	/**
	 * With reuseChildren true the old children are dropped, to be fetched again lazily; with false
	 * each child of valueNode is wrapped and appended to the list.
	 */
	public void setValue(ITreeNode valueNode, String value, boolean reuseChildren) {
		setValueString(value);
		if (reuseChildren) {
			if (variables.size() > 0) {
				// The list is cleared before setNeedRefresh runs, so its loop finds no children
				// and only this value is marked.
				variables.clear(); // reset the array for the refresh
				setNeedRefresh(true);
			}
		} else {
			ITreeNode[] children = null;
			if (valueNode.getChildCount() > 0) {
				children = valueNode.getChildren();
				for (int i = 0; i < children.length; i++) {
					variables.add(new VelteraVariable(children[i], parentVar, 
							getDebugTarget(), this.launch));
				}
			}
		}
	}
	
	/**
	 * Recurses through each child's value so the whole subtree fetches again; a child whose
	 * getValue throws is skipped.
	 */
	void setNeedRefresh(boolean refresh) {
		this.needRefresh = refresh;
		for (VelteraVariable var : variables) {
			try {
				// set all the children to refresh
				((VelteraValue) var.getValue()).setNeedRefresh(true);
			} catch (DebugException e) {
				// do nothing if we do not manage to update the children
			}
		}
	}
	
	boolean getNeedRefresh() {
		return needRefresh;
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}
	
	public void setValueString(String newValue) {
		value = newValue;
	}

	public String getValueString() throws DebugException {
		return value != null ? value : "";
	}

	public IVariable[] getVariables() throws DebugException {
		// Special-typed parent: its list is returned as is, with no fetch and no caching here.
		if (parentVar != null &&
				parentVar.getSpecialType() != null) { // special value
			List<VelteraVariable> temp = parentVar.getVariables();
			return temp.toArray(new IVariable[temp.size()]);
		}
		if (needRefresh &&
				(DebuggerConstants.isGroupItem(type) || parentVar.getOccurs() > 0)) {
			// Cleared before the command is built, so a failed command or empty response is not
			// retried until setNeedRefresh(true) is called again.
			needRefresh = false;
			// Limits from the preference store bound the hex dumps, arrays and text the debugger
			// returns.
			int maxHexDumpLen = VelteraEditorPlugin.getIntFromStore("veltera.debug.maxhexdumplength");
			int hexDumpStart  = VelteraEditorPlugin.getIntFromStore("veltera.debug.hexdumpstartoffset");
			int maxArrayLen   = VelteraEditorPlugin.getIntFromStore("veltera.debug.maxarraylength");
			int arrayStart    = VelteraEditorPlugin.getIntFromStore("veltera.debug.startarrayindex");
			int maxTextLen    = VelteraEditorPlugin.getIntFromStore("veltera.debug.maxtextlength");
			String name = parentVar.getName();
			IDebugCommand cmd;
			try {
				IDebugger debugger = ((VelteraDebugTarget) getDebugTarget()).getDebugger();
				cmd = debugger.newGetVariablesCommand(VelteraDebugTarget.createVarName(debugger, name),
						maxHexDumpLen, hexDumpStart, maxArrayLen, arrayStart, maxTextLen);
			} catch (Exception e) {
				// Any failure while building the command gives no children for this call only; the
				// cached list is left untouched.
				return new IVariable[0];
			}
			IDebugResponse response = ((VelteraDebugTarget) getDebugTarget()).processCommand(cmd);
			// A null response or tree leaves the current list as it was.
			if (response != null) {
				ITreeNode node = response.getTree();
				if (node != null) {
					ITreeNode parentNode = node.getRoot();
					ITreeNode[] children = parentNode.getChildren();
					for (int i = 0; i < children.length; i++) {
						VelteraVariable var = new VelteraVariable(children[i], 
								parentVar, getDebugTarget(), getLaunch());
						// indexOf relies on VelteraVariable.equals, a case-insensitive match on
						// the full name, so known children are replaced in place and keep their
						// order; new ones are appended.
						int idx = variables.indexOf(var);
						if (idx >= 0) {
							variables.set(idx, var);
						} else {
							variables.add(var);
						}
					}
				}
			}
		}
		return variables.toArray(new IVariable[variables.size()]);
	}

	public boolean hasVariables() throws DebugException {
		// Can trigger a debugger round trip through getVariables.
		return getVariables().length > 0;
	}

	public boolean isAllocated() throws DebugException {
		return true;
	}
}
