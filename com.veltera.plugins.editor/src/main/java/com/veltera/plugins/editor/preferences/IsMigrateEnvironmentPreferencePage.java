/*
 * Environment page that edits IsMigrateManager's variables through EnvironmentPreferencePage,
 * using IsMigrateManager.class as its manager key.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.launch.externaltools.IsMigrateManager;

public class IsMigrateEnvironmentPreferencePage extends EnvironmentPreferencePage {

	public IsMigrateEnvironmentPreferencePage() {
		super(IsMigrateManager.class);
	}
}
