/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * A paragraph of the debug information.
 */
public interface IDebugParagraph {
	String getParagraphName();
	int getParagraphNumber();
	boolean isInDeclaratives();
	int getLineNumber();
	int getFileIndex();
	String getMethodName();
}
