/* Stand-in for the vendor's compiler interface OptionedFileFinder (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A file finder that also takes the search settings from the compiler options.
 */
public interface OptionedFileFinder extends FileFinder {
	void setOptionList(Object optionList);
}
