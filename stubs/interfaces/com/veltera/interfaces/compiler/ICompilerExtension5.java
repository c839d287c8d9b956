/* Stand-in for the vendor's compiler interface ICompilerExtension5 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.io.IOException;

/**
 * SMAP generation that locates the sources through a file finder.
 */
public interface ICompilerExtension5 {
	void generateSMAPInfos(String className, FileFinder fileFinder) throws IOException;
}
