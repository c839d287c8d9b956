/*
 * Resolves token numbers and word lists from a compiler token class loaded through a
 * caller-supplied class loader, and keeps fixed tables of block-closing words. The constructor
 * reads each public static int field by name through reflection into a same-named final field. It
 * then splits the token class's parallel description and statement-flag arrays into statement and
 * keyword sets, and copies a second class's word array into a set. getInstance is the only way to
 * build an instance and turns any failure into null, so callers must check its result. The static
 * tables and getLevelNumber need no instance and no loader.
 */
package com.veltera.plugins.editor.util.intf;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Once built, an instance holds only final fields and unmodifiable sets, so its contents cannot
 * change after getInstance returns.
 */
public class CompilerTokens {
	/**
	 * Maps each closing word to the verb whose scope it ends; keys are upper case with hyphens and
	 * nothing here normalizes a lookup, so callers must pass the same form.
	 */
	public static final Map<String, String> endTokens;
	/**
	 * Each of its eight words is also a value in endTokens; the other twenty-two distinct verbs
	 * that have an END- form are not in it.
	 */
	public static final Set<String> openTokens;
	/**
	 * Holds every tokDesc entry flagged true in the loaded isStat array, plus "::" and ":>";
	 * membership is an exact string match, which is why isStatement upper-cases first.
	 */
	public final Set<String> statements;
	/**
	 * Holds every tokDesc entry whose isStat flag is false; an entry with a true flag goes only
	 * into statements, so the two sets share a string only if tokDesc repeats it with both flags.
	 */
	public final Set<String> keywords;
	public final Set<String> guiwords;

	/**
	 * These codes are compile-time constants, unlike the instance token fields below, so they can
	 * serve as switch case labels; they run from 10000 upward, and EXEC_SQL jumps to 10100.
	 */
	public static final int COBOLWORD = 10000;
	public static final int STR_LITERAL = 10001;
	public static final int INT_LITERAL = 10002;
	public static final int COMP_DIRECTIVE = 10003;
	public static final int PSEUDO_TEXT = 10004;
	public static final int COMMENT = 10005;
	public static final int DOT = 10006;
	public static final int NUM = 10007;
	public static final int MINUS = 10008;
	public static final int USERNAME = 10009;
	public static final int COPYMARKER = 10010;
	public static final int _GE_ = 10011;
	public static final int _LE_ = 10012;
	public static final int _NE_ = 10013;
	public static final int NT_STR_LITERAL = 10014;
	public static final int UNKNOWN_TOKEN = 10015;
	public static final int SEPARATOR = 10016;
	public static final int FLT_LITERAL = 10017;
	public static final int INLINE_INVOKE = 10018;
	public static final int COMMA_SEP = 10019;
	public static final int EXTRA_INFO = 10020;
	public static final int NEW_LINE = 10021;
	public static final int EXP_LITERAL = 10022;
	public static final int PIC_DEF = 10023;
	public static final int NC_STR_LITERAL = 10024;
	public static final int GENERIC_KEYWORD = 10025;
	public static final int EXEC_SQL = 10100;

