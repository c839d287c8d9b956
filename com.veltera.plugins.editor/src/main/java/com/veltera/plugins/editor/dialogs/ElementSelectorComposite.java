/*
 * Lets the user move string items between an "available" list and a "selection" list with add,
 * add-all, remove and remove-all buttons. If the upDown flag is set, it also adds up/down buttons
 * that reorder the selection. The constructor fills the selection from a comma-separated string
 * and puts every other element of allElements into the available list. getValue joins the
 * selection back into the same comma-separated form. When upDown is false, add inserts each item
 * in string order; when it is true, items are appended so the user controls their order.
 */
package com.veltera.plugins.editor.dialogs;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ElementSelectorComposite extends Composite{
	
	private Label availableLbl;
	private Label selectionLbl;
	private List availableList;
	private List selectionList;
	private Button addBtn;
	private Button addAllBtn;
	private Button removeBtn;
	private Button removeAllBtn;
	private Button upBtn;
	private Button downBtn;
	/**
	 * Also tells add whether to keep lists in string order (false) or append (true), and tells
	 * setEnabledAll whether upBtn and downBtn exist.
	 */
	private boolean upDown;
	
	public ElementSelectorComposite(Composite parent, String availableLblName, String selectionLblName, 
			boolean upDown, String[] allElements, String selValues){
		super(parent, SWT.NONE);
		this.upDown = upDown;
		GridLayout gridLayout = new GridLayout();
	    // The columns are the available list, the button panel, the selection list and, if upDown
	    // is set, the up/down panel. The label row must fill the same number of cells, so blank
	    // labels fill the cells above the button columns.
	    gridLayout.numColumns = upDown ? 4 : 3;
	    setLayout(gridLayout);
	    availableLbl= new Label(this, SWT.NONE);
	    availableLbl.setText(availableLblName);
	    new Label(this, SWT.NONE); //empty cell above the button column
	    selectionLbl= new Label(this, SWT.NONE);
	    selectionLbl.setText(selectionLblName);
	    if (upDown) {
	    	new Label(this, SWT.NONE); //empty cell above the up/down column
	    }
	    availableList = new List(this, SWT.V_SCROLL|SWT.MULTI|SWT.BORDER);
	    GridData gd = new GridData(GridData.FILL_BOTH);
	    gd.widthHint = 200;
	    gd.heightHint = 250;
	    availableList.setLayoutData( gd);
	    
	    Composite buttonPanel = new Composite(this, SWT.NONE);
	    buttonPanel.setLayout(new GridLayout());
	    GridData panelData = new GridData();
	    panelData.verticalAlignment = SWT.TOP;
	    buttonPanel.setLayoutData(panelData);
	    
		GridData buttonData = new GridData();
		buttonData.widthHint = 50;
		buttonData.verticalAlignment = SWT.TOP;
		
	    addBtn = new Button(buttonPanel,SWT.PUSH);
	    addBtn.setText(">");
	    addBtn.setToolTipText("Add");
	    addBtn.setLayoutData(buttonData);
	    addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
	    		(SelectionEvent e) -> {
		    		// The listeners read availableList and selectionList when clicked, not when
		    		// registered, so selectionList being created further down is fine.
		    		moveItems(availableList.getSelection(),availableList,selectionList);
	    		}
	    	)
	    );

	    addAllBtn = new Button(buttonPanel,SWT.PUSH);
	    addAllBtn.setText(">>");
	    addAllBtn.setToolTipText("Add All");
	    addAllBtn.setLayoutData(buttonData);
	    addAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
	    		(SelectionEvent e) -> {
		    		moveItems(availableList.getItems(),availableList,selectionList);
	    		}
	    	)
	    );

	    removeBtn = new Button(buttonPanel, SWT.PUSH);
	    removeBtn.setText("<");
	    removeBtn.setToolTipText("Remove");
	    removeBtn.setLayoutData(buttonData);
	    removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
	    		(SelectionEvent e) -> {
	    			moveItems(selectionList.getSelection(),selectionList,availableList);
	    		}	
	    	)
	    );
		    
	    removeAllBtn = new Button(buttonPanel,SWT.PUSH);
	    removeAllBtn.setText("<<");
	    removeAllBtn.setToolTipText("Remove All");
	    removeAllBtn.setLayoutData(buttonData);
	    removeAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
	    		(SelectionEvent e) -> {
	    			moveItems(selectionList.getItems(),selectionList,availableList);
	    		}	
	    	)
	    );
	    
	    // Created after the button panel so that it takes the third grid cell.
	    selectionList = new List(this,SWT.V_SCROLL|SWT.MULTI|SWT.BORDER);
	    GridData gd2 = new GridData(GridData.FILL_BOTH);
	    gd2.widthHint = 200;
	    gd2.heightHint = 250;
	    selectionList.setLayoutData( gd2);
	    
	    if (upDown) {
	        Composite upDownPanel = new Composite(this, SWT.NONE);
	        upDownPanel.setLayout(new GridLayout());
	        GridData upDownData = new GridData();
	        upDownData.verticalAlignment = SWT.TOP;
	        upDownPanel.setLayoutData(upDownData);
		    upBtn = new Button(upDownPanel,SWT.PUSH);
		    upBtn.setText("Up");
		    upBtn.setToolTipText("Up");
		    upBtn.setLayoutData(buttonData);
		    upBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
		    		(SelectionEvent e)-> {
		    			// getSelectionIndex returns -1 when nothing is highlighted, so the guard
		    			// skips that case and the first row. Only the one returned index moves.
		    			// Example: with [a,b,c] and b at 1, the swap gives [b,a,c] and reselects
		    			// index 0.
		    			int selIdx = selectionList.getSelectionIndex();
		    			if (selIdx > 0) {
		    				String item = selectionList.getItem(selIdx-1);
		    				selectionList.setItem(selIdx-1,selectionList.getItem(selIdx));
		    				selectionList.setItem(selIdx,item);
		    				selectionList.setSelection(selIdx-1);
		    			}
		    		}	
		    	)
		    );
		    downBtn = new Button(upDownPanel,SWT.PUSH);
		    downBtn.setText("Down");
		    downBtn.setToolTipText("Down");
		    downBtn.setLayoutData(buttonData);
		    downBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(
		    		(SelectionEvent e)-> {
		    			int selIdx = selectionList.getSelectionIndex();
		    			// Excludes -1 and the last row, which has nothing below it to swap with.
		    			if (selIdx >= 0 && selIdx < selectionList.getItemCount()-1) {
		    				String item = selectionList.getItem(selIdx+1);
		    				selectionList.setItem(selIdx+1,selectionList.getItem(selIdx));
		    				selectionList.setItem(selIdx,item);
		    				selectionList.setSelection(selIdx+1);
		    			}
		    		}	
		    	)
		    );
	    }
	    
	    if (selValues != null && selValues.length() > 0) {
	    	// StringTokenizer skips empty tokens, so "a,,b" yields a and b. Spaces stay part of a
	    	// token.
	    	StringTokenizer st = new StringTokenizer(selValues, ",");
	    	while (st.hasMoreTokens()) {
	    		add(st.nextToken(), selectionList);
	    	}
	    }
	    // Skips values already in the selection, so each element appears in only one list.
	    // Selected values that are not in allElements still stay in the selection.
	    for (String val : allElements) {
	    	if (selectionList.indexOf(val) < 0) {
	    		add(val, availableList);
	    	}
	    }
	}
	
	/**
	 * When unordered, scans for the first item that compares greater (String.compareTo, by char
	 * code) and inserts before it. A sorted list therefore stays sorted, and an equal item goes
	 * after existing equals. Example: adding "c" to [b,d] fails at b, succeeds at d, and inserts
	 * at index 1 to give [b,c,d]. Otherwise the value is appended at the end.
	 */
	private void add(String val, List list) {
		if (!upDown) {
			for (int i = 0; i < list.getItemCount(); i++) {
				if (val.compareTo(list.getItem(i)) < 0) {
					list.add(val,i);
					return;
				}
			}
		}
		list.add(val);
	}
	
	/**
	 * values is an array taken before the loop, so removing from fromList while iterating does not
	 * affect it. Each value is added first and then removed by text from the source list.
	 */
	private void moveItems(String[] values,List fromList, List toList) {
		for (String value : values) {
	    	add(value, toList);
	    	fromList.remove(value);
		}
	}
	
	/**
	 * Joins the selection in its displayed order, with a comma only between items. An empty
	 * selection gives "". The result uses the format the constructor's selValues accepts.
	 */
	public String getValue() {
		StringBuilder sb = new StringBuilder();
		for (String value : selectionList.getItems()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(value);
		}
		return sb.toString();
	}
	
	public void setEnabledAll(boolean enabled) {
		availableLbl.setEnabled(enabled);
		selectionLbl.setEnabled(enabled);
		availableList.setEnabled(enabled);
		selectionList.setEnabled(enabled);
		addBtn.setEnabled(enabled);
		addAllBtn.setEnabled(enabled);
		removeBtn.setEnabled(enabled);
		removeAllBtn.setEnabled(enabled);
		// upBtn and downBtn are only created when upDown is set, so they are only touched then.
		if (upDown) {
			upBtn.setEnabled(enabled);
			downBtn.setEnabled(enabled);
		}
	}
}
