/*
 * Hover information control that takes its font and colours from theme entries and syntax-colours
 * the hover text. createContent picks up the first child control built by the superclass, applies
 * the theme font and colours, and registers for theme changes. propertyChange then applies those
 * changes live until widgetDisposed unregisters. The nested presenter turns hover text into the
 * displayed string plus style ranges: text beginning with STANDARD_TEXT_HEADER is shown plain, and
 * other text is styled line by line with VelteraEditor.lineGetStyle.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.util.ColorProvider;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class VelteraInformationControl extends DefaultInformationControl implements IPropertyChangeListener {
	private static final String eol = System.getProperty("line.separator","\n");
	/**
	 * Falls back to "\n" when line.separator is absent; eolLen keeps the presenter's offsets in
	 * step with the separators it appends.
	 */
	private static final int eolLen = eol.length();
	/**
	 * Marker prefix: hover text that starts with it is shown with the prefix removed and without
	 * styling.
	 */
	public static final String STANDARD_TEXT_HEADER = "______STANDARD_CONTENT_TYPE";
	private Control control;
	
	public VelteraInformationControl( Shell parent ) {
		super(parent,new MyInformationPresenter());
	}
	
	private VelteraInformationControl( Shell parent , ToolBarManager manager ) {
		super(parent,manager,new MyInformationPresenter());
	}
	
	protected void createContent(Composite parent) {
		super.createContent(parent);
		// Relies on the superclass having already added the text widget as the parent's first
		// child, so this must follow super.createContent.
		control = parent.getChildren()[0];
		control.addDisposeListener(this);
		// This registration pairs with the removal in widgetDisposed, which runs when control is
		// disposed.
		PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
		initColorsAndFont();
	}
	
	private void initColorsAndFont() {
		control.setFont(JFaceResources.getFont("com.veltera.plugins.editor.tooltip.Font"));
		ColorProvider colorProvider = VelteraEditorPlugin.getDefault().getColorProvider();
		RGB value = JFaceResources.getColorRegistry().getRGB("com.veltera.plugins.editor.tooltip.Background");
		control.setBackground(colorProvider.getColor(value));	
		value = JFaceResources.getColorRegistry().getRGB("com.veltera.plugins.editor.tooltip.Foreground");
		control.setForeground(colorProvider.getColor(value));		
	}
	
	public IInformationControlCreator getInformationPresenterControlCreator() {
		// Enriched presenter controls use the private constructor with a null tool bar manager.
		return shell -> new VelteraInformationControl(shell, null);
	}
	
	public void widgetDisposed(DisposeEvent e) {
		PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
	}	

	/**
	 * Only the three tooltip keys are handled, and other theme properties are ignored; colours
	 * arrive as RGB and the font as FontData[], each resolved through the plugin's providers.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if( event.getProperty().equals("com.veltera.plugins.editor.tooltip.Background")) {
			RGB rgb = (RGB)event.getNewValue();
			control.setBackground(VelteraEditorPlugin.getDefault().getColorProvider().getColor(rgb));
		} else 	if( event.getProperty().equals("com.veltera.plugins.editor.tooltip.Foreground")) {
			RGB rgb = (RGB)event.getNewValue();
			control.setForeground(VelteraEditorPlugin.getDefault().getColorProvider().getColor(rgb));
		} else 	if( event.getProperty().equals("com.veltera.plugins.editor.tooltip.Font")) {
			FontData[] fontData = (FontData[])event.getNewValue();
			control.setFont(VelteraEditorPlugin.getDefault().getFontProvider().getFont(fontData));			
		} 
	}
	
    private static class MyInformationPresenter 
    	implements DefaultInformationControl.IInformationPresenter,
    	DefaultInformationControl.IInformationPresenterExtension
    {
        
        MyInformationPresenter() {
        }        
        
	    /**
	     * The Display-based variant returns null and leaves the presentation untouched.
	     */
	    public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation, int maxWidth, int maxHeight) {
	    		return null;
	    }

	    public String updatePresentation(Drawable drawable,String hoverInfo, TextPresentation presentation, int maxWidth,int maxHeight) {
	        // Header-prefixed text returns at once with the prefix stripped and no style ranges
	        // added.
	        if( hoverInfo.startsWith(STANDARD_TEXT_HEADER) ) {
	                return hoverInfo.substring(STANDARD_TEXT_HEADER.length());
	        } 
		       
	    	BufferedReader reader = new BufferedReader(new StringReader(hoverInfo));
	        // off is the start of the current line within the returned string, so the ranges from
	        // lineGetStyle land on the right characters.
	        int len,off=0;
	        String line;
	        StringBuilder result = new StringBuilder();
		        
	        StyleRange[] ranges;	    
		        
	        ICompiler compiler = Factory.getCompiler(null);
	        CompilerTokens compilerTokens = Factory.getCompilerTokens(null);
		        
	        try {
	            for( line=reader.readLine();line!=null;line=reader.readLine()) {
	                if( (len=line.length())>0 ) {
	                    ranges=VelteraEditor.lineGetStyle(line, off, null, compiler, compilerTokens);
	                    if( ranges!=null ) {
	                        for( int i=0;i<ranges.length;i++ ) {
	                            presentation.addStyleRange(ranges[i]);
	                        }
	                    }
	                    result.append(line);
	                    off+=len;
	                }
	                // Every line, including empty ones and the last, is followed by eol, and off
	                // advances by the same eolLen. Example with eol "\n": for "ab" then "cd", the
	                // second line is styled at offset 3 and the result is "ab\ncd\n".
	                result.append(eol);
	                off+=eolLen;
	            }		            
	        } catch (IOException e) {
		            // ignore    
		        }
	        
		        // Returns the text built so far, also when reading stopped on an IOException.
		        return result.toString();
	    	}
		}
}