	/**
	 * Copied from the same-named public static fields of the loaded token class; a field that is
	 * missing or not of type int stays 0, so several of these can hold 0 at once and cannot then
	 * be told apart by value.
	 */
	public final int ACCESS;
	public final int ALTERNATE;
	public final int ARE;
	public final int AREA;
	public final int AREAS;
	public final int AS;
	public final int ASSIGN;
	public final int AT;
	public final int AUTOMATIC;
	public final int BINARY;
	public final int BLOCK;
	public final int BOTTOM;
	public final int CHARACTER;
	public final int CHARACTERS;
	public final int CLASS;
	public final int CLASS_ID;
	public final int COLLATING;
	public final int COMPRESSION;
	public final int CONTAINS;
	public final int CONTROL;
	public final int DATA;
	public final int DELIMITER;
	public final int DEPENDING;
	public final int DISC;
	public final int DISK;
	public final int DIVISION;
	public final int DUPLICATES;
	public final int DYNAMIC;
	public final int ENCRYPTION;
	public final int EXCLUSIVE;
	public final int EXTERNAL;
	public final int FD;
	public final int FILE;
	public final int FILE_ID;
	public final int FOOTING;
	public final int FROM;
	public final int GLOBAL;
	public final int HIGH_VALUE;
	public final int HIGH_VALUES;
	public final int ID;
	public final int IN;
	public final int INDEXED;
	public final int INPUT;
	public final int INPUT_OUTPUT;
	public final int IS;
	public final int KEY;
	public final int LABEL;
	public final int LINAGE;
	public final int LINE;
	public final int LINES;
	public final int LOCK;
	public final int LOW_VALUE;
	public final int LOW_VALUES;
	public final int MANUAL;
	public final int MASS_UPDATE;
	public final int MODE;
	public final int MULTIPLE;
	public final int NO;
	public final int NOT;
	public final int NULL;
	public final int NULLS;
	public final int OF;
	public final int OMITTED;
	public final int ON;
	public final int OPTIONAL;
	public final int ORGANIZATION;
	public final int OUTPUT;
	public final int PADDING;
	public final int PRINT;
	public final int PRINTER;
	public final int PRINTER_1;
	public final int QUOTE;
	public final int QUOTES;
	public final int PROCEDURE;
	public final int RANDOM;
	public final int RECORD;
	public final int RECORDING;
	public final int RECORDS;
	public final int RELATIVE;
	public final int REPORT;
	public final int REPORTS;
	public final int RESERVE;
	public final int ROLLBACK;
	public final int SD;
	public final int SELECT;
	public final int SEQUENCE;
	public final int SEQUENTIAL;
	public final int SIZE;
	public final int SPACE;
	public final int SPACES;
	public final int STANDARD;
	public final int STANDARD_1;
	public final int STATUS;
	public final int TO;
	public final int TOP;
	public final int VALUE;
	public final int VARYING;
	public final int WITH;
	public final int ZERO;
	public final int ZEROES;
	public final int ZEROS;

	static {
		// Filled in a local map and wrapped once, so the public field is read-only and the wrapper
		// is the only reference kept.
		Map<String, String> endTokenMap = new HashMap<String, String>();
		endTokenMap.put("END-ACCEPT", "ACCEPT");
		endTokenMap.put("END-ADD", "ADD");
		endTokenMap.put("END-CALL", "CALL");
		endTokenMap.put("END-CHAIN", "CHAIN");
		endTokenMap.put("END-COMPUTE", "COMPUTE");
		endTokenMap.put("END-DELETE", "DELETE");
		endTokenMap.put("END-DISPLAY", "DISPLAY");
		endTokenMap.put("END-DIVIDE", "DIVIDE");
		endTokenMap.put("END-EVALUATE", "EVALUATE");
		endTokenMap.put("END-EXEC", "EXEC");
		endTokenMap.put("END-IF", "IF");
		// ELSE is the one key without the END- prefix; it maps to IF just as END-IF does.
		endTokenMap.put("ELSE", "IF");
		endTokenMap.put("END-INVOKE", "INVOKE");
		endTokenMap.put("END-MODIFY", "MODIFY");
		endTokenMap.put("END-MOVE", "MOVE");
		endTokenMap.put("END-MULTIPLY", "MULTIPLY");
		endTokenMap.put("END-PERFORM", "PERFORM");
		endTokenMap.put("END-READ", "READ");
		endTokenMap.put("END-RECEIVE", "RECEIVE");
		endTokenMap.put("END-RETURN", "RETURN");
		endTokenMap.put("END-REWRITE", "REWRITE");
		endTokenMap.put("END-SEARCH", "SEARCH");
		endTokenMap.put("END-START", "START");
		endTokenMap.put("END-STRING", "STRING");
		endTokenMap.put("END-SUBTRACT", "SUBTRACT");
		endTokenMap.put("END-SYNCHRONIZED", "SYNCHRONIZED");
		endTokenMap.put("END-TRY", "TRY");
		endTokenMap.put("END-UNSTRING", "UNSTRING");
		endTokenMap.put("END-WAIT", "WAIT");
		endTokenMap.put("END-WRITE", "WRITE");
		endTokenMap.put("END-XML", "XML");
		endTokens = Collections.unmodifiableMap(endTokenMap);

		Set<String> openTokenSet = new HashSet<String>();
		openTokenSet.add("EVALUATE");
		openTokenSet.add("EXEC");
		openTokenSet.add("IF");
		openTokenSet.add("PERFORM");
		openTokenSet.add("SEARCH");
		openTokenSet.add("START");
		openTokenSet.add("SYNCHRONIZED");
		openTokenSet.add("TRY");
		openTokens = Collections.unmodifiableSet(openTokenSet);
	}

