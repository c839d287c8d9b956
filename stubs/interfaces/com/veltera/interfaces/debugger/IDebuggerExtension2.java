/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

public interface IDebuggerExtension2 extends IDebugger {
	void startListener(int debugLevel, int port, boolean redirectStreams, boolean daemon,
			int waitMode);
	void stopListener(boolean wait);
}
