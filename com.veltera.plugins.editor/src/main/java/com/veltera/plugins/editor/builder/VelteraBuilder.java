/*
 * Compiles velteRa sources of an Eclipse project into Java classes and reports problems as
 * workspace markers. The platform-facing build picks the files to compile, either by comparing
 * source, copy and class-file timestamps locally or by asking a remote server, and then passes
 * them to the static build chain. That chain reuses one CompileData across all files: for each
 * file it resolves options, runs runPcc (a local preprocessor process, a remote compiler client,
 * or an in-process translation), turns its errors into markers and queues the generated Java
 * sources by their -jo value. doCompile then runs javac in batches, generates SMAP data and
 * deletes temporary sources. Cleaning removes generated class, java, err and list files and the
 * translated folder, and build participants from an extension point are called through one
 * composite builder.
 */
package com.veltera.plugins.editor.builder;

import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.ICompilerExtension2;
import com.veltera.interfaces.compiler.ICompilerExtension4;
import com.veltera.interfaces.compiler.ICompilerExtension5;
import com.veltera.interfaces.compiler.ICompilerExtension6;
import com.veltera.interfaces.compiler.ICompilerExtension7;
import com.veltera.interfaces.compiler.ICompilerExtension8;
import com.veltera.interfaces.compiler.IEntry;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPccExtension;
import com.veltera.interfaces.compiler.IPccExtension2;
import com.veltera.interfaces.compiler.IPccExtension5;
import com.veltera.interfaces.compiler.IPccExtension6;
import com.veltera.interfaces.compiler.remote.IRemoteBridgeFile;
import com.veltera.interfaces.compiler.remote.IRemoteCompilerClient;
import com.veltera.interfaces.compiler.remote.IRemoteCompilerClientExtension;
import com.veltera.interfaces.compiler.remote.IRemoteFile;
import com.veltera.interfaces.compiler.remote.IRemoteOutput;
import com.veltera.interfaces.compiler.remote.IRemotePreProcessorFileOutput;
import com.veltera.interfaces.compiler.remote.IRemoteUnitOutput;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraReconcilingStrategy;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.server.ClientHelper;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.util.CopyFileName;
import com.veltera.plugins.editor.util.EasyDB;
import com.veltera.plugins.editor.util.EasyLinkage;
import com.veltera.plugins.editor.util.InternalErrorException;
import com.veltera.plugins.editor.util.PackageName;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectClassLoader;
import com.veltera.plugins.editor.util.ProjectFileFinder;
import com.veltera.plugins.editor.util.PropertyManager;
import com.veltera.plugins.editor.util.Service;
import com.veltera.plugins.editor.util.UnsatisfiedDependencyError;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.wizards.AbstractImportWizard;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IOConsole;

/**
 * Project builder that compiles the velteRa sources of a project
 */
public class VelteraBuilder extends IncrementalProjectBuilder {
    
	/**
	 * Used by the console reader threads to rejoin lines that readLine has stripped; falls back to
	 * "\n" when the system property is missing.
	 */
	private static final String eol = System.getProperty("line.separator", "\n");
	
    /**
     * Constant VelteraBuilder is the builder id
     */
    public final static String ID = "VelteraBuilder";
    
    
    /**
     * Progress ticks. A plain build reserves PCC_WORK + JAVAC_WORK + DELETE_WORK = 2,080,000
     * ticks, and EXTRA_WORK is added when a participant builder runs. PCC_WORK is split evenly per
     * file, e.g. 4 files get 250,000 ticks each.
     */
    private final static int EXTRA_WORK   = 500000;
    private final static int PCC_WORK     = 1000000; 
    private final static int JAVAC_WORK   = 500000;
    private final static int DELETE_WORK  = 80000;

    private static final byte[] KEY_BYTES = {105, 115, 99, 111, 98, 111, 108, 46, 99, 111, 109, 112, 105, 108, 101, 114, 46,
            108, 105, 99, 101, 110, 115, 101};
    
    /**
     * Deletes all markers in resource
     * @param resource the resource to delete the markers
     * @throws CoreException
     */
    private static void deleteMarkers(IResource resource) throws CoreException {
        // Removes generic problem markers and the three plugin marker types, including subtypes
        // and at every depth, so a call on the project clears the whole tree.
        resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        resource.deleteMarkers("com.veltera.plugins.editor.VelteraEditor.VelteraProblemMarker", true, IResource.DEPTH_INFINITE);
        resource.deleteMarkers("com.veltera.plugins.editor.VelteraEditor.pers.problemmarker", true, IResource.DEPTH_INFINITE);
        resource.deleteMarkers("com.veltera.plugins.editor.VelteraEditor.VelteraTaskMarker", true, IResource.DEPTH_INFINITE);
    }
    
    /**
     * Composite participant builder, created on the first getVelteraProjectBuilder call and then
     * cached in this static field for all projects and builder instances.
     */
    private static IVelteraProjectBuilder additionalBuilder;
    
    /**
     * Retrieves the veltera project builder
     * @return the veltera project builder
     */
    public static IVelteraProjectBuilder getVelteraProjectBuilder() {
    	if (additionalBuilder == null) {
    		// Each contributed executable extension is cast to IVelteraProjectBuilder, so a
    		// contribution of another type fails here with a ClassCastException.
    		final Object[] os = PluginUtilities.getExecutableExtensions("com.veltera.plugins.editor.VelteraEditor.velteraBuildParticipants", "velteraBuildParticipant");
    		final IVelteraProjectBuilder[] bds = new IVelteraProjectBuilder[os.length];
    		for (int i = 0; i < os.length; i++) {
    			bds[i] = (IVelteraProjectBuilder) os[i];
    		}
    		// Lookup methods return the first non-null answer in extension order, and the
    		// lifecycle methods (clean, build, generateAll) call every participant in that order.
    		// With no contributions, lookups return null and lifecycle calls do nothing, but the
    		// composite itself is never null.
    		additionalBuilder = new IVelteraProjectBuilder() {
				@Override
				public SourceLocation getScreenProgramLocation(IFile file, int popupLine) {
					for (final IVelteraProjectBuilder builder : bds) {
						final SourceLocation sl = builder.getScreenProgramLocation(file, popupLine);
						if (sl != null) {
							return sl;
						}
					}
	    			return null;
				}
				@Override
				public SourceLocation getScreenProgramLocation(IFile file, IError error) {
					for (final IVelteraProjectBuilder builder : bds) {
						final SourceLocation sl = builder.getScreenProgramLocation(file, error);
						if (sl != null) {
							return sl;
						}
					}
	    			return null;
				}
				@Override
				public IFile getScreenProgramFile(IFile file) {
					for (final IVelteraProjectBuilder builder : bds) {
						final IFile f = builder.getScreenProgramFile(file);
						if (f != null) {
							return f;
						}
					}
	    			return null;
				}
				@Override
				public VelteraEditor getVelteraEditor(IFile file) {
					for (final IVelteraProjectBuilder builder : bds) {
						final VelteraEditor ie = builder.getVelteraEditor(file);
						if (ie != null) {
							return ie;
						}
					}
	    			return null;
				}
				@Override
				public void clean(IProject project, IProgressMonitor monitor) {
					for (final IVelteraProjectBuilder builder : bds) {
						builder.clean(project, monitor);
					}
				}
				@Override
				public void build(IProject project, IProgressMonitor monitor) {
					for (final IVelteraProjectBuilder builder : bds) {
						builder.build(project, monitor);
					}
				}
				@Override
				public void generateAll(IProject project, boolean onlyChangedFiles, IProgressMonitor monitor) {
					for (final IVelteraProjectBuilder builder : bds) {
						builder.generateAll(project, onlyChangedFiles, monitor);
					}
				}
			};
    	}
    	return additionalBuilder;
    }
        
