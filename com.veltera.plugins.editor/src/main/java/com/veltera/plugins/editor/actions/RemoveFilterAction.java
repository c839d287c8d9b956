/*
 * Clears a filter by writing null as the container's persistent property named by filterProperty,
 * overriding the FilterAction hook. Unlike setting a filter, it needs no user input.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.AbstractVelteraView;

import org.eclipse.core.resources.IContainer;

public class RemoveFilterAction extends FilterAction {
	public static final String ID = "com.veltera.plugins.removeFilterAction";
	
	public RemoveFilterAction(Object selection,
			AbstractVelteraView view) {
		super(selection, view);
		setId(ID);
		setText("Remove Filter");
	}

	@Override
	public boolean setFilterProperty(IContainer resource, String filterProperty) {
		PluginUtilities.
			setResourcePersistentProperty(resource, filterProperty, null);
		// Reports a change every time.
		return true;
	}

}
