/*
 * Puts each Veltera line breakpoint under one shared breakpoint-type category and each Veltera
 * watchpoint under one shared monitor-type category. Both category objects are static, so every
 * breakpoint of a kind returns the same node and the view groups them together.
 */
package com.veltera.plugins.editor.debug;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.AbstractBreakpointOrganizerDelegate;
import org.eclipse.debug.ui.BreakpointTypeCategory;
import org.eclipse.debug.ui.IBreakpointOrganizerDelegate;

/**
 * Groups breakpoints into Veltera categories so that line breakpoints and watchpoints show under
 * separate nodes in the Breakpoints view.
 */
public class VelteraBreakpointOrganizer extends AbstractBreakpointOrganizerDelegate implements IBreakpointOrganizerDelegate {
	
	public static final String ID = "VelteraBreakpointOrganizer";
	
	/**
	 * Built once at class load; both constructors call VelteraEditorPlugin.getDefault(), so the
	 * plugin must be running when this class is first used.
	 */
	private static final VelteraBreakpointTypeCategory breakpointTypeCategory = new VelteraBreakpointTypeCategory();
	private static final VelteraMonitorTypeCategory monitorTypeCategory = new VelteraMonitorTypeCategory();

	public IAdaptable[] getCategories(IBreakpoint breakpoint) {
		BreakpointTypeCategory category = null;
		if (breakpoint instanceof VelteraBreakpoint) {
			category = breakpointTypeCategory;
		} else if (breakpoint instanceof VelteraWatchpoint) {
			category = monitorTypeCategory;
		}
		if (category != null) {
			return new IAdaptable[] {(IAdaptable)category};
		} else {
			// Any other breakpoint type gets no Veltera category.
			return null;
		}
	}

}