	/**
	 * Throws if either class cannot be found or if any step after the int field reads fails; the
	 * int field reads themselves never throw.
	 */
	private CompilerTokens(ClassLoader classLoader) throws Exception {
		// Passing true runs the class's static initializer, so its static fields are set before
		// they are read, and the class is resolved through the given loader.
		Class<?> cobolTokenCls = Class.forName("com.veltera.compiler.CobolToken", true, classLoader);
		ACCESS = getFieldIntValue(cobolTokenCls, "ACCESS");
		ALTERNATE = getFieldIntValue(cobolTokenCls, "ALTERNATE");
		ARE = getFieldIntValue(cobolTokenCls, "ARE");
		AREA = getFieldIntValue(cobolTokenCls, "AREA");
		AREAS = getFieldIntValue(cobolTokenCls, "AREAS");
		AS = getFieldIntValue(cobolTokenCls, "AS");
		ASSIGN = getFieldIntValue(cobolTokenCls, "ASSIGN");
		AT = getFieldIntValue(cobolTokenCls, "AT");
		AUTOMATIC = getFieldIntValue(cobolTokenCls, "AUTOMATIC");
		BINARY = getFieldIntValue(cobolTokenCls, "BINARY");
		BLOCK = getFieldIntValue(cobolTokenCls, "BLOCK");
		BOTTOM = getFieldIntValue(cobolTokenCls, "BOTTOM");
		CHARACTER = getFieldIntValue(cobolTokenCls, "CHARACTER");
		CHARACTERS = getFieldIntValue(cobolTokenCls, "CHARACTERS");
		CLASS = getFieldIntValue(cobolTokenCls, "CLASS");
		CLASS_ID = getFieldIntValue(cobolTokenCls, "CLASS_ID");
		COLLATING = getFieldIntValue(cobolTokenCls, "COLLATING");
		COMPRESSION = getFieldIntValue(cobolTokenCls, "COMPRESSION");
		CONTAINS = getFieldIntValue(cobolTokenCls, "CONTAINS");
		CONTROL = getFieldIntValue(cobolTokenCls, "CONTROL");
		DATA = getFieldIntValue(cobolTokenCls, "DATA");
		DELIMITER = getFieldIntValue(cobolTokenCls, "DELIMITER");
		DEPENDING = getFieldIntValue(cobolTokenCls, "DEPENDING");
		DISC = getFieldIntValue(cobolTokenCls, "DISC");
		DISK = getFieldIntValue(cobolTokenCls, "DISK");
		DIVISION = getFieldIntValue(cobolTokenCls, "DIVISION");
		DUPLICATES = getFieldIntValue(cobolTokenCls, "DUPLICATES");
		DYNAMIC = getFieldIntValue(cobolTokenCls, "DYNAMIC");
		ENCRYPTION = getFieldIntValue(cobolTokenCls, "ENCRYPTION");
		EXCLUSIVE = getFieldIntValue(cobolTokenCls, "EXCLUSIVE");
		EXTERNAL = getFieldIntValue(cobolTokenCls, "EXTERNAL");
		FD = getFieldIntValue(cobolTokenCls, "FD");
		FILE = getFieldIntValue(cobolTokenCls, "FILE");
		FILE_ID = getFieldIntValue(cobolTokenCls, "FILE_ID");
		FOOTING = getFieldIntValue(cobolTokenCls, "FOOTING");
		FROM = getFieldIntValue(cobolTokenCls, "FROM");
		GLOBAL = getFieldIntValue(cobolTokenCls, "GLOBAL");
		HIGH_VALUE = getFieldIntValue(cobolTokenCls, "HIGH_VALUE");
		HIGH_VALUES = getFieldIntValue(cobolTokenCls, "HIGH_VALUES");
		ID = getFieldIntValue(cobolTokenCls, "ID");
		IN = getFieldIntValue(cobolTokenCls, "IN");
		INDEXED = getFieldIntValue(cobolTokenCls, "INDEXED");
		INPUT = getFieldIntValue(cobolTokenCls, "INPUT");
		INPUT_OUTPUT = getFieldIntValue(cobolTokenCls, "INPUT_OUTPUT");
		IS = getFieldIntValue(cobolTokenCls, "IS");
		KEY = getFieldIntValue(cobolTokenCls, "KEY");
		LABEL = getFieldIntValue(cobolTokenCls, "LABEL");
		LINAGE = getFieldIntValue(cobolTokenCls, "LINAGE");
		LINE = getFieldIntValue(cobolTokenCls, "LINE");
		LINES = getFieldIntValue(cobolTokenCls, "LINES");
		LOCK = getFieldIntValue(cobolTokenCls, "LOCK");
		LOW_VALUE = getFieldIntValue(cobolTokenCls, "LOW_VALUE");
		LOW_VALUES = getFieldIntValue(cobolTokenCls, "LOW_VALUES");
		MANUAL = getFieldIntValue(cobolTokenCls, "MANUAL");
		MASS_UPDATE = getFieldIntValue(cobolTokenCls, "MASS_UPDATE");
		MODE = getFieldIntValue(cobolTokenCls, "MODE");
		MULTIPLE = getFieldIntValue(cobolTokenCls, "MULTIPLE");
		NO = getFieldIntValue(cobolTokenCls, "NO");
		NOT = getFieldIntValue(cobolTokenCls, "NOT");
		NULL = getFieldIntValue(cobolTokenCls, "NULL");
		NULLS = getFieldIntValue(cobolTokenCls, "NULLS");
		OF = getFieldIntValue(cobolTokenCls, "OF");
		OMITTED = getFieldIntValue(cobolTokenCls, "OMITTED");
		ON = getFieldIntValue(cobolTokenCls, "ON");
		OPTIONAL = getFieldIntValue(cobolTokenCls, "OPTIONAL");
		ORGANIZATION = getFieldIntValue(cobolTokenCls, "ORGANIZATION");
		OUTPUT = getFieldIntValue(cobolTokenCls, "OUTPUT");
		PADDING = getFieldIntValue(cobolTokenCls, "PADDING");
		PRINT = getFieldIntValue(cobolTokenCls, "PRINT");
		PRINTER = getFieldIntValue(cobolTokenCls, "PRINTER");
		PRINTER_1 = getFieldIntValue(cobolTokenCls, "PRINTER_1");
		PROCEDURE = getFieldIntValue(cobolTokenCls, "PROCEDURE");
		QUOTE = getFieldIntValue(cobolTokenCls, "QUOTE");
		QUOTES = getFieldIntValue(cobolTokenCls, "QUOTES");
		RANDOM = getFieldIntValue(cobolTokenCls, "RANDOM");
		RECORD = getFieldIntValue(cobolTokenCls, "RECORD");
		RECORDING = getFieldIntValue(cobolTokenCls, "RECORDING");
		RECORDS = getFieldIntValue(cobolTokenCls, "RECORDS");
		RELATIVE = getFieldIntValue(cobolTokenCls, "RELATIVE");
		REPORT = getFieldIntValue(cobolTokenCls, "REPORT");
		REPORTS = getFieldIntValue(cobolTokenCls, "REPORTS");
		RESERVE = getFieldIntValue(cobolTokenCls, "RESERVE");
		ROLLBACK = getFieldIntValue(cobolTokenCls, "ROLLBACK");
		SD = getFieldIntValue(cobolTokenCls, "SD");
		SELECT = getFieldIntValue(cobolTokenCls, "SELECT");
		SEQUENCE = getFieldIntValue(cobolTokenCls, "SEQUENCE");
		SEQUENTIAL = getFieldIntValue(cobolTokenCls, "SEQUENTIAL");
		SIZE = getFieldIntValue(cobolTokenCls, "SIZE");
		SPACE = getFieldIntValue(cobolTokenCls, "SPACE");
		SPACES = getFieldIntValue(cobolTokenCls, "SPACES");
		STANDARD = getFieldIntValue(cobolTokenCls, "STANDARD");
		STANDARD_1 = getFieldIntValue(cobolTokenCls, "STANDARD_1");
		STATUS = getFieldIntValue(cobolTokenCls, "STATUS");
		TO = getFieldIntValue(cobolTokenCls, "TO");
		TOP = getFieldIntValue(cobolTokenCls, "TOP");
		VALUE = getFieldIntValue(cobolTokenCls, "VALUE");
		VARYING = getFieldIntValue(cobolTokenCls, "VARYING");
		WITH = getFieldIntValue(cobolTokenCls, "WITH");
		ZERO = getFieldIntValue(cobolTokenCls, "ZERO");
		ZEROES = getFieldIntValue(cobolTokenCls, "ZEROES");
		ZEROS = getFieldIntValue(cobolTokenCls, "ZEROS");

		// A missing or non-public guiWords field yields null here, and the loop below then throws
		// NullPointerException, which getInstance turns into a null result.
		String[] gwords = (String[]) getFieldValue(Class.forName("com.veltera.compiler.GuiWords", true, classLoader), "guiWords");
		Set<String> guiwordsSet = new HashSet<>();
		// Duplicate words in the array collapse to one set entry.
		for (String word: gwords) {
			guiwordsSet.add(word);
		}
		guiwords = Collections.unmodifiableSet(guiwordsSet);

		Set<String> stmts = new HashSet<>();
		Set<String> words = new HashSet<>();
		// tokDesc and isStat are read as parallel arrays: isStat[i] says whether tokDesc[i] is a
		// statement word.
		String[] tokDesc = (String[]) getFieldValue(cobolTokenCls, "tokDesc");
		boolean[] isStat = (boolean[]) getFieldValue(cobolTokenCls, "isStat");
		// The loop runs over tokDesc's length, so isStat must be at least as long or an index
		// exception aborts construction.
		for (int i = 0; i < tokDesc.length; i++) {
			if (isStat[i]) {
				stmts.add(tokDesc[i]);
				continue;
			}
			words.add(tokDesc[i]);
		}
		// Added whatever the loaded arrays hold, so these two strings count as statements even if
		// tokDesc lacks them; they are never added to keywords.
		stmts.add("::");
		stmts.add(":>");
		statements = Collections.unmodifiableSet(stmts);
		keywords = Collections.unmodifiableSet(words);
	}

