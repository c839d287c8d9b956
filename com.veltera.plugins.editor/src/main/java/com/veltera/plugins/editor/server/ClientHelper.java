/*
 * Supplies the interactive side of a remote server link: asking for credentials, editing server
 * settings, and reacting when the connection drops. login returns a two-element user and password
 * array. The array comes from the login stored on the server, from the last answer when
 * remember-login is set, or from a new LoginDialog run on the UI thread. getNewConfiguration opens
 * ModifyDialog on the UI thread while the server is marked modifiable, and it returns settings
 * only if OK was pressed. brokenConnection marks the server disconnected and asynchronously tells
 * the user. Each helper is bound to one RemoteServer, whose login slot it reads and writes.
 */
package com.veltera.plugins.editor.server;

import com.veltera.interfaces.runtime.IIDEClientHelper;
import com.veltera.interfaces.runtime.IIDESettings;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.RemoteServersView;
import com.veltera.plugins.editor.wizards.SettingModesPanel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ClientHelper implements IIDEClientHelper {
	
	/**
	 * Collects a user name, password and remember flag. The fields are filled only when OK
	 * succeeds with both text boxes non-empty.
	 */
	public static class LoginDialog extends Dialog {
        Text userTxt, pwdTxt;
        Button rmbBtn;
        String u;
        char[] p;
        boolean rmb;
        
        public LoginDialog(Shell shell) {
			super(shell);
		}
        
        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText(IsresourceBundle.getString("server_login_lbl"));
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
        	Composite p = new Composite(parent, SWT.NONE);
            GridLayout gl = new GridLayout();
            gl.numColumns = 2;
            p.setLayout(gl);
            
            Label l = new Label(p, SWT.NONE);
            l.setText(IsresourceBundle.getString("username_lbl") + ":");
            userTxt = new Text(p, SWT.BORDER);
            GridData gd = new GridData();
            gd.widthHint = 150;
            userTxt.setLayoutData(gd);
            
            l = new Label(p, SWT.NONE);
            l.setText(IsresourceBundle.getString("password_lbl") + ":");
            pwdTxt = new Text(p, SWT.BORDER|SWT.PASSWORD);
            // This reuses the user field's layout data, so both text boxes are 150 wide.
            pwdTxt.setLayoutData(gd);
            
            rmbBtn = new Button(p, SWT.CHECK);
            rmbBtn.setText(IsresourceBundle.getString("remember_login_lbl"));
            GridData gd1 = new GridData();
            gd1.horizontalSpan = 2;
            rmbBtn.setLayoutData(gd1);
            return p;
        }
        
        @Override
        public void okPressed() {
        	// On an empty field the dialog logs the message and returns without calling
        	// super.okPressed, so it stays open.
        	if (userTxt.getText().length() == 0) {
        		PluginUtilities.logError(IsresourceBundle.getString("insert_username_msg")); 
        		return;
        	}
        	if (pwdTxt.getText().length() == 0) {
        		PluginUtilities.logError(IsresourceBundle.getString("insert_password_msg")); 
        		return;
        	}
        	u = userTxt.getText();
        	// getTextChars returns the password as a char array rather than a String.
        	p = pwdTxt.getTextChars();
        	rmb = rmbBtn.getSelection();
        	super.okPressed();
        }
        
        public String getUser() {
			return u;
		}
        
        public char[] getPassword() {
			return p;
		}
	}
	
	/**
	 * Shows a SettingModesPanel for the given server. Pressing OK passes the panel's options to
	 * the server through setOptionsAsPersistent before the dialog closes.
	 */
	public static class ModifyDialog extends Dialog {
		private SettingModesPanel smPanel;
		private RemoteServer rs;
		
		public ModifyDialog(Shell shell, RemoteServer rs) {
			super(shell);
			this.rs = rs;
		}
		
		@Override
	    protected void configureShell(Shell newShell) {
	        super.configureShell(newShell);
	        newShell.setText(IsresourceBundle.getString("modify_properties_lbl"));
	    }
		
		@Override
		protected Control createDialogArea(Composite parent) {
	        Composite p = new Composite(parent, SWT.NONE);
	        p.setLayout(new GridLayout());
			smPanel = new SettingModesPanel(p, rs, null, false, null, Factory.getCompiler(null));
			return p;
		}
		
		@Override
		public void okPressed() {
			smPanel.setOptionsAsPersistent(rs, false);
			super.okPressed();
		}
	}

	private final RemoteServer server;
	/**
	 * This caches the last answer so it can be reused between calls when rememberLogin is true.
	 */
	private Object[] result;
	private boolean rememberLogin;
	
	public ClientHelper(RemoteServer server) {
		this.server = server;
	}
	
	@Override
	public Object[] login(boolean logout) {
		Object[] loginInfo = server.getLogin();
		// Logout clears both the server's stored login and the cache, which forces a new dialog.
		if (logout) {
			loginInfo = null;
			result = null;
			server.setLogin(null);
		}
		if (loginInfo == null) {
			// The cached answer is reused only when rememberLogin is set. Otherwise every call
			// prompts again.
			if (result == null || !rememberLogin) {
				// The array exists before the dialog opens, so cancelling returns {null, null},
				// not null.
				result = new Object[2];
				// syncExec blocks the calling thread until the dialog closes, because SWT widgets
				// must be used on the display thread.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						LoginDialog ld = new LoginDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			        	if (ld.open() == Window.OK) {
			        		result[0] = ld.getUser();
			        		result[1] = ld.getPassword();
			        		// Storing the same array on the server means the next call finds it
			        		// through getLogin and skips the dialog.
			        		if (ld.rmb) {
			        			server.setLogin(result);
			        		}
			        	}
					}
				});
			}
		} else {
			result = loginInfo;
		}
		return result;
	}
	
	@Override
	public IIDESettings getNewConfiguration() {
		// A one-element array lets the runnable hand its result back, since a captured local
		// variable can't be reassigned.
		final boolean[] modified = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The server is modifiable only while the dialog is open.
				server.setModifiable(true);
		        ModifyDialog md = new ModifyDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), server);
	        	modified[0] = md.open() == Window.OK;
	        	server.setModifiable(false);
			}
		});
		if (modified[0]) {
			// The cached settings are used here (refresh false) and converted for the caller.
			// Cancelling returns null.
			return server.getSettings(false).toIDESettings();
		}
		return null;
	}
	
	@Override
	public void brokenConnection() {
		// Only the first report acts. Later calls return early until reconnect sets the flag
		// again.
		if (!server.isConnected()) {
			return;
		}
		server.disconnected();
		// asyncExec lets the caller continue without waiting for the message box.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					MessageBox mb = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR);
					mb.setMessage(IsresourceBundle.getString("server_disconnected_msg") + ": " + server);
					mb.open();
					// The view is shown by its id and refreshed, so the server list reflects the
					// lost connection.
					RemoteServersView rsv = (RemoteServersView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.veltera.editor.views.RemoteServers");
					rsv.refresh();
				} catch (PartInitException e) {
					//ignore
				}
			}
		});
	}

	public void setRememberLogin(boolean rl) {
		rememberLogin = rl;
	}
	
}
