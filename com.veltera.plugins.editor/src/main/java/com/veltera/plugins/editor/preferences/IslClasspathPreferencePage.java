/*
 * Classpath preference page for IslManager: passes the label found under isl_classpath_lbl and
 * IslManager.class to ClasspathPreferencePage.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.IslManager;

public class IslClasspathPreferencePage extends ClasspathPreferencePage {

	public IslClasspathPreferencePage() {
		super(IsresourceBundle.getString("isl_classpath_lbl"), IslManager.class);
	}
}
