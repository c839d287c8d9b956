/*
 * Static helpers for an Eclipse editor plugin. pccAnalyze and pccRun drive the compiler: they
 * check the license, point System.out and System.err elsewhere, push values from the project's
 * properties file into runtime and JVM properties through setProperties, and undo all of it in
 * finally blocks through restoreProperties. The persistent-property and setting-mode methods store
 * compile and runtime option values in the project nature's setting lists, keyed by mode name,
 * with a separate list per file. The folder, path and library methods turn those option values
 * into workspace containers, absolute paths and class path entries. The file methods wrap
 * workspace changes in undoable operations and run them directly when the history cannot be used.
 * State shared across calls is the resourceListeners map, the settingModeListeners list, the
 * browser id counter and the static buffer used by rawSearchParagraph.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IClass;
import com.veltera.interfaces.compiler.ICobolMethod;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.ICompilerExtension3;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.interfaces.compiler.InvokeNotifier;
import com.veltera.interfaces.compiler.ReferencedPccNotifier;
import com.veltera.interfaces.compiler.VerbNotifier;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IDebuggerExtension2;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraNatureExt;
import com.veltera.plugins.editor.handlers.ChangeCurrentSettingModeHandler;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.util.operations.CreateFileOperation;
import com.veltera.plugins.editor.util.operations.CreateFolderOperation;
import com.veltera.plugins.editor.util.operations.CreateLinkFileOperation;
import com.veltera.plugins.editor.util.operations.DeleteFileOperation;
import com.veltera.plugins.editor.util.operations.DeleteFolderOperation;
import com.veltera.plugins.editor.util.operations.ModifyFileOperation;
import com.veltera.plugins.editor.util.operations.MoveFileOperation;
import com.veltera.plugins.editor.util.operations.WorkspaceOperation;
import com.veltera.plugins.editor.views.IVelteraNavigator;
import com.veltera.plugins.editor.wizards.AbstractImportWizard;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class PluginUtilities {
	/**
	 * Platform line separator, falling back to "\n"; preProcessSource uses it for its wrapper
	 * lines, and getLineDelimiter returns it when no workspace preference can be read.
	 */
	private static final String EOL = System.getProperty("line.separator", "\n");
	
	/**
	 * Joins source path entries in pccRun. It is always ";", whatever File.pathSeparator is on the
	 * host.
	 */
	public final static String pathSeparator = ";"; 

	/**
	 * Drops every byte written to it; pccAnalyze wraps it in a PrintStream so compiler output is
	 * silenced while analysis runs.
	 */
	public static final OutputStream dummyOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {}
	};

	/**
	 * Null-tolerant case-insensitive order: null sorts before any string and two nulls are equal,
	 * so (null, "a") gives -1 and ("A", "a") gives 0.
	 */
	public static final Comparator<String> ignoreCaseComparator = (o1, o2) -> {
		if (o1 != null) {
			if (o2 != null) {
				return o1.compareToIgnoreCase(o2);
			}
			return 1;
		} else {
			if (o2 != null) {
				return -1;
			} else {
				return 0;
			}
		}
	};
	
	/**
	 * Lower-case image extensions; isValidImageExtension lower-cases its argument first, so "PNG"
	 * also matches.
	 */
	private static final Set<String> imageExtensions = new HashSet<String>();
	static {
		imageExtensions.add("jpg");
		imageExtensions.add("jpeg");
		imageExtensions.add("bmp");
		imageExtensions.add("gif");
		imageExtensions.add("png");
	}
	
	/**
	 * Lower-case copy-file extensions, checked case-insensitively by isValidCopyFileExtension;
	 * COPY_FILE_FILTER_STRING lists the same four as a dialog filter.
	 */
	private static final Set<String> copyFileExtensions = new HashSet<String>();
	static {
		copyFileExtensions.add("cpy");
		copyFileExtensions.add("def");
		copyFileExtensions.add("wrk");
		copyFileExtensions.add("lks");
	}


	public static final String ICON_FILTER_STRING = "*.ico";
	public static final String IMAGE_FILTER_STRING = "*.jpg;*.jpeg;*.png;*.bmp;*.gif";
	public static final String COPY_FILE_FILTER_STRING = "*.cpy;*.def;*.wrk;*.lks";
	
	/**
	 * Set of fixed compiler options.
	 */
	public static final Set<String> FIXED_COMP_OPTS = new HashSet<String>();
	static {
		// The bundle value is split on whitespace, the StringTokenizer default, so a value "-a -b
		// -c" yields three entries and repeated names collapse in the set.
		StringTokenizer st = new StringTokenizer(IsresourceBundle.getString("veltera.reconciler.fixedopts"));
		while(st.hasMoreTokens()) {
			FIXED_COMP_OPTS.add(st.nextToken());
		}
	}

	/**
	 * The delimiters findVariableName uses when scanning forward from the offset.
	 */
	public static final String TAIL_DELIM_STRING = " =():\".,";
	/**
	 * The delimiters for the backward scan in findVariableName; unlike the tail set it has no ')'
	 * and no '.'.
	 */
	public static final String HEAD_DELIM_STRING = " =(:\",";

	public static final String DEFAULT_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
	
	/**
	 * Format codes equal the position in SOURCE_FORMAT_OPTIONS plus one, so getFormat returns 1
	 * for "-sa", 3 for "-sf" and 6 for "-sl"; 0 means no format option is set.
	 */
	public static final int UNKNOWN_FORMAT = 0;
	public static final int ANSI_FORMAT = 1;
	public static final int TERMINAL_FORMAT = 2;
	public static final int FREE_FORMAT = 3;
	public static final int MIXED_FORMAT = 4;
	public static final int VARIABLE_FORMAT = 5;
	public final static int LONG_LINE_FORMAT = 6;
	
	public static final String VELTERA_NATURE_ID = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";
	public static final String VELTERA_NATURE_EXT_ID = "com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt";
	
	public static final String LIBRARIES_PLUGIN_ID = "com.veltera.plugins.libraries";
	public static final String EDITOR_PLUGIN_ID = "com.veltera.plugins.editor.VelteraEditor";
	public static final String WEBDIRECTLAUNCHER_PLUGIN_ID = "com.veltera.plugins.webdirectlauncher";
	public static final String SCREENPAINTER_PLUGIN_ID = "com.veltera.plugins.screenpainter.VelteraScreenPainter";
	public static final String HTML_ANDROID_PLUGIN_ID = "com.veltera.plugins.HtmlAndroid";
	public static final String WOW_PLUGIN_ID = "com.veryant.wow.screendesigner";

	/**
	 * The order is significant: getFormat and getFormatOption(int) map the index i to the format
	 * code i + 1, and the seventh entry, "-xoldsmat", has no named constant.
	 */
	public static final String[] SOURCE_FORMAT_OPTIONS = new String[] {
		"-sa",
		"-st",
		"-sf",
		"-smat",
		"-sv",
		"-sl",
		"-xoldsmat"
	};
	
	public static final String VELTERA_NAVIGATOR_VIEW_ID = "com.veltera.plugins.editor.views.VelteraNavigator";
	public static final String VELTERA_STRUCTURAL_VIEW_ID = "com.veltera.plugins.screenpainter.views.VelteraStructuralView";
	public static final String VELTERA_FILE_VIEW_ID = "com.veltera.plugins.editor.views.VelteraFileView";
	public static final String VELTERA_DATA_VIEW_ID = "com.veltera.plugins.screenpainter.views.VelteraDataView";

	private static final String oneAlpha = "(.)*((\\p{Alpha})|[-])(.)*";
	private static final String domainIdentifier = "((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum})";
	/**
	 * A dot-separated list of labels, each either one alphanumeric character or alphanumerics at
	 * both ends with alphanumerics or hyphens between them; "a-b.c" matches, while "-a" and "a."
	 * do not.
	 */
	private static final String domainNameRule = "(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum}))((\\.)(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum})))*";

	/**
	 * One PropertyChangeSupport per resource. addPropertyChangeListener creates it on first use,
	 * it is removed when its last listener goes, and setPersistentProperty fires through it.
	 * Lookup is by the resource's equals.
	 */
	private static Map<IResource, PropertyChangeSupport> resourceListeners = new HashMap<IResource, PropertyChangeSupport>();
	/**
	 * Listeners notified by addSettingMode and removeSettingMode, in registration order.
	 */
	private static final List<SettingModeListener> settingModeListeners = new ArrayList<SettingModeListener>();

	/**
	 * Data key on tree items. An item with any value under this key is skipped, together with its
	 * subtree, by checkItems and setTreeSelection.
	 */
	public static final String FIXED_TREE_ITEM = "$$FIXED$$";

	/**
	 * Incremented on the UI thread for each browser that openBrowser opens, so every browser id is
	 * different.
	 */
	private static int browserIdProg;

	/**
	 * Lower-case extensions of files whose line delimiters createFile and modifyFile rewrite when
	 * postSave is set.
	 */
	public static final String[] TEXT_FILE_EXTENSIONS = new String[] {"cl2", "cbl", "cob", "cpy", "css", "def", "evt", "fd", "htm", "html",
		"java", "js", "jsp", "list", "lks", "mf", "mnu", "pco", "prc", "prd", "properties", "rpt", "scr", "sl",
		"txt", "xml", "xsd", "wrk", "wsdl"};

	/**
	 * Scratch buffer shared by every call to rawSearchParagraph; it is cleared before each line is
	 * tokenized.
	 */
	private static final StringBuffer buffer = new StringBuffer();

	private static final Set<String> TEXT_FILE_EXTENSIONS_SET = new HashSet<String>(Arrays.asList(TEXT_FILE_EXTENSIONS));

	/**
	 * Null when the plugin has no state location.
	 */
	public static File getStateLocation() {
		IPath loc = VelteraEditorPlugin.getDefault().getStateLocation();
		return loc != null ? loc.toFile() : null;
	}

	/**
	 * Rejects option combinations that would make the compiler write over the source itself: a
	 * source named *.err cannot be combined with "-eo=" or "-ef", and a source named *.list cannot
	 * be combined with "-lo=" or "-lf". The message names the conflicting option.
	 */
	private static void checkFilename(String filename, IOptionList options) throws InternalErrorException {
		if (filename.endsWith(".err")) {
			if (options.getOption("-eo=") != null || options.getOption("-ef") != null) {
				throw new InternalErrorException(filename + ": " + IsresourceBundle.getString("incomp_opt_msg") + " " + "-ef");
			}
		}
		if (filename.endsWith(".list")) {
			if (options.getOption("-lo=") != null || options.getOption("-lf") != null) {
				throw new InternalErrorException(filename + ": " + IsresourceBundle.getString("incomp_opt_msg") + " " + "-lf");
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the source-format option names.
	 */
	public static boolean isSourceFormat(String opt) {
		for (int i = 0; i < PluginUtilities.SOURCE_FORMAT_OPTIONS.length; ++i) {
			if (opt.equals(PluginUtilities.SOURCE_FORMAT_OPTIONS[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks for veltera.properties in the project's resources folder. Returns null when there is
	 * no resources folder, the file is missing, the file has no local location, or reading the
	 * project setting throws CoreException.
	 */
	public static String getPropertyFileLocation(IProject prj) {
		try {
			IContainer resources = PluginUtilities.getResourcesFolder(prj);
			if (resources == null) {
				return null;
			}
			IFile file = resources.getFile(new Path("veltera.properties"));
			IPath path;
			if (!file.exists() || (path = file.getLocation()) == null) {
				return null;
			}
			return path.toOSString();
		} catch (CoreException ex) {
			return null;
		}
	}

	/**
	 * Analysis runs in a fixed order: check the license, silence the standard streams, validate
	 * the file name, build a file finder when the caller gave none, reset counters and install the
	 * notifiers, load properties, and analyze only when no level-4 error has been recorded. The
	 * finally block undoes the streams, notifiers and properties in every case, including an
	 * exception.
	 */
	public static IPcc pccAnalyze(String filename, IOptionList options, String sourcePath, IErrors errors, Reader buffer, IProject prj, InvokeNotifier notifier, VerbNotifier verbNotifier, FileFinder fileFinder) {
		ICompiler c = Factory.getCompiler(prj);
		IRuntime r = Factory.getRuntime(prj);
		// A thread whose name ends in " $$" is left unmarked; any other calling thread is marked
		// on the runtime.
		markNoVelteraRuntimeThread(r);
		try {
			// A missing license becomes an InternalErrorException before any stream or property is
			// touched, so nothing needs undoing.
			LicenseController.licinfo(new String(getCompA()), null);
		} catch (MissingLicenseException ex) {
			throw new InternalErrorException("velteRa Compiler: " + ex.getMessage());
		}
		// The current streams are kept so the finally block can put them back even when analysis
		// throws.
		PrintStream curErr = System.err;
		PrintStream curOut = System.out;
		HashMap<String, String>[] maps = null;
		try {
			PrintStream dummyPrintStream = new PrintStream(PluginUtilities.dummyOutputStream);
			System.setOut(dummyPrintStream);
			System.setErr(dummyPrintStream);
			checkFilename(filename, options);
			// The finder searches the project using the given source path and the value of the
			// "-ce=" option. It is built only for a project when the caller passed no finder.
			if (prj != null && fileFinder == null) {
				fileFinder = new ProjectFileFinder(prj, sourcePath, options.getOption("-ce="));
			}
			c.resetAllCounters();
			c.setInvokeNotifier(notifier);
			c.setVerbNotifier(verbNotifier);
			String propLoc = null;
			if (prj != null) {
				propLoc = getPropertyFileLocation(prj);
			}
			// Null when neither a project properties file nor an extra file from the option list
			// exists; there is then nothing to restore.
			maps = setProperties(propLoc, filename, true, prj, c, r, null, options, errors, null);
			IPcc pcc = null;
			// setProperties reports bad options from the properties file at level 4; any error at
			// that level skips analysis and the method returns null.
			if (errors.getErrorCount(4) == 0) {
				pcc = c.analyze(filename, options, errors, buffer, fileFinder);
			}
			return pcc;
		} finally {
			// Streams are restored first. The notifiers are then cleared so the shared compiler
			// keeps no reference to this caller's callbacks.
			System.setOut(curOut);
			System.setErr(curErr);
			c.setInvokeNotifier(null);
			c.setVerbNotifier(null);
			if (maps != null) {
				restoreProperties(maps, r);
			}
		}
	}

	/**
	 * Returns {pcc, fileFinder}. The finder is null when there is no resource or the resource has
	 * no local location, and the pcc is null when level-4 errors stop the run. Program output goes
	 * to the plugin console while the run lasts.
	 */
	public static Object[] pccRun(String filename, String runPath, String propLoc, IOptionList options, IErrors errors, ReferencedPccNotifier notifier, String sourcePath, String runOptions, Reader reader, boolean waitTermination, IResource resource) throws InternalErrorException {
		IProject prj = null;
		if (resource != null) {
			prj = resource.getProject();
		}
		ICompiler c = Factory.getCompiler(prj);
		IRuntime r = Factory.getRuntime(prj);
		markNoVelteraRuntimeThread(r);
		try {
			LicenseController.licinfo(new String(getRtmA()), null);
		} catch (MissingLicenseException ex) {
			throw new InternalErrorException("velteRa Compiler: " + ex.getMessage());
		}
		PrintStream curErr = System.err;
		PrintStream curOut = System.out;
		IOConsole console = VelteraEditorPlugin.getDefault().getConsole();
		// A new console stream for this run, closed in the outer finally once the previous streams
		// are back.
		PrintStream outErr = new PrintStream(console.newOutputStream());
		System.setOut(outErr);
		System.setErr(outErr);
		try {
			// A non-empty run path is made to end with the separator, so "/out" becomes "/out/" on
			// Unix; an empty or null path is left alone.
			if (runPath != null && runPath.length() > 0) {
				if (!runPath.endsWith(File.separator)) {
					runPath += File.separator;
				}
			}
			checkFilename(filename, options);
			ProjectFileFinder fileFinder = null;
			IPath loc;
			// The directory holding the resource is appended as the last source entry, joined with
			// ";": a source path "copy" and a file at /w/p/src/a.cbl give "copy;/w/p/src".
			if (resource != null && (loc = resource.getLocation()) != null) {
				if (sourcePath == null) {
					sourcePath = "";
				}
				if (sourcePath.length() > 0) {
					sourcePath += PluginUtilities.pathSeparator;
				}
				sourcePath += loc.toFile().getParent();
				fileFinder = new ProjectFileFinder(resource.getProject(), sourcePath, options.getOption("-ce="));
			}
			c.resetAllCounters();
			// Only compilers implementing ICompilerExtension3 accept the referenced-pcc notifier;
			// the outer finally clears it again under the same check.
			if (c instanceof ICompilerExtension3) {
				((ICompilerExtension3)c).setReferencedPccNotifier(notifier);
			}
			// One-element array used as an out-parameter: setProperties sets it when it starts a
			// debug listener, so the finally here knows to stop it.
			boolean[] listenerStarted = new boolean[1];
			IDebugger d = Factory.getDebugger(prj);
			HashMap<String, String>[] maps = setProperties(propLoc, filename, false, prj, c, r, d, options, errors, listenerStarted);
			IPcc pcc = null;
			try {
				if (errors.getErrorCount(4) == 0) {
					try {
						// When run throws, the compiler may still hand back a pcc carried by the
						// exception; IllegalArgumentException from getPcc means it carries none,
						// and the original exception is wrapped and rethrown.
						pcc = c.run(filename, runPath, options, runOptions, errors, reader, waitTermination, fileFinder);
					} catch (Exception ex) {
						try {
							pcc = c.getPcc(ex);
						} catch (IllegalArgumentException ex1) {
							throw new InternalErrorException(ex);
						}
					}
				}
			} finally {
				if (maps != null) {
					// setProperties starts a listener only on the path that returns non-null maps,
					// so checking the flag inside this block covers every started listener.
					if (listenerStarted[0]) {
						((IDebuggerExtension2)d).stopListener(true);
					}
					restoreProperties(maps, r);
				}
			}
			return new Object[] {pcc, fileFinder};
		} finally {
			if (c instanceof ICompilerExtension3) {
				((ICompilerExtension3)c).setReferencedPccNotifier(null);
			}
			System.setOut(curOut);
			System.setErr(curErr);
			outErr.close();
		}
	}

	/**
	 * Loads the properties files and applies them. Entries prefixed "veltera." go to the runtime,
	 * the compiler-options entry goes into the option list, and every other key becomes a JVM
	 * System property. Returns {previous runtime values, previous System values}, where a null
	 * value means the key was unset; restoreProperties needs this pair. Returns null when there is
	 * no file to read.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, String>[] setProperties(String propLoc, String filename, boolean forCodeAnalysis, IProject prj, ICompiler c, IRuntime r, IDebugger d, IOptionList options, IErrors errors, boolean[] listenerStarted) {
		String extFile = null;
		String extFile1 = null;
		// Only an IOptionListForCodeAnalyzer carries the extra files; with any other option list,
		// only the project file is used.
		if (options instanceof IOptionListForCodeAnalyzer) {
			IOptionListForCodeAnalyzer optionC = (IOptionListForCodeAnalyzer)options;
			extFile = optionC.getOptionC();
			extFile1 = optionC.getOptionCONLY();
		}
		String[] files = null;
		// The CONLY file replaces all other sources. Otherwise the project veltera.properties is
		// loaded first and the extra file second, so its keys override the project ones through
		// putAll.
		if (extFile1 != null) {
			files = new String[] {extFile1};
		} else if (propLoc != null) {
			if (extFile != null) {
				files = new String[] {propLoc, extFile};
			} else {
				files = new String[] {propLoc};
			}
		} else if (extFile != null) {
			files = new String[] {extFile};
		}
		if (files != null) {
			Properties p = new Properties();
			@SuppressWarnings("rawtypes")
			HashMap[] maps = new HashMap[] {new HashMap<String, String>(), new HashMap<String, String>()};
			// A file that cannot be read is skipped and the rest are still merged. ConfigLoader
			// also pulls in the files named by "veltera.conf.copy" entries.
			for (String file : files) {
				try {
					p.putAll(new ConfigLoader(file));
				} catch (IOException ex) {
					// ignore
				}
			}
			// file.encoding is switched to the project charset for the call and its old value
			// saved. When the two are equal, oldEnc becomes null, which the property loop below
			// takes to mean that no switch happened.
			String oldEnc = System.getProperty("file.encoding");
			String fileEnc = getCharset(prj);
			if (!fileEnc.equals(oldEnc)) {
				maps[1].put("file.encoding", oldEnc);
				System.setProperty("file.encoding", fileEnc);
			} else {
				oldEnc = null;
			}
			IDebugger d1;
			// A debug listener is started only for runs, never for analysis, and only when the
			// project's debugger implements IDebuggerExtension2.
			if (!forCodeAnalysis && (d1 = Factory.getDebugger(prj)) instanceof IDebuggerExtension2) {
				IDebuggerExtension2 d2 = (IDebuggerExtension2)d1;
				String debugPropKey;
				// Runtimes reporting version 2023 or later read the debug level from
				// "veltera.compiler.rundebug"; older or unknown runtimes read "veltera.rundebug".
				if (r instanceof IRuntimeExtension && ((IRuntimeExtension)r).getVersionNumber() >= 2023) {
					debugPropKey = "veltera.compiler.rundebug";
				} else {
					debugPropKey = "veltera.rundebug";
				}
				int debugLevel = 0;
				try {
					// A missing or non-numeric level stays 0, and no listener is started.
					debugLevel = Integer.parseInt(p.getProperty(debugPropKey, "0"));
				} catch (Exception ex) {} 
				if (debugLevel > 0) {
					int bindPort = 9999;
					try {
						// The port defaults to 9999, and a value that does not parse also leaves
						// 9999.
						bindPort = Integer.parseInt(p.getProperty("veltera.debug.port", "9999"));
					} catch (Exception ex) {} 
					// The run-specific redirect key wins over the general one, which defaults to
					// "true"; isTrue looks only at the first character, so "yes" and "1" also
					// enable it.
					boolean redirectStreams = isTrue(p.getProperty("veltera.rundebug.redirect_streams",
							p.getProperty("veltera.redirect_streams", "true")));
					boolean waitForClient = isTrue(p.getProperty("veltera.rundebug.auto_pause", "false"));
					// The debug keys are removed so the loop below does not copy them into runtime
					// properties.
					p.remove("veltera.rundebug");
					p.remove(debugPropKey);
					p.remove("veltera.debug.port");
					p.remove("veltera.rundebug.redirect_streams");
					p.remove("veltera.redirect_streams");
					p.remove("veltera.rundebug.auto_pause");
					// The auto-pause flag is passed as 1 or 0. The array element is set right
					// after, and pccRun stops the listener in its finally block.
					d2.startListener(debugLevel, bindPort, redirectStreams, true, waitForClient ? 1 : 0);
					listenerStarted[0] = true;
				}
			}
			String prop;
			Enumeration<String> e = (Enumeration<String>)p.propertyNames();
			while(e.hasMoreElements()) {
				prop = e.nextElement();
				// The compiler splits the option string. Each option's key is its text up to and
				// including '=', so "-sp=copy" is keyed "-sp=", while "-jj" keeps its whole text.
				if (prop.equals("veltera.compiler.options")) {
					Enumeration<String> e1 = c.getCompilerOptionsStringTokenizer(p.getProperty(prop));
					List<String> opts = new ArrayList<String>();
					String part, str;
					int idx;
					while(e1.hasMoreElements()) {
						part = str = e1.nextElement();
						if ((idx = str.indexOf((int)'=')) >= 0) {
							str = str.substring(0, idx + 1);
						}
						// "-od=" is always dropped. During analysis only options in
						// FIXED_COMP_OPTS are kept; during a run all the others are kept too.
						if (!"-od=".equalsIgnoreCase(str) && (!forCodeAnalysis || PluginUtilities.FIXED_COMP_OPTS.contains(str))) {
							if (prj != null && isFileSystemOption(c, str)) {
								// Path-like option values are made absolute against the project:
								// with the project at /w/p, "-sp=copy" becomes "-sp=/w/p/copy".
								part = str + PluginUtilities.buildAbsoluteSourcePathList(part.substring(idx + 1), prj);
							}
							opts.add(part);
						}
					}
					options.addOptions(opts.toArray(new String[opts.size()]), true);
					// a listing option conflicts with a source file named *.list
					if (options.getOption("-lo=") == null) {
						// The chained assignments leave str naming the first option present among
						// "-lf", "-ld" and "-lfo", and the error message uses that name.
						str = "-lf";
						if (options.getOption(str) != null || options.getOption(str = "-ld") != null || options.getOption(str =  "-lfo") != null) {
							if (filename != null) {
								if (filename.endsWith(".list")) {
									// Reported at level 4, which the callers check before
									// compiling, so this conflict prevents the compile.
									errors.print(116, 4, c.newToken(0, str, 1, 0, filename), str);
								}
							}
						}
					}
					// Validates the merged option list; each problem is reported at level 4
					// against the file name.
					options.checkOptions();
					if (options.hasErrors()) {
						errors.print(116, 4, c.newToken(0, options.getErrors(), 1, 0, filename), options.getErrors());
					}
				} else if (!forCodeAnalysis && (prop.equals("veltera.compiler.easydb.output") || prop.equals("veltera.compiler.easydb.sql.output"))) {
					maps[0].put(prop, r.getProperty(prop, null));
					String outFilename = p.getProperty(prop);
					if(!new File(outFilename).isAbsolute()){
						String path = new File(filename).getParent();
						String pathStr = path == null ? "" : path + File.separator;
						outFilename = pathStr + outFilename;
					}
					r.setProperty(prop, outFilename);
				} else if (prop.startsWith("veltera.")) {
					// Trace level and log file are never copied. During analysis the two easydb
					// switches are also kept out; every other "veltera." key overrides the runtime
					// value, whose old value is saved.
					if (!prop.equals("veltera.tracelevel") && !prop.equals("veltera.logfile") && !(forCodeAnalysis && (prop.equals("veltera.compiler.easydb") || prop.equals("veltera.compiler.easydb.sql")))) {
						maps[0].put(prop, r.getProperty(prop, null));
						r.setProperty(prop, p.getProperty(prop));						
					}
				} else {
					// When file.encoding was already switched above, its original value is already
					// in the map and must not be overwritten with the project charset.
					if (oldEnc == null || !prop.equals("file.encoding")) {
						maps[1].put(prop, System.getProperty(prop));
					}
					// Every key not starting with "veltera." becomes a JVM-wide System property
					// until restoreProperties runs.
					System.setProperty(prop, p.getProperty(prop));
				}		
			}
			return maps;
		}
		return null;
	}

	/**
	 * Undoes setProperties: a saved null means the key did not exist before and is removed; any
	 * other value is set back. Runtime properties are restored before System properties.
	 */
	private static void restoreProperties(HashMap<String, String>[] maps, IRuntime r) {
		String value;
		for (String prop : maps[0].keySet()) {
			if ((value = maps[0].get(prop)) != null) {
				r.setProperty(prop, value);
			} else {
				r.unsetProperty(prop);
			}
		}
		for (String prop : maps[1].keySet()) {
			if ((value = maps[1].get(prop)) != null) {
				System.setProperty(prop, value);
			} else {
				System.clearProperty(prop);
			}
		}
	}

	/**
	 * Each element must be a String[] of at least three entries {name, number, text}. Any
	 * malformed element, such as a wrong type, a short array or a non-numeric second entry, makes
	 * the whole result an empty array.
	 */
	public static CopyFileName[] getCopyFileNames(Vector v) {
		try {
			CopyFileName[] copyFileNames = new CopyFileName[v.size()];
			for (int i = 0, sz = v.size(); i < sz; i++) {
				String[] copyData = (String[]) v.elementAt(i);
				copyFileNames[i] = new CopyFileName(copyData[0], Integer.parseInt(copyData[1]), copyData[2]);
			}
			return copyFileNames;
		} catch (Exception ex) { 
			return new CopyFileName[0]; 
		}
	}

	/**
	 * Resolves the bundle root to a local file URL. On Windows the path looks like "/C:/dir/", so
	 * its first character is removed to give "C:/dir/". Null when the bundle is not installed.
	 */
	public static String getPluginInstallLocation(String bid) throws IOException, URISyntaxException {
		Bundle bundle = Platform.getBundle(bid);
		if (bundle == null) {
			return null;
		}
		String path = FileLocator.toFileURL(bundle.getEntry("/")).getPath();
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			return path.substring(1);
		}
		return path;
	}
	
	public static Bundle getVelteraNativeLibraryPlugin() {
		// The bundle id joins window system, OS and architecture, for example
		// "com.veltera.plugins.libraries.win32.win32.x86_64".
		return Platform.getBundle("com.veltera.plugins.libraries." + Platform.getWS() + "." + Platform.getOS() + "." + Platform.getOSArch());
	}
	
	/**
	 * Same resolution as getPluginInstallLocation but for the platform-specific native library
	 * bundle; returns "" when the bundle is absent or resolution fails, and logs failures.
	 */
	public static String getEmbeddedVelteraNativeLibraryPath() {
		try {
			Bundle bundle = getVelteraNativeLibraryPlugin();
			if (bundle == null) {
				return "";
			}
			String path = FileLocator.toFileURL(bundle.getEntry("/")).getPath();
			if (Platform.getOS().equals(Platform.OS_WIN32)) {
				path = path.substring(1);
			}
			return path;
		} catch (Exception ex) {
			PluginUtilities.log(ex);
			return "";
		}
	}

	/**
	 * The embedded marker selects the bundled native libraries. An installed directory uses its
	 * "bin" folder on Windows and "native/lib" elsewhere.
	 */
	public static String getVelteraNativeLibraryPath(IProject prj) {
		String velteraDir = getVelteraInstallationDirectory(prj);
		if ("Embedded velteRa".equals(velteraDir)) {
			return getEmbeddedVelteraNativeLibraryPath();
		}
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			return velteraDir + "/bin";
		}
		return velteraDir + "/native/lib";
	}
	
	/**
	 * Collects every jar in the libraries bundle's "libs" folder except isinterface.jar and
	 * isdocking.jar. The list stays empty when the bundle is missing, and any exception, including
	 * one from listFiles returning null, is logged.
	 */
	public static List<File> getEmbeddedVelteraLibraryFiles() {
		List<File> files = new ArrayList<File>();
		try {
			String basePath = PluginUtilities.getPluginInstallLocation(PluginUtilities.LIBRARIES_PLUGIN_ID);
			if (basePath == null) {
				return files;
			}
			File baseDir = new File(basePath);
			File libDir = new File(baseDir.getAbsolutePath() + File.separator + "libs");
			FilenameFilter filter = (dir, name) -> {
				if (name.endsWith(".jar")) {
					return !"isinterface.jar".equals(name) && !"isdocking.jar".equals(name);
				}
				return false;
			};
			for (File f : libDir.listFiles(filter)) {
				files.add(f);
			}
		} catch (Exception ex) {
			PluginUtilities.log(ex);
		}
		return files;
	}

	/**
	 * Class path string made of the embedded config folder followed by each jar, joined with
	 * File.pathSeparator.
	 */
	public static String getEmbeddedVelteraLibraryPath() {
		List<File> files = getEmbeddedVelteraLibraryFiles();
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	/**
	 * Same jars as URLs; a file whose URL cannot be formed is left out.
	 */
	public static List<URL> getEmbeddedVelteraLibraryURLs() {
		List<File> files = getEmbeddedVelteraLibraryFiles();
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	


	/**
	 * The preference value is ";"-separated. Its first element is the default index, and each
	 * later element is "label,directory". The project property, when set, replaces the default
	 * index. Index n selects element n + 1, so "1;a,x;b,/opt/v" with n = 1 gives "/opt/v". Index 0
	 * or an index past the end gives the embedded marker string.
	 */
	public static String getVelteraInstallationDirectory(IProject project) {
		String s = null;
		if (project != null) {
			s = PluginUtilities.getPersistentProperty(project, "Default", "veltera.prjinstallediscobol"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String installed = VelteraEditorPlugin.getStringFromStore("veltera.installediscobol"); //$NON-NLS-1$
		String[] v = installed.split("\\;"); //$NON-NLS-1$
		int n = 0;
		if (s != null) {
			n = Integer.parseInt(s);
		} else {
			n = Integer.parseInt(v[0]);
		}
		if (n != 0 && n + 1 < v.length) {
			s = v[n + 1].split("\\,")[1]; //$NON-NLS-1$
		} else {
			s = "Embedded velteRa"; //$NON-NLS-1$
		}
		return s;
	}
	
	public static List<File> getVelteraLibraryFiles(IProject project, boolean wd2, boolean j2ee) {
		return getVelteraLibraryFiles((Object)project, wd2, j2ee);
	}
	
	/**
	 * A RemoteServer is asked for its library paths; on failure the stack trace is printed and the
	 * files gathered so far are returned. Any other object is cast to IProject.
	 */
	public static List<File> getVelteraLibraryFiles(Object o, boolean wd2, boolean j2ee) {
		if (o instanceof RemoteServer) {
			List<File> files = new ArrayList<>();
			try {
				for (String s : ((RemoteServer)o).getClient().getVelteraLibraryFiles()) {
					files.add(new File(s));					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return files;
		} else {
			IProject project = (IProject)o;
			String velteraDir = getVelteraInstallationDirectory(project);
			String wd2Dir = wd2 ? getWd2Directory(project) : null;
			return getVelteraLibraryFiles(velteraDir, wd2Dir, j2ee);
		}
	}

	/**
	 * The web runtime folder depends on the runtime version: 2021 or later uses "webdirect", 2020
	 * uses "eis/webdirect", and older or unknown versions (0) use "eis/wd2".
	 */
	public static String getWd2Directory(IProject project) {
		String wd2Dir;
		IRuntime runtime = Factory.getRuntime(project);
		int version = 0;
		if (runtime instanceof IRuntimeExtension) {
			version = ((IRuntimeExtension)runtime).getVersionNumber();
		}
		if (version >= 2021) {
			wd2Dir = "webdirect";
		} else if (version >= 2020) {
			wd2Dir = "eis" + File.separator + "webdirect";
		} else {
			wd2Dir = "eis" + File.separator + "wd2";
		}
		return wd2Dir;
	}
	
	/**
	 * For an installed directory, jars come from "/lib", or "/<wd2Dir>/lib" when a web folder is
	 * given. j2ee adds "/jee" but falls back to the base folder when that does not exist:
	 * "/opt/v/webdirect/lib/jee" falls back to "/opt/v/webdirect/lib". Jars whose names start with
	 * "wow" are skipped.
	 */
	public static List<File> getVelteraLibraryFiles(String velteraDir, String wd2Dir, boolean j2ee) {
		List<File> files = new ArrayList<>();
		if (wd2Dir != null) {
			// Separators are normalised to '/', so "eis\\wd2" on Windows becomes "eis/wd2" in the
			// built path.
			wd2Dir = wd2Dir.replace(File.separatorChar, '/');
		}
		// This literal must match the marker returned by getVelteraInstallationDirectory; any
		// other value is treated as a directory.
		if ("Embedded velteRa".equals(velteraDir)) {
			if (wd2Dir != null) {
				files = getEmbeddedWD2LibraryFiles(false, j2ee);
			} else {
				files = getEmbeddedVelteraLibraryFiles();
			}
		} else {
			String sub = wd2Dir != null ? "/" + wd2Dir + "/lib" : "/lib";
			if (j2ee) {
				sub += "/jee";
			}
			File file = new File(velteraDir + sub);
			if (j2ee && !file.exists()) {
				sub = sub.substring(0, sub.length() - "/jee".length());
				file = new File(velteraDir + sub);
			}
			if (file.exists() && file.isDirectory()) {
				for (File f : file.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("wow"))) {
					files.add(f);
				}
			}
			if (wd2Dir != null) {
				// Web builds also take the servlet-api jars shipped under the installation's
				// sample/eis/files folder.
				File sampleFile = new File(velteraDir + "/sample/eis/files");
				if (sampleFile.exists() && sampleFile.isDirectory()) {
					for (File f : sampleFile.listFiles((dir, name) -> 
						name.startsWith("servlet-api") && name.endsWith(".jar"))) {
						files.add(f);
					}
				}
			}
		}		
		return files;
	}

	public static String getVelteraLibraryPath(IProject project) {
		List<File> files = getVelteraLibraryFiles(project, false, false);
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getVelteraLibraryURLs(IProject project) {
		List<File> files = getVelteraLibraryFiles(project, false, false);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	/**
	 * Web-runtime library list: installed or embedded jars first, then, when embedded is set, the
	 * launcher bundle's "bin" folder and its "libs" jars.
	 */
	private static List<File> getWD2LibraryFiles(IProject project, boolean embedded,
			boolean j2ee) {
		List<File> files = getVelteraLibraryFiles(project, true, j2ee);
		if (embedded) {
			try {
				String embeddedVelteraLocation = PluginUtilities.getPluginInstallLocation(
						"com.veltera.plugins.webdirectlauncher"); //$NON-NLS-1$
				if (embeddedVelteraLocation != null) {
					File base = new File(embeddedVelteraLocation);
					files.add(new File(base.getAbsolutePath() + File.separator + "bin"));
					String name = base.getAbsolutePath() + File.separator + "libs";
					File dir = new File(name);
					for (File f : dir.listFiles((d, n) -> n.endsWith(".jar"))) {
						files.add(f);
					}
				}
			} catch (Exception e) {
				PluginUtilities.log(e);
			}
		}
		return files;
	}
	
		
	public static String getWD2LibraryPath(IProject project, boolean embedded, boolean j2ee) {
		List<File> files = getWD2LibraryFiles(project, embedded, j2ee);
		StringBuilder sb = new StringBuilder();
		sb.append(getEmbeddedVelteraConfigPath());
		for (File file : files) {
			sb.append(File.pathSeparator);
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getWD2LibraryURLs(IProject project, boolean embedded, boolean j2ee) {
		List<File> files = getWD2LibraryFiles(project, embedded, j2ee);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	/**
	 * Lists the jars of the launcher bundle's "libs/zk" folder, or "libs/zk/jee" when j2ee is set
	 * and that folder exists. addbin puts the "bin" folder first and adds the jars of "libs".
	 * Returns an empty list when the bundle is absent, and logs failures.
	 */
	public static List<File> getEmbeddedWD2LibraryFiles(boolean addbin, boolean j2ee) {
		List<File> files = new ArrayList<>();
		try {
			String embeddedVelteraLocation = PluginUtilities.getPluginInstallLocation(
					"com.veltera.plugins.webdirectlauncher"); //$NON-NLS-1$
			if (embeddedVelteraLocation == null) {
				return files;
			}
			File base = new File(embeddedVelteraLocation);
			List<String> names = new ArrayList<>();
			String name = base.getAbsolutePath() + File.separator + "libs" + File.separator + "zk";
			if (j2ee) {
				String zk = name + File.separator + "jee";
				if (new File(zk).isDirectory()) {
					name = zk;
				}
			}
			names.add(name);
			if (addbin) {
				files.add(new File(base.getAbsolutePath() + File.separator + "bin"));
				names.add(base.getAbsolutePath() + File.separator + "libs");
			}
			for (String s : names) {
				File dir = new File(s);
				for (File f : dir.listFiles((d, n) -> n.endsWith(".jar"))) {
					files.add(f);
				}
			}
		} catch (Exception e) {
			PluginUtilities.log(e);
		}
		return files;
	}
	
	public static String getEmbeddedWD2LibraryPath(boolean j2ee) {
		return getEmbeddedWD2LibraryPath(false, j2ee);
	}

	/**
	 * Unlike the other path builders, this one starts with no config folder; the first entry is
	 * written with no leading separator.
	 */
	public static String getEmbeddedWD2LibraryPath(boolean addbin, boolean j2ee) {
		List<File> files = getEmbeddedWD2LibraryFiles(addbin, j2ee);
		StringBuilder sb = new StringBuilder();
		for (File file : files) {
			if (sb.length() > 0) {
				sb.append(File.pathSeparator);
			}
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	public static List<URL> getEmbeddedWD2LibraryURLs(boolean j2ee) {
		List<File> files = getEmbeddedWD2LibraryFiles(false, j2ee);
		List<URL> l = new ArrayList<>();
		for (File file : files) {
			try {
				l.add(file.toURI().toURL());
			} catch (MalformedURLException e) {
			}
		}
		return l;
	}
	
	/**
	 * The libraries bundle root with "/config" appended; "" when resolving it throws.
	 */
	public static String getEmbeddedVelteraConfigPath() {
		try {
			return getPluginInstallLocation("com.veltera.plugins.libraries") + "/config"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			PluginUtilities.log(e);
		}
		return ""; //$NON-NLS-1$
	}

    public static void openBrowser(final String urlStr) {
    	openBrowser(urlStr, IWorkbenchBrowserSupport.AS_EDITOR);
    }
    	
    /**
     * Runs later on the UI thread. Each browser gets an id ending in the incremented counter, so
     * every call opens its own browser. Errors are printed, and nothing opens when the workbench
     * offers no browser support.
     */
    public static void openBrowser(final String urlStr, int type) {
 		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
				if (browserSupport != null) {
					try {
						IWebBrowser browser = browserSupport.createBrowser(type, 
								"com.veltera.plugins.editor.VelteraEditor.webBrowser_"
								+ (++browserIdProg),
								urlStr, urlStr);
						browser.openURL(new URL(urlStr));
					} catch (PartInitException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    /**
     * The PropertyChangeSupport is created with the resource as its source, so events fired for
     * the resource carry it as their source.
     */
    public static void addPropertyChangeListener(IResource resource, PropertyChangeListener listener) {
    	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support == null) {
    		resourceListeners.put(resource, support = new PropertyChangeSupport(resource));
    	}
    	support.addPropertyChangeListener(listener);
    }
    
    /**
     * Removes every listener for the resource and drops its entry from the map.
     */
    public static void removePropertyChangeListener(IResource resource) {
     	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support != null) {
    		PropertyChangeListener[] listeners = support.getPropertyChangeListeners();
    		for (int i = 0; i < listeners.length; i++) {
    			support.removePropertyChangeListener(listeners[i]);
    		}
    		resourceListeners.remove(resource);
    	}
    }

    /**
     * When the last listener goes, the entry is removed, so the map holds only resources that
     * still have listeners.
     */
    public static void removePropertyChangeListener(IResource resource, PropertyChangeListener listener) {
     	PropertyChangeSupport support = resourceListeners.get(resource);
    	if (support != null) {	
			support.removePropertyChangeListener(listener);
			if (support.getPropertyChangeListeners().length == 0) {
				resourceListeners.remove(resource);
			}
    	}
    }
   
    /**
     * The project must be non-null, open and carry the base nature; otherwise
     * InternalErrorException. The extended nature is returned through the IProject.getNature
     * lookup, and a CoreException is logged and wrapped.
     */
    private static VelteraNatureExt checkNature(IProject project) throws InternalErrorException {
		try {
			if (project == null || !project.isOpen() || 
					project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) { //$NON-NLS-1$
				throw new InternalErrorException();
			}
			return (VelteraNatureExt)project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt"); //$NON-NLS-1$
		} catch (CoreException e) {
			PluginUtilities.log(e);
			throw new InternalErrorException(e);
		}
    }

    /**
     * File settings are keyed by the file's portable full path, such as "/proj/source/a.cbl". A
     * project without the nature is ignored.
     */
    public static void removePersistentProperties(IFile file) {
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(file.getProject());
		} catch (InternalErrorException e) {
			return;
		}
		String resource = file.getFullPath().toPortableString();
		ProjectSettingList projectSettings = extendedNature.getProjectSettings();
		projectSettings.removeFileSettingList(resource);
    }
    
    /**
     * Works only between two files of the same project. Every compile and runtime mode of the
     * source is copied onto the target, creating the target list and modes as needed; target modes
     * the source lacks are left as they are.
     */
    public static void copyPersistentProperties(IResource source, IResource target) {
    	if ((source.getProject() != target.getProject()) || 
    			source.getType() != IResource.FILE || target.getType() != IResource.FILE) {
    		return;
    	}
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(source.getProject());
		} catch (InternalErrorException e) {
			return;
		}
		
		String resource = source.getFullPath().toPortableString();
		SettingList fileSettings1 = extendedNature.getProjectSettings().getFileSettingList(resource);
		if (fileSettings1 == null) {
			return;
		}
		resource = target.getFullPath().toPortableString();
		SettingList fileSettings2 = extendedNature.getProjectSettings().getFileSettingList(resource);
		if (fileSettings2 == null) {
			fileSettings2 = new SettingList(resource);
			extendedNature.getProjectSettings().putFileSettingList(fileSettings2);
		}
		@SuppressWarnings("unchecked")
		Map<String, SettingMode>[] maps = new Map[] { 
				fileSettings1.getModes(), fileSettings1.getRuntimeModes()
		};
		// rts[m] tells addMode and getMode which side maps[m] holds: index 0 is compile modes,
		// index 1 runtime modes.
		boolean[] rts = new boolean[] { false, true };
		for (int m = 0; m < maps.length; m++) {
			for (Iterator<String> iterator = maps[m].keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				SettingMode settingMode = maps[m].get(key);
				SettingMode copyMode = fileSettings2.getMode(key, rts[m]);
				if (copyMode == null) {
					copyMode = new SettingMode(key); 
					fileSettings2.addMode(copyMode, rts[m]);
				}
				copyMode.setProperties(settingMode.getProperties());
			}
		}
    }

	public static void setPersistentProperty(IResource resource, String mode,
    		String propertyName, String propertyValue) {
		setPersistentProperty(resource, mode, false, propertyName, propertyValue);
    }
    
    public static void setPersistentProperty(IResource resource, String mode, boolean runtime,
    		String propertyName, String propertyValue) {
		setPersistentProperty((Object)resource, mode, runtime, propertyName, propertyValue);
    }

    /**
     * Modes starting with "@" live in the project settings. The first time one is seen it is
     * created and seeded with "-sp=", "-eo=" and "-lo=" read from the "Release" new-project
     * preferences, such as "veltera.newproject.Release.-sp=". The seed always goes to the compile
     * side, whatever runtime says.
     */
    private static void addServerModeIfNecessary(ProjectSettingList projectSettings,
    		String serverMode, boolean runtime) {
        if (!projectSettings.hasMode(serverMode, true, runtime)) {
        	projectSettings.addMode(new SettingMode(serverMode), true, runtime);
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			String[] props = new String[] { 
					"-sp=", 
					"-eo=",
					"-lo=" };
			for (String opt : props) {
				String value = PluginUtilities.getStringValue(opt, "Release", store);
				projectSettings.putProperty(serverMode, true, false, opt, value);
			}
        }
    }
    
    public static boolean hasMode(Object o, String mode, boolean runtime) {
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
	        return settings.hasMode(mode, runtime);
		}
		return false;
    }

    /**
     * A null mode means "Default". "@" modes are written to the project settings, and a null or
     * false-marker value removes the option. Other modes are written only when the mode already
     * exists. A file stores null as the false marker, so it overrides the project explicitly,
     * while projects and remote servers remove the entry. Listeners registered for o receive the
     * old and new values.
     */
    public static void setPersistentProperty(Object o, String mode, boolean runtime,
    		String propertyName, String propertyValue) {
		// create is true here, so a file without settings gets a list seeded with the project's
		// non-fixed modes before the write.
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
			if (mode == null) {
				mode = "Default";
			}
			boolean starMode = mode.startsWith("@");
			if (starMode) {
				ProjectSettingList projectSettings = (ProjectSettingList)settings;
				addServerModeIfNecessary(projectSettings, mode, runtime);
				if (propertyValue == null || propertyValue.equals("___veltera.option.false")) {
					projectSettings.removeProperty(mode, true, runtime, propertyName);
				} else {
					projectSettings.putProperty(mode, true, runtime, propertyName, propertyValue);
				}
			} else {
				if (settings.hasMode(mode, runtime)) {
					String old = settings.getProperty(mode, runtime, propertyName);
					if (o instanceof IResource && ((IResource)o).getType() != IResource.PROJECT) {
						if (propertyValue == null) {
							settings.putProperty(mode, runtime, propertyName, "___veltera.option.false");
						} else {
							settings.putProperty(mode, runtime, propertyName, propertyValue);
						}
					} else {
						if (propertyValue == null || propertyValue.equals("___veltera.option.false")) {
							settings.removeProperty(mode, runtime, propertyName);
						} else {
							settings.putProperty(mode, runtime, propertyName, propertyValue);
						}
					}
					PropertyChangeSupport support = resourceListeners.get(o);
					if (support != null) {
						support.firePropertyChange(propertyName, old, propertyValue);
					}
				}
			}
		}
    }
        
    public static String getPersistentProperty(IResource resource, 
    		String mode, String propertyName) {
    	return getPersistentProperty((Object)resource, mode, false, propertyName, false);
    }
    
    public static String getPersistentProperty(IResource resource, 
    		String mode, String propertyName, boolean resolve) {
    	return getPersistentProperty((Object)resource, mode, false, propertyName, resolve);
    }

    public static String getPersistentProperty(IResource resource, 
    		String mode, boolean runtime, String propertyName) {
	return getPersistentProperty((Object)resource, mode, runtime, propertyName, false);
    }
    
    public static String getPersistentProperty(IResource resource, 
    		String mode, boolean runtime, String propertyName, boolean resolve) {
    	return getPersistentProperty((Object)resource, mode, runtime, propertyName, resolve);
    }
    
    public static String getPersistentProperty(Object o, 
    		String mode, boolean runtime, String propertyName) {
    	return getPersistentProperty(o, mode, runtime, propertyName, false);
    }
    
    /**
     * Reads without creating a file list, though an "@" mode is still created and seeded on first
     * access. With resolve set, "${...}" variables in the value are expanded.
     */
    public static String getPersistentProperty(Object o, 
    		String mode, boolean runtime, String propertyName, boolean resolve) {
    	String propertyValue = null;
		SettingList settings = getSettingList(o, false);
		if (settings != null) {
			if (mode == null) {
				mode = "Default";
			}
			boolean starMode = mode.startsWith("@");
			if (starMode) {
				ProjectSettingList projectSettings = (ProjectSettingList)settings;
				addServerModeIfNecessary(projectSettings, mode, runtime);
				propertyValue = projectSettings.getProperty(mode, true, runtime, propertyName);
			} else {
		        if (settings.hasMode(mode, runtime)) {
				propertyValue = settings.getProperty(mode, runtime, propertyName);
		        }
		    }
		}
		if (propertyValue != null && resolve) {
			propertyValue = resolveDynamicVariables(propertyValue);
		}
		return propertyValue;
    }
    
    /**
     * Options for the project's current compile mode, with the "-sp=" value as stored passed
     * through as the source path.
     */
    public static List<String> getAllOptions(IProject project) {
        String mode = PluginUtilities.getCurrentSettingMode(project);
        String sourcePath = PluginUtilities.getSourcePath(project, mode);
		String[] opts = getSyntaxCheckingOptions(project, null, sourcePath, Factory.getCompiler(project));        
    	return Arrays.asList(opts);
    }
       
    public static void removePersistentProperty(IResource resource, 
    		String mode, String propertyName) {
        removePersistentProperty(resource, mode, false, propertyName);
    }
    
    /**
     * Nothing happens when there are no settings or the mode does not exist.
     */
    public static void removePersistentProperty(IResource resource, String mode, boolean runtime,
    		String propertyName) {
		SettingList settings = getSettingList(resource, false);
        if (settings != null) {
	        if (mode == null) {
	        	mode = "Default";
	        }
        	if (settings.hasMode(mode, runtime)) {
	        	settings.removeProperty(mode, runtime, propertyName);
	        }
        }
    }
    
    /**
     * Silently ignored when the project lacks the nature.
     */
    public static void putSettingList(SettingList list, IProject project) {
		VelteraNatureExt extendedNature = null;
		try {
			extendedNature = checkNature(project);
		} catch (InternalErrorException e) {
			return;
		}
		ProjectSettingList projectSettings = extendedNature.getProjectSettings();
		projectSettings.putFileSettingList(list);
     }

    public static SettingList getSettingList(IResource settingResource, boolean create) {
    	return getSettingList((Object)settingResource, create);
    }

    /**
     * A RemoteServer supplies its own settings. A file gets its own list, created on demand with
     * empty copies of the project's non-fixed compile and runtime modes. A project gets the
     * project list. A folder, or a project without the nature, gives null.
     */
    public static SettingList getSettingList(Object scope, boolean create) {
    	if (scope instanceof RemoteServer) {
    		return ((RemoteServer)scope).getSettings(false);
    	} else {
    		IResource resource = (IResource)scope;
    		
    		VelteraNatureExt extendedNature = null;
    		try {
    			extendedNature = checkNature(resource.getProject());
    		} catch (InternalErrorException e) {
    			return null;
    		}
    		SettingList settings = null;
    		if (resource.getType() == IResource.FILE) {
    			String resourceStr = resource.getFullPath().toPortableString();
    			ProjectSettingList projectSettings = extendedNature.getProjectSettings();
    			settings = projectSettings.getFileSettingList(resourceStr);
    			if (settings == null && create) {
    				settings = new SettingList(resourceStr);
    				extendedNature.getProjectSettings().putFileSettingList(settings);
    				for (Iterator<SettingMode> i = extendedNature.getProjectSettings().getModes().values().iterator(); i.hasNext();) {
    					SettingMode settingMode = i.next();
    					if (!SettingMode.isFixedMode(settingMode.getName())) {
    						settings.addMode(new SettingMode(settingMode.getName()), false);
    					}
    				}
    				for (Iterator<SettingMode> i = extendedNature.getProjectSettings().getRuntimeModes().values().iterator(); i.hasNext();) {
    					SettingMode settingMode = i.next();
    					if (!SettingMode.isRuntimeFixedMode(settingMode.getName())) {
    						settings.addMode(new SettingMode(settingMode.getName()), true);
    					}
    				}
    			}
    		} else if (resource.getType() == IResource.PROJECT) {
    			ProjectSettingList projectSettings = extendedNature.getProjectSettings();
    			settings = projectSettings;
    		}
    		return settings;
    	}
	}
    
	public static String getCurrentSettingMode(IResource resource) {
		return getCurrentSettingMode(resource, false);
	}

	public static String getCurrentSettingMode(IResource resource, boolean runtime) {
		return getCurrentSettingMode((Object)resource, runtime);
	}

	/**
	 * A file with no current mode of its own falls back to the project's current mode of the same
	 * kind.
	 */
	public static String getCurrentSettingMode(Object o, boolean runtime) {
		SettingList settings = getSettingList(o, false);
		if (settings != null) {
			if (o instanceof RemoteServer || ((IResource)o).getType() == IResource.PROJECT) {
				return settings.getCurrentMode(runtime);
			} else {
				String currentMode = settings.getCurrentMode(runtime);
				if (currentMode == null) {
					// a file without its own mode falls back to the project's current mode
					try {
						VelteraNatureExt extendedNature = (VelteraNatureExt) ((IResource)o).getProject().getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt"); //$NON-NLS-1$
						currentMode = extendedNature.getProjectSettings().getCurrentMode(runtime);
					} catch (CoreException e) {
						return null;
					}
				}
				return currentMode;
			}
		}
		return null;
	}
	
	public static void setCurrentSettingMode(String mode, boolean runtime, IResource resource) {
		setCurrentSettingMode(mode, runtime, (Object)resource);
	}

	/**
	 * Creates file settings if needed. For a project, the status line is refreshed later on the UI
	 * thread from the active part.
	 */
	public static void setCurrentSettingMode(String mode, boolean runtime, Object o) {
		SettingList settings = getSettingList(o, true);
		if (settings != null) {
			if (runtime) {
				settings.setRuntimeCurrentMode(mode);
			} else {
				settings.setCurrentMode(mode);
			}
		}
		if (o instanceof IProject) {
	        IProject project = (IProject)o;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		            updateStatusLine(activeWorkbenchWindow.getActivePage().getActivePart(), project);
				}
	       	});
		}
	}

	/**
	 * Only when the project option "veltera.checkfileopt" holds the true marker. Then a source
	 * file counts as specific when it has its own current compile or runtime mode, a non-Default
	 * compile mode with properties, or any runtime mode with properties.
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

	public static void addSettingModeListener(SettingModeListener listener) {
		settingModeListeners.add(listener);
	}

	public static void removeSettingModeListener(SettingModeListener listener) {
		settingModeListeners.remove(listener);
	}

	public static void addSettingMode(final String nameMode, final boolean isRuntime, final IResource resource) {
		addSettingMode(nameMode, isRuntime, (Object) resource);
	}

	/**
	 * Fixed mode names are ignored. Listeners are told even when no settings list exists. A mode
	 * added at project level is also added to every file list that lacks it.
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
		for (SettingModeListener listener : settingModeListeners)
			listener.settingModeAdded(nameMode, resource instanceof IResource ? (IResource) resource : null);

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
	 * Mirror of addSettingMode: fixed names are ignored, listeners are told, and a project-level
	 * removal also removes the mode from every file list.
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
		for (SettingModeListener listener : settingModeListeners)
			listener.settingModeRemoved(nameMode, resource instanceof IResource ? (IResource) resource : null);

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
	 * Copies properties only when both modes already exist; the destination is never created here,
	 * and a fixed destination name is refused.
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
	 * Mode names sorted alphabetically; null when the object has no settings.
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
	 * Names are stored as resource properties "fileList.1", "fileList.2" and so on, under
	 * qualifier "veltera". Reading stops at the first missing index or error, and null means there
	 * were no entries at all.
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
	 * All consecutive existing entries are cleared first, so replacing three names with two leaves
	 * no stale "fileList.3". The new names are then written from index 1, stopping at the first
	 * failure.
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

	public static void setResourcePersistentProperty(IResource r, String name, String propertyValue) {
		try {
			QualifiedName q = new QualifiedName("veltera", name);
			r.setPersistentProperty(q, propertyValue);
		} catch (CoreException e) {
		}
	}

	public static String getResourcePersistentProperty(IResource r, String name) {
		try {
			QualifiedName q = new QualifiedName("veltera", name);
			return r.getPersistentProperty(q);
		} catch (CoreException e) {
			return null;
		}
	}

	public static void saveProjectOptions(IProject project) {
		try {
			PluginUtilities.checkNature(project).saveOptions();
		} catch (InternalErrorException e) {
			/* ignore */
		}
	}

	/**
	 * The project root is tried first, then each folder in the path list, in order; null when no
	 * candidate exists.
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
	 * The absolute "-sp=" list of the mode, with the directory of the editor's file appended last
	 * when the editor has a file input.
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

	/**
	 * Same as the editor version. The resource's parent directory is appended unless the resource
	 * is the project itself or has no local location.
	 */
	public static String getAbsoluteSourcePath(IResource resource, String setmode) {
		String listofcomponents = getSourcePath(resource.getProject(), setmode);
		if (listofcomponents == null)
			return null;
		StringBuilder sb = buildAbsoluteSourcePathList(listofcomponents, resource.getProject());
		IPath location;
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
	 * Entries are split on File.pathSeparator. Absolute paths are kept. A relative entry is looked
	 * up as a workspace path, so "proj/lib" becomes the location of folder lib in project proj,
	 * and entries that cannot be resolved are kept as written.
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
	 * URLs in order: existing project class path entries, then the mode's output folder, then the
	 * web-runtime libraries. The parent class loader comes from Factory for the project.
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
	 * "" when the mode has no "-sp=" value; variables in the value are resolved.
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
	 * Upper-cases the name, drops the last extension and turns '-' into '_': "my-prog.cbl" gives
	 * "MY_PROG".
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

	/**
	 * The first copy folder of the current compile mode, or null when there is none.
	 */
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
	 * Each "-sp=" entry is resolved with getWorkspaceFolder; entries that do not resolve to an
	 * existing container are dropped.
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

	/**
	 * Null unless the screen-painter bundle is installed and the project sets "screendir".
	 */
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
	 * The container must be a folder, so a path of "" or "/", which resolves to the project
	 * itself, gives null.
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
    * The "-efo=" folder when set; otherwise the source folder when "-efd" holds the true marker;
    * otherwise null. The "-efo=" folder is returned without checking that it exists.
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
	 * The project's "translated" folder, created first when it is missing and create is set.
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
	 * A null setting falls back to the folder named "source".
	 */
	public static IContainer getSourceFolder(IProject proj, String sourceFolder) throws CoreException {
		if (sourceFolder == null) {
			sourceFolder = "source";
		}
		return getFolder(proj, sourceFolder);
	}

	/**
	 * "" or "/" means the project itself; any other path gives a folder handle that may not exist.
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
	 * The project directory itself is shown as "/".
	 */
	public static String makeRelative(File file, IProject proj) {
		File projectdir = proj.getLocation().toFile();
		if (projectdir.equals(file))
			return "/";
		return makeRelative(file, projectdir);
	}

	/**
	 * Only the file is canonicalised. The method walks up its parents until it reaches
	 * parentFolder: /w/p/src/a.cbl under /w/p gives "src/a.cbl". When parentFolder is not an
	 * ancestor, the file's absolute path is returned instead.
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
	 * Returns the first existing workspace file mapped to the location; linked resources can map
	 * one location to several files.
	 */
	public static IFile getFileForLocation(String location) {
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(new File(location).toURI()))
			if (file.exists())
				return file;
		return null;
	}

	/**
	 * The workspace file at a full path such as "/project/folder/name", or null when the path has
	 * fewer than two segments, since a project or the workspace root is never a file.
	 */
	public static IFile getWorkspaceFile(String path) {
		IPath p = new Path(path);
		return p.segmentCount() > 1 ? ResourcesPlugin.getWorkspace().getRoot().getFile(p) : null;
	}

	public static IContainer getContainerForLocation(String location) {
		for (IContainer container : ResourcesPlugin.getWorkspace().getRoot()
				.findContainersForLocationURI(new File(location).toURI()))
			if (container.exists())
				return container;
		return null;
	}

	/**
	 * Tries the format options in table order at the resource and takes the first set to the true
	 * marker, so "-sf" gives 3. A non-project resource with none set inherits the project's
	 * format.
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
	 * Inverse of getFormat: codes 1 to 7 map to their option, anything else gives null.
	 */
	public static String getFormatOption(int format) {
		if (format > 0 && format <= SOURCE_FORMAT_OPTIONS.length)
			return SOURCE_FORMAT_OPTIONS[format - 1];
		return null;
	}

	/**
	 * Same search as getFormat but returns the option text, falling back to the project's option
	 * for a non-project resource.
	 */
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
	/**
	 * Builds "name( type, type ) returnType". calleePars, when given, receives a template with one
	 * "${J<simple name>_<index>}" per parameter: foo(int, String[]) gives "foo( int,
	 * java.lang.String[] ) void" and "foo ( ${Jint_0} ${JString_a_1} )". callBack receives the
	 * declaring class's full name.
	 */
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
	 * Same output shape as the Method version. Null parameter types print "( ) " and add " ( )" to
	 * the template, and a null return type adds nothing.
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

	/**
	 * Builds "new( types ) ". tv receives a template like "new ( ${Jint_0} )", and pqn the
	 * declaring class's full name.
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

	/**
	 * Builds "name type", for example "count int", and appends the declaring class name to pqn.
	 */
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
	 * Strips array dimensions and counts them, names primitives directly, and turns nested-class
	 * '$' into '.'. pqn receives "J" plus the simple name and "_a" per dimension: int[][] gives
	 * "int[][]" and "Jint_a_a", and Outer$Inner gives "Outer.Inner" and "JInner".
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
	 * Same rules as the Class version, but primitives are recognised by name because IClass
	 * exposes only names.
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

	/**
	 * Errors are recorded through the console plugin's log as error statuses.
	 */
	public static void log(String msg, Throwable t) {
		ConsolePlugin.log(ConsolePlugin.newErrorStatus(msg, t));
	}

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
		logMessage(message, SWT.ICON_ERROR);
	}

	/**
	 * A null message is ignored. The box opens later on the UI thread, parented to the active
	 * window's shell.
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
	 * Runs synchronously on the UI thread, so it can be called from any thread; null when the
	 * active page has no such view.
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
	 * With the screen-painter bundle, the structural, file and data views are gathered; without
	 * it, only the plain navigator view. Each found view is cast to IVelteraNavigator.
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
	 * With the screen-painter bundle, the file view is preferred and the plain navigator is the
	 * fallback; without it, only the plain navigator is looked for.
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
	 * True only for an exact match with one of the current compile mode's "-sp=" folders;
	 * subfolders do not count.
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

	/**
	 * Exact match with the folder named by the option.
	 */
	private static boolean isFolder(IContainer reference, String settingMode, String flag) {
		IContainer folder = getFolder(reference.getProject(), settingMode, flag);
		if (folder != null && folder.equals(reference)) {
			return true;
		}
		return false;
	}

	/**
	 * Ancestor match: true when the configured folder is the container or any of its parents.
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
	 * Reads the option with variables resolved and maps it to a container, where "" or "/" means
	 * the project; null when the project or value is missing.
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
	 * Exact match with the project's source folder; subfolders do not count.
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
	 * True when no editor is registered for the file or its default editor is VelteraEditor or the
	 * default text editor.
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
			// For each copy folder, the walk goes up from the file's parent to the workspace root,
			// so the file may sit at any depth below the folder.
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
	 * Runs synchronously on the UI thread. A CoreException cause shows its own status in an error
	 * dialog; any other cause is logged and shown with its message.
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
	 * The project's default charset when the JVM supports it; otherwise the JVM's file.encoding.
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
	 * Encodes with the project charset and falls back to the platform default encoding when that
	 * charset is unsupported.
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
	 * Fallback for when the operation history refuses the operation: runs it directly on java.io
	 * files, outside the undo history. Returns false after printing a CoreException.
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
	 * A name ending in '.' or with no '.' has no extension. The check ignores case, so "A.CBL" is
	 * a text file.
	 */
	public static boolean hasTextFileExtension(String filename) {
		int index = filename.lastIndexOf('.');
		if (index < 0 || index >= filename.length() - 1) {
			return false;
		}
		return TEXT_FILE_EXTENSIONS_SET.contains(filename.substring(index+1).toLowerCase());
	}

	/**
	 * The content stream is closed after creation; null contents create an empty file.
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
	 * Rereads the text line by line and joins the lines with the preferred delimiter. No delimiter
	 * is written after the last line, so "a\r\nb\r\n" with "\n" becomes "a\nb". On any exception
	 * the original stream is returned.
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
	 * Null contents create an empty file. With postSave and a text extension, line delimiters are
	 * rewritten first. The operation goes through the workbench history so it can be undone. An
	 * IllegalStateException falls back to executeImmediately, an ExecutionException shows a dialog
	 * and returns false, and an IOException returns false.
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
					// Closing a ByteArrayInputStream has no effect, so the operation can still
					// read the replaced bytes.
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

	/**
	 * String version of modifyFile: the text is encoded with the project charset and the stream
	 * closed afterwards.
	 */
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
	 * Same flow as createFile, but it replaces the contents of an existing file; save is passed on
	 * to the operation.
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

	/**
	 * Moves through the undo history; the fallbacks are the same as in createFile.
	 */
	public static boolean moveFile(IFile source, IFile dest) {
		MoveFileOperation moveFileOp = null;
		try {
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

	/**
	 * Deletes through the undo history; save is passed on to the operation, and the fallbacks are
	 * the same as in createFile.
	 */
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

	/**
	 * Creates a file linked to uri through the undo history, with the same fallbacks as
	 * createFile.
	 */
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

	/**
	 * Deletes the folder through the undo history, with the same fallbacks as createFile.
	 */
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

	/**
	 * Creates the folder through the undo history, with the same fallbacks as createFile.
	 */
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

	/**
	 * Case-insensitive matching is chosen when Platform.getOS() equals Platform.WS_WIN32.
	 */
	public static IResource findMember(IContainer container, IPath path) {
		return findMember(container, path, Platform.getOS().equals(Platform.WS_WIN32));
	}

    /**
     * Matches the path one segment at a time against the current container's members. A member
     * counts only when it has no location or its file exists on disk. The last segment may match
     * any resource, while earlier segments must match containers. Ignoring case, "Copy/a.cpy"
     * matches folder "copy" and then file "A.CPY". Null when a segment has no match or a
     * CoreException occurs.
     */
    public static IResource findMember(IContainer container, IPath path,
            boolean ignoreCase) {
        try {
            String[] s = path.segments();
            for(int i = 0; i < s.length; i++) {
                IResource[] members = container.members();

                boolean found = false;
                for(int j = 0; j < members.length && !found; j++) {
                    String fileName = s[i];
                    if(ignoreCase) {
                        fileName = fileName.toLowerCase();
                    }

                    String memberName = members[j].getName();
                    if(ignoreCase) {
                        memberName = memberName.toLowerCase();
                    }
                    IPath location;
                    if(fileName.equals(memberName)
                            && ((location = members[j].getLocation()) == null || location
                            .toFile().exists())) {
                        if(i == s.length - 1) {
                            return members[j];
                        }
                        if(members[j] instanceof IContainer) {
                            found = true;
                            container = (IContainer) members[j];
                        }
                    }
                }
                if(!found) {
                    return null;
                }
            }
        } catch(CoreException ce) {
            return null;
        }
        return null;
    }

    /**
     * Reads a data reference starting at offset. A run of spaces followed by OF or IN joins the
     * name with the next one, read by recursion: "A OF B" at the A gives "A OF B". A "(" adds a
     * balanced subscript and, directly after it, a second balanced group: "X(I)(1:2)" is taken
     * whole. With findPrecedent, the last non-delimiter token before the offset is prepended, so
     * "MOVE ABC" with the offset at B gives "ABC". The result is trimmed, and an offset outside
     * the text gives null.
     */
    public static String findVariableName(String text, int offset,
            boolean findPrecedent) {
        if(offset < 0 || offset >= text.length()) {
            return null;
        }
        String precedent = "";
        String name = "";
        String delimiters = " =():\".,";
        char[] chars = delimiters.toCharArray();
        StringTokenizer st =
                new StringTokenizer(text.substring(offset), delimiters, true);
        if(st.hasMoreTokens()) {
            String token = st.nextToken();
            boolean notFound = true;
            for(int i = 0; i < chars.length && notFound; i++) {
                notFound = chars[i] != token.charAt(0);
            }
            if(notFound) {
                name = token;
            }
            while(st.hasMoreTokens()) {
                token = st.nextToken();
                if(token.equals(" ")) {
                    name += token;
                }
                else {
                    break;
                }
            }
            if(token.equalsIgnoreCase("of") || token.equalsIgnoreCase("in")) {
                name += token;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if(token.equals(" ")) {
                        name += token;
                    }
                    else {
                        break;
                    }
                }
                String nextName =
                        findVariableName(text, offset + name.length(), false);
                if(nextName != null) {
                    name += nextName;
                }
            }
            else if(token.equals("(")) {
                int braceCounter = 1;
                name += token;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    name += token;
                    if(token.equals("(")) {
                        braceCounter++;
                    }
                    else if(token.equals(")")) {
                        if(braceCounter > 1) {
                            braceCounter--;
                        }
                        else {
                            break;
                        }
                    }
                }
                if(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if(token.equals("(")) {
                        braceCounter = 1;
                        name += token;
                        while(st.hasMoreTokens()) {
                            token = st.nextToken();
                            name += token;
                            if(token.equals("(")) {
                                braceCounter++;
                            }
                            else if(token.equals(")")) {
                                if(braceCounter > 1) {
                                    braceCounter--;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if(findPrecedent) {
            String delimiters2 = " =(:\",";
            chars = delimiters2.toCharArray();
            st =
                    new StringTokenizer(text.substring(0, offset), delimiters2,
                            true);
            // countTokens counts the returned delimiters too, so skipping size - 1 tokens leaves
            // the token directly before the offset.
            int size = st.countTokens();
            if(size > 0) {
                for(int i = 0; i < size - 1; i++) {
                    st.nextToken();
                }
                String token = st.nextToken();
                boolean notFound = true;
                for(int i = 0; i < chars.length && notFound; i++) {
                    notFound = chars[i] != token.charAt(0);
                }
                if(notFound) {
                    precedent = token;
                }
            }
        }
        return (precedent + name).trim();
    }

    /**
     * Tries name + 1 + extension, then 2, and so on, returning the first file not in the
     * container: "prog", ".cbl" gives "prog1.cbl", then "prog2.cbl". A null container always gives
     * the 1 form.
     */
    public static String getSuggestedFileName(IContainer container, String name,
            String extension) {
        if(container == null) {
            return name + "1" + extension;
        }

        int i = 1;

        while(true) {
            String fileName = name + Integer.toString(i) + extension;

            if(!container.getFile(new Path(fileName)).exists()) {

                return fileName;
            }

            i++;
        }
    }

    /**
     * Returns the first "project<i>" whose name differs, ignoring case, from every existing
     * project, so "Project1" also blocks "project1".
     */
    public static String getSuggestedProjectName() {
        IProject[] projs =
                ResourcesPlugin.getWorkspace().getRoot().getProjects();

        int i = 1;

        while(true) {
            String name = "project" + i;

            boolean found = false;

            for(IProject prj : projs) {
                if(prj.getName().equalsIgnoreCase(name)) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                return name;
            }

            i++;
        }
    }

    public static String getStringValue(String name, String qualifier,
            IPreferenceStore store) {
        // The key is "veltera.newproject." + qualifier + "." + name; qualifier "q" and name "n"
        // give "veltera.newproject.q.n".
        return getStringValue("veltera.newproject." + qualifier + "." + name,
                store);
    }

    public static boolean containsKey(String name, String qualifier,
            IPreferenceStore store) {
        return store.contains("veltera.newproject." + qualifier + "." + name);
    }

    public static String getDefaultString(String name, String qualifier,
            IPreferenceStore store) {
        return store.getDefaultString("veltera.newproject." + qualifier + "."
                + name);
    }

    public static boolean getDefaultBoolean(String name, String qualifier,
            IPreferenceStore store) {
        return store.getDefaultBoolean("veltera.newproject." + qualifier + "."
                + name);
    }

    /**
     * The stored value when the store has the key; otherwise the store's default.
     */
    public static String getStringValue(String name, IPreferenceStore store) {
        if(store.contains(name)) {
            return store.getString(name);
        }
        return store.getDefaultString(name);
    }

    public static boolean getBooleanValue(String name, String qualifier,
            IPreferenceStore store) {
        return getBooleanValue("veltera.newproject." + qualifier + "." + name,
                store);
    }

    public static boolean getBooleanValue(String name, IPreferenceStore store) {
        if(store.contains(name)) {
            return store.getBoolean(name);
        }
        return store.getDefaultBoolean(name);
    }
    public static int getIntValue(String name, IPreferenceStore store) {
        if(store.contains(name)) {
            return store.getInt(name);
        }
        return store.getDefaultInt(name);
    }

    public static void setStringValue(String name, String qualifier,
            String value, IPreferenceStore store) {
        store.setValue("veltera.newproject." + qualifier + "." + name, value);
    }

    /**
     * Null stays null. An instance is cast. An IAdaptable is asked for an adapter, which may be
     * null. Anything else throws ClassCastException naming the object's class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T castOrAdapt(Object o, Class<T> cls)
            throws ClassCastException {
        if(o == null) {
            return null;
        }
        else if(cls.isInstance(o)) {
            return cls.cast(o);
        }
        else if(o instanceof IAdaptable) {
            return ((IAdaptable) o).getAdapter(cls);
        }
        throw new ClassCastException(o.getClass().getName());
    }

    /**
     * filePaths is used as the setting-mode name whose "-sp=" folders are searched. Each folder is
     * searched recursively in list order, and the first hit wins.
     */
    public static IFile findCopyFile(String fileName, String filePaths,
            IProject project) {
        String projectPathList =
                PluginUtilities.getPersistentProperty(project,
                        filePaths, "-sp=", true);
        IFile file = null;
        if(projectPathList != null) {
            for(String dirName : PluginUtilities
                    .getPathIterable(projectPathList)) {
                IContainer dir =
                        PluginUtilities.getWorkspaceFolder(project, dirName);
                if(dir != null) {
                    file = findRecur(dir, new Path(fileName));
                    if(file != null) {
                        break;
                    }
                }
            }
        }
        return file;
    }

    /**
     * The flag value 2 equals IWorkbenchPage.MATCH_ID, so editors are first matched by id and then
     * filtered here by input equality; the found editor is restored if needed.
     */
    public static IEditorPart findEditor(IWorkbenchPage page, IEditorInput input,
            String editorId) throws PartInitException {
        IEditorReference[] ref = page.findEditors(input, editorId, 2);
        IEditorReference refi;
        IEditorInput refInput;
        for(int i = 0; i < ref.length; i++) {
            refi = ref[i];
            if((refInput = refi.getEditorInput()) != null && refInput.equals(input)) {
                return refi.getEditor(true);
            }
        }
        return null;
    }

    /**
     * The path is tried directly under dir first, then depth-first through each subfolder in
     * member order.
     */
    private static IFile findRecur(IContainer dir, Path fileName) {
        IResource res = findMember(dir, fileName);
        if(res instanceof IFile) {
            return (IFile) res;
        }
        try {
            IResource[] members = dir.members();
            for(int i = 0; i < members.length; i++) {
                if(members[i] instanceof IFolder) {
                    IFolder folder = (IFolder) members[i];
                    IFile file = findRecur(folder, fileName);
                    if(file != null) {
                        return file;
                    }
                }
            }
            return null;
        } catch(CoreException ce) {
            return null;
        }
    }

    /**
     * Valid ports are 1 to 65535; null or non-numeric text is invalid.
     */
    public static boolean validatePortNumber(String portNumber) {
        boolean ret = false;
        if (portNumber != null) {
            try {
                int n = Integer.parseInt(portNumber);
                ret = (n >= 1) && (n <= 65535);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        }
        return ret;
    }

    /**
     * At most 63 characters, and either a dotted host name containing at least one letter or
     * hyphen, or an IPv4 address: "host-1.local" passes, while "123" fails both rules.
     */
    public static boolean validateHostName(String hostName) {
        if (hostName == null || hostName.length() > 63) {
            return false;
        }
        
        return hostName.matches(
                 "(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))"
                 + "|(\\p{Alnum}))((\\.)(((\\p{Alnum})([-]|(\\p{Alnum}))*"
                 + "(\\p{Alnum}))|(\\p{Alnum})))*") 
               && hostName.matches(
                  "(.)*((\\p{Alpha})|[-])(.)*") 
                || validateIPAddress(hostName);
    } 
    
    /**
     * The value must split on '.' into four tokens, each a number from 0 to 255.
     */
    public static boolean validateIPAddress(String hostName) {
        StringTokenizer st = new StringTokenizer(hostName, ".");
        if (st.countTokens() != 4) {
            return false;
        }
        while(st.hasMoreTokens()) {
            try {
                int n = Integer.parseInt(st.nextToken());
                if (n < 0 || n > 255) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }
    
    public static VelteraEditor findVelteraEditorForInput(IFile file) {
        if(file == null) {
            return null;
        }
        return findVelteraEditorForInput(new FileEditorInput(file));
    }

    /**
     * Looks in the active page on the UI thread; a missing window or page, or any exception, gives
     * null.
     */
    public static VelteraEditor findVelteraEditorForInput(
            final IEditorInput input) {
        if(input == null) {
            return null;
        }
        final VelteraEditor[] editor = new VelteraEditor[1];
        Display.getDefault().syncExec(() -> {
            try {
                IEditorPart part = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .findEditor(input);
                if(part instanceof VelteraEditor) {
                    editor[0] = (VelteraEditor) part;
                }
            }
            catch(Exception e) {}
        });
        return editor[0];
    }
    
    public static AbstractTextEditor findDirtyTextEditorForInput(IFile file) {
        if(file == null) {
            return null;
        }
        return findDirtyTextEditorForInput(new FileEditorInput(file));
    }
    
    /**
     * Returns the editor only when it is a text editor with unsaved changes.
     */
    public static AbstractTextEditor findDirtyTextEditorForInput(
            final IEditorInput input) {
        if(input == null) {
            return null;
        }
        final AbstractTextEditor[] editor = new AbstractTextEditor[1];
        Display.getDefault().syncExec(() -> {
            try {
                IEditorPart part = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .findEditor(input);
                if(part instanceof AbstractTextEditor && part.isDirty()) {
                    editor[0] = (AbstractTextEditor) part;
                }
            }
            catch(Exception e) {}
        });
        return editor[0];
    }
    
    /**
     * Searches every page of the active window by input and editor id. Entries come from
     * getEditor(false), so an editor not yet restored adds null; notifyVelteraEditors skips those.
     */
    public static VelteraEditor[] findVelteraEditorsForInput(IFile file) {
        if(file == null) {
            return null;
        }
        final ArrayList<VelteraEditor> list = new ArrayList<VelteraEditor>();
        Display.getDefault().syncExec(() -> {
            try {
                IWorkbenchPage p[] = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getPages();
                for(int i = 0; i < p.length; i++) {
                    IEditorReference ref[] = p[i].findEditors(
                            new FileEditorInput(file),
                            VelteraEditor.ID,
                            IWorkbenchPage.MATCH_INPUT|IWorkbenchPage.MATCH_ID);
                    for(int j = 0; j < ref.length; j++) {
                        list.add((VelteraEditor) ref[j].getEditor(false));
                    }
                }
            }
            catch(Exception e) {}
        });
        return list.toArray(new VelteraEditor[list.size()]);
    }
    
    /**
     * Every SWT jar in the install location's "plugins" folder. Each entry is prefixed with the
     * path separator, so a non-empty result starts with one, ready to append to another path.
     * Returns "" on failure.
     */
    public static String getScreenPainterLibraryPath() { 
        try {
            StringBuilder sb = new StringBuilder();
            Location loc = Platform.getInstallLocation();
            if (loc != null && loc.getURL() != null) {
                File f = new File(loc.getURL().getPath());
                f = new File(f.getAbsolutePath() + File.separator + "plugins");
                if (f.exists()) {
                    File[] jars = f.listFiles((File d, String name) -> name.startsWith("org.eclipse.swt") && name.endsWith(".jar"));
                    for (int i = 0; i < jars.length; i++) {
                        sb.append(File.pathSeparator).append(jars[i].getAbsolutePath());
                    }
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            log(ex);
        }
        return "";
    }
    
    public static String getVelteraRelease() {
        Version v = getVelteraVersion();
        // Null when the libraries bundle is not installed; otherwise "velteRa" + major + "R" +
        // minor.
        return v != null ? "velteRa"+v.getMajor()+"R"+v.getMinor() : null;
    }

    public static Version getPluginVersion(String pluginName) {
        Bundle id = Platform.getBundle(pluginName);
        return id == null ? null : id.getVersion();
    }

    public static Version getVelteraVersion() {
        return getPluginVersion("com.veltera.plugins.libraries");
    }

    public static Version getEclipseVersion() {
        return getPluginVersion("org.eclipse.platform");
    }

    /**
     * Compares major, then minor: 4.10 satisfies (4, 4) and 3.8 does not satisfy (4, 2). False
     * when the platform bundle is missing.
     */
    private static boolean isThisEclipseVersionOrGreater(int major, int minor) {
        Version v = getEclipseVersion();
        return v != null && (v.getMajor() > major
                || (v.getMajor() == major && v.getMinor() >= minor));
    }

    public static boolean isEclipse3_2OrGreater() {
        return isThisEclipseVersionOrGreater(3, 2);
    }

    public static boolean isEclipse3_3OrGreater() {
        return isThisEclipseVersionOrGreater(3, 3);
    }

    public static boolean isEclipse3_4OrGreater() {
        return isThisEclipseVersionOrGreater(3, 4);
    }

    public static boolean isEclipse3_5OrGreater() {
        return isThisEclipseVersionOrGreater(3, 5);
    }

    public static boolean isEclipse3_6OrGreater() {
        return isThisEclipseVersionOrGreater(3, 6);
    }

    public static boolean isEclipse3_7OrGreater() {
        return isThisEclipseVersionOrGreater(3, 7);
    }

    public static boolean isEclipse4_2OrGreater() {
        return isThisEclipseVersionOrGreater(4, 2);
    }

    public static boolean isEclipse4_3OrGreater() {
        return isThisEclipseVersionOrGreater(4, 3);
    }

    public static boolean isEclipse4_4OrGreater() {
        return isThisEclipseVersionOrGreater(4, 4);
    }
    
    /**
     * Returns <code>true</code> if obj1 equals obj2.
     *
     * @param obj1 first object
     * @param obj2 second object
     * @return true if obj1 is equal obj2, false otherwise
     */
    public static boolean equals(Object obj1, Object obj2) {
        if (obj1 != null) {
            if (obj2 != null) {
                return obj1.equals(obj2);
            } else {
                return false;
            }
        } else if (obj2 != null) {
            return false;
        }
        return true;
    }
    
    /**
     * Validates that the given type name exists in the specified class loader.
     * 
     * @param name the name of the type
     * @param classloader the classloader to use for class resolution
     * @throws ClassNotFoundException if the given class name is invalid
     */
    public static void checkClassName(String name, ClassLoader classloader) 
                throws ClassNotFoundException {
        classForName(name, classloader);
    }
    
    /**
     * Returns the <code>Class</code> for the given name.
     * If Class.forName(...) fails, the last . is converted to a $ and the lookup is tried again;
     * the first failure is thrown when no . is left.
     */
    public static Class classForName(String className, ClassLoader classLoader) throws ClassNotFoundException {
       ClassNotFoundException firstException = null;
       if (classLoader == null) {
         classLoader = Thread.currentThread().getContextClassLoader();
       }
       while (true) {
         try {
           return Class.forName(className, /*initializeClass*/false, classLoader);
         }
         catch (ClassNotFoundException e) {
           if (firstException == null) {
             firstException = e;
           }
           // The lookup retries with the last '.' turned into '$': "a.b.Outer.Inner" is tried next
           // as "a.b.Outer$Inner", then "a.b$Outer$Inner", until no '.' is left.
           int l = className.lastIndexOf('.');
           if (l >= 0) {
             className = className.substring(0, l) + '$' + className.substring(l + 1);
           }
           else {
             throw firstException;
           }
         }
       }
   }


    /**
     * A null comparator throws IllegalArgumentException, and an empty array is left unchanged. One
     * scratch array of the same length serves every merge.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void mergeSort(Object data[], Comparator comparator, boolean reverse) {
       if (comparator == null) {
         throw new IllegalArgumentException("Comparator is null");
       }
       mergeSort(data, new Object[data.length], 0, data.length - 1, comparator, reverse);
   }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void mergeSort(Object[] data, Object[] temp, int leftBound, int rightBound, Comparator comparator, boolean reverse) {
       if (leftBound < rightBound) {
         int center = (leftBound + rightBound) / 2;
         mergeSort(data, temp, leftBound, center, comparator, reverse);
         mergeSort(data, temp, center + 1, rightBound, comparator, reverse);
         merge(data, temp, leftBound, center + 1, rightBound, comparator, reverse);
       }
       
   }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void merge(Object[] data, Object[] temp, int leftBound, int center, int rightBound, Comparator comparator, boolean reverse) {
       int leftEnd = center - 1;
       int tempIndex = leftBound;
       int numberElements = rightBound - leftBound + 1;
       // Ties take the left element in both directions, so equal elements keep their order.
       // reverse swaps the compare arguments, which gives descending order.
       while (leftBound <= leftEnd && center <= rightBound)
         if (reverse) {
           if (comparator.compare(data[center], data[leftBound]) <= 0) 
             temp[tempIndex++] = data[leftBound++];
           else 
             temp[tempIndex++] = data[center++];
         }
         else {
           if (comparator.compare(data[leftBound], data[center]) <= 0) 
             temp[tempIndex++] = data[leftBound++];
           else 
             temp[tempIndex++] = data[center++];
         }
       while (leftBound <= leftEnd) 
         temp[tempIndex++] = data[leftBound++];
       while (center <= rightBound) 
         temp[tempIndex++] = data[center++];
       // Copies the merged run back from the right end; rightBound counts down through exactly
       // numberElements slots.
       for (int i = 0; i < numberElements; i++, rightBound--) 
         data[rightBound] = temp[rightBound];
   }
    
    
    /**
     * Rejects any path containing ';', ',', '(' or ')'.
     */
    public static boolean isValidPathName(String copyPath) {
    	return !copyPath.matches(".*[;,\\(\\)].*");    	
    }

    /**
     * Letters and digits anywhere, '-' and '_' only inside: "a-b" passes, while "-a", "a_" and ""
     * fail.
     */
    public static boolean isValidIdentifier(String str) {
        if(str == null || str.length() == 0) {
            return false;
        }
        char[] chars = str.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            if(!Character.isLetterOrDigit(chars[i])) {
                if(i == 0
                        || i == chars.length - 1
                        || (chars[i] != '-' && chars[i] != '_')) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getProjectRootDir(IProject project)
            throws CoreException {
        return project.getLocation().toString();
    }

    /**
     * "/" means the project. On Windows with the existence check, the path is compared, ignoring
     * case, with the names of the project's direct members, and null is returned when none
     * matches. Otherwise the folder handle is returned, or null when the check is requested and
     * the folder does not exist.
     */
    private static IContainer getFolder(
            IProject project,
            String path,
            boolean checkIfExit) {
    	if (path.equals("/")) {
    		return project;
    	}

    	// on Windows, match the folder name ignoring case
    	if (checkIfExit && Platform.getOS(). equals(Platform.OS_WIN32)) {
    		try {
	    		IResource[] members = project.members();
	    		for (IResource res : members) {
	    			if (res instanceof IContainer && res.getName(). equalsIgnoreCase(path)) {
	    				return (IContainer) res;
	    			}
	    		}
	    	} catch (CoreException e) {
	    	}
			return null;    	
    	}
    	IFolder f = project.getFolder(path);
        return checkIfExit && !f.exists() ? null : f;
    }

    /**
     * "", null or "/" gives the project location, and an absolute path is returned unchanged.
     * "${name}/sub" maps into the open project name, so "${lib}/copy" with lib at /w/lib gives
     * "/w/lib/copy". An unknown or closed project returns the original text, and a relative path
     * becomes the location of that folder in this project.
     */
    public static String getWorkspaceFolderPath(IProject project, String originalPath) {
        if(originalPath == null || originalPath.length() == 0 || originalPath.equals("/")) {
            return project.getLocation().toString();
        }
        if(new File(originalPath).isAbsolute()) {
            return originalPath;
        }
        int end;
        if(originalPath.startsWith("${") && (end = originalPath.indexOf('}')) >= 0) {
            String name = originalPath.substring(2, end);
            IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
            IProject proj = ws.getProject(name);
            if(proj == null || !proj.exists() || !proj.isOpen()) {
                return originalPath;
            }
            if(end < originalPath.length() - 1) {
                String path = originalPath.substring(end + 1);
                IPath loc = getFolder(proj, path, false).getLocation();
                if(loc == null) {
                    return path;
                }
                return loc.toString();
            }
            else {
                return proj.getLocation().toString();
            }
        }
        IPath loc = getFolder(project, originalPath, false).getLocation();
        if(loc == null) {
            return originalPath;
        }
        return loc.toString();
    }

    /**
     * Container version of getWorkspaceFolderPath. An absolute path is mapped back to a workspace
     * container. "${name}" references need an open project. Relative folders must exist, or null
     * is returned.
     */
    public static IContainer getWorkspaceFolder(
            IProject project,
            String originalPath) {
        if(originalPath == null
                || originalPath.length() == 0
                || originalPath.equals("/")) {
            return project;
        }
        if(new File(originalPath).isAbsolute()) {
            return getContainerForLocation(originalPath);
        }
        int end;
        if(originalPath.startsWith("${") && (end = originalPath.indexOf('}')) >= 0) {
            String name = originalPath.substring(2, end);
            IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
            IProject proj = ws.getProject(name);
            if(proj == null || !proj.exists() || !proj.isOpen()) {
                return null;
            }
            if(end < originalPath.length() - 1) {
                return getFolder(proj, originalPath.substring(end + 1), true);
            }
            else {
                return proj;
            }
        }
        return getFolder(project, originalPath, true);
    }

    /**
     * Codes 1 ("-sa") and 4 ("-smat") both count as ANSI fixed format.
     */
    public static boolean isAnsiFixedFormat(int format) {
        return format == 1 || format == 4;
    }
    
    public static boolean isTerminalFormat(int format) {
        return format == 2;
    }

    public static boolean isFreeFormat(int format) {
        return format == 3;
    }
    
    public static boolean isVariableFormat(int format) {
        return format == 5;
    }
    
    public static boolean isLongLineFormat(int format) {
        return format == 6;
    }
    
    /**
     * Prefers the structural view and falls back to the plain navigator; the lookup runs
     * synchronously on the UI thread.
     */
    public static IVelteraNavigator findStructuralNavigator() {
    	final ArrayList<IVelteraNavigator> al = new ArrayList<IVelteraNavigator>();
    	Display.getDefault().syncExec(() -> {
            IWorkbenchPage activePage = PlatformUI.getWorkbench().
                                                   getActiveWorkbenchWindow().
                                                   getActivePage();
            IVelteraNavigator velteraNavigator = 
            (IVelteraNavigator)activePage.findView("com.veltera.plugins.screenpainter.views.VelteraStructuralView");
            if (velteraNavigator != null) {
                al.add(velteraNavigator);
            } else {
                velteraNavigator = (IVelteraNavigator)activePage.findView("com.veltera.plugins.editor.views.VelteraNavigator");
                if (velteraNavigator != null) {
                    al.add(velteraNavigator);
                }
            }
    	});
    	if (al.size() > 0) {
    		return al.get(0);
    	} else {
        	return null;
    	}
    }

	/**
	 * Prefers the data view and falls back to the plain navigator; the lookup runs synchronously
	 * on the UI thread.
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
	 * Runs synchronously on the UI thread so it works from any thread; null when no window is
	 * active.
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
	 * Reads a static byte[] field by reflection from the named class; any failure gives an empty
	 * array.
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

	/**
	 * The class names for the three license lookups come from resource bundle keys.
	 */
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
	 * Needs both the web launcher bundle and a passing license check.
	 */
	public static boolean isWD2Enabled() {
		return Platform.getBundle("com.veltera.plugins.webdirectlauncher") != null && isEISEnabled();
	}

	public static boolean isEISEnabled() {
		try {
			LicenseController.licinfo(new String(getWd2A()));
			return true;
		} catch (MissingLicenseException ex) {
			return false;
		}
	}

	/**
	 * A project value wins whenever it is set, and any value except "false" means true; without
	 * one, the workbench preference decides.
	 */
	public static boolean keepStructure(IProject currentProject) {
		String ks = getPersistentProperty(currentProject, "Default", "keep_ss");
		if (ks != null) {
			return !"false".equals(ks);
		}
		return VelteraEditorPlugin.getBooleanFromStore("veltera.build.kss");
	}

	/**
	 * Returns {includes, excludes}, both unmodifiable. Each ";"-separated entry loses its first
	 * two characters, so "*.cbl" becomes "cbl". On win32 the sets ignore case. A missing exclude
	 * setting uses the plugin defaults, while an empty one means no excludes.
	 */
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
	 * Wraps the contents with preProcessSource and returns a reader over the result.
	 */
	public static StringReader getReader(String editor, String contents, String sf, boolean vs, boolean checkMode) {
		StringBuilder buffer = new StringBuilder();

		preProcessSource(buffer, contents);
		return new StringReader(buffer.toString());
	}

	/**
	 * Turns a fragment into a compilable program: four fixed-format header lines before it and
	 * three trailer lines after it. The returned count, 4, tells callers how far to shift line
	 * numbers back.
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
	 * A workspace file is read with its project charset, and any other file with the JVM encoding.
	 * A bufferlen of zero or less reads everything; a positive value caps the bytes read.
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
		// bufferlen caps the result, e.g. a 100-byte file with bufferlen 40 decodes the first 40
		// bytes.
		byte buff[] = is.readNBytes(bufferlen);
		is.close();
		return new String(buff, chset);
	}

	/**
	 * True when the compiler treats the option's value as a directory, a path list or a file.
	 */
	public static boolean isFileSystemOption(ICompiler compiler, String option) {
		return compiler.optionValueIsDirectory(option)
				|| compiler.optionValueIsPath(option)
				|| compiler.optionValueIsFile(option);
	}

	/**
	 * Opens the view later on the UI thread and prints any failure.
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
	 * Uses the default editor's image for the file's extension and falls back to the generic file
	 * icon.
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
	 * Propagates tri-state checks toward the root. When grayed is false, any grayed child, or any
	 * child whose check differs, makes this item checked and grayed. A parent whose children are
	 * one checked and one unchecked therefore becomes checked and grayed, and so does every
	 * ancestor above it.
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
	 * Sets the state over the whole subtree and clears gray; a fixed item keeps its state and
	 * shields its subtree.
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
	 * Follows the path one segment per tree level by item text. At the last segment it sets the
	 * item, its subtree and its ancestors, and only the first matching item is used.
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
	 * With port 0 the system picks a free port, and the loop repeats until the port is not in
	 * existing. With a fixed port, failing to bind or finding the port in existing shows an error
	 * and throws. The probe socket is always closed before returning.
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
	 * The workspace line-separator preference, or EOL when it is unset or unreadable.
	 */
	public static String getLineDelimiter() {
		try {
			return Platform.getPreferencesService().getRootNode().node("instance").node(Platform.PI_RUNTIME).get(Platform.PREF_LINE_SEPARATOR, EOL);
		} catch (Exception ex) {
			return EOL;
		}
	}

	/**
	 * The compiler receives "-jj" first, then the syntax-checking options, then "xxx" last, and
	 * analyzes through code-analyzer option and error lists. Any exception is printed and gives
	 * null.
	 */
	public static IPcc inlineAnalyze(VelteraEditor editor, Reader reader, String resname,
			InvokeNotifier invokeNotifier, VerbNotifier verbNotifier) {
		String cblPath = "";
		if (editor.getProject() != null) {
			cblPath = getAbsoluteSourcePath(editor, getCurrentSettingMode(editor.getProject()));
		}
		IResource resource = editor.getFileEditorInput() != null ? editor.getFileEditorInput().getFile() : editor.getProject();
		ICompiler compiler = Factory.getCompiler(resource != null ? resource.getProject() : null);
		String[] opt = getSyntaxCheckingOptions(resource, null, cblPath, compiler);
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
	 * Never returns null, and the result is sorted in File's natural order.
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

	/**
	 * The label is parsed as FormText markup, and clicking a link opens preference page pagetId in
	 * the container.
	 */
	public static Composite addPreferenceLink(Composite composite, final IWorkbenchPreferenceContainer container, String label, final String pagetId) {
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayout(new TableWrapLayout());
		FormText formText = new FormText(comp, SWT.NONE);
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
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
	 * Passes an IError through, builds one from a String, and returns null for any other type.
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
	 * Uses the project's Java install, or the default one. javaver is a minimum major version,
	 * read from the version's first dot component, so "17.0.2" gives 17; a lower version returns
	 * null and an unparsable one is ignored. The fallback is java.home, and the last resort is
	 * plain "java".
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
	 * A project value other than "Default" is matched by id among the standard VM installs; when
	 * none matches, the workspace default is returned.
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
	 * Tokenizes each line, reusing the shared buffer. Returns the zero-based number of the first
	 * line whose first token has number 10000 and equals the search value ignoring case, and whose
	 * next token has number 10006; -1 when none does.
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
	 * Adds the word from every line that findParagraphDeclaration accepts; a read error simply
	 * ends the scan.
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

	private static String findParagraphDeclaration(ITokenList tkl) {
		IToken token = null;
		//skip the leading tokens of kind 10016
		for (token = tkl.getFirstWithSep(); token != null && token.getToknum() == 10016; token = tkl.getNextWithSep());
		// After the skip, the first token must have number 10009, and after a second skip the next
		// token must have number 10006; the first token's word is then returned.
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
	 * An absolute name must be a readable, existing regular file. A relative name's first segment
	 * must equal a copy folder's name in the current mode, and the rest is resolved inside that
	 * folder. Only the first folder with that name is tried.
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

	public static boolean isValidImageExtension(String ext) {
		return imageExtensions.contains(ext.toLowerCase());
	}

	public static boolean isValidCopyFileExtension(String ext) {
		return copyFileExtensions.contains(ext.toLowerCase());
	}

	/**
	 * Keeps the part after the last '.', lower-cases it and prefixes "j-": "java.util.List" gives
	 * "j-list"; null or "" gives "".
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
	 * An existing file is made writable and its contents replaced, and open editors are told to
	 * refresh. A new file gets its missing parent folders created, outermost first, before it is
	 * created. Either way the file is then made read-only when readOnly is set.
	 */
	public static IFile getFile(IContainer projectFolder, String outputFileName, boolean readOnly, String tarGenCode) {
		IResource member = findMember(projectFolder, new Path(outputFileName));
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
	 * Open editors are flagged to refresh when they close; when none is open, the file is
	 * refreshed from disk at depth zero.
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

  /**
   * True for text starting with N", NX", X", H" or R", in either case: "nx\"41\"" is special, "n"
   * and "x" are not.
   */
  public static boolean isSpecialString(String name) {
    if (name.length() <= 1) {
      return false;
    }
    switch (name.charAt(0)) {
    case 'n':
    case 'N':
      switch(name.charAt(1)) {
      case '"':
        return true;
      case 'x':
      case 'X':
        return (name.length() > 2 && name.charAt(2) == '"');
      }
      break;
    case 'x':
    case 'X':
    case 'h':
    case 'H':
    case 'r':
    case 'R':
      return (name.charAt(1) == '"');
    }
    return false;
  }

  /**
   * Unless doubleQuote is set, a value longer than two characters wrapped in a matching pair of '
   * or " keeps its delimiters and has only its inside escaped with that delimiter. Any other value
   * is escaped with '"' as a whole.
   */
  public static StringBuilder escapeCobolString(String value, boolean doubleQuote, 
      StringBuilder sb) {
    if (doubleQuote) {
      escapeCobolString(value, '"', sb);
    } else if (value.length() > 2) {
      char delim = value.charAt(0);
      if (delim != value.charAt(value.length() - 1)
          || (delim != '\'' && delim != '"')) {
        escapeCobolString(value, '"', sb);
      } else {
        sb.append(delim);
        escapeCobolString(value.substring(1, value.length() - 1), delim, sb);
        sb.append(delim);
      }
    } else {
      escapeCobolString(value, '"', sb);
    }
    return sb;
  }

  /**
   * Doubles each delimiter, keeping a pair that is already doubled as one pair: with '"', a"b
   * becomes a""b, and a""b stays a""b.
   */
  public static StringBuilder escapeCobolString(String value, char delim, 
      StringBuilder sb) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      sb.append(c);
      if (c == delim) {
        sb.append(delim);
        if (i < value.length() - 1 && value.charAt(i + 1) == delim) {
          i++;
        }
      }
    }
    return sb;
  }

  public static Object[] getExecutableExtensions(String pointId, 
      String element) {
    return getExecutableExtensions(pointId, null, element);
  }

  /**
   * Instantiates the "class" attribute of each configuration element with the given name,
   * optionally only within one extension id. The first exception is printed and ends the scan,
   * returning the objects created so far.
   */
  public static Object[] getExecutableExtensions(String pointId, 
      String extensionId, String element) {
    List ret = new ArrayList();
    try {
      IExtensionPoint pingxpt = Platform.getExtensionRegistry().
          getExtensionPoint(pointId);
      if (pingxpt != null) {
        IExtension[] pings = pingxpt.getExtensions();
        if (pings != null) {
          for (int i = 0; i < pings.length; i++) {
            if (extensionId == null 
                || extensionId.equals(pings[i].getUniqueIdentifier())) {
              IConfigurationElement[] pingelems = 
                  pings[i].getConfigurationElements();
              for (int j = 0; j < pingelems.length; j++) {
                if (pingelems[j].getName().equals(element)) {
                  ret.add(pingelems[j].createExecutableExtension("class"));
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret.toArray();
  }

  /**
   * Ignored while an import wizard is running; the refresh runs later on the UI thread.
   */
  public static void refreshStructuralNavigator(final Object element) {
    if (AbstractImportWizard.isImporting()) {
      return;
    }
    // If the navigator is not found, refresh is ignored
    final IVelteraNavigator nav = findStructuralNavigator();
    if (nav != null) {
      Display.getDefault().asyncExec(() -> nav.refresh(element));
    }
  }
  
  /**
   * Ignored while an import wizard is running; the refresh runs later on the UI thread.
   */
  public static void refreshDataNavigator(final Object element) {
    if (AbstractImportWizard.isImporting()) {
      return;
    }
    // If the navigator is not found, refresh is ignored
    final IVelteraNavigator nav = findDataNavigator();
    if (nav != null) {
      Display.getDefault().asyncExec(() -> nav.refresh(element));
    }
  }
  
  /**
   * Scans tokens until keys.CLASS_ID. It then needs a token numbered 10006 followed by a word
   * token numbered 10009. An AS clause strips the word's first and last characters, or takes the
   * original word of a following token numbered 10001. '-' becomes '_', and a leading digit gets a
   * '_' prefix: "MY-CLASS" gives "MY_CLASS" and "1ABC" gives "_1ABC".
   */
  public static String getClassName(ICompiler compiler, CompilerTokens keys, 
      InputStream is) {
    BufferedReader b = null;
    try {
      b = new BufferedReader(new InputStreamReader(is));
      ITokenList list = compiler.newTokenList();
      IToken t = getNextToken(compiler, b, list);
      while (t != null) {
        if (t.getToknum() == keys.CLASS_ID) {
          t = getNextToken(compiler, b, list);
          if (t == null || t.getToknum() != 10006) {
            return null;
          }
          t = getNextToken(compiler, b, list);
          if (t == null || t.getToknum() != 10009) {
            return null;
          }
          IToken classIdToken = t;
          String ret = classIdToken.getWord();
          t = getNextToken(compiler, b, list);
          if (t != null && t.getToknum() == keys.AS) {
            t = getNextToken(compiler, b, list);
            ret = ret.substring(1, ret.length() - 1);
            if (t != null && t.getToknum() == 10001) {
              ret = t.getOriginalWord();
            }
          }
          ret = ret.replace('-', '_');
          if (Character.isDigit(ret.charAt(0))) {
            ret = "_" + ret;
          }
          return ret;
        } else {
          t = getNextToken(compiler, b, list);
        }
      }
      return null;
    } catch (IOException e) {
      return null;
    } finally {
      if (b != null) {
        try {
          b.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * Tokens accumulate in list. When the list is used up, lines are read until one yields tokens,
   * those tokens are appended, and the first new one is returned from index n, the size before
   * appending. Null at end of input.
   */
  private static IToken getNextToken(ICompiler compiler, BufferedReader b, 
      ITokenList list) throws IOException {
    IToken t = list.getNext();
    if (t != null) {
      return t; 
    }
    int n = list.getItemNum();
    String l;
    ITokenList tmplist = null;
    while (tmplist == null || tmplist.getItemNum() == 0) {
      l = b.readLine();
      if (l == null) {
        return null;
      }
      tmplist = compiler.tokenizer(new StringBuffer(l), '.', true);
    }
    t = tmplist.getFirst();
    while(t != null) {
      list.addToken(t);
      t = tmplist.getNext();
    }
    return list.getAt(n);
  } 

  /**
   * For each fixed option, the value is read from the resource's own mode, then the project's
   * value in that mode, or else from the project's current mode. Missing values and the false
   * marker are skipped. Path, directory and file values are made absolute against the project.
   * Only the first source-format option met in set order is kept, otherwise the configured format
   * is added. "-sp=" and "-jj" always close the list.
   */
  public static String[] getSyntaxCheckingOptions(IResource resource, String sourcefmt, 
      String absoluteSourcePath, ICompiler compiler) {
    if (resource == null) {
      return new String[0];
    }
    Vector ret = new Vector();
    IProject project = resource.getProject();
    String mode = getCurrentSettingMode(project);
    String subMode = null;
    if (project != resource) {
      subMode = getCurrentSettingMode(resource);
    }
    for (String o : FIXED_COMP_OPTS) {
      boolean hasValue = compiler.optionHasValue(o);
      String v = null;
      if (subMode != null) {
        v = getPersistentProperty(resource, subMode, o, hasValue);
        if (v == null) {
          v = getPersistentProperty(project, subMode, o, hasValue);
        }        
      } else {
        v = getPersistentProperty(project, mode, o, hasValue);
      }
      if (v == null || v.equals("___veltera.option.false")) {
        continue;
      }
      if (hasValue) {
        if (project != null) {
          String projectPath = project.getLocation().toOSString();
          if (compiler.optionValueIsPath(o)) {
            StringBuilder sb = new StringBuilder();
            // Relative entries resolve to an existing project folder, or else to the project path
            // joined with the entry: "copy;/abs" in /w/p gives "/w/p/copy" and "/abs".
            for (String p : PluginUtilities.getPathIterable(v)) {
              if (sb.length() > 0) {
                sb.append(File.pathSeparator);
              }
              File f = new File(p);
              if (f.isAbsolute()) {
                sb.append(p);
              } else {
                IFolder folder = project.getFolder(new Path(p));
                if (folder.exists()) {
                  sb.append(folder.getLocation().toOSString());
                } else {
                  sb.append(projectPath).
                  append(File.separator).append(p);
                }
              }
            }
            v = sb.toString();
          } else if (compiler.optionValueIsDirectory(o)) {
            File f = new File(v);
            if (!f.isAbsolute()) {
              IFolder folder = project.getFolder(new Path(v));
              if (folder.exists()) {
                v = folder.getLocation().toOSString();
              } else {
                v = projectPath + File.separator + v;
              }
            }
          } else if (compiler.optionValueIsFile(o)) {
            File f = new File(v);
            if (!f.isAbsolute()) {
              IFile file = project.getFile(new Path(v));
              if (file.exists()) {
                v = file.getLocation().toOSString();
              } else {
                v = projectPath + File.separator + v;
              }
            }
          }
        }
        ret.addElement(o + v);
      } else {
        if (PluginUtilities.isSourceFormat(o)) {
          if (sourcefmt == null) {
            sourcefmt = o;
            ret.addElement(o);
          }
        } else {
          ret.addElement(o);
        }
      }
    }
    if (sourcefmt == null) {
      if (subMode != null) {
        sourcefmt = getFormatOption(resource, subMode);
      } else {
        sourcefmt = getFormatOption(project, mode);
      }
    }
    if (sourcefmt != null && sourcefmt.length() > 0) {
      ret.addElement(sourcefmt);
    }
    if (absoluteSourcePath != null) {
      ret.addElement("-sp=" + absoluteSourcePath);
    } else {
      ret.addElement("-sp=" + getAbsoluteSourcePath(resource, mode));
    }
    ret.addElement("-jj");

    String[] ar = new String[ret.size()];
    ret.toArray(ar);
    return ar;
  }

  
  /**
   * Depth-first search for a file whose "classFile" property, minus its ".class" ending, equals
   * the name: "a.b.C.class" matches "a.b.C".
   */
  public static IFile findSourceFileForClassName(IContainer con, 
      String classFqn) throws CoreException {
    IResource[] members = con.members();
    for (IResource resource : members) {
      if (resource.getType() == IResource.FOLDER) {
        IFile ret = findSourceFileForClassName((IFolder) resource, classFqn);
        if (ret != null) {
          return ret;
        }
      } else if (resource.getType() == IResource.FILE) {
        IFile file = (IFile) resource;
        String pojoClassNameFqn = getResourcePersistentProperty(file, "classFile");
        // strip the 6 character ".class" extension
        if (pojoClassNameFqn != null && pojoClassNameFqn.length() > 6) {
          pojoClassNameFqn = pojoClassNameFqn.substring(0, 
              pojoClassNameFqn.length() - 6);
          if (pojoClassNameFqn.equals(classFqn)) {
            return file;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Only for projects with the nature. Any earlier label is removed and disposed, then a label
   * showing the compile and runtime modes is added; double-clicking it opens the mode dialog for
   * this project.
   */
  public static void updateStatusLine(IWorkbenchPart part, IProject prj) {
    IStatusLineManager status = null;
    try {
      if (prj.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) {
        if (part instanceof IViewPart) {
          status = ((IViewPart) part).getViewSite().getActionBars().
              getStatusLineManager();  
        } else if (part instanceof IEditorPart) {
          status = ((IEditorPart) part).getEditorSite().
              getActionBars().getStatusLineManager();
        }
      }
    } catch (CoreException e) {
    }
    if (status != null) {
      String contributionId = "com.veltera.editor.projectsettingmode";
      IContributionItem item = status.find(contributionId);
      if (item != null) {
        status.remove(contributionId);
        item.dispose();
      }
      String cs = getCurrentSettingMode(prj, false);
      String rs = getCurrentSettingMode(prj, true);
      String msg = "Compiler mode: '" + cs + "', Runtime mode: '" + rs + "'"; 
      class MyItem extends ControlContribution implements Listener {
        Label label;
        final String text;
        final IProject project;
        MyItem(String id, String text, IProject project) {
          super(id);
          this.text = text;
          this.project = project;
        }
        
        @Override
        protected Control createControl(Composite parent) {
          label = new Label(parent, SWT.NONE);
          label.setText(text);
          label.addListener(SWT.MouseDoubleClick, this);
          return label;
        }
        
        public void dispose() {
          if (label != null) {
            label.dispose();
          }
        }
        
        public void handleEvent(Event event) {
          ChangeCurrentSettingModeHandler.openDialog(label.getShell(), 
              new IProject[] { project });
        } 
      }
      status.add(new MyItem(contributionId, msg, prj));
      status.update(true);
    }
  }

  /**
   * Properties that follows "veltera.conf.copy" entries into further files. Missing or unreadable
   * files are silently ignored.
   */
  private static class ConfigLoader extends Properties {
    /**
     * Absolute paths already loaded, so a file included more than once, including a file that
     * includes itself, is read only once.
     */
    private TreeSet<String> confFiles;
    private String parentDir;
    
    ConfigLoader(String confFile) throws IOException {
      confFiles = new TreeSet<>();
      parentDir = new File(confFile).getParent();
      intLoad(confFile);
    }

    /**
     * A relative include is resolved against the directory of the first file, fixed at
     * construction, not against the file doing the including. A file that does not exist or cannot
     * be read is skipped.
     */
    private void intLoad(String confFile) throws IOException {
      File cp = new File(confFile);
      if (!cp.isAbsolute() && parentDir != null) {
        cp = new File(parentDir + "/" + confFile);
      }              
      if (cp.exists() && cp.isFile() && cp.canRead()) {
        String absoluteConfPath = cp.getAbsolutePath();
        if (!confFiles.contains(absoluteConfPath)) {
          confFiles.add(absoluteConfPath);
          try {
            try (FileInputStream fin = new FileInputStream(absoluteConfPath);
                InputStreamReader reader = new InputStreamReader(fin)) {
              load(reader);
            }
          } catch (IOException e) {
            confFiles.remove(absoluteConfPath);
            throw e;
          }
        }
      }
    }

    /**
     * load stores each entry through put, so an include loads its file at that point, and keys
     * after the include line override the included ones. The include key itself is never stored,
     * and a read failure escapes as RuntimeException.
     */
    public final Object put(Object key, Object value) {
      if ("veltera.conf.copy".equals(key)) {
        if (value instanceof String) {
          try {
            intLoad((String) value);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return null;
      }
      return super.put(key, value);
    }
  }
  
  /**
   * Splits on ";" on Windows and on ";" or ":" elsewhere, so "a;b:c" on Linux gives a, b and c;
   * empty parts are skipped. The tokenizer is shared, so the iterable can be walked only once.
   */
  public static Iterable<String> getPathIterable(String path) {
    String delims = ";";
    if (!Platform.getOS().equals(Platform.OS_WIN32)) {
      delims += ":";
    }
    final StringTokenizer stn = new StringTokenizer(path, delims); 
    return new Iterable<String>() {
      public Iterator<String> iterator() {
        return new Iterator<String>() {
          @Override
          public boolean hasNext() {
            return stn.hasMoreTokens();
          }
          
          @Override
          public String next() {
            return stn.nextToken();
          }
        };
      };
    };
  }

  /**
   * Same splitting rules as getPathIterable, but the tokens are returned as an array.
   */
  public static String[] getPathList(String path) {
    String delims = ";";
    if (!Platform.getOS().equals(Platform.OS_WIN32)) {
      delims += ":";
    }
    StringTokenizer stn = new StringTokenizer(path, delims);
    String[] ret = new String[stn.countTokens()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = stn.nextToken();
    }
    return ret;
  }

  /**
   * Expects "${name}" or "${name:arg}". A value variable is tried before a dynamic one, and an
   * unknown name returns the input unchanged. A failing dynamic variable, or a null value, gives
   * "".
   */
  public static String resolveDynamicVariable(String variable) {
    String ret = variable;
    String var = variable.substring(2, variable.length() - 1);
    int i = var.indexOf(':');
    String arg = null;
    if (i >= 0 && i < var.length() - 1) {
      arg = var.substring(i + 1);
      var = var.substring(0, i);
    }  
    IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
    IValueVariable vv = manager.getValueVariable(var);

    if (vv != null) {
      ret = vv.getValue();
    } else {
      IDynamicVariable v = manager.getDynamicVariable(var);
      if (v != null) {
        try {
          ret = v.getValue(arg);
        } catch (CoreException e) {
          e.printStackTrace();
          ret = "";
        }
      }
    }
    if (ret == null) {
      ret = "";
    }
    return ret;
  }
  
  /**
   * Replaces each complete "${...}" in turn and copies the rest: "x${a}y${b" becomes "x", the
   * value of a, then "y${b", because an unclosed reference is left as it is.
   */
  public static String resolveDynamicVariables(String value) {
    int i, ii = -1;
    StringBuilder s = new StringBuilder();
    while (true) {
      i = ii + 1;
      ii = value.indexOf("${", i); //$NON-NLS-1$
      if (ii >= 0) {
        int ii2 = value.indexOf('}', ii + 2);
        if (ii2 >= 0) {
          s.append(value.substring(i, ii));
          s.append(resolveDynamicVariable(value.substring(ii, ii2 + 1)));
          ii = ii2;
        } else {
          s.append(value.substring(i));
          break;
        }
      } else {
        s.append(value.substring(i));
        break;
      }
    }
    return s.toString();
  }
  
  /**
   * Variables whose names end in "_prompt" are filtered out. The chosen expression is inserted at
   * the caret, and the method returns false when the dialog gives no expression.
   */
  public static boolean showStringVariableSelectionDialog(Shell shell, Text field) {
    StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(shell);
    dialog.addVariableFilter(new StringVariableSelectionDialog.VariableFilter() {
          @Override
          public boolean isFiltered(IDynamicVariable variable) {
            return variable.getName().endsWith("_prompt");
          }
        });
    dialog.open();
    String variableExpression = dialog.getVariableExpression();
    if (variableExpression != null) {
      String text = field.getText();
      int pos = field.getCaretPosition();
      field.setText(new StringBuilder(text).insert(pos, variableExpression).toString());
      return true;
    }
    return false;
  }

  /**
   * Return true if value contains a ${} variable. 
   */
  public static boolean containsDynamicVariables(String value) {
    if (value != null && value.length() > 3) {
      int ii = value.indexOf("${"); //$NON-NLS-1$
      if (ii >= 0) {
        int ii2 = value.indexOf('}', ii + 2);
        if (ii2 > ii + 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Separates single clicks from double clicks. A release inside the widget after a button-1 press
   * schedules a single click after the double-click time. A double click in between raises
   * clickCount, so the delayed callback sees a count other than 1 and does not fire.
   */
  public static abstract class ExtendedMouseListener implements MouseListener {
    private boolean armed;
    private int clickCount = 1;
    private MouseEvent clickEvent;
      
    public final void mouseDoubleClick(MouseEvent e) {
      armed = false;
      clickCount++;
      e.count = clickCount;
      mouseClicked(e);
    }

    public abstract void mousePressed(MouseEvent e);
    public abstract void mouseReleased(MouseEvent e);
      
    public final void mouseDown(MouseEvent e) {
      if (e.button == 1) {
        armed = true;
      }
      mousePressed(e);
    }

    public final void mouseUp(final MouseEvent e) {
      if (armed && inRange(e)) {
        clickCount = 1;
        clickEvent = e;
        Display.getDefault().timerExec
        (Display.getDefault().getDoubleClickTime(),
         () -> {
          if (clickCount == 1) {
            clickEvent.count = 1;
            mouseClicked(clickEvent);
          }
        });
      }
      armed = false;
      mouseReleased(e);
    }

    /**
     * The release counts only inside the widget's bounds, edges included.
     */
    private boolean inRange(MouseEvent e) {
      Point size = ((Control) e.widget).getSize();
      return e.x >= 0 && e.x <= size.x && e.y >= 0 && e.y <= size.y;
    }

    public abstract void mouseClicked(MouseEvent e);
  }

  /**
   * True when the first character is 1 to 9, Y or T in either case: "true" and "5" pass, while
   * "0", "false" and "" fail.
   */
  public static boolean isTrue(String s) {
    if (s.length() > 0) {
      switch (s.charAt(0)) { 
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case 'Y':
      case 'y':
      case 'T':
      case 't':
        return true;
      }
    }
    return false;
  }

  /**
   * One-shot timer. Each start schedules execute once after the delay, on the timer's thread.
   * restart cancels any pending run before scheduling a new one.
   */
  public static abstract class Timer extends java.util.Timer {
    private int delay;
    private TimerTask task;
    
    public Timer(int delay) {
      this.delay = delay;
    }
    
    public int getDelay() {
      return delay;
    }
    
    public void setDelay(int delay) {
      this.delay = delay;
    }    

    public abstract void execute();
    
    /**
     * purge drops cancelled tasks from the queue before the new task is scheduled; the task
     * cancels itself after running.
     */
    public synchronized void start() {
      purge();
      schedule(task = new TimerTask() {
            public void run() {
              Timer.this.execute();
              cancel();
            } 
        }, delay);
    }
    
    public synchronized void restart() {
      stop();
      start();
    }
    
    public synchronized void stop() {
      if (task != null) {
        task.cancel();
        task = null;
      }
    }
  }
	
}
