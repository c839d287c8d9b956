/* Stand-in for the vendor's compiler class ReplaceList (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The REPLACING pairs of a COPY statement, applied to each line of the copy file.
 */
public class ReplaceList {

	private final List<Pattern> from = new ArrayList<>();
	private final List<String> to = new ArrayList<>();

	/**
	 * Adds a pair given as written: pseudo-text between == marks or a single word or literal.
	 * Words are matched whole and ignoring case.
	 */
	void add(String operand, String replacement) {
		String text = strip(operand).trim().replaceAll("\\s+", " ");
		String regex = Pattern.quote(text).replace(" ", "\\E\\s+\\Q");
		from.add(Pattern.compile("(?<![\\w-])" + regex + "(?![\\w-])", Pattern.CASE_INSENSITIVE));
		to.add(Matcher.quoteReplacement(strip(replacement).trim()));
	}

	String apply(String line) {
		for (int i = 0; i < from.size(); i++) {
			line = from.get(i).matcher(line).replaceAll(to.get(i));
		}
		return line;
	}

	boolean isEmpty() {
		return from.isEmpty();
	}

	private static String strip(String operand) {
		return operand.startsWith("==") && operand.endsWith("==") && operand.length() >= 4
			? operand.substring(2, operand.length() - 2) : operand;
	}
}
