/*
 * Ruler annotation for a reported problem. The severity picks a type string ending in info,
 * warning or error, but every severity shows the same error icon. The icon is loaded once into a
 * static field when the class initialises, so the plugin must already be running the first time
 * the class is used. getText returns the message. A SpellingAnnotation can be attached and read
 * back by callers.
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
import org.eclipse.ui.texteditor.spelling.SpellingAnnotation;

public class ProblemAnnotation extends Annotation implements IAnnotationPresentation {
	
	private static final String PROBLEM_ANNOTATION_TYPE = "com.veltera.plugins.editor.annotations.problemAnnotation";
	private static final Image image = VelteraEditorPlugin.getDefault().
		getImageProvider().getImage("/error_obj.gif");

	private SpellingAnnotation spellingAnnotation;
	private String type;
	private String message;
	
	public ProblemAnnotation(String message, int severity) {
		super();
		this.message = message;
		switch (severity) {
		case 0:
			type = PROBLEM_ANNOTATION_TYPE+".info";
			break;
		case 1:
			type = PROBLEM_ANNOTATION_TYPE+".warning";
			break;
		// Every severity other than 0 or 1, including negative values, maps to error; for example,
		// severity 5 gives the type ending in ".error".
		default:
			type = PROBLEM_ANNOTATION_TYPE+".error";
			break;
		}
	}

	public SpellingAnnotation getSpellingAnnotation() {
		return spellingAnnotation;
	}
	
	public String getType() {
		return type;
	}
	
	public void setSpellingAnnotation(SpellingAnnotation annot) {
		this.spellingAnnotation = annot;
	}
	
	public int getLayer() {
		return 0;
	}
	
	public void paint(GC gc, Canvas canvas, Rectangle rectangle) {
		ImageUtilities.drawImage(image,gc,canvas,rectangle,SWT.CENTER,SWT.TOP);
	}

	public String getText() {
		return message;
	}

}
