package com.veltera.plugins.editor.util;
import com.veltera.interfaces.compiler.IClass;
import com.veltera.interfaces.compiler.ICobolMethod;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.intf.Factory;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("all") // too much unsafe generics
public class PluginUtilities {

	/**
	 * This only applies to source files, and only when the project's check-file option is on. A
	 * file counts as having its own settings when it has a current compile or runtime mode. It
	 * also counts when a non-Default compile mode or any runtime mode holds properties.
	 */
	public static boolean hasSpecificSettings(IResource resource) {
		if (resource instanceof IFile && isSourceFile((IFile) resource)) {
			String cof = getPersistentProperty(resource.getProject(), "Default",
					"veltera.checkfileopt");
			if (cof != null && cof.equals("___veltera.option.true")) {
				SettingList list = getSettingList(resource, false);
				if (list == null)
					return false;
				if (list.getCurrentMode() != null || list.getRuntimeCurrentMode() != null)
					return true;
				for (SettingMode mode : (Collection<SettingMode>) list.getModes().values())
					if (!mode.getName().equals("Default"))
						if (mode.getPropertyCount() > 0)
							return true;
				for (SettingMode mode : (Collection<SettingMode>) list.getRuntimeModes().values())
					if (mode.getPropertyCount() > 0)
						return true;
			}
		}
		return false;
	}

	public static void addSettingMode(final String nameMode, final boolean isRuntime, final IResource resource) {
		addSettingMode(nameMode, isRuntime, (Object) resource);
	}

	/**
	 * Fixed mode names are never added. Adding to a project list also adds the mode to each file
	 * list that lacks it, keeping file mode names in step with the project.
	 */
	public static void addSettingMode(final String nameMode, final boolean isRuntime, final Object resource) {
		if (isRuntime) {
			if (SettingMode.isRuntimeFixedMode(nameMode))
				return;
		} else {
			if (SettingMode.isFixedMode(nameMode))
				return;
		}

		SettingList setList = getSettingList(resource, true);
		if (setList != null) {
			setList.addMode(new SettingMode(nameMode), isRuntime);
		}

		if (setList instanceof ProjectSettingList)
			for (SettingList settingList : (Collection<SettingList>) ((ProjectSettingList) setList).getFileSettings()
					.values())
				if (!settingList.hasMode(nameMode, isRuntime))
					settingList.addMode(new SettingMode(nameMode), isRuntime);
	}

	public static void removeSettingMode(final String nameMode, final boolean isRuntime, final IResource resource) {
		removeSettingMode(nameMode, isRuntime, (Object) resource);
	}

	/**
	 * Fixed modes are never removed. Removing from a project list also removes the mode from every
	 * file list.
	 */
	public static void removeSettingMode(final String nameMode, final boolean isRuntime, final Object resource) {
		if (isRuntime) {
			if (SettingMode.isRuntimeFixedMode(nameMode))
				return;
		} else {
			if (SettingMode.isFixedMode(nameMode))
				return;
		}

		SettingList setList = getSettingList(resource, false);
		if (setList != null)
			setList.removeMode(nameMode, isRuntime);

		if (setList instanceof ProjectSettingList)
			for (SettingList settingList : (Collection<SettingList>) ((ProjectSettingList) setList).getFileSettings()
					.values())
				settingList.removeMode(nameMode, isRuntime);
	}

	public static void copySettingMode(final String nameModeSrc, final String newNameModeDst, final boolean isRuntime,
			final IResource resource) {
		copySettingMode(nameModeSrc, newNameModeDst, isRuntime, (Object) resource);
	}

	/**
	 * Only the destination name is checked against fixed modes. Both modes must already exist;
	 * nothing is created, and a missing one makes this do nothing.
	 */
	public static void copySettingMode(final String nameModeSrc, final String newNameModeDst, final boolean isRuntime,
			final Object resource) {
		if (isRuntime) {
			if (SettingMode.isRuntimeFixedMode(newNameModeDst))
				return;
		} else {
			if (SettingMode.isFixedMode(newNameModeDst))
				return;
		}

		SettingList setList = getSettingList(resource, false);
		if (setList != null) {
			final SettingMode modeSrc = setList.getMode(nameModeSrc, isRuntime);
			final SettingMode modeDst = setList.getMode(newNameModeDst, isRuntime);
			if (modeSrc != null && modeDst != null) {
				modeDst.setProperties(modeSrc.getProperties());
			}
		}
	}

