package com.veltera.plugins.editor.util.intf;

/**
 * Runtime constants.
 */
public interface RuntimeConstants {

	/**
	 * The no-log suffix
	 */
	public static final String NOLOG_SUFFIX = " $$";
}
