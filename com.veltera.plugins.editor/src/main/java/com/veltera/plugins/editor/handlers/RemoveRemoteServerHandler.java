/*
 * Handles the remove command for a remote server: it asks for confirmation, deletes the server
 * through the RemoteServerManager singleton, strips the server's lowercased name from the
 * connected-server property of open projects with the veltera nature, and then refreshes the view.
 * The projects are updated after the manager removal and before the refresh, so the view is
 * redrawn only once every project has been rewritten.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.RemoteServersView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Removes the selected remote server after confirmation. It is also dropped from the server list
 * of every veltera project.
 */
public class RemoveRemoteServerHandler extends AbstractHandler {

	public RemoveRemoteServerHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		RemoteServersView view = (RemoteServersView) HandlerUtil
				.getActivePart(event);
		IStructuredSelection sel = view.getSelection();
		// Multiple selections and non-server selections are ignored without a message.
		if (sel.size() == 1 && sel.getFirstElement() instanceof RemoteServer) {
			RemoteServer server = (RemoteServer) sel.getFirstElement();
			MessageBox mb = new MessageBox(HandlerUtil.getActiveShell(event),
					SWT.OK | SWT.CANCEL);
			mb.setText(IsresourceBundle.getString("remove_remote_server_lbl"));
			mb.setMessage(IsresourceBundle
					.getString("server_remove_confirm_msg"));
			// Cancelling or closing the box returns a value other than SWT.OK, which leaves the
			// server and every project unchanged.
			if (mb.open() == SWT.OK) {
				RemoteServerManager.getInstance().removeRemoteServer(server);
				// Matching uses the lowercased name: for a server named "Dev", only entries
				// exactly equal to "dev" are dropped.
				updateVelteraProjects(server.getName().toLowerCase());
				view.refresh();
			}
		}
		return null;
	}

	/**
	 * Rewrites the comma-separated "connected_to_server" property of each veltera project,
	 * dropping every entry equal to server. For example, "a,b,a" with server "a" becomes "b".
	 * Projects with no matching entry are neither written nor saved.
	 */
	private void updateVelteraProjects(String server) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = workspaceRoot.getProjects();
		for (int i = 0; i < projects.length; i++) {
			IProject project = projects[i];
			try {
				// isOpen is tested first because hasNature throws CoreException for a closed
				// project; projects without the nature are skipped.
				if (project.isOpen() && project.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) {
					String connectedServer = PluginUtilities.getPersistentProperty(project, "Default", "connected_to_server");
					if (connectedServer != null) {
						// split drops trailing empty strings, so "a,b," yields two entries, while
						// an empty property yields one empty entry.
						String[] servers = connectedServer.split("\\,");
						StringBuilder sb = new StringBuilder();
						boolean update = false;
						for (String sn : servers) {
							if (sn.equals(server)) {
								update = true;
							} else {
								if (sb.length() > 0) {
									sb.append(',');
								}
								sb.append(sn);
							}
						}
						if (update) {
							PluginUtilities.setPersistentProperty(project, "Default", "connected_to_server", sb.toString());
							PluginUtilities.saveProjectOptions(project);
						}
					}
				}
			} catch (CoreException e) {
				// A failure on one project is logged and the loop goes on with the next project.
				PluginUtilities.log(e);
			}
		}

	}
}
