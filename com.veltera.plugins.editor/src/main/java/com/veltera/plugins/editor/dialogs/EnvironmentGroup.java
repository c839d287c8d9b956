/*
 * Keeps a list of "NAME=value" strings and an append/replace flag, and shows them as an
 * EnvironmentPanel table plus two radio buttons. init can run before or after createControl.
 * Before, it only stores the data; after, it also refills the widgets through initData. Table
 * edits rebuild the whole list from the rows and report ENVIRONMENT_VARIABLES_PROPERTY to the
 * optional listener. Radio changes update the flag and report APPEND_ENVIRONMENT_PROPERTY. User
 * changes and the setters set the modified flag, and init clears it.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;

public class EnvironmentGroup 
{
	public static final String ENVIRONMENT_VARIABLES_PROPERTY = "environmentVariables";
	public static final String APPEND_ENVIRONMENT_PROPERTY = "appendEnvironment";
	
	private EnvironmentPanel envPanel;
	private Button replaceBtn;
	private Button appendBtn;
	/**
	 * Entries look like "NAME=value". They are copied on the way in (init) and out
	 * (getEnvironmentVariables), so callers do not share this list.
	 */
	private List environmentVariables;
	private boolean appendEnvironment;
	private IPropertyChangeListener propertyChangeListener;
	private Control control;
	private boolean modified = false;
	/**
	 * While false, the radio handlers return at once. initData sets it for the span of a refill
	 * and then always sets it back to true.
	 */
	private boolean listenersEnabled = true;
	private boolean isModifiable = true;
	
	
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public void setPropertyChangeListener(IPropertyChangeListener listener) {
		this.propertyChangeListener = listener;
	}

	public Control createControl(Composite parent, Composite comp) 
	{
	    if (comp == null) {
	        comp = new Composite(parent,SWT.NONE);
	        GridLayout layout = new GridLayout();
	        layout.numColumns = 1;
	        comp.setLayout(layout);
	    }
		
	    envPanel = new EnvironmentPanel(comp,SWT.NONE, (evt)-> {
	    	// Rebuilds the list from every row instead of applying the single change in evt. This
	    	// relies on init having set the list already. Each row becomes column 0 + "=" + column
	    	// 1, so PATH and /bin become "PATH=/bin".
	    	int itemCount = envPanel.getItemCount();
	    	environmentVariables.clear();
	    	for (int i = 0; i < itemCount; i++) {
	    		TableItem item = envPanel.getTableItem(i);
	    		environmentVariables.add(item.getText(0)+"="+item.getText(1));
	    	}
	    	// The radios are usable only while at least one row exists.
	    	replaceBtn.setEnabled(itemCount>0);
	    	appendBtn.setEnabled(itemCount>0);
	    	modified = true;
	    	if (propertyChangeListener != null) {
	    		// The new value is a fresh copy of the list, and the old value is left null.
	    		propertyChangeListener.propertyChange(new PropertyChangeEvent(this, ENVIRONMENT_VARIABLES_PROPERTY, null, getEnvironmentVariables()));
	    	}
		});
	    
	    GridData gd = new GridData(GridData.FILL_BOTH);
        envPanel.setLayoutData(gd);
        
        appendBtn = new Button(comp, SWT.RADIO);
        appendBtn.setText(IsresourceBundle.getString("append_env_lbl"));
        
        replaceBtn = new Button(comp, SWT.RADIO);
        replaceBtn.setText(IsresourceBundle.getString("replace_env_lbl"));
        
        // Defaults until initData runs: append is chosen and both radios are disabled.
        appendBtn.setEnabled(false);
        replaceBtn.setEnabled(false);
        appendBtn.setSelection(true);
        replaceBtn.setSelection(false);
        
        // The listeners are added after the first fill, so no radio handler can run during it.
        initData(false);
        addListeners();
        // A non-null control tells later init calls that the widgets exist and must be refilled.
        control = comp;
        return comp;
	}
	
	public void init(List environmentVariables, boolean appendEnvironment) 
	{
		// The short form refills with the radio handlers off and keeps the panel editable.
		init(environmentVariables, appendEnvironment, false, true);
	}

	/**
	 * Initialize the environment variables from the specified list.
	 * 
	 * @param environmentVariables
	 * @param appendEnvironment
	 */
	public void init(List environmentVariables, boolean appendEnvironment,
			boolean listenersEnabled, boolean isModifiable) 
	{
		// A null list becomes empty. Otherwise the list is copied, so later changes by the caller
		// do not leak in.
		if (environmentVariables == null) {
			this.environmentVariables = new LinkedList();
		} else {
			this.environmentVariables = new LinkedList(environmentVariables);
		}
		this.appendEnvironment = appendEnvironment;
		this.isModifiable = isModifiable;
		if (control != null) {
			initData(listenersEnabled);
		}
		// Cleared last, so the state just loaded counts as unmodified.
		modified = false;
	}
	
	private void addListeners() 
	{
		appendBtn.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((SelectionEvent ev) -> {
			if (! listenersEnabled) {
				return;
			}
			// When the choice moves between the radios, both buttons can report a selection. Each
			// handler derives the same flag from its own button, so the result does not depend on
			// which runs last.
			appendEnvironment = appendBtn.getSelection();
			modified = true;
			if (propertyChangeListener != null) {
				propertyChangeListener.propertyChange(new PropertyChangeEvent(this, APPEND_ENVIRONMENT_PROPERTY, null, appendEnvironment));
			}
		}));

		replaceBtn.addSelectionListener(SelectionListener
			.widgetSelectedAdapter((SelectionEvent ev) -> {
			if (! listenersEnabled) {
				return;
			}
			appendEnvironment = ! replaceBtn.getSelection();
			modified = true;
	    	if (propertyChangeListener != null) {
	    		propertyChangeListener.propertyChange(new PropertyChangeEvent(this, APPEND_ENVIRONMENT_PROPERTY, null, appendEnvironment));
	    	}
		}));
	}

	/**
	 * Clears the table and adds one row per non-empty entry that contains '='. The entry is split
	 * at the first '=' and other entries are skipped. Example: "A=b=c" gives name A and value
	 * "b=c", and "A=" gives value "".
	 */
	private void initData(boolean listenersEnabled) 
	{
		this.listenersEnabled = listenersEnabled;
		envPanel.setModifiable(isModifiable);
		envPanel.removeAll();
		if (environmentVariables != null) {
			for (ListIterator iterator = environmentVariables.listIterator(); iterator.hasNext();) {
				String variableValue = iterator.next().toString();
				if (variableValue != null && variableValue.length() > 0) {
					int eq = variableValue.indexOf('=');
					if (eq >= 0) {
						TableItem item = envPanel.newTableItem();
						item.setText(0,variableValue.substring(0, eq));
						if (eq < variableValue.length() - 1)
							item.setText(1,variableValue.substring(eq+1));
						else
							item.setText(1,"");
					}
				}
			}

			// The radios follow the flag only when a list exists.
			appendBtn.setSelection(appendEnvironment);
			replaceBtn.setSelection(!appendEnvironment);
		}
		// The radios stay disabled when the panel is read-only or has no rows.
		appendBtn.setEnabled(isModifiable && envPanel.getItemCount() > 0);
		replaceBtn.setEnabled(isModifiable && envPanel.getItemCount() > 0);
		this.listenersEnabled = true;
	}

	public List getEnvironmentVariables() {
		return new LinkedList(environmentVariables);
	}

	public boolean getAppendEnvironment() {
		return appendEnvironment;
	}

	/**
	 * Re-runs init with the other value unchanged and the radio handlers off. modified is set
	 * afterwards because init clears it.
	 */
	public void setEnvironmentVariables(List environmentVariables) {
		init(environmentVariables, appendEnvironment, false, isModifiable);
		modified = true;
	}

	public void setAppendEnvironment(boolean appendEnvironment) {
		init(environmentVariables, appendEnvironment, false, isModifiable);
		modified = true;
	}
}
