/*
 * Category node for Veltera watchpoints, labelled from "mon_cat_name" with the "/newmonitor.png"
 * icon; VelteraBreakpointOrganizer creates one shared instance.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.ui.BreakpointTypeCategory;

public class VelteraMonitorTypeCategory extends BreakpointTypeCategory {
	
	public VelteraMonitorTypeCategory() {
		super(IsresourceBundle.getString("mon_cat_name"),  //$NON-NLS-1$
			  VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/newmonitor.png"));  //$NON-NLS-1$
	}

}
