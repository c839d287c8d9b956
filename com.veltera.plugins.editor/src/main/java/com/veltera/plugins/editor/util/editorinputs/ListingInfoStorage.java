/*
 * Read-only IEncodedStorage over a stream supplied by the caller, identified by a path string that
 * serves as name, full path, equality key and hash. The charset and InputStreamProvider are stored
 * and handed back unchanged.
 */
package com.veltera.plugins.editor.util.editorinputs;

import com.veltera.interfaces.debugger.InputStreamProvider;

import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

/**
 * A read-only, input stream based storage identified by a path.
 */
public class ListingInfoStorage extends PlatformObject implements IEncodedStorage {

    private final InputStream is;
    private final String	path;
    private final InputStreamProvider isp;
    private final String	charset;

    public ListingInfoStorage(InputStream is, String path, InputStreamProvider isp, String charset) {
        this.is = is;
        this.path = path;
        this.isp = isp;
        this.charset = charset;
    }

    public InputStreamProvider getInputStreamProvider() {
        return isp;
    }
    
    public InputStream getContents() throws CoreException {
    	// The same stream instance is returned on every call, so once one reader has consumed it,
    	// later callers get a stream with nothing left to read.
    	return is;
    }

    public IPath getFullPath() {
    	return new Path(path);
    }

    public String getName() {
    	return path;
    }

    public boolean isReadOnly() {
        return true;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof ListingInfoStorage)) {
            return false;
        }
        ListingInfoStorage storage = (ListingInfoStorage) obj;
        
        // Only the path is compared, so two storages with different streams or charsets but the
        // same path are equal, which keeps equals consistent with hashCode.
        return this.path.equals(storage.path);
    }
    
    public int hashCode() {
        return this.path.hashCode();
    }

	public String getCharset() throws CoreException {
		return charset;
	}
    
}
