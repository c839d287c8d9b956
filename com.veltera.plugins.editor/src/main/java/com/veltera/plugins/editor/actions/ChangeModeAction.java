/*
 * Lets the user pick the current setting mode of a veltera project. selectionChanged records the
 * target project and enables the action only when it finds one. It first tries the first selected
 * element, which must be a project with the veltera nature, and otherwise uses the project owning
 * the active editor's input. run then shows the mode dialog with that project's modes and current
 * mode, and saves a new choice. Subclasses supply the shell through setShell, because run does
 * nothing while the shell or the project is null.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.dialogs.SetCurrentModeDialog;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public abstract class ChangeModeAction extends Action {

  private IProject selectedProject;

  private Shell shell;
  
  public void run() {
    if (selectedProject != null && shell != null) {
      
      String[] modes = PluginUtilities.getSettingModes(selectedProject, false);
      
      String currentMode = PluginUtilities.getCurrentSettingMode(selectedProject);

      SetCurrentModeDialog dialog = 
        new SetCurrentModeDialog(shell, selectedProject.getName(), modes, currentMode, null, null);
      
      String[] selectedMode = dialog.openDialog();

      // Nothing is written when the dialog returns null or the same mode. Only the first returned
      // entry is used as the mode name.
      if (selectedMode != null && !selectedMode[0].equals(currentMode)) {
        PluginUtilities.setCurrentSettingMode(selectedMode[0], false, selectedProject);
        PluginUtilities.saveProjectOptions(selectedProject);
      }
    }
  }

  public void run(IAction action) {
    run();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    // An empty or non-structured selection leaves the previously recorded project in place, and
    // the editor fallback below runs only if none is recorded.
    if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
      IStructuredSelection structuredSelection = (IStructuredSelection) selection;
      selectedProject = getVelteraProject(structuredSelection);
    }
    if (selectedProject == null) {
      // The fallback takes the project that owns the resource behind the active editor's input.
      IWorkbenchPage p = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      IEditorPart editor = p.getActiveEditor();
      if (editor != null && editor.getEditorInput() != null) {
        IResource resource = editor.getEditorInput().getAdapter(IResource.class);
        if (resource != null) {
          selectedProject = resource.getProject();
        }
      }
    }
    if (selectedProject != null) {
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }

  /**
   * Returns the first selected element only if it is a project with the veltera nature. A failed
   * cast or nature lookup yields null.
   */
  private IProject getVelteraProject(IStructuredSelection structuredSelection) {
    IProject project = null;
    try {
      project = PluginUtilities.castOrAdapt(structuredSelection.getFirstElement(), IProject.class);
    } catch (ClassCastException e) {
      //ignore
    }
    if (project != null) {
      try {
        if (project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
          return project;
        }
      } catch (CoreException e) {
        //ignore
      }
    } 
    return null;
  }

  protected void setShell(Shell s) {
    shell = s;
  }

  protected IProject getSelectedProject() {
    return selectedProject;
  }
}
