package com.veltera.plugins.editor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The class TreeStructuredData is the representation of the structured data.
 * @param <T> is the type of data.
 */
public class TreeStructuredData<T> {
	
	private List<TreeStructuredData<T>> items;
	private TreeStructuredData<T> parentItem;
	private T data;
	
	/**
	 * Constructor for TreeStructuredData class.
	 */
	public TreeStructuredData() {
		items = new ArrayList<TreeStructuredData<T>>();
	}
	
	/**
	 * Constructor for TreeStructuredData class.
	 * @param data is the data.
	 */
	public TreeStructuredData(T data) {
		this.items = new ArrayList<TreeStructuredData<T>>();
		this.data = data;
		// Null data is rejected here, though the no-argument constructor and setData allow it.
		if(this.data == null) {
			throw new IllegalArgumentException("null");
		}
	}
	
	public TreeStructuredData<T> getParentItem() {
		return parentItem;
	}

	public T getData() {
		return data;
	}
		
	public void setData(T data) {
		this.data = data;
	}

	public TreeStructuredData<T>[] getItems() {
		return items.toArray(new TreeStructuredData[items.size()]);
	}
	
	/**
	 * Method addItem add the given item.
	 * @param item to add.
	 */
	public void addItem(TreeStructuredData<T> item) {
		// A node has at most one parent, so it is detached from its old parent first. If that
		// parent is this node, the item moves to the end.
		if(item.getParentItem() != null) {
			item.getParentItem().removeItem(item);
		}
		items.add(item);
		item.parentItem = this;
	}
	
	/**
	 * Method addItem add the given item in the given index.
	 * @param index, position.
	 * @param item to add.
	 */
	public void addItem(int index, TreeStructuredData<T> item) {
		if(item.getParentItem() != null) {
			item.getParentItem().removeItem(item);
		}
		// An out-of-range index, including a negative one, appends instead of throwing. If the
		// item was already a child here, its removal shifts later indices before the insert.
		if(index < 0 || index >= items.size()) {
			items.add(item);
		}
		else {
			items.add(index, item);			
		}
		item.parentItem = this;
	}
	
	/**
	 * Method removeItem remove the given item.
	 * @param item to remove.
	 * @return boolean.
	 */
	public boolean removeItem(TreeStructuredData<T> item) {
		// Children are matched by identity, since equals compares only data and would match
		// another child with equal data.
		boolean ret = false;
		for(int i = 0; i < items.size() && !ret; i++) {
			if(items.get(i) == item) {
				items.remove(i);
				ret = true;
			}
		}
		if(ret) {
			item.parentItem = null;
		}
		return ret;
	}

	/**
	 * Method removeItem remove the given index.
	 * @param index of item to remove.
	 * @return the removed item.
	 */
	public TreeStructuredData<T> removeItem(int index) {
		if(index >= 0 && index < items.size()) {
			TreeStructuredData<T> res = items.remove(index);
			if(res != null) {
				res.parentItem = null;
			}
			return res;
		}
		return null;
	}

	/**
	 * Method removeAllItems removes all items.
	 */
	public void removeAllItems() {
		int nb = getItemCount();
		// The count is taken first and index 0 is removed each time, since every removal shifts
		// the rest down.
		for(int v=0; v<nb; v++) {
			removeItem(0);
		}
	}

	/**
	 * Method getItem retrieve the given item.
	 * @param index where is the item.
	 * @return the given item.
	 */
	public TreeStructuredData<T> getItem(int index) {
		if(index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}
	
	/**
	 * Method indexOf return the index of the given data.
	 * @param item position.
	 * @return index, position.
	 */
	public int indexOf(TreeStructuredData<T> item) {
		return items.indexOf(item);
	}

	/**
	 * Method getItemCount retrieve the items number.
	 * @return the number of items.
	 */
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Method addItems add the given array of items.
	 * @param items_ array to add.
	 */
	public void addItems(TreeStructuredData<T>[] items_) {
		for (TreeStructuredData data : items_) {
			addItem(data);
		} 
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality and hashCode depend only on data, not on parent or children.
		if(!(other instanceof TreeStructuredData)) {
			return false;
		}
		TreeStructuredData otherT = (TreeStructuredData) other;
		if(data == null) {
			return otherT.data == null;
		}
		return otherT.data != null && otherT.data.equals(data);
	}
	
	/**
	 * Returns a hash code value for this object.
	 */
	@Override
	public int hashCode() {
		return data == null? 0 : data.hashCode();
	}
	
	@Override
	public String toString() {
		return data == null? "<null>" : data.toString();
	}
}
