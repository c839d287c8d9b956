/*
 * Implements a modification-only watchpoint for the Eclipse breakpoint framework. Its settings
 * (watched variable, property, environment name, hex display, condition and line) live as
 * attributes on its marker rather than in fields. Watchpoints on workspace files get a resource
 * marker created under the file's scheduling rule; any other storage gets an in-memory
 * BreakpointMarker linked back to the watchpoint and its editor. Equality and hashing combine the
 * storage with the variable, property and environment names compared ignoring case. toString
 * renders those names with the last value passed to setValue.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IWatchpoint;

public class VelteraWatchpoint extends Breakpoint implements IWatchpoint {

	/**
	 * Marker attribute keys read and written by the accessors below.
	 */
	public static final String PROPERTY_NAME = "propertyname";
    public static final String VAR_NAME = "varname";
    public static final String ENV_NAME = "envname";
    public static final String HEXADECIMAL = "hexadecimal";
    public static final String PARAGRAPH_NAME = "paragraphname";
    public static final String METHOD_NAME = "methodname";
    public static final String CONDITION_TYPE = "condition_type";
    public static final String CONDITION_VALUE = "condition_value";
    /**
     * Last value reported for the watched item. It is kept only in memory and used only by
     * toString.
     */
    private String value;
    private IStorage storage;
    /**
     * Cached by getClassName after the first lookup from the storage name.
     */
    private String className;

	/**
	 * Used by the breakpoint manager to restore a watchpoint from its marker.
	 */
	public VelteraWatchpoint() {
	}

	public VelteraWatchpoint(final String envName, final String propertyName, final String variableName, final boolean isHex, final boolean flagenabled, 
	        final String conditionType, final String conditionValue, 
	        final IStorage storage, final int lineNumber, final VelteraEditor editor) throws CoreException {
		super();
        this.storage = storage;
		// Creating the marker and setting its attributes inside one workspace runnable groups them
		// into a single workspace operation.
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
			    IMarker ma = null;
			    BreakpointMarker m = null;
			    String markerType = "com.veltera.plugins.editor.VelteraEditor.VelteraWatchpointMarker";
			    if (VelteraWatchpoint.this.storage instanceof IFile)
	                ma = ((IFile)VelteraWatchpoint.this.storage).createMarker(markerType);
	            else
	                ma = m = new BreakpointMarker(markerType);
				// setMarker must come first, because every setter below writes to getMarker(). The
				// model identifier attribute ties the marker to this debug model.
				setMarker(ma);
				ma.setAttribute("org.eclipse.debug.core.id", getModelIdentifier());
				setEnabled(flagenabled);
				setLineNumber(lineNumber);
                if (envName != null)
                    setEnvName(envName);
                if (propertyName != null)
                    setPropertyName(propertyName);
				if (variableName != null)
				    setVariableName(variableName);
				setHexadecimal(isHex);
				// A condition value is stored only together with a condition type; a value given
				// without a type is dropped.
				if (conditionType != null) {
				    setConditionType(conditionType);
				    setConditionValue(conditionValue);
				}
				// m is non-null only for non-file storage, and only then is the in-memory marker
				// given the watchpoint and editor.
				if (m != null) {
				    m.setBreakpoint(VelteraWatchpoint.this);
				    m.setEditor(editor);
				}
			}
		};
        // File markers are created under the file's marker rule; other storage has no resource to
        // lock, so a null rule is used.
        if (this.storage instanceof IFile)
            run(getMarkerRule((IFile)this.storage), wr);
		else
			run(null, wr);
	}
	
	public VelteraWatchpoint(String variableName, IStorage storage, int lineNumber, VelteraEditor editor) throws CoreException {
	    // Shortcut that creates an enabled watchpoint with decimal display and no environment,
	    // property or condition.
	    this(null, null, variableName, false, true, null, null, storage, lineNumber, editor);
	}

	public void setLineNumber(int lineNumber) throws CoreException {
		getMarker().setAttribute(IMarker.LINE_NUMBER, lineNumber);
	}

	public int getLineNumber() {
        // An unset line attribute reads as 0.
        return getMarker().getAttribute(IMarker.LINE_NUMBER, 0);
	}

	/**
	 * Only value changes are watched: access queries answer false, modification queries answer
	 * true, and both setters ignore their argument.
	 */
	public boolean isAccess() throws CoreException {
		return false;
	}

	public boolean isModification() throws CoreException {
		return true;
	}

	public void setAccess(boolean access) throws CoreException {
	}

	public void setModification(boolean modification) throws CoreException {
	}
	
	public boolean supportsAccess() {
		return false;
	}

	public boolean supportsModification() {
		return true;
	}

	public String getModelIdentifier() {
		return "VelteraDebugModel";
	}
    
    /**
     * The no-argument getters return null when the attribute is unset. The overloads with a
     * default let equals, hashCode and toString use "" instead.
     */
    public String getVariableName(){
        return getVariableName(null);
    }
    
    public String getVariableName(String default_) {
        return getMarker().getAttribute(VAR_NAME, default_);
    }

	public void setVariableName(String name) throws CoreException {
	    getMarker().setAttribute(VAR_NAME, name);
	}
	
    public String getPropertyName(){
        return getPropertyName(null);
    }
    
    public String getPropertyName(String default_) {
        return getMarker().getAttribute(PROPERTY_NAME, default_);
    }

    public void setPropertyName(String name) throws CoreException {
        getMarker().setAttribute(PROPERTY_NAME, name);
    }
	
    public String getConditionType(){
        return getConditionType(null);
    }
    
    public String getConditionType(String default_) {
        return getMarker().getAttribute(CONDITION_TYPE, default_);
    }

    public void setConditionType(String name) throws CoreException {
        getMarker().setAttribute(CONDITION_TYPE, name);
    }
	
    public String getConditionValue(){
        return getConditionValue(null);
    }
    
    public String getConditionValue(String default_) {
        return getMarker().getAttribute(CONDITION_VALUE, default_);
    }

    public void setConditionValue(String name) throws CoreException {
        getMarker().setAttribute(CONDITION_VALUE, name);
    }

    public String getEnvName(){
        return getEnvName(null);
    }
    
    public String getEnvName(String default_) {
        return getMarker().getAttribute(ENV_NAME, default_);
    }

    public void setEnvName(String name) throws CoreException {
        getMarker().setAttribute(ENV_NAME, name);
    }

    public boolean isHexadecimal(){
        return isHexadecimal(false);
    }
    
    public boolean isHexadecimal(boolean default_) {
        return getMarker().getAttribute(HEXADECIMAL, default_);
    }

    public void setHexadecimal(boolean b) throws CoreException {
        getMarker().setAttribute(HEXADECIMAL, b);
    }

	/**
	 * With no environment, class "Prog", variable "X", no property and value "5", this yields
	 * "Prog.X = 5". With environment "E" it yields "env::E = 5".
	 */
	public String toString() {
	    StringBuilder b = new StringBuilder();
	    String env = getEnvName();
        if (env != null)
            b.append("env::"+env);
        else {
            b.append(getClassName());
            b.append(".");
    	    b.append(getVariableName(""));
    	    String property = getPropertyName();
    	    if (property != null)
    	        b.append("::"+property);
        }
	    b.append(" = ");
	    b.append(value);
		return b.toString();
	}
	
    public void setValue(String value) {
        this.value = value;
    }

	/**
	 * Hands back the current marker, which for non-file storage is the in-memory BreakpointMarker.
	 */
	protected IMarker ensureMarker() throws DebugException {
	    return getMarker();
	}

	public String getClassName() {
	    if (className == null)
	        className = PluginUtilities.getVelteraClassName(getStorage().getName());
	    return className;
	}
	
	public IStorage getStorage() {
	    if (storage != null)
	        return storage;
	    // Watchpoints restored through the no-argument constructor have no storage field, so the
	    // marker's resource is used when it is a file; otherwise the result is null.
	    IResource res = getMarker().getResource();
	    if (res instanceof IFile)
	        return (IFile) res;
	    return null;
	}

    public boolean equals(IStorage storage, String variableName, String propName, String envName) {
        // Storages match when both are null or when they are equal. Names compare ignoring case,
        // with unset attributes read as "". A null argument never matches, because
        // equalsIgnoreCase returns false for null.
        return equals(this.getStorage(), storage) && 
            this.getVariableName("").equalsIgnoreCase(variableName) &&
            this.getPropertyName("").equalsIgnoreCase(propName) &&
            this.getEnvName("").equalsIgnoreCase(envName);
    }

    private boolean equals(Object o, Object ownerWp) {
        if (o != null)
            return ownerWp != null ? o.equals(ownerWp) : false;
        else
            return ownerWp == null;
    }

    /**
     * Only storage and the three names count; enabled state, line, hex flag and condition are
     * ignored.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof VelteraWatchpoint))
            return false;
        VelteraWatchpoint ibp = (VelteraWatchpoint) obj;
        return equals(ibp.getStorage(), ibp.getVariableName(""), ibp.getPropertyName(""),
                ibp.getEnvName(""));
    }

    public int hashCode() {
        IStorage s = getStorage();
        int h = s != null ? s.hashCode() : 0;
        // Name lengths rather than contents enter the hash because equalsIgnoreCase treats "abc"
        // and "ABC" as equal. Both have length 3, so watchpoints that are equal under equals
        // always hash alike.
        h = 31 * h + getVariableName("").length();
        h = 31 * h + getPropertyName("").length();
        h = 31 * h + getEnvName("").length();
        return h;
    }

}
