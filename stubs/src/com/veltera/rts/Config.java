/* Stand-in for the vendor's runtime class Config (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.rts;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * The configuration properties of the runtime, shared by the compiler. A property not set here is
 * looked up among the system properties. A name starting with '.' is short for one starting with
 * "veltera.".
 */
public class Config {

	private static final Properties properties = new Properties();
	private static final PropertyChangeSupport listeners = new PropertyChangeSupport(Config.class);

	private static String fullName(String name) {
		return name.startsWith(".") ? "veltera" + name : name;
	}

	public static synchronized String getProperty(String name, String defaultValue) {
		name = fullName(name);
		String value = properties.getProperty(name);
		return value != null ? value : System.getProperty(name, defaultValue);
	}

	/**
	 * The property as a number; defaultValue when it is not set or not a number.
	 */
	public static int getProperty(String name, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(name, (String)null).trim());
		} catch (RuntimeException ex) {
			return defaultValue;
		}
	}

	public static void setProperty(String name, String value) {
		String old;
		synchronized (Config.class) {
			old = getProperty(name, (String)null);
			properties.setProperty(fullName(name), value);
		}
		listeners.firePropertyChange(fullName(name), old, value);
	}

	public static void unsetProperty(String name) {
		String old;
		synchronized (Config.class) {
			old = getProperty(name, (String)null);
			properties.remove(fullName(name));
		}
		listeners.firePropertyChange(fullName(name), old, null);
	}

	static void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	static void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}
}
