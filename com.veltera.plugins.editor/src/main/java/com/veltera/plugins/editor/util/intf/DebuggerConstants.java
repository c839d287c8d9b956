/*
 * Holds the codes a debugger client and the program being debugged share: command numbers, command
 * return codes, event and start-response codes, information message codes, command words, option
 * switches, debug-information bit flags, variable type codes and display limits. All members are
 * static, and the numeric groups reuse values (SUCCESS and SET_BREAKPOINT_COMMAND are both 0, FAIL
 * and I_MON_CHANGE are both 1), so a number only means something within the group it was sent as.
 * The one method, isGroupItem, reads the variable type codes to tell container items from leaf
 * items.
 */
package com.veltera.plugins.editor.util.intf;

public abstract class DebuggerConstants {
	/**
	 * Being private, this constructor cannot be called by any other class, so even though the
	 * class is abstract no outside subclass can be written; callers reach everything statically.
	 */
	private DebuggerConstants(){
		// cannot be instantiated.
	}
	
	// Return codes.
	//
	public static final int CMD_ERROR = -2;
	/**
	 * Both values are negative, so neither can be mistaken for any command number, which all lie
	 * in 0 to 30.
	 */
	public static final int CMD_NULL = -1; 
	
	// Debugger Commands.
	//
	public static final int SET_BREAKPOINT_COMMAND = 0;
	/**
	 * Command numbers run from 0 to 30 with no gaps, so a value in that range always maps to
	 * exactly one command here.
	 */
	public static final int CONTINUE_COMMAND = 1;
	public static final int RUN_COMMAND = 2;
	public static final int STEP_INTO_COMMAND = 3;
	public static final int STEP_OVER_COMMAND = 4; 
	public static final int DISPLAY_COMMAND = 5;
	public static final int LET_COMMAND = 6;
	public static final int SHOW_LINE_COMMAND = 7;
	public static final int LIST_COMMAND = 8;
	public static final int CLEAR_BREAKPOINT_COMMAND = 9;
	public static final int STEP_OUT_PARAGRAPH_COMMAND = 10;
	public static final int STEP_OUT_PROGRAM_COMMAND = 11;
	public static final int STEP_TO_COMMAND = 12;
	public static final int SET_MONITOR_COMMAND = 13; 
	public static final int CLEAR_MONITOR_COMMAND = 14; 
	public static final int STACK_INFO_COMMAND = 15; 
	public static final int THREAD_COMMAND = 16;
	public static final int TRACE_ON_COMMAND = 17;
	public static final int TRACE_OFF_COMMAND = 18;
	public static final int SET_PROGRAM_BREAKPOINT_COMMAND = 19;
	public static final int HELP_COMMAND = 20;
	public static final int QUIT_COMMAND = 21;
	public static final int LOAD_COMMAND = 22;
	public static final int SAVE_COMMAND = 23;
	public static final int GC_COMMAND = 24;
	public static final int MEMORY_COMMAND = 25;
	public static final int ENV_COMMAND = 26;
	public static final int EXIT_COMMAND = 27;
	public static final int SUSPEND_COMMAND = 28;	
	public static final int JUMP_COMMAND = 29;
	public static final int GET_INFO_COMMAND = 30;
	
