/*
 * Supplies the plugin's default preference values and the key names other code uses to read them,
 * plus a second, per-install store. When the platform calls initializeDefaultPreferences, it reads
 * a few launch arguments, finds a javac and its source archive, and then writes defaults into the
 * plugin's IPreferenceStore. It also writes one default into the shared editors store, the
 * build-mode option rows from the DefOptions tables, and RGB colour defaults. A few
 * launch-argument values and the source archive path are stored as current values rather than
 * defaults. Separately, a static java.util.prefs node is chosen by the directory this class was
 * loaded from. That node backs the static get and set helpers, which never touch the
 * IPreferenceStore.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.JavacDetector;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.PreferenceConverter;

import java.io.File;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Runs as a platform preference initializer. The public constants are preference key names, key
 * prefixes, and the int and string values stored under those keys.
 */
public class VelteraPreferenceInitializer extends AbstractPreferenceInitializer  {
	
	/**
	 * Bit flags that use separate bits, so they can be combined; initializeDefaultPreferences adds
	 * them to form the RUN_DEBUG_AS default, and addition equals OR here only because the bits
	 * differ.
	 */
	public static final int VELTERA_APPLICATION = 1;
	public static final int WD2_APPLICATION = 1 << 1; 
	
	/**
	 * Values for REFRESH_OPTION_KEY; they start at 1, not 0, so a stored 0 matches none of them.
	 */
	public static final int REFRESH_AFTER_COMPILE_AND_BUILD = 1;
	public static final int REFRESH_AFTER_BUILD = 2;
	public static final int NO_REFRESH = 3;
	
	/**
	 * Values for COBOL_GENERATION_MODE, whose default is DEFAULT_GENERATION.
	 */
	public static final int DEFAULT_GENERATION = 0;
	public static final int LOWERCASE_GENERATION = 1;
	public static final int UPPERCASE_GENERATION = 2;
	
	/**
	 * Positions in the comma list stored under CONTENT_ASSIST_ENABLED_KINDS; the default loop runs
	 * from VARIABLE to GENERIC, so a kind numbered past GENERIC_CONTENT_ASSIST_KIND gets no
	 * default entry unless that loop bound changes too.
	 */
	public static final int VARIABLE_CONTENT_ASSIST_KIND = 0;
	public static final int SCREEN_CONTENT_ASSIST_KIND = 1;
	public static final int PARAGRAPH_CONTENT_ASSIST_KIND = 2;
	public static final int IO_CONTENT_ASSIST_KIND = 3;
	public static final int OO_CONTENT_ASSIST_KIND = 4;
	public static final int GENERIC_CONTENT_ASSIST_KIND = 5;
	
	/**
	 * Name part of the INSTALLED_VELTERA default, which is "0;" followed by this text.
	 */
	public static final String EMBEDDED_VELTERA = "Embedded velteRa";

	/**
	 * The string values are what gets stored, so renaming a constant is harmless, but editing a
	 * string leaves any value already saved under the old key unread.
	 */
	public static final String PROJECT_INSTALLED_VELTERA = "veltera.prjinstallediscobol";
	public static final String INSTALLED_VELTERA = "veltera.installediscobol";
	public static final String VIEW_ONLINE_DOCUMENTATION = "veltera.viewonlinedoc";
	public static final String LOCAL_DOCUMENTATION_LOCATION = "veltera.localdocloc";
	public static final String LAST_EXPORT_DEST_FOLDER = "veltera.export.lastfolder";
	public static final String LAST_EXPORT_ARCHIVE_FILE = "veltera.export.lastarchivefile";
	public static final String LAST_EXPORT_JVM_ARGS = "veltera.export.lastjvmargs";
	public static final String LAST_EXPORT_MAIN_PROGRAM = "veltera.export.lastprogram";
	public static final String LAST_EXPORT_PROGRAM_ARGS = "veltera.export.lastprogargs";
	public static final String LAST_EXPORT_EXEC_NAME = "veltera.export.execname";
	public static final String LAST_EXPORT_SOURCES = "veltera.export.source";
	public static final String LAST_EXPORT_PATHS = "veltera.export.paths";
	public static final String EXPORT_WITHOUT_ASKING = "veltera.export.dontask";
	public static final String GEN_LINKED_COPIES = "veltera.genlinkedcopies";
	public static final String ASK_GEN_LINKED_PROGRAM = "veltera.askgenlinkedprogram";
	public static final String GEN_BEF_COMP_PROPERTY = "veltera.askgenbefcomp";
	public static final String RUN_DEBUG_AS = "veltera.rundebugas";
	public static final String USE_EXTERNAL_DEBUGGER = "veltera.useextdebug";
	public static final String REMEMBER_TIP_OF_THE_DAY_DIALOG_BOUNDS = "veltera.tipoftheday.rememberbounds";
	public static final String SHOW_AREA_DELIMITER_LINES = "veltera.syntaxcoloring.showareadelimiterlines";
	public static final String AREA_DELIMITER_LINES_COLOR = "veltera.syntaxcoloring.areadelimiterlinescolor";
	public static final String SHOW_TIP_OF_THE_DAY = "veltera.tipoftheday.show";
	public static final String MEMBER_HIGHLIGHT_BACKGROUND = "com.veltera.plugins.editor.memberHighlight.Background";
	public static final String OPEN_DECLARATION_NEW_EDITOR = "veltera.opendeclaration.neweditor";
	/**
	 * Shared prefix for the three tooltip keys below; for example, EDITOR_TOOLTIP_FONT is this
	 * prefix plus "Font".
	 */
	public static final String EDITOR_TOOLTIP_PREFIX = "com.veltera.plugins.editor.tooltip.";
	public static final String EDITOR_TOOLTIP_FONT = EDITOR_TOOLTIP_PREFIX + "Font";
	public static final String EDITOR_TOOLTIP_BACKGROUND = EDITOR_TOOLTIP_PREFIX + "Background";
	public static final String EDITOR_TOOLTIP_FOREGROUND = EDITOR_TOOLTIP_PREFIX + "Foreground";
	public static final String SYSTEM_COPY_BOOKS = "veltera.systemcopybooks";
	public static final String SHOW_TOOLTIP_ON_MOUSE_HOVER = "veltera.showtooltipmousehover.enabled";
	public static final String SHOW_HORIZONTAL_RULER = "veltera.showhruler";

