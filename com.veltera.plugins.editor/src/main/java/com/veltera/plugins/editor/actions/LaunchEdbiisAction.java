package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.builder.EdbiisBuilder;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action to launch the external edbiis tool
 * 
 */
public class LaunchEdbiisAction extends Action
					implements	IWorkbenchWindowActionDelegate,
								IObjectActionDelegate
{
	/**
	 * Set from the selection, or from the active editor's resource. null disables the action.
	 */
	private IProject selectedProject; 
	/**
	 * Provided by init() or setActivePart(), depending on how the action is contributed.
	 */
	private Shell shell;
	
	/**
	 * Constructor
	 */
	public LaunchEdbiisAction()
	{
		super();
	}
	
	/**
	 * Execute the edbiis generator
	 */
	public void run() 
	{
		// Both a project and a shell are required. Otherwise run() silently does nothing.
		if(selectedProject==null || shell==null){
			return;
		}
		EdbiisBuilder builder = new EdbiisBuilder(selectedProject);
		try {
			builder.build(shell);
		} catch (Exception e) {
			// Build failures are logged only and not shown to the user.
			PluginUtilities.log(e);
		}
	}

	public void run(IAction action) 
	{
		run();
	}
	
	public void selectionChanged(IAction action, ISelection selection) 
	{
		/* Search for the project. */
		selectedProject = null;
		if(!selection.isEmpty() && selection instanceof IStructuredSelection){
			selectedProject = getVelteraProject((IStructuredSelection)selection);
		}
		/* Search for the editor, if no project is found in the selection */
		if (selectedProject == null) 
		{
			IWorkbenchWindow window = PluginUtilities.getActiveWorkbenchWindow();
			IEditorPart editPart = window.getActivePage().getActiveEditor();
			if (editPart != null && editPart.getEditorInput() != null) 
			{
				IResource resource = editPart.getEditorInput().getAdapter(IResource.class);
				if (resource != null) selectedProject = resource.getProject();
			}
		}
		if(selectedProject==null){
			action.setEnabled(false);
		} else {
			action.setEnabled(true);
	}
	}
	
	/**
	 * Given a selection, filter from it the VelteraProject
	 * @param sselection structured selection from where to filter the
	 * 						VelteraProject
	 * @return the found project or <code>null</code> if no project is found
	 * 			in the selection.
	 */
	private IProject getVelteraProject(IStructuredSelection sselection)
	{
		// Only the first selected element is considered.
		IProject ret = null;
		try{
			ret = PluginUtilities.castOrAdapt(sselection.getFirstElement(),
														IProject.class);
		}catch(ClassCastException e){
			// non devo far proprio niente...
		}
		try{
			// Projects without the Veltera nature are rejected.
			if(ret!=null && ret.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")==null) ret = null;
		}catch(CoreException e){
			// getNature throws for closed or missing projects, and these are treated as not
			// Veltera projects too.
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns the project that has been selected
	 * @return the selected project or <code>null</code>
	 * 			if none is selected.
	 */
	protected IProject getSelectedProject(){
		return selectedProject;
	}
	
	public void dispose() {}

	public void init(IWorkbenchWindow window) 
	{
		shell = window.getShell();
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{
		shell = targetPart.getSite().getShell();
	}
}
