/*
 * Resolves several kinds of reference to a source file and opens it in the VelteraEditor. The
 * command entry point reads the copy annotation at the ruler line last clicked in the active
 * VelteraEditor. The static openCopy overloads are for other callers that hold a copy fragment,
 * call fragment or repository entry. Workspace files open through FileEditorInput. A copy whose
 * path has no workspace file opens from the file system instead. Every open matches on both input
 * and editor id, so a file that is already open is brought to the front instead of being opened
 * twice.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.util.CallFragment;
import com.veltera.plugins.editor.util.CopyFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.RepositoryPropertySource;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Opens the source behind a copy annotation, copy fragment, call fragment or repository entry in
 * the VelteraEditor.
 */
public class OpenCopyHandler extends AbstractHandler {

	public OpenCopyHandler() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The active editor may be an VelteraEditor or a FormEditor whose active page is one. Any
		// other editor does nothing.
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		VelteraEditor editor = null;
		if ( part instanceof VelteraEditor ) {
			editor = (VelteraEditor)part;
		}
		else if ( part instanceof FormEditor ) {
			FormEditor f = (FormEditor)part;
			if ( f.getActiveEditor() instanceof VelteraEditor ) {
				editor = (VelteraEditor)f.getActiveEditor();
			}
		}
		if ( editor != null ) {
			// A null annotation means the last clicked ruler line has no copy, and nothing is
			// opened.
			CopyAnnotation ca = findAnnotation(editor);
			if ( ca != null ) {
				openCopy(editor, ca);
			}
		}
		return null;
	}
	
	public static void openCopy(VelteraEditor editor, CopyAnnotation ca) {	
		try {			
			IFile file = ca.getFile();
			IEditorInput input;
			// A file outside the workspace has no IFile. It is opened by its plain path through
			// IOFileStorage instead.
			if (file != null) {
				input = new FileEditorInput(file);
			} else {
				input = new IOFileStorageEditorInput(new IOFileStorage(new File(ca.getFilename()), false));
			}			
			VelteraEditor child = (VelteraEditor)editor.getEditorSite().getPage().openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
			// The opened copy takes on the parent editor's project only when it has none of its
			// own. A copy already bound to a project keeps it.
			if (child.getProject() == null && editor.getProject() != null) {
				child.setProject(editor.getProject());
			}
			// Links the child to the editor it was opened from, together with the annotation's
			// coverage file index. The annotation then passes its copy annotations to the child.
			child.setMainProgramEditor(editor, ca.getCoverageFileIndex());
			ca.putAllCopyAnnotation(child);
		} catch (PartInitException exc) {
			PluginUtilities.log(exc);
		}
	}
	
	public static void openCopy(CopyFragment cf, IWorkbenchPage page) {
		
		File file = new File(cf.getCopy());
		// The copy path is first mapped to a workspace file, and the File built above is used only
		// when that mapping gives null.
		IFile ifile = PluginUtilities.getFileForLocation(cf.getCopy());
		IEditorInput input;
		if (ifile != null) {
			input = new FileEditorInput(ifile);
		} else {
			input = new IOFileStorageEditorInput(new IOFileStorage(file,false));
		}
		try {
			page.openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
		} catch (PartInitException e) {
			PluginUtilities.log(e);
		}
	}
	
	/**
	 * A depth-first search. Each subfolder is searched fully before the later siblings in
	 * members() order, and the first match wins. Only the last path segment without its extension
	 * is compared, ignoring case. For example, "PAYROLL" matches "src/batch/payroll.cbl".
	 */
	private static IFile findFile(String fileNameNoExtension, IContainer container) throws CoreException {
		for (IResource resource : container.members()) {
			if (resource instanceof IFolder) {
				IFile file = findFile(fileNameNoExtension, (IFolder) resource);
				if (file != null) {
					return file;
				}
			} else if (resource instanceof IFile) {
				IFile cand = (IFile) resource;
				if (cand.getFullPath().removeFileExtension().lastSegment().equalsIgnoreCase(fileNameNoExtension)) {
					return cand;
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks relativePath one segment per folder level. At the last segment, it reads each file's
	 * declared class name through the compiler. For "com/acme/Main", it enters folder "com", then
	 * "acme", then looks for a file whose class name is "Main". Only the first folder whose name
	 * matches is searched; a miss inside it returns null without trying other folders.
	 */
	private static IFile findClassFile(ICompiler compiler, CompilerTokens ct, IPath relativePath, IContainer container) throws CoreException {
		int length = relativePath.segmentCount();
		String currentToken = relativePath.segment(0);
		for (IResource resource : container.members()) {
			if (length > 1) {
				if (resource instanceof IFolder && currentToken.equals(resource.getName())) {
					return findClassFile(compiler, ct, relativePath.removeFirstSegments(1), (IFolder)resource);
				}
			} else if (resource instanceof IFile) {
				IFile cand = (IFile) resource;
				InputStream source = cand.getContents();
				try {
					String className = PluginUtilities.getClassName(compiler, ct, source);
					// A quoted class name such as "\"Main\"" loses its first and last characters,
					// so it becomes Main before the compare.
					if (className != null && className.startsWith("\"")) { //$NON-NLS-1$
						className = className.substring(1,className.length() - 1);
					}
					if (currentToken.equals(className)) {
						return cand;
					}
				} finally {
					if (source != null) {
						try {
							source.close();
						} catch (IOException exc) {
						}
					}
				}
			}
		}
		return null;	
	}
	
	public static void openCopy(CallFragment cf, IProject project, IWorkbenchPage page ) {
		IFile ifile = null;
		try {
			IContainer container = PluginUtilities.getSourceFolder(project);
			ifile = findFile(cf.getProgramName(), container);
		} catch (CoreException e) {}
		if (ifile == null) {
			PluginUtilities.logError(IsresourceBundle.getString("source_not_available_msg"));
			return;
		}
		IEditorInput input = new FileEditorInput(ifile);
		try {
			page.openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
		} catch (PartInitException e) {
			PluginUtilities.log(e);
		}
	}
	
	public static void openCopy(RepositoryPropertySource.Entry entry, IProject project, IWorkbenchPage page) {
		IFile ifile = null;
		String javaName = entry.getJavaName();
		// Dotted Java names become folder paths; for example, "com.acme.Main" becomes
		// "com/acme/Main".
		IPath relativePath = new Path(javaName.replace('.', '/'));
		try {
			IContainer container = PluginUtilities.getSourceFolder(project);
			ifile = findClassFile(Factory.getCompiler(project), Factory.getCompilerTokens(project), relativePath, container);
		} catch (CoreException e) {}
		if (ifile == null) {
			PluginUtilities.logError(IsresourceBundle.getString("source_not_available_msg"));
			return;
		}
		IEditorInput input = new FileEditorInput(ifile);
		try {
			page.openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
		} catch (PartInitException e) {
			PluginUtilities.log(e);
		}
	}
	
	private CopyAnnotation findAnnotation(VelteraEditor activeEditor) {
		// Uses the line of the last mouse activity on the vertical ruler, so the command acts on
		// the line the user clicked in the ruler, not on the text caret.
		return activeEditor.getCopyAnnotation(activeEditor.getVRuler().getLineOfLastMouseButtonActivity());
	}
}
