/*
 * Reconnects the single remote server selected in the remote servers view and refreshes the view
 * when the connection comes back, while a failed reconnect is only logged.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.RemoteServersView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ReconnectRemoteServerHandler extends AbstractHandler {

	public ReconnectRemoteServerHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		RemoteServersView view = (RemoteServersView) HandlerUtil
				.getActivePart(event);
		IStructuredSelection sel = view.getSelection();
		// Acts only when exactly one element is selected and it is a RemoteServer; otherwise the
		// command does nothing.
		if (sel.size() == 1 && sel.getFirstElement() instanceof RemoteServer) {
			RemoteServer server = (RemoteServer) sel.getFirstElement();
			server.reconnect();
			// The connection state is read after reconnect returns, so the view is refreshed only
			// on success.
			if (server.isConnected()) {
				view.refresh();
			} else {
				PluginUtilities.logMessage(
						IsresourceBundle.getString("connection_failed_msg"),
						1);
			}
		}
		return null;
	}
}
