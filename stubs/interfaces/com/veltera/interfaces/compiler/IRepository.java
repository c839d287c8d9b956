/* Stand-in for the vendor's compiler interface IRepository (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The REPOSITORY paragraph.
 */
public interface IRepository {
	IToken getFirstToken();

	IVariableDeclarationList getAllClasses();
}
