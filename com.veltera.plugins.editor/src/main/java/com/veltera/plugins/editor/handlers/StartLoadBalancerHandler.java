/*
 * Starts the load balancer by calling start on the LoadBalancerManager returned by
 * ExternalToolManager.getInstance; no dialog or selection is involved, and execute returns null.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.LoadBalancerManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class StartLoadBalancerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final LoadBalancerManager runner = ExternalToolManager.getInstance(LoadBalancerManager.class);
		runner.start();
		return null;
	}

}
