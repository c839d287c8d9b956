/*
 * Compiles a set of workspace files behind a progress dialog, and then optionally reports the
 * result in a dialog. Subclasses decide which files to compile and call compile() with them from
 * their run(). Before the build starts, compile() turns off redraw in every open editor that shows
 * one of the files, and it turns redraw back on afterwards. compile0() reads the project options
 * and hands the files to VelteraBuilder.buildFiles.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.util.InternalErrorException;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ResourceAction;

/*
 * Abstract Compile Action class
 */
public abstract class CompileAction extends ResourceAction {
	
    public CompileAction()
    {
        // Labels and other texts are read from the shared bundle under keys that start with
        // "compileAction.", and the action shows as a push button.
        super(IsresourceBundle.getBundle(), "compileAction.", IAction.AS_PUSH_BUTTON);
    }
	
    protected void compile(final IFile[] files,final Shell shell)
	throws CoreException
	{
		// A one-element array lets the anonymous runnable report its outcome back. It starts as
		// true and is set to false on failure.
		boolean  success[] = new boolean[1];
		success[0] = true;
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
		// suspend redraw of the open editors while compiling
		VelteraEditor editors[] = new VelteraEditor[files.length];
		// The editors array runs parallel to files. An entry stays null when that file has no open
		// editor, and the finally block skips those entries.
		for(int i=0;i<files.length;i++)
		{
			VelteraEditor editor = PluginUtilities.findVelteraEditorForInput(files[i]);
			editors[i] = editor;
			if(editor!=null)
			{
				editor.getViewer().mySetRedraw(false);
			}			
		}
		try{
			try{
				// The runnable runs in a forked, cancelable context. compile0 exceptions are
				// logged and count as failure, so build errors never leave this call as
				// exceptions.
				progressMonitorDialog.run(true,true,
						new IRunnableWithProgress () {
							public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException{
								try {
									success[0] = compile0(files,shell,monitor);
								} catch (Exception ex) {
									PluginUtilities.log(ex.getMessage());
									success[0] = false;
								}						
							}		
						}
				);
			}
			catch(InvocationTargetException ex){
				// Only failures from the dialog itself reach this point, and they are wrapped in
				// the unchecked InternalErrorException.
				throw new InternalErrorException(ex);
			}
			catch(InterruptedException ex){
				throw new InternalErrorException(ex);
			}
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			// The preference key read here is the same key the toggle below writes, so the user
			// can switch the dialog off from inside it.
			boolean showMsg = store.getBoolean("veltera.promptcompresult");
			if(showMsg){
				String title;
				int kind;
				String message;
				// A single file is named by its full path in the title, which needs files to
				// contain at least one element.
				if (files.length > 1)
					title = "Compilation Result";
				else
					title = "Compilation of '" + files[0].getFullPath() + "'";
				if(success[0]){
					kind = MessageDialog.INFORMATION;
					message = IsresourceBundle.getString("compiled_correctly_msg");
				}
				else{
					kind = MessageDialog.WARNING;
					message = IsresourceBundle.getString("cannot_compiled_msg");
				}
				MessageDialogWithToggle.open(kind,shell,title,message, IsresourceBundle.getString("dont_show_msg"), false /* toggle state */, store, "veltera.promptcompresult",
						MessageDialog.NONE);
			}
		}
		finally{
			// restore redraw of the open editors
			for(int i=0;i<editors.length;i++)
			{
				// The finally block runs even when a wrapped exception propagates, so the editors
				// do not stay frozen.
				if(editors[i]!=null)
					editors[i].getViewer().mySetRedraw(true);
			}
		}
	}
	
    private boolean compile0(final IFile[] files,Shell shell,IProgressMonitor monitor)
    	throws CoreException {
    	// Every file is built with the project and options of the first file.
    	IProject project = files[0].getProject();
    	String option = PluginUtilities.getPersistentProperty(project,"Default","veltera.checkfileopt");
    	// File options are used when the property is set to any value other than the
    	// "___veltera.option.false" marker. An unset property (null) turns them off.
    	boolean useFileOpt = option!=null && !option.equals("___veltera.option.false");
    	String projectCurrMode = PluginUtilities.getCurrentSettingMode(project);    	
    	int[] result = VelteraBuilder.buildFiles(files, project, projectCurrMode, null, monitor,-1,useFileOpt, null);
    	// The build counts as successful only when result[0] equals the file count and result[1]
    	// equals 1.
    	return result[0] == files.length && result[1] == 1;
    }
    public abstract void run();
    /**
     * The framework entry point forwards to the subclass's run(). Selection changes are ignored
     * unless a subclass overrides selectionChanged.
     */
    public void run(IAction action)
    {
    	run();
    }
    public void selectionChanged(IAction action, ISelection selection)
    {
    }
}
