/*
 * Annotation model for an editor that shows a source with its copied files expanded inline. It
 * makes markers on the main resource and on every copied file appear as annotations in one
 * document. When the document is an ExpandedCopyDocument, marker lines are translated from each
 * file's own numbering to lines of the expanded text. Markers on copy files are also accepted, and
 * a workspace listener forwards their changes to update. For any other document, the parent
 * model's behaviour applies unchanged.
 */
package com.veltera.plugins.editor.copyexpansion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

public class ExpandedCopyAnnotationModel extends ResourceMarkerAnnotationModel {
	
	public ExpandedCopyAnnotationModel(IFile res) {
		super(res);
	}
	
	@Override
	protected Position createPositionFromMarker(IMarker marker) {
		if (fDocument instanceof ExpandedCopyDocument) {
			ExpandedCopyDocument doc = (ExpandedCopyDocument)fDocument;
			try {
				return doc.getDocumentPosition(marker.getAttribute(IMarker.LINE_NUMBER, 0),
								(IFile)marker.getResource());
						
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		return super.createPositionFromMarker(marker);
	}
	
	@Override
	protected void update(IMarkerDelta[] deltas) {
		super.update(deltas);
	}
	
	@Override
	protected boolean isAcceptable(IMarker marker) {
		boolean retMarker = super.isAcceptable(marker);
		// Copy files are checked only when the parent rejects the marker; the marker is then
		// accepted if its resource equals any copy file.
		if (!retMarker && fDocument instanceof ExpandedCopyDocument) {
			ExpandedCopyDocument doc = (ExpandedCopyDocument)fDocument;
			for (IFile copyFile:doc.getCopyFiles()) {
				retMarker = (marker!=null && copyFile.equals(marker.getResource()));
				if (retMarker) break;
			}
		}
		return retMarker;
	}
	
	@Override
	protected void listenToMarkerChanges(boolean listen) {
		super.listenToMarkerChanges(listen);
		// The extra listener is added and removed together with the parent's marker listening, so
		// it is registered exactly while the parent listens.
		if (listen)
			getResource().getWorkspace().addResourceChangeListener(listener);
		else
			getResource().getWorkspace().removeResourceChangeListener(listener);
	}
	
	/**
	 * Rebuilds every marker annotation: it removes each MarkerAnnotation and then adds one for
	 * each marker from retrieveMarkers, including markers on the copy files.
	 */
	protected void catchupAllMarkers() throws CoreException {
		Iterator<Annotation> annotIter = getAnnotationIterator(false);
		while(annotIter.hasNext()) {
			Annotation annot = annotIter.next();
			if (annot instanceof MarkerAnnotation) {
				removeAnnotation(annot, false);
			}
		}
		IMarker[] markers = retrieveMarkers();
		if (markers != null) {
			for (int i = 0; i < markers.length; i++)
				addMarkerAnnotation(markers[i]);
		}
	}
	
	/**
	 * Looks up each copy file in the workspace delta and passes that file's marker deltas to
	 * update; changes to other resources are not handled here.
	 */
	private IResourceChangeListener listener = event -> {
		IResourceDelta delta = event.getDelta();
		if (delta != null && fDocument instanceof ExpandedCopyDocument) {
			ExpandedCopyDocument doc = (ExpandedCopyDocument)fDocument;
			for (IFile copyfile:doc.getCopyFiles()) {
				IResourceDelta d = delta.findMember(copyfile.getFullPath());
				if (d != null) {
					update(d.getMarkerDeltas());
				}
			}
		}
	};
	
	protected IMarker[] retrieveMarkers() throws CoreException {
		List<IMarker> markers = new ArrayList<IMarker>();
		// Markers of every type on the resource itself, since MARKER is the root type and subtypes
		// are included, but none from child resources because of DEPTH_ZERO.
		IMarker[] copyMarkers = getResource().findMarkers(
				IMarker.MARKER, true, IResource.DEPTH_ZERO);
		for (IMarker mark:copyMarkers) {
			markers.add(mark);
		}
		
		// The copy files are read at call time, so the result follows whatever descriptors the
		// document holds now.
		if (fDocument instanceof ExpandedCopyDocument) {
			ExpandedCopyDocument doc = (ExpandedCopyDocument)fDocument;
			for (IFile copyfile:doc.getCopyFiles()) {
				copyMarkers = copyfile.findMarkers(
						IMarker.MARKER, true, IResource.DEPTH_ZERO);
				for (IMarker mark:copyMarkers) {
					markers.add(mark);
				}
			}
		}
	
		return markers.toArray(new IMarker[markers.size()]);
	}


}
