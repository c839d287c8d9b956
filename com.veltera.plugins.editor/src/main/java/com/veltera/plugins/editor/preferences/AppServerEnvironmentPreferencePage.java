/*
 * Environment preference page bound to the AppServerManager tool type.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.launch.externaltools.AppServerManager;

public class AppServerEnvironmentPreferencePage extends EnvironmentPreferencePage {

	public AppServerEnvironmentPreferencePage() {
		super(AppServerManager.class);
	}
}
