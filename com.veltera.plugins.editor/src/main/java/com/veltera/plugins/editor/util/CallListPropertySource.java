/*
 * Shows the children of a call-list fragment as read-only properties. The constructor builds two
 * parallel arrays once: each child CallFragment gets a descriptor whose id and label are both its
 * name, stored at the same index as the fragment. Looking up that id returns the fragment itself.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/*
 * This is where the actual implementation of the code populates items in the
 * aggregate CallList header entry
 */
public class CallListPropertySource implements IPropertySource {
	private IsFragment callList;
	private IPropertyDescriptor[] pds;
	private CallFragment[] cfs;

	CallListPropertySource() {
		this(null);
	}

	CallListPropertySource(IsFragment callList) {
		this.callList = callList;
		if (this.callList != null) {
			IsFragment[] aGrps = callList.getChildren();
			pds = new IPropertyDescriptor[aGrps.length];
			cfs = new CallFragment[aGrps.length];
			for (int i = 0; i < aGrps.length; i++) {
				// Every child must be a CallFragment, or this cast throws ClassCastException.
				CallFragment cf = (CallFragment) aGrps[i];
				pds[i] = new PropertyDescriptor(cf.getName(), cf.getName());
				cfs[i] = cf;
			}
		} else {
			// With no list both arrays are empty, so no descriptors are offered and every lookup
			// returns null.
			pds = new IPropertyDescriptor[0];
			cfs = new CallFragment[0];
		}
	}

	public String toString() {
		return "";
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return pds;
	}

	public Object getPropertyValue(Object propertyName) {
		// The search is linear, and if two children share a name, the first one wins.
		for (int i = 0; i < pds.length; i++) {
			if (pds[i].getId().equals(propertyName))
				return cfs[i];
		}
		return null;
	}

	/**
	 * Nothing is ever reported as set, and the reset and set methods below do nothing, so these
	 * values cannot be edited.
	 */
	public boolean isPropertySet(Object obj) {
		return false;
	}

	public void resetPropertyValue(Object obj) {
	}

	public void setPropertyValue(Object obj, Object obj1) {
	}
}
