/*
 * Opens the product documentation in an external browser. A local copy is used when the
 * online-docs preference is off and the configured path exists. Otherwise the URL comes from the
 * resource bundle.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenVelteRaDocHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String browserUrl = null;
		// Both conditions must hold to use the local copy. If local docs are preferred but the
		// path does not exist, the online URL is used.
		if ( !VelteraEditorPlugin.getBooleanFromStore("veltera.viewonlinedoc")) {
			String locpath = VelteraEditorPlugin.getStringFromStore("veltera.localdocloc");
			File locfile = new File(locpath);
			if ( locfile.exists()) {
				browserUrl = "file://"+locpath;
			}
		}
		if ( browserUrl == null ) {
			browserUrl = IsresourceBundle.getString("veltera.documentation.url");
		}
		PluginUtilities.openBrowser(browserUrl, IWorkbenchBrowserSupport.AS_EXTERNAL);
		return null;
	}
}
