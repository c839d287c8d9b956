/*
 * Describes an element for display in a tree: its label, image or image descriptor, parent and
 * children.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface VelteraWorkbenchAdapter {

	Image getImage();
	
	ImageDescriptor getImageDescriptor();
	
	Object[] getChildren();
	
	String getLabel();
	
	Object getParent();
		
	boolean hasChildren();

}
