package com.veltera.plugins.editor.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list that is kept sorted using the comparator, or the <code>compareTo()</code>
 * method if there is none.
 * Objects added to this list need to implement the java.lang.Comparable
 * interface. Elements can be added by calling <code>add(Comparable)</code>.
 */
public class SortedList {
	
	private ArrayList list;
	private Comparator comparator;

	/**
	 * Creates a new sorted list.
	 */
	public SortedList() {
		list = new ArrayList();
	}
	
	/**
	 * Creates a new sorted list.
	 */
	public SortedList(Comparator comparator) {
		list = new ArrayList();
		this.comparator = comparator;
	}

	/**
	 * Adds the specified element to this list, before the first element not less than it.
	 * @return <code>-1</code> if the element is <code>null</code>, otherwise the index.
	 */
	public int add(Comparable element) {
		// Null is never stored, and -1 signals that it was rejected.
		if (element == null) {
			return -1;
		}
		
		int size= list.size();
		int i = 0;
		// Linear scan to the first element not less than the new one, so a new element goes before
		// existing equal ones: adding 3 to [1, 3] returns 1.
		while (i < size && compare(element, list.get(i)) > 0) {
			i++;
		}
		
		list.add(i, element);
		
		return i;
	}

	private int compare(Comparable element, Object o) {
		// The new element is always the left-hand argument.
		return comparator != null ? comparator.compare(element, o) : element.compareTo(o);
	}
	
	/**
	 * Removes the first element of this list that compares equal to the specified element.
	 */
	public void removeElement(Comparable element) {
		int index= indexOf(element);
		if (index >= 0) {
			list.remove(index);
		}
	}
	
	/**
	 * Gets the element at the specified position from this list.
	 */
	public Object get(int index) {
		return list.get(index);
	}

	/**
	 * Returns the index in this list of the specified element, or <code>-1</code> if
	 * the element is not in this list.
	 * 
	 * @param element  the element to search for
	 * @return the index of the element, or <code>-1</code> if element is not in this list.
	 */
	public int indexOf(Comparable element) {
		if (element == null) {
			return -1;
		}
		
		int size= list.size();
		for (int i = 0; i < size; i++) {
		    // Matches on a comparison result of 0, not on equals.
		    if (compare(element, list.get(i)) == 0)
		        return i;
		}
		
		return -1;
	}
	
	/**
	 * Gets the size of the list i.e. the number of elements contained in the list.
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * Removes all elements from this list.
	 */
	public void clear() {
		list.clear();
	}
	
	public void setElementAt(int i, Comparable elem) {
		// Replaces the element without re-sorting, so the caller must keep the order.
		list.set(i, elem);
	}
}