	public static final String IS_FOLDING_ENABLED = "veltera.folding.enabled";
	public static final String IS_RECONCILING_ENABLED = "veltera.reconciling.enabled";
	public static final String IS_CONTENT_ASSIST_ENABLED = "veltera.contentassist.enabled"; 
	/**
	 * Holds one "1" per content assist kind, joined by commas in kind order.
	 */
	public static final String CONTENT_ASSIST_ENABLED_KINDS = "veltera.contentassist.enabledkinds";
	public static final String OUTLINE_SORT_ENABLED = "veltera.outlinesort.enabled";
	public static final String SHOW_VARIABLES_AS_HEX = "veltera.variableview.showhex";
	public static final String LAST_LINK_DIRECTORY = "veltera.LinkDirectory";
	
	/**
	 * JAVAC_COMPILER gets a default only when a compiler path is found; the source and target
	 * options always default to "1.8", whatever compiler is found.
	 */
	public static final String JAVAC_COMPILER = "veltera.compiler.javac";
	public static final String JAVAC_COMPILER_OPTIONS = "veltera.compiler.javac.options";
	public static final String JAVAC_SOURCE_COMPILER_OPTION = "veltera.compiler.javac.source.option";
	public static final String JAVAC_TARGET_COMPILER_OPTION = "veltera.compiler.javac.target.option";
	/**
	 * Written as a current value, not a default, and only when a src.zip exists two directories
	 * above the compiler.
	 */
	public static final String JAVA_SOURCE_ARCHIVE = "veltera.contentassist.sourcearchive";

	/**
	 * Background colour keys for each source format and column area; their defaults are set at the
	 * end of initializeDefaultPreferences.
	 */
	public static final String SF_COL_SEQ_NUMBER_ANSI_BKG = "veltera.syntaxcoloring.sequencenumber.ansi.background";
	public static final String SF_COL_SEQ_NUMBER_VARIABLE_BKG = "veltera.syntaxcoloring.sequencenumber.variable.background";
	public static final String SF_COL_SEQ_NUMBER_LONGLINE_BKG = "veltera.syntaxcoloring.sequencenumber.longline.background";
	public static final String SF_COL_IGN_AREA_ANSI_BKG = "veltera.syntaxcoloring.ignoredarea.ansi.background";
	public static final String SF_COL_IGN_AREA_VARIABLE_BKG = "veltera.syntaxcoloring.ignoredarea.variable.background";
	public static final String SF_COL_IGN_AREA_TERMINAL_BKG = "veltera.syntaxcoloring.ignoredarea.terminal.background";
	public static final String SF_COL_IGN_AREA_FREE_BKG = "veltera.syntaxcoloring.ignoredarea.free.background";
	public static final String SF_COL_FREE_AREA_BKG = "veltera.syntaxcoloring.freearea.background";
	public static final String SF_COL_IND_AREA_ANSI_BKG = "veltera.syntaxcoloring.indicatorarea.ansi.background";
	public static final String SF_COL_IND_AREA_TERMINAL_BKG = "veltera.syntaxcoloring.indicatorarea.terminal.background";
	public static final String SF_COL_IND_AREA_VARIABLE_BKG = "veltera.syntaxcoloring.indicatorarea.variable.background";
	public static final String SF_COL_IND_AREA_LONGLINE_BKG = "veltera.syntaxcoloring.indicatorarea.longline.background";
	public static final String SF_COL_IDEN_AREA_ANSI_BKG = "veltera.syntaxcoloring.identificationarea.ansi.background";
	public static final String SF_COL_AREA_A_ANSI_BKG = "veltera.syntaxcoloring.areaa.ansi.background";
	public static final String SF_COL_AREA_A_TERMINAL_BKG = "veltera.syntaxcoloring.areaa.terminal.background";
	public static final String SF_COL_AREA_A_VARIABLE_BKG = "veltera.syntaxcoloring.areaa.variable.background";
	public static final String SF_COL_AREA_A_LONGLINE_BKG = "veltera.syntaxcoloring.areaa.longline.background";
	public static final String SF_COL_AREA_B_ANSI_BKG = "veltera.syntaxcoloring.areab.ansi.background";
	public static final String SF_COL_AREA_B_TERMINAL_BKG = "veltera.syntaxcoloring.areab.terminal.background";
	public static final String SF_COL_AREA_B_VARIABLE_BKG = "veltera.syntaxcoloring.areab.variable.background";
	public static final String SF_COL_AREA_B_LONGLINE_BKG = "veltera.syntaxcoloring.areab.longline.background";
		
