/*
 * Exposes the children of an IsFragment to the Eclipse properties view, one property per child,
 * named after the child. Each property value is a CopyPropertySource for that child, so the view
 * can expand it into that copy file's details. The descriptor and source arrays are built once in
 * the constructor, and the setter methods do nothing.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class CopyBookListPropertySource implements IPropertySource {
	private IsFragment            copyBookList;
	private IPropertyDescriptor [] pds;
	private IPropertySource []     ps;

	CopyBookListPropertySource() {
		this(null);
	}

	CopyBookListPropertySource(IsFragment copyBookList) {
		this.copyBookList = copyBookList;

		// A null list produces empty arrays, so the view shows no properties instead of failing.
		if (this.copyBookList != null) {
			IsFragment [] fragments = copyBookList.getChildren();
			pds = new IPropertyDescriptor [fragments.length];
			ps  = new IPropertySource [fragments.length];

			for (int i = 0; i < fragments.length; i++) {
				// Every child must be a CopyFragment, or the cast throws ClassCastException while
				// the object is being built.
				CopyFragment copy = (CopyFragment) fragments [i];

				pds [i] = new PropertyDescriptor(copy.getName(),
												 copy.getName());

				ps [i] = new CopyPropertySource(copy);
			}
		} else {
			pds	= new IPropertyDescriptor [0];
			ps	= new IPropertySource [0];
		}
	}

	public String toString() {
		return "";
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor [] getPropertyDescriptors() {
		return pds;
	}

	/**
	 * Searches the arrays in order, so if two children share a name, the first one's source is
	 * returned for both. An unknown id returns null.
	 */
	public Object getPropertyValue(Object id) {
		for (int i = 0; i < pds.length; i++) {
			if (pds [i].getId().equals(id))
				return ps [i];
		}

		return null;
	}

	public boolean isPropertySet(Object arg0) {
		return false;
	}

	public void resetPropertyValue(Object arg0) {
	}

	public void setPropertyValue(Object arg0, Object arg1) {
	}

}
