package com.veltera.plugins.editor.debug;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Base for Veltera debug model elements. It keeps its own reference to the launch.
 */
public class VelteraDebugElement extends DebugElement implements IDebugElement {
	
	ILaunch launch;

	public VelteraDebugElement(IDebugTarget target, ILaunch launch) {
		super(target);
		this.launch = launch;
	}

	public ILaunch getLaunch() {
		return launch;
	}

	/**
	 * Same string as VelteraModelPresentation.ID. The two must stay equal for that presentation to
	 * apply.
	 */
	public String getModelIdentifier() {
		return "VelteraDebugModel";
	}

}
