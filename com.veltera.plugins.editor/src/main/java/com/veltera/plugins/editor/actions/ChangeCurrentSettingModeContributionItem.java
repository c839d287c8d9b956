/*
 * Builds a radio menu of setting modes for the velteRa projects in the current selection each time
 * the menu is shown. initialize must run first, because getContributionItems reads the selection
 * and the active part through the stored service locator and then asks
 * VelteraProjectSelectionSourceProvider for the projects. For a compiler section and a runtime
 * section it adds a disabled title and separators, then one radio item per mode from
 * ChangeCurrentSettingModeHandler.getCommonSettingsModes, checked when that mode equals the active
 * mode the call reports. Choosing an item sets that mode on every selected project and saves each
 * project's options.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.handlers.ChangeCurrentSettingModeHandler;
import com.veltera.plugins.editor.sourceproviders.VelteraProjectSelectionSourceProvider;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Menu of the setting modes shared by the velteRa projects in the current selection, in a compiler
 * section and a runtime section.
 */
public class ChangeCurrentSettingModeContributionItem extends CompoundContributionItem implements IWorkbenchContribution {

	/**
	 * Set by initialize; getContributionItems dereferences it, so menus can be built only after
	 * initialize.
	 */
	private IServiceLocator serviceLocator;

	public ChangeCurrentSettingModeContributionItem() {
	}
	
	/** Returns contribution items presenting the setting modes of the selected velteRa projects. */
	protected IContributionItem[] getContributionItems() {
		
		final ISelectionService ss = serviceLocator.getService(ISelectionService.class);
		final List<IContributionItem> items = new ArrayList<IContributionItem>();
		if (ss != null) {
			final ISelection s = ss.getSelection();
			final IPartService ps = serviceLocator.getService(IPartService.class);
			final IWorkbenchPart wp = ps.getActivePart();
			final IProject[] projects = VelteraProjectSelectionSourceProvider.getSelectedVelteraProjects(wp, s);
			// No selected velteRa projects yields an empty menu.
			if (projects != null) {
				final String[] titles = new String[] {"Compiler mode", "Runtime mode"};
				final boolean[] runtimes = new boolean[] {false, true};
				for (int i = 0; i < titles.length; i++) {
					// A separator precedes every section after the first, and another follows each
					// title, giving title, separator, compiler modes, separator, title, separator,
					// runtime modes.
					if (i > 0) {
						final Separator sep = new Separator();
						items.add(sep);
					}
					
					final Action a = new DisabledAction(titles[i]);
					items.add(new ActionContributionItem(a));
					final Separator sep = new Separator();
					items.add(sep);
					
					final boolean runtime = runtimes[i];
					
					// modes is an out-parameter: getCommonSettingsModes writes the active mode
					// into modes[0] while returning the mode list.
					final String[] modes = new String[1];
					final String[] settingModes = ChangeCurrentSettingModeHandler.getCommonSettingsModes(projects, modes, runtime);
					final String activeMode = modes[0];
					
					for (final String mode : settingModes) {
						// Only the label loses a leading "@"; the full mode string is still
						// compared and stored, so "@debug" shows as "debug".
						String modeTitle = mode.startsWith("@") ? mode.substring(1) : mode;
						// The one-element array lets the lambda reach the action it is passed to,
						// which is not yet assigned when the lambda is created.
						final Action[] holder = new Action[1];
						holder[0] = new VelteraBaseAction(modeTitle, IAction.AS_RADIO_BUTTON, () -> {
							// A radio group also runs the item being unchecked, so only the newly
							// checked item applies its mode.
							if (holder[0].isChecked()) {
								for (final IProject p : projects) {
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
		}
		
		return items.toArray(new IContributionItem[items.size()]);
	}

	@Override
	public boolean isDynamic() {
		// Dynamic, so the menu is rebuilt from the current selection each time it is shown.
		return true;
	}
	
	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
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
}
