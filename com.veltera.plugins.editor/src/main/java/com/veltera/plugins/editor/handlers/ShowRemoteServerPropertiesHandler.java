/*
 * Shows the settings of the single selected remote server in a dialog built around a
 * SettingModesPanel. execute loads the settings on a background thread and, only when they are
 * non-null, schedules the dialog on the display thread. ShowDialog then lays out the panel for
 * that server.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.RemoteServersView;
import com.veltera.plugins.editor.wizards.SettingModesPanel;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowRemoteServerPropertiesHandler extends AbstractHandler {

	public ShowRemoteServerPropertiesHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Expects the active part to be a RemoteServersView.
		RemoteServersView view = (RemoteServersView) HandlerUtil
				.getActivePart(event);
		IStructuredSelection sel = view.getSelection();
		if (sel.size() == 1 && sel.getFirstElement() instanceof RemoteServer) {
			final RemoteServer server = (RemoteServer) sel.getFirstElement();
			// Shell and server are final so that the lambdas, which run later on other threads,
			// can capture them.
			final Shell shell = HandlerUtil.getActiveShell(event);
			final Runnable runnable = () -> {
				ShowDialog dialog = new ShowDialog(shell, server);
				dialog.open();
			};
			// settings are fetched off the UI thread, the dialog is opened back on it
			Thread thread = new Thread(()-> {
				try {
					Object settings = server
							.getSettings(true);
					// A null result opens no dialog and shows no message, and exceptions are only
					// printed.
					if (settings != null) {
						Display.getDefault().asyncExec(runnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.start();
		}
		return null;
	}

	class ShowDialog extends Dialog {
		RemoteServer rs;
		SettingModesPanel smPanel;

		ShowDialog(Shell parent, RemoteServer rs) {
			super(parent);
			this.rs = rs;
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(IsresourceBundle
					.getString("show_properties_lbl"));
		}

		protected Control createDialogArea(Composite parent) {
			Composite composite = new Composite(parent,SWT.NONE);
			composite.setLayout(new GridLayout());
			// The panel is given the dialog's server and, as its parent, a composite with a
			// default one-column GridLayout.
			smPanel=new SettingModesPanel(composite, rs,null, false,null,Factory.getCompiler(null));
			return composite;
		}
	}
}
