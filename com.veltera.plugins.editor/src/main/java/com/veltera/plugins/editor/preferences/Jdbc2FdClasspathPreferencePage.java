/*
 * Classpath preference page for Jdbc2FdManager: passes the label found under jdbc2fd_classpath_lbl
 * and Jdbc2FdManager.class to ClasspathPreferencePage.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.Jdbc2FdManager;

public class Jdbc2FdClasspathPreferencePage extends ClasspathPreferencePage {

	public Jdbc2FdClasspathPreferencePage() {
		super(IsresourceBundle.getString("jdbc2fd_classpath_lbl"), Jdbc2FdManager.class);
	}
}
