/*
 * Shows a two-column table of variable names and values with New, Edit and Remove buttons beside
 * it. New and Edit open a VariableDialog and write its var and val into a row; Remove deletes the
 * highlighted row. After each change it sends the listener given at construction a
 * PropertyChangeEvent whose source is the table, whose property name is the variable name, and
 * which carries the old and new values. The public helpers let owning code clear, count, create
 * and read rows directly; none of them fire events.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EnvironmentPanel extends Composite
{
    /**
     * Package-visible so setModifiable and same-package code can reach the widgets.
     */
    Button newBtn; 
    Button editBtn; 
    Button remBtn;
    Table table;
    IPropertyChangeListener listener;
    
    public EnvironmentPanel(Composite parent, int style, IPropertyChangeListener listener) {
        super(parent,style);
        this.listener = listener;
        GridLayout layout = new GridLayout();
        // One column for the table and one for the button stack. The label above spans both.
        layout.numColumns = 2;
        setLayout(layout);
        
        Label lbl = new Label(this, SWT.NONE);
        lbl.setText(IsresourceBundle.getString("env_to_set_lbl") + ":");
        
        GridData panelData = new GridData();
        panelData.horizontalSpan = 2;
        lbl.setLayoutData(panelData);
        
        // SINGLE selection means getSelectionIndex names the one row that Edit and Remove act on.
        table = new Table (this, SWT.SINGLE|SWT.BORDER|SWT.FULL_SELECTION);
        table.setLinesVisible (true);
        table.setHeaderVisible (true);
        GridData tableData = new GridData(GridData.FILL_BOTH);
        tableData.widthHint = 600;
        table.setLayoutData (tableData);
        
        TableColumn column = new TableColumn (table, SWT.LEFT);
        column.setWidth(300);
        column.setText(IsresourceBundle.getString("varname_lbl"));
        
        column = new TableColumn (table, SWT.LEFT);
        column.setWidth(300);
        column.setText(IsresourceBundle.getString("value_lbl"));    

        Composite comp = new Composite(this,SWT.NONE);
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 1;
        comp.setLayout(layout2);
        
        GridData panelData2 = new GridData();
        panelData2.verticalAlignment = SWT.TOP;
        comp.setLayoutData(panelData2);
        
        newBtn = new Button(comp,SWT.PUSH);
        newBtn.setText(IsresourceBundle.getString("new_lbl"));
        newBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((ev)-> {
      	  VariableDialog dialog = new VariableDialog(getShell(),IsresourceBundle.getString("new_envvar_title"), null, null);
      	  dialog.open();
      	  // No row changes unless the dialog leaves a non-empty var. An existing name needs OK in
      	  // a confirm box and then has only its value replaced. A new name adds a row whose event
      	  // has a null old value.
      	  if (dialog.var != null && dialog.var.length() > 0) {
      		  TableItem item = findItem(dialog.var);
      		  if (item != null) {
      			  MessageBox mb = new MessageBox(getShell(),SWT.ICON_QUESTION|SWT.CANCEL|SWT.OK);
      			  mb.setMessage(IsresourceBundle.getString("overwrite_var_msg") + " '"+dialog.var+"'?");
      			  if (mb.open() == SWT.OK) {
      				  String oldValue = item.getText(1);
      				  item.setText(1, dialog.val);
      				  firePropertyChange(dialog.var, oldValue, dialog.val);
      			  }
      		  } else {
      			  TableItem item2 = new TableItem(table, SWT.NONE);
      			  item2.setText(0, dialog.var);
      			  item2.setText(1, dialog.val);
      			  firePropertyChange(dialog.var, null, dialog.val);
      		  }
      	  }
        }));
        
        GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
        newBtn.setLayoutData(buttonData);
        
        editBtn = new Button(comp,SWT.PUSH);
        
        editBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((ev)-> {
      	  int index = table.getSelectionIndex();
      	  if (index >= 0) {
      		  TableItem item = table.getItem(index);
      		  // Prefills the dialog with the row's current text. Unlike New, it does not look for
      		  // another row with the same name.
      		  VariableDialog dialog = new VariableDialog(getShell(),IsresourceBundle.getString("edit_envvar_title"),item.getText(0), item.getText(1));
      		  dialog.open();
      		  if (dialog.var != null && dialog.var.length() > 0) {
      			  item.setText(0,dialog.var);
      			  // Read after the name is written but before the value is, so the event gets the
      			  // previous value. The event carries only the new name.
      			  String oldValue = item.getText(1);
      			  item.setText(1,dialog.val);
      			  firePropertyChange(dialog.var, oldValue, dialog.val);
      		  }
      	  }
        }));
        
        editBtn.setText(IsresourceBundle.getString("edit_lbl"));       
        editBtn.setLayoutData(buttonData);

        remBtn = new Button(comp,SWT.PUSH);
        remBtn.setText(IsresourceBundle.getString("remove_lbl"));
        remBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((ev)-> {
            int index = table.getSelectionIndex();
            if (index >= 0) {
            	TableItem item = table.getItem(index);
            	// Read before removal, because the row cannot be used once removed. A null new
            	// value marks the removal.
            	String oldName = item.getText(0);
            	String oldValue = item.getText(1);
          	  table.remove(index);
          	  firePropertyChange(oldName, oldValue, null);
            }
        }));        
        
        remBtn.setLayoutData(buttonData);
    } 
    
    /**
     * Returns the first row whose name matches exactly, case included, or null.
     */
    private TableItem findItem(String var) 
    {
    	TableItem[] items = table.getItems();
    	for (int i = 0; i < items.length; i++) {
    		if (items[i].getText(0).equals(var)) {
    			return items[i];
    		}
    	}
    	return null;
    }
    
    void setModifiable(boolean isModifiable)
    {
    	newBtn.setEnabled(isModifiable);
    	editBtn.setEnabled(isModifiable);
    	remBtn.setEnabled(isModifiable);
    }

	/**
	 * Nothing is sent if no listener was given.
	 */
	private void firePropertyChange(String var, String oldValue, String newValue) {
		if (listener != null) {
			listener.propertyChange(new PropertyChangeEvent(table, var, oldValue, newValue));
		}
	}

	public int getItemCount() {
		// Guards against a missing table, returning 0 rows and doing nothing on removeAll.
		if (table != null) {
			return table.getItemCount();
		}
		return 0;
	}

	public void removeAll() {
		if (table != null) {
			table.removeAll();
		}
	}

	/**
	 * Appends an empty row at the end.
	 */
	public TableItem newTableItem() {
		return new TableItem(table,SWT.NONE);
	}

	/**
	 * i must be within 0 to getItemCount()-1; otherwise SWT throws.
	 */
	public TableItem getTableItem(int i) {
		return table.getItem(i);
	}
}
