package com.veltera.plugins.editor.debug;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

/**
 * Creates VelteraProcess instances, so launches using this factory ID get the Veltera process type
 * and console tracking.
 */
public class VelteraProcessFactory implements IProcessFactory {
	
	public static final String ID = "com.veltera.plugins.processFactory";

	public IProcess newProcess(ILaunch launch, Process process, String label, Map attributes) {
		return new VelteraProcess(launch, process, label, attributes);
	}

}