	public static String[] getSettingModes(final IResource resource, final boolean isRuntime) {
		return getSettingModes((Object) resource, isRuntime);
	}

	/**
	 * Returns mode names sorted, or null when the resource has no setting list.
	 */
	public static String[] getSettingModes(final Object resource, final boolean isRuntime) {
		final SettingList setList = getSettingList(resource, false);
		if (setList != null) {
			final Map<String, SettingMode> modes = isRuntime ? setList.getRuntimeModes() : setList.getModes();
			final String[] keys = new String[modes.size()];
			int pos = 0;
			for (String key : modes.keySet()) {
				keys[pos++] = key;
			}
			Arrays.sort(keys);
			return keys;
		}
		return null;
	}

	/**
	 * Copies are stored as consecutive properties fileList.1, fileList.2 and so on. Reading stops
	 * at the first missing index or at an error. Returns null, not an empty list, when there are
	 * none.
	 */
	public static List<String> getReferencedCopies(final IResource resource) {
		int pos = 1;
		List<String> ret = null;

		for (;; pos++) {
			QualifiedName qualName = new QualifiedName("veltera", "fileList." + pos);
			try {
				String str = resource.getPersistentProperty(qualName);
				if (str == null)
					break;
				else {
					if (ret == null) {
						ret = new ArrayList<String>();
					}
					ret.add(str);
				}
			} catch (CoreException e) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Existing entries are cleared first, from fileList.1 up to the first missing index, so a
	 * shorter new list leaves no stale tail for getReferencedCopies to read back. A failed write
	 * stops the loop and keeps the entries already written.
	 */
	public static void setReferencedCopies(final IResource resource, final List<String> files) {
		int pos = 1;

		for (;; pos++) {
			QualifiedName qualName = new QualifiedName("veltera", "fileList." + pos);
			try {
				String str = resource.getPersistentProperty(qualName);
				if (str != null)
					resource.setPersistentProperty(qualName, null);
				else
					break;
			} catch (CoreException e) {
				break;
			}
		}

		if (files != null) {
			pos = 1;
			for (String file : files) {
				QualifiedName qualName = new QualifiedName("veltera", "fileList." + pos);
				try {
					resource.setPersistentProperty(qualName, file);
					pos++;
				} catch (CoreException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Errors are ignored; with the Eclipse API a null value removes the property.
	 */
	public static void setResourcePersistentProperty(IResource r, String name, String propertyValue) {
		try {
			QualifiedName q = new QualifiedName("veltera", name);
			r.setPersistentProperty(q, propertyValue);
		} catch (CoreException e) {
		}
	}

	/**
	 * Returns null both when the property is unset and when reading fails.
	 */
	public static String getResourcePersistentProperty(IResource r, String name) {
		try {
			QualifiedName q = new QualifiedName("veltera", name);
			return r.getPersistentProperty(q);
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Failures reported as InternalErrorException are dropped.
	 */
	public static void saveProjectOptions(IProject project) {
		try {
			PluginUtilities.checkNature(project).saveOptions();
		} catch (InternalErrorException e) {
			/* ignore */
		}
	}

	/**
	 * Looks in the project root first, then in each folder in list order; the first existing file
	 * wins.
	 */
	public static IFile getFile(String fileName, IProject project, String folders) {
		IFile file = project.getFile(fileName);
		if (file.exists())
			return file;
		for (String folder : getPathIterable(folders)) {
			file = project.getFile(folder + "/" + fileName);
			if (file.exists())
				return file;
		}
		return null;
	}

	/**
	 * The editor file's own folder is appended after the configured source folders. Returns null
	 * only when there is no project, since an unset source path is "".
	 */
	public static String getAbsoluteSourcePath(VelteraEditor editor, String setmode) {
		String listofcomponents = getSourcePath(editor.getProject(), setmode);
		if (listofcomponents == null)
			return null;
		StringBuilder sb = buildAbsoluteSourcePathList(listofcomponents, editor.getProject());
		if (editor.getFileEditorInput() != null) {
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			sb.append(
					editor.getFileEditorInput().getPath().removeLastSegments(1));
		}
		return sb.toString();
	}

	public static String getAbsoluteSourcePath(IResource resource, String setmode) {
		String listofcomponents = getSourcePath(resource.getProject(), setmode);
		if (listofcomponents == null)
			return null;
		StringBuilder sb = buildAbsoluteSourcePathList(listofcomponents, resource.getProject());
		IPath location;
		// The project itself adds no folder, and neither does a resource without a local location.
		if (resource != resource.getProject() && (location = resource.getLocation()) != null) {
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			sb.append(location.removeLastSegments(1));
		}
		return sb.toString();
	}
	
	public static String getProjectClasspath(IProject project) {
		String classpath = getPersistentProperty(project, "Default", "veltera.classpath");		
		if (classpath != null)
			return getAbsoluteClassPathList(classpath);
		return null;
	}

	/**
	 * Absolute entries are kept. Relative ones are looked up as workspace paths, whose first
	 * segment is a project name. They are kept as written when they do not resolve to a local
	 * location.
	 */
	public static String getAbsoluteClassPathList(String listofcomponents) {
		StringBuilder sb = new StringBuilder();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (StringTokenizer st = new StringTokenizer(listofcomponents, File.pathSeparator); st.hasMoreTokens();) {
			String folder = st.nextToken();
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			File file = new File(folder);
			if (file.isAbsolute())
				sb.append(file.getPath());
			else {
				IResource resource = root.findMember(new Path(folder));
				IPath location;
				if ( resource != null && (location = resource.getLocation()) != null) 
					sb.append(location.toOSString());
				else
					sb.append(file.getPath());
			}
			
		}
		return sb.toString();
	}

	/**
	 * Classpath order is: existing project classpath entries, then the output folder for the mode,
	 * then the WD2 library URLs. Entries that do not exist on disk are dropped.
	 */
	public static ProjectClassLoader getClassLoader(IProject project, String setmode) {
		if (project == null)
			return null;
		List<URL> classpath = new ArrayList<URL>();
		String cp = getProjectClasspath(project);
		if (cp != null) {
			for (StringTokenizer st = new StringTokenizer(cp, File.pathSeparator); st.hasMoreTokens();) {
				File f = new File(st.nextToken());
				if (f.exists()) {
					try {
						classpath.add(f.toURI().toURL());
					} catch (MalformedURLException e) {
						// ignore invalid urls
					}
				}
			}
		}

		URL outFolder = null;
		try {
			String output = getOutputFolder(project, setmode);
			if (output != null)
				outFolder = new File(output).toURI().toURL();
		} catch (Exception e) {
			// nothing to do
		}
		if (outFolder != null)
			classpath.add(outFolder);

		classpath.addAll(getWD2LibraryURLs(project, false, false));
		return new ProjectClassLoader(project, classpath.toArray(new URL[classpath.size()]),
				Factory.getClassLoader(project));
	}

	/**
	 * An unset source path is returned as "", so null means only a null project.
	 */
	public static String getSourcePath(IProject proj, String setmode) {
		if (proj == null)
			return null;
		String sp = getPersistentProperty(proj, setmode, "-sp=", true);
		if (sp == null)
			sp = "";
		return sp;
	}

	public static VelteraEditor getActiveVelteraEditor() {
		IWorkbenchWindow wb = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (wb == null)
			return null;
		IWorkbenchPage wp = wb.getActivePage();
		if (wp == null)
			return null;
		IEditorPart editorPart = wp.getActiveEditor();
		if (!(editorPart instanceof VelteraEditor))
			return null;

		return (VelteraEditor) editorPart;
	}

	/**
	 * Upper-cases the name, drops only the last extension and turns hyphens into underscores, so
	 * "my-prog.cbl" gives "MY_PROG".
	 */
	public static String getVelteraClassName(String fileName) {
		if (fileName == null) {
			return null;
		}

		final String originalFileName = fileName;
		fileName = fileName.toUpperCase();
		final int periodIndex = fileName.lastIndexOf('.');
		if (periodIndex >= 0) {
			fileName = fileName.substring(0, periodIndex);
		}
		return fileName.replace('-', '_');
	}

	public static File getProjectLocation(IProject project) throws CoreException {
		IPath path = project.getLocation();
		return path.toFile();
	}

	public static IContainer getFirstLocalCopyFolder(IProject project) {
		IContainer[] localFolders = null;
		try {
			localFolders = getCopyFolders(project, getCurrentSettingMode(project));
		} catch (CoreException e) {
			/* ignore */
		}
		if (localFolders != null && localFolders.length > 0)
			return localFolders[0];
		return null;
	}

	/**
	 * Entries that do not resolve to a workspace folder are skipped, and the order is kept.
	 */
	public static IContainer[] getCopyFolders(IProject project, String setmode) throws CoreException {
		String folders = getPersistentProperty(project, setmode, "-sp=", true);
		if (folders == null) {
			return new IContainer[0];
		}
		List<IContainer> toRet = new ArrayList<IContainer>();
		for (String folder : getPathIterable(folders)) {
			IContainer container = getWorkspaceFolder(project, folder);
			if (container != null)
				toRet.add(container);
		}
		return toRet.toArray(new IContainer[toRet.size()]);
	}

	public static String getOutputFolder(IProject project, String setmode) throws CoreException {
		return (String) getOutputFolder(project, setmode, true);
	}

	/**
	 * The value "___veltera.option.false" means no output folder. An absolute path comes back as a
	 * String even when asString is false, so callers must check the type. A relative folder that
	 * does not exist gives null.
	 */
	public static Object getOutputFolder(IProject project, String setmode, boolean asString) throws CoreException {
		String outFolder = getPersistentProperty(project, setmode, "-od=", true);
		if (outFolder == null || outFolder.equals("___veltera.option.false"))
			return null;
		if (new File(outFolder).isAbsolute())
			return outFolder;
		IContainer container = getFolder(project, outFolder);
		if (container == null || !container.exists())
			return null;
		if (asString) {
			return container.getLocation() != null ? container.getLocation().toString() : null;
		} else {
			return container;
		}
	}

	public static String getAbsolutePath(IProject project, String folder) {
		return getWorkspaceFolderPath(project, folder);
	}

	public static IContainer getScreenFolder(IProject project) throws CoreException {
		if (!checkScreenBundle()) {
			return null;
		}
		String path = getPersistentProperty(project, "Default", "screendir");
		if (path == null) {
			return null;
		}
		return getFolder(project, path);
	}

	/**
	 * A setting of "" or "/" resolves to the project, which is not a FOLDER, so it gives null
	 * here.
	 */
	public static IFolder getResourcesFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "resourcesdir");
		if (path == null) {
			return null;
		}
		IContainer container = getFolder(project, path);
		if (container != null && container.getType() == IResource.FOLDER)
			return (IFolder) container;
		return null;
	}

	public static IFolder getScreenProgramCopyFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "screencopydir");
		if (path == null) {
			return null;
		}
		IContainer container = getFolder(project, path);
		if (container != null && container.getType() == IResource.FOLDER)
			return (IFolder) container;
		return null;
	}

	public static IFolder getFileLayoutCopyFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "fdslcopydir");
		if (path == null) {
			return null;
		}
		IContainer container = getFolder(project, path);
		if (container != null && container.getType() == IResource.FOLDER)
			return (IFolder) container;
		return null;
	}

	public static IContainer getFDFolder(IProject project) throws CoreException {
		if (!checkScreenBundle()) {
			return null;
		}
		String path = getPersistentProperty(project, "Default", "fddir");
		if (path == null) {
			return null;
		}
		return getFolder(project, path);
	}

	/**
	 * Unlike getScreenFolder, an empty setting here means unset rather than the project root.
	 */
	public static IContainer getHtmlFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "html_androiddir");
		if (path == null || path.equals("")) {
			return null;
		}
		return getFolder(project, path);
	}

