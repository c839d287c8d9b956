/*
 * Lets the user edit a list of name/value environment variables and an append-or-replace choice,
 * both held by the ExternalToolManager instance that the class passed to the constructor selects.
 * createContents builds two radio buttons, a two-column table and a vertical column of Add, Edit,
 * Remove and Remove All buttons, then calls load to fill the table and pick a radio from the
 * manager. The buttons change only the table. Nothing reaches the manager until performOk copies
 * every row, in table order, into a new EnvironmentItem array and passes it back with the append
 * radio's state.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.EnvVarDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.util.EnvironmentItem;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EnvironmentPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private Table envTable;
	private Button appendEnvBtn;
	private Button replaceEnvBtn;
	/**
	 * The manager class key, passed by subclasses. Both load and performOk hand it to
	 * ExternalToolManager.getInstance, so it decides which tool's settings this page reads and
	 * writes.
	 */
	private Class<? extends ExternalToolManager> type;
	
	public EnvironmentPreferencePage(Class<? extends ExternalToolManager> type) {
		this.type = type;
		// Called in the constructor, before any controls exist, so the page has no Restore
		// Defaults or Apply buttons and saving happens only through performOk.
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		final Composite content = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		// The table sits in the first column and the button column in the second. The radios span
		// both columns so they sit alone on their rows.
		layout.numColumns = 2;
		content.setLayout(layout);

		{
			// Both radios share the same parent, so SWT keeps at most one selected. Only
			// appendEnvBtn is read on save, so "replace" simply means "not append".
			appendEnvBtn = new Button(content, SWT.RADIO);
			GridData data = new GridData();
			data.horizontalSpan = 2;
			appendEnvBtn.setLayoutData(data);
			appendEnvBtn.setText(IsresourceBundle.getString("append_env_lbl"));
		}
		{
			replaceEnvBtn = new Button(content, SWT.RADIO);
			GridData data = new GridData();
			data.horizontalSpan = 2;
			replaceEnvBtn.setLayoutData(data);
			replaceEnvBtn.setText(IsresourceBundle.getString("replace_env_lbl"));
		}
		{
			// FULL_SELECTION without SWT.MULTI gives single-row selection, so getSelectionIndex
			// names the one row that Edit and Remove act on.
			envTable = new Table(content, SWT.FULL_SELECTION | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 600;
			data.heightHint = 200;
			envTable.setLayoutData(data);
			
			// Column 0 holds the name and column 1 the value. load, the Edit handler and performOk
			// all depend on this order through getText(0) and getText(1).
			TableColumn column = new TableColumn(envTable, SWT.NULL);
			column.setWidth(300);
			column.setText("NAME");
			
			column = new TableColumn(envTable, SWT.NULL);
			column.setWidth(300);
			column.setText("VALUE");
			
			envTable.setLinesVisible(true);
			envTable.setHeaderVisible(true);
		}
		{
			Composite buttons = new Composite(content, SWT.NONE);
			GridData data = new GridData();
			data.verticalAlignment = SWT.TOP;
			
			buttons.setLayoutData(data);
			RowLayout rl = new RowLayout();
			rl.fill = true;
			rl.type = SWT.VERTICAL;
			buttons.setLayout(rl);
			{
				final Button btn = new Button(buttons, SWT.PUSH);
				btn.setText(IsresourceBundle.getString("add_lbl"));
				// A new row is appended at the end only when the dialog returns OK. Cancel leaves
				// the table untouched, and names already in the table are not checked for
				// duplicates.
				btn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
					EnvVarDialog dialog = new EnvVarDialog(content.getShell(), "Add Variable");
					if (dialog.open() == Dialog.OK) {
						TableItem item = new TableItem(envTable, SWT.NULL);
						item.setText(new String[] {dialog.getName(), dialog.getValue()});
					}
				}));
			}
			{
				final Button btn = new Button(buttons, SWT.PUSH);
				btn.setText(IsresourceBundle.getString("edit_lbl"));
				btn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
					// getSelectionIndex is -1 when no row is selected, so the button then does
					// nothing. The edited row keeps its position.
					if (envTable.getSelectionIndex() >= 0) {
						TableItem item = envTable.getItem(envTable.getSelectionIndex());
						EnvVarDialog dialog = new EnvVarDialog(content.getShell(), "Edit Variable", item.getText(0), item.getText(1));
						if (dialog.open() == Dialog.OK) {
							item.setText(new String[] {dialog.getName(), dialog.getValue()});
						}
					}
				}));
			}
			{
				final Button btn = new Button(buttons, SWT.PUSH);
				btn.setText(IsresourceBundle.getString("remove_lbl"));
				btn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
					// Disposing the TableItem removes that row from the table.
					if (envTable.getSelectionIndex() >= 0)
						envTable.getItem(envTable.getSelectionIndex()).dispose();
				}));
			}
			{
				final Button btn = new Button(buttons, SWT.PUSH);
				btn.setText(IsresourceBundle.getString("remove_all_lbl"));
				btn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
					// Clears only the table. The manager keeps its old list until OK is pressed.
					envTable.removeAll();
				}));
			}
		}
		// Runs last, because it writes into envTable and the radio buttons, which must already
		// exist.
		load();
		return content;
	}
	private void load() {
		ExternalToolManager etm = ExternalToolManager.getInstance(type);
		EnvironmentItem[] envs = etm.getEnvironment();
		// A null environment leaves the table empty. The radio choice below is still applied, so
		// exactly one radio ends up selected.
		if (envs != null) {
			for (int i = 0; i < envs.length; i++) {
				TableItem item = new TableItem(envTable, SWT.NULL);
				item.setText(0, envs[i].name);
				item.setText(1, envs[i].value);
			}
		}
		if (etm.getAppendEnvironment()) {
			appendEnvBtn.setSelection(true);
		} else {
			replaceEnvBtn.setSelection(true);
		}
	}
		
	@Override
	public void init(IWorkbench workbench) {
		// The page's own values are read from and written to the manager, not to this store.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}
	
	@Override
	public boolean performOk() {
		ExternalToolManager etm = ExternalToolManager.getInstance(type);
		
		// The array is sized from the row count, so an empty table saves an empty array rather
		// than null. For example, three rows give items[0..2] in display order.
		EnvironmentItem[] items = new EnvironmentItem[envTable.getItemCount()];
		for (int i = 0; i < envTable.getItemCount(); i++) {
			TableItem titem = envTable.getItem(i);
			items[i] = new EnvironmentItem(titem.getText(0), titem.getText(1));
		}
		etm.setEnvironment(items);
		etm.setAppendEnvironment(appendEnvBtn.getSelection());
		// The superclass result is returned, which decides whether the dialog accepts OK.
		return super.performOk();
	}
}
