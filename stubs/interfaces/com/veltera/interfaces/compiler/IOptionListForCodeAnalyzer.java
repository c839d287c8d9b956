/* Stand-in for the vendor's compiler interface IOptionListForCodeAnalyzer (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;

/**
 * Options of an analysis, which also reports the compiler properties the source sets.
 */
public interface IOptionListForCodeAnalyzer extends IOptionList {
	void addOption(String option);

	Enumeration getAllKeys();

	/**
	 * The file named by -c=, or null.
	 */
	String getOptionC();

	/**
	 * The file named by -conly=, or null.
	 */
	String getOptionCONLY();

	/**
	 * True once the compiler properties set by the source have been put back.
	 */
	boolean isPropertiesRestored();

	/**
	 * The token naming the last property the source set, or null.
	 */
	IToken getLastPropertyName();

	int getLastSourceFormat();

	/**
	 * The listener told of each property the source sets.
	 */
	void setListener(PropertyChangeListener listener);
}
