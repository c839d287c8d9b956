/*
 * Collects either a start number and interval or a clear request, plus a line range, and returns
 * them as a Params object. The caller calls openDialog, which blocks in open(). createDialogArea
 * builds two radio groups whose dependent text fields are enabled only while their radio is
 * chosen. okPressed validates those fields, fills a fresh Params and only then stores it and
 * closes. Invalid input logs an error and keeps the dialog open, so params stays null unless an OK
 * attempt passes every check.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SequenceNumberDialog extends Dialog {
	private Text startNumberTxt;
	private Text intervalTxt;
	private Label startNumberLbl;
	private Label intervalLbl;
	private Button makeBtn;
	private Button clearBtn;
	private Button allBtn;
	private Button selectionBtn;
	private Button linesBtn;
	private Text fromTxt;
	private Text toTxt;
	private Label fromLbl;
	private Label toLbl;
	/**
	 * Upper bound for the line range: it pre-fills the To field and caps both From and To in
	 * okPressed.
	 */
	private int lineCount;
	/**
	 * When false, the Selection radio is never created and selectionBtn stays null.
	 */
	private boolean enableSelection;
	/**
	 * Set only by an okPressed call that passes every check; null after Cancel.
	 */
	private Params params;

	public SequenceNumberDialog(Shell parentShell, int lineCount, 
			boolean enableSelection) {
		super(parentShell);
		this.lineCount = lineCount;
		this.enableSelection = enableSelection;
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(IsresourceBundle.getString("sequenceNumberAction.label"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		composite.setLayout(new GridLayout());

		Group actionGrp = new Group(composite, SWT.NONE);
		actionGrp.setText(IsresourceBundle.getString("action_lbl"));
		GridLayout layout = new GridLayout();
		// Five columns fit the Make radio and its two label/field pairs on one row; the Clear
		// radio spans all five columns on the next row.
		layout.numColumns = 5;
		actionGrp.setLayout(layout);
		makeBtn = new Button(actionGrp, SWT.RADIO);
		makeBtn.setText(IsresourceBundle.getString("make_lbl"));
		startNumberLbl = new Label(actionGrp, SWT.NONE);
		startNumberLbl.setText(IsresourceBundle.getString("starting_no_lbl"));
		startNumberTxt = new Text(actionGrp, SWT.BORDER | SWT.RIGHT);
		GridData gdata = new GridData();
		gdata.widthHint = 50;
		startNumberTxt.setLayoutData(gdata);
		intervalLbl = new Label(actionGrp, SWT.NONE);
		intervalLbl.setText(IsresourceBundle.getString("interval_lbl"));
		intervalTxt = new Text(actionGrp, SWT.BORDER | SWT.RIGHT);
		gdata = new GridData();
		gdata.widthHint = 50;
		intervalTxt.setLayoutData(gdata);
		clearBtn = new Button(actionGrp, SWT.RADIO);
		clearBtn.setText(IsresourceBundle.getString("clear_lbl"));
		gdata = new GridData();
		gdata.horizontalSpan = 5;
		clearBtn.setLayoutData(gdata);

		Group selectionGrp = new Group(composite, SWT.NONE);
		selectionGrp.setText(IsresourceBundle.getString("line_range_lbl"));
		layout = new GridLayout();
		layout.numColumns = 5;
		selectionGrp.setLayout(layout);
		allBtn = new Button(selectionGrp, SWT.RADIO);
		allBtn.setText(IsresourceBundle.getString("all_lbl"));
		gdata = new GridData();
		gdata.horizontalSpan = 5;
		allBtn.setLayoutData(gdata);
		if(enableSelection) {
			selectionBtn = new Button(selectionGrp, SWT.RADIO);
			selectionBtn.setText(IsresourceBundle.getString("selection_lbl"));
			gdata = new GridData();
			gdata.horizontalSpan = 5;
			selectionBtn.setLayoutData(gdata);
		}
		// The Lines radio and the From/To pairs share one five-column row, mirroring the action
		// group.
		linesBtn = new Button(selectionGrp, SWT.RADIO);
		linesBtn.setText(IsresourceBundle.getString("lines_lbl"));
		fromLbl = new Label(selectionGrp, SWT.NONE);
		fromLbl.setText(IsresourceBundle.getString("from_lbl"));
		fromTxt = new Text(selectionGrp, SWT.BORDER | SWT.RIGHT);
		gdata = new GridData();
		gdata.widthHint = 50;
		fromTxt.setLayoutData(gdata);
		toLbl = new Label(selectionGrp, SWT.NONE);
		toLbl.setText(IsresourceBundle.getString("to_lbl"));
		toTxt = new Text(selectionGrp, SWT.BORDER | SWT.RIGHT);
		gdata = new GridData();
		gdata.widthHint = 50;
		toTxt.setLayoutData(gdata);
	
		// These defaults match the initially selected radios, Clear and All, so the dependent
		// fields start disabled until Make or Lines is chosen.
		startNumberLbl.setEnabled(false);
		startNumberTxt.setEnabled(false);
		intervalLbl.setEnabled(false);
		intervalTxt.setEnabled(false);
		fromLbl.setEnabled(false);
		fromTxt.setEnabled(false);
		toLbl.setEnabled(false);
		toTxt.setEnabled(false);
		clearBtn.setSelection(true);
		allBtn.setSelection(true);
		
		startNumberTxt.setText("1");
		intervalTxt.setText("1");
		fromTxt.setText("1");
		// To defaults to the last line, so switching to Lines without editing covers the whole
		// text, e.g. 1 to 40 for 40 lines.
		toTxt.setText(""+lineCount);		
		
		// SWT also sends a selection event to the radio that loses its selection, so reading
		// getSelection here enables the fields when Make is picked and disables them again when
		// Clear is picked.
		makeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)->{
			boolean selection = makeBtn.getSelection();
			startNumberLbl.setEnabled(selection);
			startNumberTxt.setEnabled(selection);
			intervalLbl.setEnabled(selection);
			intervalTxt.setEnabled(selection);
		}));

		// Same pattern for the Lines radio: choosing All or Selection fires this listener with
		// getSelection false.
		linesBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)->{
			boolean selection = linesBtn.getSelection();
			fromLbl.setEnabled(selection);
			fromTxt.setEnabled(selection);
			toLbl.setEnabled(selection);
			toTxt.setEnabled(selection);
		}));

		return composite;
	}
	
	/**
	 * Blocks until the dialog closes; returns null if the user cancels.
	 */
	public Params openDialog() {
		open();
		return params;
	}
	
	public void okPressed() {
		// Built in a local and published to the field only after every check passes, so a rejected
		// attempt leaves no partial result.
		Params params = new Params();
		if(makeBtn.getSelection()) {
			try {
				int sn = Integer.parseInt(startNumberTxt.getText());
				// Start number must be 0 to 999999 inclusive; text that is not an integer is
				// rejected the same way in the catch.
				if(sn < 0 || sn >= 1000000) {
					logInvalidValueError("starting_no_lbl");
					return;
				}
				params.startNumber = sn;
			} catch(NumberFormatException ex) {
				logInvalidValueError("starting_no_lbl");
				return;					
			}
			try {
				int i = Integer.parseInt(intervalTxt.getText());
				// Interval must be 1 to 999999, so a zero step is rejected.
				if(i <= 0 || i >= 1000000) {
					logInvalidValueError("interval_lbl");
					return;
				}			
				params.interval = i;
			} catch(NumberFormatException ex) {
				logInvalidValueError("interval_lbl");
				return;					
			}
		} else {
			// With Clear chosen, startNumber and interval stay 0.
			params.clear = true;
		}
		if(linesBtn.getSelection()) {
			try {
				int fl = Integer.parseInt(fromTxt.getText());
				// From must lie in 1..lineCount and To in From..lineCount; with 40 lines, From 5
				// and To 3 fail at the To check.
				if(fl <= 0 || fl > lineCount) {
					logInvalidValueError("from_lbl");
					return;
				}					
				params.startLine = fl;
			} catch(NumberFormatException ex) {
				logInvalidValueError("from_lbl");
				return;					
			}
			try {
				int tl = Integer.parseInt(toTxt.getText());
				if(tl < params.startLine || tl > lineCount) {
					logInvalidValueError("to_lbl");
					return;
				}			
				params.endLine = tl;
			} catch(NumberFormatException ex) {
				logInvalidValueError("to_lbl");
				return;					
			}
		} else if(allBtn.getSelection()) {
			params.all = true;
		} else {
			params.selection = true;
		}
		this.params = params;
		// Closing happens only here; every early return above keeps the dialog open for
		// correction.
		super.okPressed();
	}
	
	/**
	 * Logs the localized invalid-value text followed by the localized label of the offending field
	 * in single quotes.
	 */
	private void logInvalidValueError(String msg) {
		PluginUtilities.logError(IsresourceBundle
				.getString("invalid_value_msg")
				+ "'"
				+ IsresourceBundle
				.getString(msg)
				+ "'");		
	}
	
	/**
	 * Result holder: startLine and endLine are set only for an explicit Lines range and stay 0
	 * when all or selection is true.
	 */
	public static class Params {
		public boolean clear;
		public int startNumber;
		public int interval;
		public int startLine;
		public int endLine;
		public boolean all;
		public boolean selection;
	}
}
