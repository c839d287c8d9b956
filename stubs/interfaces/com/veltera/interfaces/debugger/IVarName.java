/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A variable name with its qualifiers: in "A OF B OF C", A is the name and B, C the ancestors.
 */
public interface IVarName {
	String getName();
	String getFullName();
	int getNAncestors();
	String getAncestor(int index);
}
