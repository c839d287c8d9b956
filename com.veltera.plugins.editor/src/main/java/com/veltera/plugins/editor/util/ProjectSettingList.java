/*
 * Holds a project's build settings as named modes in four maps, chosen by two flags: server or
 * not, and runtime or not. It also keeps per-file setting lists keyed by name. The current mode
 * falls back to "Debug" and the current runtime mode to "Run" whenever they are set to null or
 * their mode is removed. save writes the whole object as XML with java.beans.XMLEncoder, and load
 * reads such a stream into a temporary instance and copies its state into this one.
 */
package com.veltera.plugins.editor.util;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectSettingList extends SettingList {

	private Map serverModes = new LinkedHashMap();
	private Map serverRuntimeModes = new LinkedHashMap();
	private Map fileSettingList = new LinkedHashMap();
	
	public ProjectSettingList() {
		super((String) null);
		// A new project's list starts in the modes a loaded one falls back to.
		setCurrentMode(null);
		setRuntimeCurrentMode(null);
	}

	/**
	 * Only the build mode is set here; the runtime mode is left as SettingList's constructor sets
	 * it.
	 */
	public ProjectSettingList(String name) {
		super(name);
		setCurrentMode("Debug");
	}

	public void setCurrentMode(String currentMode) {
		this.currentMode = currentMode;
		if (this.currentMode == null) {
			this.currentMode = "Debug";
		}
	}

	public void setRuntimeCurrentMode(String runtimeCurrentMode) {
		this.runtimeCurrentMode = runtimeCurrentMode;
		if (this.runtimeCurrentMode == null) {
			this.runtimeCurrentMode = "Run";
		}
	}
	
	public boolean hasMode(String modeName, boolean includeServer, boolean runtime) {
		return map(includeServer, runtime).containsKey(modeName);
	}

	/**
	 * With includeServer false the maps inherited from SettingList are used; for example (true,
	 * false) gives serverModes.
	 */
	protected Map map(boolean includeServer, boolean runtime) {
		if (includeServer) {
			if (runtime) {
				return serverRuntimeModes;
			}
			return serverModes;
		}
		if (runtime) {
			return runtimeModes;
		}
		return modes;
	}
	
	public String getProperty(String modeName, boolean includeServer, boolean runtime, String key) {
		SettingMode sm = (SettingMode)map(includeServer, runtime).get(modeName);
		if (sm != null) {
			return sm.getProperty(key);
		}
		return null;
	}

	/**
	 * Does nothing if modeName is not in the selected map; modes must first be added with addMode.
	 */
	public void putProperty(String modeName, boolean includeServer, boolean runtime, String key, String value) {
		SettingMode sm = (SettingMode)map(includeServer, runtime).get(modeName);
		if (sm != null) {
			sm.putProperty(key, value);
		}
	}
	
	public void setFileSettings(Hashtable fileSettingList) {
		// The cast picks the Map overload; the table itself is stored, not copied.
		setFileSettings((Map)fileSettingList);
	}
	
	public void setFileSettings(Map fileSettingList) {
		this.fileSettingList = fileSettingList;
	}

	public Map getFileSettings() {
		return fileSettingList;
	}
	
	public SettingList getFileSettingList(String key) {
    	return (SettingList)fileSettingList.get(key);
	}
	
	public void putFileSettingList(SettingList fileSettings) {
		// Keyed by the list's own name, so a second list with the same name replaces the first.
		fileSettingList.put(fileSettings.getName(), fileSettings);
	}
	
	public void removeFileSettingList(String key) {
		fileSettingList.remove(key);
	}

	/**
	 * mode must be non-null; only the map returned by map(runtime) changes.
	 */
	public void removeMode(String mode, boolean runtime) {
		map(runtime).remove(mode);
		if (runtime) {
			if (mode.equals(runtimeCurrentMode)) {
				runtimeCurrentMode = "Run";
			}
		} else {
			if (mode.equals(currentMode)) {
				currentMode = "Debug";
			}
		}
	}

	public void addMode(SettingMode mode, boolean includeServer, boolean runtime) {
		map(includeServer, runtime).put(mode.getName(), mode);
	}
	
	public Map getServerModes() {
		return serverModes;
	}

	public void setServerModes(Map serverModes) {
		this.serverModes = serverModes;
	}

	public Map getServerRuntimeModes() {
		return serverRuntimeModes;
	}
	
	public void removeProperty(String modeName, boolean includeServer, boolean runtime, String key) {
		SettingMode sm = (SettingMode)map(includeServer, runtime).get(modeName);
		if (sm != null) {
			sm.removeProperty(key);
		}
	}

	public void setServerRuntimeModes(Map serverRuntimeModes) {
		this.serverRuntimeModes = serverRuntimeModes;
	}

	public void save(OutputStream os) {
		XMLEncoder encoder = new XMLEncoder(os);		
		// Each class is rebuilt on decode through its one-argument constructor fed the "name"
		// property, so all three need such a constructor and getName.
		DefaultPersistenceDelegate dpd = new DefaultPersistenceDelegate(new String[] {"name"});
		encoder.setPersistenceDelegate(ProjectSettingList.class, dpd);
		encoder.setPersistenceDelegate(SettingList.class, dpd);
		encoder.setPersistenceDelegate(SettingMode.class, dpd);
		encoder.writeObject(this);
		encoder.close();
	}
	
	public void load(InputStream is) {
		IsXmlDecoder decoder = new IsXmlDecoder(is);
		// The stream's first object must be a ProjectSettingList, else the cast fails.
		ProjectSettingList psl = (ProjectSettingList)decoder.readObject();
		setName(psl.getName());
		setCurrentMode(psl.getCurrentMode());
		setRuntimeCurrentMode(psl.getRuntimeCurrentMode());
		setModes(psl.getModes());
		setRuntimeModes(psl.getRuntimeModes());
		setFileSettings(psl.getFileSettings());
		Map serverModes = psl.getServerModes();
		// Server maps missing from the stream become empty maps, so map() never returns null for
		// them; the other maps are taken as decoded.
		setServerModes(serverModes != null ? serverModes : new LinkedHashMap());
		serverModes = psl.getServerRuntimeModes();
		setServerRuntimeModes(serverModes != null ? serverModes : new LinkedHashMap());
		decoder.close();
	}
}
