/* Stand-in for the vendor's compiler interface ICompilerExtension4 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.io.IOException;

/**
 * SMAP generation from a program model.
 */
public interface ICompilerExtension4 {
	void generateSMAPInfos(String className, IPcc pcc) throws IOException;
}
