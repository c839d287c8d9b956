/*
 * Classpath preference page for IsMigrateManager: passes the label found under
 * ismigrate_classpath_lbl and IsMigrateManager.class to ClasspathPreferencePage.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.IsMigrateManager;

public class IsMigrateClasspathPreferencePage extends ClasspathPreferencePage {

	public IsMigrateClasspathPreferencePage() {
		super(IsresourceBundle.getString("ismigrate_classpath_lbl"), IsMigrateManager.class);
	}
}
