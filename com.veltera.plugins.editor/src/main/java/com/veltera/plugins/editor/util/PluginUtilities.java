package com.veltera.plugins.editor.util;

import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.ICompilerExtension3;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.InvokeNotifier;
import com.veltera.interfaces.compiler.ReferencedPccNotifier;
import com.veltera.interfaces.compiler.VerbNotifier;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IDebuggerExtension2;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.util.intf.Factory;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.console.IOConsole;
import org.osgi.framework.Bundle;

public class PluginUtilities {
	private static final String EOL = System.getProperty("line.separator", "\n");
	
	public final static String pathSeparator = ";"; 

	/**
	 * Discards every byte written.
	 */
	public static final OutputStream dummyOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {}
	};

	/**
	 * Null sorts before any string, and two nulls are equal.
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
	
	private static final Set<String> imageExtensions = new HashSet<String>();
	static {
		imageExtensions.add("jpg");
		imageExtensions.add("jpeg");
		imageExtensions.add("bmp");
		imageExtensions.add("gif");
		imageExtensions.add("png");
	}
	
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
	
	public static final Set<String> FIXED_COMP_OPTS = new HashSet<String>();
	static {
		// The fixed option names are whitespace-separated tokens from the resource bundle.
		StringTokenizer st = new StringTokenizer(IsresourceBundle.getString("veltera.reconciler.fixedopts"));
		while(st.hasMoreTokens()) {
			FIXED_COMP_OPTS.add(st.nextToken());
		}
	}

	public static final String TAIL_DELIM_STRING = " =():\".,";
	public static final String HEAD_DELIM_STRING = " =(:\",";

	public static final String DEFAULT_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";
	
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
	private static final String domainNameRule = "(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum}))((\\.)(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))|(\\p{Alnum})))*";

	private static Map<IResource, PropertyChangeSupport> resourceListeners = new HashMap<IResource, PropertyChangeSupport>();

	public static final String FIXED_TREE_ITEM = "$$FIXED$$";

	private static int browserIdProg;

	public static final String[] TEXT_FILE_EXTENSIONS = new String[] {"cl2", "cbl", "cob", "cpy", "css", "def", "evt", "fd", "htm", "html",
		"java", "js", "jsp", "list", "lks", "mf", "mnu", "pco", "prc", "prd", "properties", "rpt", "scr", "sl",
		"txt", "xml", "xsd", "wrk", "wsdl"};

	private static final StringBuffer buffer = new StringBuffer();

	private static final Set<String> TEXT_FILE_EXTENSIONS_SET = new HashSet<String>(Arrays.asList(TEXT_FILE_EXTENSIONS));

	public static File getStateLocation() {
		IPath loc = VelteraEditorPlugin.getDefault().getStateLocation();
		return loc != null ? loc.toFile() : null;
	}

	private static void checkFilename(String filename, IOptionList options) throws InternalErrorException {
		// A source named *.err conflicts with error-file options, and *.list with listing-file
		// options.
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

	public static boolean isSourceFormat(String opt) {
		for (int i = 0; i < PluginUtilities.SOURCE_FORMAT_OPTIONS.length; ++i) {
			if (opt.equals(PluginUtilities.SOURCE_FORMAT_OPTIONS[i])) {
				return true;
			}
		}
		return false;
	}
	
	public static String getPropertyFileLocation(IProject prj) {
		try {
			IContainer resources = PluginUtilities.getResourcesFolder(prj);
			if (resources == null) {
				return null;
			}
			IFile file = resources.getFile(new Path("veltera.properties"));
			IPath path;
			// Returns null when the file is missing or has no local file-system location.
			if (!file.exists() || (path = file.getLocation()) == null) {
				return null;
			}
			return path.toOSString();
		} catch (CoreException ex) {
			return null;
		}
	}

	public static IPcc pccAnalyze(String filename, IOptionList options, String sourcePath, IErrors errors, Reader buffer, IProject prj, InvokeNotifier notifier, VerbNotifier verbNotifier, FileFinder fileFinder) {
		ICompiler c = Factory.getCompiler(prj);
		IRuntime r = Factory.getRuntime(prj);
		markNoVelteraRuntimeThread(r);
		try {
			LicenseController.licinfo(new String(getCompA()), null);
		} catch (MissingLicenseException ex) {
			throw new InternalErrorException("velteRa Compiler: " + ex.getMessage());
		}
		// System.out and System.err are process-wide. Compiler output is silenced during analysis
		// and the original streams are restored in finally.
		PrintStream curErr = System.err;
		PrintStream curOut = System.out;
		HashMap<String, String>[] maps = null;
		try {
			PrintStream dummyPrintStream = new PrintStream(PluginUtilities.dummyOutputStream);
			System.setOut(dummyPrintStream);
			System.setErr(dummyPrintStream);
			checkFilename(filename, options);
			// A finder is built from the project only when the caller supplied none.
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
			maps = setProperties(propLoc, filename, true, prj, c, r, null, options, errors, null);
			IPcc pcc = null;
			// analyze runs only if setProperties reported no errors at level 4, the level it uses
			// for option conflicts.
			if (errors.getErrorCount(4) == 0) {
				pcc = c.analyze(filename, options, errors, buffer, fileFinder);
			}
			return pcc;
		} finally {
			System.setOut(curOut);
			System.setErr(curErr);
			c.setInvokeNotifier(null);
			c.setVerbNotifier(null);
			// maps is null when no properties file applied, so nothing needs restoring.
			if (maps != null) {
				restoreProperties(maps, r);
			}
		}
	}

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
		PrintStream outErr = new PrintStream(console.newOutputStream());
		System.setOut(outErr);
		System.setErr(outErr);
		try {
			// A non-empty runPath always ends with the platform separator, so file names can be
			// appended directly.
			if (runPath != null && runPath.length() > 0) {
				if (!runPath.endsWith(File.separator)) {
					runPath += File.separator;
				}
			}
			checkFilename(filename, options);
			ProjectFileFinder fileFinder = null;
			IPath loc;
			// The resource's own directory is appended last to the search path. "a;b" becomes
			// "a;b;/ws/p/src".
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
			if (c instanceof ICompilerExtension3) {
				((ICompilerExtension3)c).setReferencedPccNotifier(notifier);
			}
			boolean[] listenerStarted = new boolean[1];
			IDebugger d = Factory.getDebugger(prj);
			HashMap<String, String>[] maps = setProperties(propLoc, filename, false, prj, c, r, d, options, errors, listenerStarted);
			IPcc pcc = null;
			if (errors.getErrorCount(4) == 0) {
				try {
					pcc = c.run(filename, runPath, options, runOptions, errors, reader, waitTermination, fileFinder);
				} catch (Exception ex) {
					try {
						pcc = c.getPcc(ex);
					} catch (IllegalArgumentException ex1) {
						throw new InternalErrorException(ex);
					}
				}
			}
			// The debug listener is stopped only if setProperties started it.
			if (maps != null) {
				if (listenerStarted[0]) {
					((IDebuggerExtension2)d).stopListener(true);
				}
				restoreProperties(maps, r);
			}
			return new Object[] {pcc, fileFinder};
		} finally {
			if (c instanceof ICompilerExtension3) {
				((ICompilerExtension3)c).setReferencedPccNotifier(null);
			}
			System.setOut(curOut);
			System.setErr(curErr);
			// Closing the console stream happens after the original streams are back in place.
			outErr.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String>[] setProperties(String propLoc, String filename, boolean forCodeAnalysis, IProject prj, ICompiler c, IRuntime r, IDebugger d, IOptionList options, IErrors errors, boolean[] listenerStarted) {
		String extFile = null;
		String extFile1 = null;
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
			for (String file : files) {
				try {
					// A file that cannot be read is skipped, and the remaining files still load.
					p.putAll(new ConfigLoader(file));
				} catch (IOException ex) {
					// ignore
				}
			}
			String oldEnc = System.getProperty("file.encoding");
			String fileEnc = getCharset(prj);
			// The original encoding is saved in maps[1] before the project charset is applied.
			// oldEnc stays non-null only when the encoding was actually changed.
			if (!fileEnc.equals(oldEnc)) {
				maps[1].put("file.encoding", oldEnc);
				System.setProperty("file.encoding", fileEnc);
			} else {
				oldEnc = null;
			}
			IDebugger d1;
			if (!forCodeAnalysis && (d1 = Factory.getDebugger(prj)) instanceof IDebuggerExtension2) {
				IDebuggerExtension2 d2 = (IDebuggerExtension2)d1;
				String debugPropKey;
				// Runtimes reporting version 2023 or later read the debug level from a different
				// key.
				if (r instanceof IRuntimeExtension && ((IRuntimeExtension)r).getVersionNumber() >= 2023) {
					debugPropKey = "veltera.compiler.rundebug";
				} else {
					debugPropKey = "veltera.rundebug";
				}
				int debugLevel = 0;
				try {
					debugLevel = Integer.parseInt(p.getProperty(debugPropKey, "0"));
				} catch (Exception ex) {} 
				if (debugLevel > 0) {
					int bindPort = 9999;
					try {
						bindPort = Integer.parseInt(p.getProperty("veltera.debug.port", "9999"));
					} catch (Exception ex) {} 
					boolean redirectStreams = isTrue(p.getProperty("veltera.rundebug.redirect_streams",
							p.getProperty("veltera.redirect_streams", "true")));
					boolean waitForClient = isTrue(p.getProperty("veltera.rundebug.auto_pause", "false"));
					// The debug keys are removed so the loop below does not forward them to the
					// runtime or to System properties.
					p.remove("veltera.rundebug");
					p.remove("veltera.debug.port");
					p.remove("veltera.rundebug.redirect_streams");
					p.remove("veltera.redirect_streams");
					p.remove("veltera.rundebug.auto_pause");
					// listenerStarted must be non-null here. pccAnalyze passes null, but it sets
					// forCodeAnalysis, so this branch is never reached from it.
					d2.startListener(debugLevel, bindPort, redirectStreams, true, waitForClient ? 1 : 0);
					listenerStarted[0] = true;
				}
			}
			String prop;
			Enumeration<String> e = (Enumeration<String>)p.propertyNames();
			while(e.hasMoreElements()) {
				prop = e.nextElement();
				if (prop.equals("veltera.compiler.options")) {
					Enumeration<String> e1 = c.getCompilerOptionsStringTokenizer(p.getProperty(prop));
					List<String> opts = new ArrayList<String>();
					String part, str;
					int idx;
					while(e1.hasMoreElements()) {
						part = str = e1.nextElement();
						// For "-cp=lib/a.jar" the key becomes "-cp=" and part keeps the whole
						// token.
						if ((idx = str.indexOf((int)'=')) >= 0) {
							str = str.substring(0, idx + 1);
						}
						// Only "-od=" is always dropped; for code analysis an option is kept only
						// if its name is in FIXED_COMP_OPTS. Options with a value are matched by
						// the name up to and including "=".
						if (!"-od=".equalsIgnoreCase(str) && (!forCodeAnalysis || PluginUtilities.FIXED_COMP_OPTS.contains(str))) {
							if (prj != null && isFileSystemOption(c, str)) {
								// The value of a file-system option is rebuilt as a path list that
								// buildAbsoluteSourcePathList resolves against the project.
								part = str + PluginUtilities.buildAbsoluteSourcePathList(part.substring(idx + 1), prj);
							}
							opts.add(part);
						}
					}
					options.addOptions(opts.toArray(new String[opts.size()]), true);
					// a listing option conflicts with a source file named *.list
					if (options.getOption("-lo=") == null) {
						str = "-lf";
						if (options.getOption(str) != null || options.getOption(str = "-ld") != null || options.getOption(str =  "-lfo") != null) {
							if (filename != null) {
								if (filename.endsWith(".list")) {
									errors.print(116, 4, c.newToken(0, str, 1, 0, filename), str);
								}
							}
						}
					}
					// Validation runs on the merged option list, after the config-file options are
					// added.
					options.checkOptions();
					if (options.hasErrors()) {
						errors.print(116, 4, c.newToken(0, options.getErrors(), 1, 0, filename), options.getErrors());
					}
				} else if (!forCodeAnalysis && (prop.equals("veltera.compiler.easydb.output") || prop.equals("veltera.compiler.easydb.sql.output"))) {
					// A relative easydb output name is placed in the source file's directory. With
					// filename "/src/a.cbl", "out/x.sql" becomes "/src/out/x.sql".
					maps[0].put(prop, r.getProperty(prop, null));
					String outFilename = p.getProperty(prop);
					if(!new File(outFilename).isAbsolute()){
						String path = new File(filename).getParent();
						String pathStr = path == null ? "" : path + File.separator;
						outFilename = pathStr + outFilename;
					}
					r.setProperty(prop, outFilename);
				} else if (prop.startsWith("veltera.")) {
					// tracelevel and logfile are never forwarded. The easydb switches are withheld
					// only during code analysis.
					if (!prop.equals("veltera.tracelevel") && !prop.equals("veltera.logfile") && !(forCodeAnalysis && (prop.equals("veltera.compiler.easydb") || prop.equals("veltera.compiler.easydb.sql")))) {
						maps[0].put(prop, r.getProperty(prop, null));
						r.setProperty(prop, p.getProperty(prop));						
					}
				} else {
					// If the encoding was changed above, a file.encoding key from the config must
					// not overwrite the saved original with the new value.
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
	 * Reverses setProperties. A saved null means the property did not exist, so it is unset or
	 * cleared rather than set.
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

	public static CopyFileName[] getCopyFileNames(Vector v) {
		try {
			CopyFileName[] copyFileNames = new CopyFileName[v.size()];
			for (int i = 0, sz = v.size(); i < sz; i++) {
				String[] copyData = (String[]) v.elementAt(i);
				// Each entry must be a String[] holding a name, an integer and a string. Any
				// malformed entry yields an empty array, not a partial one.
				copyFileNames[i] = new CopyFileName(copyData[0], Integer.parseInt(copyData[1]), copyData[2]);
			}
			return copyFileNames;
		} catch (Exception ex) { 
			return new CopyFileName[0]; 
		}
	}

	public static String getPluginInstallLocation(String bid) throws IOException, URISyntaxException {
		Bundle bundle = Platform.getBundle(bid);
		if (bundle == null) {
			return null;
		}
		String path = FileLocator.toFileURL(bundle.getEntry("/")).getPath();
		// On Windows a file URL path starts with a slash before the drive letter, so "/C:/x/"
		// becomes "C:/x/".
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

	public static String getVelteraNativeLibraryPath(IProject prj) {
		String velteraDir = getVelteraInstallationDirectory(prj);
		// This literal marks the runtime bundled with the plugin rather than an installation
		// directory.
		if ("Embedded velteRa".equals(velteraDir)) {
			return getEmbeddedVelteraNativeLibraryPath();
		}
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			return velteraDir + "/bin";
		}
		return velteraDir + "/native/lib";
	}
	
	public static List<File> getEmbeddedVelteraLibraryFiles() {
		List<File> files = new ArrayList<File>();
		try {
			String basePath = PluginUtilities.getPluginInstallLocation(PluginUtilities.LIBRARIES_PLUGIN_ID);
			if (basePath == null) {
				return files;
			}
			File baseDir = new File(basePath);
			File libDir = new File(baseDir.getAbsolutePath() + File.separator + "libs");
			// Only jars are listed, except isinterface.jar and isdocking.jar.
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
			// Any failure is logged and the files gathered so far are returned.
			PluginUtilities.log(ex);
		}
		return files;
	}
	
}
