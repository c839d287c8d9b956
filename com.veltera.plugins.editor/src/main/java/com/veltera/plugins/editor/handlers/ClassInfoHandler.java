/*
 * Prints class information for a compiled program. During a debug session it only sends the
 * display -classinfo command to the current target. Otherwise, for a selected workspace file, it
 * builds a dotted class name from the folders between the file and the output folder. It then
 * loads the class through the project's class loader and prints the runtime's info text to the
 * plugin console.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension2;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectClassLoader;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.PrintStream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.handlers.HandlerUtil;

public class ClassInfoHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		if (target != null) {
			target.putCommand("display -classinfo");
			return null;
		}
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if( ss.getFirstElement() instanceof IFile) {
				IFile file = (IFile) ss.getFirstElement();
				IProject prj = file.getProject();
				IRuntime irt = Factory.getRuntime(prj);
				IOConsole console = VelteraEditorPlugin.getDefault().getConsole();			
				PrintStream out = new PrintStream(console.newOutputStream());	
				try {
				if(irt instanceof IRuntimeExtension2) {
					try {
						String startMode= PluginUtilities.getCurrentSettingMode(prj);
						IContainer objDir = (IContainer) PluginUtilities.getOutputFolder(prj, startMode,false);				
						StringBuilder progName = new StringBuilder();
						IContainer container = file.getParent();
						// Walks up from the file's folder, prepending each folder name. With bin
						// as the output folder, bin/com/acme/Prog.class gives com.acme. If the
						// output folder is never reached, the walk goes on until getParent returns
						// null.
						while(container != null && !container.equals(objDir)) {
							progName.insert(0, container.getName() + ".");
							container = container.getParent();
						}
						String fileName = file.getName();
						// strip the ".class" extension
						String actualProgName = fileName.substring(0, fileName.length() - 6);
						progName.append(actualProgName);
						ProjectClassLoader pcl = PluginUtilities.getClassLoader(prj,startMode);	
						Class<?> prgClass = null;
						try {
							prgClass = Class.forName(progName.toString(),true, pcl);
						} catch (Exception | LinkageError e) {
							prgClass = Class.forName(actualProgName,true, pcl);
						}						
						out.println(((IRuntimeExtension2)irt).info(prgClass));
					} catch (Exception e) {
						e.printStackTrace(out);
					}
				} else {
					out.println("Unable to print class info");
				}
				} finally {
				out.close();
				}
			}
		}
		return null;
	}

}
