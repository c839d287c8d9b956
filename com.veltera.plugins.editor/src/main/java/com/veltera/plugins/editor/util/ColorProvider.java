/*
 * Supplies the editor's SWT colors for syntax elements and for the column areas of each source
 * format, backed by the plugin preference store. The constructor reads every color key into an RGB
 * field and registers this object as a listener, so propertyChange can swap a single field
 * whenever that preference changes. Callers turn an RGB into a Color through getColor, which keeps
 * one Color per distinct RGB until dispose releases them all. getSourceFormatColor maps an area
 * and a format number to one of the private background fields through a chain of nested switches.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorProvider implements IPropertyChangeListener {
    /**
     * Used by propertyChange and dispose; the constructor registers the listener on a store it
     * fetches separately through the same getDefault().getPreferenceStore() call.
     */
    private IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
	
	/* Format finta LINEA */
	public static final int SEQUENCE_NUMBER = 1;
	/**
	 * These area ids are the values getSourceFormatColor accepts for its area argument; any other
	 * value reaches the final return null.
	 */
	public static final int INDICATOR_AREA  = 2;
	public static final int AREA_A          = 3;
	public static final int AREA_B          = 4;
	public static final int IDENTIFICATION_AREA = 5;
	public static final int IGNORED_AREA    = 6;
	public static final int FREE_AREA    	= 7;
	
	/* COLORI sintassi */
	public RGB COMMENTS_FRG;
    /**
     * These public RGB fields are reassigned by propertyChange, so a reader that calls getColor
     * with the current field each time picks up a preference change, while a Color kept from an
     * earlier call keeps the old value.
     */
    public RGB LEVEL_NUMBER_FRG;
    public RGB STATEMENTS_FRG;
    public RGB KEYWORDS_FRG;
    public RGB FIGURATIVE_CONST_FRG;
    public RGB STRING_CONST_FRG;
    public RGB NUMERIC_CONST_FRG;
    
    public RGB CURRENT_LINE_BKG;
    public RGB CURRENT_LINE_FRG;
    
    /* Colori finte linee */
    private RGB SEQ_NUM_ANS_BKG;
    /**
     * The private area backgrounds are reachable only through getSourceFormatColor, paired by area
     * and format number.
     */
    private RGB SEQ_NUM_VAR_BKG;
    private RGB SEQ_NUM_LON_BKG;
    private RGB IND_AREA_ANS_BKG;
    private RGB IND_AREA_TER_BKG;
    private RGB IND_AREA_LON_BKG;
    private RGB IND_AREA_VAR_BKG;
    private RGB IDEN_AREA_BKG;
    private RGB IGN_AREA_ANS_BKG;
    private RGB IGN_AREA_VAR_BKG;
    private RGB IGN_AREA_TER_BKG;
    private RGB IGN_AREA_FRE_BKG;
    private RGB FREE_AREA_BKG;
    private RGB AREA_A_ANS_BKG;
    private RGB AREA_A_TER_BKG;
    private RGB AREA_A_VAR_BKG;
    private RGB AREA_A_LON_BKG;
    private RGB AREA_B_ANS_BKG;
    private RGB AREA_B_TER_BKG;
    private RGB AREA_B_VAR_BKG;
    private RGB AREA_B_LON_BKG;

    /* Colori linee */
    public RGB DELIMITER_AREA_FRG;
	
 	/**
 	 * Maps each RGB to the one Color created for it; entries are only added, never removed, so a
 	 * color replaced by a preference change stays cached until dispose.
 	 */
 	protected Map fColorTable   = new HashMap(10);
	
	/**
	 * The listener is added before the reads. Every key read here must also appear in
	 * propertyChange with the same spelling, or that color will not update at run time.
	 */
	public ColorProvider() {
	    IPreferenceStore preferenceStore = VelteraEditorPlugin.getDefault().getPreferenceStore();
	    preferenceStore.addPropertyChangeListener( this );
	    
	    COMMENTS_FRG = PreferenceConverter.getColor(preferenceStore,  "veltera.syntaxcoloring.comments.foreground");
	    LEVEL_NUMBER_FRG = PreferenceConverter.getColor(preferenceStore,  "veltera.syntaxcoloring.levelnumber.foreground");
	    STATEMENTS_FRG = PreferenceConverter.getColor(preferenceStore,  "veltera.syntaxcoloring.statements.foreground");
	    KEYWORDS_FRG = PreferenceConverter.getColor(preferenceStore,  "veltera.syntaxcoloring.keywords.foreground");
        FIGURATIVE_CONST_FRG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.figurativeconst.foreground");
        STRING_CONST_FRG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.strings.foreground");
        NUMERIC_CONST_FRG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.numbers.foreground");
        
        CURRENT_LINE_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.debugcurrentline.background");
        CURRENT_LINE_FRG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.debugcurrentline.foreground");

        SEQ_NUM_ANS_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.sequencenumber.ansi.background");
        SEQ_NUM_LON_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.sequencenumber.longline.background");
        SEQ_NUM_VAR_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.sequencenumber.variable.background");

        IND_AREA_ANS_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.indicatorarea.ansi.background");
        IND_AREA_LON_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.indicatorarea.longline.background");
        IND_AREA_VAR_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.indicatorarea.variable.background");
        IND_AREA_TER_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.indicatorarea.terminal.background");

        IDEN_AREA_BKG    = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.identificationarea.ansi.background");

        AREA_A_ANS_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areaa.ansi.background");
        AREA_A_LON_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areaa.longline.background");
        AREA_A_TER_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areaa.terminal.background");
        AREA_A_VAR_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areaa.variable.background");

        AREA_B_ANS_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areab.ansi.background");
        AREA_B_LON_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areab.longline.background");
        AREA_B_TER_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areab.terminal.background");
        AREA_B_VAR_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areab.variable.background");
    
        IGN_AREA_ANS_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.ignoredarea.ansi.background");
        IGN_AREA_FRE_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.ignoredarea.free.background");
        IGN_AREA_TER_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.ignoredarea.terminal.background");
        IGN_AREA_VAR_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.ignoredarea.variable.background");
        
        FREE_AREA_BKG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.freearea.background");
        DELIMITER_AREA_FRG = PreferenceConverter.getColor(preferenceStore, "veltera.syntaxcoloring.areadelimiterlinescolor");
	}
	
	/**
	 * Each cached Color is disposed, so a Color handed out by getColor must not be used after this
	 * call.
	 */
	public void dispose() {
		store.removePropertyChangeListener( this );
 		Iterator   e = fColorTable.values().iterator();
		while (e.hasNext()) {
			((Color) e.next()).dispose();
		}
	}
	
	/**
	 * RGB compares by value, so two requests with equal red, green and blue share one cached
	 * Color. A null RGB, such as an unset field, yields null rather than a Color.
	 */
	public Color getColor(RGB rgb) {
		
		if (rgb == null) 
			return null;
		
		Color color = (Color) fColorTable.get(rgb);
		if (color == null) {
			// The new Color is created for Display.getCurrent(), the display of the calling
			// thread, so the first request for a given RGB is made from the UI thread.
			color = new Color(Display.getCurrent(), rgb);
			fColorTable.put(rgb, color);
		}
		
		return color;
	}	
	
	/**
	 * Compares the changed property name against each known key and re-reads only the matching
	 * field. A name that matches none is ignored. No Color is created or disposed here; the next
	 * getColor call with the new RGB creates one.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals( "veltera.syntaxcoloring.comments.foreground" )) 
			COMMENTS_FRG = PreferenceConverter.getColor(store, event.getProperty());
		else if (event.getProperty().equals( "veltera.syntaxcoloring.levelnumber.foreground" )) 
			LEVEL_NUMBER_FRG = PreferenceConverter.getColor(store, event.getProperty());
		else if (event.getProperty().equals( "veltera.syntaxcoloring.statements.foreground" )) 
			STATEMENTS_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.keywords.foreground" )) 
			KEYWORDS_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.figurativeconst.foreground" )) 
			FIGURATIVE_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.strings.foreground" )) 
			STRING_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.numbers.foreground" )) 
			NUMERIC_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.debugcurrentline.background" )) 
			CURRENT_LINE_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.debugcurrentline.foreground" )) 
			CURRENT_LINE_FRG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.sequencenumber.ansi.background" )) 
			SEQ_NUM_ANS_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.sequencenumber.longline.background" )) 
			SEQ_NUM_LON_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.sequencenumber.variable.background" )) 
			SEQ_NUM_VAR_BKG = PreferenceConverter.getColor(store, event.getProperty());

        else if (event.getProperty().equals( "veltera.syntaxcoloring.indicatorarea.ansi.background" )) 
			IND_AREA_ANS_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.indicatorarea.longline.background" )) 
			IND_AREA_LON_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.indicatorarea.variable.background" )) 
			IND_AREA_VAR_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.indicatorarea.terminal.background" )) 
			IND_AREA_TER_BKG = PreferenceConverter.getColor(store, event.getProperty());
        
        else if (event.getProperty().equals( "veltera.syntaxcoloring.identificationarea.ansi.background" )) 
			IDEN_AREA_BKG = PreferenceConverter.getColor(store, event.getProperty());
        
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areaa.ansi.background" )) 
			AREA_A_ANS_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areaa.longline.background" )) 
			AREA_A_LON_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areaa.terminal.background" )) 
			AREA_A_TER_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areaa.variable.background" )) 
			AREA_A_VAR_BKG = PreferenceConverter.getColor(store, event.getProperty());
        
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areab.ansi.background" )) 
			AREA_B_ANS_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areab.longline.background" )) 
			AREA_B_LON_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areab.terminal.background" )) 
			AREA_B_TER_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areab.variable.background" )) 
			AREA_B_VAR_BKG = PreferenceConverter.getColor(store, event.getProperty());
        
        else if (event.getProperty().equals( "veltera.syntaxcoloring.ignoredarea.ansi.background" )) 
			IGN_AREA_ANS_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.ignoredarea.free.background" )) 
			IGN_AREA_FRE_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.ignoredarea.terminal.background" )) 
			IGN_AREA_TER_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.ignoredarea.variable.background" )) 
			IGN_AREA_VAR_BKG = PreferenceConverter.getColor(store, event.getProperty());
        
        else if (event.getProperty().equals( "veltera.syntaxcoloring.freearea.background" )) 
			FREE_AREA_BKG = PreferenceConverter.getColor(store, event.getProperty());
        else if (event.getProperty().equals( "veltera.syntaxcoloring.areadelimiterlinescolor" )) 
			DELIMITER_AREA_FRG = PreferenceConverter.getColor(store, event.getProperty());
        
	}

	// An area without a color for the given source format falls through to the next area
	public Color getSourceFormatColor(int sourceFormat, int area) {
		// Worked cases. SEQUENCE_NUMBER with format 2 has no inner case, so it breaks into
		// INDICATOR_AREA and returns IND_AREA_TER_BKG. AREA_A with format 3 passes AREA_B and
		// IDENTIFICATION_AREA and reaches IGNORED_AREA, which returns IGN_AREA_FRE_BKG.
		switch (area) {
		case SEQUENCE_NUMBER:
			switch (sourceFormat) {
			// Formats 1 and 4 share the same color in every area where either appears.
			case 1:
			case 4:
				return getColor(SEQ_NUM_ANS_BKG);
			case 5:
				return getColor(SEQ_NUM_VAR_BKG);
			case 6:
				return getColor(SEQ_NUM_LON_BKG);
			default:
				break;
			}
		case INDICATOR_AREA:
			switch (sourceFormat) {
			case 1:
			case 4:
				return getColor(IND_AREA_ANS_BKG);
			case 2:
				return getColor(IND_AREA_TER_BKG);
			case 5:
				return getColor(IND_AREA_VAR_BKG);
			case 6:
				return getColor(IND_AREA_LON_BKG);
			default:
				break;
			}
		case AREA_A:
			switch (sourceFormat) {
			case 1:
			case 4:
				return getColor(AREA_A_ANS_BKG);
			case 2:
				return getColor(AREA_A_TER_BKG);
			case 5:
				return getColor(AREA_A_VAR_BKG);
			case 6:
				return getColor(AREA_A_LON_BKG);
			default:
				break;
			}
		case AREA_B:
			switch (sourceFormat) {
			case 1:
			case 4:
				return getColor(AREA_B_ANS_BKG);
			case 2:
				return getColor(AREA_B_TER_BKG);
			case 5:
				return getColor(AREA_B_VAR_BKG);
			case 6:
				return getColor(AREA_B_LON_BKG);
			default:
				break;
			}
		// Only formats 1 and 4 get a color here. IDENTIFICATION_AREA with format 6 falls through
		// IGNORED_AREA, which has no case 6, and ends at FREE_AREA, which returns null.
		case IDENTIFICATION_AREA:
			switch (sourceFormat) {
			case 1:
			case 4:
				return getColor(IDEN_AREA_BKG);
			default:
				break;
			}
		case IGNORED_AREA:
			switch (sourceFormat) {
			case 1:
			case 4:
				return getColor(IGN_AREA_ANS_BKG);
			case 2:
				return getColor(IGN_AREA_TER_BKG);
			case 3:
				return getColor(IGN_AREA_FRE_BKG);
			case 5:
				return getColor(IGN_AREA_VAR_BKG);
			default:
				break;
			}
		// This is the last area in the chain, so it returns directly; only format 3 gets a color,
		// and every other format yields null.
		case FREE_AREA:
			switch (sourceFormat) {
			case 3:
				return getColor(FREE_AREA_BKG);
			default:
				return null;
			}
		}

		// Reached only when area matches no case label, for example 0 or 8.
		return null;
	}
}
