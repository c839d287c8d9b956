package com.veltera.plugins.editor.util;
import com.veltera.interfaces.compiler.IClass;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.operations.CreateFileOperation;
import com.veltera.plugins.editor.util.operations.CreateFolderOperation;
import com.veltera.plugins.editor.util.operations.CreateLinkFileOperation;
import com.veltera.plugins.editor.util.operations.DeleteFileOperation;
import com.veltera.plugins.editor.util.operations.DeleteFolderOperation;
import com.veltera.plugins.editor.util.operations.ModifyFileOperation;
import com.veltera.plugins.editor.util.operations.MoveFileOperation;
import com.veltera.plugins.editor.util.operations.WorkspaceOperation;
import com.veltera.plugins.editor.views.IVelteraNavigator;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.ide.IDE;

public class PluginUtilities {

	private static final Set<String> TEXT_FILE_EXTENSIONS_SET;

	/**
	 * Builds a display string and, when tv is given, a template with one ${...} placeholder per
	 * parameter. For a constructor (int, String[]) the result is "new( int, java.lang.String[] ) "
	 * and tv becomes "new ( ${Jint_0} ${JString_a_1} )". The placeholder body comes from passing
	 * tv as the pqn of toString(Class, ...).
	 */
	public static String toString(Constructor<?> c, StringBuilder pqn, StringBuilder tv) {
		StringBuilder sb = new StringBuilder();
		if (tv != null) {
			tv.append("new");
		}
		sb.append("new( ");
		Class<?>[] paramTypes = c.getParameterTypes();
		if (paramTypes.length > 0 && tv != null) {
			tv.append(" ( ");
		}
		for (int i = 0; i < paramTypes.length; i++) {
			if (tv != null) {
				tv.append("${");
			}
			sb.append(toString(paramTypes[i], tv));
			if (tv != null) {
				tv.append("_").append(i).append("}");
			}
			if (i < paramTypes.length - 1) {
				sb.append(", ");
				if (tv != null) {
					tv.append(" ");
				}
			}
		}
		sb.append(" ) ");
		if (paramTypes.length > 0 && tv != null) {
			tv.append(" )");
		}
		if (pqn != null) {
			pqn.append(toString(c.getDeclaringClass(), null));
		}
		return sb.toString();
	}

	public static String toString(Field f, StringBuilder pqn) {
		StringBuilder sb = new StringBuilder();
		sb.append(f.getName()).append(" ");
		sb.append(toString(f.getType(), null));
		if (pqn != null) {
			pqn.append(toString(f.getDeclaringClass(), null));
		}
		return sb.toString();
	}

