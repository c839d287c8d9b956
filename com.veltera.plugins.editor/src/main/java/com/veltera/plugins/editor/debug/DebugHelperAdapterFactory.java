package com.veltera.plugins.editor.debug;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IRunToLineTarget;

/**
 * Adapts a VelteraDebugTarget to the IDebugHelper that places its breakpoints where the
 * breakpoints themselves say: their own line and source file; and a VelteraEditor to the
 * VelteraRunToLineAdapter of the platform's Run to Line. Registered under
 * org.eclipse.core.runtime.adapters.
 */
public class DebugHelperAdapterFactory implements IAdapterFactory, IDebugHelper {

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType.cast(adapterType == IRunToLineTarget.class ? new VelteraRunToLineAdapter() : this);
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] {IDebugHelper.class, IRunToLineTarget.class};
	}

	public int getLineNumber(VelteraBreakpoint breakpoint) {
		return breakpoint.getLineNumber();
	}

	public String getFileName(VelteraBreakpoint breakpoint) {
		return breakpoint.getFilename();
	}

}
