/*
 * Generates code from the XML files in a project's EFD folder, then compiles the output. The
 * public build methods collect the XML files, read the project properties and assemble one command
 * line per enabled database. They then run the private build either directly or inside a progress
 * dialog. For each database and each stale XML file, the private build launches an external Java
 * process that writes generated sources under edbiis-output/<database>/source. It compiles each
 * new source with the project's compiler into that database's classes folder, runs javac on the
 * resulting .java files in one batch and then deletes them.
 */
package com.veltera.plugins.editor.builder;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.preferences.EasyDBOptionList;
import com.veltera.plugins.editor.util.InternalErrorException;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.IOConsole;

public class EdbiisBuilder {
	private static final String eol = System.getProperty("line.separator", "\n");
	private static final byte[] easydbLicenseBytes = {
		'i','s','c','o','b','o','l','.','e','a','s','y','d','b','.','l','i','c','e','n','s','e'};
	/**
	 * Compiler option keys that are dropped from the project settings when generated sources are
	 * compiled. compileCobolSource adds -jj, -sa, -sp= and -od= itself, so keeping them out avoids
	 * passing them twice.
	 */
	private static final Set<String> excludedOptionKeys;
	static {
		Set<String> set = new HashSet<String>();
		set.add("-cax");
		set.add("-ce=");
		set.add("-cfl");
		set.add("-coe");	
		set.add("-ef");
		set.add("-efc");	
		set.add("-efd");	
		set.add("-efo=");
		set.add("-eo=");
		set.add("-es");
		set.add("-exec=");
		set.add("-flsu"); 
		set.add("-fsv");	
		set.add("-g"); 
		set.add("-help");
		set.add("-helpx");
		set.add("-jj"); 
		set.add("-jc");
		set.add("-jo=");
		set.add("-la");
		set.add("-ld"); 
		set.add("-lf");  
		set.add("-lfo");
		set.add("-lo=");
		set.add("-noexec");  
		set.add("-od=");
		set.add("-rw=");   
		set.add("-sa");	  
		set.add("-sf");
		set.add("-sl");
		set.add("-smat");
		set.add("-sp="); 
		set.add("-st");
		set.add("-sv");  
		set.add("-v");
		set.add("-wd2");
		set.add("-wu");
		set.add("-xcv"); 
		set.add("-xms");  
		set.add("-xmsn");
		set.add("-xo0"); 
		set.add("-xoldsmat");
		set.add("-xosrt");	
		set.add("-xwca");
		set.add("-xwh");
		set.add("-xwhc");
		set.add("-xwhj");
		set.add("-ze"); 
		set.add("-zi");  
		set.add("-zmf"); 
		set.add("-zy");		
		excludedOptionKeys = Collections.unmodifiableSet(set);
	}

	private IProject project;
	/**
	 * Obtained once from the project at construction and used both to list option keys and to
	 * compile every generated source.
	 */
	private ICompiler compiler;
	
	public EdbiisBuilder (IProject project)
	{
		this.project = project;
		compiler = Factory.getCompiler(this.project);
	}
	
	public void build (IProgressMonitor monitor) throws CoreException
	{
		build(null, monitor);
	}
	
	public void build (final Shell shell) throws CoreException
	{
		build(shell, null);
	}
	
	public void build (final Shell shell, final IProgressMonitor monitor) throws CoreException
	{
		int i;
		// Only direct members of the folder whose extension is exactly "xml" are taken, and force
		// is false, so up-to-date files are skipped.
		IContainer folder = PluginUtilities.getEFDFolder(this.project);
		if (folder != null && folder.exists())
		{
			IResource[] resources = folder.members();
			List<IFile> files = new ArrayList<IFile>();
			for (i = 0; i < resources.length; ++i)
			{
				if (resources[i].getType() == IResource.FILE)
				{
					IFile file = (IFile) resources[i];
					if (file.getFileExtension() != null &&
							file.getFileExtension().equals("xml")) //$NON-NLS-1$
						files.add(file);
				}
			}
			
			build(shell, monitor, this.project, files, false);
		}
		else
		{
			// A missing or nonexistent folder is reported as an error rather than treated as an
			// empty build.
			throw new InternalErrorException("EdbiisBuilder: XML folder not found in '" + this.project.getName() + "' project");
		}
	}

