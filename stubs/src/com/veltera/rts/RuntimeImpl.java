/* Stand-in for the vendor's runtime (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.rts;

import com.veltera.debugger.DebugSession;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension2;

import java.beans.PropertyChangeListener;

/**
 * The runtime as the IDE sees it: its configuration properties, kept by Config.
 */
public class RuntimeImpl implements IRuntime, IRuntimeExtension2 {

	/**
	 * The end of the names of threads that run no COBOL program.
	 */
	private static final String NO_RUNTIME_SUFFIX = " $$";

	@Override
	public String getProperty(String name, String defaultValue) {
		return Config.getProperty(name, defaultValue);
	}

	@Override
	public void setProperty(String name, String value) {
		Config.setProperty(name, value);
	}

	@Override
	public void unsetProperty(String name) {
		Config.unsetProperty(name);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		Config.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		Config.removePropertyChangeListener(listener);
	}

	@Override
	public void markNoVelteraRuntimeThread() {
		Thread t = Thread.currentThread();
		if (!t.getName().endsWith(NO_RUNTIME_SUFFIX)) {
			t.setName(t.getName() + NO_RUNTIME_SUFFIX);
		}
	}

	/**
	 * Information about the class of a compiled program (see DebugSession.classInfo).
	 */
	@Override
	public String info(Class<?> programClass) {
		return DebugSession.classInfo(programClass);
	}
}
