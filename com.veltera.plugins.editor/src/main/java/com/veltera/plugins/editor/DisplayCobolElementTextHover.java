/*
 * Builds the tooltip text for the COBOL editor. A hover tries four sources in a fixed order: the
 * debugger's variable hover, then a marker annotation on the hovered line, then a description of
 * the declaration under the mouse (only when the tooltip preference is on), then error or warning
 * markers overlapping the hover region. The first source that yields non-null text wins, and the
 * later stages are skipped. The region used by all stages comes from getHoverRegion, which prefers
 * the current selection when the mouse is inside it.
 */
package com.veltera.plugins.editor;

import com.veltera.plugins.editor.debug.DisplayVariableTextHover;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.VarDecl;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * Creates a tooltip containing information about the var/const
 * 
 */
public class DisplayCobolElementTextHover implements ITextHover {
	private VelteraEditor editor;
	/**
	 * Created once per hover instance and asked first on every hover, so it takes precedence over
	 * markers and declarations.
	 */
	private DisplayVariableTextHover displayVarHover;
	
	public DisplayCobolElementTextHover(VelteraEditor editor) {
		this.editor = editor;
		this.displayVarHover = new DisplayVariableTextHover(editor);
	}

	// retorna el SimpleMarkerAnnotation en una fila dada.
	private SimpleMarkerAnnotation findMarkerAnnotation(ISourceViewer viewer, int line) {
		// Returns the first marker annotation in iteration order whose position overlaps any part
		// of the line. It yields null when the viewer has no annotation model, when none overlaps,
		// or when the line number is out of range, because the BadLocationException from
		// getLineInformation is swallowed.
		try {
			// check for annotations mapped to this line
			IDocument document = viewer.getDocument();
			IRegion region = document.getLineInformation(line);
			IAnnotationModel model = viewer.getAnnotationModel();
			if (model != null) {
				Iterator iter = model.getAnnotationIterator();
				while(iter.hasNext()) {
					Annotation annotation = (Annotation)iter.next();
					if (annotation instanceof SimpleMarkerAnnotation) {
						Position position = model.getPosition(annotation);
						if (position!=null && position.overlapsWith(region.getOffset(), region.getLength())) {
							return (SimpleMarkerAnnotation)annotation;
						}
					}
				}
			}
		}
		catch (BadLocationException e) {
			
		}						
		return null;
	}	
	
	
	/* 
	 * @see org.eclipse.jface.text.ITextHover#getHoverInfo(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {

		
		String info = displayVarHover.getHoverInfo(viewer, hoverRegion);
		if (info== null) {
			// Add markers from this line
			try {
				IDocument doc = viewer.getDocument();
				int line;
				// The line is taken from the start offset of the hover region, so a multi-line
				// selection is matched only against its first line.
				line = doc.getLineOfOffset(hoverRegion.getOffset());
				// The cast assumes the viewer passed in is a source viewer; otherwise this throws
				// ClassCastException, which the catch below does not handle.
				SimpleMarkerAnnotation annotation = findMarkerAnnotation((ISourceViewer)viewer, line);
				if (annotation!=null) {
					info = "______STANDARD_CONTENT_TYPE" + annotation.getText();
				}			
						
				
			} catch (BadLocationException e) {
			}
			
		}
		if (info==null) {
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			boolean enabled = store.getBoolean("veltera.showtooltipmousehover.enabled");
			
			// The preference is read on every hover, so toggling it takes effect without
			// recreating this object.
			if (hoverRegion!=null && enabled) {
				try {
					// test if the hover offset is on a var or paragraph/section name
					int[] pos = VelteraDoubleClickSelector.matchWord(viewer,  hoverRegion.getOffset());
					if (pos!=null) {
						int offset = pos[0];
						int size = pos[1];
						if (size>0) {
							String selectedName =  viewer.getDocument().get(offset, size).trim();
							// The trimmed name and its start offset are both passed, so the editor
							// can pick the fragment for that occurrence; a null or non-VarDecl
							// result gives null text.
							IsFragment frag = editor.findSelectedFragment(selectedName, offset);
							
							info = getDescription(frag);
						}
					}
				}
				catch(BadLocationException e) {}
			}
		}
		
		if (info==null) {
			// Add error and warning markers overlapping the hover region
			AnnotationModel model = (AnnotationModel)editor.getViewer().getAnnotationModel();
			if (model!=null) {
				Iterator i = model.getAnnotationIterator();
				// There is no break, so each matching error or warning overwrites info and the
				// result comes from the last one iterated; info-level markers are ignored.
				while (i.hasNext()) {
					Annotation annotation = (Annotation) i.next();
					if (annotation instanceof SimpleMarkerAnnotation) {
						Position pos = model.getPosition(annotation);
						if (pos!=null && pos.overlapsWith(hoverRegion.getOffset(), hoverRegion.getLength())) {
							SimpleMarkerAnnotation ma = (SimpleMarkerAnnotation) annotation;
							IMarker marker = ma.getMarker();
							int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
							if (severity==IMarker.SEVERITY_ERROR || severity==IMarker.SEVERITY_WARNING) {
								info = marker.getAttribute(IMarker.MESSAGE, null);
								if (info!=null) {
									info = "______STANDARD_CONTENT_TYPE"  + info;
								}
							}
						}
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * Formats a data item as its two-digit level, its name and one kind of detail. For example,
	 * level 5 named TOTAL with picture 9(4) gives the prefix followed by "05 TOTAL pic 9(4)".
	 */
	private String getDescription(IsFragment frag) {
		if (frag == null) {
			return null;
		}
		if (frag instanceof VarDecl) {
			StringBuilder out = new StringBuilder("______STANDARD_CONTENT_TYPE");
			VarDecl decl = (VarDecl) frag;
			int lev = decl.getLevel();
			// Pads only single-digit levels, so 1 becomes "01" while 77 stays "77".
			if (lev<10) {
				out.append("0");
			}
			out.append(lev + " ");
			out.append(decl.getName());
			
			// The branches are exclusive and checked in this order: group, then object reference,
			// then graphic control, then picture, usage and value.
			if (decl.hasNoLevel78_88Children()) {
				out.append(" group-item");
			}
			else if (decl.isObjectReference()) {
				out.append(" object reference " + decl.getTypename());
			}
			else if (decl.getGraphicControlType()>=0) {
				out.append(" ");
				switch (decl.getGraphicControlType()) {
				case 1: out.append("Label"); break;
				case 2: out.append("Entry-Field"); break;
				case 3: out.append("Push-Button"); break;
				case 4: out.append("Check-Box"); break;
				case 5: out.append("Radio-Button"); break;
				case 6: out.append("Scroll-Bar"); break;
				case 7: out.append("List-Box"); break;
				case 8: out.append("Combo-Box"); break;
				case 9: out.append("Frame"); break;
				case 10: out.append("Tab-Control"); break;
				case 11: out.append("Bar"); break;
				case 12: out.append("Grid"); break;
				case 13: out.append("Bitmap"); break;
				case 14: out.append("Tree-View"); break;
				case 15: out.append("Web-Browser"); break;
				case 16: out.append("Ole"); break;
				case 17: out.append("Status-Bar"); break;
				case 18: out.append("Slider"); break;
				case 19: out.append("Java-Bean"); break;
				case 20: out.append("Date-Entry"); break;
				default: out.append("Unknown type");break;
				}
			}
			else {
				// Picture, usage and value are each optional and appended independently, so a
				// declaration with none of them shows only level and name.
				if (decl.getPicture() != null) {
					out.append(" pic " + decl.getPicture());
				}
			
				if (decl.getUsage() != null) {
					out.append(" " + decl.getUsage());
				}
				if (decl.getValue() != null) {
					out.append(" value " + decl.getValue());
				}
			}
			return out.toString();
		}
		return null;
	}
	
	public IRegion getHoverRegion(ITextViewer viewer, int offset) {
		// With a selection starting at 10 of length 5, an offset of 12 returns the region (10, 5);
		// an offset of 15 is past the end and returns (15, 0).
		Point selection = viewer.getSelectedRange();
		if (selection.x <= offset && offset < selection.x + selection.y)
			return new Region(selection.x, selection.y);
		else
			return new Region(offset, 0);
	}
}
