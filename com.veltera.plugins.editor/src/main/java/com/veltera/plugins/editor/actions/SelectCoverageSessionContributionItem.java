/*
 * Builds a dynamic menu with one radio item per coverage session, taken from CoverageManager, but
 * only while the active workbench part is a CoverageView. The item for the manager's selected
 * session starts checked, and choosing an item calls the view's selectSession with that session's
 * position in the list. serviceLocator is only assigned in initialize, which therefore has to run
 * before getContributionItems.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.views.CoverageView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

public class SelectCoverageSessionContributionItem extends CompoundContributionItem implements IWorkbenchContribution {
	private IServiceLocator serviceLocator;
	@Override
	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> menu = new ArrayList<IContributionItem>();
		IPartService partService = serviceLocator.getService(IPartService.class);
		if (partService != null) {
			IWorkbenchPart part = partService.getActivePart();
			if (part instanceof CoverageView) {
				CoverageView coverageView = (CoverageView)part;
				CoverageSession selectedSession = CoverageManager.getInstance().getSelectedSession();
				int x=0;
				for (CoverageSession session : CoverageManager.getInstance().getSessions()) {
					// The one-element array lets the lambda reach the action it is being passed to
					// before the local has been assigned.
					final Action[] action = new Action[1];
					// fIndex is the session's position in the iteration order of getSessions();
					// selectSession receives that position, not the session object.
					final int fIndex = x++;
					action[0] = new VelteraBaseAction(session.toString(), IAction.AS_RADIO_BUTTON, () -> {
						// The check state guards the call, so an item being unchecked does not
						// select its session.
						if (action[0].isChecked()) {
							coverageView.selectSession(fIndex);
						}
					});
					action[0].setImageDescriptor(VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/session.png"));
					action[0].setChecked(session == selectedSession);
					menu.add(new ActionContributionItem(action[0]));
				}
			}
		}
		// With no part service, or when the active part is not a CoverageView, the menu is empty.
		return menu.toArray(new IContributionItem[menu.size()]);
	}
	@Override
	public boolean isDynamic() {
		// Returning true makes the workbench rebuild the items each time the menu is shown, so new
		// sessions and the current selection appear.
		return true;
	}
	@Override
	public void initialize(IServiceLocator locator) {
		serviceLocator = locator;
	}
}
