/*
 * Builds, each time the menu is shown, a submenu for a single selected project that has the
 * velteRa nature or comes wrapped in a project adapter. A persistent project property holds a
 * comma-separated, lower-cased list of server names. Each currently connected server gets a check
 * box that shows whether its name is in that list. Toggling a box rewrites the whole list and
 * saves the project options. A separator and a command entry for adding a server end the submenu.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.VelteraProjectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Builds a remote-servers submenu for one selected velteRa project: a check box per connected
 * server, then an entry to add a server.
 */
public class RemoteServerConnectionContributionItem extends CompoundContributionItem implements IWorkbenchContribution {
	private IServiceLocator serviceLocator;

	@Override
	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> l = new ArrayList<>();
		final ISelectionService selServ = serviceLocator.getService(ISelectionService.class);
		if (selServ != null) {
			ISelection sel = selServ.getSelection();
			if (sel instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) sel;
				// Only a selection of exactly one element yields the submenu; empty or multiple
				// selections return no items.
				if (ss.size() == 1) {
					IProject proj = null;
					Object o = ss.getFirstElement();
					if (o instanceof IProject) {
						IProject project = (IProject) ss.getFirstElement();
						try {
							// If the nature check throws CoreException, proj stays null and no
							// submenu is built.
							if (project.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature"))
								proj = project;
						} catch (CoreException e) {
						}
					} else if (o instanceof VelteraProjectAdapter) {
						// Adapter-wrapped projects are accepted without a nature check.
						proj = ((VelteraProjectAdapter) o).getProject();
					}
					if (proj != null) {
						final IProject project = proj;
						final String connected_to = PluginUtilities.getPersistentProperty(proj,
								"Default", "connected_to_server");
						final Set<String> connected = new LinkedHashSet<>();
						if (connected_to != null) {
							// Lower-casing before splitting makes matching ignore case, so
							// "SrvA,srvb" gives {srva, srvb}. The LinkedHashSet keeps stored order
							// and drops duplicates.
							String[] split = connected_to.toLowerCase().split("\\,");
							for (String s : split)
								connected.add(s);
						}
						final MenuManager manager = new MenuManager(IsresourceBundle.getString("remote_servers_lbl"));
						for (RemoteServer server : RemoteServerManager.getInstance().getServers()) {
							// Disconnected servers get no entry, but their names stay in the set
							// and are written back on the next toggle.
							if (server.isConnected()) {
								// The one-element array lets the lambda refer to the action it
								// belongs to, because the action does not exist yet when the
								// lambda is created.
								final Action[] actions = new Action[1];
								actions[0] = new VelteraBaseAction(server.getName(), Action.AS_CHECK_BOX, () -> {
									if (actions[0].isChecked())
										connected.add(actions[0].getText().toLowerCase());
									else
										connected.remove(actions[0].getText().toLowerCase());
									// The set is rejoined without a trailing comma, so {srva,
									// srvb} is stored as "srva,srvb".
									StringBuilder sb = new StringBuilder();
									for (String s : connected) {
										if (sb.length() > 0)
											sb.append(',');
										sb.append(s);
									}
									PluginUtilities.setPersistentProperty(project,
											"Default",
											"connected_to_server", sb.toString());
									PluginUtilities.saveProjectOptions(project);
								});
								// The initial check state compares lower-cased names, matching how
								// the stored list is normalised.
								actions[0].setChecked(connected.contains(server.getName().toLowerCase()));
								manager.add(actions[0]);
							}
						}
						manager.add(new Separator());
						final CommandContributionItem addItem = new CommandContributionItem(
								new CommandContributionItemParameter(serviceLocator, null,
										"com.veltera.plugins.editor.commands.newRemoteServer", Collections.EMPTY_MAP,
										VelteraEditorPlugin.getDefault().getImageProvider()
												.getDescriptor("/add_item.gif"),
										null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null,
										false));
						manager.add(addItem);
						// The submenu is added even when no server is connected, and then it holds
						// only the add entry.
						l.add(manager);
					}
				}
			}
		}
		return l.toArray(new IContributionItem[l.size()]);
	}

	/**
	 * Being dynamic makes the workbench call getContributionItems again each time the menu is
	 * shown, so the entries follow the current selection.
	 */
	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}
}
