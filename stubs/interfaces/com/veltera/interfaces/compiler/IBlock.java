/* Stand-in for the vendor's compiler interface IBlock (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A list of statements, such as a paragraph or the branch of a conditional statement.
 */
public interface IBlock {
	/**
	 * The statement holding this list, or null at paragraph level.
	 */
	IVerb getParentVerb();
}