	public static final String SYN_COL_COMMENTS_FRG = "veltera.syntaxcoloring.comments.foreground";
	public static final String SYN_COL_KEYWORDS_FRG = "veltera.syntaxcoloring.keywords.foreground";
	public static final String SYN_COL_STRINGS_FRG = "veltera.syntaxcoloring.strings.foreground";
	public static final String SYN_COL_NUMBERS_FRG = "veltera.syntaxcoloring.numbers.foreground";
	public static final String SYN_COL_STATEMENTS_FRG = "veltera.syntaxcoloring.statements.foreground";
	public static final String SYN_COL_LEVEL_NUMBER_FRG = "veltera.syntaxcoloring.levelnumber.foreground";
	public static final String SYN_COL_FIG_CONST_FRG = "veltera.syntaxcoloring.figurativeconst.foreground";
	
	public static final String SYN_COL_DBG_CURR_LINE_BKG = "veltera.syntaxcoloring.debugcurrentline.background";
	public static final String SYN_COL_DBG_CURR_LINE_FRG = "veltera.syntaxcoloring.debugcurrentline.foreground";
	
	public static final String SYNTAX_HIGHLIGHTING_SETTINGS_ENABLED = "veltera.syntaxhighlighting.enabled";
	public static final String SOURCE_FORMAT_SETTINGS_ENABLED = "veltera.sourceformat.enabled";
	public static final String PROMPT_COMPILATION_RESULT = "veltera.promptcompresult";
	public static final String TAB_WIDTH = "veltera.tabwidth";
	public static final String TAB_INSERT_SPACES = "veltera.insertspaces";
	/**
	 * Comma-separated tab stop columns for each source format; terminal and free formats default
	 * to an empty string.
	 */
	public static final String ANSI_TABS = "veltera.tabs.ansi";
	public static final String TERMINAL_TABS = "veltera.tabs.terminal";
	public static final String FREE_TABS = "veltera.tabs.free";
	public static final String VARIABLE_TABS = "veltera.tabs.variable";
	public static final String LONG_LINE_TABS = "veltera.tabs.longline";
	public static final String SHOW_EXP_OPT = "veltera.show.xopt";
	public static final String SWITCH_BACK_IS_PERSP = "veltera.switchback.ispersp";
	/**
	 * Prefix for new-project defaults and, when followed by a mode name, a dot and an option text,
	 * for the build-mode option keys.
	 */
	public static final String NEW_PROJECT_PREFIX = "veltera.newproject.";
	public static final String MAX_HEX_DUMP_LENGTH = "veltera.debug.maxhexdumplength";
	public static final String HEX_DUMP_START_OFFSET = "veltera.debug.hexdumpstartoffset";
	public static final String MAX_ARRAY_LENGTH = "veltera.debug.maxarraylength";
	public static final String START_ARRAY_INDEX = "veltera.debug.startarrayindex";
	public static final String MAX_TEXT_LENGTH = "veltera.debug.maxtextlength";
	public static final String WARNING_WHEN_DEBUG_INFO_NOT_FOUND = "veltera.debug.warndebuginfonotfound";

	public static final String AS_ENABLED = "veltera.appserver.enabled";
	public static final String IDE_SERVER_ENABLED = "veltera.ideserver.enabled";
	public static final String AS_HOSTNAME = "veltera.appserver.hostname";
	public static final String AS_PORT = "veltera.appaserver.portnumber";
	public static final String IDE_SERVER_PORT = "veltera.ideserver.portnumber";
	public static final String FS_ENABLED = "veltera.fileserver.enabled";
	public static final String FS_PORT = "veltera.fileserver.portnumber";
	public static final String HS_BASEDIR = "veltera.httpserver.basedir";
	public static final String HS_ENABLED = "veltera.httpserver.enabled";
	public static final String HS_PORT = "veltera.httpserver.portnumber";
	public static final String AS_REUSE_ADDR = "veltera.appserver.reuseaddr";
	public static final String AS_ENABLE_LOG = "veltera.appserver.log.enabled";
	public static final String AS_LOG_FILE = "veltera.appserver.log.file";
	public static final String AS_WRKDIR = "veltera.appserver.workdir";
	public static final String AS_JVMARGS = "veltera.appserver.jvmargs";
	public static final String AS_CLASSPATH = "veltera.appserver.classpath";
	public static final String AS_ENV = "veltera.appserver.env";
	public static final String AS_ENV_APPEND = "veltera.appserver.env.append";
	public static final String AS_ENV_COUNT = "veltera.appserver.env.count";
	public static final String AS_CONF_FILE = "veltera.appserver.conffile";
	public static final String GIFE_CLASSPATH = "veltera.gife.classpath";
	public static final String GIFE_ENV = "veltera.gife.env";
	public static final String GIFE_ENV_APPEND = "veltera.gife.env.append";
	public static final String GIFE_ENV_COUNT = "veltera.gife.env.count";
	public static final String JDBC2FD_CLASSPATH = "veltera.jdbc2fd.classpath";
	
