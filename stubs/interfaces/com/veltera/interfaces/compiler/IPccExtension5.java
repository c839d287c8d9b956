/* Stand-in for the vendor's compiler interface IPccExtension5 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * SQL scripts generated for the source.
 */
public interface IPccExtension5 {
	String[] getScriptFileNames();
}
