/* Stand-in for the vendor's compiler interface ISelectList (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The SELECT entries of FILE-CONTROL, with one cursor; null past either end.
 */
public interface ISelectList {
	ISelect getFirst();

	ISelect getNext();

	ISelect getPrevious();
}
