package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.annotations.BreakpointAnnotation;
import com.veltera.plugins.editor.annotations.WatchpointAnnotation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorPart;

/**
 * Marker of a breakpoint or watchpoint set on a source that is not a workspace file. It lives in
 * memory only, with the workspace root as its resource. Since no marker annotation shows it, it
 * puts its own annotation at its line in the editor given to setEditor, and removes it on delete.
 */
public class BreakpointMarker extends PlatformObject implements IMarker {

	private static long nextId;

	private final long id = nextId++;
	private final long creationTime = System.currentTimeMillis();
	private final String type;
	private final Map<String, Object> attributes = new HashMap<>();
	private boolean deleted;
	private Annotation annotation;
	private IAnnotationModel model;

	public BreakpointMarker(String type) {
		this.type = type;
	}

	/**
	 * The breakpoint this marker belongs to; a watchpoint gets the watchpoint icon.
	 */
	public void setBreakpoint(IBreakpoint breakpoint) {
		annotation = breakpoint instanceof VelteraWatchpoint ? new WatchpointAnnotation()
				: new BreakpointAnnotation(this);
	}

	/**
	 * Shows the marker at its 1-based LINE_NUMBER in a VelteraEditor; other editors and null are
	 * left alone.
	 */
	public void setEditor(IEditorPart editor) {
		if (editor instanceof VelteraEditor) {
			VelteraEditor ed = (VelteraEditor) editor;
			model = ed.getViewer().getAnnotationModel();
			try {
				model.addAnnotation(annotation, new Position(ed.getViewer().getDocument()
						.getLineOffset(getAttribute(IMarker.LINE_NUMBER, 1) - 1)));
			} catch (BadLocationException e) {
			}
		}
	}

	public void delete() {
		deleted = true;
		if (model != null) {
			model.removeAnnotation(annotation);
		}
	}

	public boolean exists() {
		return !deleted;
	}

	public Object getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public int getAttribute(String attributeName, int defaultValue) {
		Object value = attributes.get(attributeName);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public String getAttribute(String attributeName, String defaultValue) {
		Object value = attributes.get(attributeName);
		return value instanceof String ? (String) value : defaultValue;
	}

	public boolean getAttribute(String attributeName, boolean defaultValue) {
		Object value = attributes.get(attributeName);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public Map<String, Object> getAttributes() {
		return new HashMap<>(attributes);
	}

	public Object[] getAttributes(String[] attributeNames) {
		Object[] values = new Object[attributeNames.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = attributes.get(attributeNames[i]);
		}
		return values;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getId() {
		return id;
	}

	public IResource getResource() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public String getType() {
		return type;
	}

	/**
	 * Follows the "super" declarations of the marker types in the extension registry.
	 */
	public boolean isSubtypeOf(String superType) {
		return isSubtype(type, superType);
	}

	private static boolean isSubtype(String type, String superType) {
		if (type.equals(superType)) {
			return true;
		}
		IExtension ext = Platform.getExtensionRegistry().getExtension(ResourcesPlugin.PI_RESOURCES,
				ResourcesPlugin.PT_MARKERS, type);
		if (ext != null) {
			for (IConfigurationElement e : ext.getConfigurationElements()) {
				if ("super".equals(e.getName()) && isSubtype(e.getAttribute("type"), superType)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setAttribute(String attributeName, int value) {
		attributes.put(attributeName, value);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String attributeName, Object value) {
		if (value == null) {
			attributes.remove(attributeName);
		} else {
			attributes.put(attributeName, value);
		}
	}

	public void setAttribute(String attributeName, boolean value) {
		attributes.put(attributeName, value);
	}

	public void setAttributes(String[] attributeNames, Object[] values) {
		for (int i = 0; i < attributeNames.length; i++) {
			setAttribute(attributeNames[i], values[i]);
		}
	}

	public void setAttributes(Map<String, ? extends Object> map) {
		attributes.clear();
		if (map != null) {
			attributes.putAll(map);
		}
	}

}
