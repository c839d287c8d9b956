package com.veltera.plugins.editor.util;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.interfaces.compiler.InvokeNotifier;
import com.veltera.interfaces.compiler.VerbNotifier;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.IVelteraNavigator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class PluginUtilities {
	private static final String EOL = System.getProperty("line.separator", "\n");
	private static final Set<String> imageExtensions = new HashSet<String>();
	private static final Set<String> copyFileExtensions = new HashSet<String>();
	private static final StringBuffer buffer;

	/**
	 * syncExec runs the lookup on the UI thread and blocks until it is done; the list carries the
	 * result out of the lambda. The data view takes precedence over the editor navigator. Returns
	 * null when neither is open.
	 */
	public static IVelteraNavigator findDataNavigator() {
		final List<IVelteraNavigator> listOfNavigators = new ArrayList<IVelteraNavigator>();
		Display.getDefault().syncExec(() ->
		{
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IVelteraNavigator dataNav = (IVelteraNavigator) activePage.findView("com.veltera.plugins.screenpainter.views.VelteraDataView");
			if (dataNav != null) {
				listOfNavigators.add(dataNav);
			} else {
				IVelteraNavigator velteraNav = (IVelteraNavigator) activePage.findView("com.veltera.plugins.editor.views.VelteraNavigator");
				if (velteraNav != null) {
					listOfNavigators.add(velteraNav);
				}
			}
		});
		if (listOfNavigators.size() > 0) {
			return listOfNavigators.get(0);
		}
		return null;
	}

	/**
	 * syncExec has finished before return, so window[0] is set by then; it may still be null if no
	 * window is active.
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		final IWorkbenchWindow[] window = new IWorkbenchWindow[1];
		Display.getDefault().syncExec(() ->
		{
			window[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		});
		return window[0];
	}

	/**
	 * Reads a static byte[] field through reflection. Any failure (class, field, access or type)
	 * gives an empty array instead of an exception.
	 */
	private static byte[] get(String className, String fieldName) {
		try {
			Class<?> cl = Class.forName(className);
			Field f = cl.getDeclaredField(fieldName);
			f.setAccessible(true);
			return (byte[]) f.get(null);
		} catch (Exception ex) {// ignored
		}
		return new byte[0];
	}

	private static byte[] getCompA() {
		return get(IsresourceBundle.getString("veltera.comp.class"), "a");
	}

	private static byte[] getRtmA() {
		return get(IsresourceBundle.getString("veltera.rtm.class"), "a");
	}

	private static byte[] getWd2A() {
		return get(IsresourceBundle.getString("veltera.wd2.class"), "a2");
	}

	/**
	 * Needs both the webdirectlauncher bundle and the isEISEnabled check.
	 */
	public static boolean isWD2Enabled() {
		return Platform.getBundle("com.veltera.plugins.webdirectlauncher") != null && isEISEnabled();
	}

	/**
	 * True unless licinfo throws MissingLicenseException; other exceptions propagate.
	 */
	public static boolean isEISEnabled() {
		try {
			LicenseController.licinfo(new String(getWd2A()));
			return true;
		} catch (MissingLicenseException ex) {
			return false;
		}
	}

	/**
	 * A project "keep_ss" property wins over the workspace preference. Any value but "false"
	 * counts as true, e.g. "yes".
	 */
	public static boolean keepStructure(IProject currentProject) {
		String ks = getPersistentProperty(currentProject, "Default", "keep_ss");
		if (ks != null) {
			return !"false".equals(ks);
		}
		return VelteraEditorPlugin.getBooleanFromStore("veltera.build.kss");
	}

	@SuppressWarnings("unchecked")
	public static Set[] getExtensionFilters(IProject currentProject) {
		Set<String> incl = null;
		Set<String> excl = null;
		if (Platform.getOS().equals("win32")) {
			Comparator<String> comparator = (s1, s2) ->
			{
				return s1 != null ? s1.compareToIgnoreCase(s2) : (s2 != null) ? -1 : 0;
			};
			incl = new TreeSet<String>(comparator);
			excl = new TreeSet<String>(comparator);
		} else {
			incl = new TreeSet<String>();
			excl = new TreeSet<String>();
		}
		String value = getPersistentProperty(currentProject, "Default", "veltera.filterexts");
		if (value != null && value.length() > 0) {
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				incl.add(st.nextToken().substring(2));
			}
		}
		value = getPersistentProperty(currentProject, "Default", "veltera.exclfilterexts");
		// Only an absent property falls back to EXCL_DEFAULTS; a stored empty value means no
		// exclusions.
		if (value == null) {
			value = VelteraEditorPlugin.EXCL_DEFAULTS;
		}
		if (value != null && value.length() > 0) {
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				excl.add(st.nextToken().substring(2));
			}
		}
		return new Set[] { Collections.unmodifiableSet(incl), Collections.unmodifiableSet(excl) };
	}

	/**
	 * The reader sees the contents shifted down by the four lines that preProcessSource puts in
	 * front.
	 */
	public static StringReader getReader(String editor, String contents, String sf, boolean vs, boolean checkMode) {
		StringBuilder buffer = new StringBuilder();

		preProcessSource(buffer, contents);
		return new StringReader(buffer.toString());
	}

	/**
	 * Wraps the contents in a minimal program so a fragment can be parsed on its own: four lines
	 * go before it and three after. The return value is 4, the count of lines put in front, so
	 * buffer line 5 is line 1 of contents. Each wrapper switches to fixed format, and ">>SOURCE
	 * FORMAT PREVIOUS" restores the active format, so the contents keep their own format.
	 */
	public static int preProcessSource(StringBuilder buffer, String contents) {
		int prependLines = 0;
		buffer.append("       >>SOURCE FORMAT FIXED").append(EOL);
		prependLines++;
		buffer.append("       program-id. c.").append(EOL);
		prependLines++;
		buffer.append("       working-storage section.").append(EOL);
		prependLines++;
		buffer.append("       >>SOURCE FORMAT PREVIOUS").append(EOL);
		prependLines++;
		buffer.append(contents).append(EOL);
		buffer.append("       >>SOURCE FORMAT FIXED").append(EOL);
		buffer.append("       procedure division.").append(EOL);
		buffer.append("       >>SOURCE FORMAT PREVIOUS").append(EOL);
		return prependLines;
	}

	public static String getFileContents(String fileName) throws CoreException, IOException {
		return getFileContents(fileName, 0);
	}

	/**
	 * A bufferlen of zero or less means no limit. The charset comes from the workspace file when
	 * the path maps to one, else from the default encoding.
	 */
	public static String getFileContents(String fileName, int bufferlen) throws CoreException, IOException {
		if (bufferlen <= 0)
			bufferlen = Integer.MAX_VALUE;
		IFile file = getFileForLocation(fileName);
		InputStream is;
		String chset;
		if (file != null) {
			is = file.getContents();
			chset = getCharset(file);
		} else {
			is = new FileInputStream(fileName);
			chset = System.getProperty("file.encoding");
		}
		byte buff[] = new byte[is.available()];
		// len caps the result, e.g. 100 bytes available with bufferlen 40 decodes the first 40
		// bytes.
		int len = Math.min(buff.length, bufferlen);
		is.read(buff, 0, len);
		is.close();
		return new String(buff, 0, len, chset);
	}

	public static boolean isFileSystemOption(ICompiler compiler, String option) {
		return compiler.optionValueIsDirectory(option)
				|| compiler.optionValueIsPath(option)
				|| compiler.optionValueIsFile(option);
	}

	/**
	 * asyncExec returns at once, from any thread; a failure to open is only printed.
	 */
	public static void showView(final String viewId) {
		Display.getDefault().asyncExec(() ->
		{
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Uses the active page directly, so it must run on the UI thread. A console view with
	 * secondary id "velteraIOConsoleView" is opened only when no open console view already shows
	 * the plugin console.
	 */
	public static void showVelteRaConsole() {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewReference[] views = activePage.getViewReferences();
		boolean found = false;
		for (int i = 0; i < views.length && !found; i++) {
			if (views[i].getId().equals("org.eclipse.ui.console.ConsoleView")) {
				IConsoleView cv = (IConsoleView) views[i].getView(false);
				if (cv != null && cv.getConsole() == VelteraEditorPlugin.getDefault().getConsole()) {
					found = true;
				}
			}
		}
		if (!found) {
			try {
				activePage.showView("org.eclipse.ui.console.ConsoleView", "velteraIOConsoleView", IWorkbenchPage.VIEW_CREATE | IWorkbenchPage.VIEW_VISIBLE);
				ConsolePlugin.getDefault().getConsoleManager().showConsoleView(VelteraEditorPlugin.getDefault().getConsole());
			} catch (PartInitException ex) {// ignored
			}
		}
	}

	/**
	 * Falls back to the generic file icon when there is no default editor, no editor image or no
	 * usable extension, e.g. "name." or "name".
	 */
	public static Image getFileTreeItemImage(String fileName) {
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor(fileName);
		Image image = null;
		if (editorDescriptor != null) {
			ImageDescriptor idesc = editorDescriptor.getImageDescriptor();
			if (idesc != null) {
				int index = fileName.lastIndexOf('.');
				if (index >= 0 && index < fileName.length() - 1) {
					image = VelteraEditorPlugin.getDefault().getImageProvider().getEditorReferenceImage(idesc, fileName.substring(index + 1));
				}
			}
		}
		if (image == null) {
			image = VelteraEditorPlugin.getDefault().getImageProvider().getImage("/file_obj.gif");
		}
		return image;
	}

	/**
	 * Carries a change up to the root. An item becomes checked and grayed as soon as one child is
	 * grayed or differs from checked. Once grayed, every ancestor is checked and grayed too.
	 */
	public static void checkPath(TreeItem object, boolean checked, boolean grayed) {
		if (object == null) {
			return;
		}
		if (grayed == false) {
			TreeItem[] items = object.getItems();
			for (int i = 0; i < items.length; i++) {
				TreeItem currItem = items[i];
				if (currItem.getGrayed() || checked != currItem.getChecked()) {
					checked = grayed = true;
					break;
				}
			}
		} else {
			checked = true;
		}
		object.setChecked(checked);
		object.setGrayed(grayed);
		checkPath(object.getParentItem(), checked, grayed);
	}

	/**
	 * Items tagged "$$FIXED$$" keep their state, and so does their whole subtree.
	 */
	public static void checkItems(TreeItem parentItem, boolean state) {
		//skip the fixed items
		if (parentItem.getData("$$FIXED$$") == null) {
			parentItem.setGrayed(false);
			parentItem.setChecked(state);
			TreeItem[] items = parentItem.getItems();
			for (int i = 0; i < items.length; i++) {
				checkItems(items[i], state);
			}
		}
	}

	/**
	 * Matches one path segment per tree level by exact item text and follows only the first match.
	 * The last item is set with its subtree, then its ancestors are recomputed. A segment with no
	 * match leaves the tree unchanged.
	 */
	public static void setTreeSelection(TreeItem[] items, final IPath path, final boolean selection) {
		String segment0 = path.segment(0);
		for (int i = 0; i < items.length; i++) {
			TreeItem ti = items[i];
			if (ti.getData("$$FIXED$$") != null) {//skip the fixed items
				continue;
			}
			if (ti.getText().equals(segment0)) {
				if (path.segmentCount() > 1) {
					setTreeSelection(ti.getItems(), path.removeFirstSegments(1), selection);
				} else {
					ti.setChecked(selection);
					checkItems(ti, selection);
					checkPath(ti.getParentItem(), selection, false);
				}
				break;
			}
		}
	}

	/**
	 * Binding a ServerSocket proves the port was free at that moment only, since the socket is
	 * closed in finally before returning. With port 0 the system picks a port, and the loop
	 * retries until it gets one that is not in existing. With a fixed port, a clash with existing
	 * or a failed bind throws InternalErrorException instead of retrying. A null existing accepts
	 * the first port bound.
	 */
	public static int getFreePort(int[] existing, int port) {
		String errMsg = "port " + port + " already in use.";
		while (true) {
			ServerSocket server = null;
			try {
				server = new ServerSocket(port);
				int ret = server.getLocalPort();
				if (existing == null) {
					return ret;
				}
				// found stays true only while no entry equals ret, and the loop stops at the first
				// match.
				boolean found = true;
				for (int i = 0; i < existing.length && found; i++) {
					found &= existing[i] != ret;
				}
				if (found) {
					return ret;
				} else if (port > 0) {
					logError(errMsg);
					throw new InternalErrorException(errMsg);
				}
			} catch (IOException ex) {
				if (port > 0) {
					logError(errMsg);
					throw new InternalErrorException(errMsg);
				}
			} finally {
				if (server != null) {
					try {
						server.close();
					} catch (IOException ex) {// ignored
					}
				}
			}
		}
	}

	/**
	 * Any failure reading the workspace preference falls back to the system line separator.
	 */
	public static String getLineDelimiter() {
		try {
			return Platform.getPreferencesService().getRootNode().node("instance").node(Platform.PI_RUNTIME).get(Platform.PREF_LINE_SEPARATOR, EOL);
		} catch (Exception ex) {
			return EOL;
		}
	}

	public static IPcc inlineAnalyze(VelteraEditor editor, Reader reader, String resname,
			InvokeNotifier invokeNotifier, VerbNotifier verbNotifier) {
		String cblPath = "";
		if (editor.getProject() != null) {
			cblPath = getAbsoluteSourcePath(editor, getCurrentSettingMode(editor.getProject()));
		}
		IResource resource = editor.getFileEditorInput() != null ? editor.getFileEditorInput().getFile() : editor.getProject();
		ICompiler compiler = Factory.getCompiler(resource != null ? resource.getProject() : null);
		String[] opt = getSyntaxCheckingOptions(resource, null, cblPath, compiler);
		// The syntax options are framed by "-jj" in front and "xxx" at the end, e.g. 3 options
		// give 5 entries.
		String[] options = new String[opt.length + 2];
		options[0] = "-jj";
		options[options.length - 1] = "xxx";
		System.arraycopy(opt, 0, options, 1, opt.length);
		try {
			return pccAnalyze(resname, compiler.newOptionListForCodeAnalyzer(options),
					cblPath, compiler.newErrorsForCodeAnalyzer(), reader, editor.getProject(), invokeNotifier, verbNotifier, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Never returns null: a folder that cannot be listed gives an empty array. Sorting keeps the
	 * order stable.
	 */
	public static File[] listFiles(File folder, FileFilter fileFilter) {
		File[] files = folder.listFiles(fileFilter);
		if (files == null) {
			files = new File[0];
		}
		if (files.length > 1) {
			Arrays.sort(files);
		}
		return files;
	}

	public static Composite addPreferenceLink(Composite composite, final IWorkbenchPreferenceContainer container, String label, final String pagetId) {
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayout(new TableWrapLayout());
		FormText formText = new FormText(comp, SWT.NONE);
		TableWrapData td = new TableWrapData(128);
		td.colspan = 1;
		formText.setLayoutData(td);
		formText.setText(label, true, false);
		formText.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				container.openPage(pagetId, null);
			}
		});
		return comp;
	}

	public static void markNoVelteraRuntimeThread(IRuntime runtime) {
		if (!Thread.currentThread().getName().endsWith(" $$")) {
			runtime.markNoVelteraRuntimeThread();
		}
	}

	/**
	 * Returns null for anything that is neither IError nor String, including null.
	 */
	public static IError convertToErrorObj(Object compilerError, ICompiler compiler) {
		if (compilerError instanceof IError) {
			return (IError)compilerError;
		} else if (compilerError instanceof String) {
			return compiler.newError((String)compilerError);
		}
		return null;
	}

	public static String getJavaCmd() {
		return getJavaCmd(null, 0);
	}

	public static String getJavaCmd(IProject project) {
		return getJavaCmd(project, 0);
	}

	/**
	 * javaver > 0 requires the VM's first version number to be at least javaver, e.g. "17.0.2"
	 * gives 17. An unreadable version skips the check. Without a VM location it uses java.home,
	 * then plain "java".
	 */
	public static String getJavaCmd(IProject project, int javaver) {
		File dir = null;
		IVMInstall defaultVMInstall = getJavaVM(project);
		if (defaultVMInstall != null) {
			dir = defaultVMInstall.getInstallLocation();
			if (javaver > 0) {
				try {
					int current = Integer.parseInt(((IVMInstall2)defaultVMInstall).getJavaVersion().split("\\.")[0]);
					if (current < javaver) {
						return null;
					}
				} catch (Exception ex) {}
			}
		}
		if (dir == null) {
			String javaHome = System.getProperty("java.home", null);
			if (javaHome != null) {
				dir = new File(javaHome);
			}
		}
		if (dir != null) {
			return dir.getAbsolutePath() + "/bin/java";
		} else {
			return "java";
		}
	}

	/**
	 * An id of "Default", a missing id or an id matching no standard VM gives the workspace
	 * default VM.
	 */
	public static IVMInstall getJavaVM(IProject project) {
		IVMInstall defaultVM = JavaRuntime.getDefaultVMInstall();
		if (project != null) {
			String id = getPersistentProperty(project, "Default", "java_runtime_id");
			if (!"Default".equals(id)) {
				IVMInstallType vmInstallType = JavaRuntime.getVMInstallType("org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType");
				IVMInstall[] vmInstalls = vmInstallType.getVMInstalls();
				for (IVMInstall vm : vmInstalls) {
					if (vm.getId().equals(id)) {
						return vm;
					}
				}
			}
		}
		return defaultVM;
	}

	/**
	 * Returns the zero-based index of the first line that starts with a kind 10000 token whose
	 * word equals searchValue ignoring case, followed by a kind 10006 token. Returns -1 when no
	 * line matches. The shared static buffer is cleared for each line.
	 */
	public static int rawSearchParagraph(String searchValue, String inputText, ICompiler compiler) {
		ITokenList tkl = null;
		try {
			BufferedReader reader = new BufferedReader(new StringReader(inputText));
			int lineno = 0;
			String sval = searchValue.toUpperCase();
			String readLine = reader.readLine();
			while (readLine != null) {
				buffer.delete(0, buffer.length());
				tkl = compiler.tokenizer(buffer.append(readLine), '.', false);
				IToken token = tkl.getFirst();
				if (token != null && token.getToknum() == 10000) {
					if (token.getWord().toUpperCase().equals(sval)) {
						token = tkl.getNext();
						if (token != null && token.getToknum() == 10006) {
							return lineno;
						}
					}
				}
				readLine = reader.readLine();
				lineno++;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Lines without a paragraph declaration add nothing. A read error ends the scan without a
	 * report.
	 */
	public static void getProbableParagraphs(String text, Set<String> probableParagraphs, ICompiler compiler) {
		ITokenList tkl = null;
		try {
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String readLine = reader.readLine();
			while (readLine != null) {
				tkl = compiler.tokenizer(new StringBuffer(readLine), '.', true);
				String word = findParagraphDeclaration(tkl);
				if (word != null) {
					probableParagraphs.add(word);
				}
				readLine = reader.readLine();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * A line counts when, with kind 10016 tokens skipped, a kind 10009 token is directly followed
	 * by a kind 10006 token. The word of the 10009 token is returned.
	 */
	private static String findParagraphDeclaration(ITokenList tkl) {
		IToken token = null;
		//skip the leading tokens of kind 10016
		for (token = tkl.getFirstWithSep(); token != null && token.getToknum() == 10016; token = tkl.getNextWithSep());
		if (token != null && token.getToknum() == 10009) {
			String word = token.getWord();
			//skip the following tokens of kind 10016
			for (token = tkl.getNextWithSep(); token != null && token.getToknum() == 10016; token = tkl.getNextWithSep());
			if (token != null && token.getToknum() == 10006) {
				return word;
			}
		}
		return null;
	}

	/**
	 * An absolute name must be an existing readable non-directory, else null. For a relative name,
	 * the first segment selects the copy folder of that name, and the rest is looked up only in
	 * the first such folder. E.g. "copy/sub/a.cpy" looks for "sub/a.cpy" in folder "copy".
	 */
	public static File getCopyLocation(String copyName, IProject currentProject) throws FileNotFoundException, CoreException {
		File tmp = new File(copyName);
		if (tmp.isAbsolute()) {
			if (tmp.exists() && !tmp.isDirectory() && tmp.canRead()) {
				return new File(copyName);
			}
			return null;
		}

		IPath path = new Path(copyName);
		String segment0 = path.segment(0);
		path = path.removeFirstSegments(1);
		IContainer[] copyFolders = getCopyFolders(currentProject, getCurrentSettingMode(currentProject));
		for (int i = 0; i < copyFolders.length; i++) {
			IContainer container = copyFolders[i];
			if (container.getName().equals(segment0)) {
				IResource member = findMember(container, path);
				IPath copyLocation;
				if (member instanceof IFile && (copyLocation = member.getLocation()) != null) {
					return copyLocation.toFile();
				}
				break;
			}
		}
		return null;
	}

	/**
	 * ext is lowercased, so the set must hold lowercase entries; ext must not be null.
	 */
	public static boolean isValidImageExtension(String ext) {
		return imageExtensions.contains(ext.toLowerCase());
	}

	public static boolean isValidCopyFileExtension(String ext) {
		return copyFileExtensions.contains(ext.toLowerCase());
	}

	/**
	 * Keeps the text after the last dot, lowercased, e.g. "java.util.ArrayList" gives
	 * "j-arraylist".
	 */
	public static String getCobolClassName(String className) {
		if (className == null || className.length() == 0) {
			return "";
		}
		int index;
		if ((index = className.lastIndexOf('.')) >= 0) {
			className = className.substring(index + 1);
		}
		return "j-" + className.toLowerCase();
	}

	/**
	 * For an existing file, read-only is cleared first so modifyFile can write, and editors are
	 * notified only when it reports a change. For a new file, missing folders are created
	 * outermost first. readOnly is applied last, when attributes are known.
	 */
	public static IFile getFile(IContainer projectFolder, String outputFileName, boolean readOnly, String tarGenCode) {
		IResource member = null;
		member = findMember(projectFolder, new Path(outputFileName));
		IFile outputFile = null;
		ResourceAttributes resourceAttributes;
		if (member instanceof IFile) {
			outputFile = (IFile)member;
			//the previous file can be readonly.. so setReadOnly(false)
			resourceAttributes = outputFile.getResourceAttributes();
			if (resourceAttributes != null) {
				resourceAttributes.setReadOnly(false);
				try {
					outputFile.setResourceAttributes(resourceAttributes);
				} catch (CoreException ex) {// ignored
				}
				if (modifyFile((IFile)member, tarGenCode, false)) {
					notifyVelteraEditors(outputFile);
				}
			}
		} else {
			outputFile = projectFolder.getFile(new Path(outputFileName));
			Vector<IFolder> folders = new Vector<IFolder>();
			IContainer parent = outputFile.getParent();
			while (parent != null && !parent.equals(projectFolder)) {
				// Inserting at the front orders the chain from the outermost folder down.
				folders.add(0, (IFolder)parent);
				parent = parent.getParent();
			}
			for (IFolder folder : folders) {
				if (!folder.exists()) {
					createFolder(folder);
				}
			}
			createFile(outputFile, tarGenCode);
			resourceAttributes = outputFile.getResourceAttributes();
		}
		if (readOnly && resourceAttributes != null) {
			resourceAttributes.setReadOnly(true);
			try {
				outputFile.setResourceAttributes(resourceAttributes);
			} catch (CoreException ex) {// ignored
			}
		}
		return outputFile;
	}

	/**
	 * Open editors refresh when closed; with no editor open the file is refreshed at depth zero
	 * right away.
	 */
	private static void notifyVelteraEditors(IFile outputFile) {
		VelteraEditor[] editors = findVelteraEditorsForInput(outputFile);
		if (editors.length > 0) {
			for (int i = 0; i < editors.length; i++) {
				if (editors[i] != null) {
					editors[i].setNeedRefreshOnClose(true);
				}
			}
		} else {
			try {
				outputFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException ex) {// ignored
			}
		}
	}

}
