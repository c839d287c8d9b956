/* Stand-in for the vendor's compiler interface IParagraphExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The section of a paragraph.
 */
public interface IParagraphExtension {
	/**
	 * The section holding the paragraph, or null.
	 */
	ISection getSection();
}
