/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

public interface IDebuggerExtension5 extends IDebugger {
	IDebugCommand newSetRedirectStreamsCommand(boolean redirect);
}
