/*
 * Toggles tracing on the current debug target from a toolbar toggle command. Three things are kept
 * in step: the command's "STYLE" state, the tool item's selection and the target's tracing flag.
 * When the state is off, a dialog builds a start command; when it is on, a trace-off command is
 * sent. A return code of 0 commits the new state; otherwise the error is logged and the button is
 * reverted. updateElement unchecks the element when there is no live target.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.dialogs.TraceDialog;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class TraceHandler extends AbstractHandler implements IElementUpdater {

	public TraceHandler() {
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		State state = command.getState("STYLE");
		// The trigger is cast to an SWT Event from a ToolItem, so this handler expects a toolbar
		// invocation; failure paths reset the item's selection to match the unchanged state.
		ToolItem item = (ToolItem)((Event)event.getTrigger()).widget;
		VelteraDebugTarget dt = VelteraDebugTarget.getCurrent();
		// With no current target nothing changes: state, tracing flag and selection stay as they
		// are.
		if (dt == null) return null;
		// A FALSE state means tracing is off, so this click tries to start it.
		if (state.getValue() == Boolean.FALSE) {
			TraceDialog dialog = new TraceDialog(HandlerUtil.getActiveShell(event), 
					IsresourceBundle.getString("start_tr_title"), dt.getDebugger());
			dialog.open();
			IDebugCommand risCommand;
			// A null command from the dialog is handled like a failed start.
			if ((risCommand = dialog.getCommand()) != null) {
				IDebugResponse response = dt.processCommand(risCommand);
				// Only a return code of 0 flips the STYLE state, so the state follows the debugger
				// rather than the button.
				if (response.getReturnCode() == 0) {
					state.setValue(Boolean.TRUE);
					dt.setTracingEnabled(true);
				} else {
					// The first two characters of the response message are dropped before logging.
					PluginUtilities.logError(response.getMessage().substring(2));
					item.setSelection(false);
					dt.setTracingEnabled(false);
				}
			} else {
				item.setSelection(false);
				dt.setTracingEnabled(false);
			}
		} else {
			IDebugResponse response = dt.processCommand(dt.getDebugger().newTraceOffCommand());
			if (response.getReturnCode() == 0) {
				state.setValue(Boolean.FALSE);
				dt.setTracingEnabled(false);
			} else {
				PluginUtilities.logError(response.getMessage().substring(2));
				// A failed stop puts the button back to selected and leaves tracing enabled.
				item.setSelection(true);
				dt.setTracingEnabled(true);
			}
		}
		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		VelteraDebugTarget dt = VelteraDebugTarget.getCurrent();
		if (dt == null || dt.isTerminated()) {
			element.setChecked(false);
		}
	}
}
