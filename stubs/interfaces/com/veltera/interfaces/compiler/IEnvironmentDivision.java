/* Stand-in for the vendor's compiler interface IEnvironmentDivision (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The environment division.
 */
public interface IEnvironmentDivision {
	IToken getFirstToken();

	IConfigurationSection getConfigurationSection();

	IInputOutputSection getInputOutputSection();
}
