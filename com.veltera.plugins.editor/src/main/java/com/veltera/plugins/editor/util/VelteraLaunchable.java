/*
 * Empty marker type implementing ILaunchable, with no members of its own.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.debug.ui.actions.ILaunchable;

public class VelteraLaunchable implements ILaunchable {

}
