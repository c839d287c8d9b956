/*
 * An IResource that stands for no workspace resource and carries one marker, an optional display
 * name and a plugin id. Instances come only from the static factories, which number each one from
 * a shared counter. Queries answer with fixed values such as false, zero, null or a "." path, and
 * mutators and visitor methods do nothing. Marker creation, marker searches and property reads
 * throw a CoreException built with the plugin id. getMarker hands back the wrapped marker, and
 * getName and toString use the given name or a generated one.
 */
package com.veltera.plugins.editor.util;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class DefaultResourceImpl implements IResource {
	/**
	 * Static counter shared by every instance. Both factories pre-increment it, so the first id is
	 * 1 and each call takes the next value.
	 */
	private static int prog = 0;
	private final String name;
	private final IMarker marker;
	/**
	 * Used only as the plugin id of the Status inside the CoreExceptions this class throws.
	 */
	private final String pluginId;
	/**
	 * Read only by getName, to build the fallback name.
	 */
	private final int id;
	
	/**
	 * Private, so every id comes from the counter through a factory.
	 */
	private DefaultResourceImpl(IMarker marker,String name, String pluginId,int id) {
		this.name = name;
		this.marker = marker;
		this.pluginId = pluginId;
		this.id = id;
	}
	/**
	 * Without a name, getName falls back to the class name plus the id. For example, the third
	 * instance created reads "com.veltera.plugins.editor.util.DefaultResourceImpl_3".
	 */
	public static IResource getInstance(IMarker marker,String pluginId) {
		return new DefaultResourceImpl(marker,null,pluginId, ++prog);
	}
	/**
	 * The counter advances here too, even though a non-null name means the id never shows up in
	 * getName.
	 */
	public static IResource getInstance(IMarker marker,String name, String pluginId) {
		return new DefaultResourceImpl(marker,name,pluginId, ++prog);
	}
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}
	/**
	 * Returns false for every rule, so no rule is reported as contained in this one.
	 */
	public boolean contains(ISchedulingRule rule) {
		return false;
	}
	public boolean isConflicting(ISchedulingRule rule) {
		return false;
	}
    /**
     * The visitor is never called, so a traversal started here visits nothing, not even this
     * resource.
     */
    public void accept(IResourceProxyVisitor visitor, int depth) throws CoreException {		
	}
    public void accept(IResourceVisitor visitor) throws CoreException {
	}
    public void accept(IResourceVisitor visitor, int depth, boolean includePhantoms) throws CoreException {		
	}
    public void accept(IResourceVisitor visitor, int depth, int memberFlags) throws CoreException {		
	}
    public void clearHistory(IProgressMonitor monitor) throws CoreException {		
	}
    public void copy(IPath destination, boolean force, IProgressMonitor monitor) throws CoreException {		
	}
    public void copy(IPath destination, int updateFlags, IProgressMonitor monitor) throws CoreException {		
	}
    public void copy(IProjectDescription description, boolean force, IProgressMonitor monitor) throws CoreException {		
	}
    public void copy(IProjectDescription description, int updateFlags, IProgressMonitor monitor) throws CoreException {		
	}
    /**
     * Markers cannot be created or searched here; the marker passed to the factory is reachable
     * only through getMarker.
     */
    public IMarker createMarker(String type) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public IResourceProxy createProxy() {
    	return null;
    }
    public void delete(boolean force, IProgressMonitor monitor) throws CoreException {		
	}
    public void delete(int updateFlags, IProgressMonitor monitor) throws CoreException {
	}
    public void deleteMarkers(String type, boolean includeSubtypes, int depth) throws CoreException {
	}
    /**
     * Reports false, so callers that check existence first skip this resource.
     */
    public boolean exists() {
    	return false;
    }
    public IMarker findMarker(long id) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public int findMaxProblemSeverity(String type, boolean includeSubtypes, int depth) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    /**
     * Returns an empty string rather than null, so string operations on the extension do not fail.
     */
    public String getFileExtension() {
    	return "";
    }
    public IPath getFullPath() {
    	// A relative "." path in place of a workspace path.
    	return new Path(".");
    }
    public long getLocalTimeStamp() {
    	return 0;
    }
    public IPath getLocation() {
    	return new Path(".");
    }
    public URI getLocationURI() {
    	// Resolves "." against the JVM working directory, so the result is an absolute file URI
    	// that changes with where the process was started.
    	return new File(".").toURI();
    }
    public IMarker getMarker(long id) {
    	// Ignores the id and returns the wrapped marker for any value, including a null marker if
    	// one was passed in.
    	return this.marker;
    }
    public long getModificationStamp() {
    	return 0;
    }
    public String getName() {
    	// Example: getInstance(m, "Build", p) yields "Build", while a null name with id 7 yields
    	// the class name followed by "_7".
    	return this.name != null ? this.name : (this.getClass().getName() + "_" +id);
    }
    public String toString() {
    	// Delegates to getName, so logs and debug views show the same name.
    	return this.getName();
    }
    public IPathVariableManager getPathVariableManager() {
    	return null;
    }    
    public IContainer getParent() {
    	return null;
    }
    public Map getPersistentProperties() throws CoreException {
    	// Reads throw, yet setPersistentProperty below accepts a value and keeps nothing.
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public String getPersistentProperty(QualifiedName key) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public IProject getProject() {
    	// Null here, so callers must handle a resource that belongs to no project.
    	return null;
    }
    public IPath getProjectRelativePath() {
    	// Null, unlike getFullPath and getLocation, which return ".".
    	return null;
    }
    public IPath getRawLocation() {
    	return new Path(".");
    }
    public URI getRawLocationURI() {
    	return new File(".").toURI();
    }
    public ResourceAttributes getResourceAttributes() {
    	// A fresh object on each call; changes made to it are not stored, because
    	// setResourceAttributes ignores its argument.
    	return new ResourceAttributes();
    }
    public Map getSessionProperties() throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public Object getSessionProperty(QualifiedName key) throws CoreException {
    	throw new CoreException(new Status(Status.ERROR,pluginId,"Unsupported operation"));
    }
    public int getType() {
    	// 0 matches none of the IResource type constants FILE, FOLDER, PROJECT or ROOT, so type
    	// checks against them all fail.
    	return 0;
    }
    public IWorkspace getWorkspace() {
    	return null;
    }
    public boolean isAccessible() {
    	// Reports false, so code that acts only on accessible resources leaves this one alone.
    	return false;
    }
    public boolean isDerived() {
    	return false;
    }
    public boolean isDerived(int options) {
    	return false;
    }
    public boolean isHidden() {
    	return false;
    }
    public boolean isHidden(int options) {
    	return false;
    }
    public boolean isLinked() {
    	return false;
    }
    public boolean isVirtual() {
    	return false;
    }
    public boolean isLinked(int options) {
    	return false;
    }
    public boolean isLocal(int depth) {
    	return false;
    }
    public boolean isPhantom() {
    	return false;
    }
    public boolean isReadOnly() {
    	return false;
    }
    public boolean isSynchronized(int depth) {
    	return false;
    }
    public boolean isTeamPrivateMember() {
    	return false;
    }
    public boolean isTeamPrivateMember(int options) {
    	return false;
    }
    public void move(IPath destination, boolean force, IProgressMonitor monitor) throws CoreException {		
	}
    public void move(IPath destination, int updateFlags, IProgressMonitor monitor) throws CoreException {		
	}
    public void move(IProjectDescription description, boolean force, boolean keepHistory, IProgressMonitor monitor) throws CoreException {
	}
    public void move(IProjectDescription description, int updateFlags, IProgressMonitor monitor) throws CoreException {
	}
    public void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException {
	}
    public void revertModificationStamp(long value) throws CoreException {
	}
    public void setDerived(boolean isDerived) throws CoreException {
	}
    public void setDerived(boolean isDerived, IProgressMonitor monitor) throws CoreException {
	}
    public void setHidden(boolean isHidden) throws CoreException {
	}
    public void setLocal(boolean flag, int depth, IProgressMonitor monitor) throws CoreException {
	}
    public long setLocalTimeStamp(long value) throws CoreException {
    	// Stores nothing and returns 0, which matches getLocalTimeStamp.
    	return 0;
    }
    public void setPersistentProperty(QualifiedName key, String value) throws CoreException {
    }
    public void setReadOnly(boolean readOnly) {
    }
    public void setResourceAttributes(ResourceAttributes attributes) throws CoreException {
	}
    public void setSessionProperty(QualifiedName key, Object value) throws CoreException {
	}
    public void setTeamPrivateMember(boolean isTeamPrivate) throws CoreException {
	}
    public void touch(IProgressMonitor monitor) throws CoreException {
	}     
    /**
     * Like the other accept overloads, this one never calls the visitor.
     */
    public void accept(IResourceProxyVisitor visitor, int depth, int memberFlags) throws CoreException {
	}
}
