/*
 * Represents one data item declaration as a node in the fragment tree, with its level, picture,
 * usage, value, type name and label, plus flags for static class references, object references and
 * screen controls. Factory methods build the variants: level 88 and 78 items, screen items, class
 * references, and the parentless SUPER and SELF. The private constructor registers each
 * non-duplicate node with its parent's part root. Duplicates attached through addDuplicateVar are
 * listed with their primary by getDuplicatesVars and addAll, the latter filtered by flags.
 * getImage and getText give the icon and label.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class VarDecl extends IsFragment implements Comparable {

	/**
	 * Negative markers for graphicControlType; UNDEFINED marks a non-screen item, which the flag
	 * filters in accept depend on.
	 */
	public static final int GCT_UNDEFINED = -1;
	public static final int GCT_WINDOW = -2;
	public static final int GCT_CONTROL = -3;

	private String qualifiedName;
	private String typename;
	private String picture;
	private String value;
	private String usage;
	
	private int level;
	private int graphicControlType = GCT_UNDEFINED;
	private boolean isStatic;
	private boolean isObjectReference;
	private LinkedList<VarDecl> duplVars;

	/**
	 * Duplicated declarations skip root registration, and with no parent or no part root nothing
	 * is registered either.
	 */
	private VarDecl(IsFragment parent, String name, int line, String label, int level, String value, boolean isDuplicated, int endLine) {
		// 13: variable declaration fragment type
		super(parent, VARIABLE, name, line, line, endLine);
		this.qualifiedName = label;
		this.level = level;
		this.value = value;
		//
		// Register on root
		//
		IsFragment root;
		if (isDuplicated == false)
		{
			if ((parent != null) && ((root = parent.getPartRoot()) != null))
			{
				root.putVarDecl(this);
			}
		}
	}

	public VarDecl(IsFragment parent, String name, int line, String label, int level, String typename,
			String picture, String usage, String value, boolean isDuplicated, boolean isObjectRef, int endLine) {
		this(parent,name,line,label,level,value,isDuplicated, endLine);
		this.typename = typename;
		this.picture = picture;
		this.usage = usage;
		this.isObjectReference = isObjectRef;
	}

	/**
	 * generate an item of type VarDecl & with level 88
	 */
	public static VarDecl get88VarDecl(IsFragment parent, String name, int line, String label, int level, String value, boolean isDuplicated, int endLine) {
		return new VarDecl(parent,name,line,label,level,value,isDuplicated, endLine);
	}

	/**
	 * generate an item of type VarDecl with a graphic control type
	 */
	public static VarDecl getScreenVarDecl(IsFragment parent, String name, int line, String label,
			int level, int graphicControlType, boolean isDuplicated, int endLine) {
		VarDecl varDecl = new VarDecl(parent,name,line,label,level,null,isDuplicated, endLine);
		varDecl.setGraphicControlType(graphicControlType);
		return varDecl;
	}

	/**
	 * generate an item of type VarDecl & with level 78
	 */
	public static VarDecl get78VarDecl(IsFragment parent, String fragmentName, int fragmentLine, String value, int endLine) {
		// Climbs past enclosing variable fragments, so a level 78 item hangs off the nearest
		// non-variable ancestor, or has no parent if there is none.
		IsFragment tmpParent = parent;
		while(tmpParent != null && tmpParent.type == VARIABLE) {
			tmpParent = tmpParent.getParent();
		}
		return new VarDecl(tmpParent,fragmentName,fragmentLine,null,78,value,false, endLine);
	}

	public static VarDecl getClassVarDecl(IsFragment parent, String name, String typeName, 
			int line, String objectName, int endLine) {
		// Level 1 static object reference whose filename holds objectName; it is put on parent
		// directly in addition to the constructor's registration on the part root.
		VarDecl varDecl = new VarDecl(parent,name,line,null,1,typeName,null,null,null,false,true, endLine);
		varDecl.setFilename(objectName);
		varDecl.isStatic = true;

		if (parent != null) { //could be root
			parent.putVarDecl(varDecl);
		}

		return varDecl;
	}
	
	public static VarDecl getSuperVarDecl(String parentTypeName) {
		return new VarDecl(null,"SUPER",-1,"SUPER",1,parentTypeName,null,null,null,false,true, 0);
	}

	public static VarDecl getSelfVarDecl(String parentTypeName) {
		return new VarDecl(null,"SELF",-1,"SELF",1,parentTypeName,null,null,null,false,true, 0);
	}

	public int getGraphicControlType() {
		return graphicControlType;
	}

	public void setGraphicControlType(int graphicControlType) {
		this.graphicControlType = graphicControlType;
	}

	public void setStatic(boolean b) {
		isStatic = b;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public String getPicture() {
		return picture;
	}

	public int getLevel() {
		return level;
	}

	public String getValue() {
		return value;
	}

	@Override
	public Image getImage() {
		// Levels 77, 88 and 78 have their own icons; any other item with neither picture nor usage
		// is shown as a group.
		switch (level) {
		case 77:
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/var77.gif");
		case 88:
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/var88.gif");
		case 78:
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/var78.gif");
		}
		if (picture == null && usage == null) {
			return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/vargrp.gif");
		}
		return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/var.gif");
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}
	
	public String getUsage() {
		return usage;
	}
	
	public String getTypename() {
		return typename;
	}

	public boolean isObjectReference() {
		return isObjectReference;
	}

	@Override
	public String getText() {
		// Static class references read "class NAME as TYPE"; any other item gives its name
		// followed by getDescription.
		if (isStatic()) {
			return "class "+getName()+" as "+getTypename();
		}
		return getName() + " " + getDescription();
	}

	/**
	 * Appends only the parts that are set, for example label "WS-A", picture "9(4)", no usage and
	 * value "0" give "WS-A pic 9(4) value 0".
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		if (qualifiedName != null) {
			sb.append(qualifiedName);
		}
		if (picture != null) {
			sb.append(" pic ");
			sb.append(picture);
		}
		if (usage != null) {
			sb.append(" ").append(usage);
		}
		if (value != null) {
			sb.append(" value ");
			sb.append(value);
		}
		return sb.toString();
	}

	final void addDuplicateVar(VarDecl dup) {
		if (duplVars == null) {
			duplVars = new LinkedList<VarDecl>();
		}
		duplVars.add(dup);
	}

	/**
	 * Returns the duplicates in insertion order followed by this one, so the array always has at
	 * least one entry.
	 */
	public VarDecl[] getDuplicatesVars() {
		if (duplVars == null) {
			return new VarDecl[] { this };
		} else {
			VarDecl[] tmp = new VarDecl[duplVars.size() + 1];
			// toArray fills the leading slots and the last slot is then set to this.
			duplVars.toArray(tmp);
			tmp[duplVars.size()] = this;
			return tmp;
		}
	}

	/**
	 * Complete the passed list with the item of the vars that has duplicates
	 * 
	 * @param var
	 *            the vars whose duplicates should be searched
	 * @param list
	 *            the destination list
	 * @param flags
	 *            0 all variables</br> 1 graphic variables only</br> 2 no graphic
	 *            variables only</br> 3 no static nor graphic
	 */
	static void addAll(VarDecl var, List<VarDecl> list, int flags) {
		if (accept(var, flags)) {
			list.add(var);
		}
		if (var.duplVars != null) {
			for (VarDecl dup : var.duplVars) {
				if (accept(dup, flags)) {
					list.add(dup);
				}
			}
		}
	}

	/**
	 * Any flags value other than 0 to 3 accepts every variable.
	 */
	private static boolean accept(VarDecl var, int flags) {
		switch (flags) {
		case 0:
			return true;
		case 1:
			return var.getGraphicControlType() != VarDecl.GCT_UNDEFINED;
		case 2:
			return var.getGraphicControlType() == VarDecl.GCT_UNDEFINED;
		case 3:
			return !var.isStatic()
					&& var.getGraphicControlType() == VarDecl.GCT_UNDEFINED;
		}
		return true;
	}
	
	/**
	 * True as soon as one child is a VarDecl with a level other than 78 and 88; false with no
	 * children or when no child qualifies.
	 */
	public boolean hasNoLevel78_88Children() {
		if(children==null || children.isEmpty()) return false;
		for (IsFragment isf : children) {
			if( isf instanceof VarDecl &&
				((VarDecl)isf).getLevel() != 78 && 
				((VarDecl)isf).getLevel() != 88) 
				return true;
		}
		return false;
	}

}
