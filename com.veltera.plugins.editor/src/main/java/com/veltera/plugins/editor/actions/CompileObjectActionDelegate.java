/*
 * Compiles the files selected in a workbench view. selectionChanged collects the selected files
 * and enables the action only for a usable selection, setActivePart supplies the part whose shell
 * hosts the dialogs, and run passes the files to the inherited compile().
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/* Compile action delegate for the selected source files */
public class CompileObjectActionDelegate extends CompileAction implements IObjectActionDelegate
{
	private IWorkbenchPart targetPart;
	private IFile files[];
	  
	public void run()
	{
		// With no usable selection, files is null and run does nothing.
		if(files!=null)
			try {
				compile(files,targetPart.getSite().getShell());
			} catch (CoreException e) {
				ErrorDialog.openError(targetPart.getSite().getShell(), "Compile", e.getMessage(), e.getStatus());
			}
	}
	public void setActivePart(IAction action,IWorkbenchPart targetPart)
	{
		this.targetPart = targetPart;
	}
	public void selectionChanged(IAction action,ISelection selection)
	{
		// The field is reset first, so files from an earlier selection never linger.
		files = null;
		
		if(selection instanceof StructuredSelection){
			StructuredSelection ss = (StructuredSelection)selection;
			if(ss.size() > 0){
				// The array is sized to the whole selection and is either filled completely or
				// discarded.
				files = new IFile[ss.size()];
				int i=0;
				for(Iterator it = ss.iterator(); it.hasNext();){
					Object selObj = it.next();
					if(selObj instanceof IFile && PluginUtilities.isSourceFile((IFile)selObj)){
						files[i++] = (IFile)selObj;					
					} else {
						// A single element that is not an IFile, or not a source file, discards
						// the whole selection. For example, two source files plus a folder disable
						// the action.
						files = null;
						break;
					}
				}
			}
		}
		// An empty or non-structured selection also leaves files null, which disables the action.
		action.setEnabled(files != null);
	}
 
}
