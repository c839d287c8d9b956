/*
 * Routes command executions to actions registered per command id in a static map shared by all
 * handler instances. The map is seeded with two command ids, setGlobalAction can only fill those
 * slots, and execute runs whatever action is stored for the triggering command, doing nothing
 * while a slot is still null.
 */
package com.veltera.plugins.editor.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;

public class GlobalActionHandler extends AbstractHandler 
{
	private static Map<String, IAction> globalActions = new HashMap<String, IAction>();

	static 
	{
		globalActions.put("com.veltera.plugins.editor.commands.toggleComment", null);
		globalActions.put("com.veltera.plugins.editor.commands.compile", null);
	}
	
	/**
	 * Execute the global action associated to this handler (if one exist)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		String commandId = event.getCommand().getId();
		IAction globalAction = getGlobalAction(commandId);
		if (globalAction != null) globalAction.run();
		return null;
	}

	/**
	 * Associate a global action to this handler
	 */
	public static void setGlobalAction(String commandId, IAction action) 
	{
		// Ids that were not seeded in the static block are ignored, so the map never grows.
		if (globalActions.containsKey(commandId)) 
		{
			globalActions.put(commandId, action);
		}
	}
	
	public static IAction getGlobalAction(String commandId) 
	{
		return globalActions.get(commandId);
	}
}