	// Command return codes.
	//
	public static final int SUCCESS = 0;	
	/**
	 * Return codes run from 0 to 40 except that no code has the value 12. Because they share
	 * values with the command numbers, a reply must be read as a return code, not as a command.
	 */
	public static final int FAIL = 1;
	public static final int NO_VERB_ON_LINE = 2;	
	public static final int NO_SUCH_PARAGRAPH = 3;  
	public static final int NO_SUCH_FILE = 4;
	public static final int SYNTAX_ERROR = 5;
	public static final int SUBSCRIPT_EXPECTED = 6;
	public static final int UNKNOWN_VARIABLE = 7;
	public static final int AMBIGUOUS_IDENTIFIER = 8;
	public static final int NOT_STARTED = 9;
	public static final int ALREADY_STARTED = 10;
	public static final int MONITOR_NOT_FOUND = 11;
	public static final int VARIABLE_IS_LEVEL78 = 13;
	public static final int INVALID_HANDLE = 14;
	public static final int NOT_COBOL_VAR = 15;
	public static final int TRACING_ALREADY_STARTED = 16;
	public static final int TRACING_NOT_STARTED = 17;
	public static final int FILE_NOT_FOUND = 18;
	public static final int THREAD_NOT_FOUND = 19;
	public static final int COBOL_VAR_REQUIRED = 20;
	public static final int NUMERIC_VAR_REQUIRED = 21;
	public static final int PROPERTY_REQUIRED = 22; 
	public static final int NO_SUCH_PROGRAM = 23;
	public static final int BOOLEAN_VALUE_REQUIRED = 24;
	public static final int INDEX_OUT_OF_BOUNDS = 25;
	public static final int INTERNAL_ERROR = 26;
	public static final int UNKNOWN_ENV_VARIABLE = 27;
	public static final int PARAGRAPH_BREAKPOINT_NOT_FOUND = 28;
	public static final int LINE_BREAKPOINT_NOT_FOUND = 29;
	public static final int ENV_MONITOR_NOT_FOUND = 30;
	public static final int VARIABLE_NOT_LINKED = 31;
	public static final int HEX_VALUE_REQUIRED = 32;
	public static final int UNKNOWN_COMMAND = 33;
	public static final int AMBIGUOUS_COMMAND = 34;
	public static final int EVALUATION_ERROR = 35;
	public static final int JUMP_UNSUPPORTED = 36;
	public static final int JUMP_TO_DECL = 37;
	public static final int JUMP_TO_NOT_DECL = 38;
	public static final int UNSUPPORTED_FEATURE = 39;
	public static final int NO_SUCH_METHOD = 40;
	
	// Debugger event codes.
	//
	public static final int BREAKPOINT_HIT = 101;
	/**
	 * Event codes begin at 101 and start responses at 201, so neither range overlaps the return
	 * codes 0 to 40.
	 */
	public static final int MONITOR_CHANGE = 102;
	public static final int PROGRAM_FINISHED = 103;
	public static final int JAVA_EXCEPTION_CAUGHT = 104;
	public static final int CONNECTION_CLOSED = 105;
	public static final int CONNECTION_REFUSED = 106;
	
	// Start responses.
	//
	public static final int CANNOT_LOAD_PROGRAM = 201;
	public static final int NOT_VELTERA_PROGRAM = 202;
	public static final int DEBUGGING_INFORMATION_NOT_FOUND = 203;
	
	// Information messages codes.
	
	public static final int I_MON_CHANGE = 1;
	/**
	 * Message codes 1 to 21 reuse values from the return codes; W_DBG_INFO_NOT_FOUND is the only
	 * one carrying a W_ prefix instead of I_.
	 */
	public static final int I_HIT_PAR_BP = 2;
	public static final int I_HIT_LINE_BP = 3;
	public static final int I_GC_DONE = 4;
	public static final int W_DBG_INFO_NOT_FOUND = 5;
	public static final int I_B0_SET = 6;
	public static final int I_LINE_BP_SET = 7;
	public static final int I_PAR_BP_SET = 8;
	public static final int I_PAR_BP_CLEAR = 9;
	public static final int I_ALL_BP_CLEAR = 10;
	public static final int I_ENV_MON_CLEAR = 11;
	public static final int I_MON_ADD = 12;
	public static final int I_MON_CLEAR = 13;
	public static final int I_ALL_MON_CLEAR = 14;
	public static final int I_TREE_BUILT = 15;
	public static final int I_START_TRACING = 16;
	public static final int I_STOP_TRACING = 17;
	public static final int I_LINE_BP_CLEAR = 18;
	public static final int I_ENV_MON_ADD = 19;
	public static final int I_JUMP_INSIDE_BLOCK = 20;
	public static final int I_M0_SET = 21;
	
