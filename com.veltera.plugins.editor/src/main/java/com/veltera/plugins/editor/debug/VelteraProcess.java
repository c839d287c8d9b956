package com.veltera.plugins.editor.debug;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * Runtime process that reports its own process type and holds the console line tracker attached to
 * its console.
 */
public class VelteraProcess extends RuntimeProcess {

	public static final String VELTERA_PROCESS_TYPE = "com.veltera.processType";
	
	/**
	 * Set by the tracker in init and cleared in dispose. It is null while no tracker is attached.
	 */
	private VelteraConsoleLineTracker consoleLineTracker;

	public VelteraProcess(ILaunch launch, Process process, String name,
			Map attributes) {
		super(launch, process, name, attributes);
	}

	/**
	 * The process-type key always gets VELTERA_PROCESS_TYPE, whatever attributes were passed in. A
	 * null key throws.
	 */
	@Override
	public String getAttribute(String key) {
		if (key.equals(IProcess.ATTR_PROCESS_TYPE)) {
			return VELTERA_PROCESS_TYPE;
		} else {
			return super.getAttribute(key);
		}
	}

	/**
	 * @return the consoleLineTracker
	 */
	public VelteraConsoleLineTracker getConsoleLineTracker() {
		return consoleLineTracker;
	}

	/**
	 * @param consoleLineTracker the consoleLineTracker to set
	 */
	public void setConsoleLineTracker(VelteraConsoleLineTracker consoleLineTracker) {
		this.consoleLineTracker = consoleLineTracker;
	}
	
	

}
