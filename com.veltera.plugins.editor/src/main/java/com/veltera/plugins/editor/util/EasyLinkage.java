/*
 * Declares the easylinkage compiler preferences: five property names with default strings, held in
 * one static map filled at class load. They are exposed to PropertyManager through
 * getPropertyNames, getDefault and isProperty.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.runtime.IRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * EasyLinkage Preferences
 * 
 */
public class EasyLinkage extends PropertyManager {

	public static final String EASYLINKAGE_PROP_NAME = "veltera.compiler.easylinkage";
	public static final String EASYLINKAGE_PREFIX_PROP_NAME = "veltera.compiler.easylinkage.prefix";
	public static final String EASYLINKAGE_PACKAGE_PROP_NAME = "veltera.compiler.easylinkage.package";
	public static final String EASYLINKAGE_DECORATION_PROP_NAME = "veltera.compiler.easylinkage.decoration";
	public static final String EASYLINKAGE_CUT_PROP_NAME = "veltera.compiler.easylinkage.cut";

	/**
	 * LinkedHashMap keeps the five names in declared order for getPropertyNames. Package and cut
	 * default to null, the same value getDefault gives for unknown names.
	 */
	private static final Map<String, String> EASYLINKAGE_PROPS_DEFAULTS = new LinkedHashMap<String, String>();

	static {
		EASYLINKAGE_PROPS_DEFAULTS.put(EASYLINKAGE_PROP_NAME, "0");
		EASYLINKAGE_PROPS_DEFAULTS.put(EASYLINKAGE_PREFIX_PROP_NAME, "link");
		EASYLINKAGE_PROPS_DEFAULTS.put(EASYLINKAGE_PACKAGE_PROP_NAME, null);
		EASYLINKAGE_PROPS_DEFAULTS.put(EASYLINKAGE_DECORATION_PROP_NAME, "1");
		EASYLINKAGE_PROPS_DEFAULTS.put(EASYLINKAGE_CUT_PROP_NAME, null);
	}
	
	/**
	 * EasyLinkage Preferences
	 * 
	 * @param prj the runtime
	 */
	public EasyLinkage(IRuntime prj) {
		super(prj);
	}
	
	@Override
	public Set<String> getPropertyNames() {
		return EASYLINKAGE_PROPS_DEFAULTS.keySet();
	}

	@Override
	public String getDefault(String propertyName) {
		return EASYLINKAGE_PROPS_DEFAULTS.get(propertyName);
	}
	
	@Override
	public boolean isProperty(String propertyName) {
		// Names whose default is null still count as properties.
		return EASYLINKAGE_PROPS_DEFAULTS.containsKey(propertyName);
	}
}