	// Debugger command identifiers.
	//
	public static final String CLEAR_BREAKPOINT_COMMAND_STRING_ID = "clear"; //$NON-NLS-1$
	/**
	 * These words do not match the integer commands one for one:
	 * METHOD_BREAKPOINT_COMMAND_STRING_ID has no integer counterpart, and many integer commands
	 * such as RUN_COMMAND or LIST_COMMAND have no word here. The trailing NON-NLS markers tell
	 * Eclipse string externalization tooling to leave these literals untranslated.
	 */
	public static final String CLEAR_MONITOR_COMMAND_STRING_ID = "unmonitor"; //$NON-NLS-1$
	public static final String CONTINUE_COMMAND_STRING_ID = "continue"; //$NON-NLS-1$
	public static final String DISPLAY_COMMAND_STRING_ID = "display"; //$NON-NLS-1$
	public static final String JUMP_COMMAND_STRING_ID = "jump"; //$NON-NLS-1$
	public static final String LET_COMMAND_STRING_ID = "let"; //$NON-NLS-1$
	public static final String PROGRAM_BREAKPOINT_COMMAND_STRING_ID = "b0"; //$NON-NLS-1$
	public static final String METHOD_BREAKPOINT_COMMAND_STRING_ID = "m0"; //$NON-NLS-1$
	public static final String QUIT_COMMAND_STRING_ID = "quit"; //$NON-NLS-1$
	public static final String SET_BREAKPOINT_COMMAND_STRING_ID = "break";//$NON-NLS-1$
	public static final String SET_MONITOR_COMMAND_STRING_ID = "monitor";//$NON-NLS-1$
	public static final String STEP_INTO_COMMAND_STRING_ID = "step";//$NON-NLS-1$ 
	public static final String STEP_OUT_PARAGRAPH_COMMAND_STRING_ID = "outpar"; //$NON-NLS-1$
	public static final String STEP_OUT_PROGRAM_STRING_ID = "outprog";//$NON-NLS-1$
	public static final String STEP_OVER_COMMAND_STRING_ID = "next"; //$NON-NLS-1$
	public static final String STEP_TO_COMMAND_STRING_ID = "to"; //$NON-NLS-1$
	public static final String THREAD_COMMAND_STRING_ID = "thread";//$NON-NLS-1$
	
	// Options and keywords.
	//
	public static final String ALWAYS_KEYWORD = "always";  //$NON-NLS-1$
	/**
	 * Switches carry a leading hyphen while keywords such as ALWAYS_KEYWORD and WHEN_KEYWORD do
	 * not. PROP_KEYWORD and SHORT_PROP_KEYWORD are two spellings kept side by side.
	 */
	public static final String LIST_OPTION = "-l"; //$NON-NLS-1$
	public static final String DISABLE_OPTION = "-d"; //$NON-NLS-1$
	public static final String ENABLE_OPTION = "-e"; //$NON-NLS-1$
	public static final String HEX_OPTION = "-x"; //$NON-NLS-1$
	public static final String ENV_OPTION = "-env"; //$NON-NLS-1$
	public static final String PROP_KEYWORD = "property"; //$NON-NLS-1$
	public static final String SHORT_PROP_KEYWORD = "prop"; //$NON-NLS-1$
	public static final String ALL_OPTION = "-a"; //$NON-NLS-1$
	public static final String TREE_OPTION = "-tree"; //$NON-NLS-1$
	public static final String CLASS_OPTION = "-c"; //$NON-NLS-1$
	public static final String WHEN_KEYWORD = "when"; //$NON-NLS-1$
	public static final String FILE_INDEX_OPTION = "-fi"; //$NON-NLS-1$
	public static final String CLASSVERSION_OPTION = "-classversion"; //$NON-NLS-1$
	public static final String SET_OPTION = "-set"; //$NON-NLS-1$
	public static final String GET_OPTION = "-get"; //$NON-NLS-1$
	public static final String FILELIST_OPTION = "-f"; //$NON-NLS-1$
	public static final String OUTPAR_OPTION = "-outpar"; //$NON-NLS-1$
	public static final String OUTPROG_OPTION = "-outprog"; //$NON-NLS-1$
	
