/*
 * Classpath preference page for AppServerManager, labelled with the as_classpath_lbl resource
 * string.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.AppServerManager;

public class AppServerClasspathPreferencePage extends ClasspathPreferencePage {

	public AppServerClasspathPreferencePage() {
		super(IsresourceBundle.getString("as_classpath_lbl"), AppServerManager.class);
	}
}
