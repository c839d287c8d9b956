/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

public interface IDebugInfoExtension2 extends IDebugInfo {
	byte[] getListingInfos();
	int getInfoFormat();
}
