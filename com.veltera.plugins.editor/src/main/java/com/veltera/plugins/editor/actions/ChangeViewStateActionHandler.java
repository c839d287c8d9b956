/*
 * Command handler that changes the presentation state of one view on the active page. It takes the
 * view id and a numeric state from the command parameters. If any piece is missing (a parameter,
 * the workbench, window, page or view), execution ends quietly, and the handler always returns
 * null.
 */
package com.veltera.plugins.editor.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ChangeViewStateActionHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    //Missing or invalid parameters are ignored; the state must be
    //one of the IWorkbenchPage.STATE_* values
    String viewId = event.getParameter("viewId");
    if (viewId == null) {
      return null;
    }
    String viewStateString = event.getParameter("state");
    if (viewStateString == null) {
      return null;
    }
    int viewState = -1;
    try {
      viewState = Integer.parseInt(viewStateString);
    } catch (NumberFormatException nfe) {
      return null;
    }
    // Only values from STATE_MINIMIZED through STATE_RESTORED are applied. A state of "-1" is
    // parsed but ignored here, and "abc" already returned above, so neither changes anything.
    if (viewState >= IWorkbenchPage.STATE_MINIMIZED && viewState <= IWorkbenchPage.STATE_RESTORED) {
      IWorkbench wb = PlatformUI.getWorkbench();
      if (wb == null) {
        return null;
      }
      IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
      if (win == null) {
        return null;
      }
      IWorkbenchPage page = win.getActivePage();
      if (page == null) {
        return null;
      }
      IViewReference viewRef = page.findViewReference(viewId);
      if (viewRef == null) {
        return null;
      }
      page.setPartState(viewRef, viewState);
    }
    return null;
  }

}
