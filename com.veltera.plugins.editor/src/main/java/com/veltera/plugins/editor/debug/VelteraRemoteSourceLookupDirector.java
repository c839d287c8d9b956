/*
 * Looks up sources first by a frame's file name and then by its base file name, through the two
 * participants added in that order.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class VelteraRemoteSourceLookupDirector extends AbstractSourceLookupDirector {
	
	public static final String ID = "VelteraRemoteSourceLookupDirector";

	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant [] {new VelteraSourceLookupParticipant(), new VelteraRemoteSourceLookupParticipant()});
	}

}
