/*
 * Declares the easydb compiler preferences: three property names with default strings, exposed to
 * PropertyManager through getPropertyNames, getDefault and isProperty.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.runtime.IRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * EasyDB Preferences
 * 
 */
public class EasyDB extends PropertyManager {

	public static final String EASYDB_PROP_NAME = "veltera.compiler.easydb";
	public static final String EASYDB_OUTPUT_PROP_NAME = "veltera.compiler.easydb.output";
	public static final String EASYDB_SQL_OUTPUT_PROP_NAME = "veltera.compiler.easydb.sql.output";

	/**
	 * Insertion order sets the order getPropertyNames yields. Both output properties default to
	 * null, which getDefault also returns for unknown names, so isProperty tells the two cases
	 * apart.
	 */
	private static final Map<String, String> EASYDB_PROPS_DEFAULTS = new LinkedHashMap<String, String>();

	static {
		EASYDB_PROPS_DEFAULTS.put(EASYDB_PROP_NAME, "0");
		EASYDB_PROPS_DEFAULTS.put(EASYDB_OUTPUT_PROP_NAME, null);
		EASYDB_PROPS_DEFAULTS.put(EASYDB_SQL_OUTPUT_PROP_NAME, null);
	}
	
	/**
	 * EasyDB Preferences
	 * 
	 * @param prj the runtime
	 */
	public EasyDB(IRuntime prj) {
		super(prj);
	}
	
	@Override
	public Set<String> getPropertyNames() {
		return EASYDB_PROPS_DEFAULTS.keySet();
	}

	@Override
	public String getDefault(String propertyName) {
		return EASYDB_PROPS_DEFAULTS.get(propertyName);
	}
	
	@Override
	public boolean isProperty(String propertyName) {
		return EASYDB_PROPS_DEFAULTS.containsKey(propertyName);
	}
}
