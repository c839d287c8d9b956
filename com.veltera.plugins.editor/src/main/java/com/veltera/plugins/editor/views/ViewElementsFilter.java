package com.veltera.plugins.editor.views;

/**
 * A name filter for the children of a folder shown in a view. It is stored as a persistent
 * property of the folder in the form written by toString, e.g. "false|true|PROG*" for a filter
 * that ignores case, shows only elements with errors and matches "PROG*".
 */
public class ViewElementsFilter {
	public String filterString;
	public boolean matchCase;
	public boolean showWithErrors;

	public ViewElementsFilter(String filterString, boolean matchCase, boolean showWithErrors) {
		this.filterString = filterString;
		this.matchCase = matchCase;
		this.showWithErrors = showWithErrors;
	}

	/**
	 * Parses a value written by toString. The filter string comes last, so it may itself contain
	 * the separator.
	 */
	public ViewElementsFilter(String persistentValue) {
		String[] parts = persistentValue.split("\\|", 3);
		this.matchCase = Boolean.parseBoolean(parts[0]);
		this.showWithErrors = Boolean.parseBoolean(parts[1]);
		this.filterString = parts[2];
	}

	@Override
	public String toString() {
		return matchCase + "|" + showWithErrors + "|" + filterString;
	}
}
