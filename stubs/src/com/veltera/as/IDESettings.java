/* Stand-in for the vendor's application-server settings com.veltera.as.IDESettings (com.veltera.plugins.libraries). */
package com.veltera.as;

import com.veltera.interfaces.runtime.IIDESettings;

import java.util.Map;

/**
 * The settings of a remote server as the IDE edits them: a name and the compiler and runtime modes,
 * each a map of property names to values.
 */
public class IDESettings implements IIDESettings {
	private String name;
	private Map modes;
	private Map runtimeModes;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map getModes() {
		return modes;
	}

	@Override
	public void setModes(Map modes) {
		this.modes = modes;
	}

	@Override
	public Map getRuntimeModes() {
		return runtimeModes;
	}

	@Override
	public void setRuntimeModes(Map runtimeModes) {
		this.runtimeModes = runtimeModes;
	}
}
