package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.ui.BreakpointTypeCategory;

/**
 * Category node for Veltera line breakpoints. The label comes from the "bp_cat_name" resource key
 * and the icon from "/breakpoints.gif".
 */
public class VelteraBreakpointTypeCategory extends BreakpointTypeCategory {
	
	public VelteraBreakpointTypeCategory() {
		super(IsresourceBundle.getString("bp_cat_name"),  //$NON-NLS-1$
			  VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/breakpoints.gif"));  //$NON-NLS-1$
	}

	/**
	 * Both overrides only delegate to the superclass.
	 */
	@Override
	public Object[] getChildren(Object element) {
		return super.getChildren(element);
	}

	@Override
	public Object getParent(Object element) {
		return super.getParent(element);
	}

}
