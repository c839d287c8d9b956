/*
 * Holds a named, insertion-ordered map of option settings and turns it into a command-line option
 * list. setProperties replaces the map with a copy of the one given, and getProperties hands out a
 * copy, so callers never hold the internal map. The protected accessors change the map in place.
 * The static checks recognise the built-in mode names.
 */
package com.veltera.plugins.editor.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setting Mode
 */
public class SettingMode {
	public static final String DEFAULT_MODE = "Default";
	public static final String DEBUG_MODE = "Debug";
	public static final String RELEASE_MODE = "Release";
	public static final String RUNTIME_RUN_MODE = "Run";
	public static final String ALL_MODE = "All";

	private Map props = new LinkedHashMap();
	private String name;

	public SettingMode() {
	}

	public SettingMode(String name) {
		this.name = name;
	}
	
	public void setProperties(Hashtable properties){
		setProperties((Map)properties);
	}
	
	public void setProperties(Map properties){
		props = new LinkedHashMap();
		props.putAll(properties);
	}

	public Map getProperties() {
		Map properties = new LinkedHashMap();
		properties.putAll(props);
		return properties;
	}

	protected ArrayList getAllProperty() {
		ArrayList properties = new ArrayList();
		Iterator it = props.values().iterator();
		String strVal="";
		// Keys and values are walked in parallel; every branch advances the value iterator exactly
		// once so the two stay aligned.
		for (Iterator iterator = props.keySet().iterator();iterator.hasNext();) {
			String strKey = (String) iterator.next();
			// Keys starting with "veltera." are skipped. A key containing "=" gets its value
			// appended, so "-sp=" with "src" gives "-sp=src". Other keys are listed alone.
			if ( strKey.length() >= 8 && (strKey.length() < 8 || strKey.substring(0, 8).equals("veltera.") ))
			{
				it.next();
			} else {
				if (strKey.contains("=")) {
					properties.add(strKey+(String) it.next());
				} else {
					properties.add(strKey);
					it.next();
				}
			}
		}		
		return properties;
	}
	
	protected String getProperty(String name) {
		return (String) props.get(name);
	}

	protected void putProperty(String name, String value) {
		props.put(name, value);
	}

	protected void removeProperty(String name) {
		props.remove(name);
	}

	protected int getPropertyCount() {
		return props.size();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * name must not be null; the Run mode is not counted here and is checked by isRuntimeFixedMode
	 * instead.
	 */
	public static boolean isFixedMode(String name) {
		return name.equals(DEBUG_MODE) || name.equals(DEFAULT_MODE)
				|| name.equals(RELEASE_MODE) || name.equals(ALL_MODE);
	}

	public static boolean isRuntimeFixedMode(String name) {
		return name.equals(RUNTIME_RUN_MODE);
	}

}
