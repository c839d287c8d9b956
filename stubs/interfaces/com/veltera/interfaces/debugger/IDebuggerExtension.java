/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

import java.io.File;
import java.util.Set;

public interface IDebuggerExtension extends IDebugger {
	IListing newListing(IFileLoader loader, String[] copyfiles, File sourcefile,
			Set<String> options, boolean expandCopies);
}
