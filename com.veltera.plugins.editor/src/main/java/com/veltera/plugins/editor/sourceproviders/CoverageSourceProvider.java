/*
 * Exposes two boolean source variables: whether any coverage session exists, and whether more than
 * one does. It listens to the coverage manager from initialize until dispose. On every add, remove
 * or remove-all it recomputes both flags from the session count.
 */
package com.veltera.plugins.editor.sourceproviders;

import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageSession;

import org.eclipse.ui.ISources;
import org.eclipse.ui.services.IServiceLocator;

public class CoverageSourceProvider extends VelteraSourceProvider
	implements CoverageManager.Listener {

	public static final String HAS_SESSIONS = "com.veltera.plugins.editor.variables.hasCoverageSessions";     //$NON-NLS-1$
	public static final String HAS_MORE_SESSIONS = "com.veltera.plugins.editor.variables.hasMoreCoverageSessions"; //$NON-NLS-1$

	@Override
	public void initialize(IServiceLocator locator) {
		super.initialize(locator);
		CoverageManager.getInstance().addListener(this);
		// Stored without firing a change: 0 sessions gives false/false, 1 gives true/false.
		int sessions = CoverageManager.getInstance().getSessionCount();
		setInitialState(
			new String[]{HAS_SESSIONS, HAS_MORE_SESSIONS},
			new Object[]{sessions > 0, sessions > 1});
	}

	@Override
	public void dispose() {
		super.dispose();
		CoverageManager.getInstance().removeListener(this);
	}

	private void setCurrentState() {
		// Boxed booleans are shared constants, so the base class's identity check fires only for
		// flags that flip: going from 1 to 2 sessions notifies HAS_MORE_SESSIONS alone.
		int sessions = CoverageManager.getInstance().getSessionCount();
		setCurrentState(
			new String[]{HAS_SESSIONS, HAS_MORE_SESSIONS},
			new Object[]{sessions > 0, sessions > 1});
	}
	
	/*
	 * From parent class
	 */
	@Override
	protected int getPriority() {
		return ISources.WORKBENCH;
	}

	@Override
	public void sessionAdded(CoverageSession session) {
		setCurrentState();
	}

	@Override
	public void sessionRemoved(CoverageSession session) {
		setCurrentState();
	}

	@Override
	public void sessionRemovedAll() {
		setCurrentState();
	}
}
