/* Stand-in for the vendor's compiler class CopyGen (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

public class CopyGen {
}
