/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

public interface IParagraphObjectExtension extends IParagraphObject {
	int getParagraphNumber();
}
