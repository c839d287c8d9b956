/*
 * Tests the plugin's view-state commands on the Problems view. The fixed commands combine a state
 * prefix (maxview, minview or resview) with a view suffix. The parameterised changeViewState
 * command takes a view id and a numeric state as strings, through changeViewState(). setUp opens
 * the Problems view and keeps its reference, and tearDown restores and hides it so the next test
 * finds it in its normal state.
 */
package com.veltera.plugins.editor.tests.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Minimise, maximise and restore common views by command. */
public class ViewStateTest {
	private static final String CMD = "com.veltera.plugins.editor.commands.";
	private IWorkbenchPage page;
	private IHandlerService handlers;
	private IViewReference problems;

	@Before
	public void setUp() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		page.showView(IPageLayout.ID_PROBLEM_VIEW);
		// The reference is kept so part states can be read and reset without looking the view up
		// again.
		problems = page.findViewReference(IPageLayout.ID_PROBLEM_VIEW);
	}

	@After
	public void tearDown() {
		// Restores before hiding, so a maximised or minimised state does not carry over to later
		// tests.
		page.setPartState(problems, IWorkbenchPage.STATE_RESTORED);
		page.hideView(problems);
	}

	@Test
	public void viewCommandsMaximiseMinimiseAndRestoreTheOpenView() throws Exception {
		handlers.executeCommand(CMD + "maxview.problems", null);
		assertEquals(IWorkbenchPage.STATE_MAXIMIZED, page.getPartState(problems));
		handlers.executeCommand(CMD + "resview.problems", null);
		assertEquals(IWorkbenchPage.STATE_RESTORED, page.getPartState(problems));
		handlers.executeCommand(CMD + "minview.problems", null);
		assertEquals(IWorkbenchPage.STATE_MINIMIZED, page.getPartState(problems));
		// a view that is not open is left closed
		handlers.executeCommand(CMD + "maxview.bookmarks", null);
		assertNull(page.findViewReference(IPageLayout.ID_BOOKMARKS));
	}

	@Test
	public void changeViewStateTakesViewIdAndStateAndIgnoresBadParameters() throws Exception {
		// State "1" maximises and "2" restores; "3", "-1" and "max" leave the state unchanged, so
		// the view is still maximised after them.
		changeViewState(IPageLayout.ID_PROBLEM_VIEW, "1");
		assertEquals(IWorkbenchPage.STATE_MAXIMIZED, page.getPartState(problems));
		changeViewState(IPageLayout.ID_PROBLEM_VIEW, "3");
		changeViewState(IPageLayout.ID_PROBLEM_VIEW, "-1");
		changeViewState(IPageLayout.ID_PROBLEM_VIEW, "max");
		assertEquals(IWorkbenchPage.STATE_MAXIMIZED, page.getPartState(problems));
		changeViewState(IPageLayout.ID_PROBLEM_VIEW, "2");
		assertEquals(IWorkbenchPage.STATE_RESTORED, page.getPartState(problems));
		// Even with a valid state, a view that is not open is not opened.
		changeViewState(IPageLayout.ID_BOOKMARKS, "0");
		assertNull(page.findViewReference(IPageLayout.ID_BOOKMARKS));
	}

	private void changeViewState(String viewId, String state) throws Exception {
		// generateCommand pairs the command with its parameter map; all values, the state
		// included, are passed as strings.
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		handlers.executeCommand(ParameterizedCommand.generateCommand(commands.getCommand(CMD + "changeViewState"),
				Map.of("viewId", viewId, "state", state)), null);
	}
}
