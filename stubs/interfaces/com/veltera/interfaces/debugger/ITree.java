/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * The variables a response displays, under one root.
 */
public interface ITree extends ITreeNode {
}
