package com.veltera.plugins.editor.util.intf;

/**
 * Commons public contants used to build the remoteCompiler tag.
 */
public interface RemoteCompilerConstants {

	/**
	 * The name of the tag for all the environment variables used in the
	 * pre-processors, wrapped in the "remoteCompiler" tag.
	 */
	public static final String ENVIRONMENT_TAG = "environment";

	/**
	 * The name of the tag for the command line option to be passed to a
	 * pre-processor, wrapped in the "remoteCompiler" tag.
	 */
	public static final String OPTION_TAG = "option";

	/**
	 * The name of the tag for all the command line options to be passed to a
	 * pre-processor, wrapped in the "remoteCompiler" tag.
	 */
	public static final String OPTIONLIST_TAG = "optionList";

	/**
	 * The name of the tag for all the pre-processors to be invoked.
	 */
	public static final String PREPROCESSOR_TAG = "preProcessor";

	/**
	 * The name of the tag for the remote compilation configuration, wrapped in
	 * the "project.preferences" file.
	 */
	public static final String REMOTECOMPILER_TAG = "remoteCompiler";

	/**
	 * The name of the tag for an environment variable to be passed to a
	 * pre-processor.
	 */
	public static final String VARIABLE_TAG = "variable";

	/**
	 * The name of the "append" attribute for the variable tag.
	 */
	public static final String APPEND_ATTR = "append";

	/**
	 * The name of the "name" attribute for both the variable and the option
	 * tags.
	 */
	public static final String NAME_ATTR = "name";

	/**
	 * The name of the "value" attribute for both the variable and the option
	 * tags.
	 */
	public static final String VALUE_ATTR = "value";

	/**
	 * The name of the attribute used to specify the pre-processor to be used.
	 */
	public static final String EXECUTABLE_ATTR = "executable";

	/**
	 * The name of the attribute used to specify the host-name (or IP-address)
	 * for the remote preprocessor daemon.
	 */
	public static final String HOSTNAME_ATTR = "hostName";

	/**
	 * The name of the attribute used to specify the port address where the
	 * remote preprocessor daemon is running.
	 */
	public static final String PORTNUMBER_ATTR = "portNumber";

	/**
	 * The name of the attribute used to specify the folder deploying the remote
	 * pre-processor daemon.
	 */
	public static final String DEPLOYMENTFOLDER_ATTR = "deploymentFolder";

	/**
	 * The name of the attribute used to specify the folder where the output and
	 * list files should be written.
	 */
	public static final String OUTPUTFOLDER_ATTR = "outputFolder";

	/**
	 * The name of the attribute used to specify the output file extension of a
	 * pre-processor.
	 */
	public static final String OUTPUTFILEEXT_ATTR = "outputFileExt";

	/**
	 * The name of the attribute used to specify the list file extension of a
	 * pre-processor.
	 */
	public static final String LISTFILEEXT_ATTR = "listFileExt";

	/**
	 * The name of the attribute used to specify the error file extension of a
	 * pre-processor.
	 */
	public static final String ERRORFILEEXT_ATTR = "errorFileExt";

	/**
	 * The name of the attribute used to specify whether to clean the output
	 * folder when the compilation ends.
	 */
	public static final String CLEANWHENEXIT_ATTR = "cleanOutputFolderWhenExit";

	/**
	 * The name of the attribute used to specify to act on if the execution goes
	 * well or not
	 */
	public static final String IF_ATTR = "if";

	/**
	 * The path and name of the file to compile to be used as a argument value
	 * in the variable substitution mechanism
	 */
	public static final String INPUTFILE_KEY = "${inputfile}";

	/**
	 * The path and name of the output file to be used as a argument value in
	 * the variable substitution mechanism
	 */
	public static final String OUTPUTFILE_KEY = "${outputfile}";

	/**
	 * The path and name of the list file to be used as a argument value in the
	 * variable substitution mechanism
	 */
	public static final String LISTFILE_KEY = "${listfile}";

	/**
	 * The path and name of the error file to be used as a argument value in the
	 * variable substitution mechanism
	 */
	public static final String ERRORFILE_KEY = "${errorfile}";

	/**
	 * The default name for the folder containing the source files.
	 */
	public static final String SOURCE_FOLDER = "src";

	/**
	 * The default name for the folder containing the listing files.
	 */
	public static final String LISTING_FOLDER = "lst";

	/**
	 * The default name for the folder containing the error files.
	 */
	public static final String ERROR_FOLDER = "err";

	/**
	 * The default name for the folder containing the class files.
	 */
	public static final String CLASS_FOLDER = "cls";

	/**
	 * The default name for the folder containing the translated files.
	 */
	public static final String TRANSLATED_FOLDER = "trs";

	/**
	 * The name of the tag used to invoke a pre-processor to produce the listing
	 * file resulting from a compilation consisting of a "preProcessor" tag.
	 */
	public static final String IF_LISTING = "listing";

	/**
	 * The name of the tag used to invoke a pre-processor to produce the error
	 * file resulting from a compilation consisting of a "preProcessor" tag.
	 */
	public static final String IF_ERROR = "error";

	/**
	 * The value used in the veltera commands to invoke all the available
	 * pre-processors
	 */
	public static final String USE_ALL_PREPROCESSORS = "ALL";

	/**
	 * The value used in the veltera commands to prevent the use of any
	 * pre-processor
	 */
	public static final String DO_NOT_USE_PREPROCESSORS = "NONE";

}
