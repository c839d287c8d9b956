/*
 * Classpath preference page for CopyGenManager, labelled with the copygen_classpath_lbl resource
 * string.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.CopyGenManager;

public class CopyGenClasspathPreferencePage extends ClasspathPreferencePage {
	
	public CopyGenClasspathPreferencePage() {
		super(IsresourceBundle.getString("copygen_classpath_lbl"), CopyGenManager.class);
	}

}
