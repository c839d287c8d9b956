/*
 * Runs an EdbiisBuilder on the current selection in one of two ways. When every selected element
 * is a file, the files are grouped by project and each project is built for just its own files.
 * Otherwise the selected Veltera projects are resolved from the active part and each one is built
 * whole. A failure in one project's build is logged, and the loop goes on to the next project.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.builder.EdbiisBuilder;
import com.veltera.plugins.editor.sourceproviders.VelteraProjectSelectionSourceProvider;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class LaunchEdbiisHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		final ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (!(selection instanceof IStructuredSelection)) {
        	return null;
        }
		final IStructuredSelection ss;
		final boolean fromNavigator;
		final Map<IProject,List<IFile>> filesMap = new HashMap<>();
		
		ss = (IStructuredSelection)selection;
		
        // This call also fills filesMap as a side effect; the map is read only when the call
        // returns true.
        fromNavigator = isSelectionOnlyIsFiles(ss, filesMap);
        			
    	final Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
    	if (fromNavigator) {
    		for (IProject project : filesMap.keySet()) {
    			final EdbiisBuilder edbiisBuilder = new EdbiisBuilder(project);
				try {
					// Passes this project's collected files. filesMap.get cannot return null here,
					// because a key is only ever added together with its list.
					edbiisBuilder.build(shell, null, project, filesMap.get(project), true);
				} catch (Exception e) {
					PluginUtilities.log(e);
				}
    		}
    	} else {
    		final IProject[] selectedProjects = 
    				VelteraProjectSelectionSourceProvider.getSelectedVelteraProjects(HandlerUtil.getActivePart(event), selection);
    		if (selectedProjects != null) {
    			for (IProject project : selectedProjects) {
    	    		final EdbiisBuilder edbiisBuilder = new EdbiisBuilder(project);
    				try {
    					edbiisBuilder.build(shell);
    				} catch (Exception e) {
    					PluginUtilities.log(e);
    				}
    			}
    		}
    	}
		
		return null;
	}
	
	/**
	 * Returns true for an empty selection, which leaves the map empty so no build runs. Scanning
	 * stops at the first element that is not a file, so the map may be partly filled when false is
	 * returned. Files without a project still count as files but are left out of the map.
	 */
	private boolean isSelectionOnlyIsFiles(IStructuredSelection selection, Map<IProject,List<IFile>> filesMap) {		
		boolean isIsFiles = true;
		for (Object obj : selection.toList()) {
			if (!(obj instanceof IFile) ) {
				isIsFiles = false;
				break;
			} else {
				final IFile file = (IFile) obj;
				final IProject project = file.getProject();
				if (project != null) {
					List<IFile> filesList = filesMap.get(project);
					if (filesList == null) {
						filesList = new ArrayList<>();
						filesMap.put(project, filesList);
					}
					filesList.add(file);
				}
			}
		}
		return isIsFiles;
	}
	
	

}
