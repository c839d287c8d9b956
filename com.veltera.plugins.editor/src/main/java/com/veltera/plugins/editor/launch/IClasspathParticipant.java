package com.veltera.plugins.editor.launch;

/**
 * Extension hook contributing classpath entries beyond a launch configuration's default.
 */
public interface IClasspathParticipant {

	/**
	 * Returns additional classpath entries. This hook allows a participant to extend
	 * the default classpath used by a launch configuration.
	 * 
	 * @return additional classpath entries
	 */
	String[] getAdditionalClasspathEntries();
	
}
