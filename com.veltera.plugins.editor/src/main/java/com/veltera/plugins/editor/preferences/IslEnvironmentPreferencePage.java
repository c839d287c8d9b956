/*
 * Environment page that edits IslManager's variables through EnvironmentPreferencePage, using
 * IslManager.class as its manager key.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.launch.externaltools.IslManager;

public class IslEnvironmentPreferencePage extends EnvironmentPreferencePage {

	public IslEnvironmentPreferencePage() {
		super(IslManager.class);
	}
}
