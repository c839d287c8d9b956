/*
 * Abstract base for source lookup participants in debugging; its one override delegates
 * getSourceContainers straight to the superclass.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;

public abstract class AbstractVelteraSourceLookupParticipant extends AbstractSourceLookupParticipant {

	@Override
	public ISourceContainer[] getSourceContainers() {
		return super.getSourceContainers();
	}

}
