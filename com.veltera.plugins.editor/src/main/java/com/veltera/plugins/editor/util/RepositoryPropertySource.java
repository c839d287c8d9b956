/*
 * Shows a repository fragment's children as read-only properties, one per child. Each property's
 * id and label are the child's name, and its value is an Entry pairing that name with the child's
 * type name. Without a fragment both arrays are empty.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class RepositoryPropertySource implements IPropertySource {
	
	private IsFragment repository;
	private IPropertyDescriptor[] pds;
	/**
	 * Parallel to pds: entries[i] is the value for pds[i].
	 */
	private Entry[] entries;

	RepositoryPropertySource() {
		this(null);
	}
	
	RepositoryPropertySource(IsFragment repository) {
		this.repository = repository;
		if (this.repository != null) {
			IsFragment[] children = repository.getChildren();
			pds = new IPropertyDescriptor[children.length];
			entries = new Entry[children.length];
			for (int i = 0; i < children.length; i++) {
				String classId = children[i].getName();
				// Every child must be a VarDecl, else the constructor throws ClassCastException.
				String javaName = ((VarDecl)children[i]).getTypename();
				pds[i] = new PropertyDescriptor(classId, classId);
				entries[i] = new Entry(classId, javaName);
			}
		} else {
			pds = new IPropertyDescriptor[0];
			entries = new Entry[0];
		}
	}
	
	public String toString() {
		// Empty, so the source itself renders as blank text.
		return "";
	}
	
	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return pds;
	}

	public Object getPropertyValue(Object id) {
		// Linear scan; with duplicate child names the first match wins.
		for (int i = 0; i < pds.length; i++) {
			if (pds[i].getId().equals(id)) {
				return entries[i];
			}
		}
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}
	
	public static class Entry {

		private String cobolName;
		private String javaName;

		Entry(String cobolName, String javaName) {
			this.cobolName = cobolName;
			this.javaName = javaName;
		}
		
		public String getCobolName() {
			return cobolName;
		}
		
		public String getJavaName() {
			return javaName;
		}
		
		/**
		 * Shows the type name as the entry's text.
		 */
		public String toString() {
			return javaName;
		}
	}

}