    /**
     * Called by the platform to build the project
     */
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        // The build kind and arguments are ignored, so full, incremental and auto builds all take
        // the same path. During an import the build is skipped, but the project is still returned.
        IProject project = getProject();
        if (AbstractImportWizard.isImporting()) {
        	return new IProject[] {project};
        }
        build(project, getVelteraProjectBuilder(), monitor);
        return new IProject[] {project};
    }
    
    

	/**
	 * Returns null when there is no monitor, so callers can pass a null monitor through unchanged.
	 * SubMonitor.split also checks for cancellation.
	 */
	private static SubMonitor getSubProgressMonitor(SubMonitor monitor, int ticks) {
        if (monitor != null) {
            return monitor.split(ticks);
        } else {
            return null;
        }
    }

    /**
     * Converts any monitor into a SubMonitor with the given total, or returns null when there is
     * none.
     */
    private static SubMonitor beginTask(IProgressMonitor monitor, String name, int work) {
        if (monitor != null) {
            return SubMonitor.convert(monitor, name, work);
        } else {
            return null;
        }
    }

    /**
     * Builds the whole project
     * @param project the project specified for building
     * @param par additional project builder
     * @param monitor the monitor associated with the builder progress
     * @throws CoreException
     */
	public static void build(IProject project, IVelteraProjectBuilder par, IProgressMonitor monitor) throws CoreException { 
    	// A project with no current setting mode is not built at all.
    	final String projectCurrMode = PluginUtilities.getCurrentSettingMode(project);
    	if (projectCurrMode == null) {
    		return;
    	}
        int totalWork = PCC_WORK + JAVAC_WORK + DELETE_WORK;
        final SubMonitor subMonitor = beginTask(monitor, IsresourceBundle.getString("build_project_msg")+" "+project.getName(), totalWork);
        if (par != null) {
        	// The participant's ticks are split from the SubMonitor, which was created with the
        	// smaller total. The enlarged totalWork is what gets passed on to the file build.
        	totalWork += EXTRA_WORK;
        	par.build(project, getSubProgressMonitor(subMonitor, EXTRA_WORK));
        }
        boolean saveOpt = false;
        try {
        	final String srcDir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
        	String outDir;
        	String mode = projectCurrMode;
        	RemoteServer server = null;
    		int dot;
        	// Modes of the form "@name.mode" select a remote server: for "@srv.Release", name is
        	// "srv". If that server is disconnected, the build falls back to the local mode
        	// "Release" when the project has it, otherwise to "Debug". An unknown server leaves
        	// server null and keeps the "@" mode for the local path.
        	if (mode.startsWith("@") && (dot = mode.indexOf('.')) >= 0) {
        		final String name = mode.substring(1, dot);
        		server = RemoteServerManager.getInstance().getServer(name);
    			if (server != null && !server.isConnected()) {
        			final String nomd = mode.substring(dot + 1);
        			mode = PluginUtilities.hasMode(project, nomd, false) ? nomd : "Debug";
    				PluginUtilities.log(new Status(IStatus.WARNING, "com.veltera.plugins.editor.VelteraEditor",
    						"Remote Server '" + server + "' disconnected; used local mode '" + mode + "'"));
    				server = null;
    			}
        	}
        	if (server != null) {
            	// Skips the "@", the server name and the dot. For "@srv.Release", 3 + 2 = 5
            	// characters are dropped, leaving "Release".
            	final String cmd = mode.substring(server.getName().length() + 2);
	        	outDir = PluginUtilities.getPersistentProperty(server, cmd, false, "-od=", true);
        	} else {
             	outDir = PluginUtilities.getPersistentProperty(project, mode, "-od=", true);
        	}
    		// "___veltera.option.false" marks a switched-off option and is treated like an unset
    		// one.
    		if (outDir == null || outDir.equals("___veltera.option.false")) {
    			outDir = "";
        	}
        	final Vector filesToCompile = new Vector();
        	final IContainer srcFolder = PluginUtilities.getSourceFolder(project, srcDir);
        	if (server != null) {
        		final Vector vi = new Vector();
        		final Vector vn = new Vector();
     			// Collects every allowed file into filesToCompile. Only files that already carry a
     			// classFile property add a class name to vi and a timestamp to vn, so vi can be
     			// shorter than filesToCompile.
     			getClassNamesAndTimestamps(project, srcFolder, srcFolder, outDir, filesToCompile, vi, vn, srcFolder == project, PluginUtilities.getExtensionFilters(project));
        		final long[] timestamps = new long[vn.size()];
        		for (int i = 0; i < timestamps.length; i++) {
        			timestamps[i] = ((Long)vn.elementAt(i)).longValue();
        		}
    			boolean[] needed = null;
    			try {
    				// The server answers with one flag per class name. On any exception the trace
    				// is printed and needed stays null, so every collected file is compiled.
    				needed = server.getClient().needsToBeCompiled((String[])vi.toArray(new String[vi.size()]), timestamps);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			if (needed != null) {
    				// j walks the flags and i walks the files; removing an element leaves i on the
    				// next file. Example: files [A,B,C] with flags [false,true,false] ends as [B].
    				// The loop stops when either list runs out.
    				for (int i = 0, j = 0; i < filesToCompile.size() && j < needed.length; j++) {
    					if (!needed[j]) {
        					filesToCompile.removeElementAt(i);
    					} else {
    						i++;
    					}
    				}
    			}
            	// Project markers are cleared only when at least one file will actually be
            	// compiled.
            	if (filesToCompile.size() > 0) {
    	        	deleteMarkers(project);
    	        	final IFile[] files = (IFile[])filesToCompile.toArray(new IFile[filesToCompile.size()]);
    	        	build(files, project, mode, srcDir, par, subMonitor, totalWork, false);
            	}
        	} else {
	        	final String checkFileOpt = PluginUtilities.getPersistentProperty(project, "Default", "veltera.checkfileopt");
        		// The local path compares timestamps per file; its return value decides whether
        		// project options are saved in the finally block.
        		saveOpt = needsToBeCompiled(project, srcFolder, srcFolder, outDir, checkFileOpt != null && !checkFileOpt.equals("___veltera.option.false"), filesToCompile, srcFolder == project, PluginUtilities.getExtensionFilters(project));
	        	if (filesToCompile.size() > 0) {
		        	deleteMarkers(project);
		        	boolean launchEasyDB = false;
		        	final String d = PluginUtilities.getPersistentProperty(project, "Default", "veltera.launcheasydb");
		        	// The EasyDB flag is also passed on as buildDependentFiles, which keeps the
		        	// monitor open so EdbiisBuilder can keep reporting on the same SubMonitor.
		        	if (d != null && d.equals("___veltera.option.true")) {
		        		launchEasyDB = true;
		        	}
					build((IFile[])filesToCompile.toArray(new IFile[filesToCompile.size()]), project, mode, srcDir, par, subMonitor, totalWork, launchEasyDB);
		        	if (launchEasyDB) {
		        		new EdbiisBuilder(project).build(subMonitor);
		        	}
	        	}
        	}
        } catch (InternalErrorException anErr) {
            // Only InternalErrorException is absorbed here. Other exceptions propagate, while the
            // option save in finally still runs.
            PluginUtilities.log(anErr.getMessage());
        } finally {
			if (saveOpt) {
				PluginUtilities.saveProjectOptions(project);
			}
        }
    }
	
	
    /**
     * extensions[0] is the include set and extensions[1] the exclude set; "java" files are always
     * rejected. An empty include set admits every extension that is not excluded, and files
     * without an extension are admitted only then. Example: include {cbl} admits "a.cbl" but
     * rejects "a.cpy" and "Makefile".
     */
    private static boolean isExtensionAllowed(Set[] extensions, IFile file) {
        final String curExt = file.getFileExtension();
        if ("java".equals(curExt)) {
            return false;
        } else if (curExt != null && curExt.length() != 0) {
            if (extensions[0].isEmpty()) {
            	return !extensions[1].contains(curExt);
            }
            return extensions[0].contains(curExt) && !extensions[1].contains(curExt);
        } else {
        	return extensions[0].isEmpty();
        }
    }

    /**
     * Recursively adds files whose class output is out of date. With keepStructure, each nested
     * folder name is appended to the output path passed downward, so src/a/b maps to outDir/a/b.
     */
    private static boolean needsToBeCompiled(IProject project, IContainer container, IContainer srcFolder, String outDir, boolean useFileOpt, Vector filesToCompile, boolean checkFolders, Set[] fs) throws CoreException {
    	final IResource[] ri = container.members();
    	boolean result = false;
    	String od;
		if (!container.equals(srcFolder) && PluginUtilities.keepStructure(project)) {
			od = outDir + '/' + container.getName();
    	} else {
    		od = outDir;
    	}
        for (int i = 0; i < ri.length; i++) {
        	switch (ri[i].getType()) {
        	case IResource.FILE:
	            final IFile f = (IFile)ri[i];
	            if (isExtensionAllowed(fs, f)) {
		            final String mode = PluginUtilities.getCurrentSettingMode(f);
		            // Each file is checked in its own current setting mode, which may differ from
		            // the project's.
		            if (needsToBeCompiled(project, f, mode, od, useFileOpt)) {
		                filesToCompile.addElement(f);
		            }
	            }
                break;
        	case IResource.FOLDER:
        	case IResource.PROJECT:
        		final IContainer ic = (IContainer)ri[i];
        		// checkFolders is true when the project itself is the source folder. In that case
        		// list, copy, output, error and efd folders are not descended into, so generated
        		// files and copybooks are not treated as sources.
        		if (!checkFolders || 
        				!(PluginUtilities.isListFolder(ic)
        						|| PluginUtilities.isCopyFolder(ic)
        						|| PluginUtilities.isOutputFolder(ic)
        						|| PluginUtilities.isErrFolder(ic)
        						|| PluginUtilities.isEfdFolder(ic))) {
		    		result |= needsToBeCompiled(project, ic, srcFolder, od, useFileOpt, filesToCompile, checkFolders, fs);
        		}
        		break;
        	}
        }
        return result;
    }
    
    /**
     * path is the prefix for class names. A top-level file whose classFile is "PROG.class" yields
     * "bin/PROG.class" for path "bin", and "/PROG.class" for an empty path. clean passes null for
     * filesToCompile and vn and collects names only.
     */
    private static void getClassNamesAndTimestamps(IProject project, IContainer srcFolder, IContainer container, String path, Vector filesToCompile, Vector vi, Vector vn, boolean folders, Set[] fs) throws CoreException {
    	String rel;
    	if (path != null) {
    		rel = path + '/';
    	} else {
    		rel = "";
    	}
    	final IResource[] ri = container.members();
        for (int i = 0; i < ri.length; i++) {
        	switch (ri[i].getType()) {
        	case IResource.FILE:
	            final IFile f = (IFile)ri[i];
	            if (isExtensionAllowed(fs, f)) {
		            final String classFile = PluginUtilities.getResourcePersistentProperty(f, "classFile");
		            if (classFile != null) {
		            	if (filesToCompile != null) {
		            		filesToCompile.addElement(f);
		            	}
	                	vi.addElement(rel + classFile);
	                	if (vn != null) {
	                		vn.addElement(getTimestamp(project, f));
	                	}
		            } else if (filesToCompile != null) {
	            		filesToCompile.addElement(f);
	            	}
	            }
                break;
        	case IResource.FOLDER:
        	case IResource.PROJECT:
        		final IContainer ic = (IContainer)ri[i];
        		if (!folders || !(PluginUtilities.isListFolder(ic)
									|| PluginUtilities.isCopyFolder(ic)
									|| PluginUtilities.isOutputFolder(ic)
									|| PluginUtilities.isErrFolder(ic)
									|| PluginUtilities.isEfdFolder(ic))) {
		    		getClassNamesAndTimestamps(project, srcFolder, ic, rel, filesToCompile, vi, vn, folders, fs);
        		}
        		break;
        	}
        }
    }

    /**
     * Checks if file needs to be compiled.
     * @param project the project associated with the file
     * @param f the file to compile
     * @param mode the setting mode of the file
     * @param outDir the output directory;
     * @param useFileOpt whether the file's own output directory option is used
     * @return true if the file needs to be compiled
     */
	public static boolean needsToBeCompiled(IProject project, IFile f, String mode, String outDir, boolean useFileOpt) {
		// Recompiles when the class file is missing, when the source is newer than the class file,
		// or when any referenced copy is newer. Example: a source modified at 1000 against a class
		// file at 900 returns true. With useFileOpt, the file's own -od= in its mode overrides
		// outDir.
		final long modTime = new File(f.getLocationURI()).lastModified();
        String val = null;
        if (useFileOpt && mode != null) {
        	val = PluginUtilities.getPersistentProperty(f, mode, "-od=", true);
        }
        if (val == null || val.equals("___veltera.option.false")) {
        	val = outDir;
        }
        final String classFile = PluginUtilities.getResourcePersistentProperty(f, "classFile");
        final IFile classFileIFile = project.getFile(val + '/' + classFile);
		if (!classFileIFile.exists()) {
			return true;
		}
		final long classModTime = new File(classFileIFile.getLocationURI()).lastModified();
        if (modTime > classModTime) {
        	return true;
        }
		final List list = PluginUtilities.getReferencedCopies(f);
		if (list != null) {
            for (Object o: list) {
            	final String copy = (String)o;
            	File file = new File(copy);
            	// Absolute copy paths are compared directly on disk. Relative ones are resolved in
            	// the project and ignored if that file does not exist.
            	if (file.isAbsolute()) {
	            	if (file.lastModified() > classModTime) {
	            		return true;
	            	} else {
	            		continue;
	            	}
            	}
            	final IFile copyIFile = project.getFile(copy);
				if (copyIFile.exists()) {
	            	file = new File(copyIFile.getLocationURI());
	            	if (file.lastModified() > classModTime) {
	            		return true;
	            	}
				}
            }
        }
        return false;
    }

	/**
	 * Get the timestamp of the file
	 * @param project the project associated with the file
	 * @param f the file to get the time stamp 
	 * @return timestamp to be compared with the class file timestamp 
	 */
	public static long getTimestamp(IProject project, IFile f) {
		// Returns the newest modification time among the source and its referenced copies, so a
		// changed copybook makes the server see the program as changed.
		long modTime = new File(f.getLocationURI()).lastModified();
		final List list = PluginUtilities.getReferencedCopies(f);
		if (list != null) {
            for (Object o: list) {
            	final String copy = (String)o;
            	File file = new File(copy);
            	if (file.isAbsolute()) {
	            	if (file.lastModified() > modTime) {
	            		modTime = file.lastModified();
	            	}
            	} else {
	            	final IFile copyIFile = project.getFile(copy);
					if (copyIFile.exists()) {
		            	file = new File(copyIFile.getLocationURI());
		            	if (file.lastModified() > modTime) {
		            		modTime = file.lastModified();
		            	}
					}
            	}
            }
        }
        return modTime;
	}
    
    /**
     * Maps a source to its .cbl counterpart under the translated folder, dropping the leading
     * segments it shares with the source folder. For example, "src/sub/PROG.x" with source folder
     * "src" becomes "sub/PROG.cbl". Errors are logged and null is returned.
     */
    private static IFile getTranslatedFile(IFile f) {
    	try {
			final IContainer srcContainer = PluginUtilities.getSourceFolder(f.getProject());
			IPath file = f.getProjectRelativePath().removeFileExtension().addFileExtension("cbl");
			file = file.removeFirstSegments(srcContainer.getProjectRelativePath().matchingFirstSegments(file));
    		return PluginUtilities.getTranslatedFolder(f.getProject()).getFile(file);
    	} catch (Exception err) {
    		PluginUtilities.log(err);
    	}
    	return null;
    }
	
	private static void build(IFile[] files, IProject project, String projectCurrMode, String srcDir, IVelteraProjectBuilder par, IProgressMonitor monitor, int totalWork, boolean buildDependentFiles) throws CoreException {
    	// Reads per-file option use from the project. The project is refreshed afterwards unless
    	// the projectrefresh preference is 3, and no class loader is passed, so one is looked up
    	// per file.
    	String useFileOpt = PluginUtilities.getPersistentProperty(project, "Default", "veltera.checkfileopt");
        build(files, project, projectCurrMode, srcDir, monitor, totalWork, 
        useFileOpt != null && !useFileOpt.equals("___veltera.option.false"), null, par, buildDependentFiles, 
        VelteraEditorPlugin.getDefault().getPreferenceStore().getInt("veltera.build.projectrefresh") != 3);
 	}
    
	/*
	 * data structures useful to build
	 */
	private static class CompileData {
		IProject project;
		String projectCurrMode; 
		IFile origFile;
		String fileCurrMode;
		IFile translFile;
		/**
		 * Path of the local preprocessor program; when it is non-null, translation runs that
		 * program before the in-process compile.
		 */
		String preproc;
		String env[];
		String host; 
		String port;
		/**
		 * Comma-separated preprocessor names for the remote compiler. In server mode "NONE" means
		 * no translated file is produced.
		 */
		String ppList; 
		/**
		 * Remote flags: compile on the server, and write the error file and listing file back.
		 */
		boolean genCls;
		boolean genErr;
		boolean genLst;
		IRemoteCompilerClient remoteCompilerClient; 
		String javac;
		String srcDir;
		/**
		 * outDir is the absolute output directory of the shared option list; relOutDir is the same
		 * value relative to the project, and both stay null when options are read per file.
		 */
		String outDir;
		String relOutDir;
		String prjOutDir;
		String projDir;
		String propertyFile;
		/**
		 * Derived from -jj, -jc and -jo=. jj without jc means the Java sources are kept and javac
		 * is skipped; jo holds extra javac options and is never null once set, since an unset
		 * value becomes "".
		 */
		boolean jj;
		boolean jc;
		String jo;
		ProjectClassLoader pcLoader;
		boolean useFileOpt;
		IRuntime runtime;
		ICompiler compiler;
		boolean sds; //source dependencies supported
		
		/**
		 * Read from the preference store once, when the CompileData is created, and used by
		 * linkCopyFile.
		 */
		final boolean genLinkedFiles = VelteraEditorPlugin.getBooleanFromStore("veltera.genlinkedcopies");
		
		IOptionListForCodeAnalyzer ol;
		/**
		 * Generated Java files grouped by their -jo string, so files with different javac options
		 * go to separate javac runs.
		 */
		Map<String, List<String>> filesToCompile;
		List<String> filesToDelete;
		List<CompileDataOut> filesWith_G_Option;
		HashSet<String> outDirs;
		HashSet<IFile> files;
		RemoteServer server;
	}
	

	/*
	 * data structures useful of the outputs of PCC
	 */
	private static class CompileDataOut {
		IErrors errors;
		Vector copyFileNames;
		String className;
		List<String> javaFileNames = new ArrayList<String>();
		IPcc pcc;
		FileFinder ff;
	}
    
	
    /**
     * Swiss army knife of compilation. It compiles all the files of the array 'files'
     * @param files the files to compile
     * @param project the project associated with the file to compile
     * @param projectCurrMode a mode selected
     * @param srcDir  the source directory
     * @param monitor start the associated monitor
     * @param totalWork the total work to be done associated with the monitor
     * @param useFileOpt if some value are present use the File opt
     * @param pcLoader a class loader
     * @return the number of files compiled successfully by Pcc, and 1 if the javac step succeeded
     * @throws CoreException
     */
    public static int[] buildFiles(IFile[] files, IProject project, String projectCurrMode, String srcDir, IProgressMonitor monitor, int totalWork, boolean useFileOpt, ProjectClassLoader pcLoader) throws CoreException { 
    	// Public entry for compiling an explicit file list. Unlike the internal wrapper, it
    	// refreshes only when the projectrefresh preference is exactly 1. result[0] counts files
    	// whose translation succeeded, and result[1] is 1 when the javac step (or a remote build)
    	// succeeded.
    	return build(files, project, projectCurrMode, srcDir, monitor, totalWork, useFileOpt, pcLoader, getVelteraProjectBuilder(), false,
    			VelteraEditorPlugin.getDefault().getPreferenceStore().getInt("veltera.build.projectrefresh") == 1);
    }

	private static int[] build(IFile[] files, IProject project, String projectCurrMode, String srcDir, IProgressMonitor monitor, int totalWork, boolean useFileOpt, ProjectClassLoader pcLoader,
			IVelteraProjectBuilder par, boolean buildDependentFiles, boolean refreshLocal) throws CoreException {

    	final IRuntime runtime = Factory.getRuntime(project);
		final ICompiler compiler = Factory.getCompiler(project);
		final boolean sds = Factory.isSourceDependenciesSupported(project);
		runtime.markNoVelteraRuntimeThread();
		
    	// Both counters stay 0 on the early returns below.
    	int[] result = new int[2];
		int dot;
		if (srcDir == null && project != null) {
			srcDir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
		}
		// Read with the mode as given, before any server fallback, and used for the shared option
		// path and the classpath.
		final String outDir = PluginUtilities.getPersistentProperty(project, projectCurrMode, "-od=", true);
		final String prjOutDir = PluginUtilities.getAbsolutePath(project, outDir);
		
		final CompileData del = new CompileData();
		// A Hashtable rejects null keys; del.jo is always set to a string before a file is queued,
		// so it can serve as the key.
		del.filesToCompile = new Hashtable();
		del.filesToDelete = new ArrayList();
		// Insertion order is kept so output directories join the classpath in the order files were
		// compiled.
		del.outDirs = new LinkedHashSet();
		del.projDir = PluginUtilities.getProjectRootDir(project);
		final IContainer resfolder = PluginUtilities.getResourcesFolder(project);
		del.propertyFile = null;
		if (resfolder != null) {
			// The properties file in the resources folder, if it exists, is handed to the
			// in-process translation.
			final IFile iel = resfolder.getFile(new Path("veltera.properties"));
			if (iel.exists()) {
				del.propertyFile = iel.getLocation().toOSString();
			}
		}
		del.compiler = compiler;
		del.runtime = runtime;
		del.sds = sds;
		del.javac = VelteraEditorPlugin.getDefault().getJavacCompiler();
		del.projectCurrMode = projectCurrMode;
		del.pcLoader = pcLoader;
		
		// Cleared once per call, so output from all files of the batch accumulates in the console.
		VelteraEditorPlugin.getDefault().getConsole().clearConsole();
		RemoteServer server = null;
		String serverMode = null;
		// Same "@name.mode" resolution as the project build, except that an unknown server aborts
		// with a zero result. useFileOpt is forced off for every "@" mode, even after falling back
		// to local.
		if (projectCurrMode.startsWith("@") && (dot = projectCurrMode.indexOf('.')) >= 0) {
			final String name = projectCurrMode.substring(1, dot);
			serverMode = projectCurrMode.substring(dot + 1);
			server = RemoteServerManager.getInstance().getServer(name);
			if (server == null) {
				PluginUtilities.log(IsresourceBundle.getString("server_not_exist_msg") + ": " + name);
				return result;
			}
			if (!server.isConnected()) {
    			final String nomd = projectCurrMode.substring(dot+1);
    			projectCurrMode = PluginUtilities.hasMode(project, nomd, false) ? nomd : "Debug";
				PluginUtilities.log(new Status(IStatus.WARNING, "com.veltera.plugins.editor.VelteraEditor",
						"Remote Server '" + server + "' disconnected; used local mode '" + projectCurrMode + "'"));
				server = null;
			}
			useFileOpt = false;
		}
		del.server = server;
		del.useFileOpt = useFileOpt;
		final StringBuilder classpathBuilder = new StringBuilder();
		// Only local builds need javac. Its classpath starts with the boot class path, the velteRa
		// and WD2 libraries and the project classpath; output directories are appended after
		// translation.
		if (server == null) {
			if (del.javac == null || del.javac.length() == 0) {
				PluginUtilities.log(IsresourceBundle.getString("javac_comp_pref_msg"));
				return result;
			}
			classpathBuilder.append(System.getProperty("sun.boot.class.path", "")).append(File.pathSeparator);
			classpathBuilder.append(PluginUtilities.getVelteraLibraryPath(project)).append(File.pathSeparator);
			classpathBuilder.append(PluginUtilities.getWD2LibraryPath(project, false, false)).append(File.pathSeparator);
			final String s = PluginUtilities.getProjectClasspath(project);
			if (s != null) {
				classpathBuilder.append(s);
			}
		}
    	
		if (monitor != null) {
			// A negative totalWork means the caller gave no budget, so the default total is used.
			if (totalWork < 0) {
				totalWork = PCC_WORK + JAVAC_WORK + DELETE_WORK;
			}
	        monitor.beginTask(IsresourceBundle.getString("build_project_msg") + " " + project.getName(), totalWork);
		}
		try {
			
			del.outDir = null; 
			del.prjOutDir = prjOutDir;
			List<String> ol = null;
	        // Without per-file options, a single option list is computed from the project or
	        // server and reused for every file. A server build forces genCls on and reads its
	        // remote flags from the server settings.
	        if (!useFileOpt) {
	        	Object resource;
	        	String mode;
	        	if (server != null) {
	        		resource = server;
	        		mode = serverMode;
		    		del.host = server.getHostName(); 
		    		del.remoteCompilerClient = compiler.newRemoteCompilerClient();  
		    		del.port = String.valueOf(server.getPortNumber()); 
		        	del.ppList = PluginUtilities.getPersistentProperty(server, mode, false, "veltera.rc.pplist"); 
		        	if (del.ppList == null)
		        		del.ppList = "NONE";
		        	String s2 = PluginUtilities.getPersistentProperty(server, mode, false, "veltera.rc.generr"); 
		        	del.genErr = s2 != null && !s2.equals("___veltera.option.false");
		        	s2 = PluginUtilities.getPersistentProperty(server, mode, false, "veltera.rc.genlist"); 
		        	del.genLst = s2 != null && !s2.equals("___veltera.option.false");
		        	del.genCls = true; // genCls is always true for server
		        	s2 = PluginUtilities.getPersistentProperty(server, mode, false, "-jj");
		        	del.jj = (s2 != null && !s2.equals("___veltera.option.false"));
		        	s2 = PluginUtilities.getPersistentProperty(server, mode, false, "-jc");
		        	del.jc = (s2 != null && !s2.equals("___veltera.option.false"));
		        	s2 = PluginUtilities.getPersistentProperty(server, mode, false, "-jo=");
		        	del.jo = (s2 != null && !s2.equals("___veltera.option.false")) ? s2.trim() : "";
	        	} else {
	        		resource = project;
	        		mode = projectCurrMode;
	        	}
        		ol = getOptions(resource, null, project, mode, compiler);
	        	del.relOutDir = outDir;
				del.outDir = prjOutDir;
	        }
        	
        	del.filesWith_G_Option = new ArrayList<CompileDataOut>();
        	del.files = new HashSet<IFile>();
        	for (IFile f : files) {
        		del.files.add(f);
        	}
	        for (IFile f : files) {
                if (!del.files.contains(f)) {
                	if (monitor != null) {
                		monitor.worked(PCC_WORK / files.length);
                	}
                    continue;
                }
				if (monitor != null) {
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
		            monitor.subTask("Compiling " + f.getName() + " ...");
				}
		        // A shared option list reads everything from the project; otherwise the file is
		        // the property source.
		        Object resource;
		        String mode = null;
	        	if (ol != null) {
	        		resource = project;
	        	} else {
	        		resource = f;
	        	}
	        	String val = null;
    			int preproc = 0;
    			int remote = 0;
    			
		        del.project = project; 
		        del.srcDir = srcDir; 
		        del.origFile = f; 
		        del.preproc = null; 
		        del.env = null; 
		        del.translFile = null; 
		        del.ol = null; 
	        	// Local builds reset the remote fields for each file, and a file mode is looked up
	        	// only when options are read per file.
	        	if (server == null) {
	        		del.ppList = null;
	        		del.port = null;
	        		del.host = null;
	        		del.genCls =
	        		del.genErr =
	        		del.genLst = false;
	        		del.remoteCompilerClient = null;  
	        		if (resource != project) {
	        			mode = PluginUtilities.getCurrentSettingMode(f);
	        		}
	        		del.fileCurrMode = mode;
	            	// getOption tries the file and then the project in the file's mode, or the
	            	// project mode when the file has none.
	            	val = getOption(mode, f, projectCurrMode, project, "-jj");
	            	del.jj = (val != null && !val.equals("___veltera.option.false"));
	            	val = getOption(mode, f, projectCurrMode, project, "-jc");
	            	del.jc = (val != null && !val.equals("___veltera.option.false"));
	            	val = getOption(mode, f, projectCurrMode, project, "-jo=");
	            	del.jo = (val != null && !val.equals("___veltera.option.false")) ? val.trim() : "";
	    			val = null;
	            	if (useFileOpt && mode != null) {
	            		val = PluginUtilities.getPersistentProperty(f, mode, "veltera.preproc.en");
	                	if (val == null) {
	                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.preproc.en");
	                	}
	            	} else {
	            		val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.preproc.en");
	            	}
	    			// The local preprocessor and the remote compiler exclude each other: remote
	    			// settings are read only when the preprocessor is disabled.
	    			preproc = (val != null && !val.equals("___veltera.option.false")) ? 1 : 0;
	    			val = null;
	    			if (preproc == 0) {
		            	if (useFileOpt && mode != null) {
		            		val = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.en");
		                	if (val == null) {
		                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.en");
		                	}
		            	} else {
		            		val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.en");
		            	}
		    			remote = (val != null && !val.equals("___veltera.option.false")) ? 1 : 0;
	    			}
	    			if (preproc != 0) {
		            	if (useFileOpt && mode != null) {
		            		del.preproc = PluginUtilities.getPersistentProperty(f, mode, "veltera.preproc.prg", true);
		                	if (del.preproc == null) {
		                		del.preproc = PluginUtilities.getPersistentProperty(project, mode, "veltera.preproc.prg", true);
		                	}
		    				val = PluginUtilities.getPersistentProperty(f, mode, "veltera.preproc.env");
		                	if (val == null) {
		                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.preproc.env");
		                	}
		            	} else {
		            		del.preproc = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.preproc.prg", true);
		    				val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.preproc.env");
		            	}
	
		        		if (val != null) {
		        			// Environment text is merged with the IDE's own environment by getEnv.
		        			del.env = getEnv(val);
		        		}
	    			} else if (remote != 0) {
		            	if (useFileOpt && mode != null) {
		            		del.host = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.host");
		                	if (del.host == null) {
		                		del.host = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.host");
		                	}
		            	} else {
		            		del.host = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.host");
		            	}
		        		del.remoteCompilerClient = compiler.newRemoteCompilerClient();  
		            	if (useFileOpt && mode != null) {
		            		del.port = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.port");
		                	if (del.port == null) {
		                		del.port = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.port");
		                	}
		            	} else {
		            		del.port = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.port");
		            	}
		            	if (useFileOpt && mode != null) {
		            		del.ppList = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.pplist");
		                	if (del.ppList == null) {
		                		del.ppList = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.pplist"); 
		                	}
		            	} else {
		            		del.ppList = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.pplist");
		            	}
		    			val = null;
		            	if (useFileOpt && mode != null) {
		            		val = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.genclass");
		                	if (val == null) {
		                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.genclass");
		                	}
		            	} else {
		            		val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.genclass");
		            	}
		    			del.genCls = (val != null && !val.equals("___veltera.option.false"));
		    			val = null;
		            	if (useFileOpt && mode != null) {
		            		val = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.generr");
		                	if (val == null) {
		                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.generr");
		                	}
		            	} else {
		            		val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.generr");
		            	}
		    			del.genErr = (val != null && !val.equals("___veltera.option.false"));
		    			val = null;
		            	if (useFileOpt && mode != null) {
		            		val = PluginUtilities.getPersistentProperty(f, mode, "veltera.rc.genlist");
		                	if (val == null) {
		                		val = PluginUtilities.getPersistentProperty(project, mode, "veltera.rc.genlist");
		                	}
		            	} else {
		            		val = PluginUtilities.getPersistentProperty(project, projectCurrMode, "veltera.rc.genlist");
		            	}
		    			del.genLst = (val != null && !val.equals("___veltera.option.false"));
	    			}
	        		// A translated file is needed when a preprocessor is set or when host, port
	        		// and preprocessor list are all present for remote compilation.
	        		if (del.preproc != null || (del.host != null && del.port != null && del.ppList != null)) {
	        			del.translFile = getTranslatedFile(f);
	        		}
	        	} else if (!"NONE".equals(del.ppList)) {
	    			del.translFile = getTranslatedFile(f); 
	        	}
		        try { 
		        	if (ol != null) {
		        		// A fresh option list is built from the shared strings for every file,
		        		// because build(CompileData) adds hidden debug options to it.
		        		del.ol = compiler.newOptionListForCodeAnalyzer(ol.toArray(new String[ol.size()]));
		        	} else {
				        del.ol = null; 
		        	}
			        // A file that fails with InternalErrorException is logged and the loop moves
			        // on to the next file.
			        if (build(del, par, monitor)) { 
			        	result[0]++; 
			        } 
		        } catch (InternalErrorException anErr) { 
		            PluginUtilities.log(anErr.getMessage());
		        }
		        // Outside server mode, a remote client is created per file and disconnected right
		        // away. In server mode the connection is kept for the whole loop and closed after
		        // it.
		        if (server == null && del.remoteCompilerClient != null && del.remoteCompilerClient.isConnected()) {
		            try {
		                del.remoteCompilerClient.disconnect();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
		        }
		        if (monitor != null) {
		        	// Integer division, so 3 files advance 333,333 ticks each and the remainder is
		        	// never reported.
		        	monitor.worked(PCC_WORK / files.length);
		        }
		    }
			if (server == null) {
				if (monitor != null) {
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
		            monitor.subTask("Compiling java files ...");
				}
	        	// Removing and re-adding moves the project output directory to the end of the
	        	// insertion order, so it comes last on the classpath after per-file output
	        	// directories.
	        	del.outDirs.remove(prjOutDir); 
	    		del.outDirs.add(prjOutDir);
	    		Iterator ojo = del.outDirs.iterator();
	    		while (ojo.hasNext()) {
	    			String headerOutDir = (String) ojo.next();
	    			classpathBuilder.append(File.pathSeparator).append(headerOutDir);
	    		}
				final List<String> compiledFiles = new ArrayList<String>(); 
		    	if (doCompile(del, compiledFiles, VelteraEditorPlugin.getDefault().getJavacCompiler(), classpathBuilder.toString(), monitor)) {  
		    		result[1] = 1; 
		    	} 
		        // When dependent files follow, the monitor is left open for the EasyDB builder.
		        if (monitor != null && !buildDependentFiles) {
		        	monitor.done();
		        }
		        // A running debug session on the same project reloads the compiled classes, given
		        // as paths without the ".java" suffix.
		        final VelteraDebugTarget debugTarget = VelteraDebugTarget.getCurrent();
				if (debugTarget != null && debugTarget.getProject() != null && debugTarget.getProject().equals(project)) {
					final String[] s = new String[compiledFiles.size()];
					compiledFiles.toArray(s);
					debugTarget.reloadClasses(s);
				}
			} else { 
	    		// Remote builds return class files from the server, so the javac step is counted
	    		// as successful.
	    		result[1] = 1; 
				if (monitor != null) { 
					monitor.done(); 
				} 
			} 
	        if (del.remoteCompilerClient != null && del.remoteCompilerClient.isConnected()) 
	            try { 
	                del.remoteCompilerClient.disconnect(); 
	            } catch (Exception e) { 
	            	e.printStackTrace();
	            } 
		} catch (Throwable thr) { 
		    PluginUtilities.log(thr);
		    throw thr;
	        } finally { 
	        	// Runs even on failure. The optional refresh lets the workspace see generated
	        	// files, and the decorator update is posted to the UI thread.
	        	if (refreshLocal) {
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	        	}
				Display.getDefault().asyncExec(() -> {
					PlatformUI.getWorkbench().getDecoratorManager().update("com.veltera.screenpainter.problemdecorator");
				});
			}
		return result;
	}
    
    /**
     * Builds the option list for one resource from the string options of getOptions.
     */
    private static IOptionListForCodeAnalyzer getOptionList(IResource resource, String mode, IProject project, String projectCurrMode, ICompiler compiler) {
    	
    	final List<String> list = getOptions(resource, mode, project, projectCurrMode, compiler);
		return compiler.newOptionListForCodeAnalyzer(list.toArray(new String[list.size()]));
    }

	/**
	 * Get the list of settings associated with the resource
	 * @param resource the resource to be compiled
	 * @param mode the resource mode
	 * @param project the project associated with the resource
	 * @param projectCurrMode the project mode
	 * @param compiler the compiler to be used for the resource
	 * @return the list containing the settings of the resource
	 */
	public static List<String> getOptions(Object resource, String mode, IProject project, String projectCurrMode, ICompiler compiler) {
		// Collects the compiler's options as strings. -jc, -jj, -jo=, -ze, -zmf, -po and -tasks
		// are skipped because their stored values are not passed through. Lookup order: with a
		// mode, the resource and then the project in that mode; for a RemoteServer, the server
		// settings; otherwise the project's current mode. A valued key K with stored value V
		// becomes K+V, and a flag becomes K alone.
		final List<String> list = new ArrayList<String>();
		for (Enumeration ekey = compiler.getAllOptionKeys(false); ekey.hasMoreElements();) {
			final String key = (String) ekey.nextElement();
			if (key.equalsIgnoreCase("-jc") || key.equalsIgnoreCase("-jj")
				|| key.equalsIgnoreCase("-jo=") || key.equalsIgnoreCase("-ze")
				|| key.equalsIgnoreCase("-zmf") || key.equalsIgnoreCase("-po")
				|| key.equalsIgnoreCase("-tasks")) {
				continue;
			}
			String s = null;
			final boolean hasArg = compiler.optionHasValue(key);
			if (mode != null) {
				s = PluginUtilities.getPersistentProperty((IResource) resource, mode, key, hasArg);
				if (s == null && project != null) {
					s = PluginUtilities.getPersistentProperty(project, mode, key, hasArg);
				}
			} else if (resource instanceof RemoteServer) {
				// Options excluded for servers are read from the project's "@name.mode" settings,
				// and their paths are made absolute.
				if (RemoteServer.excludedServerOptions.contains(key)) {
					s = PluginUtilities.getPersistentProperty(project, "@" + ((RemoteServer)resource).getName() + "." + projectCurrMode, false, key);
					if (s != null && !s.equals("___veltera.option.false")) {
						s = PluginUtilities.buildAbsoluteSourcePathList(s, project).toString();
					}
				} else {
					s = PluginUtilities.getPersistentProperty(resource, projectCurrMode, false, key);
				}
			} else {
				if (project != null) {
					s = PluginUtilities.getPersistentProperty(project, projectCurrMode, key, hasArg);
				}
			}
            if (s != null && !s.equals("___veltera.option.false")) {
				// Local file-system options other than -sp= are turned into absolute source path
				// lists, so the translation does not depend on the working directory.
				if (!(resource instanceof RemoteServer) && !"-sp=".equals(key) && PluginUtilities.isFileSystemOption(compiler, key)) {
					list.add(key + PluginUtilities.buildAbsoluteSourcePathList(s, project != null ? project : ((IResource) resource).getProject()));
				} else {
                    if (hasArg) {
                        list.add(key + s);
                    } else {
                        list.add(key);
                    }
				}
			}
		}
        // Appended regardless of stored settings; the user's -jj/-jc/-jo= choices are applied
        // separately through CompileData.
        list.add("-jj");
        list.add("-tasks");
	
		// For ICompilerExtension8, an implicit option applies when its list of triggering options
		// is empty or any of them is already in the list; find compares whole strings, so valued
		// options must match including their value. ICompilerExtension7 instead flags implicit
		// options one by one.
		if (compiler instanceof ICompilerExtension8) {
			final Map opts = ((ICompilerExtension8) compiler).getImplicitOptions();
			for (final Object eo : opts.keySet()) {
				final String optin = (String)eo; 
				final String[] incopts = (String[])opts.get(optin);
				if (incopts.length == 0 || find(incopts, list)) {
					getImplicitOption(optin, mode, resource, project, projectCurrMode, list);
				}
			}
		} else if (compiler instanceof ICompilerExtension7) {
			final ICompilerExtension7 c7 = (ICompilerExtension7) compiler;
			final Enumeration e = compiler.getAllOptionKeys(false);
			while (e.hasMoreElements()) {
				final String option = (String)e.nextElement(); 
				if (c7.optionIsImplicit(option)) {
					getImplicitOption(option, mode, resource, project, projectCurrMode, list);
				}
			}
		}
		return list;
	}

	private static void getImplicitOption(String option, String mode, Object resource, IProject project, String projectCurrMode, List<String> list) {
		// Hidden form of an option: the leading character is replaced by "#", e.g. "-g" becomes
		// "#g". It is added as a flag only when its stored value is set and not switched off.
		final String hiddenOption = "#" + option.substring(1); 
		String s = null;
		if (mode != null) {
			s = PluginUtilities.getPersistentProperty((IResource) resource, mode, hiddenOption, false);
			if (s == null && project != null) {
				s = PluginUtilities.getPersistentProperty(project, mode, hiddenOption, false);
			}
		} else if (resource instanceof RemoteServer) {
			s = PluginUtilities.getPersistentProperty(resource, projectCurrMode, false, hiddenOption);
		} else {
			if (project != null) {
				s = PluginUtilities.getPersistentProperty(project, projectCurrMode, hiddenOption, false);
			}
		}
		if (s != null && !s.equals("___veltera.option.false")) {
			list.add(hiddenOption);
		}
	}

	/**
	 * True when any list entry exactly equals any triggering option.
	 */
	private static boolean find(String[] incopts, List<String> list) {
		for (final String string : list) {
			for (final String incopt : incopts) {
				if (incopt.equals(string)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Left-pads to four digits: 7 becomes "0007". Longer numbers such as 12345 are returned
     * unchanged because the padding count is negative.
     */
    private static String formatProg(int code) {
    	final StringBuilder sb = new StringBuilder();
    	final String c = ""+code;
    	final int delta = 4 - c.length();
    	for (int k=0;k<delta;k++) {
    		sb.append('0');
    	}
    	sb.append(c);
    	return sb.toString();
    }
    
	/**
	 * File setting first, then the project in the same mode; without a file mode, only the
	 * project's current mode.
	 */
	private static String getOption(String mode, IFile f, String projectCurrMode, IProject project, String key) {
		String s;
 		if (mode != null) {
	    	s = PluginUtilities.getPersistentProperty(f, mode, key);
	    	if (s == null) {
	    		s = PluginUtilities.getPersistentProperty(project, mode, key);
	    	}
		} else {
			s = PluginUtilities.getPersistentProperty(project, projectCurrMode, key);
		}
		return s;
	}
    
    /**
     * Returns the output directory
     * @param fi the input file
     * @param mode additional mode
     * @param p the project that the file belongs to
     * @param prjMode the user mode
     * @param srcDir the source directory related to the project
     * @return the output directory
     */
    private static String getOutputDir(IFile fi, String mode, IProject p, String prjMode, String srcDir) {
        // Resolves -od= for the file, and with keepStructure appends the file's folder path below
        // the source folder. Example: "/P/src/a/b/F" with srcDir "src" drops the name and the
        // first 2 segments to give "a/b", so "bin" becomes "bin/a/b". The directory is created on
        // disk and the absolute path returned.
        String val;
		if (mode != null) {
	        val = PluginUtilities.getPersistentProperty(fi, mode, "-od=", true);
	    	if (val == null) {
	    		val = PluginUtilities.getPersistentProperty(p, mode, "-od=", true);
	    	}
		} else {
			val = PluginUtilities.getPersistentProperty(p, prjMode, "-od=", true);
		}
		// Files whose parent folder has the source folder's name get no extra subpath.
		if (srcDir != null && !fi.getParent().getName().equals(srcDir) && PluginUtilities.keepStructure(p)) {
			final IPath srcPath = new Path(srcDir);
			final IPath e = fi.getFullPath().removeLastSegments(1).removeFirstSegments(srcPath.segmentCount() + 1);
			val = val + '/' + e.toString();
		}
		final String absolutePath = PluginUtilities.getAbsolutePath(p, val);
		new File(absolutePath).mkdirs();
		return absolutePath;
	}

	

	private static boolean build(CompileData del, IVelteraProjectBuilder par, IProgressMonitor monitor) throws CoreException {
    	deleteMarkers(del.origFile);

		if (par != null) {
    		final IFile f = par.getScreenProgramFile(del.origFile);
     		if (f != null) {
    			deleteMarkers(f);
    		}
		}
		if (del.translFile != null && del.translFile.exists()) {
    		deleteMarkers(del.translFile);
		}
    	// When a translated file exists it is compiled instead of the source, and markers for its
    	// own errors attach to it.
    	final IFile fi = (del.translFile != null) ? del.translFile : del.origFile;
		final String filename = fi.getLocation().toOSString();
    	String outDir = null;
		String relOutDir = del.relOutDir; 
    	// Without a shared option list, options and output directory are resolved per file, using
    	// the project mode when the file has none.
    	if (del.ol == null) {
    		del.ol = getOptionList(del.origFile, del.fileCurrMode, del.project, del.projectCurrMode, del.compiler);
			outDir = getOutputDir(del.origFile, del.fileCurrMode, del.project, del.projectCurrMode, del.srcDir);
    	} else {
			outDir = del.outDir; 
		}
		// -jj without -jc keeps the Java sources without running javac; ICompilerExtension5
		// compilers then get hidden debug options. Otherwise "-g:none" in the javac options adds
		// the hidden -g option.
		if (del.jj && !del.jc) {
			if (del.compiler instanceof ICompilerExtension5) {
				del.ol.addOption("#d");
				del.ol.addOption("#dx");
				del.ol.addOption("#g");
			}
		} else {
			if (del.jo != null && del.jo.indexOf("-g:none") >= 0) {
				del.ol.addOption("#g");
			}
		}
		// Every output directory used is remembered for the javac classpath.
		del.outDirs.add(outDir); 
		
		// The project-relative output folder and any missing parents are created as workspace
		// folders.
		if (relOutDir != null && !relOutDir.equals("/")) {
			IPath p = new Path(relOutDir).removeTrailingSeparator();
			if (!del.project.exists(p)) {
				createFolder(del.project, del.project.getFolder(p), p);
			}
		}
		
	    // Three property sets start from their defaults. While translating, the listener copies
	    // runtime property changes into them: global properties go to all three, others to the set
	    // that claims them. It removes itself once the option list reports properties restored,
	    // and the finally block removes it in every case.
	    final Properties serviceProperties = new Properties();
	    final Properties linkageProperties = new Properties();
	    final Properties dbProperties = new Properties();
	    final Service service = new Service(del.runtime, del.compiler);
	    final EasyLinkage linkage = new EasyLinkage(del.runtime);
	    final EasyDB db = new EasyDB(del.runtime);

	    service.initializeDefaults(serviceProperties);
	    linkage.initializeDefaults(linkageProperties);
	    db.initializeDefaults(dbProperties);
	    
		final IOptionListForCodeAnalyzer ol = del.ol;
		PropertyChangeListener listener;
		del.runtime.addPropertyChangeListener(listener = new PropertyChangeListener() {
	    
	    	public void propertyChange(PropertyChangeEvent e) {
	    		if (ol.isPropertiesRestored()) {
	    			del.runtime.removePropertyChangeListener(this);
	    		} else if (PropertyManager.isGlobalProperty(e.getPropertyName())) {
	    			PropertyManager.setProperty(serviceProperties, e.getPropertyName(), (String)e.getNewValue());
	    			PropertyManager.setProperty(linkageProperties, e.getPropertyName(), (String)e.getNewValue());
	    			PropertyManager.setProperty(dbProperties, e.getPropertyName(), (String)e.getNewValue());
	    		} else if (service.isProperty(e.getPropertyName())) {
	    			PropertyManager.setProperty(serviceProperties, e.getPropertyName(), (String)e.getNewValue());
	    		} else if (linkage.isProperty(e.getPropertyName())) {
	    			PropertyManager.setProperty(linkageProperties, e.getPropertyName(), (String)e.getNewValue());
	    		} else if (db.isProperty(e.getPropertyName())) {
	    			PropertyManager.setProperty(dbProperties, e.getPropertyName(), (String)e.getNewValue());
	    		}
	    	}
	    });

		// During translation the project class loader becomes the thread's context loader and is
		// restored afterwards, even on error.
		ProjectClassLoader pcl = del.pcLoader;
        if (pcl == null) {
        	pcl = PluginUtilities.getClassLoader(del.project, del.projectCurrMode);
        }
        CompileDataOut out;
        try {
        if (pcl != null) {
            final Thread thread = Thread.currentThread();
            final ClassLoader originalContextClassLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(pcl);
            try {
                // Without source-dependency support, the translation throws
                // UnsatisfiedDependencyError for a file it needs. That file is built first (no
                // monitor, no refresh, same class loader) and the translation is retried. The loop
                // ends when runPcc returns or throws anything else.
                if (!del.sds) {
                	// compile missing dependencies first, then retry
					for (;;) {
						try {
		                    pcl.setCompilingFile(fi);
		    				out = runPcc(del, filename, del.ol, outDir, monitor);
		    				break;
						} catch (UnsatisfiedDependencyError anErr) {
		                    pcl.setCompilingFile(anErr.getFile());
		    				build(new IFile[] { anErr.getFile() }, anErr.getFile().getProject(), del.projectCurrMode, null, null, 1, del.useFileOpt, pcl, par, false, false);
						}
					}
                } else {
    				out = runPcc(del, filename, del.ol, outDir, monitor);
                }
            } finally {
                pcl.unsetCompilingFile();
                thread.setContextClassLoader(originalContextClassLoader);
            }
        } else {
			out = runPcc(del, filename, del.ol, outDir, monitor);
        }
        } finally {
		del.runtime.removePropertyChangeListener(listener);
        }
		final Vector list;
		if (out.errors != null) {
			list = out.errors.getAllMessages();
		} else {
			list = new Vector();
		}
		// Each copy is handled once. A workspace copy gets its markers cleared; one found only on
		// disk is linked into the first copy folder. The project-relative names are kept as
		// referenced copies for later timestamp checks.
		final CopyFileName[] copyFileNames = PluginUtilities.getCopyFileNames(out.copyFileNames);
		final List referencedCopies = new ArrayList();
		if (copyFileNames.length > 0) {
			final Set ss = new HashSet();
			for (int i = 0; i < copyFileNames.length; i++) {
				final String copyFileName = copyFileNames[i].getCopy();
				if (!ss.contains(copyFileName)) {
					ss.add(copyFileName);
					String copyName = PluginUtilities.makeRelative(copyFileName, del.project);
					IFile copy = del.project.getFile(copyName);
					if (copy == null || !copy.exists()) {
						copy = PluginUtilities.findCopyFile(new File(copyFileNames[i].getCopy()).getName(), del.projectCurrMode, del.project);
					}
					if (copy != null && copy.exists()) {
						try {
							deleteMarkers(copy);
						} catch (CoreException err) {
						}
					} else {
						linkCopyFile(copyFileNames[i].getCopy(), del);
					}
					referencedCopies.add(copyName);
				}
			}
		}
		// res1 turns false only for messages of type 4. j numbers the markers of this file for the
		// id shown in their location.
		boolean res1 = true;
		int j = 1;
		int cceSilevel = VelteraEditorPlugin.getIntFromStore("veltera.errwarn.cce");
		for (final Object object : list) {
			IError ie = PluginUtilities.convertToErrorObj(object, del.compiler);
			// Messages tagged with a "-g…" option are dropped unless jj is set without jc, the
			// case that added hidden debug options.
			if (ie == null || (ie.getOther() != null 
					&& ie.getOther().startsWith("-g") && !(!del.jc && del.jj))) {
				continue;
			}
			final boolean sameFile = ie.getFilename().equalsIgnoreCase(fi.getName());
			// Message number 1001 becomes a task marker rather than a problem: normal priority for
			// type 0, high otherwise. It goes on the compiled file, or on the copy named in the
			// message when that copy can be found.
			if (ie.getErrorNumber() == 1001) {
				IMarker mr = null;
				if (sameFile) {
					mr = fi.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraTaskMarker");
				} else {
					IFile taskFile = del.project.getFile(PluginUtilities.makeRelative(ie.getPathFilename(), del.project));
					if (taskFile == null || !taskFile.exists()) {
						taskFile = PluginUtilities.findCopyFile(new File(ie.getPathFilename()).getName(), del.projectCurrMode, del.project);
					}
					if (taskFile != null && taskFile.exists()) {
						mr = taskFile.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraTaskMarker");
					}
				}
				if (mr != null) {
					mr.setAttribute(IMarker.LINE_NUMBER, ie.getLineNumber());
					mr.setAttribute(IMarker.LOCATION, ie.getFilename());
					mr.setAttribute(IMarker.MESSAGE, ie.getMessage());
					mr.setAttribute(IMarker.PRIORITY, (ie.getErrorType() == 0) ? IMarker.PRIORITY_NORMAL : IMarker.PRIORITY_HIGH);
				}
				continue;
			}
			
			boolean copyNotFound = false;
			int markerSeverity = -1;

			// Type 1 maps to info, 2 and 3 to warning, and 4 to error, which fails the file; other
			// types keep severity -1.
			switch (ie.getErrorType()) {
			case 1:
				markerSeverity = IMarker.SEVERITY_INFO;
				break;
			case 2:
			case 3:
				markerSeverity = IMarker.SEVERITY_WARNING;
				break;
			case 4:
				res1 = false;
				markerSeverity = IMarker.SEVERITY_ERROR;
				break;
			}
			IFile copy;
			IMarker marker = null;
			SourceLocation sl = null;
			// A participant may move the location to a screen program. Otherwise the marker goes
			// on the compiled file at the reported line.
			if (sameFile) {
				copy = fi;
				if (par != null) {
					sl = par.getScreenProgramLocation(fi, ie);
				}
				if (sl == null) {
					sl = new SourceLocation(fi, ie.getLineNumber());
				}
    			marker = sl.getFile().createMarker(IMarker.PROBLEM);
			} else {
				copy = del.project.getFile(PluginUtilities.makeRelative(ie.getPathFilename(), del.project));
				if (copy == null || !copy.exists()) {
					copy = PluginUtilities.findCopyFile(new File(ie.getPathFilename()).getName(), del.projectCurrMode, del.project);
				}
				if (copy != null && copy.exists()) {
					if (par != null) {
						sl = par.getScreenProgramLocation(copy, ie);
					}
					if (sl == null) {
						sl = new SourceLocation(copy, ie.getLineNumber());
					}
	    			marker = sl.getFile().createMarker(IMarker.PROBLEM);
	    			// line of the COPY statement in the compiled file
	    			int h = 0;
	    			for (int i = 0; i < copyFileNames.length && h == 0; i++) {
	    				final CopyFileName cfn = copyFileNames[i];
	    				if (cfn.getCopy().replace('\\', '/').equals(ie.getPathFilename())) {
	    					h = cfn.getLineNumber();
	    				}
	    			}
		    	   	if (h > 0) {
						final IMarker[] ima = fi.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
						IMarker copyMarker = null;
						for (int q=0; q<ima.length && copyMarker==null;q++) {
							IMarker mr = ima[q];
							if (mr.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR) == IMarker.SEVERITY_INFO
									&& mr.getAttribute(IMarker.LINE_NUMBER, 0) == h) {
								copyMarker = mr;
							}
						}
						if (copyMarker == null) {
							copyMarker = fi.createMarker(IMarker.PROBLEM);
							copyMarker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
							copyMarker.setAttribute(IMarker.SEVERITY, cceSilevel);
							copyMarker.setAttribute(IMarker.LINE_NUMBER, h);
							final StringBuilder sbuild = new StringBuilder(fi.getName());
							sbuild.append(" [id=");
							sbuild.append(formatProg(j++));
							sbuild.append(",");
							sbuild.append("line=");
							sbuild.append(h);
							sbuild.append("]");
							copyMarker.setAttribute(IMarker.LOCATION, sbuild.toString());
							copyMarker.setAttribute(IMarker.MESSAGE, IsresourceBundle.getString("copy_err_msg"));
						}
					}
				} else {
	    			marker = fi.createMarker(IMarker.PROBLEM);
					copyNotFound = true;
				}
			}
			if (copyNotFound) {
				marker.setAttribute(IMarker.LINE_NUMBER, 1);
				continue;
			}
			if (marker != null) {
				marker.setAttribute(IMarker.LINE_NUMBER, sl.getLineNumber());
				if (sl.getOther() != null) {
					marker.setAttribute("other", sl.getOther());
				}
				// Location text such as "PROG.cbl [id=0003,COPY1.cpy,line=42]". The second name
				// appears only when the message comes from another file.
				final StringBuilder sbuild = new StringBuilder(fi.getName());
				sbuild.append(" [id=");
				sbuild.append(formatProg(j++));
				if (!fi.getName().equals(ie.getFilename())) {
					sbuild.append(",");
					sbuild.append(ie.getFilename());
				}
				sbuild.append(",");
				sbuild.append("line=");
				sbuild.append(ie.getLineNumber());
				sbuild.append("]");
				marker.setAttribute(IMarker.LOCATION, sbuild.toString());
				marker.setAttribute(IMarker.MESSAGE, ie.getMessage());
				marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
				marker.setAttribute(IMarker.SEVERITY, markerSeverity);
			
			
				// When the visible marker went to a different file than the reported one, a
				// persistent marker is also placed on the reported file at the original line,
				// typed error or warning by severity but always with error severity.
				if (copy != null && !copy.equals(sl.getFile())) {
					final String suffix = (markerSeverity == IMarker.SEVERITY_ERROR) ? ".pers.errormarker" : ".pers.warningmarker";
					final IMarker persMarker = copy.createMarker("com.veltera.plugins.editor.VelteraEditor" + suffix);
					persMarker.setAttribute(IMarker.LINE_NUMBER, ie.getLineNumber());
					persMarker.setAttribute(IMarker.LOCATION, ie.getFilename());
					persMarker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					persMarker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
					persMarker.setAttribute(IMarker.MESSAGE, ie.getMessage());
					persMarker.setAttribute(IMarker.TRANSIENT, false);
				}
			}
		}
    	// Server builds only record the class file name; the Java bookkeeping below applies to
    	// local javac runs.
    	if (del.server != null) {
    		PluginUtilities.setResourcePersistentProperty(del.origFile, "classFile", out.className + ".class");
    		return res1;
    	}
		final VelteraEditor ied;
		// Reconciling an open editor makes its annotations reflect the new markers at once.
		if (del.origFile != null && (ied = PluginUtilities.findVelteraEditorForInput(del.origFile)) != null) {
			((VelteraReconcilingStrategy) ied.getConfiguration().getReconciler(null).getReconcilingStrategy("__dftl_partition_content_type")).reconcile(null);
		}
		if (res1) {
			String codeClassName;
			if (out.pcc != null) {
				final String fullClassName = out.pcc.getFullClassName();
				// Package dots become folder levels under the output folder, e.g. "a.b.PROG" gives
				// "a/b/PROG"; missing folders are created.
				String tempClassName = getJavaFilename(fullClassName, del.project, relOutDir);
				IPcc[] referencedPccs;
	    		// ICompilerExtension6 can produce several programs, each with its own Java file.
	    		// Other compilers give one name, either their reported program name or the output
	    		// directory plus the class path with ".java".
	    		if (out.pcc instanceof IPccExtension6) {
	    			IPccExtension6 ipe = (IPccExtension6) out.pcc;
	    			IPccExtension6[] programs = ipe.getPrograms();
	    			if (programs.length > 0) {
	    				for (IPccExtension6 ipe6 : programs) {
	    					out.javaFileNames.add(ipe6.getProgName());
	    				}
	    			} else {
	    				out.javaFileNames.add(ipe.getProgName());
	    			}
					referencedPccs = ipe.getReferencedPccs();
		    	} else if (out.pcc instanceof IPccExtension2) {
	    			IPccExtension2 ipe = (IPccExtension2) out.pcc;
	    			out.javaFileNames.add(ipe.getProgName());
					referencedPccs = ipe.getReferencedPccs();
				} else {
	    			out.javaFileNames.add(outDir + '/' + tempClassName + ".java");
	    			referencedPccs = new IPcc[0];
				}
				File f1 = new File(out.javaFileNames.get(0));
				codeClassName = tempClassName;
				// For a packaged class, the file generated as outDir/ClassName.java is moved to
				// the first Java file path computed above.
				if (!tempClassName.equals(fullClassName)) {
					File f2 = new File(outDir 
							+ '/'
							+ out.pcc.getClassName()
							+ ".java");
					f2.renameTo(f1);
				}
				// Java files are queued for javac unless -jj is set without -jc; they are grouped
				// under the -jo value so options stay per batch.
				if (del.jc || !del.jj) {
					List<String> lTemp = del.filesToCompile.get(del.jo);
					if (lTemp == null) {
						lTemp = new ArrayList<String>();
						del.filesToCompile.put(del.jo, lTemp);
					}
					lTemp.addAll(out.javaFileNames);
					List<String> list1 = new ArrayList<String>();
					String genRootDir = PropertyManager.getGlobalProperty(serviceProperties, "veltera.compiler.generate.root_dir");
					if (! genRootDir.isEmpty() && ! genRootDir.endsWith(File.separator)) {
						genRootDir += File.separator;
					}
					boolean keepStructure = PluginUtilities.keepStructure(del.project);
					boolean easyLinkage = false;
					// EasyLinkage wrappers are named with the configured prefix. With a package
					// they are moved into the matching subfolder, and one wrapper per entry point
					// is added, with quotes around entry names removed.
					if (out.pcc.getCobolProgram() != null && out.pcc.getCobolProgram().getDataDivision() != null) {
						easyLinkage = linkage.getBooleanProperty(linkageProperties, "veltera.compiler.easylinkage");
					}
					if (easyLinkage) {
						String prefix = linkage.getProperty(linkageProperties, "veltera.compiler.easylinkage.prefix");
						String pkg = linkage.getProperty(linkageProperties, "veltera.compiler.easylinkage.package");
						String dir = (f1.getParent() != null) ? f1.getParent() + "/" : "";
						String prevDir = null;
						if (pkg != null) {
							prevDir = dir;
							dir += pkg.replace('.', '/') + "/"; 
							new File(dir).mkdirs();
							new File(prevDir + prefix + f1.getName()).renameTo(new File(dir + prefix + f1.getName()));
						}
						list1.add(dir + prefix + f1.getName());
						IEntry[] iEntries = out.pcc.getCobolProgram().getEntryPoints();
						for (int j1 = 0; j1 < iEntries.length; j1++) {
							String entryName = iEntries[j1].getName();
							if (entryName.startsWith("\"")) {
								entryName = entryName.substring(1, entryName.length()-1);
							}
							if (prevDir != null) {
								new File(prevDir + prefix + entryName + ".java").renameTo(new File(dir + prefix + entryName + ".java"));
							}
							list1.add(dir + prefix + entryName + ".java");
						}
					}
					List<String> list2 = new ArrayList<String>();
					IContainer parentFolder = del.origFile.getParent();
					boolean bool = false;
					if (out.pcc.getCobolProgram() != null) {
						bool = db.getBooleanProperty(dbProperties, "veltera.compiler.easydb");
					}
					// Each EasyDB program is named after its generated source without its last
					// four characters, converted by getJavaName, e.g. "cust-file.abc" gives
					// "CUST_FILE.java". ICompilerExtension6 compilers place these under the
					// generation root's easydb folder, moving the Java file there with
					// keepStructure.
					if (bool) {
						if (out.pcc instanceof IPccExtension) {
							String[] efdNames = ((IPccExtension) out.pcc).getEasyDBProgramsNames();
							for (String string : efdNames) {
								String nmf = new File(string).getName();
								String dir = (f1.getParent() != null) ? f1.getParent() + "/" : "";
								String jn = getJavaName(nmf.substring(0, nmf.length() - 4), true) + ".java";
								String fname = dir + jn;
								if (del.compiler instanceof ICompilerExtension6) {
									nmf = genRootDir + "easydb" + File.separator + nmf;
									if (keepStructure) {
										new File(dir + "easydb").mkdirs();
										new File(fname).renameTo(new File(fname = dir + "easydb" +'/' + jn));
									}
								}
								// SQL scripts are moved next to the generated Java, or into easydb
								// with keepStructure, only when no explicit SQL output property is
								// set.
								String sqlFileProperty = db.getProperty(dbProperties, "veltera.compiler.easydb.sql.output");
								if (sqlFileProperty == null && out.pcc instanceof IPccExtension5) {
									String[] sqlFileNames = ((IPccExtension5) out.pcc).getScriptFileNames();
									if (sqlFileNames != null) {
										if (keepStructure) {
											new File(dir + "easydb").mkdirs();
										}
										for (String sqlFile : sqlFileNames) {
											if (sqlFile != null) {
								            	File f = new File(sqlFile);
								            	String sqlName = f.getName();
												if (keepStructure) {
									            	f.renameTo(new File(dir + "easydb" + '/' + sqlName)); 
												} else {
									            	f.renameTo(new File(dir + sqlName)); 
												}
											}
										}
									}
								}
								list1.add(fname);
								list2.add(nmf);
							}
						}
					}
					if (! genRootDir.isEmpty() && ! genRootDir.endsWith(File.separator)) {
						genRootDir += File.separator;
					}
					boolean bridgeGen = false;
					if (out.pcc.getCobolProgram() != null) {
						bridgeGen = service.getBooleanProperty(serviceProperties, "veltera.compiler.servicebridge");
					}
					// Service bridge sources use the REST prefix for type "REST" and the SOAP
					// prefix otherwise, with one more bridge per entry point. list1 collects Java
					// files for javac, list2 the generated source names used for linking.
					if (bridgeGen) {
						String beanGenMode = service.getProperty(serviceProperties, "veltera.compiler.servicebridge.type");
						String genPrefix;
						if (beanGenMode.equalsIgnoreCase("REST")) {
							genPrefix = service.getProperty(serviceProperties, "veltera.compiler.servicebridge.rest.prefix");
						} else {
							genPrefix = service.getProperty(serviceProperties, "veltera.compiler.servicebridge.soap.prefix");
						}
						String dir = (f1.getParent() != null) ? f1.getParent() + "/" : "";
						String name = genPrefix + out.pcc.getServiceBridgeName();
						String jn = getJavaName(name, true) + ".java";
						String fname = dir + jn;
						if (del.compiler instanceof ICompilerExtension6) {
							name = genRootDir + "servicebridge" + File.separator + name;
							if (keepStructure) {
								new File(dir + "servicebridge").mkdirs();
								new File(fname).renameTo(new File(fname = dir + "servicebridge/" + jn));
							}
						}
						list1.add(fname);
						list2.add(name + ".cbl");
						IEntry[] entries = out.pcc.getCobolProgram().getEntryPoints();
						for (int j1 = 0; j1 < entries.length; j1++) {
							String serviceBridgeName = entries[j1].getServiceBridgeName();
							if (serviceBridgeName.startsWith("\"")) {
								serviceBridgeName = serviceBridgeName.substring(1, serviceBridgeName.length() - 1);
							}
							name = genPrefix + serviceBridgeName;
							jn = getJavaName(name, true) + ".java";
							fname = dir + jn;
							if (del.compiler instanceof ICompilerExtension6) {
								name = genRootDir + "servicebridge" + File.separator + name;
								if (keepStructure) {
									new File(dir + "servicebridge").mkdirs();
									new File(fname).renameTo(new File(fname = dir + "servicebridge/" + jn));
								}
							}
							list1.add(fname);
							list2.add(name + ".cbl");
						}
						// Beans are generated when the bridge type equals the configured bean
						// setting. With a valid package, the bean Java files move into the package
						// folder; otherwise they stay in place or go to a "bean" folder.
						if (beanGenMode.equalsIgnoreCase(service.getProperty(serviceProperties, "veltera.compiler.servicebridge.bean"))) {
							List<String> list3 = new ArrayList<String>();
							final String filePrefix = service.getProperty(serviceProperties, "veltera.compiler.servicebridge.bean.prefix");
							final String fileName = filePrefix + out.pcc.getServiceBridgeName();
							final String packa = service.getProperty(serviceProperties, "veltera.compiler.servicebridge.bean.package");
							String packageDir = null;
							if (PackageName.check(packa) != PackageName.INVALID) {
								jn = getJavaName(fileName, false) + ".java";
								String fname1 = dir + jn;
								File ff = new File(fname1);
								packageDir = dir + packa.replace('.', '/');
								name = fileName;
								if (del.compiler instanceof ICompilerExtension6) {
									name = genRootDir + "bean" + File.separator + name;
									if (keepStructure) {
										packageDir = dir + "bean/" + packa.replace('.', '/');
									}
								}
								new File(packageDir).mkdirs();
								fname = packageDir + "/" + jn;
								ff.renameTo(new File(fname));
							} else {
								jn = getJavaName(fileName, false) + ".java";
								fname = dir + jn;
								name = fileName;
								if (del.compiler instanceof ICompilerExtension6) {
									name = genRootDir + "bean" + File.separator + name;
									if (keepStructure) {
										new File(dir + "bean").mkdirs();
										new File(fname).renameTo(new File(fname = dir + "bean/" + jn));
									}
								}
							}
							list1.add(fname);
							list2.add(name + ".cbl");
							list3.add(name + ".cpy");
							list3.add(name + ".wrk");

							for (int j1 = 0; j1 < entries.length; j1++) {
								String beanName = entries[j1].getServiceBridgeName();
								if (beanName.startsWith("\"")) {
									beanName = beanName.substring(1, beanName.length() - 1);
								}
								beanName = filePrefix + beanName;
								if (packageDir != null) {
									jn = getJavaName(beanName, false) + ".java";
									new File(dir + jn).renameTo(new File(packageDir + "/" + jn));
									list1.add(packageDir + "/" + jn);
								} else {
									String jn1 = getJavaName(beanName, false) + ".java";
									list1.add(dir + jn1);
								}
								name = beanName;
								if (del.compiler instanceof ICompilerExtension6) {
									name = genRootDir + "bean" + File.separator + name;
								}
								list2.add(name + ".cbl");
								list3.add(name + ".cpy");
								list3.add(name + ".wrk");
							}
							// Generated .cpy and .wrk files missing from every copy folder are
							// moved from the source's folder into the first copy folder. For a
							// linked source, a link to the file in its real directory is created
							// instead.
							IContainer[] cf = PluginUtilities.getCopyFolders(del.project, del.projectCurrMode);
							if (cf != null && cf.length > 0) {
								boolean bb;
								for (final Iterator iterator = list3.iterator(); iterator.hasNext();) {
									final String cpyFileName = (String) iterator.next();
									bb = false;
									for (int j1 = 0; j1 < cf.length; j1++) {
										IFile resource = cf[j1].getFile(new Path(cpyFileName));
										resource.refreshLocal(IResource.DEPTH_ZERO, null);
										if (resource.exists()) {
											bb = true;
											break;
										}
									}
									if (!bb) {
										IPath p = new Path(new File(cpyFileName).getName());
										IResource ir = cf[0].getFile(p);
										if (del.origFile.isLinked()) { 
											File dhf = new File(del.origFile.getLocation().removeLastSegments(1).toString() + File.separator + ir.getName());
											if (dhf.exists()) { 
												PluginUtilities.createLinkFile((IFile)ir, dhf.toURI());
											}
										} else {
											ir = parentFolder.getFile(p);
											ir.refreshLocal(IResource.DEPTH_ZERO, null);
											if (ir.exists()) { 
												ir.move(cf[0].getFile(p).getFullPath(), true, null);
											}
										}
									}
								}
							}
						}
					}
					// For linked sources, generated files in the real directory are linked into
					// the workspace folder when not already present.
					if (del.origFile.isLinked()) {
						String operativeDir = del.origFile.getLocation().toFile().getParent() + File.separator;
						for (String s : list2) {
							File f = new File(operativeDir + s);
							IFile ff = parentFolder.getFile(new Path(f.getName()));
							ff.refreshLocal(IResource.DEPTH_ZERO, null);
							if (!ff.exists()) {
								PluginUtilities.createLinkFile(ff, f.toURI());
							}
						}
					}
					// lTemp is the list stored in the map, so list1 joins the javac input as well
					// as this file's Java list.
					lTemp.addAll(list1);
					out.javaFileNames.addAll(list1);
					// With debug options, SMAP data is generated after javac for this output and
					// for every referenced program; ICompilerExtension5 outputs keep no pcc
					// because they use the file finder.
					if (del.ol.getOption("-g") != null || ((del.compiler instanceof ICompilerExtension5) 
							&& (del.ol.getOption("-d") != null || del.ol.getOption("-dx") != null))) {
						del.filesWith_G_Option.add(out);
						for (IPcc ipcc: referencedPccs) {
							CompileDataOut out1 = new CompileDataOut();
							if (!(del.compiler instanceof ICompilerExtension5)) {
								out1.pcc = ipcc;
							}
							out1.javaFileNames.add(((IPccExtension2)ipcc).getProgName());
							del.filesWith_G_Option.add(out1);
						}
					}
					// Without -jj the generated Java files are deleted once javac and SMAP
					// generation are done.
					if (res1 && !del.jj) {
						del.filesToDelete.addAll(out.javaFileNames);
						for (IPcc ipcc: referencedPccs) {
							del.filesToDelete.add(((IPccExtension2)ipcc).getProgName());
						}
						del.filesToDelete.addAll(list1);
					}
				}
			} else {
				// Remote results carry only a class name; its last dotted segment is used, e.g.
				// "a.b.PROG" gives "PROG".
				codeClassName = out.className;
				int p = codeClassName.lastIndexOf('.');
				if (p >= 0) {
					codeClassName = codeClassName.substring(p + 1);
				}
			}
			// The recorded class name and copies drive later up-to-date checks and remote
			// requests; a failed compile clears both.
			PluginUtilities.setResourcePersistentProperty(del.origFile, "classFile", codeClassName + ".class");
			PluginUtilities.setReferencedCopies(del.origFile, referencedCopies);
		} else {
			PluginUtilities.setResourcePersistentProperty(del.origFile, "classFile", null);
			PluginUtilities.setReferencedCopies(del.origFile, null);
		}
		// ICompilerExtension5 outputs drop the pcc reference; their SMAP data is built from the
		// file finder.
		if (del.compiler instanceof ICompilerExtension5) {
			out.pcc = null;
		}
		return res1;
    }

    /**
     * Makes a Java identifier: "$" is prefixed when the first character cannot start one, and '-'
     * becomes '_'. Example with upper case: "9-abc" gives "$9_ABC".
     */
    private static String getJavaName(String entryName, boolean upperCase) {
    	final String s = Character.isJavaIdentifierStart(entryName.charAt(0)) ? entryName : ("$" + entryName);
    	return upperCase ? s.replace('-', '_').toUpperCase() : s.replace('-', '_');
	}

	
	/**
	 * Only with the linked-copies preference, an existing disk copy is linked into the first copy
	 * folder unless that folder already has a member of that name.
	 */
	private static void linkCopyFile(String fileName, CompileData del) throws CoreException {
		if (!del.genLinkedFiles) {
			return;
		}
		File dhf = new File(fileName);
		if (dhf.exists()) {
			final IContainer[] cf = PluginUtilities.getCopyFolders(del.project, del.projectCurrMode);
			if (cf != null && cf.length > 0) {
				final IPath p = new Path(dhf.getName());
				IResource ir = PluginUtilities.findMember(cf[0], p);
				if (ir == null) {
					PluginUtilities.createLinkFile(cf[0].getFile(p), dhf.toURI());
				}
			}
		}
	}
	
	
	/**
	 * Returns the translated file's OS path and creates its parent folders in the translated
	 * folder, mirroring the source path from its third segment on. Example: "/P/src/a/F" has 4
	 * segments, so p is 1 and "a" is created.
	 */
	private static String createTranslatedFolder(CompileData del) {
		String translfFile = del.projDir + File.separator
				+ del.translFile.getProjectRelativePath().toOSString();
		final int p = del.origFile.getFullPath().segmentCount() - 3;
		if (p > 0) {
			IFolder ir = null;
			try {
				ir = PluginUtilities.getTranslatedFolder(del.project);
			} catch (CoreException err) {
			}
			String relPath = "";
			for (int k = 0; k < p; k++) {
				String seg = del.origFile.getFullPath().segment(k + 2);
				if (k > 0) {
					relPath = relPath + File.separator;
				}
				relPath = relPath + seg;
				IFolder rc = ir.getFolder(relPath);
				if (!rc.exists()) {
					PluginUtilities.createFolder(rc);
				}
			}
		}
		return translfFile;
	}

	/**
	 * Overwrites the file; I/O failures become an unchecked InternalErrorException.
	 */
	static void writeFile(byte[] content, String path) {
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(content);
		} catch (IOException e) {
			throw new InternalErrorException(e);
		}
	}

	/**
	 * Both paths are made absolute and normalized before comparing whole path elements, so ".."
	 * segments are resolved first and "/a/bc" is not within "/a/b".
	 */
	private static boolean isWithin(String base, String path) {
		final java.nio.file.Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
		final java.nio.file.Path target = new File(path).getAbsoluteFile().toPath().normalize();
		return target.startsWith(basePath);
	}

	/**
	 * Returns null when the launch fails, which runPcc reports as a missing program.
	 */
	private static Process createProcess(String[] cmdLine, File workingDir, String[] env) {
		try {
			return DebugPlugin.exec(cmdLine, workingDir, env);
		} catch (CoreException e) {
			return null;
		}
	}
	
    /**
     * Executes veltera pre-processor
     * @param del structure useful to pass data
     * @param filename the filename to process
     * @param ol the option list
     * @param outDir the output directory
     * @param monitor some monitor to listen the pre-processor event
     * @return a CompileDataOut fully configured
     * @throws InternalErrorException
     * @throws OperationCanceledException
     */
    private static CompileDataOut runPcc(CompileData del, String filename, IOptionListForCodeAnalyzer ol, String outDir, IProgressMonitor monitor) throws InternalErrorException {
    	CompileDataOut out = null;
		// Local preprocessor: a relative program path is resolved against the project directory.
		// It is run as program, source name, translated file path, in the source's folder with the
		// merged environment.
		if (del.preproc != null && del.preproc.length() > 0) {
			String translfFile = createTranslatedFolder(del);
			String preproc = del.preproc;
			File f = new File(preproc);
			if (!f.isAbsolute()) {
				preproc = del.projDir + "/" + preproc;
			}
			Process preProcess;
			preProcess = createProcess(
					new String[] { preproc, del.origFile.getName(),
							del.translFile.getLocation().toOSString() },
					del.origFile.getLocation().toFile().getParentFile(), del.env);
			if (preProcess == null) {
				throw new InternalErrorException(IsresourceBundle.getString("program_not_exist_msg") + ": " + del.preproc);
			} else {
				final IOConsole console = VelteraEditorPlugin.getDefault().getConsole();
				// Both output streams are drained to the console on their own threads, and
				// PollingThread destroys the process if the build is cancelled.
				redirOutputToConsole(console, preProcess, preProcess.getInputStream());
				redirOutputToConsole(console, preProcess, preProcess.getErrorStream());
				ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
				PollingThread pt = null;
	            if (monitor != null) {
	            	pt = new PollingThread(preProcess, monitor);
	            	pt.start();
	            }
				int res = -1;
				try {
					// An interrupted wait leaves res at -1, which is treated as failure.
					res = preProcess.waitFor();
				} catch (InterruptedException e) {
				}
				if (monitor != null) {
					pt.interrupt();
				}
				try {
					del.translFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e) {
				}
				if (res != 0 || ! del.translFile.exists()) { 
					throw new InternalErrorException(IsresourceBundle.getString("failed_preproc_msg") + " " + del.preproc);
				}
				// The preprocessor output is translated below, since out is still null on this
				// path.
				filename = translfFile;
			}
		} else if (del.host != null && del.host.length() > 0 && del.port != null && del.port.length() > 0 && del.ppList != null && del.ppList.length() > 0) {
			String translfFile;
			// With a server and "NONE", nothing is translated and the source itself is compiled.
			if (del.server != null && "NONE".equals(del.ppList)) {
				translfFile = null;
			} else {
				translfFile = createTranslatedFolder(del);
			}

			IRemotePreProcessorFileOutput[] ppout;
			del.remoteCompilerClient.setHostName(del.host); 
			del.remoteCompilerClient.setPortNumber(Integer.parseInt(del.port)); 
			del.remoteCompilerClient.setCompileOnServer(del.genCls); 
			del.remoteCompilerClient.setCreateErrorFile(del.genErr); 
			del.remoteCompilerClient.setCreateListingFile(del.genLst); 
			// Commas separate preprocessor names: "A,B" gives ["A","B"], and empty items are
			// dropped.
			final StringTokenizer tokenizer = new StringTokenizer(del.ppList, ","); 
			String[] ppNames = new String[tokenizer.countTokens()]; 
			for (int k = 0; tokenizer.hasMoreTokens(); k++) { 
			    ppNames[k] = tokenizer.nextToken(); 
			} 
			del.remoteCompilerClient.setPreprocessorNames(ppNames); 
			del.remoteCompilerClient.setSourceFiles(new String[] { del.origFile.getLocation().toOSString() }); 
			// For a compile on the server, the options are rebuilt as strings: -jj is left out
			// unless jj is set, and -jc with -jo= are added when jc is set.
			if (del.genCls) { 
				final Vector v = new Vector(); 
				Enumeration e = ol.getAllKeys(); 
				while (e.hasMoreElements()) { 
					String key = e.nextElement().toString(); 
					if (! del.jj && key.equals("-jj"))
						continue;
					v.addElement(key + ol.getOption(key)); 
				} 
				if (del.jc) {
					v.addElement("-jc");
					if (del.jo != null) {
						v.addElement("-jo=" + del.jo);
					}
				}
				ol = del.compiler.newOptionListForCodeAnalyzer((String[])v.toArray(new String[v.size()]));
			}
			del.remoteCompilerClient.setOptionList(ol); 
			IRemoteOutput roo = null; 
			try { 
			    // Connects once per client; server-mode clients also get a ClientHelper bound to
			    // their server.
			    if (!del.remoteCompilerClient.isConnected()) { 
			        del.remoteCompilerClient.connect(); 
					if (del.server != null && del.remoteCompilerClient instanceof IRemoteCompilerClientExtension) {
						final ClientHelper helper = new ClientHelper(del.server);
						((IRemoteCompilerClientExtension)del.remoteCompilerClient).setIDEHelper(helper);
					}
			    } 
				// The watcher checks every second; on cancel it interrupts the compiling thread
				// and, outside server mode, disconnects the client. The finally block stops it by
				// interrupting it.
				Thread mainThread = Thread.currentThread();
		        Thread thr = null;
		        if (monitor != null) {
		        	thr = new Thread(() -> {
		        		try {
							for (;;) {
								Thread.sleep(1000);
								if (monitor.isCanceled()) {
									mainThread.interrupt();
									if (del.server == null) {
										try {
											del.remoteCompilerClient.disconnect();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						} catch (InterruptedException e) {
							//ended
						} 
		        	});
		        	thr.start();
		        }
		        del.remoteCompilerClient.setFileFinder(new ProjectFileFinder(del.project));
		        try {
			    del.remoteCompilerClient.compile(); 
		        } finally {
		        if (monitor != null) {
		        	thr.interrupt();
		        }
		        }
			    roo = del.remoteCompilerClient.getOutput();
			} catch (Exception e) { 
				throw new InternalErrorException(IsresourceBundle.getString("failed_rc_msg") + ": " + e.getMessage());
			} 
			if (roo == null) { 
				throw new InternalErrorException(IsresourceBundle.getString("failed_rc_msg"));
			} 
			final IOConsole console = VelteraEditorPlugin.getDefault().getConsole();
			final PrintStream outp = new PrintStream(console.newOutputStream());
			if (roo.getStdOut() != null) {
				outp.println(roo.getStdOut());
			}
			if (roo.getStdErr() != null) {
				outp.println(roo.getStdErr());
			}
			outp.close();
			// Exit code 11 means the server login failed. OperationCanceledException is not caught
			// by the per-file handler and ends the build.
			if (roo.getExitCode() == 11) {
				throw new OperationCanceledException(IsresourceBundle.getString("server_login_failed_msg"));
			}
			// After a successful login, the helper is told to remember the credentials.
			if (del.server != null && del.remoteCompilerClient instanceof IRemoteCompilerClientExtension) {
				((ClientHelper)((IRemoteCompilerClientExtension)del.remoteCompilerClient).getIDEHelper()).setRememberLogin(true);
			}
			if (roo.getExitCode() != 0 || roo.getPreProcessorFilesOutput() == null) { 
				throw new InternalErrorException(IsresourceBundle.getString("failed_rc_msg") + " " + roo.getStdErr());
			} 
			// Only the first output entry is used.
			ppout = roo.getPreProcessorFilesOutput(); 
			String outDirectory = new File(ppout[0].getSourceFileName()).getParent(); 
			if (outDirectory == null) 
			    outDirectory = "."; 
			// The translated source goes to the translated file; error and listing files go to the
			// -eo= or -lo= directory, or to the source directory when the option is absent.
			if (ppout[0].getTranslatedFile() != null) 
				writeFile(ppout[0].getTranslatedFile().getContent(), del.translFile.getLocation().toOSString()); 
			if (ppout[0].getErrorFile() != null) { 
				String od = ol.getOption("-eo=");
				if (od == null) {
					od = del.srcDir;
				}
			    writeFile(ppout[0].getErrorFile().getContent(), od + File.separator + new File(ppout[0].getErrorFile().getPath()).getName()); 
			} 
			if (ppout[0].getListingFile() != null) { 
				String od = ol.getOption("-lo=");
				if (od == null) {
					od = del.srcDir;
				}
			    writeFile(ppout[0].getListingFile().getContent(), od + File.separator + new File(ppout[0].getListingFile().getPath()).getName()); 
			} 
			// For a compile on the server, the result comes from the remote output and pcc stays
			// null, so build(CompileData) takes the class-name branch.
			if (del.remoteCompilerClient.getCompileOnServer()) { 
				out = new CompileDataOut();
			    out.className = ppout[0].getFullClassName(); 
			    out.errors = ppout[0].getErrors(); 
			    out.copyFileNames = ppout[0].getCopyFileNames(); 
				if (ppout[0] instanceof IRemoteUnitOutput) {
					IRemoteUnitOutput ruo = (IRemoteUnitOutput) ppout[0];
					if (ruo.getJavaFiles() != null) { 
					    for (IRemoteFile rf : ruo.getJavaFiles()) { 
					    	// Returned Java files are flattened into the output directory by file
					    	// name.
					    	writeFile(rf.getContent(), del.outDir + File.separator + new File(rf.getPath()).getName()); 
					    }
					}
					if (ruo.getBridgeFiles() != null) { 
						// Bridge files of kinds 1 and 3 are placed under the runtime's generation
						// root, which defaults to the project's source directory.
						String rootDir = del.runtime.getProperty("veltera.compiler.generate.root_dir", del.projDir + File.separator + del.srcDir);
						for (IRemoteBridgeFile rbf : ruo.getBridgeFiles()) {
							String filePath;
							// bridge file kinds: 1 easydb output, 2 source-relative, 3 generation root, 4 copy folder
							switch (rbf.getType()) {
							case 1:
								filePath = new File(rbf.getPath()).getName();
								File elFile = new File(rootDir + File.separator + "easydb");
								if (!elFile.exists()) {
									elFile.mkdirs();
								}
								filePath = elFile.getPath() + File.separator + filePath;
								break;
							case 2:
								filePath = del.projDir + File.separator + del.srcDir + File.separator + rbf.getPath();
								// A source-relative path that normalizes outside the source
								// directory, e.g. with "../", is dropped instead of written.
								if (!isWithin(del.projDir + File.separator + del.srcDir, filePath)) {
									filePath = null;
									break;
								}
								File f = new File(filePath).getParentFile();
								if (f != null && !f.exists()) {
									f.mkdirs();
								}
								break;
							case 3:
								String localPath = new File(rbf.getPath()).getParent();
								String d = (localPath != null) ? File.separator + localPath : "";
								File file = new File(rootDir + d);
								// Likewise, a generation-root path that escapes the root is
								// dropped.
								if (!isWithin(rootDir, file.getPath() + File.separator + new File(rbf.getPath()).getName())) {
									filePath = null;
									break;
								}
								if (!file.exists()) {
									file.mkdirs();
								}
								filePath = file.getPath() + File.separator + new File(rbf.getPath()).getName();
								break;
							case 4:
								filePath = null;
								try {
									IContainer[] cf = PluginUtilities.getCopyFolders(del.project, del.projectCurrMode);
									if (cf != null && cf.length > 0) {
										// Copy-folder files are written only when no file of that
										// name exists yet.
										filePath = cf[0].getLocation().toString() + File.separator + new File(rbf.getPath()).getName();
										File beanF = new File(filePath);
										if (beanF.exists()) {
											filePath = null;
										}
									}
								} catch (CoreException err) {
								}
								break;
							default:
								filePath = del.outDir + File.separator + new File(rbf.getPath()).getName();
							}
							if (filePath != null) {
								writeFile(rbf.getContent(), filePath);
							}
						}
					}
				} else {
					if (ppout[0].getJavaFile() != null) { 
					    writeFile(ppout[0].getJavaFile().getContent(), del.outDir + File.separator + new File(ppout[0].getJavaFile().getPath()).getName()); 
					}
				}
				if (ppout[0].getVelteraListingFile() != null) { 
					String od = ol.getOption("-lo=");
					if (od == null) {
						od = del.srcDir;
					}
				    writeFile(ppout[0].getVelteraListingFile().getContent(), od + File.separator + new File(ppout[0].getVelteraListingFile().getPath()).getName()); 
				} 
				if (ppout[0].getVelteraErrorFile() != null) { 
					String od = ol.getOption("-eo=");
					if (od == null) {
						od = del.srcDir;
					}
				    writeFile(ppout[0].getVelteraErrorFile().getContent(), od + File.separator + new File(ppout[0].getVelteraErrorFile().getPath()).getName()); 
				} 
				// Class files are written below the -od= directory, and only when their path stays
				// inside it.
				if (ppout[0].getClassFiles() != null) {
					String s = ol.getOption("-od=");
					for (int k = 0; k < ppout[0].getClassFiles().length; k++) {
						final String classPath = s + File.separator + new File(ppout[0].getClassFiles()[k].getPath());
						if (isWithin(String.valueOf(s), classPath)) {
							writeFile(ppout[0].getClassFiles()[k].getContent(), classPath); 
						}
					}
				}
			} 
			// Refreshing the translated file's folder makes the written files visible to the
			// workspace.
			if (del.translFile != null) {
				try {
					del.translFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (CoreException err) {
				}
			}
			if (translfFile != null) {
				filename = translfFile;
			}
		} 
		// In-process translation, used for local builds and after local preprocessing. The
		// callback maps each program's source to its output directory with a trailing separator,
		// or null for files outside the workspace. objs[0] is the pcc and objs[1] the file finder.
		if (out == null) {
	    	String sp = null;
			if (del.fileCurrMode != null) {
				sp = PluginUtilities.getPersistentProperty(del.origFile, del.fileCurrMode, "-sp=", true);
				if (sp == null) {
					sp = PluginUtilities.getPersistentProperty(del.project, del.fileCurrMode, "-sp=", true);
				}
			} else {
				sp = PluginUtilities.getPersistentProperty(del.project, del.projectCurrMode, "-sp=", true);
			}
			IErrors errors = del.compiler.newErrorsForCodeAnalyzer(true);
			Object[] objs = PluginUtilities.pccRun(filename, outDir, del.propertyFile, ol, errors, pcc -> {
				final IFile ifile = PluginUtilities.getFileForLocation(pcc.getTokenManager().getFileName());
				if (ifile != null) {
					final IProject project = ifile.getProject();
					if (project != null) {
						final String sourceDir = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
						final String modeForFile = PluginUtilities.getCurrentSettingMode(ifile);
						final String outputDir = getOutputDir(ifile, modeForFile, project, PluginUtilities.getCurrentSettingMode(project), sourceDir);
						return outputDir == null ? null : outputDir + File.separator;
					}
				}
				return null;
			}, sp, del.javac, null, true, del.origFile);
			out = new CompileDataOut();
			out.errors = errors;
			IPcc pcc = (IPcc)objs[0];
			out.pcc = pcc;
			if (del.compiler instanceof ICompilerExtension5) {
				out.ff = (FileFinder)objs[1];
			}
			if (pcc != null) {
				out.copyFileNames = pcc.getCopyFilesNames();
			}
		}
    	return out;
    }
    
    /**
     * Converts the environment parameters related to the execution
     * @param env string that contains all the environment variable to be transformed
     * @return the current environment merged with the given variables, as name=value entries
     */
    private static String[] getEnv(String env) {
		// Lines of "NAME=value" override the current environment; keys compare case-insensitively,
		// so an existing "Path" keeps its casing while taking the value of "PATH=/x". "NAME="
		// gives an empty value, and lines without '=' are ignored. Entries come out sorted.
		final StringTokenizer tok = new StringTokenizer(env, "\n"); 
		final TreeMap map = new TreeMap((Object o1, Object o2) -> o1.toString().compareToIgnoreCase(o2.toString()));
		map.putAll(System.getenv());
		while (tok.hasMoreTokens()) { 
		    String elem = tok.nextToken();
		    int idx = elem.indexOf('=');
		    if (idx >= 0) {
		        String key = elem.substring(0, idx);
		        if (idx < elem.length() - 1) {
		        	map.put(key, elem.substring(idx + 1));
		        } else {
		        	map.put(key, "");
		        }
		    } 
		}
		final String[] result = new String[map.size()];
		int idx = 0;
		for (Object k : map.keySet()) {
			final String key = k.toString();
			result[idx++] = key + "=" + map.get(key).toString();
		}
		return result;
    }
	
    /**
     * Parent folders are created before the folder itself.
     */
    private static void createFolder(IProject project, IFolder folder, IPath path) throws CoreException {
    	if (path.segmentCount() > 1) {
    		IPath p1 = path.removeLastSegments(1);
    		if (!project.exists(p1)) {
    			createFolder(project, project.getFolder(p1), p1);
    		}
    	}
    	PluginUtilities.createFolder(folder);
    }
	
    /**
     * "a.b.PROG" gives "a/b/PROG" and creates relOutDir/a and relOutDir/a/b when relOutDir is set
     * and not "/". Names without dots are returned as they are.
     */
    private static String getJavaFilename(String fullClassName, IProject project, String relOutDir) {
		final StringTokenizer tok = new StringTokenizer(fullClassName, ".");
		final int cnt = tok.countTokens() - 1;
		if (cnt <= 0) {
			return fullClassName;
		}
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < cnt; i++) {
			name.append(tok.nextToken());
			if (relOutDir != null && relOutDir.length() > 0 && !relOutDir.equals("/")) {
				IPath p2 = new Path(relOutDir + "/" + name.toString());
				if (!project.exists(p2)) {
					PluginUtilities.createFolder(project.getFolder(p2));
				}
			}
			name.append("/");
		}
		name.append(tok.nextToken());
		return name.toString();
	}

    /** Total size of java sources after which a new javac run is started */
    private static final long MAX_JAVA_SIZE = 50000000;

    /**
     * One javac invocation: its -jo option string and its batch of source files.
     */
    private static class JavacCompileData {
        String jo;
        String[] files;

        JavacCompileData(String jo) {
            this.jo = jo;
        }
    }

    /**
     * Splits each -jo group into batches whose cumulative size reaches the limit, counting the
     * file that crosses it. Sizes 30M, 25M and 10M bytes give [30M,25M] and [10M]. Missing files
     * are skipped but still counted in totFiles.
     */
    private static JavacCompileData[] groupFiles(Map<String, List<String>> jos, int[] totFiles) {
        final ArrayList<JavacCompileData> al = new ArrayList<JavacCompileData>();
        for (final String jo: jos.keySet()) {
            JavacCompileData jcd = new JavacCompileData(jo);
            final List<String> files = jos.get(jo);
            totFiles[0] += files.size();
            long size = 0;
            List<String> filei = new ArrayList<String>();
            for (final String file: files) {
                final File f = new File(file);
                if (!f.exists()) {
                    continue;
                }
                filei.add(file);
                size += f.length();
                if (size >= MAX_JAVA_SIZE) {
                    jcd.files = filei.toArray(new String[filei.size()]);
                    al.add(jcd);
                    size = 0;
                    filei = new ArrayList<String>();
                    jcd = new JavacCompileData(jcd.jo);
                }
            }
            if (filei.size() > 0) {
                jcd.files = filei.toArray(new String[filei.size()]);
                al.add(jcd);
            }
        }
        return al.toArray(new JavacCompileData[al.size()]);
    }

    /**
     * Builds the javac options from the preferences. -source and -target come from their own
     * preferences unless already given, and -nowarn is added whenever -source is present or added.
     * Example: options "-g" with source preference S give "-g -source S -nowarn".
     */
    private static boolean doCompile(CompileData del, List<String> compiledFiles, String compilerPath, String cp, IProgressMonitor monitor) {
		if (compilerPath == null || compilerPath.length() == 0) {
			return false;
		}
		boolean res = true;
		final IPreferenceStore ps = VelteraEditorPlugin.getDefault().getPreferenceStore();
		String tempOptions = null;
		/*
		 * Javac options
		 */
		if (ps.contains("veltera.compiler.javac.options")) {
			tempOptions = ps.getString("veltera.compiler.javac.options");
		} else {
			tempOptions = ps.getDefaultString("veltera.compiler.javac.options");
		}
		boolean bSource = false;
		boolean bTarget = false;
		boolean bNoWarn = false;
		String[] options = null;
		ArrayList<String> valueAL = new ArrayList<String>();
		if (tempOptions.length() > 0) {
			final StringTokenizer defToken = new StringTokenizer(tempOptions);
			while (defToken.hasMoreTokens()) {
				final String s = defToken.nextToken();
				if (!bSource && "-source".equals(s)) {
					bSource = true;
				}
				if (!bTarget && "-target".equals(s)) {
					bTarget = true;
				}
				if (!bNoWarn && "-nowarn".equals(s)) {
					bNoWarn = true;
				}
				valueAL.add(s);
			}
		}
		if (!bSource) {
			/*
			 * Javac -source
			 */
			if (ps.contains("veltera.compiler.javac.source.option")) {
				tempOptions = ps.getString("veltera.compiler.javac.source.option");
			} else {
				tempOptions = ps.getDefaultString("veltera.compiler.javac.source.option");
			}
			if (tempOptions.length() > 0) {
				valueAL.add("-source");
				valueAL.add(tempOptions);
				if (!bNoWarn) {
					valueAL.add("-nowarn");
				}
			}
		} else if (!bNoWarn) {
			valueAL.add("-nowarn");
		}
		if (!bTarget) {
			/*
			 * Javac target
			 */
			if (ps.contains("veltera.compiler.javac.target.option")) {
				tempOptions = ps.getString("veltera.compiler.javac.target.option");
	        } else {
				tempOptions = ps.getDefaultString("veltera.compiler.javac.target.option");
			}
			if (tempOptions.length() > 0) {
				valueAL.add("-target");
				valueAL.add(tempOptions);
			}
		}
		if (valueAL.size() != 0) {
			options = new String[valueAL.size()];
			options = valueAL.toArray(options);
			valueAL = null;
	    }
		final int[] filesCompiled = { 0 };
		final JavacCompileData[] jcds = groupFiles(del.filesToCompile, filesCompiled);
		
		// -encoding is passed only when the project charset differs from the JVM default.
		final String encoding = System.getProperty("file.encoding");
		String newenc = PluginUtilities.getCharset(del.project);
		if (newenc.equals(encoding)) {
			newenc = null;
		}
		final File od = new File(del.prjOutDir);
		final java.nio.file.Path odp = od.toPath();
        for (int i = 0; i < jcds.length; i++) {
    		if (monitor != null && monitor.isCanceled()) {
    			throw new OperationCanceledException();
            }
    		final List<String> cvl = new ArrayList<String>();
    		cvl.add(compilerPath);
    		if (newenc != null) {
    			cvl.add("-encoding");
    			cvl.add(newenc);
    		}
    		if (options != null) {
    			cvl.addAll(Arrays.asList(options));
    		}
	        String jo = jcds[i].jo;
	        // Matching outer quotes are stripped before splitting on whitespace, e.g. "'-g
	        // -Xlint'" gives two arguments.
	        if (jo.length() >= 2) {
	            final char f = jo.charAt(0);
	            final char l = jo.charAt(jo.length() - 1);
	            if ((f == '"' && l == '"') || (f == '\'' && l == '\'')) {
	                jo = jo.substring(1, jo.length() - 1);
	            }
	        }
    		if (jo.length() > 0) {
				final StringTokenizer defToken = new StringTokenizer(jo);
				while (defToken.hasMoreTokens()) {
					cvl.add(defToken.nextToken());
				}
    		}
			cvl.add("-classpath");
			cvl.add(cp);
    		for (int o = 0; o < jcds[i].files.length; o++) {
    			// Source paths are made relative to the output directory, because javac runs with
    			// that directory as its working directory.
    			cvl.add(odp.relativize(new File(jcds[i].files[o]).toPath()).toString());
    			final String fileName = jcds[i].files[o];
    			final String cn = fileName.substring(0, fileName.length() - ".java".length());
    			// Existing classes for the same name are removed before compiling.
    			if (del.compiler instanceof ICompilerExtension2) {
    				final File f = new File(cn);
					((ICompilerExtension2) del.compiler).removeClasses(f.getParent(), f.getName(), false);
    			}
    			compiledFiles.add(cn);
    		}
    		final String[] cmdargs = cvl.toArray(new String[cvl.size()]);
			try {
    			final Process javacProcess = DebugPlugin.exec(cmdargs, od);
    			// javac's error output is collected on its own thread and logged through the
    			// console plugin when not empty.
    			new Thread(() -> {
					final BufferedReader stdErr = new BufferedReader(new InputStreamReader(javacProcess.getErrorStream()));
					final StringBuilder sb = new StringBuilder();
					try {
						for (String outputLine; (outputLine = stdErr.readLine()) != null;) {
							sb.append(outputLine).append(eol);
						}
						if (sb.length() > 0) {
							ConsolePlugin.log(ConsolePlugin.newErrorStatus(sb.toString(), null));
						}
					} catch (IOException e) {
						PluginUtilities.log(e);
					}
	    		}).start();
    			PollingThread pt = null;
	            if (monitor != null) {
	            	pt = new PollingThread(javacProcess, monitor);
	            	pt.start();
	            }
    			int exitValue;
    			try {
    				exitValue = javacProcess.waitFor();
    			} finally {
    				if (pt != null) {
    					pt.interrupt();
    				}
    			}
    			if (exitValue != 0) {
                    res = false;
                }
	            if (monitor != null) {
	            	pt.interrupt();
	            	// Progress per batch is JAVAC_WORK divided by the total file count, times the
	            	// batch size; 200 files in batches of 50 give 125,000 ticks per batch.
	            	monitor.worked(JAVAC_WORK / filesCompiled[0] * jcds[i].files.length);
	            }
    		} catch (InterruptedException e) {
    			res = false;
    		} catch (CoreException err) {
    			res = false;
                DebugPlugin.logMessage("'" + compilerPath + "' " + IsresourceBundle.getString("not_found_msg"), err);
			}
        }
        // The project charset is set as file.encoding only while SMAP data is generated, then
        // restored.
        if (newenc != null) {
        	System.setProperty("file.encoding", newenc);
        }
        // SMAP data is generated only for Java files that still exist, through the most specific
        // compiler extension available; I/O errors are ignored.
        for (final CompileDataOut cddo: del.filesWith_G_Option) {
        	for (final String fileName: cddo.javaFileNames) {
            	if (new File(fileName).exists()) {
                	final String cn = fileName.substring(0, fileName.length()-".java".length());
                	try {
                		if (del.compiler instanceof ICompilerExtension5) {
                			((ICompilerExtension5) del.compiler).generateSMAPInfos(cn, cddo.ff);
                		} else if (del.compiler instanceof ICompilerExtension4) {
                			((ICompilerExtension4) del.compiler).generateSMAPInfos(cn, cddo.pcc);
                		} else {
                			del.compiler.generateSMAPInfos(cn);
                		}
                	} catch (IOException e) {
                	}
            	}
            }
        }
        if (newenc != null) {
        	System.setProperty("file.encoding", encoding);
        }
        // Temporary Java sources are deleted last, after SMAP generation has read them.
        for (final ListIterator li = del.filesToDelete.listIterator(); li.hasNext();) {
        	final File f = new File(li.next().toString());
        	if (f.exists()) {
        		f.delete();
        	}
        }
        if (monitor != null) {
            monitor.worked(DELETE_WORK);
        }
        return res;
    }

	/**
	 * Buffers the whole stream and prints it to the console once the stream ends.
	 */
	private static void redirOutputToConsole(final IOConsole console, final Process javacProcess, final InputStream is){
		new Thread(() -> {
			final BufferedReader input = new BufferedReader(new InputStreamReader(is));
			final StringBuilder sb = new StringBuilder();
			try {
				for (String outputLine; (outputLine = input.readLine()) != null;) {
					sb.append(outputLine).append(eol);
				}
				if (sb.length() > 0) {
					final PrintStream ps = new PrintStream(console.newOutputStream());
					ps.print(sb.toString());
					ps.close();
				}
			} catch (IOException e) {
				PluginUtilities.log(e);
			}
        }).start();
	}
	
	
	
    /**
     * For a connected server mode, the server is given the class names to remove and any message
     * it returns is logged. A missing, unknown or disconnected server falls back to the local
     * clean.
     */
    protected void clean(IProgressMonitor monitor) throws CoreException {
    	final IProject project = getProject();
    	final String mode = PluginUtilities.getCurrentSettingMode(project);
    	int dot;
		RemoteServer server = null;
    	if (mode != null && mode.startsWith("@") && (dot = mode.indexOf('.')) >= 0) {
    		final String name = mode.substring(1, dot);
    		server = RemoteServerManager.getInstance().getServer(name);
    		if (server != null && !server.isConnected()) {
    			server = null;
    		}
    	}
    	if (server != null) {
    		final Vector vi = new Vector();
        	final IContainer srcFolder = PluginUtilities.getSourceFolder(project, PluginUtilities.getPersistentProperty(project, "Default", "sourcedir"));
     		String outDir = PluginUtilities.getPersistentProperty(server, mode.substring(server.getName().length() + 2), false, "-od=", true);
    		if (outDir == null || outDir.equals("___veltera.option.false")) {
    			outDir = "";
        	}
     		getClassNamesAndTimestamps(project, srcFolder, srcFolder, outDir, null, vi, null, srcFolder == project, PluginUtilities.getExtensionFilters(project));
    		try {
    			String s = server.getClient().clean((String[])vi.toArray(new String[vi.size()]));
				if (s != null) {
					PluginUtilities.log(s);
				}
			} catch (Exception e) {
				PluginUtilities.log(e);
			}
    	} else {
    		clean(project, getVelteraProjectBuilder(), monitor);
    	}
        return;
    }

	/**
	 * Deletes class files and others related to compilation.
	 * @param project the associated project
	 * @param par additional project builder
	 * @param monitor for show the progress
	 * @throws CoreException
	 */
	public static void clean(IProject project, IVelteraProjectBuilder par, IProgressMonitor monitor) throws CoreException {
		// Work split: 10% to the participant when one runs, then 20% of the rest for scanning, and
		// the remainder spread over the deleted files. With 100,000 ticks and 8 files, that is
		// 10,000, then 18,000, and 9,000 per file.
		int totalWork = 100000;
		final SubMonitor subMonitor = beginTask(monitor, "Cleaning '" + project.getName() + "' project...", totalWork);
		if (par != null) {
			SubMonitor subMonitor1 = null;
			int ew = totalWork / 10;
			if (subMonitor != null) {
				subMonitor1 = getSubProgressMonitor(subMonitor, ew);
			}
			totalWork -= ew;
    		par.clean(project, subMonitor1);
		}
		final Map fileToDelete = new LinkedHashMap();
		String[] settingModes = PluginUtilities.getSettingModes(project, false);
		final Set set = new HashSet();
		final IContainer sourceFolder = PluginUtilities.getSourceFolder(project);
		// For every mode except Default, the output, error and listing folders are scanned; an
		// unset, empty or "/" value means the project root. Each folder is scanned once, keyed by
		// its string form.
		String[] propNames = { "-od=", "-eo=", "-lo=" };
		for (int j = 0; j < propNames.length; j++) {
			String propName = propNames[j];
			for (int i = 0; i < settingModes.length; i++) {
				if (!settingModes[i].equals("Default")) {
					String physicalFolder = PluginUtilities.getPersistentProperty(project, settingModes[i], propName, true);
					IContainer iresource = (physicalFolder == null || physicalFolder.equals("___veltera.option.false")
							|| physicalFolder.length() == 0 || physicalFolder.equals("/")) ? project : project.getFolder(physicalFolder);
					if (!set.contains(iresource.toString()) && iresource.exists()) {
						set.add(iresource.toString());
						final IContainer sIresource = iresource;
						final IResourceVisitor av = new IResourceVisitor() {
							
							// Selects class, java and err files, and list files except those
							// directly in the source folder.
							private boolean accept(IFile f) {
								final String ext = f.getFileExtension();
								if ("class".equals(ext)) {
									return true;
								} else if ("java".equals(ext)) {
									return true;
								} else if ("err".equals(ext)) {
									return true;
								} else if ("list".equals(ext)) {
									return sourceFolder == null || !sourceFolder.equals(f.getParent());
								}
								return false;
							}

							public boolean visit(IResource resource) throws CoreException {
								switch (resource.getType()) {
								case IResource.FILE:
									if (accept((IFile)resource)) {
										// Each file is mapped to the scanned folder that reached
										// it, which bounds the empty-folder pruning below; when
										// several reach it, the last one is kept.
										fileToDelete.put((IFile)resource, sIresource);
									}
									return false;
								case IResource.FOLDER:
								case IResource.PROJECT:
								case IResource.ROOT:
									return true;
								default:
									return false;
								}
							}
						};
						iresource.accept(av);
					}
				}
			}
		}
		
		final int scanWork = totalWork / 5;
		if (subMonitor != null) {
			subMonitor.worked(scanWork);
		}
		totalWork -= scanWork;
		if (fileToDelete.size() > 0) {
			int delta = (int) Math.ceil((totalWork) / fileToDelete.size());
			for (final Iterator iter = fileToDelete.keySet().iterator(); iter.hasNext();) {
				IFile f = (IFile) iter.next();
				f.delete(true, null);
				final IResource finalLimit = (IResource) fileToDelete.get(f);
				IContainer iresource = f.getParent();
				// remove the folders left empty, up to the output folder
				for (;;) {
					// Ancestors that no longer exist are skipped, and pruning stops at the
					// bounding folder or at the first non-empty folder.
					if (!iresource.getProject().exists(iresource.getProjectRelativePath())) {
						iresource = iresource.getParent();
						continue;
					}
					if (iresource.equals(finalLimit)) {
						break;
					} else {
						final IResource[] resList = iresource.members();
						if (resList == null || resList.length == 0) {
							
							iresource.delete(true, null);
							iresource = iresource.getParent();
						} else {
							break;
						}
					}
				}
				if (subMonitor != null) {
					subMonitor.worked(delta);
				}
			}
		}
		// The refresh lets the workspace see files created outside it before the folder is deleted
		// without keeping history.
		final IFolder translated = project.getFolder(new Path("translated"));
		translated.refreshLocal(IResource.DEPTH_INFINITE, null);
		if (translated.exists()) {
			translated.delete(true, false, null);
		}
		project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		if (subMonitor != null) {
			subMonitor.done();
		}
	}

    
	/**
	 * Checks the monitor every second and destroys the process on cancel; it keeps running until
	 * interrupted.
	 */
	private static class PollingThread extends Thread {
		Process p;
		IProgressMonitor monitor;
		
		PollingThread(Process p, IProgressMonitor monitor) {
			this.p = p;
			this.monitor = monitor;
		}
		
		public void run() {
			try {
				for (;;) {
					Thread.sleep(1000);
					if (this.monitor.isCanceled()) {
						this.p.destroy();
					}
				}
			} catch (InterruptedException e) {
				//ended
			}
		}
	}

	@Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
	    super.setInitializationData(config, propertyName, data);
	}

}
