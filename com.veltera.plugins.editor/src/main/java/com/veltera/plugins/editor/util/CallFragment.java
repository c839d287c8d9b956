/*
 * A fragment of kind CALL that also keeps the called program's name and a call-type code, whose
 * label toString returns.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.swt.graphics.Image;

public class CallFragment extends IsFragment implements Comparable {
	public static final int PROGRAM = 0;
	public static final int LIBRARY_ROUTINE = 1;
	public static final int VARIABLE_NAME = 2;
	
	private String programName;
	private int callType = PROGRAM;
	
	public CallFragment(IsFragment parent, String name, int line, int column,
			int parentOffset, String pName, int cType) {
		super(parent, CALL, name, line, column, parentOffset);
		programName = pName;
		callType = cType;
	}

	public Image getImage() {
		return null;
	}

	public String getProgramName() {
		return programName;
	}
	
	public int getCallType() {
		return callType;
	}
	
	/**
	 * Any callType other than the three constants falls through to the default case and is
	 * labelled Program, like PROGRAM itself.
	 */
	public String toString() {
		switch(callType) {
		case LIBRARY_ROUTINE:
			return "Library Routine";
		case VARIABLE_NAME:
			return "Variable Name";
		case PROGRAM:
		default:
			return "Program";	
		}
	}
}
