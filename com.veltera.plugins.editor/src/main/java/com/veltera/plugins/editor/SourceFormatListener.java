/*
 * Listener receiving a SourceFormatEvent through its single sourceFormatChanged callback.
 */
package com.veltera.plugins.editor;

import java.util.EventListener;

public interface SourceFormatListener extends EventListener {

	public void sourceFormatChanged(SourceFormatEvent event);

}