	/**
	 * Strips array dimensions, prints primitives by keyword and other types by binary name with
	 * '$' turned into '.'. When pqn is given it gets "J" plus the last name segment, then one "_a"
	 * per dimension. For example, int[][] gives "int[][]" and "Jint_a_a", and java.util.Map$Entry
	 * gives "java.util.Map.Entry" and "JEntry".
	 */
	public static String toString(Class<?> cls, StringBuilder pqn) {
		StringBuilder sb = new StringBuilder();
		int nAtr = 0;
		Class<?> componentType = cls;
		while (componentType.isArray()) {
			componentType = componentType.getComponentType();
			nAtr++;
		}
		if (componentType == Void.TYPE) {
			sb.append("void");
		} else if (componentType == Boolean.TYPE) {
			sb.append("boolean");
		} else if (componentType == Byte.TYPE) {
			sb.append("byte");
		} else if (componentType == Short.TYPE) {
			sb.append("short");
		} else if (componentType == Integer.TYPE) {
			sb.append("int");
		} else if (componentType == Long.TYPE) {
			sb.append("long");
		} else if (componentType == Float.TYPE) {
			sb.append("float");
		} else if (componentType == Double.TYPE) {
			sb.append("double");
		} else if (componentType == Character.TYPE) {
			sb.append("char");
		} else {
			sb.append(componentType.getName().replace('$', '.'));
		}
		if (pqn != null) {
			// Taken before the "[]" suffixes are added, so the pqn name is followed by "_a"
			// markers and never by brackets.
			final int li = sb.lastIndexOf(".");
			if (li >= 0) {
				pqn.append("J" + sb.substring(li + 1, sb.length()));
			} else {
				pqn.append("J" + sb);
			}
		}

		if (nAtr > 0) {
			for (int i = 0; i < nAtr; i++) {
				sb.append("[]");
				if (pqn != null) {
					pqn.append("_a");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same output rules as toString(Class, StringBuilder), but primitives are recognised by name
	 * because IClass has no TYPE constants to compare against.
	 */
	public static String toString(IClass cls, StringBuilder pqn) {
		StringBuilder sb = new StringBuilder();
		int nAtr = 0;
		IClass componentType = cls;
		while (componentType.isArray()) {
			componentType = componentType.getComponentType();
			nAtr++;
		}
		final String name = componentType.getName();
		if ("void".equals(name) || "boolean".equals(name) || "byte".equals(name) || "short".equals(name)
				|| "int".equals(name) || "long".equals(name) || "float".equals(name) || "double".equals(name)
				|| "char".equals(name)) {
			sb.append(name);
		} else {
			sb.append(componentType.getName().replace('$', '.'));
		}
		if (pqn != null) {
			final int li = sb.lastIndexOf(".");
			if (li >= 0) {
				pqn.append("J" + sb.substring(li + 1, sb.length()));
			} else {
				pqn.append("J" + sb);
			}
		}

		if (nAtr > 0) {
			for (int i = 0; i < nAtr; i++) {
				sb.append("[]");
				if (pqn != null) {
					pqn.append("_a");
				}
			}
		}
		return sb.toString();
	}

	public static void log(String msg, Throwable t) {
		ConsolePlugin.log(ConsolePlugin.newErrorStatus(msg, t));
	}

	/**
	 * Uses the throwable's toString() as the status message.
	 */
	public static void log(Throwable t) {
		log(t.toString(), t);
	}

	public static void log(String msg) {
		log(msg, null);
	}

	public static void log(IStatus status) {
		ConsolePlugin.log(status);
	}

	public static void logError(final String message) {
		logMessage(message, 1);
	}

	/**
	 * A null message shows nothing. The box opens later on the UI thread, so this returns before
	 * the user sees it; style is passed straight to MessageBox.
	 */
	public static void logMessage(final String message, final int style) {
		if (message == null) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				MessageBox messageBox = new MessageBox(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), style);
				messageBox.setMessage(message);
				messageBox.open();
			}

		});
	}

	public static void refreshVelteraNavigators(Object object) {
		IVelteraNavigator[] ins = PluginUtilities.findVelteraNavigators();
		for (IVelteraNavigator navigator : ins) {
			navigator.refresh(object);
		}
	}

