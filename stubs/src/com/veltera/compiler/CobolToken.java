/* Stand-in for the vendor's compiler class CobolToken (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import java.util.HashMap;
import java.util.Map;

/**
 * The reserved words. A reserved word's token number is FIRST plus its index in tokDesc; FIRST
 * is chosen so that PROCEDURE is 645, the number the editor's indentation action looks for.
 */
public class CobolToken {

	static final int FIRST = 323;

	/**
	 * The reserved words, in alphabetical order.
	 */
	public static final String[] tokDesc = {
		"ACCEPT", "ACCESS", "ACTIVE-CLASS", "ADD", "ADDRESS", "ADVANCING", "AFTER", "ALIGNED",
		"ALL", "ALLOCATE", "ALPHABET", "ALPHABETIC", "ALPHABETIC-LOWER", "ALPHABETIC-UPPER",
		"ALPHANUMERIC", "ALPHANUMERIC-EDITED", "ALSO", "ALTER", "ALTERNATE", "AND", "ANY",
		"ANYCASE", "ARE", "AREA", "AREAS", "AS", "ASCENDING", "ASSIGN", "AT", "AUTHOR",
		"AUTOMATIC", "B-AND", "B-NOT", "B-OR", "B-XOR", "BASED", "BEFORE", "BINARY", "BINARY-CHAR",
		"BINARY-DOUBLE", "BINARY-LONG", "BINARY-SHORT", "BIT", "BLANK", "BLOCK", "BOOLEAN",
		"BOTTOM", "BY", "CALL", "CANCEL", "CD", "CF", "CH", "CHAIN", "CHARACTER", "CHARACTERS",
		"CLASS", "CLASS-ID", "CLOCK-UNITS", "CLOSE", "CODE", "CODE-SET", "COL", "COLLATING",
		"COLS", "COLUMN", "COLUMNS", "COMMA", "COMMIT", "COMMON", "COMMUNICATION", "COMP",
		"COMP-1", "COMP-2", "COMP-3", "COMP-4", "COMP-5", "COMPRESSION", "COMPUTATIONAL",
		"COMPUTATIONAL-1", "COMPUTATIONAL-2", "COMPUTATIONAL-3", "COMPUTATIONAL-4",
		"COMPUTATIONAL-5", "COMPUTE", "CONFIGURATION", "CONSTANT", "CONTAINS", "CONTENT",
		"CONTINUE", "CONTROL", "CONTROLS", "CONVERTING", "COPY", "CORR", "CORRESPONDING", "COUNT",
		"CRT", "CURRENCY", "CURSOR", "DATA", "DATA-POINTER", "DATE", "DATE-COMPILED",
		"DATE-WRITTEN", "DAY", "DAY-OF-WEEK", "DE", "DEBUGGING", "DECIMAL-POINT", "DECLARATIVES",
		"DEFAULT", "DELETE", "DELIMITED", "DELIMITER", "DEPENDING", "DESCENDING", "DESTINATION",
		"DETAIL", "DISABLE", "DISC", "DISK", "DISPLAY", "DIVIDE", "DIVISION", "DOWN", "DUPLICATES",
		"DYNAMIC", "EC", "EGI", "ELSE", "EMI", "ENABLE", "ENCRYPTION", "END", "END-ACCEPT",
		"END-ADD", "END-CALL", "END-CHAIN", "END-COMPUTE", "END-DELETE", "END-DISPLAY",
		"END-DIVIDE", "END-EVALUATE", "END-EXEC", "END-IF", "END-INVOKE", "END-MODIFY", "END-MOVE",
		"END-MULTIPLY", "END-OF-PAGE", "END-PERFORM", "END-READ", "END-RECEIVE", "END-RETURN",
		"END-REWRITE", "END-SEARCH", "END-START", "END-STRING", "END-SUBTRACT", "END-SYNCHRONIZED",
		"END-TRY", "END-UNSTRING", "END-WAIT", "END-WRITE", "END-XML", "ENTER", "ENTRY",
		"ENVIRONMENT", "EO", "EOP", "EQUAL", "ERROR", "ESI", "EVALUATE", "EXCEPTION",
		"EXCEPTION-OBJECT", "EXCLUSIVE", "EXEC", "EXIT", "EXTEND", "EXTERNAL", "FACTORY", "FALSE",
		"FD", "FILE", "FILE-CONTROL", "FILE-ID", "FILLER", "FINAL", "FIRST", "FLOAT-EXTENDED",
		"FLOAT-LONG", "FLOAT-SHORT", "FOOTING", "FOR", "FORMAT", "FREE", "FROM", "FUNCTION",
		"FUNCTION-ID", "GENERATE", "GET", "GIVING", "GLOBAL", "GO", "GOBACK", "GREATER", "GROUP",
		"GROUP-USAGE", "HANDLE", "HEADING", "HIGH-VALUE", "HIGH-VALUES", "I-O", "I-O-CONTROL",
		"ID", "IDENTIFICATION", "IF", "IN", "INDEX", "INDEXED", "INDICATE", "INHERITS", "INITIAL",
		"INITIALIZE", "INITIATE", "INPUT", "INPUT-OUTPUT", "INSPECT", "INSTALLATION", "INTERFACE",
		"INTERFACE-ID", "INTO", "INVALID", "INVOKE", "IS", "JUST", "JUSTIFIED", "KEY", "LABEL",
		"LAST", "LEADING", "LEFT", "LENGTH", "LESS", "LIMIT", "LIMITS", "LINAGE", "LINAGE-COUNTER",
		"LINE", "LINE-COUNTER", "LINES", "LINKAGE", "LOCAL-STORAGE", "LOCALE", "LOCK", "LOW-VALUE",
		"LOW-VALUES", "MANUAL", "MASS-UPDATE", "MEMORY", "MERGE", "MESSAGE", "METHOD", "METHOD-ID",
		"MINUS", "MODE", "MODIFY", "MODULES", "MOVE", "MULTIPLE", "MULTIPLY", "NATIONAL",
		"NATIONAL-EDITED", "NATIVE", "NEGATIVE", "NESTED", "NEXT", "NO", "NOT", "NULL", "NULLS",
		"NUMBER", "NUMERIC", "NUMERIC-EDITED", "OBJECT", "OBJECT-COMPUTER", "OBJECT-REFERENCE",
		"OCCURS", "OF", "OFF", "OMITTED", "ON", "OPEN", "OPTIONAL", "OPTIONS", "OR", "ORDER",
		"ORGANIZATION", "OTHER", "OUTPUT", "OVERFLOW", "OVERRIDE", "PACKED-DECIMAL", "PADDING",
		"PAGE", "PAGE-COUNTER", "PERFORM", "PF", "PH", "PIC", "PICTURE", "PLUS", "POINTER",
		"POSITION", "POSITIVE", "PRESENT", "PRINT", "PRINTER", "PRINTER-1", "PRINTING",
		"PROCEDURE", "PROCEDURE-POINTER", "PROCEDURES", "PROCEED", "PROGRAM", "PROGRAM-ID",
		"PROGRAM-POINTER", "PROPERTY", "PROTOTYPE", "PURGE", "QUEUE", "QUOTE", "QUOTES", "RAISE",
		"RAISING", "RANDOM", "RD", "READ", "RECEIVE", "RECORD", "RECORDING", "RECORDS",
		"RECURSIVE", "REDEFINES", "REEL", "REFERENCE", "REFERENCES", "RELATIVE", "RELEASE",
		"REMAINDER", "REMARKS", "REMOVAL", "RENAMES", "REPLACE", "REPLACING", "REPORT",
		"REPORTING", "REPORTS", "REPOSITORY", "RERUN", "RESERVE", "RESET", "RESUME", "RETRY",
		"RETURN", "RETURNING", "REVERSED", "REWIND", "REWRITE", "RF", "RH", "RIGHT", "ROLLBACK",
		"ROUNDED", "RUN", "SAME", "SCREEN", "SD", "SEARCH", "SECTION", "SECURITY", "SEGMENT",
		"SEGMENT-LIMIT", "SELECT", "SELF", "SEND", "SENTENCE", "SEPARATE", "SEQUENCE",
		"SEQUENTIAL", "SET", "SHARING", "SIGN", "SIZE", "SORT", "SORT-MERGE", "SOURCE",
		"SOURCE-COMPUTER", "SOURCES", "SPACE", "SPACES", "SPECIAL-NAMES", "STANDARD", "STANDARD-1",
		"STANDARD-2", "START", "STATUS", "STOP", "STRING", "SUB-QUEUE-1", "SUB-QUEUE-2",
		"SUB-QUEUE-3", "SUBTRACT", "SUM", "SUPER", "SUPPRESS", "SYMBOLIC", "SYNC", "SYNCHRONIZED",
		"SYSTEM-DEFAULT", "TABLE", "TALLYING", "TAPE", "TERMINAL", "TERMINATE", "TEST", "TEXT",
		"THAN", "THEN", "THREAD", "THREAD-LOCAL", "THREAD-LOCAL-STORAGE", "THROUGH", "THRU",
		"TIME", "TIMES", "TO", "TOP", "TRAILING", "TRUE", "TRY", "TYPE", "TYPEDEF", "UNIT",
		"UNIVERSAL", "UNLOCK", "UNSTRING", "UNTIL", "UP", "UPON", "USAGE", "USE", "USER-DEFAULT",
		"USING", "VALID", "VALIDATE", "VALUE", "VALUES", "VARYING", "WAIT", "WHEN", "WITH",
		"WORDS", "WORKING-STORAGE", "WRITE", "XML", "ZERO", "ZEROES", "ZEROS"
	};

