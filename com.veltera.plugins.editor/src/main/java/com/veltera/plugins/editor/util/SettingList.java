package com.veltera.plugins.editor.util;

import com.veltera.interfaces.runtime.IIDESettings;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class SettingList is the representation of Settings List.
 */
public class SettingList {

	private static Map allOptKeys;
	
	protected Map modes;
	protected Map runtimeModes;
	protected String name;
	protected String currentMode;
	protected String runtimeCurrentMode;
	
	static {
		// Built once at class load from the compiler's option keys plus three preprocessor keys.
		// Every value is null, so only the keys matter.
		allOptKeys = new HashMap();
		Enumeration enum_ = Factory.getCompiler(null).getAllOptionKeys(false);
		while(enum_.hasMoreElements()) {
			allOptKeys.put(enum_.nextElement(), null);
		}
		allOptKeys.put("veltera.preproc.en", null);
		allOptKeys.put("veltera.preproc.env", null);
		allOptKeys.put("veltera.preproc.prg", null);
	}

	/**
	 * Constructor for SettingList class.
	 * @param origin original module type.
	 */
	public SettingList(IIDESettings origin) {
		name = origin.getName();

		// LinkedHashMap keeps the origin's mode order, which getProperty follows when it searches
		// compiler modes.
		modes = new LinkedHashMap();
		Map originModes = origin.getModes();
		for(Iterator iter = originModes.keySet().iterator(); iter.hasNext(); ) {
			String modeName = (String)iter.next();
			SettingMode mode = new SettingMode(modeName);
			modes.put(modeName, mode);
			Map props = (Map)originModes.get(modeName);
			// Classpath entries are stored tab separated and turned into File.pathSeparator for
			// editing, e.g. "a.jar\tb.jar" becomes "a.jar:b.jar" on Unix-like systems.
			// toIDESettings reverses this.
			String classpath = (String) props.get("veltera.classpath");
			if(classpath != null) {
				// paths are stored tab separated
				props.put("veltera.classpath", classpath.replace("\t", File.pathSeparator));
			}
			for(Iterator iter2 = props.keySet().iterator(); iter2.hasNext(); ) {
				String name = (String)iter2.next();
				mode.putProperty(name, (String)props.get(name));
			}
		}
		
		runtimeModes = new LinkedHashMap();
		Map originRuntimeModes = origin.getRuntimeModes();
		for(Iterator iter = originRuntimeModes.keySet().iterator(); iter.hasNext(); ) {
			String modeName = (String)iter.next();
			SettingMode mode = new SettingMode(modeName);
			runtimeModes.put(modeName, mode);
			Map props = (Map)originRuntimeModes.get(modeName);
			// Runtime modes keep the program classpath under a different key but get the same
			// conversion.
			String classpath = (String) props.get("veltera.prog.cp");
			if(classpath != null) {
				props.put("veltera.prog.cp", classpath.replace("\t", File.pathSeparator));
			}
			for(Iterator iter2 = props.keySet().iterator(); iter2.hasNext(); ) {
				String name = (String)iter2.next();
				mode.putProperty(name, (String)props.get(name));
			}
		}
	}

	/**
	 * Constructor for SettingList class.
	 * @param name is the name of SettingList.
	 */
	public SettingList(String name) {
		this.name = name;
		
		modes = new LinkedHashMap();
		// A fresh list starts with the compiler modes Default, Release and Debug in that order,
		// and the single runtime mode Run.
		modes.put(SettingMode.DEFAULT_MODE, new SettingMode(SettingMode.DEFAULT_MODE));
		modes.put(SettingMode.RELEASE_MODE, new SettingMode(SettingMode.RELEASE_MODE));
		modes.put(SettingMode.DEBUG_MODE, new SettingMode(SettingMode.DEBUG_MODE));

		runtimeModes = new LinkedHashMap();
		runtimeModes.put(SettingMode.RUNTIME_RUN_MODE, 
				new SettingMode(SettingMode.RUNTIME_RUN_MODE));
	}
	
