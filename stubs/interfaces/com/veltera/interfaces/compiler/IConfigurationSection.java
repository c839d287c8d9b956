/* Stand-in for the vendor's compiler interface IConfigurationSection (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The configuration section.
 */
public interface IConfigurationSection {
	IToken getFirstToken();

	ISpecialNames getSpecialNames();

	IRepository getRepository();
}
