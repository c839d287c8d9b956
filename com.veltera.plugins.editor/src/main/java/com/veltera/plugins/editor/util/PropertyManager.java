/*
 * Reads compiler properties from a Properties object, falling back to defaults. Global properties
 * take their defaults from a static map, and subclass properties take theirs from the abstract
 * getDefault. initializeDefaults fills the object from the runtime's values for each name that
 * getPropertyNames reports.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.runtime.IRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class PropertyManager {
	
	public static final String GENERATE_ROOT_DIR_PROP_NAME = "veltera.compiler.generate.root_dir";
	public static final String PROP_PREFIX = "veltera.compiler.";
	
	/**
	 * Holds only the generate root directory so far, so isGlobalProperty is true for that name
	 * alone.
	 */
	static final Map<String, String> GLOBAL_PROPS_DEFAULTS = new LinkedHashMap<String, String>();
	
	static {
		GLOBAL_PROPS_DEFAULTS.put(GENERATE_ROOT_DIR_PROP_NAME, "");
	}
	
	protected IRuntime runtime;
	
	public PropertyManager(IRuntime rt) {
		runtime = rt;
	}
	
	public static final String getGlobalProperty(Properties props, String propName) {
		// For any name not in the map, the default is null, so a missing entry gives null.
		return props.getProperty(propName, GLOBAL_PROPS_DEFAULTS.get(propName));
	}
	
	public final String getProperty(Properties props, String propName) {
		return props.getProperty(propName, this.getDefault(propName));
	}
	
	public final boolean getBooleanProperty(Properties props, String propName) {
		String val = getProperty(props, propName);
		// For example, "Y", "true" and "1" give true, while "yes", "0" and a missing value give
		// false.
		return "y".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val) || "1".equals(val);
	}
	
	public abstract Set<String> getPropertyNames();
	
	public abstract String getDefault(String propName);
	
	public abstract boolean isProperty(String propName);
	
	public static boolean isGlobalProperty(String propName) {
		return GLOBAL_PROPS_DEFAULTS.containsKey(propName);
	}
	
	/* Utils */
	
	public final void initializeDefaults(Properties props) {
		for (String propname : this.getPropertyNames()) {
			// The runtime's value comes first, with the subclass default as fallback. Names that
			// end up null are skipped, and existing entries in props are overwritten.
			String value = runtime.getProperty(propname, this.getDefault(propname));
			if (value != null) {
				props.setProperty(propname, value);
			}
		}
	}
	
	public static final void setProperty(Properties props, String propName, String value) {
		if (value != null) {
			props.setProperty(propName, value);
		} else {
			// A null value removes the key instead of storing it, because Properties cannot hold
			// null.
			props.remove(propName);
		}
	}

}
