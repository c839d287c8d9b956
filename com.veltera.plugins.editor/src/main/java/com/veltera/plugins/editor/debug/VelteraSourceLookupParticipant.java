/*
 * Gives a Veltera stack frame's file name as its source name; any other object gets null.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.core.runtime.CoreException;

public class VelteraSourceLookupParticipant extends AbstractVelteraSourceLookupParticipant {
	
	public String getSourceName(Object object) throws CoreException {
		if (object instanceof VelteraStackFrame) {
			return ((VelteraStackFrame)object).getFilename();
		}
		return null;
	}

}
