/*
 * Environment page that edits GifeManager's variables through EnvironmentPreferencePage, using
 * GifeManager.class as its manager key.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.launch.externaltools.GifeManager;

public class GifeEnvironmentPreferencePage extends EnvironmentPreferencePage {

	public GifeEnvironmentPreferencePage() {
		super(GifeManager.class);
	}
}
