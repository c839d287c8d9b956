package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.texteditor.ResourceAction;

/**
 * Base class for velteRa view actions configured from the plugin resource bundle
 */
public abstract class VelteraAbstractAction extends ResourceAction implements IViewActionDelegate, IActionDelegate2 {

	/**
	 * Set by init(IViewPart); stays null until the workbench uses this object as a view delegate.
	 */
	protected IViewPart view;
	/**
	 * The workbench action this delegate backs, set by init(IAction).
	 */
	protected IAction proxy;
	
	/**
	 * Creates a new action with the given text.
	 *
	 * @param prefix the prefix that is prepended to each of the keys defined below:
	 * <ul>
	 *   <li><code>"Name"</code> - the name of the action to appear in menus and toolbars</li>
	 *   <li><code>"Tooltip"</code> - the tooltip text for toolbars</li>
	 *   <li><code>"Description"</code> - the description of the action to appear in the status
	 *      line of the editor</li>
	 *   <li><code>"Image"</code> - the image used for enabled menu and toolbar action items</li>
	 *   <li><code>"Image.disabled"</code> - the image used for disabled menu and toolbar action items</li>
	 *   <li><code>"Image.description"</code> - the image used for hover in toolbars</li>
	 * </ul>
	 * @param style the action style
	 */	
	public VelteraAbstractAction(final String prefix, int style) {
		// Name, tooltip, description and images come from the plugin bundle keys built from
		// prefix.
		super(IsresourceBundle.getBundle(), prefix, style);
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void runWithEvent(IAction action, Event event) {
		// Both delegate entry points call the subclass's run(), ignoring the event and the passed
		// action.
		run();
	}
	
	@Override
	public void run(IAction action) {
		run();
	}
	
	@Override
	public void init(IAction action) {
		this.proxy = action;
	}
	
	@Override
	public void init(IViewPart view) {
		this.view = view;
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	public IViewPart getView() {
		return view;
	}
	/**
	 * Get proxy.
	 * @return proxy
	 */
	public IAction getProxy() {
	    return proxy;
	}

}
