package com.veltera.plugins.editor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Caches font instances by their font data, so that the same
 * font data always yields the same font instance.
 * The cached fonts must be disposed through <code>dispose</code>,
 * otherwise we may have a resource leak; the rule of thumb is
 * dispose them in e.g. a 
 * <code>ViewPart</code> before the SWT display
 * disposes. In a plugin, this can be done in the override
 * of the plugin<code>stop</code> method.
 */
public class FontProvider {

	/**
	 * Gives a FontData array value-based equality so it can key the cache. Plain arrays compare by
	 * identity, so a lookup would always miss.
	 */
	private static class FontDataArray {
		FontData[] data;
		FontDataArray(FontData[] data) {
			this.data= data;
		}
		public int hashCode() {
			// The hash is a sum and ignores order, while equals compares position by position.
			// Permuted arrays collide but stay distinct keys.
			int hash= 0;
			for (int i= 0; i < data.length; i++)
				hash+= data[i].hashCode();
			return hash;
		}
		public boolean equals(Object o) {
			if (!(o instanceof FontDataArray))
				return false;
			FontDataArray array= (FontDataArray) o;
			if (data.length != array.data.length)
				return false;
			for (int i= 0; i < data.length; i++)
				if (!data[i].equals(array.data[i]))
					return false;
			return true;
		}
	}

	protected Map fFontTable;

	public FontProvider() {
		fFontTable= new HashMap(10);
	}

	public void dispose() {
		for (Iterator it= fFontTable.values().iterator(); it.hasNext();) {
			Font font= (Font) it.next();
			font.dispose();
		}
	}

	/**
	 * Returns the font described by the given font data.
	 */
	public Font getFont(FontData data) {
		// Wraps the single data in a one-element array, so it shares a cache entry with an
		// explicit array holding the same data.
		return getFont(new FontData[] { data });
	}

	/**
	 * Returns the font described by the given font data.
	 */
	public Font getFont(FontData[] data) {
		
		if (data == null)
			return null;
		
		// The key keeps a reference to the caller's array; changing the array afterwards changes a
		// stored key.
		FontDataArray array= new FontDataArray(data);
		Font font= (Font) fFontTable.get(array);
		if (font == null) {
			// Must run on the SWT UI thread, where Display.getCurrent() returns that thread's
			// display.
			font= new Font(Display.getCurrent(), data);
			fFontTable.put(array, font);
		}
		return font;
	}
}
