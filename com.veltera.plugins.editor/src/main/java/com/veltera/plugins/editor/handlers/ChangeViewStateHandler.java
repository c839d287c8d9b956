/*
 * Minimizes, maximizes or restores one of a fixed set of workbench views in response to a command.
 * execute gets the active page, then calls init to turn the command id into a view id and a page
 * state, which are stored in the two fields. It changes the view only when init found a match and
 * the view has a reference on that page. The fields are instance state, so their values persist
 * between executions until init overwrites them. For that reason init must run before they are
 * read.
 */
package com.veltera.plugins.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;

public class ChangeViewStateHandler extends AbstractHandler {
	/**
	 * Workbench view id chosen by init for the current command, or null when the command id
	 * matched no branch.
	 */
	protected String viewId;
	/**
	 * One of the IWorkbenchPage STATE_ constants set by init, or -1 as the no-match marker;
	 * execute treats any negative value as no match, so every state assigned here has to be
	 * non-negative.
	 */
	protected int state;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// When the window has no active page nothing happens at all, not even init, and the fields
		// keep whatever an earlier execution left in them.
		IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
		if (page != null) {
			// Must come before the check below so the fields describe this event's command rather
			// than a previous one.
			init(event);
			// Both conditions are needed: an unmatched id leaves null and -1, and either of them
			// alone is enough to skip the view lookup.
			if (viewId != null && state >= 0) { 
				// A view with no reference on this page yields null here and is left untouched, so
				// the command does not open views that are not already present.
				IViewReference rvw = page.findViewReference(viewId);
				if (rvw != null) {
					// For example, the command ending in resview.outline sets ContentOutline with
					// STATE_RESTORED, and that view is restored here if the page holds it.
					page.setPartState(rvw, state);
				}
			}
		}
		// The handler produces no result value; its only effect is the state change on the page.
		return null;
	}

	/**
	 * Ids follow "com.veltera.plugins.editor.commands." + minview, maxview or resview + "." + a
	 * view key; for example "...maxview.console" gives ConsoleView with STATE_MAXIMIZED.
	 * Supporting a new view takes three branches, one per state. The reset comes first so an
	 * unmatched id always leaves null and -1.
	 */
	protected void init(ExecutionEvent event) {
		viewId = null;
		state = -1;
		// Each branch compares the full command id by exact, case-sensitive equals, and the chain
		// stops at the first match. Each matching branch sets both fields together, so viewId and
		// state are always either both assigned or both left at their reset values.
		if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.breakpoints")) {
			viewId = "org.eclipse.debug.ui.BreakpointView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.breakpoints")) {
			viewId = "org.eclipse.debug.ui.BreakpointView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.breakpoints")) {
			viewId = "org.eclipse.debug.ui.BreakpointView";
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.outline")) {
			viewId = "org.eclipse.ui.views.ContentOutline";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.outline")) {
			viewId = "org.eclipse.ui.views.ContentOutline";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.outline")) {
			viewId = "org.eclipse.ui.views.ContentOutline";
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.problems")) {
			// Tracing minview.problems: viewId becomes the Problems view id and state becomes
			// STATE_MINIMIZED, so execute minimizes that view if the page has it.
			viewId = "org.eclipse.ui.views.ProblemView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.problems")) {
			viewId = "org.eclipse.ui.views.ProblemView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.problems")) {
			viewId = "org.eclipse.ui.views.ProblemView";
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.console")) {
			viewId = "org.eclipse.ui.console.ConsoleView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.console")) {
			viewId = "org.eclipse.ui.console.ConsoleView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.console")) {
			viewId = "org.eclipse.ui.console.ConsoleView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.search")) {
			viewId = "org.eclipse.search.ui.views.SearchView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.search")) {
			viewId = "org.eclipse.search.ui.views.SearchView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.search")) {
			viewId = "org.eclipse.search.ui.views.SearchView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.bookmarks")) {
			viewId = "org.eclipse.ui.views.BookmarkView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.bookmarks")) {
			viewId = "org.eclipse.ui.views.BookmarkView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.bookmarks")) {
			viewId = "org.eclipse.ui.views.BookmarkView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.tasks")) {
			viewId = "org.eclipse.ui.views.TaskList";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.tasks")) {
			viewId = "org.eclipse.ui.views.TaskList";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.tasks")) {
			viewId = "org.eclipse.ui.views.TaskList"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.errorlog")) {
			// The errorlog key maps to the PDE runtime log view, so a command key and the view id
			// it selects need not share a name.
			viewId = "org.eclipse.pde.runtime.LogView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.errorlog")) {
			viewId = "org.eclipse.pde.runtime.LogView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.errorlog")) {
			viewId = "org.eclipse.pde.runtime.LogView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.history")) {
			// The history key selects the generic history view; all three of its branches use the
			// same view id and differ only in state.
			viewId = "org.eclipse.team.ui.GenericHistoryView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.history")) {
			viewId = "org.eclipse.team.ui.GenericHistoryView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.history")) {
			viewId = "org.eclipse.team.ui.GenericHistoryView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.debug")) {
			viewId = "org.eclipse.debug.ui.DebugView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.debug")) {
			viewId = "org.eclipse.debug.ui.DebugView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.debug")) {
			viewId = "org.eclipse.debug.ui.DebugView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.variables")) {
			viewId = "org.eclipse.debug.ui.VariableView";
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.variables")) {
			viewId = "org.eclipse.debug.ui.VariableView";
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.variables")) {
			viewId = "org.eclipse.debug.ui.VariableView"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.minview.properties")) {
			viewId = "org.eclipse.ui.views.PropertySheet"; 
			state = IWorkbenchPage.STATE_MINIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.maxview.properties")) {
			viewId = "org.eclipse.ui.views.PropertySheet"; 
			state = IWorkbenchPage.STATE_MAXIMIZED; 
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.resview.properties")) {
			viewId = "org.eclipse.ui.views.PropertySheet"; 
			state = IWorkbenchPage.STATE_RESTORED; 
		}
	}
}
