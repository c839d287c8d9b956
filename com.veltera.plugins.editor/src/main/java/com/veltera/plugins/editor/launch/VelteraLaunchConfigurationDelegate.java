/*
 * Launches programs from Eclipse launch configurations, either as a local JVM process or as a
 * client connected to a remote host, in run, coverage or debug mode. launch picks a path from the
 * mode and the configured hosts. doExecute and doExecuteClient assemble a classpath, a java
 * command line and an environment (through getEnv) and start the process with DebugPlugin.exec.
 * Debug runs attach either an in-IDE VelteraDebugTarget or an external GraphDebugger process
 * through remoteDebug. Coverage, profiler and unit-test runs write XML result files, which a
 * watcher thread hands to the matching views on the UI thread once the process ends. Any failure
 * goes through handleError, which shows the message and terminates and removes the launch.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraSourceLookupDirector;
import com.veltera.plugins.editor.debug.VelteraSourceLookupParticipant;
import com.veltera.plugins.editor.lafs.LookAndFeelDescriptor;
import com.veltera.plugins.editor.lafs.LookAndFeelManager;
import com.veltera.plugins.editor.preferences.EasyDBOptionList;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.CoverageView;
import com.veltera.plugins.editor.views.ProfilerView;
import com.veltera.plugins.editor.views.UnitTestView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.containers.CompositeSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ContainerSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class VelteraLaunchConfigurationDelegate extends LaunchConfigurationDelegate
{
	public static final String ID = "VelteraConfigurationType";
	/**
	 * Keys under which launch settings are read from the ILaunchConfiguration; changing a value
	 * makes configurations already saved under the old key fall back to the defaults given at each
	 * getAttribute call.
	 */
	public static final String PROJECTNAME_ATTR = "projectname";
	public static final String PROGNAME_ATTR = "progname";
	public static final String CLASSPATH_ATTR = "classpath";
	public static final String ENV_VAR_ATTR = "envvar";
	public static final String APPEND_ENV_ATTR = "appendenv";
	public static final String SYSTEM_PROP_ATTR = "systemprops";
	public static final String LAF_ATTR = "lafprops";
	public static final String UTILITY_ATTR = "utilityprop";
	public static final String CONFIGURATION_FILE_ATTR = "conffileprop";
	public static final String ARGUMENTS_ATTR = "arguments";
	public static final String WORKDIR_ATTR = "workdir";
	public static final String OUTDIR_ATTR = "outdir";
	public static final String REMOTE_HOST_ATTR = "remotehost";
	public static final String REMOTE_PORT_ATTR = "remoteport";
	public static final String WD2_ATTR = "wd2";
	public static final String BRIDGE_PROGRAMS_ATTR = "bridgePrograms";
	public static final String COVERAGE_INCLUDES_ATTR = "coverageIncludes";
	public static final String COVERAGE_EXCLUDES_ATTR = "coverageExcludes";
	public static final String PROFILER_ENABLED_ATTR = "profilerEnabled";
	public static final String PROFILER_INCLUDES_ATTR = "profilerIncludes";
	public static final String PROFILER_EXCLUDES_ATTR = "profilerExcludes";
	public static final String CLIENT_HOST_ATTR = "clienthost";
	public static final String CLIENT_PORT_ATTR = "clientport";
	public static final String CLIENT_CONF_FILE_ATTR = "clientconffile";
	public static final String CLIENT_LOC_CONF_FILE_ATTR = "clientlocconffile";
	public static final String CLIENT_UPT_CONF_FILE_ATTR = "clientuptconffile";
	public static final String CLIENT_USER_ATTR = "clientuser";
	public static final String CLIENT_PASSWORD_ATTR = "clientpassword";
	public static final String CLIENT_NODISCONNECTERR_ATTR = "clientnodisconnecterr";
	public static final String REMOTE_SERVER_RUNTIME_MODE_ATTR = "rsruntimemode";

    
	private final static byte[] LICENSE_NAME = {
		105, 115, 99, 111, 98, 111, 108, 46, 108, 105, 
		99, 101, 110, 115, 101                         };
	private final static byte[] EIS_LICENSE_NAME = {
		105, 115, 99, 111, 98, 111, 108, 46, 101, 105, 
		115, 46, 108, 105, 99, 101, 110, 115, 101      };
	private final static byte[] MOBILE_LICENSE_NAME = {
		105, 115, 99, 111, 98, 111, 108, 46, 109, 111, 
		98, 105, 108, 101, 46, 108, 105, 99, 101, 110, 
		115, 101             };

	/**
	 * Cached instrumentation agent jar built by getJavaAgentJarFile; it is shared by all launches
	 * and rebuilt when the file on disk has disappeared.
	 */
	private static File javaagentjar;
	/**
	 * Read once when the class loads; compared with Platform.OS_WIN32 to choose PATH or
	 * LD_LIBRARY_PATH, to quote the code prefix argument and to strip the leading slash of bundle
	 * file URLs.
	 */
	private static final String OS = Platform.getOS();

	@SuppressWarnings("deprecation")
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		// One delegate serves both the plain and the unit-test configuration types, so the type
		// identifier decides whether the unit-test arguments are built.
		boolean isUnitTest = "VelteraUnitTestConfigurationType".equals(configuration.getType().getIdentifier());
		String remoteHost = configuration.getAttribute(REMOTE_HOST_ATTR, (String)null);
		String clientHost = configuration.getAttribute(CLIENT_HOST_ATTR, (String)null);
	    // When this preference is set, debugging starts a separate GraphDebugger process instead
	    // of adding a VelteraDebugTarget to the launch.
	    boolean useExtDebug = VelteraEditorPlugin.getBooleanFromStore("veltera.useextdebug"); 
		IProject project = null;
		String rsRuntimeMode = null;
		// The project is resolved only for client launches that have a runtime mode; in every
		// other case it stays null here, and doExecute resolves its own project.
		if (clientHost != null) {
			rsRuntimeMode = configuration.getAttribute(REMOTE_SERVER_RUNTIME_MODE_ATTR, (String)null);
			if (rsRuntimeMode != null) {
				String projectName = configuration.getAttribute(PROJECTNAME_ATTR,(String)null);
				if (projectName != null) {
					project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				}
			}
		}
		// Modes are compared without regard to case. Any mode other than run, velteraCoverage or
		// debug does nothing.
		if (mode.equalsIgnoreCase("run")) {
			if (clientHost != null) doExecuteClient(configuration, launch, project, mode, clientHost, 0);
			else doExecute(configuration, launch, mode, isUnitTest);
		} else if (mode.equalsIgnoreCase("velteraCoverage")) {
			doExecute(configuration, launch, mode, true, isUnitTest);
		} else if (mode.equalsIgnoreCase("debug")) {
			if (clientHost != null) {
				if (rsRuntimeMode != null) {
					// In runtime mode the client handler is started first and
					// getMultitaskingDebugPort blocks until it publishes a debug port; no debugger
					// is attached when the process ends without publishing one.
					String multitaskingDebugPort = getMultitaskingDebugPort(doExecuteClient(configuration, launch, project, mode, clientHost, 0));
					if (multitaskingDebugPort != null) remoteDebug(configuration, launch, project, clientHost, useExtDebug, Integer.parseInt(multitaskingDebugPort));
				} else {
					// Without a runtime mode a debug listener is first started on the server
					// through a helper client run, and its exit code picks one of three routes
					// below.
					String clientPort = configuration.getAttribute(CLIENT_PORT_ATTR, "");
					int debugListenerPort = -1;
					try {
						// Any exception leaves the port at -1, which is reported as a connection
						// error just below.
						debugListenerPort = startDebugListener(clientHost, clientPort, project);
					} catch (Exception ex) {}
					if (debugListenerPort < 0) throw new CoreException(new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", IsresourceBundle.getString("debug_conn_err_msg"), null));
					if (debugListenerPort > 0) {
						// An exit code above 1 is used as the debug port handed to the client;
						// exactly 1 means the default 9999, so exit code 1 gives
						// -Dide.debugport=9999 and exit code 5005 gives -Dide.debugport=5005.
						String multitaskingDebugPort = getMultitaskingDebugPort(doExecuteClient(configuration, launch, project, mode, clientHost, debugListenerPort > 1 ? debugListenerPort : 9999));
						if (multitaskingDebugPort != null) {
							remoteDebug(configuration, launch, null, clientHost, useExtDebug, Integer.parseInt(multitaskingDebugPort));
						}
						else throw new CoreException(new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", IsresourceBundle.getString("debug_conn_err_msg"), null));
					} else {
						// Exit code 0: the debugger attaches to the configured remote port
						// (default 9999) before the client starts, and a background thread stops
						// the listener once the client process exits.
						remoteDebug(configuration, launch, null, clientHost, useExtDebug, configuration.getAttribute(REMOTE_PORT_ATTR, 9999));
						final Process process = doExecuteClient(configuration, launch, project, mode, clientHost, 0);
						if (process != null) {
							final IProject projectFinal = project;
							new Thread(() ->
							{
								try
								{
									process.waitFor();
								} 
								catch (InterruptedException e1)
								{
									//do nothing
								}
								try
								{
									stopDebugListener(clientHost, clientPort, projectFinal);
								} 
								catch (Exception e1)
								{
									//do nothing
								}
							}).start();
						}
					}
				}
			} else if (remoteHost != null) {
				// Attaches to an already running remote program; nothing is started locally.
				remoteDebug(configuration, launch, null, remoteHost, useExtDebug, configuration.getAttribute(REMOTE_PORT_ATTR, 9999));	
			} else {
				doExecute(configuration, launch, mode, isUnitTest);	
			}
		}
	}
	
	/**
	 * Polls the Java Preferences node "debug" under the package of the client handler class for a
	 * "port" key that the started process is expected to write. The old key is removed first so a
	 * stale value is not read. The loop checks every 500 ms and returns null as soon as the
	 * process is no longer alive; once a port appears the node is removed so the next launch
	 * starts clean. Any exception, such as a failed class load, also yields whatever port was read
	 * so far, usually null.
	 */
	private static String getMultitaskingDebugPort(Process process) {
		String port = null;
		try {
			Class<?> clientHandlerClass = Factory.loadClass(null, "com.veltera.gui.client.IDEClientHandler", true);
			Preferences preferences = Preferences.userNodeForPackage(clientHandlerClass).node("debug");
			preferences.remove("port");
			do {
				if (!process.isAlive()) return port;
				Thread.sleep(500);
				port = preferences.get("port", (String)null);
			} while (port == null);
			try {
				preferences.removeNode();
			} catch (BackingStoreException ex) {}
		} catch (Exception ex) {}
		return port;
	}
	
	/**
	 * Runs later on the UI thread because it may be called from the result-watcher thread; it
	 * opens the unit test view and passes it the result file, the configuration name, the elapsed
	 * time and the project.
	 */
	private void setUnitTestViewInput(final String sessionFileName, final String configName, final long elapsed, final IProject project) {
		Display.getDefault().asyncExec(() ->
		{
			IViewPart pViewPart = null;
			try
			{
				pViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.veltera.editor.views.UnitTest");
				if (pViewPart instanceof UnitTestView) {
					UnitTestView pView = (UnitTestView)pViewPart;
					pView.setSessionFileName(sessionFileName, configName, elapsed, project);
				}
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		});	
	}
	
	/**
	 * Opens the coverage view on the UI thread and imports the session XML; the file is then only
	 * marked for deletion when the IDE's JVM exits, so it stays on disk for the rest of the
	 * session.
	 */
	private void setCoverageViewInput(final String fileName) {
		Display.getDefault().asyncExec(() ->
		{
			IViewPart pViewPart = null;
			try
			{
				pViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.veltera.editor.views.Coverage");
				if (pViewPart instanceof CoverageView) {
					CoverageView pView = (CoverageView)pViewPart;
					File file = new File(fileName);
					pView.importSession(fileName);
					file.deleteOnExit();
				}
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Same pattern as the coverage view: the profiler XML is handed to the view and marked for
	 * deletion at JVM exit.
	 */
	private void setProfilerViewInput(final String fileName, final IProject project) {
		Display.getDefault().asyncExec(() ->
		{
			IViewPart pViewPart = null;
			try
			{
				pViewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.veltera.editor.views.Profiler");
				if (pViewPart instanceof ProfilerView) {
					ProfilerView pView = (ProfilerView)pViewPart;
					File file = new File(fileName);
					pView.setSessionFileName(fileName, project);
					file.deleteOnExit();
				}
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Starts a GUI client that connects to clientHost and returns its Process, or null when
	 * starting failed, in which case handleError has already terminated the launch. With a runtime
	 * mode the client handler gets positional arguments and an environment without the configured
	 * variables; otherwise the client class gets flag-style options, the configured system
	 * properties, program arguments, environment and working directory. The classpath is passed
	 * only through the CLASSPATH variable built by getEnv.
	 */
	private static Process doExecuteClient(ILaunchConfiguration configuration, ILaunch launch, IProject project, String mode, String clientHost, int debugPort) {
		String label = "velteRa Client";
		Process process = null;
		try
		{
			// Classpath
			String rsRuntimeMode = configuration.getAttribute(REMOTE_SERVER_RUNTIME_MODE_ATTR, (String)null);
			StringBuilder classpath = new StringBuilder(".");
			// The configured classpath and the screen painter library are added only without a
			// runtime mode; the library path for the project is added in both cases.
			if (rsRuntimeMode == null) {
				String cp = configuration.getAttribute(CLASSPATH_ATTR, (String)null);
				if (cp != null && cp.length() > 0) classpath.append(File.pathSeparator).append(PluginUtilities.getAbsoluteClassPathList(cp));
			} else {
				label = configuration.getName();
			}
			String path = PluginUtilities.getVelteraLibraryPath(project);
			if (path != null && path.length() > 0) classpath.append(File.pathSeparator).append(path);
			if (rsRuntimeMode == null) {
				path = PluginUtilities.getScreenPainterLibraryPath();
				if (path != null && path.length() > 0) classpath.append(File.pathSeparator).append(path);
			}
			
			String laf = configuration.getAttribute(LAF_ATTR, "").trim();
			String className = null;
			// The current look and feel's library and class are used only when no explicit
			// look-and-feel argument is configured.
			if (laf.length() == 0) {
				LookAndFeelDescriptor descriptor = LookAndFeelManager.getInstance().getCurrentLookAndFeel();
				if (descriptor != null) {
					if (descriptor.getLibraryName() != null) classpath.append(File.pathSeparator).append(descriptor.getLibraryName());
					className = descriptor.getClassName();
				}
			}
			String cp = classpath.toString();
			
			StringTokenizer st = null;
			String wdPath = null;
			File workingDirectory = null;
			Object progArgs = null;
			String pname = PluginUtilities.resolveDynamicVariables(configuration.getAttribute(ARGUMENTS_ATTR, ""));			
			// Program arguments are split on whitespace; in runtime mode they are not passed to
			// the process and only extend the process label.
			StringTokenizer pnst = new StringTokenizer(pname);
			Vector v;
			if (rsRuntimeMode == null) {
				st = new StringTokenizer(PluginUtilities.resolveDynamicVariables(configuration.getAttribute(SYSTEM_PROP_ATTR, "")));
				wdPath = PluginUtilities.resolveDynamicVariables(configuration.getAttribute(WORKDIR_ATTR, ""));
			}
			v = new Vector();
			String tmp = System.getProperty("java.home",null);
			if (tmp != null) v.addElement(tmp+"/bin/java");
			else v.addElement("java");
			boolean usr_laf = false;
			if (rsRuntimeMode == null) {
				while (st.hasMoreTokens()) {
					tmp = st.nextToken();
					// A -Dswing.defaultlaf property given by the user takes precedence, so the
					// current look-and-feel class is then not added.
					usr_laf |= tmp.startsWith("-Dswing.defaultlaf=");
					v.addElement(tmp);
				}
			}
			if (!usr_laf && className != null)
				v.addElement("-Dswing.defaultlaf=" + className);
			
			String port = configuration.getAttribute(CLIENT_PORT_ATTR, "");
			
			String[] cmdarray;
			String[] envp;
			if (rsRuntimeMode != null) {
				v.addElement("com.veltera.gui.client.IDEClientHandler");
				v.addElement(clientHost);
				v.addElement(port);
				v.addElement(configuration.getAttribute(PROGNAME_ATTR, ""));
				v.addElement(configuration.getAttribute(OUTDIR_ATTR, "."));
				v.addElement(rsRuntimeMode);
				// Only the part after the first '/' is passed; "Local/client.properties" becomes
				// "client.properties", and a value without '/' is passed whole because indexOf
				// returns -1.
				String tmp1 = configuration.getAttribute(CLIENT_LOC_CONF_FILE_ATTR, "");
				if (tmp1.length() > 0) {
					v.addElement("-c");
					v.addElement(tmp1.substring(tmp1.indexOf('/') + 1));
				}
				// Mode is compared case-sensitively here, unlike in launch, so only the exact
				// string "debug" adds the debug argument.
				if ("debug".equals(mode)) {
					v.addElement(mode);
				}
				envp = getEnv(null, cp, null);
			} else {
				// Set only by launch when a debug listener reported a port; 0 means no debug port
				// property.
				if (debugPort > 0) v.addElement("-Dide.debugport=" + debugPort);
				v.addElement("com.veltera.gui.client.Client");
				if (port.length() > 0) {
					v.addElement("-port");
					v.addElement(port);
				}
				if (clientHost.length() > 0) {
					v.addElement("-hostname");
					v.addElement(clientHost);
				}
				
				tmp = configuration.getAttribute(CLIENT_CONF_FILE_ATTR, "");
				if (tmp.length() > 0) {
					v.addElement("-c");
					v.addElement(tmp);
				}
				tmp = configuration.getAttribute(CLIENT_LOC_CONF_FILE_ATTR, "");
				if (tmp.length() > 0) {
					v.addElement("-lc");
					v.addElement(tmp);
				}
				tmp = configuration.getAttribute(CLIENT_UPT_CONF_FILE_ATTR, "");
				if (tmp.length() > 0) {
					v.addElement("-uc");
					v.addElement(tmp);
				}
				if (laf.length() > 0) {
					v.addElement(laf);
				}
				if (configuration.getAttribute(UTILITY_ATTR, false)) {
					v.addElement("-utility");
				}
				if (configuration.getAttribute(CLIENT_NODISCONNECTERR_ATTR, false)) {
					v.addElement("-nodisconnecterr");
				}
				tmp = configuration.getAttribute(CLIENT_USER_ATTR, "");
				if (tmp.length() > 0) {
					v.addElement("-user");
					v.addElement(tmp);
				}
				tmp = configuration.getAttribute(CLIENT_PASSWORD_ATTR, "");
				if (tmp.length() > 0) {
					v.addElement("-password");
					v.addElement(tmp);
				}
				// Always appended after the client options and before the program arguments, which
				// therefore come last on the command line.
				v.addElement("-noupdate");

				while (pnst.hasMoreTokens()) {
					v.addElement(pnst.nextToken());
				}
				envp = getEnv(configuration, cp, null);
				workingDirectory = wdPath != null && wdPath.length() > 0 ? new File(wdPath) : null;
			}
			cmdarray = new String[v.size()];
			v.copyInto(cmdarray);

			if (envp != null)
				process = DebugPlugin.exec(cmdarray, workingDirectory, envp);
			else
				process = DebugPlugin.exec(cmdarray, workingDirectory);
			// For example arguments "A B" give the label "velteRa Client A B"; in runtime mode the
			// base label is the configuration name instead.
			if (pname.length()>0) label += " "+pname;
			launch.addProcess(DebugPlugin.newProcess(launch, process, label));
		} catch (Exception e) {
			handleError(launch, label, e.getMessage(), e);
		}
		return process;
	}
	
	/**
	 * Attaches a debugger to host:port. The external variant starts GraphDebugger in the workspace
	 * root with a code prefix built from the launch's source lookup containers and a CLASSPATH of
	 * the library path plus the look-and-feel library, and a thread terminates the whole launch
	 * when that debugger exits. The internal variant adds a VelteraDebugTarget with no local
	 * process; creation failures are only logged and the launch stays registered.
	 */
	private void remoteDebug(ILaunchConfiguration configuration, ILaunch launch, IProject project, String host, boolean useExtDebug, int port) throws CoreException {
		if (useExtDebug) {
			StringBuilder args = new StringBuilder();
			StringBuilder code_prefix = new StringBuilder();
			ISourceLocator locator = launch.getSourceLocator();
			if (locator instanceof VelteraSourceLookupDirector)
				for (ISourceLookupParticipant p : ((VelteraSourceLookupDirector)locator).getParticipants()) {
					if (p instanceof VelteraSourceLookupParticipant) buildDebugCodePrefix(((VelteraSourceLookupParticipant)p).getSourceContainers(), code_prefix);
				}
			// On Windows the whole -D argument is wrapped in quotes, since the collected paths may
			// contain spaces.
			if (OS.equals(Platform.OS_WIN32)) args.append('\"');
			args.append("-Discobol.debug.code_prefix=").append(code_prefix);
			if (OS.equals(Platform.OS_WIN32)) args.append('\"');
			String path = PluginUtilities.getVelteraLibraryPath(project);
			LookAndFeelDescriptor descriptor = LookAndFeelManager.getInstance().getCurrentLookAndFeel();
			String className = null;
			if (descriptor != null) {
				if (descriptor.getLibraryName() != null) path += File.pathSeparator+descriptor.getLibraryName();
				className = descriptor.getClassName();
			}
			
			List<String> v = new ArrayList<>();
			v.add(PluginUtilities.getJavaCmd(project));
			if (className != null)
				v.add("-Dswing.defaultlaf=" + className);
			v.add(args.toString());
			v.add("com.veltera.debugger.GraphDebugger");
			v.add("-r");
			v.add(host);
			v.add(Integer.toString(port));
			Process debuggerProcess = DebugPlugin.exec(v.toArray(new String[v.size()]), ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), getEnv(null, path, null));
			launch.addProcess(DebugPlugin.newProcess(launch, debuggerProcess, IsresourceBundle.getString("external_debugger_lbl")));
			new Thread(() ->
			{
				try
				{
					debuggerProcess.waitFor();
				} 
				catch (InterruptedException e)
				{
					//do nothing
				}
				try
				{
					launch.terminate();
				} 
				catch (DebugException e)
				{
					//do nothing
				}
			}).start();
		} else {
			try {
				VelteraDebugTarget debugTarget = new VelteraDebugTarget(configuration.getName(), project, null, host, port, 0, launch);
				launch.addDebugTarget(debugTarget);
			} catch (Exception e) {
				PluginUtilities.log(e);
			}	
		}
	}
	
	/**
	 * Walks the source containers depth first and joins the locations of workspace containers and
	 * file-system directories with the path separator, for example "/ws/p/src:/opt/copy" on Linux.
	 * A container that is both a location and a composite contributes its own path first and then
	 * those of its children; other container kinds add nothing themselves.
	 */
	private void buildDebugCodePrefix(ISourceContainer[] containers, StringBuilder code_prefix) throws CoreException {
		String path;
		for(ISourceContainer sc : containers){
			path = null;
			if (sc instanceof ContainerSourceContainer) path = ((ContainerSourceContainer)sc).getContainer().getLocation().toOSString();
			else if (sc instanceof DirectorySourceContainer) path = ((DirectorySourceContainer)sc).getDirectory().getAbsolutePath();
			if (path != null) {
				if (code_prefix.length() > 0) code_prefix.append(File.pathSeparator);
				code_prefix.append(path);
			}
			if (sc instanceof CompositeSourceContainer)
				buildDebugCodePrefix(((CompositeSourceContainer)sc).getSourceContainers(),code_prefix);
		}
	}

	private void doExecute(ILaunchConfiguration configuration, ILaunch launch, String mode, boolean isIsunit) {
		doExecute(configuration, launch, mode, false, isIsunit);
	}

	/**
	 * Runs a program locally in the configuration's project. Missing project name, project or
	 * program name, or a missing web launcher bundle, end the launch silently; a missing suitable
	 * java command ends it with a message. The classpath is built in a fixed order and passed
	 * through CLASSPATH, the command line is built from the JVM options, main class, tool options,
	 * program and arguments, and then the process is started and, in debug mode, connected to a
	 * debugger. Result files for coverage, profiler or unit tests are picked up after the process
	 * exits.
	 */
	private void doExecute(ILaunchConfiguration configuration, ILaunch launch, String mode, boolean isIsCoverage, boolean isIsunit) {
		String progName = null;
		boolean debugMode = "debug".equals(mode);
		Process vp = null;
		String tmp;
		String coverageFile = null;
		String unitTestFile = null;
		String profilerFile = null;
		IProject project = null;
		try {
			boolean isProfiler;
			// Coverage mode always turns the profiler off, so coverage and profiler runs are
			// separate sessions.
			if (isIsCoverage) isProfiler = false;
			else isProfiler = configuration.getAttribute(PROFILER_ENABLED_ATTR, false);

			String projectName = configuration.getAttribute(PROJECTNAME_ATTR,(String)null);
			if (projectName == null) {
				terminateLaunch(launch);
				return;
			}
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project == null || !project.exists() || !project.isOpen()) {
				terminateLaunch(launch);
				return;
			}
			progName = configuration.getAttribute(PROGNAME_ATTR,(String)null);
			if (progName == null) {
				terminateLaunch(launch);
				return;
			}
			boolean jettylauncher = configuration.getAttribute(WD2_ATTR, false);
			// The web launcher mode passes 11 instead of 0 to getJavaCmd, and a null result is
			// reported with the wd2_min_java_version_msg text.
			String javacmd = PluginUtilities.getJavaCmd(project, jettylauncher ? 11 : 0);
			if (javacmd == null) {
				handleError(launch, progName, IsresourceBundle.getString("wd2_min_java_version_msg"), null);
				return;
			}
			boolean useExtDebug = VelteraEditorPlugin.getBooleanFromStore("veltera.useextdebug");
			File serviceFile = null;
			if (jettylauncher && Platform.getBundle("com.veltera.plugins.webdirectlauncher") == null) {
				terminateLaunch(launch);
				return;
			}

			StringBuilder classpath = new StringBuilder(".");
			String CurrentSettingMode = PluginUtilities.getCurrentSettingMode(project);
			// The "-od=" project property names the output folder; null, the false marker, an
			// empty value or "/" mean the project root itself.
			String option = PluginUtilities.getPersistentProperty(project, CurrentSettingMode, "-od=", true);

			IContainer folder = null;
			if (option == null || option.equals("___veltera.option.false") || option.length()==0 || option.equals("/"))
			{
				folder = project;
			} 
			else
			{
				folder = project.getFolder(option);
			}

			// Adds the root of the package tree holding the program's class, found by
			// appendOutputFolder; nothing is added when the class is not found.
			if (folder.exists()) appendOutputFolder(folder,progName,classpath);
			
			String bridgePrograms = configuration.getAttribute(BRIDGE_PROGRAMS_ATTR, (String)null);
			if (bridgePrograms != null) {
				String database_folder = EasyDBOptionList.getDatabaseFolderName(bridgePrograms);
				// Bridge program classes live under edbiis-output/<database folder>/classes in the
				// project and are added only if that folder exists.
				IFolder dbFolder = project.getFolder(new Path("edbiis-output/"+database_folder+"/"+"classes"));
				if (dbFolder.exists()) classpath.append(File.pathSeparator).append(dbFolder.getLocation().toOSString());
			}

			// Defaults to "resources"; the actual resources folder name is used when it exists,
			// and is later passed to the web launcher.
			String resources = "resources";
			IFolder resourcesFolder = PluginUtilities.getResourcesFolder(project);
			if (resourcesFolder != null && resourcesFolder.exists()) {
				classpath.append(File.pathSeparator).append(resourcesFolder.getLocation().toOSString());
				resources = resourcesFolder.getName();
			}
			
			String cp = configuration.getAttribute(CLASSPATH_ATTR,(String)null);
			if (cp != null && cp.length() > 0) classpath.append(File.pathSeparator).append(PluginUtilities.getAbsoluteClassPathList(cp));

			cp = PluginUtilities.getProjectClasspath(project);
			if (cp != null && cp.length() > 0) classpath.append(File.pathSeparator).append(cp);

			String path = PluginUtilities.getVelteraLibraryPath(project);
			if (path != null && path.length()>0) classpath.append(File.pathSeparator).append(path);

			// The debug-info check runs on the classpath built so far, before the screen painter,
			// web launcher, look-and-feel and participant entries are added. Choosing abort in its
			// dialog ends the launch.
			if (debugMode && !isIsunit && VelteraEditorPlugin.getBooleanFromStore("veltera.debug.warndebuginfonotfound")) {
				if (!checkDebugInfos(progName, classpath.toString())) {
					terminateLaunch(launch);
					return;
				}
			}

			path = PluginUtilities.getScreenPainterLibraryPath();
			if (path != null && path.length() > 0) classpath.append(File.pathSeparator).append(path);

			if (jettylauncher) {
				path = PluginUtilities.getWD2LibraryPath(project, true, true);
				if (path != null && path.length() > 0) classpath.append(File.pathSeparator).append(path);
			}
			String laf = configuration.getAttribute(LAF_ATTR, "").trim();
			String className = null;
			LookAndFeelDescriptor descriptor = LookAndFeelManager.getInstance().getCurrentLookAndFeel();
			if (descriptor != null) {
				// The look-and-feel library is skipped for the web launcher and when an explicit
				// look-and-feel argument is configured, but its class name is still recorded for
				// the -Dswing.defaultlaf option.
				if (!jettylauncher && laf.length() == 0 && descriptor.getLibraryName() != null)
					classpath.append(File.pathSeparator).append(descriptor.getLibraryName());
				className = descriptor.getClassName();
			}
			
			// Contributions to the classpathParticipants extension point are appended last;
			// objects not implementing IClasspathParticipant and null entry arrays are ignored.
			for (Object participant : PluginUtilities.getExecutableExtensions("com.veltera.plugins.editor.VelteraEditor.classpathParticipants", "classpathParticipant")) {
				if (participant instanceof IClasspathParticipant) {
					String[] extraClasspathEntries = ((IClasspathParticipant)participant).getAdditionalClasspathEntries();
					if (extraClasspathEntries != null) {
						for (String er : extraClasspathEntries) {
							classpath.append(File.pathSeparator).append(er);
						}
					}
				}
			}
			cp = classpath.toString();
			
			// Both the system properties and the program arguments are split on whitespace, so a
			// quoted value containing spaces becomes several tokens.
			StringTokenizer st = new StringTokenizer(PluginUtilities.resolveDynamicVariables(configuration.getAttribute(SYSTEM_PROP_ATTR, "")));
			StringTokenizer pnst = new StringTokenizer(PluginUtilities.resolveDynamicVariables(configuration.getAttribute(ARGUMENTS_ATTR,"")));
			String wdPath = PluginUtilities.getWorkspaceFolderPath(project, PluginUtilities.resolveDynamicVariables(configuration.getAttribute(WORKDIR_ATTR, "")));
			Vector<String> v;
			String[] cmdarray;
			v = new Vector<>();
			v.addElement(javacmd);
			int debugPort = 0;
			int jetty_port = 0, debugAdapterPort = 0;
			int[] usedPorts = null;
			if (debugMode) {
				// The debug port and the adapter port are chosen so they differ, and usedPorts
				// later keeps the web launcher port away from both.
				debugPort = PluginUtilities.getFreePort(null, 0);
				File javaagentjar = getJavaAgentJarFile();
				// The instrumentation agent and its listener port are used only with the internal
				// debugger; if the agent jar cannot be built, debugging continues without it and
				// debugAdapterPort stays 0.
				if (!useExtDebug && javaagentjar != null) {
					debugAdapterPort = PluginUtilities.getFreePort(new int[] {debugPort}, 0);
					v.addElement("-javaagent:" + javaagentjar.getAbsolutePath());
					v.addElement("-Dveltera.instrumentlistener.port="+debugAdapterPort);
					usedPorts = new int[] {debugPort, debugAdapterPort};
				} else {
					usedPorts = new int[] {debugPort};
				}
				v.addElement("-Discobol.rundebug=2");
				if (!useExtDebug) v.addElement("-Discobol.redirect_streams=false");
				v.addElement("-Discobol.debug.port="+Integer.toString(debugPort));
			}
			if (jettylauncher)
				v.addElement("-Discobol.guifactory.class=com.veltera.gui.client.zk.GuiFactoryImpl");

			String tmpLaf = null;
			String fileEncoding = null;
			String charsetEncoding = null;
			String loadedCharset = System.getProperty("file.encoding");
			String charset = PluginUtilities.getCharset(project);
			// Each user property is passed through unchanged; only the first look-and-feel,
			// file.encoding and encoding properties are remembered, for the defaults below and for
			// the external debugger's command line.
			while (st.hasMoreTokens()) {
				tmp = st.nextToken();
				if (tmpLaf == null && tmp.startsWith("-Dswing.defaultlaf=")) tmpLaf = tmp;
				if (fileEncoding == null && tmp.startsWith("-Dfile.encoding=")) fileEncoding = tmp;
				if (charsetEncoding == null && tmp.startsWith("-Discobol.encoding=")) charsetEncoding = tmp;
				v.addElement(tmp);
			}
			// Adds the project charset only when the user set none and it differs from the IDE's
			// own file.encoding, for example UTF-8 for the project while the IDE runs with Cp1252.
			if (fileEncoding == null && !charset.equals(loadedCharset)) {
				fileEncoding = "-Dfile.encoding=" + charset;
				v.addElement(fileEncoding);
			}

			// The web launcher takes positional arguments in this order: port, project location,
			// resources folder name and css folder; the program name and -Dswing options are not
			// passed on this path.
			if (jettylauncher) {
				v.addElement("com.veltera.webdirectlauncher.JettyLauncher");
				// The port is chosen with the debug ports as exclusions and the veltera.jetty.port
				// preference as the second argument; the browser URL opened later uses the same
				// value.
				jetty_port = PluginUtilities.getFreePort(usedPorts, VelteraEditorPlugin.getIntFromStore("veltera.jetty.port"));
				v.addElement(Integer.toString(jetty_port));
				v.addElement(project.getLocation().toOSString());
				v.addElement(resources);
				String installDir = PluginUtilities.getVelteraInstallationDirectory(project);
				// The embedded installation takes its css folder from the WebDirect launcher
				// plugin's install location instead of the velteRa install directory.
				if ("Embedded velteRa".equals(installDir)) {
					try {
						v.addElement(PluginUtilities.getPluginInstallLocation("com.veltera.plugins.webdirectlauncher") + File.separator + "webapp" + File.separator + "resource" + File.separator + "css");
					} catch (URISyntaxException e) {}
				}
				else v.addElement(installDir + File.separator + PluginUtilities.getWd2Directory(project) + File.separator + "css");
			}
			else {
				if (tmpLaf == null && !jettylauncher && laf.length() == 0 && className != null)
					v.addElement("-Dswing.defaultlaf=" + className);
				// Unit-test runs write their results to unittest_<millis>.xml in the plugin state
				// location and get the list of programs through a property instead of a program
				// name argument.
				if (isIsunit) {
					String path2 = PluginUtilities.getStateLocation().getAbsolutePath() + File.separator;
					long ts = System.currentTimeMillis();
					unitTestFile = path2 + "unittest_" + ts + ".xml";
					v.addElement("-Discobol.unit_test.xml=\"" +unitTestFile+ "\"");
					StringBuilder sb = new StringBuilder();
					String fn;
					for (String p : progName.split("\\;")) {
						int idx;
						// An entry starting with "${Name}" is resolved to an open workspace
						// project of that name, so "${Lib}/tests/T1" becomes the location of Lib
						// followed by "/tests/T1". The name must be at least two characters;
						// otherwise the entry is kept unchanged, and an entry naming no open
						// project is dropped.
						if (p.startsWith("${") && (idx = p.indexOf('}')) > 3) {
							fn = p.substring(2, idx);
							for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
								if (proj.isOpen()) {
									if (proj.getName().equals(fn)) {
										if (sb.length()>0) sb.append(";");
										sb.append(proj.getLocation().toString());
										sb.append(p.substring(idx+1));
										break;
									}
								}
							}
						} else {
							if (sb.length()>0) sb.append(";");
							sb.append(p);
						}
					}
					v.addElement("-Discobol.unit_test.list_file=\"" +sb+ "\"");
				}
				// Plain runs use the Isrun main class, and coverage or profiler runs use the
				// Coverage tool class, which wraps the program and receives its own options first.
				if (!isIsCoverage && !isProfiler) { 
					v.addElement("com.veltera.invoke.Isrun"); 
					if (isIsunit) v.addElement("-iut");
				} else v.addElement("com.veltera.coverage.Coverage");
				if (isIsCoverage) {
					if (isProfiler) v.addElement("--coverage");
					v.addElement("--sessionname");
					v.addElement("\"" + project.getName() + "\"");
					if (folder.exists()) {
						v.addElement("--classfiles");
						v.addElement("\"" + folder.getLocation().toString() + "\"");
					}
					StringBuilder builder = new StringBuilder();
					// Source locations are joined with the path separator; the copy folders are
					// quoted individually, the source folder is not.
					builder.append(PluginUtilities.getSourceFolder(project).getLocation());
					for (IContainer ct : PluginUtilities.getCopyFolders(project, CurrentSettingMode)) {
						builder.append(File.pathSeparator);
						builder.append("\""+ct.getLocation()+"\"");
					}
					v.addElement("--sourcefiles");
					v.addElement(builder.toString());
					v.addElement("--xml");
					File file = PluginUtilities.getStateLocation();
					// Coverage output goes to coverage_<millis>.xml in the plugin state location;
					// the same path is kept in coverageFile for the result watcher.
					tmp = file.getAbsolutePath() + File.separator + "coverage_" + System.currentTimeMillis() + ".xml";
					coverageFile = tmp;
					v.addElement("\""+tmp+"\"");
					tmp = configuration.getAttribute(COVERAGE_INCLUDES_ATTR,"");
					if (!"".equals(tmp)) {
						v.addElement("--includes");
						v.addElement(tmp);
					}
					tmp = configuration.getAttribute(COVERAGE_EXCLUDES_ATTR,"");
					if (!"".equals(tmp)) {
						v.addElement("--excludes");
						v.addElement(tmp);
					}
				}
				if (isProfiler) {
					v.addElement("--profiler");
					v.addElement("--profilerxml");
					File file = PluginUtilities.getStateLocation();
					tmp = file.getAbsolutePath() + File.separator + "profiler_" + System.currentTimeMillis() + ".xml";
					profilerFile = tmp;
					v.addElement("\""+tmp+"\"");
					tmp = configuration.getAttribute(PROFILER_INCLUDES_ATTR,"");
					if (!"".equals(tmp)) {
						v.addElement("--profilerincludes");
						v.addElement(tmp);
					}
					tmp = configuration.getAttribute(PROFILER_EXCLUDES_ATTR,"");
					if (!"".equals(tmp)) {
						v.addElement("--profilerexcludes");
						v.addElement(tmp);
					}
				}
				// Options after --runargs are meant for the program run under the coverage or
				// profiler tool rather than for the tool itself.
				if (isIsCoverage || isProfiler) {
					v.addElement("--runargs");
					if (isIsunit) v.addElement("-iut");
				}
				if (laf.length() > 0) v.addElement(laf);
				if (!isIsCoverage) {
					if (configuration.getAttribute(UTILITY_ATTR, false))
						v.addElement("-utility");
				}

				// The configuration file setting has the form "<option>/<path>": the part before
				// the first '/' is passed as an argument, followed by the absolute location of the
				// path when it names an existing workspace file, or the path as written otherwise.
				// "None" before the slash adds nothing.
				tmp = PluginUtilities.resolveDynamicVariables(configuration.getAttribute(CONFIGURATION_FILE_ATTR, "").trim());
				if (tmp.length() > 0) {
					int idx = tmp.indexOf('/');
					String cfile = tmp.substring(0, idx);
					if (!"None".equals(cfile)) {
						v.addElement(cfile);
						cfile = tmp.substring(idx+1);
						IFile ifile = PluginUtilities.getWorkspaceFile(cfile);
						if (ifile!=null && ifile.exists()) v.addElement(ifile.getLocation().toString());
						else v.addElement(cfile);
					}
				}
				// For unit tests the programs come from the list file property, so no program name
				// is passed.
				if (!isIsunit) {
					v.addElement(progName);
				}
			}

			// Program arguments are appended last, on both the web launcher and the normal path.
			while (pnst.hasMoreTokens())
				v.addElement(pnst.nextToken());

			// Passing the project adds the native library path to PATH or LD_LIBRARY_PATH, which
			// the client paths do not do.
			String[] envp = getEnv(configuration, cp, project);

			cmdarray = new String[v.size()];
			v.copyInto(cmdarray);

			File wd = null;
			// A null workspace folder path leaves the working directory null, so DebugPlugin.exec
			// uses the IDE's working directory.
			if (wdPath != null) wd = new File(wdPath);
			if (envp != null)
				vp = DebugPlugin.exec(cmdarray, wd, envp);
			else
				vp = DebugPlugin.exec(cmdarray, wd);

			IProcess process = DebugPlugin.newProcess(launch, vp, isIsunit ? configuration.getName() : progName);
			if (debugMode) {
				if (useExtDebug) {
					List<String> v2 = new ArrayList<>();
					v2.add(javacmd);
					if (className != null)
						v2.add("-Dswing.defaultlaf=" + className);
					if (fileEncoding != null) v2.add(fileEncoding);
					if (charsetEncoding != null) v2.add(charsetEncoding);
					v2.add("com.veltera.debugger.GraphDebugger");
					v2.add("-r");
					v2.add("127.0.0.1");
					v2.add(Integer.toString(debugPort));
					launch.addProcess(process);
					Process debuggerProcess = DebugPlugin.exec(v2.toArray(new String[v2.size()]), wd, getEnv(null, cp, null));
					launch.addProcess(DebugPlugin.newProcess(launch, debuggerProcess, IsresourceBundle.getString("external_debugger_lbl")));
					new Thread(() ->
					{
						try
						{
							debuggerProcess.waitFor();
						} 
						catch (InterruptedException e)
						{
							//do nothing
						}
						try
						{
							launch.terminate();
						} 
						catch (DebugException e)
						{
							//do nothing
						}
					}).start();

				} else {
					// Without the external debugger, the debug target owns the program's process
					// and also receives the agent port, 0 when no agent is in use.
					VelteraDebugTarget debugTarget = new VelteraDebugTarget(isIsunit ? configuration.getName() : progName, project, process, "localhost", debugPort, debugAdapterPort, jettylauncher ? 20 : 10, launch);
					launch.addDebugTarget(debugTarget);
				}
			} else {
				launch.addProcess(process);
			}
			// Waits four seconds before opening the browser so the web server has time to start;
			// the URL carries the chosen port and the program name.
			if (jettylauncher) {
				try { Thread.sleep(4000); } catch (InterruptedException ex) {}
				PluginUtilities.openBrowser("http://127.0.0.1:"+jetty_port+"/zk?PROGRAM="+progName);
			}
		} catch (CoreException e) {
			handleError(launch, progName, e.getMessage(), e);
		} catch (IOException e) {
			handleError(launch, progName, e.getMessage(), e);
		}

		final Process process = vp;
		final String coverageFileFinal = coverageFile;
		final String unitTestFileFinal = unitTestFile;
		final String profilerFileFinal = profilerFile;
		final IProject projectFinal = project;
		// Result files are only known once set above, so a watcher thread runs only when a process
		// was started and at least one result file was requested. It blocks until the process
		// exits, measures the elapsed time from the watcher's start, and passes each file to its
		// view.
		if (process != null && (coverageFileFinal != null || unitTestFileFinal != null || profilerFileFinal != null)) {
			new Thread(() ->
			{
				try {
					long startTime = System.currentTimeMillis();
					process.waitFor();
					long elapsed = System.currentTimeMillis() - startTime;
					if (coverageFileFinal != null) setCoverageViewInput(coverageFileFinal);
					if (unitTestFileFinal != null) setUnitTestViewInput(unitTestFileFinal, configuration.getName(), elapsed, projectFinal);
					if (profilerFileFinal != null) setProfilerViewInput(profilerFileFinal, projectFinal);
				} catch (InterruptedException e1) {}
			}).start();
		}
	}
		
	/**
	 * Prints and logs the exception when there is one, shows an error box on the UI thread and
	 * waits for it to be closed, but only when both title and message are present. A null program
	 * name, as when the failure happens before it is read, therefore suppresses the dialog. The
	 * launch is always terminated and removed at the end.
	 */
	private static void handleError(final ILaunch launch, final String pTitle, final String pMsg, final Throwable pEx) {
		if (pEx != null) pEx.printStackTrace();
		if (pTitle != null && pMsg != null) {
			Display.getDefault().syncExec(() ->
			{
				MessageBox mb = new MessageBox( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText(pTitle);
				mb.setMessage(pMsg);
				mb.open();
			});
		}
		if (pEx != null) {
			if (pMsg != null) PluginUtilities.log(pMsg, pEx);
			else PluginUtilities.log(pEx);
		}
		terminateLaunch(launch);
	}
	
	/**
	 * Prepends the velteRa native library path, to PATH on Windows and to LD_LIBRARY_PATH
	 * elsewhere, so it wins over existing entries.
	 */
	public static void addVelteraNativePathEntries(Map<String,String> envMap, IProject project) {
		String nativePath = PluginUtilities.getVelteraNativeLibraryPath(project);
		String key = OS.equals(Platform.OS_WIN32) ? "PATH" : "LD_LIBRARY_PATH";
		String ldPath = envMap.get(key);
		// With LD_LIBRARY_PATH "/usr/lib" and a native path "/opt/rt/native" the result is
		// "/opt/rt/native:/usr/lib"; when the variable is absent, it is created with the native
		// path alone.
		if (ldPath != null) {
			envMap.put(key, nativePath+File.pathSeparator+ldPath);
		} else {
			envMap.put(key, nativePath);
		}
	}
	
	/**
	 * Builds the child environment as sorted "KEY=value" strings. With no configuration only the
	 * IDE environment is used. The configured variables replace same-named entries, and CLASSPATH
	 * is always overwritten with the given classpath, which is how the classpath reaches every
	 * started process.
	 */
	private static String[] getEnv(ILaunchConfiguration configuration, String classpath, IProject project) throws CoreException {
		String[] cmd = null;
		List<String> varList = null;
		if (configuration != null)
			varList = configuration.getAttribute(ENV_VAR_ATTR, (List<String>)null);
		final boolean isWin = OS.equals(Platform.OS_WIN32);
		// On Windows keys compare without regard to case, so a configured "Path" replaces the
		// inherited "PATH" value while the map keeps the key spelling inserted first.
		Map<String,String> envMap = new TreeMap<>((Comparator<String>)(s1, s2) ->
		{
			if (isWin) return s1.compareToIgnoreCase(s2);
			return s1.compareTo(s2);
		});
		// The IDE environment is inherited when no variables are configured or when the append
		// setting is on, which is its default.
		if (varList == null || varList.isEmpty() || configuration.getAttribute(APPEND_ENV_ATTR, true)) {// append current environment
			envMap.putAll(System.getenv());
		}
		
		if (varList != null && !varList.isEmpty()) {
			
			ListIterator<String> listIterator = varList.listIterator();
			while(listIterator.hasNext()) {
				String element = listIterator.next();
				// "FOO=bar" sets FOO to bar, while both "EMPTY=" and a bare "FLAG" set the
				// variable to an empty string.
				int fi = element.indexOf('=');
				if (fi >= 0) {
					if (fi < element.length() - 1)
						envMap.put(element.substring(0, fi), element.substring(fi+1));
					else 
						envMap.put(element.substring(0, fi), "");
				}
				else
					envMap.put(element, "");
			}
		}
		
		envMap.put("CLASSPATH", classpath);
		if (project != null) addVelteraNativePathEntries(envMap, project);

		cmd = new String[envMap.size()];
		int i = 0;
		String key;
		// The update part of the loop writes the entry for the key read in the body, so the array
		// follows the map's sorted key order.
		for(Iterator<String> i1 = envMap.keySet().iterator(); i1.hasNext();cmd[i++] = String.valueOf(key) + "=" + envMap.get(key))
		{
			key = i1.next(); 
		}
		return cmd;
	}
	
	/**
	 * The launch is removed from the launch manager even when terminating it fails; the failure is
	 * only logged.
	 */
	private static void terminateLaunch(ILaunch launch) {
		try {
			launch.terminate();
		} catch (DebugException e) {
			PluginUtilities.log(e);
		}
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}

	/**
	 * Turns "a.b.Prog" into "a/b/Prog.class" and looks for it directly under folder. If found, it
	 * climbs one parent per path segment (three here) to reach the folder the package tree starts
	 * in, appends that location and returns true. Otherwise it searches subfolders depth first and
	 * stops at the first match; when nothing matches it appends nothing and returns false.
	 */
	private static boolean appendOutputFolder(IContainer folder, String progname, StringBuilder builder) throws CoreException, IOException {
		String progPath = progname.replace('.', '/') + ".class";
		IPath pProgPath = new Path(progPath);
		IFile target = folder.getFile(pProgPath);
		if (target.exists()) {
			IResource c = target;
			for (int i = 0; i < pProgPath.segmentCount(); ++i)
				c = c.getParent();
			builder.append(File.pathSeparator).append(c.getLocation().toOSString());
			return true;
		}
		for (IResource r : folder.members()) {
			if (r.getType() == IResource.FOLDER) {
				if (appendOutputFolder((IFolder)r, progname, builder)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the cached agent jar while the file still exists; otherwise it writes a new jar in
	 * the plugin state location whose manifest names the PreMain premain class and allows class
	 * redefinition. The jar holds the instrument class files copied from the plugin bundle's bin
	 * folder. A missing state location or any IOException yields null, which makes doExecute debug
	 * without the agent.
	 */
	private static File getJavaAgentJarFile() {
		if (javaagentjar != null) {
			if (javaagentjar.exists()) return javaagentjar;
			else javaagentjar = null;
		}
		File dir = PluginUtilities.getStateLocation();
		if (dir == null) return null;
		File jarFile = new File(dir.getAbsolutePath() + File.separator + "iscoboldebuginstrument.jar");

		JarOutputStream jar;
		try {
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
			manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), "com.veltera.plugins.editor.debug.instrument.PreMain"); //$NON-NLS-1$
			manifest.getMainAttributes().put(new Attributes.Name("Can-Redefine-Classes"), "true"); //$NON-NLS-1$
			jar = new JarOutputStream(new FileOutputStream(jarFile), manifest);
			String path = FileLocator.toFileURL(VelteraEditorPlugin.getDefault().getBundle().getEntry("/")).getPath();
			// File URLs on Windows have the form "/C:/...", so the leading slash is dropped to get
			// a usable path.
			if (OS.equals(Platform.OS_WIN32)) {
				path = path.substring(1);
			}
			writeFiles(new File(path + "/bin/com/veltera/plugins/editor/debug/instrument"), "com/veltera/plugins/editor/debug/instrument", jar);
			jar.close();
			javaagentjar = jarFile;
			return javaagentjar;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies every file under dir into the jar, recursing into subdirectories, with entry names
	 * built from the given prefix, for example
	 * "com/veltera/plugins/editor/debug/instrument/PreMain.class".
	 */
	private static void writeFiles(File dir, String path, JarOutputStream jar) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				writeFiles(files[i], path + "/" + files[i].getName(), jar); //$NON-NLS-1$
			} else {
				jar.putNextEntry(new JarEntry(path + "/" + files[i].getName())); //$NON-NLS-1$
				FileInputStream pStream = new FileInputStream(files[i]);
				byte[] buf = new byte[pStream.available()];
				pStream.read(buf, 0, buf.length);
				pStream.close();
				jar.write(buf, 0, buf.length);
				jar.closeEntry();
			}
		}		
	}

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return super.getLaunch(configuration, mode);
	}

	@Override
	protected IProject[] getBuildOrder(ILaunchConfiguration configuration, String mode) throws CoreException {
		String projectName = configuration.getAttribute(PROJECTNAME_ATTR,(String)null);
		IProject project;
		if (projectName != null) {
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project != null && project.isOpen()) return new IProject[] { project };
		}
		return null;
	}
	
	/**
	 * The check opens a dialog, so it runs synchronously on the UI thread; the one-element array
	 * carries the answer out of the lambda. It defaults to true, so an exception such as a class
	 * that cannot be found lets the launch go on.
	 */
	private static boolean checkDebugInfos(final String progName, final String classpath) {
		final boolean[] ret = {true};
		Display.getDefault().syncExec(() ->
		{
			try
			{
				ret[0] = checkDebugInfos0(progName, classpath);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		return ret[0];
	}
	
	@SuppressWarnings("resource")
	private static boolean checkDebugInfos0(String progName, String classpath) throws Exception {
		// Each classpath entry becomes a file URL for a temporary class loader that is closed
		// after the check.
		List<URL> urls = new ArrayList<>();
		StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			try {urls.add(new File(st.nextToken()).toURI().toURL());} catch (MalformedURLException e) {}
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]))) {
		// Classes are loaded without initialization. A program counts as carrying debug info only
		// when its class is assignable to VelteraDebugger.
		Class<?> iscdbg = Class.forName("com.veltera.debugger.VelteraDebugger", false, loader);
		Class<?> progclass = Class.forName(progName, false, loader);
		if (!iscdbg.isAssignableFrom(progclass)) {
			MessageDialogWithToggle md = new MessageDialogWithToggle(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					"Warning", null, IsresourceBundle.getString("debug_info_not_found_msg"), MessageDialog.WARNING, 
					new String[]{ IsresourceBundle.getString("continue_lbl"), IsresourceBundle.getString("abort_lbl") }, 0, 
					IsresourceBundle.getString("dont_show_msg"), false);
			int ret = md.open();
			// The preference is stored as the inverse of the toggle, so ticking "don't show" stops
			// this check in later debug launches.
			VelteraEditorPlugin.getDefault().getPreferenceStore().setValue("veltera.debug.warndebuginfonotfound", !md.getToggleState());
			// a button after the first one (abort) was pressed
			if (ret-256 > 0) return false;
		} 
		return true;
		}
	}

	/**
	 * Runs a client with "ASA$DEBUG_AUTO start 1" against the server and returns its exit code,
	 * which launch reads as a port choice. The client's stderr is echoed to the IDE's stderr by a
	 * separate thread. Interruption while waiting returns -1, and exceptions from starting the
	 * process reach the caller.
	 */
	private static int startDebugListener(String host, String port, IProject project) throws Exception {
		Vector<String> v = new Vector<>();
		v.addElement(PluginUtilities.getJavaCmd(project));
		v.addElement("-Discobol.display_message=2");
		v.addElement("com.veltera.gui.client.Client");
		v.addElement("-noupdate");
		v.addElement("-port");
		v.addElement(port);
		v.addElement("-hostname");
		v.addElement(host);
		v.addElement("ASA$DEBUG_AUTO");
		v.addElement("start");
		v.addElement("1");
		Process process = java.lang.Runtime.getRuntime().exec(v.toArray(new String[v.size()]), getEnv(null, PluginUtilities.getVelteraLibraryPath(null), null), null);
		final InputStream ps = process.getErrorStream();
		new Thread(() ->
		{
			String l;
			BufferedReader pReader = new BufferedReader(new InputStreamReader(ps));
			try
			{
				while ((l = pReader.readLine()) != null) {
					System.err.println(l);
				}
			} 
			catch (IOException e1)
			{
				//do nothing
			}
		}).start();
		try {
			return process.waitFor();
		} catch (InterruptedException ex) {}
		return -1;
	}
	
	/**
	 * Sends the matching "ASA$DEBUG_AUTO stop" request through a client run; unlike the start call
	 * it does not wait for the process to finish.
	 */
	private static void stopDebugListener(String host, String port, IProject project) throws Exception {
		Vector<String> v = new Vector<>();
		v.addElement(PluginUtilities.getJavaCmd(project));
		v.addElement("com.veltera.gui.client.Client");
		v.addElement("-port");
		v.addElement(port);
		v.addElement("-hostname");
		v.addElement(host);
		v.addElement("ASA$DEBUG_AUTO");
		v.addElement("stop");
		java.lang.Runtime.getRuntime().exec(v.toArray(new String[v.size()]), getEnv(null, PluginUtilities.getVelteraLibraryPath(null), null), null);
	}

}