	/**
	 * syncExec blocks until the UI thread has run the lookup; the list carries the result out of
	 * the Runnable. The result is null when the view is not open.
	 */
	public static IViewPart findView(final String viewId) {
		final List<IViewPart> list = new ArrayList<IViewPart>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				IViewPart iViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView(viewId);
				list.add(iViewPart);
			}
		});
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * With the screen painter bundle the result holds the structural, file and data views in that
	 * order, each only if open; without it, only the editor navigator. The array is empty when
	 * none are open.
	 */
	public static IVelteraNavigator[] findVelteraNavigators() {
		final ArrayList<IVelteraNavigator> list = new ArrayList<IVelteraNavigator>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (checkScreenBundle()) {
					IVelteraNavigator screenNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.screenpainter.views.VelteraStructuralView");
					if (screenNav != null) {
						list.add(screenNav);
					}
					IVelteraNavigator fileNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.editor.views.VelteraFileView");
					if (fileNav != null) {
						list.add(fileNav);
					}
					IVelteraNavigator dataNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.screenpainter.views.VelteraDataView");
					if (dataNav != null) {
						list.add(dataNav);
					}
				} else {
					IVelteraNavigator fileNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.editor.views.VelteraNavigator");
					if (fileNav != null) {
						list.add(fileNav);
					}
				}
			}
		});
		return list.toArray(new IVelteraNavigator[list.size()]);
	}

	/**
	 * Prefers the file view and falls back to the editor navigator when the screen painter bundle
	 * is present. Returns null when neither is open.
	 */
	public static IVelteraNavigator findFileNavigator() {
		final ArrayList<IVelteraNavigator> list = new ArrayList<IVelteraNavigator>();
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (checkScreenBundle()) {
					IVelteraNavigator fileNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.editor.views.VelteraFileView");
					if (fileNav != null) {
						list.add(fileNav);
					} else {
						IVelteraNavigator screenNav = (IVelteraNavigator) page
								.findView("com.veltera.plugins.editor.views.VelteraNavigator");
						if (screenNav != null) {
							list.add(screenNav);
						}
					}
				} else {
					IVelteraNavigator fileNav = (IVelteraNavigator) page
							.findView("com.veltera.plugins.editor.views.VelteraNavigator");
					if (fileNav != null) {
						list.add(fileNav);
					}
				}
			}
		});

		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Only an exact match with an entry of the "-sp=" setting of the current mode counts, not a
	 * subfolder of it. A resource without a project, or an unset setting, gives false.
	 */
	public static boolean isCopyFolder(IContainer folder) {
		if (folder.getProject() == null) {
			return false;
		}
		String sp = getPersistentProperty(folder.getProject(), getCurrentSettingMode(folder.getProject()), "-sp=",
				true);
		if (sp == null) {
			return false;
		}
		for (String str : PluginUtilities.getPathIterable(sp)) {
			IContainer copyFolder = getWorkspaceFolder(folder.getProject(), str);
			if (copyFolder != null) {
				if (copyFolder.equals(folder)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean checkScreenBundle() {
		return Platform.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter") != null;
	}

	/**
	 * Uses the fixed "Default" setting mode rather than the current one, and also matches
	 * subfolders. Always false without the screen painter bundle.
	 */
	public static boolean isScreenFolder(IContainer folder) {
		if (!checkScreenBundle()) {
			return false;
		}
		return isInFolder(folder, "Default", "screendir");
	}

	public static boolean isFDFolder(IContainer folder) {
		if (!checkScreenBundle()) {
			return false;
		}
		return isInFolder(folder, "Default", "fddir");
	}

	/**
	 * Exact match against the "-od=" folder of the current setting mode; subfolders do not count.
	 */
	public static boolean isOutputFolder(IContainer folder) {
		return isFolder(folder, getCurrentSettingMode(folder.getProject()), "-od=");
	}

	public static boolean isListFolder(IContainer folder) {
		return isFolder(folder, getCurrentSettingMode(folder.getProject()), "-lo=");
	}

	public static boolean isErrFolder(IContainer folder) {
		return isFolder(folder, getCurrentSettingMode(folder.getProject()), "-eo=");
	}

	public static boolean isEfdFolder(IContainer folder) {
		return isFolder(folder, getCurrentSettingMode(folder.getProject()), "-efo=");
	}

	private static boolean isFolder(IContainer reference, String settingMode, String flag) {
		IContainer folder = getFolder(reference.getProject(), settingMode, flag);
		if (folder != null && folder.equals(reference)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks current and each of its ancestors up to the top of the tree.
	 */
	private static boolean isInFolder(IContainer current, String settingMode, String flag) {
		IContainer folder = getFolder(current.getProject(), settingMode, flag);
		if (folder != null) {
			while (current != null) {
				if (folder.equals(current)) {
					return true;
				}
				current = current.getParent();
			}
		}
		return false;
	}

	/**
	 * Returns null for a null project, an unset setting or a CoreException while resolving the
	 * path.
	 */
	public static IContainer getFolder(IProject project, String settingMode, String flag) {
		if (project == null) {
			return null;
		}
		String folderPath = getPersistentProperty(project, settingMode, flag, true);
		if (folderPath == null) {
			return null;
		}
		try {
			return getFolder(project, folderPath);
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Exact match only; a CoreException gives false.
	 */
	public static boolean isSourceFolder(IContainer folder) {
		try {
			if (folder.getProject() == null) {
				return false;
			}
			IContainer sourcefolder = getSourceFolder(folder.getProject());
			return sourcefolder.equals(folder);
		} catch (CoreException e) {
			return false;
		}
	}

	public static boolean isInSourceFolder(IFile file) {
		return isInSourceFolder(file.getParent());
	}

	/**
	 * False unless the project has the veltera nature. Otherwise true when the container is the
	 * source folder or lies anywhere under it; the walk stops at the workspace root.
	 */
	public static boolean isInSourceFolder(IContainer container) {
		try {
			IProject project = container.getProject();
			if (project == null || project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) {
				return false;
			}
			IContainer sourceFolder = getSourceFolder(project);
			while ((!(container instanceof IWorkspaceRoot))) {
				if (container.equals(sourceFolder)) {
					return true;
				}
				container = container.getParent();
			}
			return false;
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * A file with no default editor also counts as text.
	 */
	public static boolean isTextFile(IFile file) {
		try {
			// Take a look if it has associated an VelteraEditor
			IEditorDescriptor defaultEditor = IDE.getEditorDescriptor(file);
			return defaultEditor == null || (defaultEditor.getId()).equals(VelteraEditor.ID)
					|| (defaultEditor.getId()).equals("org.eclipse.ui.DefaultTextEditor");
		} catch (CoreException e) {
			return false;
		}
	}

	public static boolean isSourceFile(IFile file) {
		return isInSourceFolder(file);
	}

	/**
	 * The extensions def, cpy, evt and prd count as copy files wherever they are and without the
	 * project nature; the comparison is case-sensitive. Any other file must sit at any depth under
	 * one of the current mode's copy folders and open in an veltera or default text editor.
	 */
	public static boolean isCopyFile(IFile file, String fileExtension) {
		try {
			if (fileExtension != null
					&& (fileExtension.equals("def") || fileExtension.equals("cpy") || fileExtension.equals("evt") || fileExtension.equals("prd"))) {
				return true;
			}
			IProject project = file.getProject();
			if (project == null || project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) {
				return false;
			}

			IContainer[] copyFolder = getCopyFolders(project, getCurrentSettingMode(project));
			boolean inCopyFolder = false;
			IContainer buff = null;
			// For each copy folder, walks up from the file's parent and stops below the workspace
			// root.
			for (int i = 0; !inCopyFolder && i < copyFolder.length; i++) {
				buff = file.getParent();
				while (!inCopyFolder && (!(buff instanceof IWorkspaceRoot))) {
					if (buff.equals(copyFolder[i])) {
						inCopyFolder = true;
					}
					buff = buff.getParent();
				}
			}
			if (!inCopyFolder) {
				return false;
			}
			// Take a look if it has associated an VelteraEditor
			IEditorDescriptor defaultEditor = IDE.getEditorDescriptor(file);
			return defaultEditor == null || (defaultEditor.getId()).equals(VelteraEditor.ID)
					|| (defaultEditor.getId()).equals("org.eclipse.ui.DefaultTextEditor");
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * A CoreException cause shows its own status; any other cause is logged and shown with its
	 * message. Runs synchronously on the UI thread.
	 */
	private static void handleExecutionException(final ExecutionException e) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				Throwable cause = e.getCause();
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				if (cause instanceof CoreException) {
					CoreException core = (CoreException) cause;
					ErrorDialog.openError(shell, core.getClass().getName(), null, core.getStatus());
				} else {
					log(cause);
					MessageDialog.openError(shell, cause.getClass().getName(), cause.getMessage());
				}
			}
		});
	}

	public static String getCharset(IFile file) {
		if (file != null) {
			return getCharset(file.getProject());
		}
		return System.getProperty("file.encoding");
	}

	/**
	 * Uses the project's default charset when the JVM supports it; otherwise it uses the JVM's
	 * file.encoding.
	 */
	public static String getCharset(IProject project) {
		if (project != null) {
			try {
				String charset = project.getDefaultCharset();
				if (charset != null) {
					if (Charset.isSupported(charset)) {
						return charset;
					}
				}
			} catch (CoreException e) {
				// Use default encoding
			}
		}
		return System.getProperty("file.encoding");
	}

	/**
	 * Falls back to the platform default encoding if the charset name is rejected.
	 */
	private static InputStream getInputStream(String contents, IFile file) {
		byte[] bytes = null;
		try {
			bytes = contents.getBytes(getCharset(file));
		} catch (UnsupportedEncodingException e) {
			bytes = contents.getBytes();
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Runs the operation directly instead of through the operation history, with no progress
	 * monitor or info. Returns false after printing any CoreException.
	 */
	private static boolean executeImmediately(WorkspaceOperation op) {
		try {
			op.setUseIOFile(true);
			op.doExecute(null, null);
			return true;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * False when there is no dot or the name ends with one. The extension is lowercased before
	 * lookup, so "A.TXT" and "a.txt" match alike.
	 */
	public static boolean hasTextFileExtension(String filename) {
		int index = filename.lastIndexOf('.');
		if (index < 0 || index >= filename.length() - 1) {
			return false;
		}
		return TEXT_FILE_EXTENSIONS_SET.contains(filename.substring(index+1).toLowerCase());
	}

	/**
	 * Encodes contents in the project charset and never rewrites line delimiters; null contents
	 * create an empty file.
	 */
	public static boolean createFile(IFile file, String contents) {
		InputStream is = null;
		boolean result = false;
		if (contents != null) {
			is = getInputStream(contents, file);
			result = createFile(file, is, false);
			try {
				is.close();
			} catch (IOException e) {
			}
		} else {
			result = createFile(file, (InputStream) null, false);
		}

		return result;
	}

	public static boolean createFile(IFile file) {
		return createFile(file, (InputStream) null, false);
	}
	
	/**
	 * Rejoins the lines with the configured delimiter, so mixed endings become uniform and a
	 * trailing line break is dropped: "a\r\nb\n" becomes "a" + delimiter + "b". On any exception
	 * the original stream is returned unchanged.
	 */
	private static InputStream replaceLineDelimiter(InputStream is, String charset) {
		String delimiter = getLineDelimiter();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(is,charset));
			StringBuilder sb = new StringBuilder();
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(line);
			}
			return new ByteArrayInputStream(sb.toString().getBytes(charset));
		} catch (Exception e) {
			return is;
		}
	}

	/**
	 * Null contents create an empty file. With postSave, files whose extension is in the text set
	 * get their line delimiters rewritten first. Returns true when the operation history runs the
	 * operation without an exception.
	 */
	public static boolean createFile(IFile file, InputStream contents, boolean postSave) {
		ByteArrayInputStream is = null;
		CreateFileOperation createFileOp = null;
		try {
			if (contents == null) {
				is = new ByteArrayInputStream(new byte[0]);
				createFileOp = new CreateFileOperation(file, is);
			} else {
				if(postSave && hasTextFileExtension(file.getName())) {
					InputStream replaced = replaceLineDelimiter(contents,getCharset(file));
					createFileOp = new CreateFileOperation(file, replaced);
					// When replaced is the ByteArrayInputStream built by replaceLineDelimiter,
					// close has no effect, so the operation can still read it.
					replaced.close();
				} else {
					createFileOp = new CreateFileOperation(file, contents);
				}
			}
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(createFileOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(createFileOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public static boolean modifyFile(IFile file, String contents, boolean save) {
		InputStream is = null;
		boolean result = false;
		if (contents != null) {
			is = getInputStream(contents, file);
			result = modifyFile(file, is, false, save);
			try {
				is.close();
			} catch (IOException e) {
			}
		} else {
			result = modifyFile(file, (InputStream) null, false, save);
		}

		return result;
	}

	/**
	 * Same flow as createFile, with save handed to the operation.
	 */
	public static boolean modifyFile(IFile file, InputStream contents, boolean postSave, boolean save) {
		ByteArrayInputStream is = null;
		ModifyFileOperation modifyFileOp = null;
		try {
			if (contents == null) {
				is = new ByteArrayInputStream(new byte[0]);				
				modifyFileOp = new ModifyFileOperation(file, is, save);
			} else {
				if(postSave && hasTextFileExtension(file.getName())) {
					InputStream replaced = replaceLineDelimiter(contents,getCharset(file));
					modifyFileOp = new ModifyFileOperation(file, replaced, save);
					replaced.close();
				} else {
					modifyFileOp = new ModifyFileOperation(file, contents, save);
				}
			}
			
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(modifyFileOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(modifyFileOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public static boolean moveFile(IFile source, IFile dest) {
		MoveFileOperation moveFileOp = null;
		try {
			// The move targets dest's full workspace path.
			moveFileOp = new MoveFileOperation(source, dest.getFullPath());
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(moveFileOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(moveFileOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		} 
	}

	public static boolean deleteFile(IFile file, boolean save) {
		DeleteFileOperation deleteFileOp = null;
		try {
			deleteFileOp = new DeleteFileOperation(file, save);
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(deleteFileOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(deleteFileOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		}
	}

	public static boolean createLinkFile(IFile file, URI uri) {
		ByteArrayInputStream is = null;
		CreateLinkFileOperation createFileOp = null;
		try {
			// The link file is associated with the veltera editor id.
			createFileOp = new CreateLinkFileOperation(file, uri, "com.veltera.plugins.editor.VelteraEditor");
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(createFileOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(createFileOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		}

		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean deleteFolder(IFolder folder) {
		DeleteFolderOperation deleteFolderOp = null;
		try {
			deleteFolderOp = new DeleteFolderOperation(folder);
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(deleteFolderOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(deleteFolderOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		}
	}

	public static boolean createFolder(IFolder folder) {
		CreateFolderOperation createFolderOp = null;
		try {
			createFolderOp = new CreateFolderOperation(folder);
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(createFolderOp, null, null);
			return true;
		} catch (IllegalStateException e) {
			return executeImmediately(createFolderOp);
		} catch (ExecutionException e) {
			handleExecutionException(e);
			return false;
		}

	}

	public static IResource findMember(IContainer container, IPath path) {
		// The third argument is true only when the OS string equals Platform.WS_WIN32.
		return findMember(container, path, Platform.getOS().equals(Platform.WS_WIN32));
	}

}
