/* Stand-in for the vendor's compiler class Pcc (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

public class Pcc {
}
