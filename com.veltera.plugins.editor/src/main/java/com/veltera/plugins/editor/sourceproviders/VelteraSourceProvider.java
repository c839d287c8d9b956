package com.veltera.plugins.editor.sourceproviders;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.services.IServiceLocator;

/**
 * This is a source provider for VelteraEditorPlugin
 * @see AbstractSourceProvider
 */
public abstract class VelteraSourceProvider extends AbstractSourceProvider {

	/**
	 * The keys double as the provided source names, so a variable appears in
	 * getProvidedSourceNames only after a value has been put; subclasses seed each one with
	 * setInitialState in initialize.
	 */
	private final Map<String, Object> currentState = new HashMap<String, Object>();

	private IServiceLocator serviceLocator;

	/**
	 * Returns the {@link IServiceLocator}
	 */
	public final IServiceLocator getServiceLocator() {
		return serviceLocator;
	}

	/**
	 * Returns the current state
	 */
	public final Map getCurrentState() {
		// Returns the live map, not a copy.
		return currentState;
	}

	/**
	 * Returns the names of the providers source
	 * @see ISourceProvider#getProvidedSourceNames()
	 */
	public final String[] getProvidedSourceNames() {
		return currentState.keySet().toArray(new String[currentState.size()]);
	}

	/*
	 * From AbstractSourceProvider
	 */
	public void initialize(IServiceLocator locator) {
		serviceLocator = locator;
	}

	/*
	 * From AbstractSourceProvider
	 */
	public void dispose() {
	}

	/**
	 * Returns the priority used when firing source changes
	 */
	protected int getPriority() {
		return 0;
	}

	/**
	 * Sets current state for a given property and fires a change
	 */
	public final void setCurrentState(String sourceName, Object sourceValue) {
		setCurrentState(new String[] { sourceName }, new Object[] { sourceValue },
				false);
	}

	/**
	 * Sets current state for given properties and fires a change
	 */
	public final void setCurrentState(String[] sourceNameArray,
			Object[] sourceValueArray) {
		setCurrentState(sourceNameArray, sourceValueArray, false);
	}

	/**
	 * Sets initial state for given properties but does not fire a change
	 */
	public final void setInitialState(String[] sourceNameArray,
			Object[] sourceValueArray) {
		setCurrentState(sourceNameArray, sourceValueArray, true);
	}

	private final void setCurrentState(String[] sourceName,
			Object[] sourceValue, boolean initial) {
		// Names and values are matched by index, so the value array must be at least as long as
		// the name array.
		for (int i = 0; i < sourceName.length; i++) {
			if (!initial) {
				Object oldValue = currentState.get(sourceName[i]);
				currentState.put(sourceName[i], sourceValue[i]);
				// Compared by reference, not equals: repeated autoboxed Booleans or the same
				// literal fire nothing, but an equal String held in a different object fires
				// again.
				if (sourceValue[i] != oldValue) {
					// Only send a change event if new and old value are not the same
					fireSourceChanged(getPriority(), sourceName[i], sourceValue[i]);
				}
			} else {
				// Initial values are stored silently so no change event precedes registration.
				currentState.put(sourceName[i], sourceValue[i]);
			}
		}
	}
}
