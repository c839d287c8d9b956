package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.handlers.ChangeCurrentSettingModeHandler;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Menu of the setting modes shared by all open velteRa projects, in a compiler section and a
 * runtime section.
 */
public class ChangeAllCurrentSettingModesContributionItem extends CompoundContributionItem implements IWorkbenchContribution {

	public ChangeAllCurrentSettingModesContributionItem() {
	}
	
	/** Returns contribution items presenting the setting modes common to all velteRa projects. */
	protected IContributionItem[] getContributionItems() {
		
		final List<IProject> projectList = new ArrayList<IProject>();
		IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject p : allProjects) {
			if (hasVelteraNature(p)) {
				projectList.add(p);
			}
		}
		IProject[] projects = projectList.toArray(new IProject[projectList.size()]);
		
		final List<IContributionItem> items = new ArrayList<IContributionItem>();
		// With no open velteRa project the menu is empty.
		if (projects.length > 0) {
			final String[] titles = new String[] {"Compiler mode", "Runtime mode"};
			final boolean[] runtimes = new boolean[] {false, true};
			for (int i = 0; i < titles.length; i++) {
				final Action a = new DisabledAction(titles[i]);
				items.add(new ActionContributionItem(a));
				final boolean runtime = runtimes[i];
				
				// One-element array filled by getCommonSettingsModes; modes[0] is then read as the
				// active mode.
				final String[] modes = new String[1];
				final String[] settingModes = ChangeCurrentSettingModeHandler.getCommonSettingsModes(projects, modes, runtime);
				final String activeMode = modes[0];
				for (final String mode : settingModes) {
					// The holder lets the lambda reach its own action, which does not exist yet
					// when the lambda is built.
					final Action[] holder = new Action[1];
					holder[0] = new VelteraBaseAction(mode, IAction.AS_RADIO_BUTTON, () -> {
						// Only the radio item that ends up checked applies its mode, so
						// deselecting the previous item changes nothing.
						if (holder[0].isChecked()) {
							for (final IProject p : projects) {
								// Every velteRa project gets the mode and has its options saved.
								PluginUtilities.setCurrentSettingMode(mode, runtime, p);
								PluginUtilities.saveProjectOptions(p);
							}
						}
					});
					holder[0].setChecked(mode.equals(activeMode));
					items.add(new ActionContributionItem(holder[0]));
				}
			}
		}
		
		return items.toArray(new IContributionItem[items.size()]);
	}

	@Override
	public boolean isDynamic() {
		// Dynamic, so the items are rebuilt each time the menu is shown.
		return true;
	}

	@Override
	public void initialize(IServiceLocator serviceLocator) {
	}
	
	/** Disabled action used as a section title. */
	private static class DisabledAction extends Action {
		DisabledAction(String title) {
			super(title, IAction.AS_PUSH_BUTTON);
			setEnabled(false);
		}
		@Override
		public void run() {
		}
	}
	
	private static boolean hasVelteraNature(IProject project) {
		try {
			// Closed projects and projects whose nature lookup throws count as not velteRa.
			return (project != null && project.isOpen()
					&& (project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature")) != null); //$NON-NLS-1$
		} catch (CoreException e) {
		}
		return false;
	}

}
