/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A command that names a variable, such as "display".
 */
public interface IVariableCommand extends IDebugCommand {
	IVarName getVarName();
}