	public static final String ISMIGRATE_CLASSPATH = "veltera.ismigrate.classpath";
	public static final String ISMIGRATE_ENV = "veltera.ismigrate.env";
	public static final String ISMIGRATE_ENV_APPEND = "veltera.ismigrate.env.append";
	public static final String ISMIGRATE_ENV_COUNT = "veltera.ismigrate.env.count";

	public static final String ISL_CLASSPATH = "veltera.isl.classpath";
	public static final String ISL_ENV = "veltera.isl.env";
	public static final String ISL_ENV_APPEND = "veltera.isl.env.append";
	public static final String ISL_ENV_COUNT = "veltera.isl.env.count";
	
	public static final String COPYGEN_CLASSPATH = "veltera.copygen.classpath";
	public static final String LB_PROP_FILE = "veltera.balancer.propfile";
	public static final String LB_REUSE_ADDR = "veltera.balancer.reuseaddr";
	public static final String LB_JVMARGS = "veltera.balancer.jvmargs";

	public static final String HAND_MOUSE_ICON_ENABLED = "veltera.editor.handmouseicon.enabled";
	public static final String HAND_MOUSE_ICON_DELAY = "veltera.editor.handmouseicon.delay";

	public static final String REMOTECOMPILER_CONF_FILE = "veltera.remotecompiler.conffile";
	
	public static final String SOURCE_DIRECTORY = NEW_PROJECT_PREFIX + "sourcedir";
	public static final String SCREEN_DIRECTORY = NEW_PROJECT_PREFIX + "screendir";
	public static final String RESOURCES_DIRECTORY = NEW_PROJECT_PREFIX + "resourcesdir";
	public static final String FILE_LAYOUT_DIRECTORY = NEW_PROJECT_PREFIX + "fddir";
	public static final String LOGS_DIRECTORY = NEW_PROJECT_PREFIX + "logsdir";
	public static final String ERRS_DIRECTORY = NEW_PROJECT_PREFIX + "errsdir";
	public static final String DATA_DIRECTORY = NEW_PROJECT_PREFIX + "datadir";
	public static final String LIST_DIRECTORY = NEW_PROJECT_PREFIX + "listdir";
	public static final String SCREEN_COPY_DIRECTORY = NEW_PROJECT_PREFIX + "copydir";
	/**
	 * Ends in "_copydir" so it stays a different key from SCREEN_COPY_DIRECTORY, which ends in
	 * "copydir".
	 */
	public static final String COPY_DIRECTORY = NEW_PROJECT_PREFIX + "_copydir";
	public static final String FDSL_COPY_DIRECTORY = NEW_PROJECT_PREFIX + "fdsldir";
	public static final String OUTPUT_DIRECTORY = NEW_PROJECT_PREFIX + "outdir";
	public static final String HTML_DIRECTORY = NEW_PROJECT_PREFIX + "htmlandroiddir";
	public static final String VELTERA_PROPERTIES_FILE = NEW_PROJECT_PREFIX + "ispropsfile";
	public static final String CLASSPATH = NEW_PROJECT_PREFIX + "classpath";
	public static final String RUNTIME_SYSTEM_PROPERTIES = NEW_PROJECT_PREFIX + "runtimesysprops";
	/**
	 * The defaults "Debug" and "Run" match mode names in the DefOptions tables.
	 */
	public static final String CURRENT_MODE = NEW_PROJECT_PREFIX + "currentmode";
	public static final String RUNTIME_CURRENT_MODE = NEW_PROJECT_PREFIX + "rtncurrentmode";

	public static final String LAST_SOURCE_IMPORT_DIRECTORY = "veltera.sourceImportDirectory";
	public static final String SOURCE_IMPORT_EXTENSIONS = "veltera.sourceImportExtensions";

	public static final String PROPERTY_EDIT_MODE = "veltera.propertyEditMode";
	
	public static final String COPY_SOURCE_COLORS_KEY = "veltera.copysource.colors";
	public static final String KEEP_SOURCE_STRUCTURE_KEY = "veltera.build.kss";
	public static final String REFRESH_OPTION_KEY = "veltera.build.projectrefresh";
	public static final String JETTY_PORT_NUMBER = "veltera.jetty.port";
	public static final String COPY_CONTAINS_ERRORS_SEVERITY = "veltera.errwarn.cce";
	public static final String COBOL_GENERATION_MODE = "veltera.cobolgen.mode";
	public static final String COBOL_GENERATION_FORMAT = "veltera.cobolgen.format";
	public static final String REFRESH_SYSTEM_COPY_BOOKS = "veltera.refreshsystemcopybooks";
	
	/**
	 * Per-install java.util.prefs node, set once in the static block; only the four static helpers
	 * at the end of the class use it.
	 */
	private static final Preferences preferences;
	public static final String IMPORT_SETTINGS_KEY = "veltera.preferences.importsettings";
	public static final String EXPORT_SETTINGS_KEY = "veltera.preferences.exportsettings";
	public static final String NUMBER_SAVED_SETTINGS_KEY = "veltera.preferences.numsavedsettings";
	public static final String SAVED_SETTINGS_KEY = "veltera.preferences.savedsettings";
	