	/**
	 * True at the index of each word that begins a statement.
	 */
	public static final boolean[] isStat = new boolean[tokDesc.length];

	private static final String[] STATEMENTS = {
		"ACCEPT", "ADD", "ALLOCATE", "ALTER", "CALL", "CANCEL", "CHAIN", "CLOSE", "COMMIT",
		"COMPUTE", "CONTINUE", "DELETE", "DISABLE", "DISPLAY", "DIVIDE", "ENABLE", "ENTER",
		"ENTRY", "EVALUATE", "EXEC", "EXIT", "FREE", "GENERATE", "GO", "GOBACK", "IF",
		"INITIALIZE", "INITIATE", "INSPECT", "INVOKE", "MERGE", "MODIFY", "MOVE", "MULTIPLY",
		"OPEN", "PERFORM", "PURGE", "RAISE", "READ", "RECEIVE", "RELEASE", "RESUME", "RETURN",
		"REWRITE", "ROLLBACK", "SEARCH", "SEND", "SET", "SORT", "START", "STOP", "STRING",
		"SUBTRACT", "SUPPRESS", "SYNCHRONIZED", "TERMINATE", "TRY", "UNLOCK", "UNSTRING", "USE",
		"VALIDATE", "WAIT", "WRITE", "XML"
	};

