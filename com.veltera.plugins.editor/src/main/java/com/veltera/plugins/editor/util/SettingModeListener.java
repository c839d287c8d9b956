/*
 * Callback told when a setting mode is added to or removed from a resource.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.core.resources.IResource;

public interface SettingModeListener {
	
	void settingModeAdded(String mode,IResource rs);
	
	void settingModeRemoved(String mode,IResource rs);
	
}
