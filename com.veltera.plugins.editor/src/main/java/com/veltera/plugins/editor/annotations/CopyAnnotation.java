/*
 * Marks a copy statement in the editor ruler and records which copied file it refers to, either as
 * a workspace file or as a bare name when there is no file. Each instance can also hold further
 * copy annotations keyed by line number, and putAllCopyAnnotation passes them to an editor in one
 * pass. The coverage file index starts at -1 until a caller sets it. Painting loads the open-copy
 * icon from the plugin's image provider on every call.
 */
package com.veltera.plugins.editor.annotations;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

public class CopyAnnotation extends Annotation implements IAnnotationPresentation {
	private IFile file;
	private String filename;
	private int coverageFileIndex;
	
	/**
	 * Nested annotations keyed by line; putting a second annotation for the same line replaces the
	 * first.
	 */
	private Map<Integer, CopyAnnotation> copyAnnotations;

	public CopyAnnotation(IFile file) {
		super();
		coverageFileIndex = -1;
		copyAnnotations = new HashMap<Integer, CopyAnnotation>();
		this.file = file;
		// The name is the path relative to the project, so this constructor needs a non-null file.
		this.filename = this.file.getProjectRelativePath().toString();
	}

	public CopyAnnotation(String filename) {
		super();
		coverageFileIndex = -1;
		copyAnnotations = new HashMap<Integer, CopyAnnotation>();
		// Annotations built from a name alone have no file, so getFile returns null for them.
		file = null;
		this.filename = filename;
	}

	public int getLayer() {
		return 0;
	}

	public void putCopyAnnotation(int line, CopyAnnotation annot) {
		copyAnnotations.put(new Integer(line), annot);
	}
	
	public void putAllCopyAnnotation(VelteraEditor editor) {
		// Lines come in HashMap order, so the editor receives them in no particular sequence.
		for (Integer line:copyAnnotations.keySet()) {
			editor.putCopyAnnotation(line, copyAnnotations.get(line));
		}
	}

	public String getFilename() {
		return filename;
	}

	public IFile getFile() {
		return file;
	}
	
	public int getCoverageFileIndex() {
		return coverageFileIndex;
	}
	
	public void setCoverageFileIndex(int coverageFileIndex) {
		this.coverageFileIndex = coverageFileIndex;
	}

	public void paint(GC gc, Canvas canvas, Rectangle bounds) {
		Image img = VelteraEditorPlugin.getDefault().
			getImageProvider().getImage("/opencopy.gif");
		ImageUtilities.drawImage(img,gc,canvas,bounds,SWT.CENTER,SWT.TOP);
	}

}
