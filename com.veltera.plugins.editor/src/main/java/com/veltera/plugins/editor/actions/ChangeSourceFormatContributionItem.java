/*
 * Builds a radio menu of source formats for the active velteRa editor each time it is shown.
 * getContributionItems finds the active editor through the service locator that initialize stores.
 * For a VelteraEditor it adds six radio items, each checked when getSourceFormat returns its code
 * and each calling the matching setter when chosen. radioAction wraps each setter so that only the
 * item being checked runs it.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Radio menu that shows and changes the source format of the active velteRa editor.
 */
public class ChangeSourceFormatContributionItem extends CompoundContributionItem implements IWorkbenchContribution {

	/**
	 * Set by initialize and read by every getContributionItems call.
	 */
	private IServiceLocator serviceLocator;

	public ChangeSourceFormatContributionItem() {
	}
	
	/**
	 * Relies on initialize having set serviceLocator; an active editor that is not an
	 * VelteraEditor gives an empty menu.
	 */
	protected IContributionItem[] getContributionItems() {
		final IPageService ips = serviceLocator.getService(IPageService.class);
		final IEditorPart activeEditor = ips.getActivePage().getActiveEditor();
		final List<IContributionItem> items = new ArrayList<IContributionItem>();
		if (activeEditor instanceof VelteraEditor) {
			final VelteraEditor editor = (VelteraEditor) activeEditor;
			{
				final VelteraBaseAction action = radioAction("Auto", () -> editor.setSourceFormatDefault());
				// Codes checked are 0 Auto, 1 ANSI, 2 Terminal, 3 Free, 5 Variable and 6 Long
				// Line; code 4 or any other value leaves no item checked.
				action.setChecked(editor.getSourceFormat() == 0);
				items.add(new ActionContributionItem(action));
			}
			{
				final VelteraBaseAction action = radioAction("ANSI", () -> editor.setSourceFormatAnsi());
				action.setChecked(editor.getSourceFormat() == 1);
				items.add(new ActionContributionItem(action));
			}
			{
				final VelteraBaseAction action = radioAction("Terminal", () -> editor.setSourceFormatTerminal());
				action.setChecked(editor.getSourceFormat() == 2);
				items.add(new ActionContributionItem(action));
			}
			{
				final VelteraBaseAction action = radioAction("Free", () -> editor.setSourceFormatFree());
				action.setChecked(editor.getSourceFormat() == 3);
				items.add(new ActionContributionItem(action));
			}
			{
				final VelteraBaseAction action = radioAction("Variable", () -> editor.setSourceFormatVariable());
				action.setChecked(editor.getSourceFormat() == 5);
				items.add(new ActionContributionItem(action));
			}
			{
				final VelteraBaseAction action = radioAction("Long Line", () -> editor.setSourceFormatLongLine());
				action.setChecked(editor.getSourceFormat() == 6);
				items.add(new ActionContributionItem(action));
			}
		}
		return items.toArray(new IContributionItem[items.size()]);
	}
	
	/**
	 * Radio action that runs its task only when it becomes the checked item.
	 */
	private static VelteraBaseAction radioAction(final String text, final Runnable task) {
		// The holder array lets the lambda read the checked state of the action it belongs to.
		final VelteraBaseAction[] holder = new VelteraBaseAction[1];
		holder[0] = new VelteraBaseAction(text, IAction.AS_RADIO_BUTTON, () -> {
			// Selecting a radio item also runs the item being unchecked; this check keeps that
			// item from calling its setter.
			if (holder[0].isChecked()) {
				task.run();
			}
		});
		return holder[0];
	}
	
	@Override
	public boolean isDynamic() {
		// Dynamic, so the checked item follows the editor's current format each time the menu
		// opens.
		return true;
	}
	
	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}
}
