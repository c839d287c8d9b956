/*
 * Ruler annotation tied to a breakpoint marker that draws a fixed breakpoint icon, centred across
 * the line and aligned to its top. The image comes from the plugin's image provider once, at
 * construction, so painting only draws it. The marker is kept so callers can get back to the
 * breakpoint through getMarker.
 */
package com.veltera.plugins.editor.annotations;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.BreakpointMarker;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class BreakpointAnnotation extends Annotation implements IAnnotationPresentation {
	
	private BreakpointMarker marker;
	private final Image image;

	public BreakpointAnnotation(BreakpointMarker marker) {
		super();
		this.marker = marker;
		this.image = VelteraEditorPlugin.getDefault().getImageProvider().getImage("/breakpoint.gif");
	}
	
	/**
	 * Layer 0 is the lowest drawing layer, so annotations on higher layers paint over this icon.
	 */
	public int getLayer() {
		return 0;
	}

	public BreakpointMarker getMarker() {
		return marker;
	}

	public void paint(GC gc, Canvas canvas, Rectangle bounds) {
		ImageUtilities.drawImage(image,gc,canvas,bounds,SWT.CENTER,SWT.TOP);
	}

}
