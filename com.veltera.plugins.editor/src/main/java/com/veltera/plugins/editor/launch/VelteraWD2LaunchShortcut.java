package com.veltera.plugins.editor.launch;

/**
 * Launch shortcut with the WD2 launch option enabled
 */

public class VelteraWD2LaunchShortcut extends VelteraLaunchShortcut {

	/**
	 * Every launch from this shortcut stores wd2 as true.
	 */
	public VelteraWD2LaunchShortcut() {
		super();
		wd2Launch = true;
	}
}
