/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A variable with its value and its items.
 */
public interface ITreeNode {
	String getVarName();
	String getVarValue();
	int getChildCount();
	ITreeNode[] getChildren();
	ITreeNode getRoot();
}
