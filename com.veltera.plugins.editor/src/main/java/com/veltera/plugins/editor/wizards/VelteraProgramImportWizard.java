/*
 * Connects the shared import wizard to VelteraProgramImportPage. After an import it refreshes the
 * file navigator for the chosen project, if the view is found, and brings the view to the front
 * when it is not visible.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import org.eclipse.core.resources.IProject;

public class VelteraProgramImportWizard extends AbstractImportWizard {

	public VelteraProgramImportWizard() {
		super("Import Cobol Source");
	}
	
	@Override
	protected AbstractImportPage createPage(String title) {
		return new VelteraProgramImportPage(VelteraProgramImportPage.class.getName(), title);
	}

	@Override
	public void refreshNavigatorView(IProject selectedProject) {
		IVelteraNavigator nav = PluginUtilities.findFileNavigator();
		if (nav == null)
			return;
		nav.refresh(selectedProject);
		if (!nav.isVisible()) {
            nav.getViewSite().getPage().bringToTop(nav);
		}
	}
}
