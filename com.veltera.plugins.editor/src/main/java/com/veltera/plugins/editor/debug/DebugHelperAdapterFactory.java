package com.veltera.plugins.editor.debug;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Adapts a VelteraDebugTarget to the IDebugHelper that places its breakpoints where the
 * breakpoints themselves say: their own line and source file. Registered under
 * org.eclipse.core.runtime.adapters.
 */
public class DebugHelperAdapterFactory implements IAdapterFactory, IDebugHelper {

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType.cast(this);
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] {IDebugHelper.class};
	}

	public int getLineNumber(VelteraBreakpoint breakpoint) {
		return breakpoint.getLineNumber();
	}

	public String getFileName(VelteraBreakpoint breakpoint) {
		return breakpoint.getFilename();
	}

}
