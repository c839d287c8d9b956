/* Stand-in for the vendor's compiler interface IVariableDeclarationScreen (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A screen section item.
 */
public interface IVariableDeclarationScreen {
	IGuiControl getGuiControl();
}
