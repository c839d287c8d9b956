package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraThread;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Makes the selected thread current by sending a thread command to its debugger.
 */
public class ChangeCurrentThreadHandler extends AbstractHandler {

    private VelteraThread getSelectedThread(ExecutionEvent event) {
        VelteraThread thread = null;
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        if (sel instanceof IStructuredSelection) {
            Object[] objs = ((IStructuredSelection) sel).toArray();
            // Only the first selected element counts; if it is not an VelteraThread, nothing is
            // sent.
            if (objs != null && objs.length > 0) {
                if (objs[0] instanceof VelteraThread) {
                    thread = (VelteraThread) objs[0];
                }
            }
        }
        return thread;
    }
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        VelteraThread thread = getSelectedThread(event);
        // The command is "thread " followed by the thread name, and the thread's target must be an
        // VelteraDebugTarget. A DebugException is ignored, so a failed switch gives no message.
        try {
            if (thread != null) {
                ((VelteraDebugTarget)thread.getDebugTarget()).putCommand("thread " + thread.getName());
            }
        } catch (DebugException e) {
            //ignore
        }
        return null;
    }
}