	/**
	 * Values for PROPERTY_EDIT_MODE; no value 1 is defined, and the default is
	 * EDIT_MODE_DOUBLE_CLICK.
	 */
	public static final int EDIT_MODE_SINGLE_CLICK = 0;
	public static final int EDIT_MODE_DOUBLE_CLICK = 2;
	
	/**
	 * Three-way answers, used as defaults for SWITCH_BACK_IS_PERSP (YES) and GEN_BEF_COMP_PROPERTY
	 * (PROMPT).
	 */
	public static final int YES = 0;
	public static final int NO = 1;
	public static final int PROMPT = 2;

	/**
	 * Values for IS_RECONCILING_ENABLED, which is stored as an int and defaults to
	 * RECONCILE_ALWAYS.
	 */
	public static final int RECONCILE_ALWAYS 		= 0;
	public static final int RECONCILE_WHEN_OPEN_FILE = 1;
	public static final int RECONCILE_NEVER 		= 2;

    static {
        // Takes the directory that holds the location this class was loaded from; URL.getFile
        // gives the path part of the code source URL, so a jar at /opt/app/plugins/editor.jar
        // yields /opt/app/plugins.
        File pluginHome = new File(VelteraPreferenceInitializer
                .class.getProtectionDomain().getCodeSource().getLocation().getFile()).getParentFile();
        // The node name is that absolute path with separators turned into '/', the java.util.prefs
        // path separator, so each install directory gets its own node. A name starting with '/' is
        // resolved by node() from the user root instead of below the package node.
        preferences = Preferences.userNodeForPackage(VelteraPreferenceInitializer.class).node(pluginHome.getAbsolutePath().replace(File.separatorChar, '/'));
    }

	/**
	 * One build or run mode: its name plus rows of {option, value}, which
	 * initializeDefaultPreferences turns into default keys.
	 */
	private static class DefOptions {
		String mode;
		String[][] options;
		DefOptions(String mode, String[][] options) {
			this.mode = mode;
			this.options = options;
		}
		/**
		 * Builds a mode whose rows are the master's rows followed by its own. arraycopy copies row
		 * references, so both modes share the master's row arrays, and a change to one shared row
		 * would show in both.
		 */
		DefOptions(String mode, DefOptions master, String[][] options) {
			this.mode = mode; 
			this.options = new String[master.options.length + options.length][2];
			System.arraycopy(master.options, 0, this.options, 0, master.options.length);
			System.arraycopy(options, 0, this.options, master.options.length, options.length);
		}
	}
	/**
	 * Release compiler options; flags without an argument carry the same marker value as the
	 * easydb.Generic default. The -sp=, -od=, -lo= and -eo= values repeat the new-project
	 * directory defaults, so changing a directory default does not change these rows.
	 */
	private static final DefOptions releaseOptions = 
			new DefOptions("Release", new String[][]{
				{"-sp=","cpy;screenpgm;fdsl"},
				{"-od=","output"},
				{"-lo=","list"},
				{"-eo=","errs"},
				{"-esme=","100"},
				{"-smat","___veltera.option.true"}
			});
	/**
	 * Debug holds the six Release rows followed by -d and -dx, eight rows in all.
	 */
	private static final DefOptions debugOptions = 
			new DefOptions("Debug", releaseOptions, new String[][]{
				{"-d","___veltera.option.true"},
				{"-dx","___veltera.option.true"}
			});
	/**
	 * Run is not built on Release. Its sysprops value repeats the RUNTIME_SYSTEM_PROPERTIES
	 * default, and its workdir repeats the OUTPUT_DIRECTORY default.
	 */
	private static final DefOptions runOptions = 
			new DefOptions("Run", new String[][]{
			{"veltera.prog.sysprops","-XX:ErrorFile=../logs/java_error%p.log"},
			{"veltera.prog.workdir","output"}
			});
	/**
	 * The order only decides the order of writes; keys never clash across modes because each key
	 * includes the mode name.
	 */
	private static final DefOptions[] defOptions = new DefOptions[]{releaseOptions, debugOptions, runOptions};

