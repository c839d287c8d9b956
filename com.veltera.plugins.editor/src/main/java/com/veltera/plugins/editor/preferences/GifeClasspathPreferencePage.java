/*
 * Classpath preference page for GifeManager: passes the label found under gife_classpath_lbl and
 * GifeManager.class to ClasspathPreferencePage.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.GifeManager;

public class GifeClasspathPreferencePage extends ClasspathPreferencePage {

	public GifeClasspathPreferencePage() {
		super(IsresourceBundle.getString("gife_classpath_lbl"), GifeManager.class);
	}
}
