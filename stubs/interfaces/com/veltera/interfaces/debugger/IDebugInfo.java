/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * Debug information of a compiled program.
 */
public interface IDebugInfo {
	String getSourcefile();
	String[] getCopyfiles();
	String[] getFilenames();
	String[] getCompilerOptions();
	IDebugLine[] getLines();
	IDebugParagraph[] getParagraphs();
}
