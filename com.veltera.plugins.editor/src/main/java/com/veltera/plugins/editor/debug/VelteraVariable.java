/*
 * Models one entry of the debugger's Variables view: either one of the two root nodes (current or
 * watched variables) or a variable built from a debugger tree node. setValue runs the node's raw
 * value through the target's debugger parser to get its hex dump, type and occurs, and shows
 * either the hex form or the text with unprintable characters replaced, as the
 * "veltera.variableview.showhex" preference says. verifyValue writes a new value by sending a
 * "let" command to the debug target and, when it is accepted, refreshes the target's variables and
 * the view.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.interfaces.debugger.ITreeNode;
import com.veltera.interfaces.debugger.IVarValue;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.DebuggerConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.ui.IActionFilter;

public class VelteraVariable extends VelteraDebugElement implements IVariable, IActionFilter {
	/**
	 * The label from toString serves as both the name and the full name of a root node.
	 */
	public static enum SpecialType { CURRENT_VARIABLES, WATCHED_VARIABLES;

	    public String toString(){
	        switch (this) {
            case CURRENT_VARIABLES:
                return "Current Variables";
            case WATCHED_VARIABLES:
                return "Watched Variables";
            default:
                return "Current Variables";
            }
	    }
	}
    
	/**
	 * fullName is the name exactly as the debugger gave it, subscript included; setName splits
	 * name and subscript out of it.
	 */
	private String fullName;
    private String name;
    private String subscript;
	private VelteraValue value;
	private VelteraVariable parent;
    private String hexDump;
    private boolean valueChanged;
	private int type;
	private int occurs;
	private SpecialType specialType;
	private List<VelteraVariable> variables;
	private String className;

	/**
	 * Only this constructor creates the variables list, so getVariables returns null for variables
	 * built from a tree node.
	 */
	public VelteraVariable(SpecialType specialType, IDebugTarget target, ILaunch launch) {
        super(target, launch);
		this.specialType = specialType;
		fullName = specialType.toString();
		setName(specialType.toString());
		value = new VelteraValue(null, this, getDebugTarget(), getLaunch());
		variables = new ArrayList<VelteraVariable>();
	}

	/**
	 * setValue must get false here, because value is not yet set and only the false path builds a
	 * new VelteraValue.
	 */
	public VelteraVariable(ITreeNode node, VelteraVariable parent, IDebugTarget target, ILaunch launch) {
        super(target, launch);
		fullName = node.getVarName();
		setName(node.getVarName());
		this.parent = parent;
		setValue(node, false);
	}

	public SpecialType getSpecialType() {
		return specialType;
	}

	/**
	 * The split is at the first '(': "WS-TAB(3)" gives name "WS-TAB" and subscript "(3)". Without
	 * '(' the subscript stays null.
	 */
	private void setName(String name) {
	    int iod;
	    if ((iod = name.indexOf('(')) >= 0) {
	        subscript = name.substring(iod);
	        this.name = name.substring(0, iod);
	    }
	    else
	        this.name = name;
	}
	
	/**
	 * With setValChanged true, the existing value object is updated in place, and valueChanged is
	 * set by comparing the new hex dump with the previous one. A variable without a previous dump
	 * counts as unchanged. With false, a new value is built, with children when the node has any.
	 */
	public void setValue(ITreeNode node, boolean setValChanged) {
		String s = node.getVarValue();
		IVarValue varValue = ((VelteraDebugTarget) getDebugTarget()).getDebugger().parseVarValue(s);
        if (setValChanged) {
            if (hexDump != null) {
                setValueChanged(!hexDump.equals(varValue.getHexDump()));
            } else
                setValueChanged(false);
        }
        hexDump = varValue.getHexDump();
        type = varValue.getType();
        occurs = varValue.getOccurs();
        // The preference is read on every call, so values shown after it changes only switch form
        // when they are next refreshed.
        if(VelteraEditorPlugin.getBooleanFromStore("veltera.variableview.showhex"))
            s = VelteraDebugTarget.getValueString(varValue.getHexDump());
        else
            s = VelteraDebugTarget.replaceUnprintableCharacters(varValue.getTextValue());
        if (setValChanged)
            value.setValue(node, s, true);
        else if (node.getChildCount() > 0)
            value = new VelteraValue(node, s, this, getDebugTarget(), getLaunch());
        else
    		value = new VelteraValue(s, this, getDebugTarget(), getLaunch());
	}

	public String getName() {
		return fullName;
	}

	public VelteraVariable getParent() {
	    return parent;
	}
	
    /**
     * Unknown type codes give null, and then no occurs suffix is added. For example, an
     * alphanumeric item with occurs 5 gives "Alphanumeric (Occurs 5)".
     */
    public String getReferenceTypeName() throws DebugException {
        String tname = null;
        switch (getType()) {
	        case DebuggerConstants.GROUP_TYPE: tname = "Group Item"; break;
	        case DebuggerConstants.OBJECT_REFERENCE_TYPE: tname = "Object Reference"; break;
	        case DebuggerConstants.ALPHANUMERIC_TYPE: tname = "Alphanumeric"; break;
	        case DebuggerConstants.DECIMAL_STORAGE_TYPE: tname = "Decimal Storage"; break;
	        case DebuggerConstants.PACKED_DECIMAL_STORAGE_TYPE: tname = "Packed Decimal Storage"; break;
	        case DebuggerConstants.ASCII_STORAGE_TYPE: tname = "Ascii Storage"; break;
	        case DebuggerConstants.BINARY_TYPE: tname = "Binary"; break;
	        case DebuggerConstants.NUMERIC_EDITED_TYPE: tname = "Numeric Edited"; break;
	        case DebuggerConstants._88_LEVEL_TYPE: tname = "88 Level"; break;
	        case DebuggerConstants.GRAPHICAL_TYPE: tname = "Screen Control"; break;
        }
        if (tname != null && getOccurs() > 0)
            tname += " (Occurs " + getOccurs() + ")";
        return tname;
    }

	public IValue getValue() throws DebugException {
	    return value;
	}

	public boolean hasValueChanged() throws DebugException {
	    return valueChanged;
	}
	
    public void setValueChanged(boolean flag) {
        valueChanged = flag;
    }

	public void setValue(String arg0) {
        value.setValueString(arg0);
	}

	public void setValue(IValue arg0) throws DebugException {
		if (arg0 instanceof VelteraValue)
			value = (VelteraValue) arg0;
	}

	public String getHexDump() {
    	return hexDump;
    }

    public void setHexDump(String hexDump) {
    	this.hexDump = hexDump;
    }

    public int getType() {
		return type;
	}

	public int getOccurs() {
		return occurs;
	}

	public boolean supportsValueModification() {
		try {
            // Editing is refused for type code 2 and for values that have children. A
            // DebugException from hasVariables also counts as a refusal.
            return type != 2 && !value.hasVariables();
        } catch (DebugException e) {
            return false;
        }
	}
	
    /**
     * Returns whether the given variable can qualify this one as its parent.
     * A parent cannot have occurs other than 0 and must be a group item.
     */
    private boolean isValidParent(VelteraVariable var) {
	    return var != null && var.getOccurs() == 0 && var.getType() == DebuggerConstants.GROUP_TYPE;
    }

    public List<VelteraVariable> getVariables() {
		return variables;
	}

	public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * For example, "OBJ::PROP" with expression 5 sends "let OBJ property PROP =5", and an
     * unrepeated field FLD under group GRP sends "let FLD OF GRP =5".
     */
    public boolean verifyValue(String expression) throws DebugException {
	    StringBuilder cmd = new StringBuilder();
	    boolean isHex = VelteraEditorPlugin.getDefault().getPreferenceStore().getBoolean("veltera.variableview.showhex");
	    cmd.append("let").append(" ");
	    int ipos;
	    // A "::" marks a property of an object. For a property, the hex flag and the class name
	    // are not sent.
	    if ((ipos = fullName.indexOf("::")) >= 0) {
	        cmd.append(fullName.substring(0, ipos)).append(" ");
	        cmd.append("property").append(" ");
	        cmd.append(fullName.substring(ipos + 2)).append(" ");
	    }
	    else {
    	    if (isHex)
                cmd.append("-x").append(" ");
            if (className != null)
                cmd.append("-c").append(" ").append(className).append(" ");
    	    cmd.append(name).append(" ");
    	    VelteraVariable parVar = this.parent;
    	    // Each ancestor that is a group item without occurs adds an OF qualifier. The chain
    	    // stops at the first ancestor that is not such a group.
    	    while (isValidParent(parVar)) {
    	        cmd.append("OF ").append(parVar.name).append(" ");
    	        parVar = parVar.getParent();
    	    }
    	    if (subscript != null)
    	        cmd.append(subscript).append(" ");
	    }
	    cmd.append("=").append(expression);
	    VelteraDebugTarget dt = (VelteraDebugTarget) getDebugTarget();
        // A return code of 0 means the debugger accepted the assignment. Only then are the
        // target's variables and the view refreshed.
        boolean ok = dt.processCommand(cmd.toString()).getReturnCode() == 0;
        if (ok) {
            dt.refreshVariables();
            VelteraDebugTarget.refreshVariablesView();
        }
        return ok;
	}

	public boolean verifyValue(IValue arg0) throws DebugException {
		return verifyValue(arg0.getValueString());
	}

	/**
	 * Only the "parent" attribute is tested. It is true for a top-level variable, whatever value
	 * is expected.
	 */
	public boolean testAttribute(Object target, String name, String value) {
		boolean isTopLevel = false;
		if (target instanceof VelteraVariable && name.equals("parent")) {
			VelteraVariable var = (VelteraVariable) target;
			isTopLevel = var.parent == null;
		}
		return isTopLevel;
	}

	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && getClass() == o.getClass()) {
			VelteraVariable var = (VelteraVariable) o;
			// Full names are compared ignoring case, so "ws-a" and "WS-A" are equal when their
			// class names also match.
			isEqual = var.fullName.equalsIgnoreCase(fullName) &&
				PluginUtilities.equals(var.className, className);
		}
		return isEqual;
	}

	public String toString() {
		return "VelteraVariable: " + getName();
	}
}
