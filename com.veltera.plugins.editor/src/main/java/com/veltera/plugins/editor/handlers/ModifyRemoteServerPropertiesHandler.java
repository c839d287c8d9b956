/*
 * Reloads and re-applies the settings of one remote server chosen in the remote servers view. The
 * command acts only when exactly one element is selected and it is a RemoteServer. The work runs
 * on a new background thread.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.RemoteServersView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ModifyRemoteServerPropertiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		RemoteServersView view = (RemoteServersView)HandlerUtil.getActivePart(event);
		IStructuredSelection sel = view.getSelection();
		// An empty or multi-element selection, or one that is not a RemoteServer, makes the
		// command do nothing.
		if ( sel.size() == 1 && sel.getFirstElement() instanceof RemoteServer ) {
			final RemoteServer server = (RemoteServer)sel.getFirstElement();
			// A new thread does the fetch and the push, so execute returns at once without waiting
			// for either call.
			new Thread(() -> {				
				try {					
					server.getSettings(true);
					server.getClient().setServerConfiguration();
				} catch (Exception e) {
					// Only the first line of the message is logged. If the message is null, the
					// exception's toString is used instead, so the logged text is never empty.
					PluginUtilities.logError(String.valueOf(e.getMessage() != null ? e.getMessage() : e).split("\\n")[0]);
				}
			}).start();
			
		}    	
		return null;
	}
}
