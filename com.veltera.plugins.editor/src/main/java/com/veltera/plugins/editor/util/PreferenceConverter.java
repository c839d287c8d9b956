package com.veltera.plugins.editor.util;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;

public class PreferenceConverter {

	/**
	 * Declare the default color.
	 */
	private final static RGB COLOR_DEFAULT = new RGB(0, 0, 0);

	/**
	 * Sets the default value in the given preference store.
	 * 
	 * @param store
	 *            the preference store.
	 * @param name
	 *            the preference name.
	 * @param value
	 *            the new default value.
	 */
	public static void setDefault(IPreferenceStore store, String name,
			RGB value) {
		store.setDefault(name, StringConverter.asString(value));
	}

	/**
	 * Returns the RGB value of the preference with the given name.
	 * 
	 * @param store
	 *            the preference store.
	 * @param name
	 *            the preference name.
	 */
	public static RGB getColor(IPreferenceStore store, String name) {
		return basicGetColor(store.getString(name));
	}

	/**
	 * Returns the default RGB value of the preference with the given name.
	 * 
	 * @param store
	 *            the preference store.
	 * @param name
	 *            the preference name.
	 */
	public static RGB getDefaultColor(IPreferenceStore store, String name) {
		return basicGetColor(store.getDefaultString(name));
	}

	/**
	 * Sets the RGB value for the given preference name.
	 * 
	 * @param store
	 *            the preference store.
	 * @param name
	 *            the preference name.
	 * @param value
	 *            the new RGB value.
	 */
	public static void setValue(IPreferenceStore store, String name, RGB value) {
		RGB old = getColor(store, name);
		if (old == null || !old.equals(value)) {
			store.putValue(name, StringConverter.asString(value));
			store.firePropertyChangeEvent(name, old, value);
		}
	}

	/**
	 * Get the RGB value for the preference with the given name. Return the
	 * default color if a value cannot be retrieved.
	 */
	private static RGB basicGetColor(String encoded) {
		if ("".equals(encoded)) {
			return COLOR_DEFAULT;
		}
		RGB rgb = StringConverter.asRGB(encoded, null);
		if (rgb == null) {
			return COLOR_DEFAULT;
		}

		return rgb;
	}

}
