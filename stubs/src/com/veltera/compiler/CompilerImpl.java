/* Stand-in for the vendor's COBOL compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.ICompiler;

public class CompilerImpl implements ICompiler {
}
