/*
 * Central plugin class for the editor: it keeps a static shared instance and lazily built
 * providers, scanners, template store and context type registry, and it reads preference values,
 * falling back to the store's default when the store lacks the key. start registers a workspace
 * listener and an output console, and stop undoes that work and disposes whatever providers were
 * created. The workspace listener pairs removed and added source files within one event so
 * persistent properties follow a moved file, and it copies system copy books into newly added
 * projects. Workspace preference files can be exported into a single file that holds node marker
 * lines followed by each node's content, and imported back from it. A separate helper runs the
 * configured compiler with -version and parses its output.
 */
package com.veltera.plugins.editor;

import com.veltera.plugins.editor.findinobject.IFindInObjectHelper;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.preferences.VelteraPreferenceInitializer;
import com.veltera.plugins.editor.util.ColorProvider;
import com.veltera.plugins.editor.util.FontProvider;
import com.veltera.plugins.editor.util.ImageProvider;
import com.veltera.plugins.editor.util.InternalErrorException;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraProgramListProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class VelteraEditorPlugin extends AbstractUIPlugin {
    /**
     * Identifier strings used as keys in the plugin's registry, partitioning and template set-up;
     * the two OPTION values are sentinel strings, not preference keys.
     */
    public static final String ID                     = "com.veltera.plugins.editor.VelteraEditor";          //$NON-NLS-1$
    public static final String CONTEXT_TYPE_ID        = "com.veltera.plugins.editor.procDivision";           //$NON-NLS-1$
    public static final String VELTERA_PARTITIONING   = "__veltera_partitioning";                            //$NON-NLS-1$
    public static final String OPTION_CHECKED         = "___veltera.option.true";                            //$NON-NLS-1$  
    public static final String OPTION_NOT_CHECKED     = "___veltera.option.false";                           //$NON-NLS-1$  
    /**
     * Glob patterns kept in insertion order. The pattern *.list is also present in
     * EXCL_FIXED_EXTENSIONS.
     */
    public static final LinkedHashSet<String> INCL_FIXED_EXTENSIONS;
    static {
        INCL_FIXED_EXTENSIONS = new LinkedHashSet<String>();
        INCL_FIXED_EXTENSIONS.add("*.cbl");
        INCL_FIXED_EXTENSIONS.add("*.cl2");
        INCL_FIXED_EXTENSIONS.add("*.cob");
        INCL_FIXED_EXTENSIONS.add("*.list");
        INCL_FIXED_EXTENSIONS.add("*.pco");
    }
    /**
     * Insertion order matters here because EXCL_DEFAULTS is built by walking this set.
     */
    public static final LinkedHashSet<String> EXCL_FIXED_EXTENSIONS;
    static {
        EXCL_FIXED_EXTENSIONS = new LinkedHashSet<String>();
        EXCL_FIXED_EXTENSIONS.add("*.cpy");
        EXCL_FIXED_EXTENSIONS.add("*.def");
        EXCL_FIXED_EXTENSIONS.add("*.evt");
        EXCL_FIXED_EXTENSIONS.add("*.fd");
        EXCL_FIXED_EXTENSIONS.add("*.list");
        EXCL_FIXED_EXTENSIONS.add("*.lks");
        EXCL_FIXED_EXTENSIONS.add("*.mnu");
        EXCL_FIXED_EXTENSIONS.add("*.prd");
        EXCL_FIXED_EXTENSIONS.add("*.rpt");
        EXCL_FIXED_EXTENSIONS.add("*.scr");
        EXCL_FIXED_EXTENSIONS.add("*.sl");
        EXCL_FIXED_EXTENSIONS.add("*.wrk");
    }
    /**
     * Semicolon-separated join of EXCL_FIXED_EXTENSIONS in insertion order, such as
     * "*.cpy;*.def;...;*.wrk", computed once at class load.
     */
    public static final String EXCL_DEFAULTS;
    static {
        String extensionList = "";
        for (String extension : EXCL_FIXED_EXTENSIONS) {
            // No separator goes before the first pattern. After "*.cpy" the second pass adds ";"
            // and then "*.def", giving "*.cpy;*.def".
            if (extensionList.length() > 0) {
                extensionList += ";";
            }
            extensionList += extension;
        }
        EXCL_DEFAULTS = extensionList;
    }
    /**
     * Keys for per-project settings that name the directories and options a project uses.
     */
    public static final String PROJECT_SOURCE_DIR_KEY     = "sourcedir";                             //$NON-NLS-1$
    public static final String PROJECT_RESOURCES_DIR_KEY  = "resourcesdir";                          //$NON-NLS-1$
    public static final String PROJECT_SCREEN_DIR_KEY     = "screendir";                             //$NON-NLS-1$
    public static final String PROJECT_FILE_LAYOUT_DIR_KEY= "fddir";                                 //$NON-NLS-1$
    public static final String PROJECT_LOGS_DIR_KEY       = "logsdir";                               //$NON-NLS-1$
    public static final String PROJECT_DATA_DIR_KEY       = "datadir";                               //$NON-NLS-1$
    public static final String PROJECT_FDSL_COPY_DIR_KEY  = "fdslcopydir";                           //$NON-NLS-1$
    public static final String PROJECT_SCREEN_COPY_DIR_KEY= "screencopydir";                         //$NON-NLS-1$
	public static final String PROJECT_CLASSPATH_KEY      = "veltera.classpath";                     //$NON-NLS-1$
	public static final String PROJECT_HTML_DIR_KEY		  = "html_androiddir";			             //$NON-NLS-1$
    public static final String PROJECT_WEBXML_FILE_KEY	  = "webxml_file";                           //$NON-NLS-1$
    public static final String PROJECT_KEEP_SOURCE_STRUCTURE_KEY = "keep_ss";                        //$NON-NLS-1$
    public static final String PROJECT_CONNECTED_TO_SERVER_KEY   = "connected_to_server";            //$NON-NLS-1$
	public static final String JAVA_RUNTIME_KEY           = "java_runtime_id";                       //$NON-NLS-1$
	public static final String USE_FILE_OPTIONS_KEY       = "veltera.checkfileopt";                  //$NON-NLS-1$
	public static final String LAUNCH_EASYDB_KEY          = "veltera.launcheasydb";                  //$NON-NLS-1$
	public static final String INCL_FILTER_EXTENSIONS_KEY = "veltera.filterexts";                    //$NON-NLS-1$
	public static final String EXCL_FILTER_EXTENSIONS_KEY = "veltera.exclfilterexts";                //$NON-NLS-1$
    /**
     * Default folder names used when a project does not override the matching directory key.
     */
    public static final String DEFAULT_SOURCE_DIR         = "source";                                //$NON-NLS-1$
	public static final String DEFAULT_SCREEN_DIR         = "screen";                                //$NON-NLS-1$
	public static final String DEFAULT_FD_DIR             = "fd";                                    //$NON-NLS-1$
	public static final String DEFAULT_DATA_DIR           = "data";                                  //$NON-NLS-1$
	public static final String DEFAULT_LOGS_DIR           = "logs";                                  //$NON-NLS-1$
	public static final String DEFAULT_ERR_DIR            = "errs";                                  //$NON-NLS-1$
	public static final String DEFAULT_LIST_DIR           = "list";                                  //$NON-NLS-1$
	public static final String DEFAULT_RESOURCES_DIR      = "resources";                             //$NON-NLS-1$
	public static final String DEFAULT_OUTPUT_DIR         = "output";                                //$NON-NLS-1$
    public static final String DEFAULT_TRASLAT_DIR        = "translated";                            //$NON-NLS-1$
	public static final String DEFAULT_SCREEN_COPY_DIR    = "screenpgm";                             //$NON-NLS-1$
	public static final String DEFAULT_FDSL_COPY_DIR      = "fdsl";                                  //$NON-NLS-1$
	public static final String DEFAULT_COPY_DIR           = "cpy";                                   //$NON-NLS-1$
	public static final String DEFAULT_HTML_DIR           = "html";                                  //$NON-NLS-1$
	public static final String DEFAULT_JAVA_RUNTIME       = "Default";                               //$NON-NLS-1$
    /**
     * Directory names used by the group of constants that begin with EASYDB_.
     */
    public static final String EASYDB_GENERIC_DIR         = "generic"; 				             //$NON-NLS-1$
    public static final String EASYDB_SQL_DIR             = "sql";                                   //$NON-NLS-1$
    public static final String EASYDB_SOURCE_DIR          = "source";                                //$NON-NLS-1$
    public static final String EASYDB_CLASS_DIR           = "classes";                               //$NON-NLS-1$
    public static final String EASYDB_COPY_DIR            = "copy";                                  //$NON-NLS-1$
    public static final String EASYDB_ROOT_DIR            = "edbiis-output";                         //$NON-NLS-1$
    /**
     * Preference keys for the preprocessor program, its environment and whether it is enabled.
     */
    public static final String PREPROC_PRG_KEY            = "veltera.preproc.prg";                   //$NON-NLS-1$
    public static final String PREPROC_ENVIR_KEY          = "veltera.preproc.env";                   //$NON-NLS-1$
    public static final String PREPROC_ENABLED_KEY        = "veltera.preproc.en";                    //$NON-NLS-1$
    /**
     * Preference keys for remote compilation: whether it is on, host, port, and which generated
     * outputs to produce.
     */
    public static final String REMOTECOMP_ENABLED_KEY     = "veltera.rc.en";                         //$NON-NLS-1$
    public static final String REMOTECOMP_HOST_KEY        = "veltera.rc.host";                       //$NON-NLS-1$
    public static final String REMOTECOMP_PORT_KEY        = "veltera.rc.port";                       //$NON-NLS-1$
    public static final String REMOTECOMP_GENCLASS_KEY    = "veltera.rc.genclass";                   //$NON-NLS-1$
    public static final String REMOTECOMP_GENERR_KEY      = "veltera.rc.generr";                     //$NON-NLS-1$
    public static final String REMOTECOMP_GENLIST_KEY     = "veltera.rc.genlist";                    //$NON-NLS-1$
    public static final String REMOTECOMP_PPLIST_KEY      = "veltera.rc.pplist";                     //$NON-NLS-1$
    /**
     * Launch configuration keys for running a program: arguments, system properties, configuration
     * files, classpath, environment and working directory.
     */
    public static final String PROGRAM_ARGUMENTS_KEY      = "veltera.prog.args";                     //$NON-NLS-1$
    public static final String PROGRAM_SYSTEM_PROPERTIES_KEY = "veltera.prog.sysprops";              //$NON-NLS-1$
    public static final String PROGRAM_LAF_OPTION_KEY     = "veltera.prog.lafopt";                   //$NON-NLS-1$
    public static final String PROGRAM_CONFIGURATION_FILE_KEY   = "veltera.prog.conffile";           //$NON-NLS-1$
    public static final String PROGRAM_CONFIGURATION_FILE_REMOTE_KEY   = "veltera.prog.conffileremote"; //$NON-NLS-1$
    public static final String PROGRAM_UTILITY_OPTION_KEY = "veltera.prog.utilityopt";                //$NON-NLS-1$
    public static final String PROGRAM_CLASSPATH_KEY      = "veltera.prog.cp";                       //$NON-NLS-1$
    public static final String PROGRAM_ENV_VARIABLES_KEY  = "veltera.prog.envvars";                  //$NON-NLS-1$
    public static final String PROGRAM_ENV_VARIABLE_COUNT_KEY   = "veltera.prog.envvarcount";        //$NON-NLS-1$
    public static final String PROGRAM_APPEND_ENV_KEY     = "veltera.prog.appenv";                    //$NON-NLS-1$
    public static final String PROGRAM_WORKDIR_KEY        = "veltera.prog.workdir";                  //$NON-NLS-1$
	/**
	 * Attribute names, as opposed to preference keys.
	 */
	public static final String CLASS_ATTR                 = "classFile";                             //$NON-NLS-1$
	public static final String FILELIST_ATTR              = "fileList";                              //$NON-NLS-1$
	/**
	 * Unmodifiable set of copy book names in insertion order. When the "veltera.systemcopybooks"
	 * preference is "ALL", addSystemFiles copies every entry from the libraries bundle's copy/
	 * folder.
	 */
	public static final Set<String> SYSTEM_COPY_BOOKS;
	static {
	    Set<String> systemBooks = new LinkedHashSet<String>();
	    systemBooks.add("fonts.def");
	    systemBooks.add("iscoblib.def");
	    systemBooks.add("veltera.def");
	    systemBooks.add("iscontrols.def");
	    systemBooks.add("iscrt.def");
	    systemBooks.add("isfilesys.def");
	    systemBooks.add("isfonts.def");
	    systemBooks.add("isgui.def");
	    systemBooks.add("iskeisen.def");
	    systemBooks.add("ismsg.cpy");
	    systemBooks.add("ismsg.def");
	    systemBooks.add("isopensave.def");
	    systemBooks.add("ispalette.def");
	    systemBooks.add("isparseefd.def");
	    systemBooks.add("isprint.def");
	    systemBooks.add("isreg.def");
	    systemBooks.add("isreport.def");
	    systemBooks.add("isresize.def");
	    systemBooks.add("issocket.def");
	    systemBooks.add("iswinhelp.def");
	    systemBooks.add("iswinvers.def");
	    systemBooks.add("SQLCA");
	    systemBooks.add("stdfonts.def");
	    SYSTEM_COPY_BOOKS = Collections.unmodifiableSet(systemBooks);
	}
    /**
     * Unmodifiable set; all three of its names also appear in SYSTEM_COPY_BOOKS.
     */
    public static final Set<String> EMBEDDED_SYSTEM_COPY_BOOKS;
    static {
        Set<String> embeddedBooks = new LinkedHashSet<String>();
        embeddedBooks.add("ismsg.cpy");
        embeddedBooks.add("ismsg.def");
        embeddedBooks.add("isreport.def");
        EMBEDDED_SYSTEM_COPY_BOOKS = Collections.unmodifiableSet(embeddedBooks);
    }
    /**
     * Unmodifiable set of two names that are not in SYSTEM_COPY_BOOKS.
     */
    public static final Set<String> WOW_SYSTEM_COPY_BOOKS;
    static {
        Set<String> wowBooks = new LinkedHashSet<String>();
        wowBooks.add("logfont.cpy");
        wowBooks.add("windows.cpy");
        WOW_SYSTEM_COPY_BOOKS = Collections.unmodifiableSet(wowBooks);
    }
    
    // The shared instance.
    private static VelteraEditorPlugin fgInstance;
    
    // preference store key for the user templates
    private static final String CUSTOM_TEMPLATES_KEY = "com.veltera.plugins.editor.customtemplates";  //$NON-NLS-1$

    // attributes
    private VelteraPartitionScanner fPartitionScanner;
	/**
	 * Each of these five fields stays null until its getter or start creates it. stop disposes the
	 * three providers only when they were created.
	 */
	private RuleBasedScanner   codeScanner;
	private ColorProvider      colorProvider;
	private ImageProvider      imageProvider;
	private FontProvider       fontProvider;
	private TemplateStore      tStore;
	/**
	 * Kept so that stop can unregister the same listener that start added.
	 */
	private IResourceChangeListener    reschangelist;
	private ContributionContextTypeRegistry ctRegistry;
	/**
	 * Null until start runs.
	 */
	private IOConsole ioconsole;
	/**
	 * Captured in start; null on an instance that was never started.
	 */
	private String[] commandLineArgs;
	/**
	 * The context class loader of the thread that ran start.
	 */
	private ClassLoader        defaultClassLoader;
	/**
	 * The next two arrays are null until first requested. After that they are cached, possibly
	 * empty, and never reloaded.
	 */
	private IVelteraProgramListProvider[] programListProviders;
	private IFindInObjectHelper[] findInObjectHelpers;
	/**
	 * Null means the version has not been read yet; an empty string means reading it failed.
	 */
	private String             javacVersion;
	/**
	 * volatile so that a change made on one thread is visible to the threads that check the flag.
	 */
	private volatile boolean   importingInProgress;
	
	/**
     * The constructor.
     */
	public VelteraEditorPlugin() {
		// Each construction replaces the shared instance, so the most recently created plugin
		// object is the one getDefault returns.
		fgInstance = this;
	}
	
	/**
	 * Created on first use; stop disposes it only if it exists.
	 */
	public ColorProvider getColorProvider() {
        if (colorProvider == null) {
            colorProvider = new ColorProvider();    
        }
        return colorProvider;
    }
	
	public FontProvider getFontProvider() {
        if (fontProvider == null) {
            fontProvider = new FontProvider();    
        }
        return fontProvider;
    }
	
	public ImageProvider getImageProvider() {
        if (imageProvider == null) {
            imageProvider = new ImageProvider();    
        }
        return imageProvider;
    }

	/**
	 * Returns the shared instance.
	 */
	public static VelteraEditorPlugin getDefault() {
	    // If no plugin object exists yet, one is created here. That object has not gone through
	    // start, so getConsole, getCommandLineArgs and getDefaultClassLoader return null on it.
	    if (fgInstance == null) { 
	        fgInstance = new VelteraEditorPlugin();
	    }
		return fgInstance;
	}

	/**
	 * Created empty on first call and then shared by every caller.
	 */
	public RuleBasedScanner getVelteraCodeScanner() {
		if (codeScanner == null)
			codeScanner = new RuleBasedScanner();
		return codeScanner;
	}

	/**
	 * Fait l'acces a la preference store et retourne le chemin du 
	 * compilateur Java.
	 * @return le chemin du compilateur.
	 */
	public String getJavacCompiler(){
		// Uses the stored value when the store contains the key, otherwise the store's default for
		// it. The next three methods follow the same pattern for their own keys.
		IPreferenceStore preferenceStore = getPreferenceStore();
		if (preferenceStore.contains("veltera.compiler.javac"))
		    return preferenceStore.getString("veltera.compiler.javac");
		return preferenceStore.getDefaultString("veltera.compiler.javac");
	}
	
	public boolean isSyntaxHighlightingEnabled() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        if (preferenceStore.contains("veltera.syntaxhighlighting.enabled"))
            return preferenceStore.getBoolean("veltera.syntaxhighlighting.enabled");
        return preferenceStore.getDefaultBoolean("veltera.syntaxhighlighting.enabled");
    }
	
	public boolean isSourceFormatColoringEnabled() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        if (preferenceStore.contains("veltera.sourceformat.enabled"))
            return preferenceStore.getBoolean("veltera.sourceformat.enabled");
        return preferenceStore.getDefaultBoolean("veltera.sourceformat.enabled");
    }
	
	/**
	 * Same lookup pattern, returning an int.
	 */
	public int getTabWidth() {
        IPreferenceStore preferenceStore = getPreferenceStore();
        if (preferenceStore.contains("veltera.tabwidth"))
            return preferenceStore.getInt("veltera.tabwidth");
        return preferenceStore.getDefaultInt("veltera.tabwidth");
    }

	/**
	 * Lazily created and then shared, like the code scanner.
	 */
	public VelteraPartitionScanner getVelteraPartitionScanner() {
		if( fPartitionScanner == null )
			fPartitionScanner = new VelteraPartitionScanner();
		return fPartitionScanner;
	}
	
	/**
	 * While an import is in progress the builder and the navigator refreshes do nothing.
	 */
	public boolean isImportingInProgress() {
		return importingInProgress;
	}

	public void setImportingInProgress(boolean importingInProgress) {
		this.importingInProgress = importingInProgress;
	}
	
	/**
	 * Null until start has created and registered the console.
	 */
	public IOConsole getConsole() {
		return ioconsole;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
        // The superclass start runs before the workspace, console and thread work below.
        super.start(context);
		commandLineArgs = Platform.getCommandLineArgs();
		
		// Listens only for project pre-delete and pre-build events. The reference is stored in
		// reschangelist so stop can remove it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(reschangelist = new MyResourceChangeListener(), IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_BUILD);
		ioconsole = new IOConsole("velteRa", null);
		// Registering the console with the console manager makes it available in the console
		// views.
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{ioconsole});
		// Recorded for callers that later need the class loader that was active at startup.
		defaultClassLoader = Thread.currentThread().getContextClassLoader();
	}
	
	/**
	 * Acts only when the IDE bundle is installed. It offers a one-time settings import, then adds
	 * a workbench listener that offers an export on shutdown. Failures in either step are logged,
	 * not thrown. preShutdown always returns true, so the export prompt can never veto shutdown.
	 */
	public void manageInitialSettings() {
	    if (isVelteraIDE()) {
	        try {
                askImportSettings();
            } catch (Exception e) {
                PluginUtilities.log(e);
            }
	        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
                @Override
                public boolean preShutdown(IWorkbench workbench, boolean forced) {
                    try {
                        askExportSettings(workbench);
                    } catch (Exception e) {
                        PluginUtilities.log(e);
                    }
                    return true;
                }
                @Override
                public void postShutdown(IWorkbench workbench) {}
            });
        }
	}
	
    /**
     * True only when a bundle with that symbolic name is installed.
     */
    public static final boolean isVelteraIDE() {
        return Platform.getBundle("com.veltera.plugins.velteraIDE") != null;
    }
    
	/**
	 * The workspace counts as new while the .isIDE marker file is missing from its root;
	 * askImportSettings creates that file.
	 */
	public static final boolean isNewWorkspace() {
		String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		return ! new File(workspacePath + File.separator + ".isIDE").exists();
	}
	
	/**
	 * Runs only when the .isIDE marker is absent, and always creates the marker before returning
	 * normally, so a workspace is asked at most once. The dialog appears only when the
	 * importsettings preference holds 2; ticking the toggle stores 1, which stops later prompts.
	 */
	private void askImportSettings() throws Exception {
	    String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
        File file = new File(workspacePath + File.separator + ".isIDE");
	    if (! file.exists()) {
	        if (VelteraPreferenceInitializer.getValueFromPreferences("veltera.preferences.importsettings", 1) == 2) {
	            // Needs an active workbench window, so this must run after a window is open.
	            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	            MessageDialogWithToggle toggle = new MessageDialogWithToggle(shell, "velteRa", null, IsresourceBundle.getString("ask_import_settings_msg"), MessageDialog.QUESTION, new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 1, IsresourceBundle.getString("dont_ask_me_again_msg"), false);
	            int open = toggle.open();
	            // open returns the id of the pressed button. For these labels the dialog assigns
	            // IDialogConstants.YES_ID, which is 2, to Yes. Closing the dialog without a button
	            // gives a negative code, so the toggle state is ignored then.
	            if (open >= 0) {
	                if (toggle.getToggleState()) {
	                    VelteraPreferenceInitializer.setValueToPreferences("veltera.preferences.importsettings", 1);
	                }
	                if (open == 2) {
	                    FileDialog dialog = new FileDialog(shell, SWT.OPEN);
	                    dialog.setFilterExtensions(new String[]{"*.prefs"});
	                    // Null when the user cancels the file dialog, in which case nothing is
	                    // imported.
	                    String chosenFile = dialog.open();
	                    if (chosenFile != null) {
	                        importSettings(workspacePath, chosenFile);
	                    }
	                }
	            }
	        }
            // Creates an empty marker file, which is what isNewWorkspace and the check above test
            // for.
            new FileOutputStream(file).close();
	    }
	}
	
	/**
	 * Reads a file made of sections. Each section starts with a node marker line naming a .prefs
	 * file and is followed by the lines to write into that file in the runtime settings folder.
	 * Any failure leaves the sections already written in place, and the node sync loop is then
	 * skipped.
	 */
	public static void importSettings(String workspacePath, String preferencesFile) throws Exception {
	    BufferedReader reader = null;
	    PrintStream stream = null;
	    List<String> nodeNames = new ArrayList<String>();
        try {
            String settingsDir = workspacePath + File.separator + ".metadata" + File.separator + ".plugins" + File.separator + "org.eclipse.core.runtime" + File.separator + ".settings";
            // Creates the settings folder and its parents so a fresh workspace can receive files.
            new File(settingsDir).mkdirs();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(preferencesFile)));
            String nodeName = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("com.veryant.preference.node=")) {
                    // Finishes the previous node's file before the next section starts.
                    if (stream != null) {
                        stream.close();
                    }
                    nodeName = line.substring("com.veryant.preference.node=".length());
                    nodeNames.add(nodeName);
                    File file = new File(settingsDir + File.separator + nodeName);
                    // The node file must lie directly in the settings folder. A name such as
                    // "../x.prefs" resolves to the parent of that folder, does not match, and
                    // aborts the import.
                    if (! new File(settingsDir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                        throw new InternalErrorException("Invalid format of preference file: " + preferencesFile);
                    }
                    // FileOutputStream truncates an existing file. If a node name appears twice,
                    // the second section replaces the first one's content and the node is synced
                    // twice.
                    stream = new PrintStream(new FileOutputStream(file));
                } else {
                    // A content line that comes before any node marker makes the file invalid.
                    if (stream == null) {
                        throw new InternalErrorException("Invalid format of preference file: " + preferencesFile);
                    }
                    // The auto-build setting is applied to the running workspace at once, and it
                    // is also written to the file below.
                    if (nodeName.equals("org.eclipse.core.resources.prefs")) {
                        if (line.startsWith("description.autobuilding=")) {
                            IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
                            // Boolean.valueOf yields true only for "true", ignoring case; any
                            // other text turns auto-building off.
                            description.setAutoBuilding(Boolean.valueOf(line.substring("description.autobuilding=".length())).booleanValue());
                            ResourcesPlugin.getWorkspace().setDescription(description);
                        }
                    }
                    stream.println(line);
                }
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        // The running nodes read the written files in, so a later save of a node keeps the
        // imported entries instead of writing its older contents over them.
        for (String name : nodeNames) {
            // Strips a trailing ".prefs" to get the node path, so
            // "org.eclipse.core.resources.prefs" becomes "org.eclipse.core.resources".
            InstanceScope.INSTANCE.getNode(name.replaceFirst("\\.prefs$", "")).sync();
        }
	}
	
	/**
	 * Same dialog flow as the import, keyed on the exportsettings preference. No marker file is
	 * involved, so the question comes back at every shutdown until the toggle is ticked.
	 */
	private void askExportSettings(IWorkbench workbench) throws Exception {
	    String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
        if (VelteraPreferenceInitializer.getValueFromPreferences("veltera.preferences.exportsettings", 1) == 2) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageDialogWithToggle toggle = new MessageDialogWithToggle(shell, "velteRa", null, IsresourceBundle.getString("ask_export_settings_msg"), MessageDialog.QUESTION, new String[] {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 1, IsresourceBundle.getString("dont_ask_me_again_msg"), false);
            int open = toggle.open();
            if (open >= 0) {
                if (toggle.getToggleState()) {
                    VelteraPreferenceInitializer.setValueToPreferences("veltera.preferences.exportsettings", 1);
                }
                if (open == 2) {
                    // setOverwrite makes the save dialog ask before replacing an existing file.
                    FileDialog dialog = new FileDialog(shell, SWT.SAVE);
                    dialog.setOverwrite(true);
                    dialog.setFilterExtensions(new String[]{"*.prefs"});
                    String chosenFile = dialog.open();
                    if (chosenFile != null) {
                        exportSettings(workspacePath, chosenFile);
                    }
                }
            }
        }
	}
	
	/**
	 * Writes, for each .prefs file in the runtime settings folder, a node marker line with its
	 * file name followed by its lines. This is the format importSettings reads back. File order is
	 * whatever listFiles returns.
	 */
	public static void exportSettings(String workspacePath, String outputFile) throws Exception {
	    File file = new File(workspacePath + File.separator + ".metadata" + File.separator + ".plugins" + File.separator + "org.eclipse.core.runtime" + File.separator + ".settings");
        // The output file is created or truncated before the settings folder is listed.
        PrintStream stream = new PrintStream(new FileOutputStream(outputFile));
        try {
        File[] files = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".prefs");
            }
        });
        for (int i = 0; i < files.length; i++) {
            stream.println("com.veryant.preference.node=" + files[i].getName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(files[i])));
            try {
                String line = reader.readLine();
                while (line != null) {
                    stream.println(line);
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        }
        } finally {
            stream.close();
        }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Only providers that were actually created are disposed.
		if (colorProvider != null)
			colorProvider.dispose();
		if (imageProvider != null)
			imageProvider.dispose();
		if (fontProvider != null)
		    fontProvider.dispose();
        // Exceptions in listener removal and project cleanup are swallowed, so the tool managers
        // and the superclass stop still run.
        try {
        	if (reschangelist != null)
        		ResourcesPlugin.getWorkspace().removeResourceChangeListener(reschangelist);
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            for (int i = 0; i < projects.length; i++) {
                // isOpen is checked first because getNature throws for a closed project.
                if (projects[i].isOpen() && projects[i].getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
                    PluginUtilities.removePropertyChangeListener(projects[i]);
                }
            }
        } catch (Exception e) {
        }
        ExternalToolManager.stopAllManagers();
		super.stop(context);
	}
	
	/**
	 * Built on first call with the template context registry, and custom templates are kept in the
	 * preference store under CUSTOM_TEMPLATES_KEY. A load failure is logged, and the store is
	 * still cached and returned, so loading is not retried.
	 */
	public TemplateStore getTemplateStore() {
        if (tStore == null) {
            tStore = new ContributionTemplateStore(getContextTypeRegistry(), getDefault().getPreferenceStore(), CUSTOM_TEMPLATES_KEY);
            try {
                tStore.load();
            } catch (IOException e) {
                getDefault().getLog().log(new Status(IStatus.ERROR, "com.veltera.plugins.editor", 0, "", e));      
            }
        }
        return tStore;
    }

	/**
	 * Static versions of the contains-or-default lookup, going through the shared instance's
	 * store.
	 */
	public static int getIntFromStore(String key) {
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		if (preferenceStore.contains(key))
		    return preferenceStore.getInt(key);
		return preferenceStore.getDefaultInt(key);
	}
	
	public static boolean getBooleanFromStore(String key) {
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		if (preferenceStore.contains(key))
		    return preferenceStore.getBoolean(key);
		return preferenceStore.getDefaultBoolean(key);
	}
	
	public static String getStringFromStore(String key) {
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		if (preferenceStore.contains(key))
		    return preferenceStore.getString(key);
		return preferenceStore.getDefaultString(key);
	}

	/**
	 * Null until start has run.
	 */
	public String[] getCommandLineArgs() {
		return commandLineArgs;
	}
	
    /**
     * Created on first call with one context type, CONTEXT_TYPE_ID. getTemplateStore calls this,
     * so the registry exists before the store that uses it.
     */
    public ContextTypeRegistry getContextTypeRegistry() {
        if (ctRegistry == null) {
            ctRegistry= new ContributionContextTypeRegistry();
            ctRegistry.addContextType(CONTEXT_TYPE_ID);
        }
        return ctRegistry;
    }
    
    public ClassLoader getDefaultClassLoader() {
    	return defaultClassLoader;
    }
    
    /**
     * Copies copy books from the libraries bundle's copy/ folder into the first copy folder the
     * project has; with no copy folder nothing happens. The preference is either "ALL", meaning
     * every SYSTEM_COPY_BOOKS entry, or a comma list. StringTokenizer skips empty pieces, so
     * "isgui.def,,SQLCA" copies two files. A failure on one file is printed and the loop goes on.
     */
    public static void addSystemFiles(IProject project, boolean overwrite) {
        String currentSettingMode = PluginUtilities.getCurrentSettingMode(project);
        try {
            // Refreshing one level first keeps the workspace view in step with the disk before the
            // folders are looked up.
            project.refreshLocal(IProject.DEPTH_ONE, null);
            IContainer containers[] = PluginUtilities.getCopyFolders(project, currentSettingMode);
            if (containers.length > 0) {
                containers[0].refreshLocal(IProject.DEPTH_ONE, null);
                String systemCopyBooksStr = VelteraEditorPlugin.getStringFromStore("veltera.systemcopybooks");
                Bundle bundle = Platform.getBundle("com.veltera.plugins.libraries");
                if (systemCopyBooksStr.equals("ALL")) {
                    for (String fileName : SYSTEM_COPY_BOOKS) {
                        try {
                            createFile(containers[0], new Path(fileName), bundle, "copy/" + fileName, overwrite);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    StringTokenizer strTok = new StringTokenizer(systemCopyBooksStr, ",");
                    while(strTok.hasMoreTokens()) {
                        String fileName = strTok.nextToken();
                        try {
                            createFile(containers[0], new Path(fileName), bundle, "copy/" + fileName, overwrite);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A path with more than one segment has its folders found or created, so "sub/a.def" becomes
     * file "a.def" inside "sub". A file is written only when overwrite is set or it does not exist
     * yet; an existing file is modified in place and a new one is created.
     */
    private static void createFile(IContainer container, IPath path, Bundle bundle, String entryPath, boolean overwrite) throws IOException, CoreException {
        if (path.segmentCount() > 1) {
            IPath containerPath = path.removeLastSegments(1);
            if (container.exists(containerPath)) {
                container = container.getFolder(containerPath);
            } else {
                container = new ContainerGenerator(container.getFullPath().append(containerPath)).generateContainer(null);
            }
            path = new Path(path.lastSegment());
        }
        IFile file = container.getFile(path);
        if (overwrite || ! file.exists()) {
            InputStream inputStream = bundle.getEntry(entryPath).openStream();
            if (file.exists()) {
                PluginUtilities.modifyFile(file, inputStream, true, false);
            } else {
                PluginUtilities.createFile(file, inputStream, true);
            }
            inputStream.close();
        }
    }
    
    public IVelteraProgramListProvider[] getProgramListProviders() {
        if (programListProviders == null) {
            // Extensions are resolved once and cached, even when there are none. Each contributed
            // object must implement IVelteraProgramListProvider or the cast fails.
            Object[] executableExtensions = PluginUtilities.getExecutableExtensions("com.veltera.plugins.editor.VelteraEditor.velteraProgramListProviders", "programListProvider");
            programListProviders = new IVelteraProgramListProvider[executableExtensions.length];
            for (int i = 0; i < executableExtensions.length; i++) {
                programListProviders[i] = (IVelteraProgramListProvider) executableExtensions[i];
            }
        }
        return programListProviders;
    }
    
    /**
     * Resolved once and then cached, like getProgramListProviders, and each contributed object
     * must implement IFindInObjectHelper.
     */
    public IFindInObjectHelper[] getFindInObjectHelpers() {
        if (findInObjectHelpers == null) {
            Object[] executableExtensions = PluginUtilities.getExecutableExtensions("com.veltera.plugins.editor.VelteraEditor.findInObjectHelpers", "findInObjectHelper");
            findInObjectHelpers = new IFindInObjectHelper[executableExtensions.length];
            for (int i = 0; i < executableExtensions.length; i++) {
                findInObjectHelpers[i] = (IFindInObjectHelper) executableExtensions[i];
            }
        }
        return findInObjectHelpers;
    }
    
    /**
     * Computed once from the configured compiler path. If launching the compiler throws, the empty
     * string is cached and no retry follows.
     */
    public String getJavacVersion() {
        if (javacVersion == null) {
            try {
                javacVersion = getJavacVersion(getJavacCompiler());
            } catch (IOException e) {
                javacVersion = "";
            }
        }
        return javacVersion;
    }
    
    /**
     * Setting null makes the next getJavacVersion call query the compiler again.
     */
    public void setJavacVersion(String javacVersion) {
        this.javacVersion = javacVersion;
    }
    
    /**
     * Runs the compiler with -version and reads the first line of stdout and of stderr on separate
     * threads. A line whose first token is "javac" yields its second token; any other line yields
     * an empty string. The stdout result wins unless it is empty.
     */
    public static String getJavacVersion(String compiler) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{compiler, "-version"});
        // Shared between the two reader threads and this method. It serves as both the lock and
        // the result holder: index 0 is for stdout and index 1 for stderr.
        final String[] Return = new String[2]; 
        class OutputReader extends Thread {
            final InputStream  is;
            final int          idx;
            
            OutputReader(final InputStream is, final int idx) { 
                this.is  = is; 
                this.idx = idx; 
            };
            
            public void run() {
                String line = null;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    line = reader.readLine();
                    reader.close();
                } catch (IOException ioe) {}

                StringTokenizer strTok;
                String version = "";
                // Both conditions on the token count are needed. A line holding only "javac" has
                // no second token and gives an empty string.
                if (line != null && (strTok = new StringTokenizer(line)).hasMoreTokens() &&
                    strTok.nextToken().equals("javac") && strTok.hasMoreTokens()) {
                    version = strTok.nextToken();
                }
                // Every reader stores a non-null string, even on a read error, so the wait loop
                // below always sees both slots filled eventually.
                synchronized(Return) {
                    Return[idx] = version;
                    Return.notify();
                }
            }
        };
        
        (new OutputReader(process.getInputStream(), 0)).start();
        (new OutputReader(process.getErrorStream(), 1)).start();
        
        synchronized( Return ) {
            // A notify can arrive after only one reader finishes, so the loop re-checks both
            // slots. An interrupt is ignored and the wait resumes.
            while( Return[0] == null || Return[1] == null ) {
                try { Return.wait(); } catch( InterruptedException e) {}
            }
        }
        return (Return[0].equals("") ? Return[1] : Return[0]);
    }
    
    /**
     * On project pre-delete, removes that project's property listener. On pre-build, walks the
     * delta to move persistent properties from a removed source file to an added one, adds system
     * copy books to newly added projects, and saves options for projects that lost a source file.
     */
    private class MyResourceChangeListener implements IResourceChangeListener {
    	public void resourceChanged(final IResourceChangeEvent event) {
    		switch (event.getType()) {
    		case IResourceChangeEvent.PRE_DELETE:
    			PluginUtilities.removePropertyChangeListener(event.getResource());
    			break;
    		default:
    			IResourceDelta delta = event.getDelta();
    			// Used as a set of projects: each project is stored as its own key and value, so
    			// duplicates collapse.
    			final Hashtable projects = new Hashtable();
    			// One-element arrays so the anonymous visitor can update these values across
    			// visits.
    			final IFile[] lastAdded = new IFile[]{null};
    			final IFile[] lastRemoved = new IFile[]{null};
    			final List newProjects = new ArrayList();
    			IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
    				public boolean visit(IResourceDelta delta) throws CoreException {
    					IResource resource = delta.getResource();
    					switch (resource.getType()) {
    					case IResource.FILE:
    						IFile file = (IFile) resource;
    						switch(delta.getKind()) {
    						case IResourceDelta.ADDED:
    							if (PluginUtilities.isSourceFile(file)) {
    								// A pending removal followed by this addition is taken as a
    								// move. The old file's properties go to the new file, are
    								// dropped from the old one, and the pair is used up.
    								if (lastRemoved[0] != null) {
    									PluginUtilities.copyPersistentProperties(lastRemoved[0], file);
    									PluginUtilities.removePersistentProperties(lastRemoved[0]);
    									lastRemoved[0] = null;
    								} else {
    									// No pending removal, so this addition waits for a later
    									// removal in the same delta.
    									lastAdded[0] = file;
    								}
    							}
    							break;
    						case IResourceDelta.REMOVED:
    							if (PluginUtilities.isSourceFile(file)) {
    								// When the addition came first, it receives this file's
    								// properties, which are then dropped from this file. The pair
    								// is then consumed.
    								if (lastAdded[0] != null) {
    									PluginUtilities.copyPersistentProperties(file, lastAdded[0]);
    									PluginUtilities.removePersistentProperties(file);
    									lastAdded[0] = null;
    								} else {
    								// A second unmatched removal drops the properties of the
    								// earlier one before becoming the pending removal itself.
    								if (lastRemoved[0] != null) {
    									PluginUtilities.removePersistentProperties(lastRemoved[0]);
    								}
    								lastRemoved[0] = file;
    								}
    								// The project of every removed source file is recorded so its
    								// options are saved afterwards.
    								projects.put(file.getProject(), file.getProject());
    							}
    							return false;
    						}
    						break;
    					case IResource.PROJECT:
                            // Only added projects with that nature are queued. Their children are
                            // not visited.
                            if (delta.getKind() == IResourceDelta.ADDED && ((IProject) resource).hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNatureExt")) {
                                newProjects.add((IProject) resource);
                                return false;
                            }
                        }
    					return true;
    				}
    			};
    			try {
    				delta.accept(visitor);
    			} catch (CoreException e) {
    				PluginUtilities.log(e);
    			}
    			// A removal left unmatched at the end loses its properties. Because of the else,
    			// new projects get system files only when no removal is still pending in this
    			// event.
    			if (lastRemoved[0] != null) {
    				PluginUtilities.removePersistentProperties(lastRemoved[0]);
    			} else if (! newProjects.isEmpty()) {
    	            // The refresh preference is passed as the overwrite flag, so existing copy
    	            // books are replaced only when it is set.
    	            boolean removeFirst = getBooleanFromStore("veltera.refreshsystemcopybooks");
    	            for (Iterator iter = newProjects.iterator(); iter.hasNext();) {
    	                IProject project = (IProject) iter.next();
    	                VelteraEditorPlugin.addSystemFiles(project, removeFirst);
    	            }
    	        }
    			(new Thread() {
    				public void run() {
    					for (Enumeration enumeration = projects.elements(); enumeration.hasMoreElements();) {
    						PluginUtilities.saveProjectOptions((IProject) enumeration.nextElement());
    					}
    				};
                }).start();
    			break;
    		}
    	}
	}
}
