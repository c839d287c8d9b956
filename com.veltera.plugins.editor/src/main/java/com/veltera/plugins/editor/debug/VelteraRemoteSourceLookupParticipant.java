/*
 * Gives a Veltera stack frame's base file name as its source name; any other object gets null.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.core.runtime.CoreException;

public class VelteraRemoteSourceLookupParticipant extends AbstractVelteraSourceLookupParticipant {

	public String getSourceName(Object object) throws CoreException {
		if (object instanceof VelteraStackFrame) {
			return ((VelteraStackFrame)object).getBaseFilename();
		}
		return null;
	}

}
