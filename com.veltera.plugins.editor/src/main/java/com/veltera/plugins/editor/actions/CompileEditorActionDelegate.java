/*
 * Compiles the file open in the active Veltera editor. setActiveEditor records the editor. run()
 * validates it through check(), asks for confirmation when the file is unsaved, saves it and then
 * calls the inherited compile(). Validation failures and CoreExceptions are shown in error message
 * boxes.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/* Compile action delegate for the Veltera Editor */
public class CompileEditorActionDelegate extends CompileAction implements IEditorActionDelegate
{
	/**
	 * Set by setActiveEditor. Null when the active editor is not an VelteraEditor, and then run()
	 * does nothing.
	 */
	private VelteraEditor editor;

	public void run() {
		// This local shadows the field. check() returns the field only after it passes validation.
		VelteraEditor editor;
		if((editor=check())!=null){
		    boolean ok = ! editor.isDirty();
		    // A dirty editor triggers an OK/Cancel prompt, and the code goes on only when the box
		    // returns 0x20. A clean editor skips the prompt.
		    if ( ! ok ) {
		    	MessageBox mb = new MessageBox(editor.getEditorSite().getShell(), SWT.OK | SWT.CANCEL );
		    	mb.setMessage(editor.getEditorInput().getName() + " " + IsresourceBundle.getString("has_been_mod_msg"));
		    	ok = mb.open() == 0x20;
		    }
		    
		    if (ok) {
				try {
					// The save runs for clean editors too, with a null progress monitor, before
					// the file is compiled.
					editor.doSave(null);
					IFile file = editor.getFileEditorInput().getFile();	
					compile(new IFile[] {file}, editor.getEditorSite().getShell());
				} catch (CoreException e) {
				    error(editor.getEditorSite().getShell(), e.getStatus().getMessage());
				}
		    }
		}
	}
	
	/**
	 * The checks run in order. A missing editor returns null silently. A missing project, an
	 * absent or non-text input, or a file outside a source folder each show their own error and
	 * return null.
	 */
	VelteraEditor check()
	{
		if(editor==null) return null;
		if(editor.getProject()==null){
			error(editor.getEditorSite().getShell(),IsresourceBundle.getString("missing_project_msg"));
			return null;
		}
		if(editor.getFileEditorInput()==null || !PluginUtilities.isTextFile(editor.getFileEditorInput().getFile()))
		{
			error(editor.getEditorSite().getShell(),IsresourceBundle.getString("invalid_sourcefile_msg"));
			return null;
		}
		else if(!PluginUtilities.isInSourceFolder(editor.getFileEditorInput().getFile())){
			error(editor.getEditorSite().getShell(),IsresourceBundle.getString("file_not_in_src_fld_ext_msg"));
			return null;
		}
		return editor;
	}
	private void error(Shell shell,String msg)
	{
		MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR);
		mb.setMessage(msg);
		mb.open();
	}
	public void setActiveEditor(IAction action, IEditorPart targetEditor)
	{
		// Any other editor type clears the field, so run() does nothing.
		if(targetEditor instanceof VelteraEditor)
			editor = (VelteraEditor)targetEditor;
		else 
			editor = null;
	}
}
