/* Stand-in for the vendor's runtime interface IRuntime (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.runtime;

import java.beans.PropertyChangeListener;

/**
 * The runtime as the IDE sees it: its configuration properties.
 */
public interface IRuntime {
	String getProperty(String name, String defaultValue);

	void setProperty(String name, String value);

	void unsetProperty(String name);

	/**
	 * The listener is told of every property change.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Marks the current thread as one that runs no COBOL program.
	 */
	void markNoVelteraRuntimeThread();
}