	public static IContainer getLogsFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "logsdir");
		if (path == null || path.equals("")) {
			return null;
		}
		return getFolder(project, path);
	}
	
	public static IContainer getDataFolder(IProject project) throws CoreException {
		String path = getPersistentProperty(project, "Default", "datadir");
		if (path == null || path.equals("")) {
			return null;
		}
		return getFolder(project, path);
	}
	
   /**
    * An explicit -efo= folder wins and is not checked for existence. Otherwise -efd set to true
    * selects the source folder, and anything else gives null.
    */
   public static IContainer getEFDFolder(IProject project) {
      String setmode = getCurrentSettingMode(project);
      IContainer container = null;
      String folder = getPersistentProperty(project, setmode, "-efo=", true);
      if (folder == null || folder.equals("___veltera.option.false")) {
         String value = getPersistentProperty(project, setmode, "-efd");
         if (value != null && value.equals("___veltera.option.true")) {
            try {
               container = getSourceFolder(project);
            } catch (CoreException e) {
               /* ignore */
            }
         }
      } else
         container = project.getFolder(new Path(folder));
      return container;
   }

	public static IContainer getSourceFolder(IProject proj) throws CoreException {
		return getSourceFolder(proj, getPersistentProperty(proj, "Default", "sourcedir"));
	}

	public static IFolder getTranslatedFolder(IProject project) throws CoreException {
		return getTranslatedFolder(project, true);
	}

	/**
	 * The "translated" folder is created on demand unless create is false.
	 */
	public static IFolder getTranslatedFolder(IProject project, boolean create) throws CoreException {
		Path p = new Path("translated");
		IFolder folder = project.getFolder(p);
		if (create && !project.exists(p)) {
			createFolder(folder);
		}
		return folder;
	}

	/**
	 * Defaults to "source" when no source folder is configured.
	 */
	public static IContainer getSourceFolder(IProject proj, String sourceFolder) throws CoreException {
		if (sourceFolder == null) {
			sourceFolder = "source";
		}
		return getFolder(proj, sourceFolder);
	}

	/**
	 * An empty path or "/" means the project itself; path must not be null.
	 */
	public static IContainer getFolder(IProject proj, String path) throws CoreException {
		IContainer container = null;
		if (path.length() == 0 || path.equals("/")) {
			container = proj;
		} else {
			container = proj.getFolder(path);
		}
		return container;
	}

	/**
	 * Builds a list of absolute folder paths from the given source path list.
	 */
	public static StringBuilder buildAbsoluteSourcePathList(String listofcomponents, IProject proj) {
		StringBuilder absoluteSourcePathList = new StringBuilder();
		for (String folder : getPathIterable(listofcomponents)) {
			if (absoluteSourcePathList.length() > 0) {
				absoluteSourcePathList.append(File.pathSeparator);
			}
			absoluteSourcePathList.append(getAbsolutePath(proj, folder));
		}
		return absoluteSourcePathList;
	}

	public static String makeRelative(String masterfile, String containerfile) {
		File mf = new File(masterfile);
		File cf = new File(containerfile);
		return makeRelative(mf, cf);
	}

	public static String makeRelative(File file, String containerFile) {
		return makeRelative(file, new File(containerFile));
	}

	public static String makeRelative(String masterfile, IProject proj) {
		File mf = new File(masterfile);
		return makeRelative(mf, proj);
	}

	/**
	 * The project folder itself maps to "/", which getFolder reads back as the project.
	 */
	public static String makeRelative(File file, IProject proj) {
		File projectdir = proj.getLocation().toFile();
		if (projectdir.equals(file))
			return "/";
		return makeRelative(file, projectdir);
	}

	/**
	 * Builds a "/" separated path from parentFolder down to the file, so /ws/p/src/a.cbl under
	 * /ws/p gives "src/a.cbl". Ancestors of the canonical file are compared with File.equals, so
	 * parentFolder must be in the same form. If parentFolder is never reached, the absolute path
	 * is returned. A failed canonicalization keeps the path as given.
	 */
	public static String makeRelative(File file, File parentFolder) {
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			/* ignore */
		}
		File parent = file.getParentFile();
		StringBuilder sb = new StringBuilder(file.getName());
	
		while (parent != null && !parent.equals(parentFolder)) {
			sb.insert(0, parent.getName() + "/");
			parent = parent.getParentFile();
		}
		return parent != null ? sb.toString() : file.getAbsolutePath();
	}

	/**
	 * A location may map to several workspace files; the first existing one is returned.
	 */
	public static IFile getFileForLocation(String location) {
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(new File(location).toURI()))
			if (file.exists())
				return file;
		return null;
	}

	public static IContainer getContainerForLocation(String location) {
		for (IContainer container : ResourcesPlugin.getWorkspace().getRoot()
				.findContainersForLocationURI(new File(location).toURI()))
			if (container.exists())
				return container;
		return null;
	}

	/**
	 * Order matters here: getFormat and getFormatOption(int) use positions in this array as format
	 * numbers.
	 */
	public static final String[] SOURCE_FORMAT_OPTIONS;

	/**
	 * Returns the 1-based position of the first selected option in SOURCE_FORMAT_OPTIONS, falling
	 * back to the project. It returns 0 when neither the resource nor its project has one. A match
	 * at index 2 gives 3, which getFormatOption(3) maps back to SOURCE_FORMAT_OPTIONS[2].
	 */
	public static int getFormat(IResource resource, String setmode) {
		int ret = 0;
		for (int i = 0; i < SOURCE_FORMAT_OPTIONS.length; i++) {
			if (isFormat(resource, setmode, SOURCE_FORMAT_OPTIONS[i])) {
				ret = i + 1;
				break;
			}
		}
		if (ret == 0 && resource instanceof IProject == false && resource.getProject() != null) {
			ret = getFormat(resource.getProject(), setmode);
		}
		return ret;
	}

	/**
	 * 0 and out-of-range numbers give null.
	 */
	public static String getFormatOption(int format) {
		if (format > 0 && format <= SOURCE_FORMAT_OPTIONS.length)
			return SOURCE_FORMAT_OPTIONS[format - 1];
		return null;
	}

	public static String getFormatOption(IResource resource, String setmode) {
		String ret = null;

		// check the file selections
		for (int i = 0; i < SOURCE_FORMAT_OPTIONS.length; i++) {
			if (PluginUtilities.isFormat(resource, setmode, SOURCE_FORMAT_OPTIONS[i])) {
				ret = SOURCE_FORMAT_OPTIONS[i];
				break;
			}
		}

		// check the project selections
		if (ret == null && resource instanceof IProject == false && resource.getProject() != null) {
			ret = getFormatOption(resource.getProject(), setmode);
		}
		return ret;
	}

	private static boolean isFormat(IResource resource, String setmode, String option) {
		String value = getPersistentProperty(resource, setmode, option);
		return value != null && value.equals("___veltera.option.true");
	}
	public static String toString(Method m, StringBuilder callBack, StringBuilder calleePars) {
		StringBuilder sb = new StringBuilder();
		if (calleePars!=null) {
			calleePars.append(m.getName());
		}
		sb.append(m.getName() + "( ");
		
		
		Class<?>[] params = m.getParameterTypes();
		if (params.length>0 && calleePars!=null) {
			calleePars.append(" ( ");
		}

		for (int i = 0; i < params.length; i++) {

			if (calleePars!=null)
				calleePars.append("${");
			sb.append(toString(params[i], calleePars));
			if (calleePars!=null)
				calleePars.append("_").append(i).append("}");
			if (i < params.length - 1) {
				sb.append(", ");
				if (calleePars!=null) 
					calleePars.append(" ");
			}
		}

		sb.append(" ) ");
		
		if (params.length>0 && calleePars!=null) {
			calleePars.append(" )");
		}
		sb.append(toString(m.getReturnType(),null));
		if (callBack!=null) {
			callBack.append(toString(m.getDeclaringClass(),null));
		}
		return sb.toString();
	}
	
	/**
	 * Null parameter types are shown as "( )", and calleePars then gets " ( )" as well. An empty
	 * array adds no parentheses to calleePars.
	 */
	public static String toString(ICobolMethod m, StringBuilder calleePars) {
		StringBuilder sb = new StringBuilder();
		if (calleePars!=null) {
			calleePars.append(m.getMethodName());
		}
		sb.append(m.getMethodName());
		
		IClass [] parameterTypes = m.getParameterTypes();
	
		
		if (parameterTypes != null) {
			sb.append("( ");
			if (parameterTypes.length>0 && calleePars!=null) {
				calleePars.append(" ( ");
			}
			for (int i = 0; i < parameterTypes.length; i++) {
				if (calleePars!=null)
					calleePars.append("${");
				sb.append(toString(parameterTypes[i], calleePars));
				if (calleePars!=null)
					calleePars.append("_").append(i).append("}");
				if (i < parameterTypes.length - 1) {
					sb.append(", ");
					if (calleePars!=null) 
						calleePars.append(" ");
				}

			}

			sb.append(" ) ");	
			if (parameterTypes.length>0 && calleePars!=null) {
				calleePars.append(" )");
			}
		} else {
			sb.append( "( ) ");
			if (calleePars!=null)
				calleePars.append(" ( )");
		}

		if (m.getReturnType()!=null) {
			sb.append(toString(m.getReturnType(),null));
		}
		return sb.toString();
	}
}