	/*
	 * Set default values for preferences
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Receives every default here except lineNumberRuler. setDefault changes only the default,
		// while setValue writes the current value.
		IPreferenceStore preferenceStore = VelteraEditorPlugin.getDefault().getPreferenceStore();
		// May be null; then none of the three overrides apply and online documentation stays
		// enabled.
		String[] cmdArgs = VelteraEditorPlugin.getDefault().getCommandLineArgs();
		String javaCompilerPath = null;
		boolean enableOnlineDocs = true;
		if (cmdArgs != null) {
			// Each match overwrites the previous one, so the last occurrence of a prefix wins, and
			// unrecognised arguments are ignored. Testing "-JavacCompiler=" first is harmless
			// because its '=' keeps it from matching "-JavacCompilerOptions=".
			for (int i = 0; i < cmdArgs.length; i++) {
				if (cmdArgs[i].startsWith("-JavacCompiler=")) {
					// For example, "-JavacCompiler=/opt/jdk/bin/javac" gives "/opt/jdk/bin/javac".
					javaCompilerPath = cmdArgs[i].substring("-JavacCompiler=".length());
				} else if (cmdArgs[i].startsWith("-JavacCompilerOptions=")) {
					// Written with setValue, so each time this runs it replaces the stored value
					// rather than only supplying a default; the same holds for the local
					// documentation location.
					preferenceStore.setValue(JAVAC_COMPILER_OPTIONS, cmdArgs[i].substring("-JavacCompilerOptions=".length()));
				} else if (cmdArgs[i].startsWith("-LocalDocLocation=")) {
					// A local documentation location turns the online-docs default off further
					// down.
					enableOnlineDocs = false;
					preferenceStore.setValue(LOCAL_DOCUMENTATION_LOCATION, cmdArgs[i].substring("-LocalDocLocation=".length()));
				}				
			}
		}
		preferenceStore.setDefault(JAVAC_SOURCE_COMPILER_OPTION, "1.8");
		preferenceStore.setDefault(JAVAC_TARGET_COMPILER_OPTION, "1.8");
		// Detection runs only when no path came from the command line. If it also yields null,
		// neither a compiler default nor a source archive is set.
		if (javaCompilerPath == null) {
			javaCompilerPath = new JavacDetector().getJavaCompilerPath();
		}
		if (javaCompilerPath != null) {
			preferenceStore.setDefault(JAVAC_COMPILER, javaCompilerPath);
			File javacFile = new File(javaCompilerPath);
			if (javacFile.exists()) {
				// Looks two directories above the compiler file, so /opt/jdk/bin/javac gives
				// /opt/jdk/src.zip.
				StringBuffer srcArchivePathBuffer = new StringBuffer().append(javacFile.getParentFile().getParentFile().getAbsolutePath()).append(File.separator).append("src.zip");
				String srcArchivePath = srcArchivePathBuffer.toString();
				if (new File(srcArchivePath).exists()) {
					preferenceStore.setValue(JAVA_SOURCE_ARCHIVE, srcArchivePath);
				}
			}
		}

		int wd2Appl = 0;
		if (PluginUtilities.isWD2Enabled()) {
			wd2Appl = WD2_APPLICATION;
		}
		// Gives 1 when WD2 is off and 3 when it is on.
		int appl = VELTERA_APPLICATION + wd2Appl;
		// The export default is the base application flag alone, even when WD2 is enabled.
		preferenceStore.setDefault(EXPORT_WITHOUT_ASKING, VELTERA_APPLICATION);
		preferenceStore.setDefault(RUN_DEBUG_AS, appl);

		// Both files default to the user's home directory; the same variable is reused for the
		// balancer properties path below.
		String defRemoteCompilerconfFile = System.getProperty("user.home") + 
			File.separator + "remoteCompiler.xml";
		preferenceStore.setDefault(REMOTECOMPILER_CONF_FILE, defRemoteCompilerconfFile);

		defRemoteCompilerconfFile = System.getProperty("user.home") + 
			File.separator + "isbalancer.properties";
		preferenceStore.setDefault(LB_PROP_FILE, defRemoteCompilerconfFile);

		preferenceStore.setDefault(AS_HOSTNAME, "localhost");
		// The application server and the IDE server both default to 10999; the file and HTTP
		// servers use 10997 and 10996.
		preferenceStore.setDefault(AS_PORT, 10999);
		preferenceStore.setDefault(IDE_SERVER_PORT, 10999);
		preferenceStore.setDefault(FS_PORT, 10997);
		preferenceStore.setDefault(HS_PORT, 10996);
		
		// All four env-append flags default to true; no env-count default is set here.
		preferenceStore.setDefault(AS_ENABLED, true);
        preferenceStore.setDefault(AS_ENV_APPEND, true);
		preferenceStore.setDefault(ISL_ENV_APPEND, true);
		preferenceStore.setDefault(GIFE_ENV_APPEND, true);
		preferenceStore.setDefault(ISMIGRATE_ENV_APPEND, true);
		preferenceStore.setDefault(REMEMBER_TIP_OF_THE_DAY_DIALOG_BOUNDS, true);
		preferenceStore.setDefault(SHOW_TIP_OF_THE_DAY, true);
		preferenceStore.setDefault(IS_FOLDING_ENABLED, true);
		preferenceStore.setDefault(IS_RECONCILING_ENABLED, RECONCILE_ALWAYS);
		
		preferenceStore.setDefault(IS_CONTENT_ASSIST_ENABLED, true);
		// Set all kinds enabled
		StringBuffer defKindBuffer = new StringBuffer();
		// With kinds 0 to 5 this builds "1,1,1,1,1,1": one "1" per kind, and a comma after each
		// one except the last.
		for (int i = VARIABLE_CONTENT_ASSIST_KIND; i <= GENERIC_CONTENT_ASSIST_KIND; i++) {
			defKindBuffer.append("1");// ON
			if (i < GENERIC_CONTENT_ASSIST_KIND) {
				defKindBuffer.append(",");
			}
		}
		preferenceStore.setDefault(CONTENT_ASSIST_ENABLED_KINDS, defKindBuffer.toString());
		preferenceStore.setDefault(SHOW_TOOLTIP_ON_MOUSE_HOVER, true);
		preferenceStore.setDefault(PROMPT_COMPILATION_RESULT, true);
		preferenceStore.setDefault(SYNTAX_HIGHLIGHTING_SETTINGS_ENABLED, true);
		preferenceStore.setDefault(SOURCE_FORMAT_SETTINGS_ENABLED, true);
		preferenceStore.setDefault(TAB_WIDTH, 2);
		preferenceStore.setDefault(TAB_INSERT_SPACES, true);
		//Default tab's stops
		preferenceStore.setDefault(ANSI_TABS, "7,8,12,14,16,18,20,22,24,26,28,30,34,38,42,46,50,54,58,62,66,70,73");
		preferenceStore.setDefault(TERMINAL_TABS, "");
		preferenceStore.setDefault(FREE_TABS, "");
		preferenceStore.setDefault(VARIABLE_TABS, "7,8,12");
		preferenceStore.setDefault(LONG_LINE_TABS, "7,8,12");

		preferenceStore.setDefault(SHOW_AREA_DELIMITER_LINES, true);
		// False only when -LocalDocLocation was passed.
		preferenceStore.setDefault(VIEW_ONLINE_DOCUMENTATION, enableOnlineDocs);
		preferenceStore.setDefault(SWITCH_BACK_IS_PERSP, YES);

		// Project folder names; cpy, screenpgm, fdsl, output, list and errs also appear as values
		// in the Release option rows.
		preferenceStore.setDefault(SOURCE_DIRECTORY, "source");
		preferenceStore.setDefault(HTML_DIRECTORY, "html");
		preferenceStore.setDefault(SCREEN_DIRECTORY, "screen");
		preferenceStore.setDefault(RESOURCES_DIRECTORY, "resources");
		preferenceStore.setDefault(FILE_LAYOUT_DIRECTORY, "fd");
		preferenceStore.setDefault(LOGS_DIRECTORY, "logs");
		preferenceStore.setDefault(ERRS_DIRECTORY, "errs");
		preferenceStore.setDefault(LIST_DIRECTORY, "list");
		preferenceStore.setDefault(DATA_DIRECTORY, "data");
		preferenceStore.setDefault(SCREEN_COPY_DIRECTORY, "screenpgm");
		preferenceStore.setDefault(COPY_DIRECTORY, "cpy");
		preferenceStore.setDefault(FDSL_COPY_DIRECTORY, "fdsl");
		preferenceStore.setDefault(OUTPUT_DIRECTORY, "output");
		preferenceStore.setDefault(RUNTIME_SYSTEM_PROPERTIES, "-XX:ErrorFile=../logs/java_error%p.log");
		// Two property lines joined by the delimiter from PluginUtilities.getLineDelimiter().
		preferenceStore.setDefault(VELTERA_PROPERTIES_FILE, "veltera.file.prefix=../data" + PluginUtilities.getLineDelimiter() + "veltera.logfile=../logs/veltera.log");
		String defaultConfig = "Debug";
		preferenceStore.setDefault(CURRENT_MODE, defaultConfig);
		preferenceStore.setDefault(RUNTIME_CURRENT_MODE, "Run");

		// Debug view limits: hex dumps up to 256 from offset 1, arrays up to 25 entries from index
		// 1, and text up to 512. The starting offset and index are 1, not 0.
		preferenceStore.setDefault(MAX_HEX_DUMP_LENGTH, 256);
		preferenceStore.setDefault(HEX_DUMP_START_OFFSET, 1);
		preferenceStore.setDefault(MAX_ARRAY_LENGTH, 25);
		preferenceStore.setDefault(START_ARRAY_INDEX, 1);
		preferenceStore.setDefault(MAX_TEXT_LENGTH, 512);
		String defEasy = "___veltera.option.true";
		// Raw key with no constant; it gets the same flag marker value as the build options.
		preferenceStore.setDefault("easydb.Generic", defEasy);
		
		preferenceStore.setDefault(SYSTEM_COPY_BOOKS, "ALL");
		preferenceStore.setDefault(SOURCE_IMPORT_EXTENSIONS, "cbl,cl2,cob");
		preferenceStore.setDefault(SHOW_HORIZONTAL_RULER,true);
		preferenceStore.setDefault(WARNING_WHEN_DEBUG_INFO_NOT_FOUND, true);

		preferenceStore.setDefault(PROPERTY_EDIT_MODE, EDIT_MODE_DOUBLE_CLICK);
		// Three RGB triples separated by ';', each with comma-separated components.
		preferenceStore.setDefault(COPY_SOURCE_COLORS_KEY, "235,235,235;225,225,225;215,215,215");
		preferenceStore.setDefault(KEEP_SOURCE_STRUCTURE_KEY, true);
		preferenceStore.setDefault(REFRESH_OPTION_KEY, REFRESH_AFTER_COMPILE_AND_BUILD);
		preferenceStore.setDefault(JETTY_PORT_NUMBER,0);
		preferenceStore.setDefault(COPY_CONTAINS_ERRORS_SEVERITY, 0);
		preferenceStore.setDefault(COBOL_GENERATION_MODE, DEFAULT_GENERATION);
		// Reuses the application flag constant, so the stored default is 1.
		preferenceStore.setDefault(COBOL_GENERATION_FORMAT, VELTERA_APPLICATION);
		preferenceStore.setDefault(INSTALLED_VELTERA, "0;" + EMBEDDED_VELTERA);
		preferenceStore.setDefault(REFRESH_SYSTEM_COPY_BOOKS, true);
		// PROMPT is 2, the third of the YES/NO/PROMPT answers.
		preferenceStore.setDefault(GEN_BEF_COMP_PROPERTY, PROMPT);
		preferenceStore.setDefault(GEN_LINKED_COPIES, true);
		preferenceStore.setDefault(ASK_GEN_LINKED_PROGRAM, true); 

		preferenceStore.setDefault(HAND_MOUSE_ICON_ENABLED, true); //enabled
		preferenceStore.setDefault(HAND_MOUSE_ICON_DELAY, 500); //ms

		// This is the editors plugin's store, outside this plugin's own store.
		IPreferenceStore prefStore = EditorsUI.getPreferenceStore();
		prefStore.setDefault("lineNumberRuler", true);

		// Default options of each build mode
		for (DefOptions defOptionSet : defOptions) {
			for (String[] option : defOptionSet.options) {
				// The key is the prefix, the mode and the option text. For example,
				// "veltera.newproject.Release.-od=" gets "output". Debug repeats the Release rows
				// under its own mode name.
				preferenceStore.setDefault(NEW_PROJECT_PREFIX + defOptionSet.mode + '.' + option[0], option[1]);
			}
		}
		
		// Default color
		PreferenceConverter.setDefault(preferenceStore, AREA_DELIMITER_LINES_COLOR, new RGB(176, 180, 185));
		// The sequence-number backgrounds share one pale yellow across formats; the indicator and
		// ignored areas below default to white.
		PreferenceConverter.setDefault(preferenceStore, SF_COL_SEQ_NUMBER_ANSI_BKG, new RGB(255, 255, 213));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_SEQ_NUMBER_VARIABLE_BKG, new RGB(255, 255, 213));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_SEQ_NUMBER_LONGLINE_BKG, new RGB(255, 255, 213));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IND_AREA_ANSI_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IND_AREA_TERMINAL_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IND_AREA_LONGLINE_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IND_AREA_VARIABLE_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IDEN_AREA_ANSI_BKG, new RGB(239, 239, 239));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IGN_AREA_ANSI_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IGN_AREA_VARIABLE_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IGN_AREA_TERMINAL_BKG, new RGB(255, 255, 255));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_IGN_AREA_FREE_BKG, new RGB(255, 255, 255));
		// Area A and area B have different default colours, and the free-format area reuses the
		// area B colour.
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_A_ANSI_BKG, new RGB(192, 213, 214));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_A_TERMINAL_BKG, new RGB(192, 213, 214));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_A_VARIABLE_BKG, new RGB(192, 213, 214));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_A_LONGLINE_BKG, new RGB(192, 213, 214));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_B_ANSI_BKG, new RGB(210, 223, 211));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_B_TERMINAL_BKG, new RGB(210, 223, 211));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_B_VARIABLE_BKG, new RGB(210, 223, 211));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_AREA_B_LONGLINE_BKG, new RGB(210, 223, 211));
		PreferenceConverter.setDefault(preferenceStore, SF_COL_FREE_AREA_BKG, new RGB(210, 223, 211));
		// Each token kind gets its own foreground colour; no two of these seven are the same.
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_COMMENTS_FRG, new RGB(128, 128, 0));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_KEYWORDS_FRG, new RGB(0, 0, 255));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_STRINGS_FRG, new RGB(0, 128, 0));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_NUMBERS_FRG, new RGB(204, 0, 0));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_STATEMENTS_FRG, new RGB(255, 0, 153));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_LEVEL_NUMBER_FRG, new RGB(204, 0, 204));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_FIG_CONST_FRG, new RGB(204, 102, 0));
		// The debugger's current line defaults to black text on yellow.
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_DBG_CURR_LINE_BKG, new RGB(255, 255, 0));
		PreferenceConverter.setDefault(preferenceStore, SYN_COL_DBG_CURR_LINE_FRG, new RGB(0, 0, 0));
	}	

	/**
	 * Reads from the per-install node, not the IPreferenceStore; getInt returns defaultValue when
	 * the key is missing or its stored text is not an int.
	 */
	public static int getValueFromPreferences(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	/**
	 * Returns defaultValue when the key is missing from the per-install node.
	 */
	public static String getValueFromPreferences(String key, String defaultValue) {
		return preferences.get(key, defaultValue);
	}

	/**
	 * Stores the int as decimal text, which getInt parses back. No flush is called here, so
	 * java.util.prefs may write to its backing store later.
	 */
	public static void setValueToPreferences(String key, int value) {
		preferences.putInt(key, value);
	}
	
	/**
	 * java.util.prefs put rejects a null key or value, as well as keys longer than 80 characters
	 * and values longer than 8192.
	 */
	public static void setValueToPreferences(String key, String value) {
		preferences.put(key, value);
	}

}
