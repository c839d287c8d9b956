/*
 * Holds one remote server entry: name, host and port, plus a client handler, a connected flag,
 * cached settings, a modifiable flag and a saved login. The three-argument constructor runs init,
 * which loads the client handler reflectively, connects, and attaches a ClientHelper. The
 * no-argument constructor followed by read restores only name, host and port, and it leaves the
 * client null until init runs. write and read use the same field order.
 */
package com.veltera.plugins.editor.server;

import com.veltera.interfaces.runtime.IIDEClientHandler;
import com.veltera.interfaces.runtime.IIDESettings;
import com.veltera.plugins.editor.util.SettingList;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RemoteServer {
	/**
	 * This is an unmodifiable set of four option prefixes, so callers can't alter it.
	 */
	public static final Set<String> excludedServerOptions;
	static { 
		Set<String> tmp = new HashSet<String>();
		tmp.add("-efo=");
		tmp.add("-eo=");
		tmp.add("-lo=");
		tmp.add("-sp=");
		excludedServerOptions = Collections.unmodifiableSet(tmp);
	}
	
	private String hostName;
	private int portNumber;
	private String name;
	private IIDEClientHandler client;
	private boolean connected;
	private SettingList settings; 
	private boolean modifiable;
	private Object[] login;
	
	public RemoteServer() { }
	
	public RemoteServer(String name, String hostName, int portNumber) {
		this.name = name;
		this.hostName = hostName;
		this.portNumber = portNumber;
		init();
	}
	
	void init() {
		IIDEClientHandler client;
		try {
			// Any failure to load or instantiate the handler class gives a null client. isOk then
			// returns false, and no connection is attempted.
			client = (IIDEClientHandler)Factory.loadClass(null, "com.veltera.gui.client.IDEClientHandler", true).newInstance();
		} catch (Exception e) {
			client = null;
		}
		this.client = client;
		if (this.client != null) {
			// The connection is attempted before the helper is attached.
			reconnect();
			this.client.setHelper(new ClientHelper(this));
		}
	}
	
	public void reconnect() {
		try {
			client.connect(hostName, portNumber);
			// This is reached only if connect returns without throwing. A failure leaves the flag
			// unchanged.
			connected = true;
		} catch (Exception e) {
		}
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void disconnected() {
		connected = false;	
	}
	
	public boolean isOk() {
		return client != null;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public int getPortNumber() {
		return portNumber;
	}
	
	public String getName() {
		return name;
	}
	
	public IIDEClientHandler getClient() {
		return client;
	}
	
	public SettingList getSettings(boolean refresh) {
		// Settings are fetched on the first call or when refresh is true. A null response keeps
		// the previous cache. An exception returns null but leaves the old cache in place.
		if (settings == null || refresh) {
			try {
				IIDESettings res = client.getServerConfiguration();
				if (res != null) {
					settings = new SettingList(res);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return settings;
	}
	
	public boolean isModifiable() {
		return modifiable;
	}
	
	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}
	
	public Object[] getLogin() {
		return login;
	}
	
	public void setLogin(Object[] login) {
		this.login = login;
	}
	
	@Override
	public String toString() {
		// For example, "Prod [host1:9000]".
		return name + " [" + hostName + ":" + portNumber + "]";
	}
	
	/**
	 * The order name, host, port must match read exactly.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(hostName);
		out.writeInt(portNumber);
	}
	
	public void read(DataInput in) throws IOException {
		name = in.readUTF();
		hostName = in.readUTF();
		portNumber = in.readInt();
	}
	
}
