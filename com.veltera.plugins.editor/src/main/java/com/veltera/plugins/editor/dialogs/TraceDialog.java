/*
 * Asks for a trace level and an optional log file and turns them into a trace-on command from the
 * supplied debugger. createDialogArea lays out the level field, the file field and a browse
 * button. okPressed builds the command only when the level parses to a non-negative number.
 * getCommand hands the result to the caller after the dialog closes.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TraceDialog extends Dialog {

	private Text levTxt;

	private Text fileTxt;

	private String title;

	private IDebugCommand command;

	private IDebugger debugger;

	public TraceDialog(Shell parentShell, String title, IDebugger debugger) {
		super(parentShell);
		this.title = title;
		this.debugger = debugger;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		Group group = new Group(composite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);
		// Three columns: label, field, browse button; the level field spans two so both rows line
		// up.
		new Label(group, SWT.NONE)
				.setText(IsresourceBundle.getString("trace_level_lbl"));
		this.levTxt = new Text(group, SWT.BORDER);
		GridData gend = new GridData();
		gend.widthHint = 50;
		gend.horizontalSpan = 2;
		levTxt.setLayoutData(gend);

		new Label(group, SWT.NONE).setText(IsresourceBundle
				.getString("log_file_lbl"));
		this.fileTxt = new Text(group, SWT.BORDER);
		gend = new GridData();
		gend.widthHint = 220;
		fileTxt.setLayoutData(gend);
		Button copy = new Button(group, SWT.PUSH);
		copy.setText("...");
		copy.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			FileDialog dialog = new FileDialog(this.getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] { "*.log" });
			// Null means the save dialog was cancelled, so the field keeps its text.
			if (dialog.open() == null)
				return;
			// The path is the chosen folder plus '/' plus the file name, e.g. folder /tmp and name
			// run.log give /tmp/run.log.
			String outputFile = "";
			if (dialog.getFilterPath() != null)
				outputFile += dialog.getFilterPath() + "/";
			if (dialog.getFileName() != null)
				outputFile += dialog.getFileName();
			fileTxt.setText(outputFile);			
		}));
		return composite;
	}

	protected void okPressed() {
		// -1 doubles as the marker for unparseable text, so both bad text and negative numbers
		// lead to a null command.
		int lev = -1;
		try {
			lev = Integer.parseInt(levTxt.getText());
		} catch (NumberFormatException nfe) {
		}
		if (lev >= 0) {
			String traceFile = fileTxt.getText();
			// An empty file field becomes null; e.g. level 3 with no file calls
			// newTraceOnCommand(3, null).
			this.command = debugger.newTraceOnCommand(lev,
					traceFile.length() > 0 ? traceFile : null);
		}else this.command = null;
		// The dialog closes even when no command was built, so callers must check getCommand for
		// null.
		super.okPressed();
	}

	/**
	 * Null after Cancel or when the level was invalid.
	 */
	public IDebugCommand getCommand() {
		return command;
	}

}
