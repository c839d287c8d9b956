package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action to jump to the currently selected line of code.
 */
public class JumpToSelectedLineAction extends VelteraEditorAction implements
        IUpdate, IEditorActionDelegate, IDebugEventSetListener, IActionDelegate2 {
	
	/**
	 * Identifier under which this action is registered.
	 */
	public static final String ID = "com.veltera.plugins.editor.actions.JumpToSelectedLineAction";

	protected IAction proxy;

	/**
	 * Creates the action.
	 * 
	 * @param editor associated editor
	 */
    public JumpToSelectedLineAction(VelteraEditor editor) {
        super(IsresourceBundle.getBundle(), "jumpToSelLineAction.", IAction.AS_PUSH_BUTTON, editor);
        // Registered with the debug plugin so enablement follows debugger state. dispose() removes
        // it.
        DebugPlugin.getDefault().addDebugEventListener(this);
    }

    public JumpToSelectedLineAction() {
        super(IsresourceBundle.getBundle(), "jumpToSelLineAction.", IAction.AS_PUSH_BUTTON, null);
        DebugPlugin.getDefault().addDebugEventListener(this);
    }

    /**
     * Runs the action.
     */
    public void run() {
        VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
        // Does nothing without an active debug target or an editor.
        if((target != null) && (getVelteraEditor() != null)) {
	        String filename = getVelteraEditor().getEditorInput().getName();
	        ITextSelection selection =
	            (ITextSelection)getVelteraEditor().getViewer().getSelection();

	        int line = selection.getStartLine() + 1;
	
	        // Jump to line
	        target.putCommand("jump " + line + " " + filename);
        }
    }

    /**
     * Sets the active editor that this action works on.
     * 
     * @param action action proxy
     * @param targetEditor editor
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // targetEditor must be an VelteraEditor or null, or the cast throws.
        setVelteraEditor((VelteraEditor)targetEditor);
    }

    /**
     * Runs the action.
     * 
     * @param action action proxy
     */
    public void run(IAction action) {
        run();
    }

    /**
     * Updates the status of this action.
     * 
     * @param action action proxy
     * @param selection selection.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        update();
    }

    public void update() {
        // Enabled only while a debug target exists and is suspended.
        boolean enabled = VelteraDebugTarget.getCurrent() != null &&
                          VelteraDebugTarget.getCurrent().isSuspended();

        this.setEnabled(enabled);
        // The proxy from init() mirrors this action's state, so both the editor action and the
        // contributed one stay in step.
        if(proxy != null) proxy.setEnabled(enabled);
    }

    public void handleDebugEvents(DebugEvent[] events) {
        // Every batch of debug events recomputes enablement.
        update();
    }

    public void dispose() {
        DebugPlugin.getDefault().removeDebugEventListener(this);
    }

    /**
     * Inits the proxy action.
     * 
     * @param action action proxy
     */
    public void init(IAction action) {
        // Kept so update() can enable or disable the contributed action too.
        proxy = action;
    }

    public void runWithEvent(IAction action, Event event) {
        run();
    }
}
