/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IClass;
import com.veltera.interfaces.compiler.ICobolMethod;

/**
 * A method of a class, from METHOD-ID to END METHOD.
 */
class CobolMethod extends Pcc implements ICobolMethod {

	String methodName;

	@Override
	public String getMethodName() {
		return methodName;
	}

	/**
	 * The stand-in does not resolve the types of the parameters.
	 */
	@Override
	public IClass[] getParameterTypes() {
		return null;
	}

	@Override
	public IClass getReturnType() {
		return null;
	}
}
