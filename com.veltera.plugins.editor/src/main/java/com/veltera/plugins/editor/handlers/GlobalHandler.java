/*
 * Forwards a fixed set of editor commands to IAction objects registered at runtime. A static map
 * is seeded with four command ids. setGlobalAction fills in an action only for those ids. execute
 * runs the action registered for the invoked command's id and does nothing while none is set.
 */
package com.veltera.plugins.editor.handlers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;

public class GlobalHandler extends AbstractHandler {
    private static Map globalActions;
    static {
        globalActions = new HashMap(); 
        globalActions.put("com.veltera.plugins.editor.commands.toggleComment", null);
        globalActions.put("com.veltera.plugins.editor.commands.addComment", null);
        globalActions.put("com.veltera.plugins.editor.commands.removeComment", null);
        globalActions.put("com.veltera.plugins.editor.commands.compile", null);
    }

	public Object execute(ExecutionEvent event) throws ExecutionException {
        Command cmd = event.getCommand();
        String cmdId = cmd.getId();
        IAction action = getGlobalAction(cmdId);
        if (action != null) {
            action.run();
        }
		return null;
	}

    public static void setGlobalAction(String actionId, IAction action) {
        // Ids that were not seeded are ignored, so the map never grows beyond its four entries.
        if (globalActions.containsKey(actionId)) {
            globalActions.put(actionId, action);
        }
    }

    public static IAction getGlobalAction(String actionId) {
        return (IAction) globalActions.get(actionId);
    }
}
