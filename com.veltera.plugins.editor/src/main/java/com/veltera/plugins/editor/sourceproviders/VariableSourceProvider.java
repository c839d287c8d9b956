package com.veltera.plugins.editor.sourceproviders;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.debug.VelteraDebugElement;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.debug.VelteraStackFrame;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * 
 * This class provide a custom SourceProvider. 
 * 
 *
 */
public class VariableSourceProvider extends SelectionSourceProvider
													implements IDebugEventSetListener {

	/**
	 * Variable used to enable/disable the debugger event
	 */
	public static final String DEBUGGER_ENABLED="com.veltera.plugins.editor.variables.debugger.enabled"; //$NON-NLS-1$
	
	//To save the current debugTarget
	private static VelteraDebugTarget currentDebugTarget;

	/**
	 * The target is static, so every instance shares it. The latest CREATE event or COBOL
	 * selection replaces it.
	 */
	public static VelteraDebugTarget getCurrentDebugTarget()
	{
		return currentDebugTarget;
	}
	
	@Override
	public void initialize (IServiceLocator serviceLocator)
	{
		super.initialize(serviceLocator);

		// Until a debug event or selection sets the target, it is null and the state starts as
		// false.
		Boolean debuggerEnabled = getEnabledState();
		
		setInitialState(new String[]{DEBUGGER_ENABLED },
						new Object[]{debuggerEnabled});
		
		//Add the debugger listener
		DebugPlugin.getDefault().addDebugEventListener(this);
		// The hex toggle's STYLE state is seeded from the stored preference, so its checked mark
		// matches that setting. refreshElements then redraws the toggle.
		if (serviceLocator != null)
		{
			ICommandService csvc = serviceLocator.getService(ICommandService.class);
			if (csvc != null)
			{
				IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
				boolean showValueAsHex = store.getBoolean("veltera.variableview.showhex"); //$NON-NLS-1$
		        Command cmnd = csvc.getCommand("com.veltera.plugins.editor.commands.showValuesAsHex"); //$NON-NLS-1$
		        cmnd.getState("STYLE").setValue(showValueAsHex); //$NON-NLS-1$
			    csvc.refreshElements("com.veltera.plugins.editor.commands.showValuesAsHex",null); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void dispose()
	{
		// This removal must match the addDebugEventListener call in initialize, so no events reach
		// a disposed provider.
		super.dispose();
		//remove the debugger listener
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.eclipse.debug.core.DebugEvent[])
	 */
	@Override
	public void handleDebugEvents (DebugEvent[] events)
	{
		if (events.length == 0)
		{
			return;
		}
		// Only the first event of the batch is looked at. Later events in the same set are
		// ignored.
		Object element = events[0].getSource();
		//Si gestiscono solo eventi provenienti da un DebugElement COBOL
		if (element instanceof VelteraDebugElement)
		{
			VelteraDebugElement velteraElement = (VelteraDebugElement) element;
			// The event comes on the debug event thread. The state, the trace toggle and the
			// shared target are updated on the UI thread, where selectionChanged also sets it.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				//Get the new state
				Boolean debuggerEnabled = getEnabledState();
			
				// The enabled state is recomputed for every COBOL debug event kind, not only for
				// suspend and resume.
				setCurrentState(new String[]{DEBUGGER_ENABLED },
						new Object[]{debuggerEnabled});
				//If the event is a DebugEvent.CREATE I update the current debugTarget to get the information 
				if (events[0].getKind() == DebugEvent.CREATE)
				{
					// Only CREATE changes the target. Other kinds keep the target taken from a
					// selection or an earlier creation.
					currentDebugTarget = (VelteraDebugTarget) velteraElement.getDebugTarget();
				}
				updateTraceCommand();	
			});
		}
	}
	/**
	 * Update trace status 
	 */
	private void updateTraceCommand()
	{
		// With no target, the trace toggle shows as unchecked.
		boolean b = currentDebugTarget == null?false: currentDebugTarget.isTracingEnabled();
		IServiceLocator serviceLocator = getServiceLocator();
		
		if (serviceLocator != null)
		{
			ICommandService csvc = serviceLocator.getService(ICommandService.class);
			if (csvc != null)
			{
						Command cmd = csvc.getCommand("com.veltera.plugins.editor.commands.trace"); //$NON-NLS-1$
						State state = cmd.getState("STYLE"); //$NON-NLS-1$;
						state.setValue(Boolean.valueOf(b));
					    csvc.refreshElements("com.veltera.plugins.editor.commands.trace",null); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Return the state of the event
	 * @return true if the current debug target is alive and suspended
	 */
	private boolean getEnabledState()
	{
		// This is true only when a target exists, is not terminated and is suspended.
		return currentDebugTarget != null && 
				(!currentDebugTarget.isTerminated() && currentDebugTarget.isSuspended());
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.plugins.editor.sourceproviders.SelectionSourceProvider#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// An empty or non-structured selection leaves the current target unchanged.
		if (selection.isEmpty() || !(selection instanceof IStructuredSelection))
		{
			return;
		}

		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.getFirstElement() instanceof VelteraDebugElement)
		{
			VelteraDebugElement velteraElement = (VelteraDebugElement) sel.getFirstElement();
			
			// Selecting any COBOL debug element switches the target, so the trace command follows
			// the selection.
			currentDebugTarget = (VelteraDebugTarget) velteraElement.getDebugTarget();
			if (velteraElement instanceof VelteraStackFrame)
			{	//If I have selected a StackFrame I update the value in the DebugTarget
				currentDebugTarget.setCurrentFrame((VelteraStackFrame) velteraElement);
			}
			updateTraceCommand();
		}
	}
}