	// Types of debug information.
	//
	public static final int NO_INFO = 0;
	/**
	 * Each flag is a distinct power of two, so several can be joined with bitwise OR and each
	 * tested with AND. No flag uses 0x100; LISTING_INFO jumps from 0x80 to 0x200.
	 */
	public static final int FILENAMES_INFO = 0x00000001;
	public static final int LINES_INFO = 0x00000002;
	public static final int PARAGRAPH_INFO = 0x00000004;
	public static final int COPYFILES_INFO = 0x00000008;
	public static final int SOURCEFILE_INFO = 0x00000010;
	public static final int COPYPATH_INFO = 0x00000020;
	public static final int TIMESTAMP_INFO = 0x00000040;
	public static final int COMPILER_OPTIONS_INFO = 0x00000080;
	public static final int LISTING_INFO = 0x00000200;
	/**
	 * Worked value: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x40 | 0x80 = 0xDF, which is 223.
	 * COPYPATH_INFO (0x20) and LISTING_INFO (0x200) are left out, so (DEFAULT_INFO & LINES_INFO)
	 * != 0 holds while (DEFAULT_INFO & COPYPATH_INFO) == 0.
	 */
	public final static int DEFAULT_INFO = FILENAMES_INFO | LINES_INFO | 
		PARAGRAPH_INFO | COPYFILES_INFO | SOURCEFILE_INFO | TIMESTAMP_INFO | COMPILER_OPTIONS_INFO; 
	
	// Variable types.
	//
	public static final int GROUP_TYPE = 1;
	/**
	 * Variable type codes run from 1 to 15 and none is 0, so a zero type matches none of them and
	 * isGroupItem returns false for it.
	 */
	public static final int OBJECT_REFERENCE_TYPE  = 2;
	public static final int ALPHANUMERIC_TYPE  = 3;
	public static final int DECIMAL_STORAGE_TYPE = 4;
	public static final int PACKED_DECIMAL_STORAGE_TYPE = 5;
	public static final int ASCII_STORAGE_TYPE = 6;
	public static final int BINARY_TYPE = 7;
	public static final int NUMERIC_EDITED_TYPE = 8;
	public static final int WORKING_STORAGE_TYPE = 9;
	public static final int LINKAGE_TYPE = 10;
	public static final int FILE_TYPE = 11;
	public static final int _88_LEVEL_TYPE = 12;
	public static final int FILE_DESCRIPTOR_TYPE = 13;
	public static final int CONST_TYPE = 14;
	public static final int GRAPHICAL_TYPE = 15;
	
	// Other constants
	//
	public static final String SEPARATOR = "$"; //$NON-NLS-1$
	/**
	 * The three limits are plain ints with no behavior attached in this class; their sizes are
	 * 1024, 2048 and 100.
	 */
	public static final int MAX_HEX_DUMP_LENGTH_VALUE = 1024; 
	public static final int MAX_TEXT_LENGTH_VALUE = 2048;
	public static final int MAX_ARRAY_LENGTH_VALUE = 100;
	/**
	 * The angle brackets keep these three display strings apart from ordinary text; being String
	 * constants, they should be matched with equals rather than ==.
	 */
	public static final String NULL_VALUE = "<null>"; //$NON-NLS-1$
	public static final String NON_NUMERIC_VALUE = "<non-numeric>"; //$NON-NLS-1$
	public static final String ERROR_VALUE = "<error>"; //$NON-NLS-1$
	
	// this method returns true iff type passed as input belongs to set of group type items.
	//
	public static boolean isGroupItem(int type){
		// The four grouped cases fall through to a single return true: GROUP_TYPE (1),
		// WORKING_STORAGE_TYPE (9), LINKAGE_TYPE (10) and FILE_TYPE (11). With no default branch,
		// every other int, including negative or unknown values, leaves the switch and reaches
		// return false. For example, isGroupItem(10) returns true, while isGroupItem(13),
		// FILE_DESCRIPTOR_TYPE, and isGroupItem(12), _88_LEVEL_TYPE, both return false.
		switch (type) {
			case GROUP_TYPE:
			case WORKING_STORAGE_TYPE:
			case LINKAGE_TYPE:
			case FILE_TYPE:
				return true;
		}
		return false;
	}
}
