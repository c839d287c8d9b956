/* Stand-in for the vendor's compiler interface IOptionList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The compiler options of one compilation.
 */
public interface IOptionList {
	/**
	 * The value of a valued option, "" for a flag that is set, null when the option is not set.
	 */
	String getOption(String option);

	void addOptions(String[] options, boolean replace);

	/**
	 * Checks the options against each other; the problems found are then returned by getErrors.
	 */
	void checkOptions();

	boolean hasErrors();

	String getErrors();
}
