/* Stand-in for the vendor's IDE client com.veltera.gui.client.IDEClientHandler (com.veltera.plugins.libraries). */
package com.veltera.gui.client;

import com.veltera.as.IDESettings;
import com.veltera.interfaces.runtime.IIDEClientHandler;
import com.veltera.interfaces.runtime.IIDEClientHelper;
import com.veltera.interfaces.runtime.IIDESettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The IDE's connection to a velteRa application server (com.veltera.as.AppServerImpl). Each request
 * is an Object[] {command, user, password, arguments...} written with object streams; the server
 * answers with the result, an IOException for a failed request, or a SecurityException when it
 * wants a login, which the helper supplies.
 */
public class IDEClientHandler implements IIDEClientHandler {
	private IIDEClientHelper helper;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private Object[] login = new Object[2];

	@Override
	public void setHelper(IIDEClientHelper helper) {
		this.helper = helper;
	}

	@Override
	public synchronized void connect(String hostName, int portNumber) throws IOException {
		socket = new Socket(hostName, portNumber);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	private synchronized Object request(String command, Object... args) throws IOException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		boolean relogin = false;
		while (true) {
			Object[] req = new Object[args.length + 3];
			req[0] = command;
			req[1] = login[0];
			req[2] = login[1];
			System.arraycopy(args, 0, req, 3, args.length);
			Object res;
			try {
				out.writeObject(req);
				out.flush();
				res = in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				socket = null;
				if (helper != null) {
					helper.brokenConnection();
				}
				throw new IOException("Connection lost: " + e.getMessage(), e);
			}
			if (res instanceof SecurityException) {
				// a refused login asks again without the remembered one
				Object[] l = helper != null ? helper.login(relogin) : null;
				if (l == null || l[0] == null) {
					throw new IOException(((Exception)res).getMessage());
				}
				login = l;
				relogin = true;
			} else if (res instanceof IOException) {
				throw (IOException)res;
			} else {
				return res;
			}
		}
	}

	@Override
	public IIDESettings getServerConfiguration() throws IOException {
		Object[] s = (Object[])request("getConfiguration");
		IDESettings settings = new IDESettings();
		settings.setName((String)s[0]);
		settings.setModes((Map)s[1]);
		settings.setRuntimeModes((Map)s[2]);
		return settings;
	}

	@Override
	public void setServerConfiguration() throws IOException {
		IIDESettings s = helper.getNewConfiguration();
		if (s != null) {
			request("setConfiguration", (Object)new Object[] { s.getName(), new LinkedHashMap(s.getModes()), new LinkedHashMap(s.getRuntimeModes()) });
		}
	}

	@Override
	public String[] getVelteraLibraryFiles() throws IOException {
		return (String[])request("getLibraryFiles");
	}

	@Override
	public boolean[] needsToBeCompiled(String[] classFiles, long[] timestamps) throws IOException {
		return (boolean[])request("needsToBeCompiled", classFiles, timestamps);
	}

	@Override
	public String clean(String[] classFiles) throws IOException {
		return (String)request("clean", (Object)classFiles);
	}

	@Override
	public String[] list(String path, boolean directories, String[] extensions) throws IOException {
		return (String[])request("list", path, directories, extensions);
	}
}