	/**
	 * Method toIDESettings return the active settings of this class.
	 * @return the set of settings, or null if it cannot be created.
	 */
	public IIDESettings toIDESettings() {
		IIDESettings ide = null;
		try {
            // Any failure to load or instantiate makes this method return null rather than throw.
            ide = (IIDESettings) Factory.loadClass(null, "com.veltera.as.IDESettings", true).newInstance();
		} catch (Exception e) {
			return null;
		}
		ide.setName(name);

		Map modes_ = new LinkedHashMap();
		for(Iterator iter = modes.keySet().iterator(); iter.hasNext(); ) {
			String modeName = (String)iter.next();
			// getProperties returns a copy, so the separator swap below changes only the exported
			// map, not the mode held here.
			Map props = ((SettingMode)modes.get(modeName)).getProperties();
			String classpath = (String) props.get("veltera.classpath");
			if(classpath != null) {
				props.put("veltera.classpath", classpath.replace(File.pathSeparator, "\t"));
			}
			modes_.put(modeName, props);
		}
		ide.setModes(modes_);
		
		Map runtimeModes_ = new LinkedHashMap();
		for(Iterator iter = runtimeModes.keySet().iterator(); iter.hasNext(); ) {
			String modeName = (String)iter.next();
			Map props = ((SettingMode)runtimeModes.get(modeName)).getProperties();
			String progcp = (String) props.get("veltera.prog.cp");
			if(progcp != null) {
				props.put("veltera.prog.cp", progcp.replace(File.pathSeparator, "\t"));
			}
			runtimeModes_.put(modeName, props);
		}
		ide.setRuntimeModes(runtimeModes_);
		
		return ide;
	}
	
	/**
	 * Method getName retrieve the SettingList name.
	 * @return Settings List name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Method setName set the name of SettingList.
	 * @param s string of settings list name.
	 */
	public void setName(String s) {
		name = s;
	}
	
	/**
	 * Method map return the map of the runtime or compiler modes.
	 * @param runtime true for the runtime modes.
	 * @return the modes map.
	 */
	protected Map map(boolean runtime) {
		return runtime ? runtimeModes : modes;
	}

	/**
	 * Method getCurrentMode return the current runtime or compiler mode.
	 * @param runtime true for the runtime mode.
	 * @return the mode.
	 */
	public String getCurrentMode(boolean runtime) {
		return runtime ? runtimeCurrentMode : currentMode;
	}

	/**
	 * Method getCurrentMode return the current mode.
	 * @return the mode.
	 */
	public String getCurrentMode() {
		return currentMode;
	}

	/**
	 * Method setCurrentMode set the current mode.
	 * @param currentMode the mode that should be set as current one.
	 */
	public void setCurrentMode(String currentMode) {
		this.currentMode = currentMode;
	}

	/**
	 * Method getRuntimeCurrentMode return the current runtime mode.
	 * @return the mode.
	 */
	public String getRuntimeCurrentMode() {
		return runtimeCurrentMode;
	}

	/**
	 * Method setRuntimeCurrentMode set the current runtime mode.
	 * @param currentMode the mode that should be set.
	 */
	public void setRuntimeCurrentMode(String currentMode) {
		this.runtimeCurrentMode = currentMode;
	}

	/**
	 * Method putProperty set the key and its value of the given property in the 
	 * given mode. In the Default mode a "false" option value removes the property instead.
	 * @param mode which this property is set.
	 * @param runtime true for a runtime mode.
	 * @param name property name.
	 * @param value property's value.
	 */
	public void putProperty(String mode, boolean runtime, String name, String value) {
		// Default is always looked up among the compiler modes, whatever runtime says. There the
		// marker value "___veltera.option.false" deletes the key instead of storing it. A null
		// mode or value throws NullPointerException.
		if(mode.equals(SettingMode.DEFAULT_MODE)) {
			if(value.equals("___veltera.option.false")) {
				getMode(SettingMode.DEFAULT_MODE, false).removeProperty(name);
			}	
			else {
				getMode(SettingMode.DEFAULT_MODE, false).putProperty(name, value);
			}
		}
		else {
			// A mode not present in the chosen map is silently ignored.
			SettingMode m = getMode(mode, runtime);
			if(m != null) {
				m.putProperty(name, value);
			}
		}
	}
	
