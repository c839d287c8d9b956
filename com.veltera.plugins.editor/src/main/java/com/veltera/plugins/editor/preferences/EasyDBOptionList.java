/*
 * Static catalog of EasyDB command-line options, each mapped to a description and to flags telling
 * whether it takes a value, a numeric value, or names a folder. A static initializer fills one
 * sorted map per category and then merges them all into allOptions, which every lookup method
 * reads. Category getters return the sorted names of one map. The isX methods classify a database
 * option by comparing it with its constants, and OptionGroup links options of which at most one
 * may be chosen.
 */
package com.veltera.plugins.editor.preferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class stores all EasyDB options list.
 * 
 * For database options, uses the corresponding easydb directory.
 */
public class EasyDBOptionList {

	public static final String EASYDB_PREFIX = "easydb.";

	// database options
	public static final String D2 = "-d2", D4 = "-d4", DI = "-di", DM = "-dm", DMLD = "-dmld", DMLU = "-dmlu",
			DO = "-do", DP = "-dp", DPLD = "-dpld", DPLU = "-dplu", DS = "-ds";
	// generic and folder options
	public static final String CA = "-ca", CC = "-cc", CE = "-ce", CP = "-cp", DEFCHAR = "-defCHAR", ESST = "-esst",
			H = "-h", I = "-i", JCD = "-jcd", JDC = "-jdc", MAXCHARLEN = "-maxCHARlen", MO = "-mo", N = "-n",
			NN = "-nn", NO = "-no", PDO = "-pdo", OD = "-od", SL = "-sl", T = "-t", UA = "-ua";
	/**
	 * V is not put into any map, so isFolder, hasValue and hasNumericValue return false for it,
	 * and getDescription returns null.
	 */
	public static final String V = "-v";
	// oracle options
	public static final String OH = "-Oh", OHO = "-Oho", OII = "-Oii", OIT = "-Oit", ONI = "-Oni", ONT = "-Ont",
			OPI = "-Opi", OPT = "-Opt", OTI = "-Oti", OTT = "-Ott", OW = "-Ow";
	public static final String OWFL = "-Owfl";

	// postgre and mysql options
	public static final String PI = "-Pi", DMOID = "-dmoid", MH = "-mh";
	// sql server options
	public static final String SC = "-Sc", SCO = "-Sco", SDT = "-Sdt";
	// informix options
	public static final String ID = "-Id";

	/**
	 * Not a key in any map; getDatabaseFolderName handles it separately.
	 */
	public static final String GENERIC = "Generic";

	/**
	 * TreeMap keys sort in case-sensitive String order, so uppercase flags come first. For example
	 * "-Oh" precedes "-ca", because 'O' (79) is less than 'c' (99).
	 */
	private static final Map<String, EasyDBOption> databaseOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> folderOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> genericOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> oracleOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> sqlServerOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> mySqlOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> postgreOptions = new TreeMap<String, EasyDBOption>();
	private static final Map<String, EasyDBOption> informixOptions = new TreeMap<String, EasyDBOption>();
	/**
	 * Union of all category maps, filled last in the static block. A key present in two maps would
	 * keep the entry from the later putAll.
	 */
	private static final Map<String, EasyDBOption> allOptions = new TreeMap<String, EasyDBOption>();

