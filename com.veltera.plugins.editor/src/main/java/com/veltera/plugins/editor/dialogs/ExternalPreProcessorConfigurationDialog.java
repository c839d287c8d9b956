/*
 * Edits an external preprocessor setting made of a program path and a newline-separated list of
 * name=value pairs. The pairs travel in the properties string. setProperties parses that string
 * into rows of the environment panel, and okPressed joins the rows back into the same form, so
 * getProgname and getProperties return the edited values after OK. When a particular translator
 * bundle is installed, a combo offers to clear everything or to fill in that bundle's defaults,
 * each only after the user confirms.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

public class ExternalPreProcessorConfigurationDialog extends Dialog implements IPropertyChangeListener {

	private Text progTxt;
	private Combo preprocCmb;
	private Button browse;
	private Button variables;

	/**
	 * Index of the combo entry last accepted; it starts at 0, the blank entry, and the combo is
	 * put back to it when a confirmation is cancelled.
	 */
	private int selIdx;
	private String title;
	private String progname;
	private String properties;
	private EnvironmentPanel envPanel;
	private Bundle unikixBundle;

	public ExternalPreProcessorConfigurationDialog(Shell shell, String title, String progname, String properties) {
		super(shell);
		this.title = title;
		this.progname = progname;
		this.properties = properties;
	}

	/**
	 * Required by the listener interface; the dialog hands itself to the environment panel but
	 * does nothing with the events.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(this.title);
	}

	/**
	 * Clears the table first, so calling this again after properties changes replaces the rows
	 * rather than adding to them.
	 */
	private void setProperties() {
		envPanel.removeAll();
		StringTokenizer st = new StringTokenizer(properties, "\n");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token != null && token.length() > 0) {
				int idx = token.indexOf('=');
				// Lines without '=' are skipped; "a=b=c" splits at the first '=' into name a and
				// value b=c, and "a=" gives an empty value.
				if (idx < 0) {
					continue;
				}
				TableItem item = envPanel.newTableItem();
				item.setText(0, token.substring(0, idx));
				if (idx < token.length() - 1) {
					item.setText(1, token.substring(idx + 1));
				} else {
					item.setText(1,"");
				}
			}
		}
	}

	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = new Composite(parent,SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		dialogComposite.setLayout(gridLayout);

		unikixBundle = Platform.getBundle("com.veltera.plugins.translator.UnikixTranslator.win32");
		// Without the bundle neither the combo nor its filler label is created, so preprocCmb
		// stays null and the grid starts with the program row.
		if (unikixBundle != null) {
			Label preprocLbl = new Label(dialogComposite,SWT.NONE);
			preprocLbl.setText(IsresourceBundle.getString("installed_pp_lbl")+":");
			preprocCmb = new Combo(dialogComposite,SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			preprocCmb.setLayoutData(gridData);
			preprocCmb.add("");
			preprocCmb.add("Unikix");
			// Choosing the blank entry asks to clear and the other entry asks to load defaults; on
			// cancel the previously accepted index is selected again, and comparing with selIdx
			// makes reselecting the accepted entry do nothing.
			preprocCmb.addModifyListener(e-> {
				int idx = preprocCmb.getSelectionIndex();
				if (idx != selIdx) {
					boolean ok;
					if (idx == 0) {
						ok = clearMask();
					} else {
						ok = setUnikixData();
					}
					if (ok) {
						selIdx = idx;
					} else {
						preprocCmb.select(selIdx);
					}
				}
			});
			// filler for the last grid column
			new Label(dialogComposite,SWT.NONE);
		}
		
		Label label = new Label(dialogComposite,SWT.NONE);
		label.setText(IsresourceBundle.getString("program_lbl")+":");
		progTxt = new Text(dialogComposite,SWT.BORDER);
		if (progname != null) {
			progTxt.setText(progname);
		}
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		progTxt.setLayoutData(gridData);

		variables = new Button(dialogComposite,SWT.PUSH);
		variables.setText(IsresourceBundle.getString("variables_lbl"));
		gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		variables.setLayoutData(gridData);
		variables.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> PluginUtilities.showStringVariableSelectionDialog(super.getShell(), progTxt) ));		

		browse = new Button(dialogComposite,SWT.PUSH);
		browse.setText(IsresourceBundle.getString("browse_lbl"));
		gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		browse.setLayoutData(gridData);
		browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
			FileDialog fd = new FileDialog(getShell(),SWT.OPEN);
			String progName = fd.open();
			if (progName != null) {
				progTxt.setText(progName);
			}
		}));
		
		envPanel = new EnvironmentPanel(dialogComposite,SWT.NONE,this);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		gridData.minimumHeight = 300; 
		envPanel.setLayoutData(gridData);
		// The table is filled only when the caller passed a properties string; with null it starts
		// empty.
		if (this.properties != null) {
			setProperties();
		}
		
		return dialogComposite;
	}

	private boolean clearMask() {
		MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.CANCEL);
		msg.setText("velteRa");
		msg.setMessage(IsresourceBundle.getString("clear_all_msg")+"?");
		// Fields and table are cleared only on OK; returning false makes the combo listener go
		// back to the previous entry.
		if (msg.open() == SWT.OK) {
			progname = "";
			properties = "";
			progTxt.setText("");
			envPanel.removeAll();
			return true;
		}
		return false;
	}

	private boolean setUnikixData() {
		MessageBox msg = new MessageBox(getShell(), SWT.OK | SWT.CANCEL);
		msg.setText("velteRa");
		msg.setMessage(IsresourceBundle.getString("set_lbl")+" Unikix "+IsresourceBundle.getString("default_conf_msg")+"?");
		if (msg.open() == SWT.OK) {
			String kixdir = "";
			try {
				// The bundle root is resolved to a file-system directory; if that throws, kixdir
				// stays empty and the paths below start at /bin and /copy.
				URL url = FileLocator.toFileURL(unikixBundle.getEntry("/"));
				kixdir = new File(url.getPath()).getAbsolutePath();
			} catch (Exception ex) {
				kixdir = "";
			}
			progname = kixdir + "/bin/runkixclt.bat";
			// The defaults are three lines in the name=value form that setProperties parses, with
			// path keeping its existing %path% value in front.
			properties = "path=%path%;" + kixdir + "/bin" + "\n";
			properties += "unikix=" + kixdir + "\n";
			properties += "cobcpy=" + kixdir + "/copy";
			progTxt.setText(progname);
			setProperties();
			return true;
		}
		return false;
	}

	public String getProgname() {
		return progname;
	}

	public String getProperties() {
		return properties;
	}

	protected void okPressed() {
		progname = progTxt.getText();
		int cnt;
		// Rows are joined with newlines and no trailing newline, e.g. rows (a,1) and (b,2) give
		// "a=1\nb=2"; with no rows the properties field keeps its current value.
		if (envPanel != null && (cnt = envPanel.getItemCount()) > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cnt; i++) {
				TableItem item = envPanel.getTableItem(i);
				sb.append(item.getText(0) + "=" + item.getText(1));
				if (i < cnt - 1) {
					sb.append("\n");
				}
			}
			properties = sb.toString();
		}
		super.okPressed();
	}
}
