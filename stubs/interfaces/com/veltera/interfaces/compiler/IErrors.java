/* Stand-in for the vendor's compiler interface IErrors (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.Vector;

/**
 * The messages of one compilation.
 */
public interface IErrors {
	void print(int number, int level, IToken token, String other);

	int getErrorCount(int level);

	Vector getAllMessages();
}
