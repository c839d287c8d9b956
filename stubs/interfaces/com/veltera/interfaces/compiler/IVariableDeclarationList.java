/* Stand-in for the vendor's compiler interface IVariableDeclarationList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Data items of one level, with one cursor; null past either end.
 */
public interface IVariableDeclarationList {
	IVariableDeclaration getFirst();

	IVariableDeclaration getNext();
}
