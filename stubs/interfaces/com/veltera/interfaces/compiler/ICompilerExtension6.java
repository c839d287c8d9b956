/* Stand-in for the vendor's compiler interface ICompilerExtension6 (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * Marks compilers that generate the service bridge files themselves.
 */
public interface ICompilerExtension6 {
}
