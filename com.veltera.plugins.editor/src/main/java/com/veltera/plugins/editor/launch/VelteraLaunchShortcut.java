/*
 * Turns a selected or edited source file into an Eclipse launch configuration and runs it, either
 * on a remote server named by the project's current setting mode or locally. Both
 * `ILaunchShortcut` entry points check that the target is a source file and pass it to the static
 * `launch`, which does the real work in `_launch` on a new thread. `_launch` checks the project
 * nature and picks the remote or local path. It compiles the file when it is stale, reads the
 * recorded class file and fills a configuration from persistent properties. It then launches that
 * configuration, and a save of a dirty editor for the file during the launch triggers a recompile.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorEvent;
import com.veltera.plugins.editor.VelteraEditorListener;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.lang.reflect.Method;
import java.util.LinkedList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class VelteraLaunchShortcut implements ILaunchShortcut {

	/**
	 * Only instance state; it is passed through to `_launch`, and only the local path writes it,
	 * as the "wd2" attribute.
	 */
	protected boolean wd2Launch = false;

	@Override
	public void launch(ISelection selection, String mode) {
		// Other selection kinds return quietly, without the error that a wrong file type gets.
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}

		// Only the first selected element is considered; any further elements are ignored.
		Object[] fObjects = ((IStructuredSelection) selection).toArray();
		if (fObjects != null
			&& fObjects.length > 0
			&& fObjects[0] instanceof IFile
			&& PluginUtilities.isSourceFile((IFile) fObjects[0])) {
			try {
				launch((IFile) fObjects[0], mode, wd2Launch);
			} catch (CoreException e) {
				PluginUtilities.log(e);
			}
		} else {
			PluginUtilities.logError(IsresourceBundle.getString("not_a_program_msg"));
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		// The adapter yields null when the editor input is not backed by a workspace resource,
		// which falls into the error branch.
		IResource fResource = editor.getEditorInput().getAdapter(IResource.class);
		if (fResource != null
			&& fResource instanceof IFile
			&& PluginUtilities.isSourceFile((IFile) fResource)) {
			try {
				launch((IFile) fResource, mode, wd2Launch);
			} catch (CoreException e) {
				PluginUtilities.log(e);
			}
		} else {
			PluginUtilities.logError(IsresourceBundle.getString("not_a_program_msg"));
		}
	}

	/**
	 * Returns as soon as the thread starts; failures inside the thread are only logged, so callers
	 * never receive them.
	 */
	public static void launch(final IFile fFile,
		final String mode,
		final boolean wd2) throws CoreException {
		Thread t = new Thread(() -> {
			try {
				_launch(fFile, mode, wd2);
			} catch (CoreException e) {
				PluginUtilities.log(e);
			}
		});
		t.start();
	}

	private static void _launch(final IFile fFile,
		final String mode,
		final boolean wd2) throws CoreException {

		IProject project = fFile.getProject();
		// `getNature` throws `CoreException` for a closed or missing project, which ends the
		// thread through the logging catch in `launch`.
		if (project == null
			|| project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) {
			PluginUtilities.logError(IsresourceBundle.getString("missing_project_msg"));
			return;
		}

		// The two forms of the current mode differ; a remote mode has the form "@server.rest", and
		// `getServer` relies on that form.
		String useMode = PluginUtilities.getCurrentSettingMode(project, false);
		String useFriendlyMode = PluginUtilities.getCurrentSettingMode(project, true);

		RemoteServer nonFriendlyServer = getServer(useMode);
		RemoteServer rServer = getServer(useFriendlyMode);

		// A disconnected server sends the launch down the local path, with "Run" replacing a
		// friendly mode the project lacks locally.
		if (rServer != null && !rServer.isConnected()) {
			// fall back to the 'Run' mode when the project doesn't have this mode locally
			if (!PluginUtilities.hasMode(project, useFriendlyMode, false)) {
				useFriendlyMode = "Run";
			}
			PluginUtilities.log(new Status(IStatus.WARNING,
				"com.veltera.plugins.editor.VelteraEditor",
				"Remote Server '" + rServer
					+ "' disconnected; used local mode '"
					+ useFriendlyMode + "'"));
			rServer = null;
		}

		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType configType = null;
		if (launchManager != null) {
			configType = launchManager.getLaunchConfigurationType("VelteraConfigurationType");
		}

		ILaunchConfiguration config = null;
		String odir = null;
		if (rServer != null) {

			String cf = PluginUtilities.getResourcePersistentProperty(fFile, "classFile");
			// Compares identity, so the staleness check and compile run only when both mode forms
			// name the same server object; otherwise the recorded class file is used as is.
			if (rServer == nonFriendlyServer) {

				// Strips "@", the server name and one separator, e.g. "@srv.Debug" with name "srv"
				// gives "Debug".
				odir = PluginUtilities.getPersistentProperty(nonFriendlyServer,
					useMode.substring(nonFriendlyServer.getName().length() + 2),
					false,
					"-od=", true);
				String odPrefix = odir != null ? odir + "/" : "";

				// Stays null when no class file is recorded or the remote query fails, which
				// forces a compile below.
				boolean[] needsToBeCompiled = null;
				if (cf != null) {
					long fileTimeStamp = VelteraBuilder.getTimestamp(project, fFile);
					try {
						// The remote side compares the output-relative class path with the local
						// timestamp, e.g. odir "out" and cf "pkg/Main.class" sends
						// "out/pkg/Main.class".
						needsToBeCompiled = nonFriendlyServer.getClient().needsToBeCompiled(new String[] { odPrefix + cf },
							new long[] { fileTimeStamp });
					} catch (Exception e) {
						// Ignore
					}
				}

				if (needsToBeCompiled == null || needsToBeCompiled[0]) {
					compileFile(fFile, project, useMode);
					// Re-read because the build is what records the class file property.
					cf = PluginUtilities.getResourcePersistentProperty(fFile, "classFile");
				}

				if (cf == null || cf.length() == 0) {
					PluginUtilities.logError(IsresourceBundle.getString("cannot_compiled_msg"));
					return;
				}
			}

			// Also catches the case where the servers differed and no class file was ever
			// recorded.
			if (cf == null || cf.length() == 0) {
				PluginUtilities.logError(IsresourceBundle.getString("cannot_compiled_msg"));
				return;
			}
			// Drops the ".class" suffix and turns slashes into dots, e.g. "pkg/Main.class" becomes
			// "pkg.Main".
			String classToRun = cf.substring(0, cf.length() - 6).replace('/', '.');
			// The remote working copy is launched without `doSave`, unlike the local one.
			ILaunchConfigurationWorkingCopy conf = configType.newInstance(null, classToRun + " on " + rServer.getName());
			conf.setAttribute("projectname", project.getName());
			conf.setAttribute("progname", classToRun);
			conf.setAttribute("arguments", "");
			conf.setAttribute("clienthost", rServer.getHostName());
			conf.setAttribute("clientport", "" + rServer.getPortNumber());
			if (odir != null) {
				conf.setAttribute("outdir", odir);
			}

			String friendlyModeName = useFriendlyMode.substring(rServer.getName().length() + 2);
			conf.setAttribute("rsruntimemode", friendlyModeName);
			String proplaf = PluginUtilities.getPersistentProperty(rServer, friendlyModeName, true,
				"veltera.prog.lafopt");
			if (proplaf != null && proplaf.length() > 0) {
				conf.setAttribute("lafprops", proplaf);
			}
			// True only when the stored value equals the true marker; a missing option gives
			// false.
			conf
				.setAttribute("utilityprop",
					"___veltera.option.true"
						.equals(
							PluginUtilities.getPersistentProperty(
								rServer,
								friendlyModeName,
								true,
								"veltera.prog.utilityopt")));
			// The local configuration file is sent only when the remote-file option is explicitly
			// "false"; a missing option leaves it unset.
			if ("false"
				.equals(PluginUtilities.getPersistentProperty(rServer,
					friendlyModeName,
					true,
					"veltera.prog.conffileremote"))) {
				String pf = PluginUtilities.getPersistentProperty(
					rServer,
					friendlyModeName,
					true,
					"veltera.prog.conffile");
				if (pf != null && pf.length() > 0) {
					conf.setAttribute("clientlocconffile", pf);
				}
			}

			config = conf;

		} else {

			// A missing option or the false marker both leave an empty output directory.
			odir = PluginUtilities.getPersistentProperty(project,
				useMode,
				"-od=",
				true);
			if (odir == null) {
				odir = "";
			} else if (odir.equals("___veltera.option.false")) {
				odir = "";
			}

			IContainer srcDir = null;
			try {
				srcDir = PluginUtilities.getSourceFolder(project);
			} catch (CoreException e) {
				// Do nothing
			}
			// Appends the file's folder path below the source folder, e.g. "bin" with the file in
			// src/a/b gives "bin/a/b"; a failed source folder lookup makes the loop climb until
			// `getParent` returns null.
			if (!fFile.getParent().equals(srcDir)) {
				StringBuilder sb = new StringBuilder();
				IContainer folder = fFile.getParent();
				while (folder != null && !folder.equals(srcDir)) {
					sb.insert(0, "/" + folder.getName());
					folder = folder.getParent();
				}
				odir = odir + sb.toString();
			}

			// File-level modes; a null friendly mode makes `getProperty` fall back to the project
			// under `useFriendlyMode`.
			String fromWhere = PluginUtilities.getCurrentSettingMode(fFile, false);
			String fromWhereFriendly = PluginUtilities.getCurrentSettingMode(fFile, true);
			boolean mustCompile = VelteraBuilder.needsToBeCompiled(project, fFile, fromWhere, odir, true);

			if (mustCompile) {
				compileFile(fFile, project, useMode);
			}
			String classFile = PluginUtilities.getResourcePersistentProperty(fFile, "classFile");
			if (classFile == null || classFile.length() == 0) {
				PluginUtilities.logError(IsresourceBundle.getString("cannot_compiled_msg"));
				return;
			}
			String classToRun = classFile.substring(0, classFile.length() - 6).replace('/', '.');

			String progName = project.getName();
			// The local name is upper-cased with underscores as hyphens, e.g. "pkg.my_main"
			// becomes "PKG.MY-MAIN".
			ILaunchConfigurationWorkingCopy conf = configType.newInstance(null,
				classToRun.toUpperCase().replace('_', '-'));
			conf.setAttribute("projectname", progName);
			conf.setAttribute("progname", classToRun);

			String cp = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly, "veltera.prog.cp");
			String proplaf = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly,
				"veltera.prog.lafopt");
			if (proplaf != null && proplaf.length() > 0) {
				conf.setAttribute("lafprops", proplaf);
			}
			if (cp != null && cp.length() > 0) {
				conf.setAttribute("classpath", cp);
			}
			String sp = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly,
				"veltera.prog.sysprops");
			// System properties and arguments are set even when empty, whereas the classpath and
			// lafprops need a non-empty value.
			if (sp != null) {
				conf.setAttribute("systemprops", sp);
			}
			String ex = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly,
				"veltera.prog.args");
			if (ex != null) {
				conf.setAttribute("arguments", ex);
			}
			// `preferSrc` records where the count was found, so the indexed variables below are
			// read from that same resource and mode.
			IResource preferSrc = fFile;
			String useMode2 = fromWhereFriendly;
			String ev;
			if (fromWhereFriendly != null) {
				ev = PluginUtilities.getPersistentProperty(fFile,
					fromWhereFriendly,
					true,
					"veltera.prog.envvarcount");
				if (ev == null) {
					ev = PluginUtilities.getPersistentProperty(project,
						fromWhereFriendly,
						true,
						"veltera.prog.envvarcount");
					preferSrc = project;
				}
			} else {
				ev = PluginUtilities.getPersistentProperty(project,
					useFriendlyMode,
					true,
					"veltera.prog.envvarcount");
				preferSrc = project;
				useMode2 = useFriendlyMode;
			}

			// An unparsable or non-positive count leaves both environment attributes unset.
			int evCount = 0;
			if (ev != null) {
				try {
					evCount = Integer.parseInt(ev);
				} catch (NumberFormatException e) {
					// Do nothing
				}
			}
			if (evCount > 0) {

				LinkedList<String> vars = new LinkedList<>();
				// A count of "2" reads "veltera.prog.envvars0" and "veltera.prog.envvars1"; a
				// missing entry is added as null.
				for (int i = 0; i < evCount; i++) {
					String envVar = PluginUtilities.getPersistentProperty(preferSrc,
						useMode2, true, "veltera.prog.envvars" + i);
					vars.add(envVar);
				}
				conf.setAttribute("envvar", vars);

				String appEnv = PluginUtilities.getPersistentProperty(preferSrc, useMode2, true,
					"veltera.prog.appenv");
				conf.setAttribute("appendenv",
					appEnv != null && appEnv.equals("___veltera.option.true"));
			}
			// Resolves the relative output directory built above against the project.
			String p = PluginUtilities.getAbsolutePath(project, odir);
			
			// working directory
			String workingDir = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly, "veltera.prog.workdir");
			if (workingDir != null && workingDir.length() > 0) {
				conf.setAttribute("workdir", workingDir);
			}
			conf.setAttribute("outdir", p);
			conf.setAttribute("wd2", wd2);
			// Makes the debug framework create the launched process through this factory.
			conf.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "com.veltera.plugins.processFactory");

			conf.setAttribute("utilityprop",
				"___veltera.option.true".equals(getProperty(project,
					useFriendlyMode,
					fFile,
					fromWhereFriendly,
					"veltera.prog.utilityopt")));
			String conffile = getProperty(project, useFriendlyMode, fFile, fromWhereFriendly,
				"veltera.prog.conffile");
			if (conffile != null && conffile.length() > 0) {
				conf.setAttribute("conffileprop", conffile);
			}

			// The local configuration is persisted before launching.
			config = conf.doSave();
		}

		// Reads the debug UI "build before launch" preference through reflection; any failure
		// leaves it false.
		boolean buildBeforeLaunch = false;
		try {
			Class<?> uipluginclass = Class.forName("org.eclipse.debug.internal.ui.DebugUIPlugin");
			Method method = uipluginclass.getMethod("getDefault");
			AbstractUIPlugin uiplugin = (AbstractUIPlugin) method.invoke(null);
			IPreferenceStore store = uiplugin.getPreferenceStore();
			buildBeforeLaunch = store.getBoolean("org.eclipse.debug.ui.build_before_launch");
		} catch (Exception e) {
			// do nothing
		}

		// While a dirty editor for the file exists, each save during the launch call recompiles
		// the file; the finally removes the listener so it covers only this launch.
		VelteraEditor editor = getDirtyEditor(fFile);
		if (editor != null) {
			VelteraEditorListener listener = new VelteraEditorListener() {

				@Override
				public void sourceFormatChanged(VelteraEditorEvent event) {
					// Do nothing
				}

				@Override
				public void editorSaved(VelteraEditorEvent e) {
					compileFile(fFile, project, useMode);
				}
			};
			editor.addVelteraEditorListener(listener);
			try {
				config.launch(mode, null, buildBeforeLaunch, true);
			} finally {
				editor.removeVelteraEditorListener(listener);
			}
		} else {
			config.launch(mode, null, buildBeforeLaunch, true);
		}
	}

	private static RemoteServer getServer(String mode) {

		if (mode.startsWith("@")) {
			int idx = mode.indexOf('.');
			if (idx >= 0) {
				String serverName = mode.substring(1, idx);
				return RemoteServerManager.getInstance().getServer(serverName);
			}
		}
		return null;
	}

	/**
	 * Runs on the UI thread through `syncExec` because `_launch` calls it from a background
	 * thread; the one-element array carries the result out of the lambda.
	 */
	private static VelteraEditor getDirtyEditor(IFile file) {
		VelteraEditor[] lEditor = new VelteraEditor[] { null };
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow[] wbWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
			for (IWorkbenchWindow window : wbWindows) {
				IWorkbenchPage[] pages = window.getPages();
				for (int i = 0, length = pages.length; i < length; i++) {
					IWorkbenchPage page = pages[i];
					IEditorPart[] dirty = page.getDirtyEditors();
					for (IEditorPart editor : dirty) {
						if (editor instanceof VelteraEditor) {
							VelteraEditor lEditor1 = (VelteraEditor) editor;
							if (lEditor1.getFileEditorInput() == null) {
								continue;
							}
							if (lEditor1.getFileEditorInput().getFile().equals(file)) {
								lEditor[0] = lEditor1;
								// Leaves the whole lambda, so the first matching dirty editor
								// across all windows and pages wins.
								return;
							}
						}
					}
				}
			}
		});
		return lEditor[0];
	}

	/**
	 * Looks the option up on the file, then the project, under the file's friendly mode; without a
	 * file mode it reads only the project under the given mode.
	 */
	private static String getProperty(IProject project,
		String mode,
		IFile fFile,
		String fromWhereFriendly,
		String opt) {

		String ret = null;
		if (fromWhereFriendly != null) {
			ret = PluginUtilities.getPersistentProperty(fFile, fromWhereFriendly, true, opt);
			if (ret == null) {
				ret = PluginUtilities.getPersistentProperty(project, fromWhereFriendly, true, opt);
			}
		} else {
			ret = PluginUtilities.getPersistentProperty(project, mode, true, opt);
		}
		return ret;
	}

	private static void compileFile(IFile file, IProject project, String mode) {
		try {
			// The check option is always read from the project's "Default" mode; a missing value
			// disables checking.
			String checkString = PluginUtilities.getPersistentProperty(file.getProject(), "Default",
				"veltera.checkfileopt");
			boolean checkFile = checkString != null && !checkString.equals("___veltera.option.false");
			VelteraBuilder.buildFiles(new IFile[] { file },
				project,
				mode,
				null,
				null,
				-1,
				checkFile,
				null);
		} catch (CoreException ce1) {
			// Do nothing
		}
	}
}
