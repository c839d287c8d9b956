/*
 * Exposes a program name for an object adapted to this type.
 */
package com.veltera.plugins.editor.views;

public interface VelteraProgramAdapter {

	public String getProgramName();
	
}