	public void build (final Shell shell, final IProgressMonitor monitor, 
			final IProject project, final List<IFile> files,
			final boolean force) throws CoreException
	{
		// With no files, no properties are read, no process is launched and the project is not
		// refreshed.
		if (files.size() == 0)
			return;
		// This is the command prefix "java -cp <lib> com.veltera.easydb.EdbiIs". Database options,
		// -od= and the XML path are appended per run.
		final ArrayList<String> jdbcOptions = new ArrayList<String>();
		jdbcOptions.add(PluginUtilities.getJavaCmd(project));
		jdbcOptions.add("-cp");
		jdbcOptions.add(PluginUtilities.getVelteraLibraryPath(project));
		jdbcOptions.add("com.veltera.easydb.EdbiIs");

		ArrayList<String> genericProperties = getEDBOptions(EasyDBOptionList.getGenericOptions());
		// The LinkedHashMap keeps databases in the order getDatabaseOptions returns them, and
		// Generic, if enabled, comes last. That order is the order of the runs.
		final Map<String, List<String>> databaseOptions = new LinkedHashMap<String, List<String>>();
		String[] databaseKeys = EasyDBOptionList.getDatabaseOptions();
		for (int i = 0; i < databaseKeys.length; ++i)
		{
			String jdbc = PluginUtilities.getPersistentProperty(project,
					"Default", "easydb." + databaseKeys[i]);
			if (jdbc != null)
			{
				// Only the exact value "___veltera.option.true" enables a database. Its options
				// are the generic ones, then its own key, then vendor options. A key matching no
				// vendor gets only generic options plus the key.
				if (jdbc.equals("___veltera.option.true"))
				{
					List<String> dbOpt = new ArrayList<String>(genericProperties);
					dbOpt.add(databaseKeys[i]);
					if (EasyDBOptionList.isOracle(databaseKeys[i]))
						dbOpt.addAll(getEDBOptions(EasyDBOptionList.getOracleOptions()));
					else if (EasyDBOptionList.isMySQL(databaseKeys[i]))
						dbOpt.addAll(getEDBOptions(EasyDBOptionList.getMySqlOptions()));
					else if (EasyDBOptionList.isInformix(databaseKeys[i]))
						dbOpt.addAll(getEDBOptions(EasyDBOptionList.getInformixOptions()));
					else if (EasyDBOptionList.isSQLServer(databaseKeys[i]))
						dbOpt.addAll(getEDBOptions(EasyDBOptionList.getSqlServerOptions()));
					else if (EasyDBOptionList.isPostgreSql(databaseKeys[i]))
						dbOpt.addAll(getEDBOptions(EasyDBOptionList.getPostgreOptions()));
					databaseOptions.put(databaseKeys[i], dbOpt);
				}
			}
		}
		// Generic uses the generic option list itself, with no database key and no vendor options.
		String jdbc = PluginUtilities.getPersistentProperty(project,
				"Default", "easydb.Generic");
		if (jdbc != null)
		{
			if (jdbc.equals("___veltera.option.true"))
			{
				databaseOptions.put("Generic", genericProperties);
			}
		}
		String cur_mode = PluginUtilities.getCurrentSettingMode(project);  
		String xValue = PluginUtilities.getPersistentProperty(project, cur_mode, "-dx"); 
		if (xValue == null || //$NON-NLS-1$
				xValue.equals("___veltera.option.false")) 
		{
			PluginUtilities.getPersistentProperty(project, cur_mode, "-d");
		}
		// With a shell, the work runs forked and cancelable under a progress dialog, and a
		// CoreException is logged instead of thrown. Without a shell, it runs on the caller's
		// thread with the given monitor.
		if (shell != null)
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			try {
				dialog.run(true, true, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) {
						try
						{
							build(jdbcOptions, databaseOptions, files, force, monitor);
						}
						catch (CoreException e)
						{
							PluginUtilities.log (e);
						}
					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			build(jdbcOptions, databaseOptions, files, force, monitor);
		}
		// The whole project is refreshed on both paths, so the workspace sees the files written by
		// the external processes.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}
	
	/**
	 * Reads each option from the "Default" mode under the key "easydb." + option and skips it when
	 * it is unset or carries the false marker. Options that take a value become option=value. A
	 * folder value that is not absolute is prefixed with the project root; for example, "gen"
	 * becomes "<root>/gen".
	 */
	private ArrayList<String> getEDBOptions(String[] options) throws CoreException
	{
		ArrayList<String> returnlist = new ArrayList<String>();
		for (int i = 0; i < options.length; ++i)
		{
			String property = PluginUtilities.getPersistentProperty(project,
					"Default", "easydb." + options[i]);
			if (property != null && !property.equals("___veltera.option.false"))
			{
				if (EasyDBOptionList.hasValue(options[i]))
				{
					if (EasyDBOptionList.isFolder(options[i]))
					{
						if (!new File(property).isAbsolute())
							property = PluginUtilities.getProjectRootDir(project) + File.separator + property;
					}
					returnlist.add(options[i] + "=" + property);
				}
				else
				{
					returnlist.add(options[i]);
				}
			}
		}
		return returnlist;
	}
	
	/**
	 * Returns the existing folder or creates it, so repeated builds reuse the same output tree.
	 */
	private IFolder createFolder (IContainer parent, String name)
	{
		IFolder folder = parent.getFolder(new Path(name));
		if (!folder.exists())
			PluginUtilities.createFolder(folder);
		return folder;
	}
	
	/**
	 * Turns the project's compiler settings for a mode into command-line arguments, skipping
	 * excluded keys and unset or false values. A file-system option gets its value expanded into
	 * an absolute path list. Other values are appended straight after the key with no separator,
	 * so the key must carry its own.
	 */
	private ArrayList<String> getOptionList (IProject project, String mode)
	{
		ArrayList<String> options = new ArrayList<String>();
		for (Enumeration<?> keys = compiler.getAllOptionKeys(false); keys.hasMoreElements(); )
		{
			String key = keys.nextElement().toString();
			if (excludedOptionKeys.contains(key))
				continue;
			String value = PluginUtilities.getPersistentProperty(project, mode, key);
			if (value != null && !value.equals("___veltera.option.false"))
			{
				if (PluginUtilities.isFileSystemOption (compiler, key))
				{
					StringBuilder array = new StringBuilder();
					array.append(PluginUtilities.buildAbsoluteSourcePathList(value, project));
					options.add(key + array.toString());
				}
				else if (compiler.optionHasValue(key))
				{
					options.add(key + value);
				}
				else
				{
					options.add(key);
				}
			}
		}
		return options;
	}	
	
	private void build(final List<String> jdbcOptions, Map<String, List<String>> databaseOptions, List<IFile> files, boolean force, IProgressMonitor monitor) throws CoreException
	{
		ArrayList<String> OptionList = getOptionList(this.project, PluginUtilities.getCurrentSettingMode(this.project));
		String outputDir = PluginUtilities.getProjectRootDir(project) + File.separator + "edbiis-output" + File.separator;
		IFolder outputFolder = createFolder(project, "edbiis-output");
		// The total is files × (databases + 1). Each generated file adds 1, and the final
		// worked(files.size()) covers the extra share. Files skipped as up to date add nothing.
		if (monitor != null)
			monitor.beginTask("Launch Edbiis", files.size() * (databaseOptions.size() + 1));
		ArrayList<String> javaFiles = new ArrayList<String>();
		
		for (String database : databaseOptions.keySet())
		{
			List<String> options = new ArrayList<String>();
			options.addAll(jdbcOptions);
			options.addAll(databaseOptions.get(database));
			String description;
			String folderName;
			if (database.equals("Generic"))
			{
				description = "Generic DB";
				folderName = "generic";
			}
			else
			{
				description = EasyDBOptionList.getDescription(database);
				folderName = EasyDBOptionList.getDatabaseFolderName(database);
			}
			// Each database gets its own source, classes, sql and copy folders under
			// edbiis-output, named after its folder name.
			IFolder databaseFolder = createFolder(outputFolder, folderName);
			IFolder sourceFolder = createFolder(databaseFolder, "source");
			IFolder binFolder = createFolder(databaseFolder, "classes");
			createFolder(databaseFolder, "sql");
			IFolder copyFolder = createFolder(databaseFolder, "copy");
			for (int i = 0; i < files.size(); ++i)
			{
				// Cancellation is checked before each file and ends the whole build with
				// OperationCanceledException.
				if (monitor != null && monitor.isCanceled())
					throw new OperationCanceledException();
				IFile file = files.get(i);
				if (force || needsGeneration(file, sourceFolder))
				{
					List<String> currentOptions = new ArrayList<String>();
					currentOptions.addAll(options);
					// The generator writes into this database's source folder, which is the same
					// folder that needsGeneration and findGeneratedFiles inspect.
					currentOptions.add("-od=" + outputDir + File.separator + folderName + File.separator + "source");
					currentOptions.add(file.getLocation().toOSString());
					if (monitor != null)
						monitor.subTask("Generate "	+ file.getName() + " for " + description + "...");
					// The time is taken before launch, so files modified after it are taken to be
					// this run's output.
					long millis = System.currentTimeMillis();
					Process process = DebugPlugin.exec(currentOptions.toArray(new String[currentOptions.size()]), null);
					IOConsole console = VelteraEditorPlugin.getDefault().getConsole();
					// The full command line is echoed to the console before the process output is
					// forwarded there.
					PrintStream ps = new PrintStream (console.newOutputStream());
					ps.print("[edbiis] ");
					for (String option : currentOptions)
					{
						ps.print(option + " ");
					}
					ps.println();
					// Both process streams are drained on background threads so the process cannot
					// block on full pipes. Only stderr is kept for the error log.
					StringWriter errorLog = redirOutputToConsole(ps, process.getErrorStream());
					redirOutputToConsole(ps, process.getInputStream());
					int result = -1;
					try {
						result = process.waitFor();
					} catch (InterruptedException e) {}
					if (result == 0)
					{
						sourceFolder.refreshLocal(IFolder.DEPTH_ONE, null);
						// Only the source folder's direct members are refreshed, which is enough
						// to see files just written there.
						IFile[] generatedFiles = findGeneratedFiles(millis, sourceFolder);
						if (generatedFiles != null)
						{
							for (IFile f : generatedFiles)
							{
								// Compiled into the classes folder, with this database's copy
								// folder first on the copy path. A null result means compilation
								// failed and was already logged.
								String javaFile = compileCobolSource(f.getLocation().toOSString(), copyFolder, OptionList, binFolder);
								if (javaFile != null)
									javaFiles.add(javaFile);
							}
						}
						else
						{
							PluginUtilities.log("Error executing Edbiis with '" + file.getName() + "':" + eol + errorLog);	
						}
					}
					else
					{
						PluginUtilities.log("Error executing Edbiis with '" + file.getName() + "':" + eol + errorLog);	
					}
					
					if (monitor != null)
						monitor.worked(1);
				}
			}
			// The .java files collected for this database are compiled together and the list is
			// cleared before the next database.
			compileJavaSources(javaFiles);
			javaFiles.clear();
		}
		if (monitor != null)
		{
			monitor.worked(files.size());
			monitor.done();
		}
	}
	
	/**
	 * Runs javac with the library path as its classpath and forwards only its stderr to the
	 * console. The source files are deleted after the process ends, whatever its exit code.
	 */
	private void compileJavaSources (ArrayList<String> javaSources) throws CoreException
	{
		if (javaSources.isEmpty())
			return;
		ArrayList<String> options = new ArrayList<String>();
		options.add(VelteraEditorPlugin.getDefault().getJavacCompiler());
		options.add("-classpath");
		options.add(PluginUtilities.getVelteraLibraryPath (project));
		options.addAll(javaSources);
		Process process = DebugPlugin.exec(options.toArray(new String[options.size()]), null);
		IOConsole console = VelteraEditorPlugin.getDefault().getConsole();
		PrintStream ps = new PrintStream (console.newOutputStream());
		redirOutputToConsole(ps, process.getErrorStream());
		try {
			process.waitFor();
		} catch (InterruptedException e) {}
		for (int i = 0; i < javaSources.size(); ++i)
		{
			File file = new File(javaSources.get(i));
			file.delete();
		}
	}
	
	/**
	 * Compiles one generated source in-process. System.out and System.err are redirected to the
	 * console for the call and restored in finally. The copy path is this database's copy folder
	 * followed by the project's copy folders for the current mode, joined with the path separator.
	 * On success it returns <classes>/<class name>.java. On failure it logs the messages that
	 * start with "--S: " and returns null.
	 */
	private String compileCobolSource(String cobolFileName, IFolder copyFolder, ArrayList<String> OptionList, IFolder runUnitFolder) throws CoreException
	{
		PrintStream oldout = System.out;
		PrintStream olderr = System.err;
		IOConsoleForwarderOutputStream fos = new IOConsoleForwarderOutputStream(VelteraEditorPlugin.getDefault().getConsole());
		System.setOut(new PrintStream(fos));
		System.setErr(new PrintStream(fos));
		ArrayList<String> options = new ArrayList<String>();
		options.addAll(OptionList);
		options.add("-jj");
		options.add("-sa");		
		StringBuilder array = new StringBuilder();
		array.append("-sp=");
		array.append(copyFolder.getLocation().toOSString());
		IContainer[] otherSourceFolders = PluginUtilities.getCopyFolders(project, PluginUtilities.getCurrentSettingMode(project));
		for (int i = 0; i < otherSourceFolders.length; ++i)
		{
			array.append(File.pathSeparator).append(otherSourceFolders[i].getLocation().toOSString());
		}
		options.add(array.toString());
		options.add("-od=" + runUnitFolder.getLocation().toOSString());
		options.add(cobolFileName);
		IOptionListForCodeAnalyzer opt = compiler.newOptionListForCodeAnalyzer(options.toArray(new String[options.size()]));
		try
		{
			IPcc pcc = compiler.run(cobolFileName, runUnitFolder.getLocation().toOSString() + File.separator, opt, (String) null,
					compiler.newErrorsForCodeAnalyzer(), (Reader) null, true, null);
			return runUnitFolder.getLocation().toOSString() + File.separator + pcc.getClassName() + ".java";
		}
		catch(Exception e)
		{
			IPcc pcc = null;
			try
			{
				// getPcc may reject the exception with IllegalArgumentException; the error is then
				// not logged, but null is still returned.
				pcc = compiler.getPcc(e);
			}
			catch (IllegalArgumentException ignore) {}
			if (pcc != null)
			{
				final Vector<?> warnings = pcc.getErrors().getAllMessages();
				StringWriter writer = new StringWriter();
				PrintWriter pw = new PrintWriter(writer);
				pw.println("Error compiling '" + new File(cobolFileName).getName() + "':");
				for (Object warning : warnings) {
					if (warning.toString().startsWith("--S: ")) {
						pw.println(warning);						
					}
				}
				pw.close();
				PluginUtilities.log(writer.toString());
			}
			return null;
		}
		finally
		{
			System.setOut (oldout);
			System.setErr(olderr);
			try { fos.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * An XML file needs generation when no matching output exists or that output is older than the
	 * XML. An output with an equal timestamp counts as current.
	 */
	private boolean 
	needsGeneration(IFile f, IFolder onFolder) throws CoreException 
	{
		IFile generatedFile = findGeneratedFile(f.getName(), onFolder);
		if (generatedFile != null && generatedFile.exists()) 
		{
			File file1 = generatedFile.getLocation().toFile();
			File file2 = f.getLocation().toFile();
			return file1.lastModified() < file2.lastModified();
		}
		return true;
	}
	
	/**
	 * Matches by base name without extension, ignoring an "EDBI-" prefix on the generated name.
	 * For example, orders.xml matches EDBI-orders with any extension, and also a plain orders
	 * file.
	 */
	private IFile 
	findGeneratedFile(String filename, IFolder onFolder) throws CoreException 
	{
		String paths = new Path(filename).removeFileExtension().toString();
		IResource[] members = onFolder.members();
		for (int i = 0; i < members.length; ++i) {
			if (members[i].getType() == IResource.FILE) {
				IFile genfile = (IFile) members[i];
				String genfilename = new Path(genfile.getName())
						.removeFileExtension().toString();
				if (genfilename.startsWith("EDBI-")) //$NON-NLS-1$
					genfilename = genfilename.substring(5);
				if (genfilename.equals(paths)) {
					return genfile;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the "EDBI-" files modified strictly after lastcheck. If nothing qualifies, the array
	 * is empty rather than null.
	 */
	private IFile[] 
	findGeneratedFiles(long lastcheck, IFolder onFolder) throws CoreException {
		ArrayList<IFile> result = new ArrayList<IFile>();
		IResource[] members = onFolder.members();
		for (int i = 0; i < members.length; ++i) {
			if (members[i].getType() == IResource.FILE) {
				IFile genfile = (IFile) members[i];
				if (genfile.getName().startsWith("EDBI-")) {
					long millis = genfile.getLocation().toFile().lastModified();
					if (millis > lastcheck)
						result.add(genfile);
				}
			}
		}
		return result.toArray(new IFile[result.size()]);
	}
	
	/**
	 * Starts a thread that copies each line of the stream to the console with an "[edbiis] "
	 * prefix and into the returned writer. The writer fills as lines arrive, after this method has
	 * returned, and the thread closes ps when the stream ends.
	 */
	private static StringWriter redirOutputToConsole(final PrintStream ps, final InputStream is)
	{
		final StringWriter sw = new StringWriter();
		new Thread() {
			@Override
			public void run() {
				PrintWriter writer = new PrintWriter (sw);
				BufferedReader br = new BufferedReader (new InputStreamReader (is));
				String line;
				try {
					while((line = br.readLine()) != null)
					{
						ps.println("[edbiis] " + line);
						writer.println(line);
					}
				} catch (IOException e) {
					PluginUtilities.log(e);
				}
				writer.close();
				ps.close();
			}
		}.start();
		return sw;
	}
	
	/**
	 * Forwards every byte written to System.out or System.err to a fresh console stream, one byte
	 * at a time. Closing it closes that console stream.
	 */
	private static class IOConsoleForwarderOutputStream extends OutputStream
	{
		OutputStream consoleStream;
		
		IOConsoleForwarderOutputStream (IOConsole console)
		{
			consoleStream = console.newOutputStream();
		}

		@Override
		public void write(int b) throws IOException {
			consoleStream.write(b);
		}
		
		@Override
		public void close() throws IOException {
			consoleStream.close();
			super.close();
		}
	}
}
