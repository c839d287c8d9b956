/*
 * Declares the launchable marker type with no members of its own.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.debug.ui.actions.ILaunchable;

public class VelteraWD2Launchable implements ILaunchable {

}
