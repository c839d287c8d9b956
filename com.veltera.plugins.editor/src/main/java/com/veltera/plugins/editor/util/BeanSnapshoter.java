package com.veltera.plugins.editor.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.eclipse.swt.graphics.Image;

public abstract class BeanSnapshoter {
    
	public static Image takeSWTPictureOf(JComponent component) {
		return takeSWTPictureOf(component,false);
	}     
   /**
     * Convert a JComponent to an SWT Image. 
     * @return the image, or null if the component is missing or has no size
     * @param makePixelsTransparent - true to capture with transparent pixels.
     *
     */  
     
    public static Image takeSWTPictureOf(JComponent component, boolean makePixelsTransparent)
    {
    	// BufferedImage cannot be created with a width or height of zero or less, so such
    	// components yield null.
    	if(component == null || (component.getWidth() <= 0) || (component.getHeight() <= 0)) {
    		return null;
    	}	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ByteArrayInputStream bais = null;
    	Image swtImage = null;
    	try {
    		// The capture goes through PNG bytes because SWT builds an Image from a stream. Any
    		// exception is printed and the method returns null.
    		BufferedImage bufferedImage=takePictureOf(component,makePixelsTransparent);
			writeBufferedImageAsPNG(baos,bufferedImage);
	    	bais=new ByteArrayInputStream(baos.toByteArray());
    		swtImage=new Image(null, bais);    		
	    	baos.close();
	    	bais.close();
    		
    	} catch (Exception creationException) {    		
    		creationException.printStackTrace();
    	} 
    	return swtImage;
    }
    static void writeBufferedImageAsPNG(OutputStream fout,BufferedImage bufferedImage) throws IOException{
    	ImageIO.write(bufferedImage,"png", fout );    	    	    	
		
    }
    static BufferedImage takePictureOf(JComponent pComponent,boolean makePixelsTransparent) {
	    JFrame f1=new JFrame();
	    f1.setLayout(null);
	    f1.enableInputMethods(false);	    
	    // Adding the component to a frame and packing it gives it a laid-out size. Container.add
	    // also removes it from any previous parent.
	    f1.getContentPane().add(pComponent);
	    f1.pack();	    
	    boolean isBufferedOpaque=pComponent.isOpaque();
	    // Opacity is forced off for a transparent capture so no background is painted. It is
	    // restored once painting ends.
	    pComponent.setOpaque(!makePixelsTransparent);
	    BufferedImage bufferedImageCapture=new BufferedImage(pComponent.getWidth(),pComponent.getHeight(),(makePixelsTransparent?BufferedImage.TYPE_INT_ARGB: BufferedImage.TYPE_INT_RGB));
	    // Create a Graphics context to get the pixels:
	    Graphics2D g2D=bufferedImageCapture.createGraphics();
	    // Clip the bounds of the Graphics Contest to the bounds of the passed-in Object
	    g2D.setClip(0, 0, pComponent.getWidth(), pComponent.getHeight());	    
		// Actually cause the Component to render:
	    pComponent.paint(g2D);
	    g2D.dispose();
	    // restore private Jcomonent state
	    pComponent.setOpaque(isBufferedOpaque);
		f1.dispose();
		return bufferedImageCapture;		
    }
}