	static {

		// The two-argument constructor leaves all flags false and sets only the folder name.
		databaseOptions.put(D2, new EasyDBOption("DB2", "db2"));
		databaseOptions.put(D4, new EasyDBOption("DB2/AS400", "db2_as400"));
		databaseOptions.put(DI, new EasyDBOption("Informix version", "informix"));
		databaseOptions.put(DM, new EasyDBOption("MySQL (InnoDB Engine)", "mysql"));
		databaseOptions.put(DMLD, new EasyDBOption("MySQL DB (InnoDB Engine) version with LIMIT", "mysql_w_limit"));
		databaseOptions.put(DMLU,
				new EasyDBOption("MySQL DB(InnoDB Engine) version with LIMIT used only on UNIQUE index",
						"mysql_w_limit_u"));
		databaseOptions.put(DO, new EasyDBOption("ORACLE", "oracle"));
		databaseOptions.put(DP, new EasyDBOption("PostgreSql", "postgresql"));
		databaseOptions.put(DPLD, new EasyDBOption("PostgreSql with LIMIT", "postgresql_w_limit"));
		databaseOptions.put(DPLU, new EasyDBOption("PostgreSql with LIMIT used only on UNIQUE index",
				"postgresql_w_limit_u"));
		databaseOptions.put(DS, new EasyDBOption("SQLServer", "sqlserver"));

		// The only folder option: it takes a text value and is flagged as a folder.
		folderOptions.put(OD, new EasyDBOption("output folder for subroutines", true, false, true));

		genericOptions.put(CA, new EasyDBOption(
				"Acu4GL Compatibility (supports A4GL-WHERE-CONSTRAINT and implies -defCHAR)", false, false, false));
		genericOptions.put(CP, new EasyDBOption("allows to use -cp compiler option", false, false, false));
		genericOptions.put(CC, new EasyDBOption("support for COMMIT_COUNT setting", false, false, false));
		genericOptions.put(CE, new EasyDBOption("EXECUTE instead CURSOR EQUAL (only Oracle)", false, false, false));
		genericOptions.put(DEFCHAR,
				new EasyDBOption("default for PIC X is CHAR (use $EFD VAR-LENGTH for VARCHAR)", false, false, false));
		genericOptions.put(ESST, new EasyDBOption("enable start on specific table", false, false, false));
		genericOptions.put(H,
				new EasyDBOption("use HIGH-VALUE as max numeric value in numeric key fields", false, false, false));
		genericOptions.put(I, new EasyDBOption("isam positioning on at end", false, false, false));
		// hasValue true with hasNumericValue false means a free-text argument, here a routine
		// name.
		genericOptions.put(JCD, new EasyDBOption("name of the routine Julian date COBOL DB", true, false, false));
		genericOptions.put(JDC, new EasyDBOption("name of the routine Julian date DB COBOL", true, false, false));
		// Takes a numeric value, e.g. a length compared against n in PIC X(n).
		genericOptions.put(MAXCHARLEN,
				new EasyDBOption("uses CHAR database type for PIC X(n) where n <= len", true, true, false));
		genericOptions.put(MO, new EasyDBOption("old Multirecord call managment", false, false, false));
		genericOptions.put(N, new EasyDBOption("test not numeric", false, false, false));
		genericOptions.put(NN, new EasyDBOption("generate NOT NULL clause for every column", false, false, false));
		genericOptions.put(NO, new EasyDBOption("name filled with zeroes on index part (OCCURS fields)", false, false, false));
		genericOptions.put(PDO, new EasyDBOption("use on duplicate keys the primary key's order (PREVIOUS)", false, false, false));
		genericOptions.put(SL, new EasyDBOption("feature for START WITH LENGTH", false, false, false));
		genericOptions.put(T, new EasyDBOption("allow trace for not numeric", false, false, false));
		genericOptions.put(UA, new EasyDBOption("UNLOCK ALL statements", false, false, false));

		// The same group instance is shared by both hint options, which tells the UI they exclude
		// each other.
		OptionGroup group = new OptionGroup();
		EasyDBOption option = new EasyDBOption(
				"generate hints that force the query optimizer to use the proper index", false, false, false);
		oracleOptions.put(OH, option);
		group.addOption(OH, option);
		// only one between -Oh and -Oho can be taken (none of them is required)
		option = new EasyDBOption(
				"generate hints that force the query optimizer to use the proper index", false, false, false);
		oracleOptions.put(OHO, option);
		group.addOption(OHO, option);
		// The Oracle storage options all take numeric values. The tablespace options that follow
		// take text.
		oracleOptions.put(OII, new EasyDBOption("storage  initial value for index", true, true, false));
		oracleOptions.put(OIT, new EasyDBOption("storage initial value for table", true, true, false));
		oracleOptions.put(ONI, new EasyDBOption("storage next value for index", true, true, false));
		oracleOptions.put(ONT, new EasyDBOption("storage next value for table", true, true, false));
		oracleOptions.put(OPI, new EasyDBOption("storage pctincrease value for index", true, true, false));
		oracleOptions.put(OPT, new EasyDBOption("storage pctincrease value for table", true, true, false));
		oracleOptions.put(OTI, new EasyDBOption("tablespace index name", true, false, false));
		oracleOptions.put(OTT, new EasyDBOption("tablespace name", true, false, false));
		oracleOptions.put(OW, new EasyDBOption("NOWAIT for update. This option allows the EDBI user's routine to return record lock condition", false, false, false));
		oracleOptions.put(OWFL, new EasyDBOption("support for WAIT_FOR_LOCKS setting", false, false, false));

		sqlServerOptions.put(SC, new EasyDBOption("collating latin1_general_bin", false, false, false));
		sqlServerOptions.put(SCO, new EasyDBOption("collating latin1_general_bin only on ORDER BY", false, false, false));
		sqlServerOptions.put(SDT, new EasyDBOption("use always DATETIME for EFD DATE", false, false, false));

		mySqlOptions.put(DMOID, new EasyDBOption("name of the column used for LIMIT (OID default)", true, false, false));
		mySqlOptions.put(MH,
				new EasyDBOption("generate hints that force the query optimizer to use the proper index", false, false, false));

		postgreOptions.put(PI, new EasyDBOption("allow to use indicators to manage LOW-VALUE values", false, false, false));

		informixOptions.put(ID, new EasyDBOption("use string format for the DATE conversions", false, false, false));

		// Every category must be merged here, or lookups for its options return false or null.
		allOptions.putAll(databaseOptions);
		allOptions.putAll(folderOptions);
		allOptions.putAll(genericOptions);
		allOptions.putAll(oracleOptions);
		allOptions.putAll(mySqlOptions);
		allOptions.putAll(postgreOptions);
		allOptions.putAll(sqlServerOptions);
		allOptions.putAll(informixOptions);

	}

