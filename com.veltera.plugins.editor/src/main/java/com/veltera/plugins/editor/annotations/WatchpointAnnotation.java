/*
 * Stateless ruler annotation that draws the monitor icon from the plugin's image provider, centred
 * across its bounds and aligned to the top, on layer 0. The image is looked up on each paint
 * rather than cached.
 */
package com.veltera.plugins.editor.annotations;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class WatchpointAnnotation extends Annotation implements IAnnotationPresentation {

	public int getLayer() {
		return 0;
	}

	public void paint(GC gc, Canvas canvas, Rectangle bounds) {
		Image img = VelteraEditorPlugin.getDefault().
			getImageProvider().getImage("/monitor.gif");
		ImageUtilities.drawImage(img,gc,canvas,bounds,SWT.CENTER,SWT.TOP);
	}

}
