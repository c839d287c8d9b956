package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.util.VelteraLibrary;
import com.veltera.plugins.editor.wizards.InstalledisCOBOLPage;

import org.eclipse.core.resources.IProject;

public class VelteraLibraryPropertyPage extends InstalledisCOBOLPage  {

	protected IProject getProject() {
		// The page's element must be an VelteraLibrary, whose project field is returned.
		return ((VelteraLibrary)getElement()).project;
	}
	
}
