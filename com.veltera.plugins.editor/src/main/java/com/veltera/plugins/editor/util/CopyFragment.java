/*
 * Adds a copy-file path to an IsFragment node created with kind COPY_BOOK. The rest of the node
 * data goes to the superclass, and the node's image is the "/copy.gif" image from the plugin's
 * image provider.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.swt.graphics.Image;

public class CopyFragment extends IsFragment implements Comparable {
    
	// Name of copy file
	private String copy;

	public CopyFragment(IsFragment parent,
						String     name,
						int        offset,
						int        length,
						int        iconID,
						String     copy) {

		super(parent, COPY_BOOK, name, offset, length, iconID);
		this.copy = copy;
	}

    /**
     * This ignores the iconID passed to the constructor and always asks the image provider for the
     * same path.
     */
    public Image getImage() {
        return VelteraEditorPlugin.getDefault().getImageProvider().
            getImage("/copy.gif");
    }
	
	public String getCopy() {
	    return copy;
	}
}
