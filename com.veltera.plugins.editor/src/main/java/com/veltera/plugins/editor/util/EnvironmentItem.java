/*
 * Holds one name and value pair in public, mutable fields.
 */
package com.veltera.plugins.editor.util;

public class EnvironmentItem {
	public String name;
	public String value;

	public EnvironmentItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
