/* Stand-in for the vendor's debugger variable name (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IVarName;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable name read from tokens: NAME {OF|IN NAME} {(SUBSCRIPTS)}. For example "WS-A OF WS-G
 * (IDX)" has the name WS-A, the ancestor WS-G and the full name "WS-A OF WS-G(IDX)". Any other
 * text throws IllegalArgumentException.
 */
public class VarName implements IVarName {

	private final String name;
	private final String fullName;
	private final List<String> ancestors = new ArrayList<>();

	public VarName(IDebugTM tm) {
		name = word(tm.getToken(), "a variable name");
		StringBuilder full = new StringBuilder(name);
		String t = tm.getToken();
		while (t != null && (t.equalsIgnoreCase("OF") || t.equalsIgnoreCase("IN"))) {
			String ancestor = word(tm.getToken(), "a name after " + t);
			ancestors.add(ancestor);
			full.append(' ').append(t).append(' ').append(ancestor);
			t = tm.getToken();
		}
		while ("(".equals(t)) {
			int level = 0;
			do {
				if (t == null)
					throw new IllegalArgumentException("Unbalanced parentheses in " + full);
				level += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
				full.append(t.equals("(") || t.equals(")") || t.equals(",") ? t : " " + t);
				t = tm.getToken();
			} while (level > 0);
		}
		if (t != null)
			throw new IllegalArgumentException("Unexpected '" + t + "' after " + full);
		fullName = full.toString().replace("( ", "(");
	}

	private static String word(String token, String expected) {
		if (token == null || "(),".contains(token))
			throw new IllegalArgumentException("Expected " + expected);
		return token;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public int getNAncestors() {
		return ancestors.size();
	}

	public String getAncestor(int index) {
		return ancestors.get(index);
	}
}
