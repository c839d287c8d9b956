/*
 * Gives labels, icons and editor inputs for Veltera debug elements. Stack frames, breakpoints and
 * watchpoints are labelled by their toString, and value details are the value string. getEditorId
 * and getEditorInput check the same workspace file and storage types. Both resolve a breakpoint
 * with no program name by calling themselves again on its storage. The instruction pointer methods
 * give no annotation, type or image, and getInstructionPointerText is called only for its effect
 * on VelteraEditor.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;
import com.veltera.plugins.editor.util.editorinputs.ListingInfoEditorInput;
import com.veltera.plugins.editor.util.editorinputs.ListingInfoStorage;
import com.veltera.plugins.editor.util.editorinputs.LocalFileStorageEditorInput;
import com.veltera.plugins.editor.util.editorinputs.ZipEntryStorageEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.core.sourcelookup.containers.ZipEntryStorage;
import org.eclipse.debug.ui.IInstructionPointerPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Supplies labels, icons and editor inputs for Veltera debug elements. It also uses the
 * instruction pointer callbacks to move the editor's current-line marker.
 */
public class VelteraModelPresentation implements IInstructionPointerPresentation {

	public static final String ID = "VelteraDebugModel";

	public void computeDetail(IValue value, IValueDetailListener listener) {
		// Starts empty so the listener is still called once with a non-null string when
		// getValueString throws or returns null.
		String detail = ""; //$NON-NLS-1$
		try {
			detail = value.getValueString();
		} catch (DebugException e1) {
		}
		listener.detailComputed(value, (detail == null) ? "" : detail); //$NON-NLS-1$
	}

	public Image getImage(Object element) {
		if (element instanceof VelteraBreakpoint) {
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/breakpoint.gif"); //$NON-NLS-1$
		} else if (element instanceof VelteraWatchpoint) {
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/monitor.gif"); //$NON-NLS-1$
		} else {
			return null;
		}
	}

	public String getText(Object element) {
		if (element instanceof VelteraStackFrame) {
			return element.toString();
		} else if (element instanceof VelteraWatchpoint) {
			return element.toString();
		} else if (element instanceof VelteraBreakpoint) {
			return element.toString();
		} else {
			return null;
		}
	}

	public void setAttribute(String attribute, Object value) {
		// do nothing
	}

	public void addListener(ILabelProviderListener listener) {
		// no events
	}

	public void dispose() {
		// nothing to dispose
	}

	/**
	 * No property affects these labels, so no property change needs a relabel.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
		// no events
	}

	/**
	 * Workspace files and the listed storage types open in VelteraEditor. A breakpoint with no
	 * program name is resolved through its storage. Everything else opens in the default text
	 * editor, including breakpoints that have a program name.
	 */
	public String getEditorId(IEditorInput input, Object element) {
		if (element instanceof IFile) {
			return VelteraEditor.ID;
		} else if (element instanceof LocalFileStorage || element instanceof IOFileStorage ||
			   element instanceof ZipEntryStorage || element instanceof ListingInfoStorage) {
			return VelteraEditor.ID;
		} else if (element instanceof VelteraBreakpoint) {
			VelteraBreakpoint breakpoint = (VelteraBreakpoint)element;
			if (breakpoint.getProgramName() == null) {
				// Recursion on the storage: a LocalFileStorage gives VelteraEditor.ID, while a
				// null storage or an unknown type falls through to the default text editor id.
				return getEditorId(input, breakpoint.getStorage());
			}
		}
		return "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
	}

	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
	    } else if (element instanceof LocalFileStorage) {
			return new LocalFileStorageEditorInput((LocalFileStorage) element);
	    } else if (element instanceof IOFileStorage) {
			return new IOFileStorageEditorInput((IOFileStorage) element);
	    } else if (element instanceof ListingInfoStorage) {
			return new ListingInfoEditorInput((ListingInfoStorage) element);
	    } else if (element instanceof ZipEntryStorage) {
			return new ZipEntryStorageEditorInput((ZipEntryStorage) element);
	    } else if (element instanceof VelteraBreakpoint) {
	    	VelteraBreakpoint breakpoint = (VelteraBreakpoint)element;
    	    if (breakpoint.getProgramName() == null) {
    	    	// Same recursion as getEditorId, so the storage must be one of the handled types
    	    	// to open. A breakpoint with a program name gets null here.
    	    	return getEditorInput(breakpoint.getStorage());
    	    }
	    }
	    return null;
	}

	/**
	 * No custom annotation; the type and image methods below likewise return null.
	 */
	public Annotation getInstructionPointerAnnotation(IEditorPart editorPart, IStackFrame frame) {
		return null;
	}

	public String getInstructionPointerAnnotationType(IEditorPart editorPart,
			IStackFrame frame) {
		return null;
	}

	public Image getInstructionPointerImage(IEditorPart editorPart, IStackFrame frame) {
		return null;
	}

	/**
	 * Used as a hook to tell VelteraEditor which line is current, then returns null for the
	 * default text. This assumes the frame is an VelteraStackFrame.
	 */
	public String getInstructionPointerText(IEditorPart part, IStackFrame frame) {
		if (part instanceof VelteraEditor) {
			// Stays 0 if getLineNumber throws, and the check below then skips the editor update.
			int currentLineNumber = 0;
			try {
				currentLineNumber = ((VelteraStackFrame)frame).getLineNumber();
			} catch (DebugException e) {
				/* ignore */
			}
			if (currentLineNumber > 0) {
				((VelteraEditor)part).setDebugCurrentLine(currentLineNumber - 1, ((VelteraStackFrame)frame).getFilename());
			}
		}
		return null;
	}

}
