/*
 * Specializes ResourceDialog for images. It supplies the "Select Image" title and the "Image" type
 * label, defaults to one filter for common image types followed by an all-files filter, and
 * accepts a file extension only when PluginUtilities.isValidImageExtension does.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;

public class ImageDialog extends ResourceDialog {

	public ImageDialog(Shell shell, IProject project, String initialOpenedPath) {
		this(shell, project, initialOpenedPath, new String[] { "*.jpg;*.jpeg;*.png;*.bmp;*.gif", "*.*" });
	}

	public ImageDialog(Shell shell, IProject project, String initialOpenedPath, String[] filterExtensions) {
		super(shell, project, initialOpenedPath, "Select Image", "Image", filterExtensions);
	}

	@Override
	public boolean isValidFileExtension(String fileExtension) {
		return PluginUtilities.isValidImageExtension(fileExtension);
	}
}
