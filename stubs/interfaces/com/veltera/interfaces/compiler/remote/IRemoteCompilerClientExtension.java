/* Stand-in for the vendor's remote compiler interface IRemoteCompilerClientExtension (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler.remote;

import com.veltera.interfaces.runtime.IIDEClientHelper;

/**
 * A remote compiler client that asks the IDE for logins.
 */
public interface IRemoteCompilerClientExtension {
	void setIDEHelper(IIDEClientHelper helper);

	IIDEClientHelper getIDEHelper();
}
