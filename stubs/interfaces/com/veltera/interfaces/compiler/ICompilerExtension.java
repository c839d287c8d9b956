/* Stand-in for the vendor's compiler interface ICompilerExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Collection;
import java.util.Set;

/**
 * Lists of the WD2 words and controls the compiler does not support.
 */
public interface ICompilerExtension {
	Collection<String> getAttributesWords(int controlType, boolean properties, boolean unsupported);

	Collection<String> getWd2UnsupportedEvents(int controlType);

	Set<String> getWd2UnsupportedControls();

	Set<Integer> getWd2UnsupportedControlsTypes();
}