	public static final int ACCESS = 324;
	public static final int ALTERNATE = 341;
	public static final int ARE = 345;
	public static final int AREA = 346;
	public static final int AREAS = 347;
	public static final int AS = 348;
	public static final int ASSIGN = 350;
	public static final int AT = 351;
	public static final int AUTOMATIC = 353;
	public static final int BINARY = 360;
	public static final int BLOCK = 367;
	public static final int BOTTOM = 369;
	public static final int CHARACTER = 377;
	public static final int CHARACTERS = 378;
	public static final int CLASS = 379;
	public static final int CLASS_ID = 380;
	public static final int COLLATING = 386;
	public static final int COMPRESSION = 400;
	public static final int CONTAINS = 410;
	public static final int CONTROL = 413;
	public static final int DATA = 423;
	public static final int DELIMITER = 437;
	public static final int DEPENDING = 438;
	public static final int DISC = 443;
	public static final int DISK = 444;
	public static final int DIVISION = 447;
	public static final int DUPLICATES = 449;
	public static final int DYNAMIC = 450;
	public static final int ENCRYPTION = 456;
	public static final int EXCLUSIVE = 500;
	public static final int EXTERNAL = 504;
	public static final int FD = 507;
	public static final int FILE = 508;
	public static final int FILE_ID = 510;
	public static final int FOOTING = 517;
	public static final int FROM = 521;
	public static final int GLOBAL = 527;
	public static final int HIGH_VALUE = 535;
	public static final int HIGH_VALUES = 536;
	public static final int ID = 539;
	public static final int IN = 542;
	public static final int INDEXED = 544;
	public static final int INPUT = 550;
	public static final int INPUT_OUTPUT = 551;
	public static final int IS = 559;
	public static final int KEY = 562;
	public static final int LABEL = 563;
	public static final int LINAGE = 571;
	public static final int LINE = 573;
	public static final int LINES = 575;
	public static final int LOCK = 579;
	public static final int LOW_VALUE = 580;
	public static final int LOW_VALUES = 581;
	public static final int MANUAL = 582;
	public static final int MASS_UPDATE = 583;
	public static final int MODE = 590;
	public static final int MULTIPLE = 594;
	public static final int NO = 602;
	public static final int NOT = 603;
	public static final int NULL = 604;
	public static final int NULLS = 605;
	public static final int OF = 613;
	public static final int OMITTED = 615;
	public static final int ON = 616;
	public static final int OPTIONAL = 618;
	public static final int ORGANIZATION = 622;
	public static final int OUTPUT = 624;
	public static final int PADDING = 628;
	public static final int PRINT = 641;
	public static final int PRINTER = 642;
	public static final int PRINTER_1 = 643;
	public static final int PROCEDURE = 645;
	public static final int QUOTE = 656;
	public static final int QUOTES = 657;
	public static final int RANDOM = 660;
	public static final int RECORD = 664;
	public static final int RECORDING = 665;
	public static final int RECORDS = 666;
	public static final int RELATIVE = 672;
	public static final int REPORT = 680;
	public static final int REPORTS = 682;
	public static final int RESERVE = 685;
	public static final int ROLLBACK = 697;
	public static final int SD = 702;
	public static final int SELECT = 708;
	public static final int SEQUENCE = 713;
	public static final int SEQUENTIAL = 714;
	public static final int SIZE = 718;
	public static final int SPACE = 724;
	public static final int SPACES = 725;
	public static final int STANDARD = 727;
	public static final int STANDARD_1 = 728;
	public static final int STATUS = 731;
	public static final int TO = 761;
	public static final int TOP = 762;
	public static final int VALUE = 781;
	public static final int VARYING = 783;
	public static final int WITH = 786;
	public static final int ZERO = 791;
	public static final int ZEROES = 792;
	public static final int ZEROS = 793;

	private static final Map<String, Integer> numbers = new HashMap<>();

	static {
		for (int i = 0; i < tokDesc.length; i++) {
			numbers.put(tokDesc[i], FIRST + i);
		}
		for (String s : STATEMENTS) {
			isStat[numbers.get(s) - FIRST] = true;
		}
	}

	/**
	 * The token number of an upper-case reserved word, or -1 for any other word.
	 */
	static int getToknum(String word) {
		Integer n = numbers.get(word);
		return n != null ? n : -1;
	}

	static boolean isReserved(int toknum) {
		return toknum >= FIRST && toknum < FIRST + tokDesc.length;
	}
}
