/*
 * Folding annotation that replaces the default fold icon with the plugin's collapsed or expanded
 * image. When range indication is on, it also draws an L-shaped bracket down the gutter to the end
 * of the folded region. paint chooses the image from the current collapse state and draws it. It
 * then shifts the bounds so the bracket lines up with the icon, and drawRangeIndication draws the
 * bracket as two lines.
 */
package com.veltera.plugins.editor.annotations;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class CustomProjectionAnnotation extends ProjectionAnnotation {
	/**
	 * System colour index passed to getSystemColor for both bracket lines.
	 */
	private final static int COLOR = 15;
	
	private boolean rangeIndication;
	
	public void setRangeIndication(boolean enable) {
		rangeIndication = enable;
	}
	
	/*
	 * @see org.eclipse.jface.text.source.IAnnotationPresentation#paint(org.eclipse.swt.graphics.GC, org.eclipse.swt.widgets.Canvas, org.eclipse.swt.graphics.Rectangle)
	 */
	public void paint(GC gc, Canvas canvas, Rectangle bounds) {
			// Without an image nothing is drawn, not even the range bracket.
			Image image = getImage();
			if (image != null) {

				ImageUtilities.drawImage(image, gc, canvas, bounds, SWT.CENTER, SWT.TOP);
				
				if (rangeIndication) {				
					FontMetrics fontMetrics= gc.getFontMetrics();
					int lineHeight= fontMetrics.getHeight();
					int imageHeight= image.getBounds().height;
					// Half the gap between line height and icon height; with a 16-pixel line and a
					// 10-pixel icon, delta is 3, so the top moves down 3 and the height shrinks by
					// 3, keeping the bottom edge fixed. This changes the caller's Rectangle
					// itself.
					int delta= (lineHeight - imageHeight) / 2;
					bounds.y+= delta;
					bounds.height-= delta;
					
					drawRangeIndication(gc, canvas, bounds);
				}
			}
	}

	private void drawRangeIndication(GC gc, Canvas canvas, Rectangle r) {	
		int endX= r.x + r.width - 3;
		int preferredEndY= r.y + r.height - 3; // leave space at bottom of text line
		int canvasEndY= canvas.getSize().y;
		// Clamping to the canvas height keeps the horizontal stroke visible when the folded range
		// runs past the bottom of the visible area.
		int endY= Math.min(preferredEndY, canvasEndY);
		int midX= r.x + 4;
		// The vertical stroke runs 4 pixels in from the left, from 12 pixels below the adjusted
		// top down to endY; the horizontal stroke then runs right to 3 pixels short of the edge.
		int startY= r.y + 12;
		
		gc.setForeground(canvas.getDisplay().getSystemColor(COLOR));
		gc.setLineWidth(0);
		
		gc.drawLine(midX, startY, midX, endY);
		gc.drawLine(midX, endY, endX, endY);
	}
	
	private Image getImage() {
		String img = null;
		// The image is chosen on every paint, so it follows each collapse or expand without extra
		// bookkeeping.
		if (isCollapsed()) {
			img = "/collapsed.gif";
		} else {
			img = "/expanded.gif";
		}
		return VelteraEditorPlugin.getDefault().
		   	getImageProvider().getImage(img);
	}
	

}
