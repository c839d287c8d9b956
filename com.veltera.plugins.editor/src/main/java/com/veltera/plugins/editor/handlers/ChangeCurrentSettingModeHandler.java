/*
 * Lets the user choose the current setting mode and build type for one or more selected projects
 * at once. For each kind it offers only the modes that every selected project has, including modes
 * from connected servers. It preselects the current mode when all projects agree on it. A new
 * choice is written to each project, and each project's options are saved.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.SetCurrentModeDialog;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.sourceproviders.VelteraProjectSelectionSourceProvider;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ChangeCurrentSettingModeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection sel = HandlerUtil.getCurrentSelection(event);
		IProject[] projects = VelteraProjectSelectionSourceProvider.getSelectedVelteraProjects(HandlerUtil.getActivePart(event), sel);
		if (projects != null) {
			openDialog(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(), projects);
		}
		return null;
	}
	
	public static void openDialog(Shell shell, IProject[] projects) {
		String[] commonCM = new String[1];
		String[] commonSettingsModes = getCommonSettingsModes(projects, commonCM, false);
		String currentCM = commonCM[0];
		
		String[] commonBT = new String[1];
		String[] buildTypes = getCommonSettingsModes(projects, commonBT, true);
		String currentBT = commonBT[0];
		
		String title = projects.length == 1 ? projects[0].getName() : "";

		String[] modes = new SetCurrentModeDialog(shell, title, commonSettingsModes, currentCM, buildTypes, currentBT).openDialog();
		// modes holds the chosen setting mode and then the build type. If the projects had no
		// shared current mode, that value is null, so any choice counts as a change and is applied
		// to every project.
		if (modes != null && (!modes[0].equals(currentCM) || !modes[1].equals(currentBT))) {
			for (IProject project : projects) {
				PluginUtilities.setCurrentSettingMode(modes[0], false, project);
				PluginUtilities.setCurrentSettingMode(modes[1], true, project);
				PluginUtilities.saveProjectOptions(project);
			}
		}
	}
	
	/**
	 * Counts each mode once per project listing, skipping Default, and keeps only the modes whose
	 * count equals the number of projects. For example, if one project lists Debug and Fast and
	 * another lists Debug, the counts are Debug=2 and Fast=1, so only Debug is returned, in
	 * first-seen order.
	 */
	public static String[] getCommonSettingsModes(IProject[] projects, String[] currentCM, boolean isBuild) {
		Map<String, Integer> c = new LinkedHashMap<>();
		String pcm = null;
		for (IProject project : projects) {
			for (String smode : PluginUtilities.getSettingModes(project, isBuild)) {
				if ("Default".equals(smode)) {
					continue;
				}
				Integer v = c.get(smode);
				c.put(smode, v != null ? v + 1 : 1);
			}
			String servers = PluginUtilities.getPersistentProperty(project, "Default", "connected_to_server");
			if (servers != null) {
				for (String tname : servers.split("\\,")) {
					RemoteServer t = RemoteServerManager.getInstance().getServer(tname);
					if (t != null && t.isConnected()) {
						for (String smode : PluginUtilities.getSettingModes(t, isBuild)) {
							if (smode.equals("Default")) {
								continue;
							}
							// Server modes are prefixed with the server name, so mode Fast on
							// server s1 becomes @s1.Fast and is never counted together with a
							// project's own Fast.
							smode = "@" + t.getName() + "." + smode;
							Integer v = c.get(smode);
							c.put(smode, v != null ? v + 1 : 1);
						}
					}
				}
			}
			// "ncrm" marks projects that have different current modes
			if (pcm != "ncrm") {
				String cm = PluginUtilities.getCurrentSettingMode(project, isBuild);
				if (pcm == null || pcm.equals(cm)) {
					pcm = cm;
				} else {
					pcm = "ncrm";
				}
			}
		}
		List<String> list = new ArrayList<>();
		for (String key : c.keySet()) {
			if (c.get(key) == projects.length) {
				list.add(key);
			}
		}
		// The disagreement marker becomes null so callers see no common current mode. The
		// out-array receives the value only when it has a slot.
		if (pcm == "ncrm") {
			pcm = null;
		}
		if (currentCM != null && currentCM.length > 0) {
			currentCM[0] = pcm;
		}
		return list.toArray(new String[list.size()]);
	}
}
