package com.veltera.plugins.editor.lafs;

import java.util.Objects;

/**
 * Describes a Swing look and feel: its display name, its class and the library (zip or jar) that
 * holds it. A standard look and feel, installed with the JRE, has no library. It is a Java bean
 * because LookAndFeelManager persists it with an XMLEncoder.
 */
public class LookAndFeelDescriptor {

	private String name;
	private String className;
	private String libraryName;

	public LookAndFeelDescriptor() {
	}

	public LookAndFeelDescriptor(String name, String className, String libraryName) {
		this.name = name;
		this.className = className;
		this.libraryName = libraryName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public boolean isStandardLookAndFeel() {
		return libraryName == null;
	}

	/**
	 * Two descriptors are equal when they name the same class in the same library; the display
	 * name is not compared. hashCode follows the same rule.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof LookAndFeelDescriptor)) {
			return false;
		}
		LookAndFeelDescriptor descr = (LookAndFeelDescriptor) obj;
		return Objects.equals(className, descr.className) && Objects.equals(libraryName, descr.libraryName);
	}

	public int hashCode() {
		return Objects.hash(className, libraryName);
	}
}
