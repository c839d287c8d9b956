/* Stand-in for the vendor's compiler interface IGuiControl (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The control a screen item describes.
 */
public interface IGuiControl {
	int getGraphicControlType();
}
