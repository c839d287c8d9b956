/* Stand-in for the vendor's compiler interface IRealTimePreProcessor (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import java.util.List;

/**
 * A preprocessor over text that may come from unsaved editors.
 */
public interface IRealTimePreProcessor extends IPreProcessor {
	/**
	 * The number of lines read from this file.
	 */
	int getLineCount();

	/**
	 * The COPY tokens of every copy read, in order, kept on the root preprocessor.
	 */
	List getCopyStatementTokens();
}
