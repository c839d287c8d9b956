/*
 * Describes the file named by a CopyFragment's copy path as read-only properties for the Eclipse
 * properties view. The constructor builds descriptor and value lists in parallel, and index i of
 * pds is answered by values[i] in getPropertyValue. When the path maps to a workspace IFile, seven
 * properties are shown, including linked and path. Otherwise five come from java.io.File alone.
 */
package com.veltera.plugins.editor.util;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class CopyPropertySource implements IPropertySource {
	private static final DateFormat   dateFormat   = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
	private static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		
	private CopyFragment			  copy;
	private IPropertyDescriptor [] 	  pds;
	private String []                 values;
		
	CopyPropertySource(CopyFragment copy) {
		this.copy = copy;
		
		List list_pds    = new ArrayList();
		List list_values = new ArrayList();
		
		File filename    = new File(copy.getCopy());
		// A null result selects the java.io.File branch and drops the "linked" and "path"
		// descriptors. Both lists must stay in the same order, so a new property needs a
		// descriptor and a value added at matching positions.
		IFile workspaceFile = PluginUtilities.getFileForLocation(copy.getCopy());
			
		list_pds.add (new PropertyDescriptor("editable",      "editable"));
		list_pds.add (new PropertyDescriptor("last modified", "last modified"));
		
		if (workspaceFile != null)
			list_pds.add (new PropertyDescriptor("linked",        "linked"));
		
		list_pds.add (new PropertyDescriptor("location",      "location"));
		list_pds.add (new PropertyDescriptor("name",          "name"));
		
		if (workspaceFile != null)
			list_pds.add (new PropertyDescriptor("path",          "path"));
		
		list_pds.add (new PropertyDescriptor("size",          "size"));
		
		if (workspaceFile != null) {
			list_values.add ("" + !workspaceFile.isReadOnly());
			// File.lastModified() returns 0 for a missing file, so such a file shows the epoch as
			// its date.
			list_values.add (dateFormat.format(new Date(filename.lastModified())));
			list_values.add ("" + workspaceFile.isLinked());
			list_values.add ("" + workspaceFile.getLocation());
			list_values.add (workspaceFile.getName());
			list_values.add ("" + workspaceFile.getFullPath());
		} else {
			list_values.add ("" + filename.canWrite());
			list_values.add (dateFormat.format(new Date(filename.lastModified())));
			list_values.add ("" + filename.getAbsolutePath());
			list_values.add (filename.getName());
		}
		// The size is appended in both branches, keeping it last in step with the "size"
		// descriptor. It uses the default locale's grouping, so 12345 bytes shows as "12,345
		// bytes" in an English locale, and a missing file shows 0.
		list_values.add (numberFormat.format(filename.length()) + " bytes");
			
		this.pds = (IPropertyDescriptor []) 
			list_pds.toArray(new IPropertyDescriptor[list_pds.size()]);
		
		this.values = (String []) 
			list_values.toArray(new String[list_values.size()]);
	}
		
	public Object getEditableValue() {
		return this;
	}
	
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return pds;
	}
	
	/**
	 * Linear lookup by descriptor id; an id that was not added, such as "path" when there is no
	 * workspace file, returns null.
	 */
	public Object getPropertyValue(Object id) {
		for (int i = 0; i < pds.length; i++) {
			if (pds [i].getId().equals(id))
				return values [i];
		}
		
		return null;
	}
	
	public boolean isPropertySet(Object property) {
		return false;
	}
	
	public void resetPropertyValue(Object property) {}
	
	public void setPropertyValue(Object id, Object value) {}
		
	public String toString() {
		return "";
	}
	
	public CopyFragment getCopy() {
		return this.copy;
	}
}
