package com.veltera.plugins.editor.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;

/**
 * Checks a Java package name, e.g. the package of the generated service bridge beans.
 */
public class PackageName {
	public static final int VALID = 0;
	public static final int INVALID = 1;

	/**
	 * A null or empty name is INVALID, as is one JDT rejects (a segment that is not a Java
	 * identifier or is a keyword). Discouraged names, such as upper-case segments, are VALID.
	 */
	public static int check(String name) {
		IStatus status = JavaConventions.validatePackageName(name, JavaCore.VERSION_17, JavaCore.VERSION_17);
		return status.getSeverity() == IStatus.ERROR ? INVALID : VALID;
	}
}