	/**
	 * Builds a new instance on every call, with no caching.
	 */
	public static CompilerTokens getInstance(ClassLoader classLoader) {
		CompilerTokens tokens = null;
		try {
			tokens = new CompilerTokens(classLoader);
		} catch (Exception e) {
			// Any failure, including a missing class or a null array, is printed here and the
			// method returns null instead of throwing.
			e.printStackTrace();
		}
		return tokens;
	}

	/**
	 * Returns 0 in place of any failure: a missing field gives null from getFieldValue and the
	 * unboxing cast throws NullPointerException, a field of another type throws
	 * ClassCastException, and both are swallowed.
	 */
	private static int getFieldIntValue(Class<?> cls, String fieldName) {
		int retval = 0;
		try {
			retval = (Integer) getFieldValue(cls, fieldName);
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * getField sees only public fields, inherited ones included, and get with a null receiver
	 * throws for an instance field; every such failure is swallowed and null returned.
	 */
	private static Object getFieldValue(Class<?> cls, String fieldName) {
		Object retval = null;
		try {
			Field fld = cls.getField(fieldName);
			retval = fld.get(null);
		} catch (Exception e) {
		}
		return retval;
	}

	/**
	 * Returns the number for a valid data level, 1 to 49 or one of 66, 77, 78, 88, and 0 for
	 * anything else. For example "05" gives 5 and "88" gives 88, while "50" and "-1" give 0, and
	 * "FD", " 05" or null give 0 because parseInt throws NumberFormatException.
	 */
	public static int getLevelNumber(String s) {
		int num = 0;
		try {
			num = Integer.parseInt(s);
			// Only values outside 1 to 49 reach the special-number check; 0 itself lands here and
			// stays 0.
			if (num <1 || num > 49) {
				// 66, 77, 78, 88
				if (num != 66 && num != 77 && num!= 78 && num != 88) {
					num = 0;
				}
			}
		}
		catch (NumberFormatException nfe) {
		}
		return num;
	}

	/**
	 * Case-insensitive check against the compiler's statement list plus the two extra entries. The
	 * argument is upper-cased with the root locale before the lookup. A null argument throws.
	 */
	public boolean isStatement(String s) {
		return statements.contains(s.toUpperCase(Locale.ROOT));
	}

}
