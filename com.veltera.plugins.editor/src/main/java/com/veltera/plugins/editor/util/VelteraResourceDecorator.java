/*
 * Decorates workbench labels after resolving each element to a workspace resource. The resource
 * gets a bottom-left error or warning overlay from the most severe problem marker on it or
 * anything beneath it, and a "*" prefix when PluginUtilities reports resource-specific settings.
 * Elements that resolve to no resource get nothing. The listener methods do nothing and
 * isLabelProperty is always false.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

public class VelteraResourceDecorator extends LabelProvider implements ILightweightLabelDecorator {
	public static final String ID = "com.veltera.plugins.editor.resourcedecorator";

	public void addListener(ILabelProviderListener listener) { }

	public void dispose() { }

	public boolean isLabelProperty(Object element, String property) { return false; }

	public void removeListener(ILabelProviderListener listener) { }

	public void decorate(Object element, IDecoration decoration) {
		
		IResource resource = getResource(element);
		if (resource != null) {
			try {
				IMarker[] markers = resource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
				if (markers.length > 0) {
					// Starts from the first marker's severity, using 0 when the attribute is
					// missing, and keeps the maximum. For example, severities 1, 2, 0 give 2,
					// which is an error overlay.
					int severity = markers[0].getAttribute(IMarker.SEVERITY, 0);
					for (int i = 1; i < markers.length; i++) {
						int markerseverity = markers[i].getAttribute(IMarker.SEVERITY, 0);
						if (markerseverity > severity) {
							severity = markerseverity;
						}
					}
					// Info severity (0) and any other value add no overlay.
					if (severity > 0) {
						switch(severity) {
						case IMarker.SEVERITY_ERROR:
							decoration.addOverlay(VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/error_overlay.gif"), IDecoration.BOTTOM_LEFT);
							break;
						case IMarker.SEVERITY_WARNING:
							decoration.addOverlay(VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/warning_overlay.gif"), IDecoration.BOTTOM_LEFT);
							break;
						}
					}
				}
			} catch (CoreException e) { }
			
			// Runs even when the marker lookup threw, so the prefix does not depend on the overlay
			// step.
			if(PluginUtilities.hasSpecificSettings(resource)) {
				decoration.addPrefix("*");
			}
			
		}
	}

	protected IResource getResource(Object element) {
		if (element instanceof IResource) {
			return (IResource) element;
		} else if (element instanceof IAdaptable) {
			// Asks an adaptable for a project first, then for any resource, and yields null when
			// neither adapter exists.
			IResource resource = (IResource) ((IAdaptable) element).getAdapter(IProject.class);
			if (resource != null) {
				return resource;
			} else {
				return ((IAdaptable) element).getAdapter(IResource.class);
			}
		}
		return null;
	}
}
