/*
 * A node in a tree of variable-mapping entries, each tied to one variable declaration, with public
 * in/out names, types, flags, a value and an integer direction code. Children are kept in an owned
 * list. setHidden clears a node's mapping, and changeDirection rewrites direction codes down the
 * tree.
 */
package com.veltera.plugins.editor.service;

import com.veltera.interfaces.compiler.IVariableDeclaration;

import java.util.ArrayList;
import java.util.List;

public class DataMapItem {
	public IVariableDeclaration vd;
	public int direction;
	public boolean useGroupIn,useGroupOut,mandatoryIn,mandatoryOut,nullableIn,nullableOut;
	public String nameIn,nameOut,typeIn,typeOut,value;
	public boolean hidden;

	private final List<DataMapItem> children=new ArrayList<DataMapItem>();

	public DataMapItem(IVariableDeclaration vd){
		this.vd=vd;
	}

	public void addChild(DataMapItem item){
		children.add(item);
	}

	public void removeChild(int index){
		children.remove(index);
	}

	public void removeChild(DataMapItem item){
		children.remove(item);
	}


	public int getChildCount() {
		return children.size();
	}


	public DataMapItem getChild(int i) {
		return children.get(i);
	}


	/**
	 * Whatever value is passed, this sets direction to 0 and clears every in/out name, type and
	 * flag. It leaves value and the children untouched.
	 */
	public void setHidden(boolean bool) {
		hidden=bool;
		direction=0;
		nameIn=null;
		nameOut=null;
		typeIn=null;
		typeOut=null;
		useGroupIn=false;
		useGroupOut=false;
		mandatoryIn=false;
		mandatoryOut=false;
		nullableIn=false;
		nullableOut=false;
	}

	/**
	 * Recursive. A hidden node stops the walk, so nothing under it changes. For example, with
	 * from=1 and to=2, every visible node with direction 1 becomes 2, and nodes with other codes
	 * keep them.
	 */
	public static void changeDirection(DataMapItem item, int from, int to) {
		if (item.hidden){
			return;
		}
		if (item.direction==from){
			item.direction=to;
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			changeDirection(item.getChild(i), from, to);
		}
	}


}
