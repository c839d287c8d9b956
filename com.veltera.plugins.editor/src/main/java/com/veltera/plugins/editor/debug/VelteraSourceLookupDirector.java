/*
 * Source lookup director with a single participant, which finds a Veltera stack frame's source by
 * its file name.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class VelteraSourceLookupDirector extends AbstractSourceLookupDirector {
	
	public static final String ID = "VelteraSourceLookupDirector";

	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant [] {new VelteraSourceLookupParticipant()});
	}

}
