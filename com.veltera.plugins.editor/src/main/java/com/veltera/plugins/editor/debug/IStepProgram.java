package com.veltera.plugins.editor.debug;

import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Implemented by debug elements that can step out of the current program; CAN_STEP_PROGRAM names
 * the property reporting canStepOutProgram.
 */
public interface IStepProgram {
	
	static final String rcsid = "$Id: IStepProgram.java,v 1.2 2007/02/02 16:14:29 devuser Exp $";
	
	
	/**
	 * Property name indicating whether the suspended thread can step out of the program
	 */
	public static final String CAN_STEP_PROGRAM = "canStepProgram"; //$NON-NLS-1$
	
	public IDebugTarget getDebugTarget();
	
	/**
	 * Returns whether the suspended thread can step out of the program
	 * 
	 * @return whether the suspended thread can step out of the program
	 */
	public boolean canStepOutProgram();
	
	/**
	 * Resumes (steps) suspended thread one step outside the program
	 */
	public void stepOutProgram();

}
