/*
 * Creates a remote server from a name, host and port entered in a dialog. okPressed keeps the
 * dialog open until the name is unique, the host and port pass validation, and the host:port pair
 * is unused. The accepted values are then read back from the dialog's fields. A server that
 * reports isOk is registered with RemoteServerManager, and the remote servers view is opened and
 * refreshed.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.RemoteServersView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewRemoteServerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		class NewDialog extends Dialog {

			Text nameTxt, hostTxt, portTxt;
			/**
			 * These are set only once every check in okPressed passes. A non-null host after
			 * open() therefore means the dialog was accepted.
			 */
			String name, host;
			int port;

			public NewDialog(Shell parentShell) {
				super(parentShell);
			}
			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(IsresourceBundle.getString("new_remote_server_lbl"));
			}
			@Override
			protected Control createDialogArea(Composite parent) {
				// Unlike the merge dialog, this one builds a new composite on the parent instead
				// of using the one super.createDialogArea returns.
				Composite comp = new Composite(parent, SWT.NONE);
				GridLayout grid = new GridLayout();
				grid.numColumns = 2;
				comp.setLayout(grid);
				
				Label label = new Label(comp, SWT.NONE);
				label.setText(IsresourceBundle.getString("name_lbl"));
				nameTxt = new Text(comp, SWT.BORDER);
				GridData gd = new GridData();
				gd.widthHint = 200;
				nameTxt.setLayoutData(gd);
				
				label = new Label(comp, SWT.NONE);
				label.setText(IsresourceBundle.getString("hostname_lbl"));
				hostTxt = new Text(comp, SWT.BORDER);
				gd = new GridData();
				gd.widthHint = 200;
				hostTxt.setLayoutData(gd);

				label = new Label(comp, SWT.NONE);
				label.setText(IsresourceBundle.getString("portnumber_lbl"));
				portTxt = new Text(comp, SWT.BORDER);
				gd = new GridData();
				gd.widthHint = 50;
				portTxt.setLayoutData(gd);
				
				return comp;
			}
			@Override
			public void okPressed() {

				// The name compare ignores case, so "Prod" clashes with an existing "prod". Each
				// failed check logs an error and returns, which leaves the dialog open for
				// correction.
				for (RemoteServer rs : RemoteServerManager.getInstance().getServers()) {
					if (nameTxt.getText().equalsIgnoreCase(rs.getName())) {	
						PluginUtilities.logError(IsresourceBundle.getString("dupl_name_msg")+": '"+nameTxt.getText()+"'");
						return;
					}
				}
				
				if (!PluginUtilities.validateHostName(hostTxt.getText())) {
					PluginUtilities.logError(IsresourceBundle.getString("invalid_host_msg")+": '"+hostTxt.getText()+"'");
					return;
				}
				
				if (!PluginUtilities.validatePortNumber(portTxt.getText())) {
					PluginUtilities.logError(IsresourceBundle.getString("invalid_port_msg")+": '"+portTxt.getText()+"'");
					return;
				}
				
				// Existing servers are compared on the same "host:port" form, also ignoring case.
				// For example, "Build01:9000" matches a server with host "build01" and port 9000.
				String hostport = hostTxt.getText() + ":" + portTxt.getText();
				for (RemoteServer rs : RemoteServerManager.getInstance().getServers()) {					
					if (hostport.equalsIgnoreCase(rs.getHostName() + ":" + rs.getPortNumber())) {
						PluginUtilities.logError(IsresourceBundle.getString("dupl_host_port_msg")+": '"+hostport+"'");
						return;
					}
				}
				
				name = nameTxt.getText();
				host = hostTxt.getText();
				// The port is parsed only after validatePortNumber has returned true for this same
				// text.
				port = Integer.parseInt(portTxt.getText());
				super.okPressed();
			}
		}
		NewDialog dialog = new NewDialog(HandlerUtil.getActiveShell(event));
		dialog.open();
		if ( dialog.host != null ) {
			RemoteServer rs = new RemoteServer(dialog.name, dialog.host, dialog.port);
			if ( rs.isOk() ) {
				 
				// A server that is not connected is still added. The failure is only logged at
				// info level.
				if ( !rs.isConnected() ) {
					PluginUtilities.logMessage(IsresourceBundle.getString("connection_failed_msg"), IStatus.INFO);
				}
				RemoteServerManager.getInstance().addRemoteServer(rs);
				IViewPart view;
				try {
					// showView opens the view by its id, or brings it to the front if it is
					// already open, before the refresh. A PartInitException is ignored, and the
					// server stays registered either way.
					view = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().showView("com.veltera.editor.views.RemoteServers");
					((RemoteServersView)view).refresh();
				} catch (PartInitException e) {
				}			
			}
			else {
				// Servers that fail isOk are not added to the manager.
				PluginUtilities.logMessage(IsresourceBundle.getString("unable_to_create_rs_msg"), IStatus.INFO);
			}
		}
		return null;
	}
}