	/**
	 * Method removeProperty removes the specified key and its corresponding value from the mode.
	 * @param mode which this property is removed.
	 * @param runtime true for a runtime mode.
	 * @param propertyName the name of property which should be removed.
	 */
	public void removeProperty(String mode, boolean runtime, String propertyName) {
		if(mode.equals(SettingMode.DEFAULT_MODE)) {
			getMode(SettingMode.DEFAULT_MODE, false).removeProperty(propertyName);
		}
		else {
			SettingMode m = getMode(mode, runtime);
			if(m != null) {
				m.removeProperty(propertyName);
			}
		}
	}
	
	/**
	 * Method getProperty return the property's value linked to the given key.
	 * For a runtime mode missing the property, it is moved here from the first
	 * non-Default compiler mode that has it.
	 * @param mode which this property is.
	 * @param runtime true for a runtime mode.
	 * @param name the name of property which value is searched.
	 * @return string of the given property value.
	 */
	public String getProperty(String mode, boolean runtime, String name) {
		String ret = null;
		// Default answers only from itself, and other compiler modes never fall back to Default.
		if(mode.equals(SettingMode.DEFAULT_MODE)) {
			ret = getMode(SettingMode.DEFAULT_MODE, false).getProperty(name);
			return ret;
		}
		SettingMode defMode;
		SettingMode m = getMode(mode, runtime);
		if(m != null) {
			ret = m.getProperty(name);
			if(ret != null) {
				return ret;
			}
			else if(runtime) {
				// A read can change both maps. The first non-Default compiler mode in insertion
				// order that holds the key loses it, and the runtime mode gains it, so later reads
				// find it there.
				for(Iterator iter = modes.values().iterator(); iter.hasNext(); ) {
					defMode = (SettingMode)iter.next();
					if((!defMode.getName().equals(SettingMode.DEFAULT_MODE)) &&
							((ret = defMode.getProperty(name)) != null)) {
						defMode.removeProperty(name);
						m.putProperty(name, ret);
						return ret;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Method setProperties set the properties of the given modeName.
	 * @param modeName string of the mode name.
	 * @param runtime true for a runtime mode.
	 * @param props the properties.
	 */
	public void setProperties(String modeName, boolean runtime, Map props) {
		// The mode must exist. getMode returns null for an unknown name, and this call then
		// throws.
		getMode(modeName, runtime).setProperties(props);
	}

	public void setModes(Hashtable modes_) {
		setModes((Map)modes_);
	}

	public void setModes(Map modes_) {
		// The caller's map is copied, but the SettingMode objects in it are shared.
		modes = new LinkedHashMap();
		modes.putAll(modes_);
	}

	public Map getModes() {
		// Shallow copy: adding or removing entries leaves this list alone, but editing a returned
		// SettingMode changes it.
		Map retModes = new LinkedHashMap();
		retModes.putAll(modes);
		return retModes;
	}

	public void setRuntimeModes(Map modes_) {
		runtimeModes = new LinkedHashMap();
		runtimeModes.putAll(modes_);
	}

	public Map getRuntimeModes() {
		Map retModes = new LinkedHashMap();
		retModes.putAll(runtimeModes);
		return retModes;
	}
	
	public SettingMode getMode(String m, boolean runtime) {
		return (SettingMode)map(runtime).get(m);
	}
	
	public boolean hasMode(String m, boolean runtime) {
		return map(runtime).containsKey(m);
	}
	
	public void addMode(SettingMode mode, boolean runtime) {
		// Keyed by the mode's own name, so an existing mode with that name is replaced.
		map(runtime).put(mode.getName(), mode);
	}

	public void removeMode(String modeName, boolean runtime) {
		map(runtime).remove(modeName);
		// Only the current mode of the same kind is cleared, and only when it names the removed
		// mode.
		if(runtime) {
			if(modeName.equals(runtimeCurrentMode)) {
				runtimeCurrentMode = null;
			}
		}
		else {
			if(modeName.equals(currentMode)) {
				currentMode = null;
			}
		}
	}
}