	/**
	 * Returns a new array each call, in the map's sorted key order. Changing it does not affect
	 * the catalog.
	 */
	private static String[] getNames(Map<String, EasyDBOption> options) {
		return options.keySet().toArray(new String[options.size()]);
	}

	public static String[] getAllOptionNames() {
		return getNames(allOptions);
	}

	public static String[] getFolderOptions() {
		return getNames(folderOptions);
	}

	public static String[] getDatabaseOptions() {
		return getNames(databaseOptions);
	}

	public static String[] getGenericOptions() {
		return getNames(genericOptions);
	}

	public static String[] getMySqlOptions() {
		return getNames(mySqlOptions);
	}

	public static String[] getPostgreOptions() {
		return getNames(postgreOptions);
	}

	public static String[] getInformixOptions() {
		return getNames(informixOptions);
	}

	public static String[] getSqlServerOptions() {
		return getNames(sqlServerOptions);
	}

	public static String[] getOracleOptions() {
		return getNames(oracleOptions);
	}

	/**
	 * Compares the constant with the argument, so a null argument gives false instead of an
	 * exception; the same holds for the other isX methods.
	 */
	public static boolean isDB2(String optionName) {
		return D2.equals(optionName) || D4.equals(optionName);
	}

	public static boolean isInformix(String optionName) {
		return DI.equals(optionName);
	}

	/**
	 * Covers the three MySQL variants: plain, with LIMIT, and LIMIT on UNIQUE index only.
	 */
	public static boolean isMySQL(String optionName) {
		return DMLD.equals(optionName) || DM.equals(optionName) || DMLU.equals(optionName);
	}

	public static boolean isPostgreSql(String optionName) {
		return DP.equals(optionName) || DPLD.equals(optionName) || DPLU.equals(optionName);
	}

	public static boolean isOracle(String optionName) {
		return DO.equals(optionName);
	}

	public static boolean isSQLServer(String optionName) {
		return DS.equals(optionName);
	}

	/**
	 * Unknown names give false here and in hasValue and hasNumericValue; getGroup and
	 * getDescription give null.
	 */
	public static boolean isFolder(String optionName) {
		EasyDBOption option = allOptions.get(optionName);
		return option != null && option.isFolder;
	}

	/**
	 * Only -Oh and -Oho have a group; every other option returns null.
	 */
	public static OptionGroup getGroup(String optionName) {
		EasyDBOption option = allOptions.get(optionName);
		return option != null ? option.group : null;
	}

	public static boolean hasValue(String optionName) {
		EasyDBOption option = allOptions.get(optionName);
		return option != null && option.hasValue;
	}

	public static boolean hasNumericValue(String optionName) {
		EasyDBOption option = allOptions.get(optionName);
		return option != null && option.hasNumericValue;
	}

	public static String getDescription(String optionName) {
		EasyDBOption option = allOptions.get(optionName);
		return option != null ? option.description : null;
	}

	/**
	 * Calls equals on the argument, so optionName must not be null. Database options return their
	 * folder, e.g. "-dmld" gives "mysql_w_limit". Options built with the four-argument constructor
	 * return null, since their dbRootFolder is never set.
	 */
	public static String getDatabaseFolderName(String optionName) {
		if (optionName.equals(GENERIC)) {
			return "generic";
		}
		EasyDBOption option = allOptions.get(optionName);
		return option != null ? option.dbRootFolder : null;
	}

	/**
	 * Option metadata read directly by the outer class's lookups. Only group changes after
	 * construction, through OptionGroup.addOption.
	 */
	private static class EasyDBOption {
		private String description;
		private boolean hasValue;
		private boolean hasNumericValue;
		private boolean isFolder;
		private String dbRootFolder;
		private OptionGroup group;

		/**
		 * privateRoot is stored as dbRootFolder, the folder name returned by
		 * getDatabaseFolderName.
		 */
		EasyDBOption(String description, String privateRoot) {
			this.description = description;
			this.dbRootFolder = privateRoot;
		}

		EasyDBOption(String description, boolean hasValue, boolean hasNumericValue, boolean isFolder) {
			this.description = description;
			this.hasValue = hasValue;
			this.hasNumericValue = hasNumericValue;
			this.isFolder = isFolder;
		}
	}

	/**
	 * Holds option names in insertion order, not sorted; the Oracle hint group gives ["-Oh",
	 * "-Oho"].
	 */
	public static class OptionGroup {
		private ArrayList<String> options = new ArrayList<String>();

		public String[] getOptions() {
			return options.toArray(new String[options.size()]);
		}

		/**
		 * Also points the option back at this group. Adding an option to a second group would
		 * replace its earlier group link.
		 */
		void addOption(String optionName, EasyDBOption option) {
			options.add(optionName);
			option.group = this;
		}
	}
}
