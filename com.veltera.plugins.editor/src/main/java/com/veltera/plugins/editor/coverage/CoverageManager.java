/*
 * Keeps one process-wide list of coverage sessions, the index of the selected one, and listeners
 * told of every add, remove and clear; changing the selection notifies no one. getInstance creates
 * the instance on first call. Index lookups return null instead of throwing when out of range.
 */
package com.veltera.plugins.editor.coverage;

import java.util.ArrayList;
import java.util.List;

public class CoverageManager {
	private static CoverageManager instance;

	private List<CoverageSession> sessions = new ArrayList<>();
	/**
	 * -1 means nothing selected; getSelectedSession rechecks the bound anyway.
	 */
	private int selectedSessionIndex = -1;
	private List<Listener> listeners = new ArrayList<>();

	public static CoverageManager getInstance() {
		if ( instance == null ) {
			instance = new CoverageManager();
		}
		return instance;
	}

	public void addListener( Listener l ) {
		listeners.add( l );
	}

	public void removeListener( Listener l ) {
		listeners.remove( l );
	}

	public void addSession( CoverageSession session ) {
		sessions.add( session );
		for ( Listener l : listeners ) {
			l.sessionAdded( session );
		}
	}

	public CoverageSession getSession( int index ) {
		return index >= 0 && index < sessions.size() ? sessions.get( index ) : null;
	}

	public void removeSession( CoverageSession session ) {
		removeSession( sessions.indexOf( session ) );
	}

	/**
	 * Keeps the selection on the same session when an earlier one goes, so selected 3 with index 1
	 * removed becomes 2; an out-of-range index, including -1 from an unknown session, does nothing
	 * and returns null.
	 */
	public CoverageSession removeSession( int index ) {
		if ( index >= 0 && index < sessions.size() ) {
			CoverageSession session = sessions.remove( index );
			if ( selectedSessionIndex >= sessions.size() || selectedSessionIndex > index ) {
				selectedSessionIndex--;
			}
			for ( Listener l : listeners ) {
				l.sessionRemoved( session );
			}
			return session;
		}
		return null;
	}

	public int getSessionCount() {
		return sessions.size();
	}

	public void removeAllSessions() {
		sessions.clear();
		selectedSessionIndex = -1;
		for ( Listener l : listeners ) {
			l.sessionRemovedAll();
		}
	}

	public CoverageSession[] getSessions() {
		return sessions.toArray( new CoverageSession[ sessions.size() ] );
	}

	/**
	 * An out-of-range index clears the selection rather than keeping the old one.
	 */
	public CoverageSession setSelectedSession( int selectedSessionIndex ) {
		if ( selectedSessionIndex >= 0 && selectedSessionIndex < sessions.size() ) {
			this.selectedSessionIndex = selectedSessionIndex;
			return sessions.get( selectedSessionIndex );
		}
		this.selectedSessionIndex = -1;
		return null;
	}

	public CoverageSession getSelectedSession() {
		return ( selectedSessionIndex >= 0 && selectedSessionIndex < sessions.size() ) ? sessions.get( selectedSessionIndex ) : null;
	}

	public static interface Listener {
		void sessionAdded( CoverageSession session );

		void sessionRemoved( CoverageSession session );

		void sessionRemovedAll();
	}
}
