/* Stand-in for the vendor's compiler class OptionList (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.rts.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The compiler options of one compilation, and the compiler properties its source sets. An
 * argument starting with '-' is an option, with '#' an option the compiler turned on by itself;
 * the other arguments, which name source files, are not kept.
 */
public class OptionList implements IOptionList {

	static final char FLAG = 'f';
	static final char VALUE = 'v';
	static final char PATH = 'p';
	static final char DIRECTORY = 'd';
	static final char FILE = 'i';

	/**
	 * Every option the compiler knows, with the kind of its value. Valued options end with '='.
	 */
	static final Map<String, Character> KNOWN = new LinkedHashMap<>();

	/**
	 * The source format options and the format each selects: 1 ANSI fixed, 2 terminal, 3 free, 4
	 * variable, 5 long line.
	 */
	private static final Map<String, Integer> FORMATS = new LinkedHashMap<>();

	static {
		for (String o : ("-ca -cax -ccbas -cfl -ci -cko -cm -cms -cnlz -coe -cp -cr -crlk -crv -cv -cva -d -dcb "
				+ "-dcd -dcii -dcm -dcn -dcr -dx -dz -ef -efa -efc -efd -es -flsu -fsv -g -help -helpx -jc -jj "
				+ "-la -ld -lf -lfo -noexec -po -pt0 -sa -sf -smat -st -sv -sl -tasks -v -wd2 -wlu -wu -xcv -xms "
				+ "-xmsn -xo0 -xoldsmat -xosrt -xwca -xwh -xwhc -xwhj -ze -zi -zmf -zy").split(" ")) {
			KNOWN.put(o, FLAG);
		}
		for (String o : "-ce= -dvext= -esme= -exec= -jo= -rm= -rw=".split(" ")) {
			KNOWN.put(o, VALUE);
		}
		KNOWN.put("-sp=", PATH);
		for (String o : "-od= -eo= -lo= -efo=".split(" ")) {
			KNOWN.put(o, DIRECTORY);
		}
		KNOWN.put("-rc=", FILE);
		FORMATS.put("-sa", 1);
		FORMATS.put("-smat", 1);
		FORMATS.put("-xoldsmat", 1);
		FORMATS.put("-st", 2);
		FORMATS.put("-sf", 3);
		FORMATS.put("-sv", 4);
		FORMATS.put("-sl", 5);
	}

	private final Map<String, String> options = new LinkedHashMap<>();
	private final StringBuilder errors = new StringBuilder();
	/**
	 * The value each property set by the source had before, null when it had none.
	 */
	private final Map<String, String> savedProperties = new LinkedHashMap<>();

	public OptionList(String[] options) {
		addOptions(options, true);
	}

	/**
	 * The option name of an argument: up to and including '=', in lower case, with a leading '#'
	 * read as '-'.
	 */
	static String key(String option) {
		int eq = option.indexOf('=');
		String k = (eq >= 0 ? option.substring(0, eq + 1) : option).toLowerCase();
		return k.startsWith("#") ? "-" + k.substring(1) : k;
	}

	@Override
	public String getOption(String option) {
		return options.get(key(option));
	}

	/**
	 * Adds the arguments. An unknown option is recorded as an error. With replace, a value
	 * replaces the one already set; otherwise the first value stays.
	 */
	@Override
	public void addOptions(String[] args, boolean replace) {
		for (String a : args) {
			if (!a.startsWith("-") && !a.startsWith("#")) {
				continue;
			}
			String k = key(a);
			Character kind = KNOWN.get(k);
			if (kind == null) {
				appendError("Unknown option " + a);
			} else if (replace || !options.containsKey(k)) {
				options.put(k, kind == FLAG ? "" : a.substring(k.length()));
			}
		}
	}

	/**
	 * Reports the source format options set together.
	 */
	@Override
	public void checkOptions() {
		List<String> set = new ArrayList<>();
		for (String f : FORMATS.keySet()) {
			if (options.containsKey(f)) {
				set.add(f);
			}
		}
		if (set.size() > 1) {
			appendError("Incompatible options " + String.join(" ", set));
		}
	}

	@Override
	public boolean hasErrors() {
		return errors.length() > 0;
	}

	@Override
	public String getErrors() {
		return errors.toString();
	}

	private void appendError(String error) {
		if (errors.length() > 0) {
			errors.append("; ");
		}
		errors.append(error);
	}

	/**
	 * The option names set, as getOption takes them.
	 */
	Set<String> keys() {
		return options.keySet();
	}

	/**
	 * The source format the options select, ANSI fixed by default.
	 */
	int getSourceFormat() {
		for (Map.Entry<String, Integer> f : FORMATS.entrySet()) {
			if (options.containsKey(f.getKey())) {
				return f.getValue();
			}
		}
		return 1;
	}

	/**
	 * Sets the compiler property veltera.compiler.NAME that a SET directive of the source names.
	 * Quotes around the name and the value are dropped; a missing value clears the property.
	 */
	protected void setProperty(Token tokenPropName, Token tokenPropValue, int sourceFormat) {
		String name = "veltera.compiler." + unquote(tokenPropName).toLowerCase();
		if (!savedProperties.containsKey(name)) {
			savedProperties.put(name, Config.getProperty(name, (String)null));
		}
		if (tokenPropValue != null) {
			Config.setProperty(name, unquote(tokenPropValue));
		} else {
			Config.unsetProperty(name);
		}
	}

	/**
	 * Puts back the compiler properties the source set.
	 */
	protected void restoreProperties() {
		for (Map.Entry<String, String> e : savedProperties.entrySet()) {
			if (e.getValue() != null) {
				Config.setProperty(e.getKey(), e.getValue());
			} else {
				Config.unsetProperty(e.getKey());
			}
		}
		savedProperties.clear();
	}

	private static String unquote(Token t) {
		String w = t.getOriginalWord();
		return t.getToknum() == Token.STR_LITERAL ? w.substring(1, w.length() - 1) : w;
	}
}
