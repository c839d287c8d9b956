/* Stand-in for the vendor's runtime interface IIDESettings (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

import java.util.Map;

/**
 * Named compiler and runtime setting modes, each a map of property names to values.
 */
public interface IIDESettings {
	String getName();

	void setName(String name);

	Map getModes();

	void setModes(Map modes);

	Map getRuntimeModes();

	void setRuntimeModes(Map runtimeModes);
}
