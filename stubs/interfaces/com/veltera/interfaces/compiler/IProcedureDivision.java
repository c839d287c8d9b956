/* Stand-in for the vendor's compiler interface IProcedureDivision (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * The procedure division.
 */
public interface IProcedureDivision {
	IToken getFirstToken();

	/**
	 * The DECLARATIVES token, or null.
	 */
	IToken getDeclarativesStart();

	IToken getDeclarativesEnd();

	/**
	 * The paragraphs inside the declaratives, or those after them.
	 */
	IParagraph[] getParagraphs(boolean declaratives);

	String getServiceBridgeOperation();
}
