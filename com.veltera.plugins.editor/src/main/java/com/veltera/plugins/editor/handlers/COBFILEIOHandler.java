/*
 * Configures and starts the CobFileIOManager external tool after the user confirms an
 * ExternalToolDialog. The chosen configuration file is set first. Output and EFD paths are set
 * only when the first selected element is a workspace resource. For Veltera projects they come
 * from the project's persistent options for its current setting mode. start is then called whether
 * or not a resource was selected.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ExternalToolDialog;
import com.veltera.plugins.editor.launch.externaltools.CobFileIOManager;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class COBFILEIOHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		ExternalToolDialog dlg = new ExternalToolDialog(
				shell, IsresourceBundle.getString("cobfileio_lbl"));
		// Cancelling the dialog ends the command before the manager is fetched or changed.
		if (!dlg.openDialog()) {
			return null;
		}
		
		CobFileIOManager mgr = ExternalToolManager
				.getInstance(CobFileIOManager.class);
		
		mgr.setConfigurationFile(dlg.getConfFile());
		ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
		if(currentSelection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection)currentSelection).getFirstElement();
			if(element instanceof IResource) {				
				IProject prj = ((IResource)element).getProject();
				if(isVelteraProject(prj)) {
					try {
						mgr.setOutputPath(PluginUtilities.getSourceFolder(prj).getLocation().toOSString());
					} catch (Exception e) {
						//ignore exceptions
					}
					String startMode= PluginUtilities.getCurrentSettingMode(prj);
					// An -efo= value takes priority: an absolute path is used as is, and a
					// relative one is joined to the project location. For example, "out" in a
					// project located at /work/p gives /work/p + separator + out.
					String efoOpt = PluginUtilities.getPersistentProperty(prj, startMode, "-efo=", true);					
					//check efo
					if(efoOpt != null && efoOpt.length() > 0) {						
						if(new File(efoOpt).isAbsolute()) {
							mgr.setEfdPath(efoOpt);
						} else {
							mgr.setEfdPath(prj.getLocation().toOSString() + File.separator + efoOpt);	
						}												
					} else {
						// Without -efo=, the EFD path is the source folder when -efd holds the
						// marker ___veltera.option.true, and the project location otherwise.
						String efdOpt = PluginUtilities.getPersistentProperty(prj, startMode, "-efd", true);
						if(efdOpt != null && efdOpt.equals("___veltera.option.true")) {
							try {
								mgr.setEfdPath(PluginUtilities.getSourceFolder(prj).getLocation().toOSString());
							} catch (Exception e) {
								//ignore exceptions
							}
						} else {
							mgr.setEfdPath(prj.getLocation().toOSString());	
						}							
					}									
				} else {
					// Projects without the velteRa nature use the project root for both output and
					// EFD paths.
					mgr.setOutputPath(prj.getLocation().toOSString());
					mgr.setEfdPath(prj.getLocation().toOSString());
				}
			}
		}		
		mgr.start();
		return null;
	}

	/**
	 * Checks the project for the velteRa nature id. A CoreException, as for a closed or missing
	 * project, counts as not a velteRa project.
	 */
	private boolean isVelteraProject(IProject prj) {		
		boolean result = false;
		try {
			result = prj.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature");
		} catch (CoreException e) {
			//do nothing
		}		
		return result;
	}

}
