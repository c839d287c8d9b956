/*
 * Keeps an in-memory list of remote server entries and stores them in a binary file in a servers
 * folder under the plugin's state location. getInstance builds the single instance on first use
 * and loads the file then. Callers add or remove entries and call save to write the whole list
 * back. The file holds a count followed by one record per server, which RemoteServer reads and
 * writes itself. The loadFailed flag links load and save, so that a file that could not be read
 * fully is renamed aside before it is overwritten.
 */
package com.veltera.plugins.editor.server;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class RemoteServerManager {
	
	private static RemoteServerManager instance;
	/**
	 * List order is the order save writes and the order getServer searches.
	 */
	private List<RemoteServer> servers = new ArrayList<RemoteServer>();
	/**
	 * Set when load throws, and cleared only after save has renamed the old file.
	 */
	private boolean loadFailed;
	
	
	private RemoteServerManager() {
	}
	
	public static final  RemoteServerManager getInstance() {
		if (instance==null){
			instance=new RemoteServerManager();
			// Runs once, right after construction; if there is no state location, the list stays
			// empty.
			instance.load();
		}
	    return instance;
	}
	
	public void addRemoteServer(RemoteServer server){
		servers.add(server);
	}

	public void removeRemoteServer(RemoteServer server){
		servers.remove(server);
	}

	/**
	 * Appends to the current list rather than replacing it, so any entries already present stay.
	 */
	public void load(){
		File file=getRSFile();
		if (file!=null){
			if (file.exists()){
				DataInputStream dis=null;
				try {
					dis=new DataInputStream(new FileInputStream(file));
					// The leading count decides how many records are read. Servers read before an
					// exception stay in the list, so a partly read file leaves a partial list.
					int size=dis.readInt();
					RemoteServer server;
					for (int i = 0; i < size; i++) {
						server=new RemoteServer();
						server.read(dis);
						server.init();
						servers.add(server);
					}
				}catch (Exception e) {
					// Any exception lands here, including reaching the end of the file early or a
					// failure inside init.
					loadFailed=true;
				} finally{
					if (dis!=null){
						try {
							dis.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		
	}
	public RemoteServer[] getServers() {
		// Returns a new array, so save iterates a snapshot rather than the live list.
		return servers.toArray(new  RemoteServer[servers.size()]);
	}

	public void save(){
		DataOutputStream dos=null;
		try {
			// Rewrites the whole file as the count and then each server record, which load reads
			// back in the same order.
			// A file that could not be read completely is kept aside instead of being overwritten.
			File rsFile=getRSFile();
			// The old file gets ".bak" plus the current milliseconds as its new name. If the
			// rename fails, loadFailed stays true and the file below is overwritten anyway.
			if (loadFailed && rsFile.exists() && rsFile.renameTo(new File(rsFile.getAbsolutePath()+".bak"+System.currentTimeMillis()))){
				loadFailed=false;
			}
			// Any exception while opening or writing is printed, and writing stops at that record.
			dos=new DataOutputStream(new FileOutputStream(rsFile));
			RemoteServer[] rss=getServers();
			dos.writeInt(rss.length);
			for (RemoteServer ras : rss) {
				ras.write(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (dos!=null){
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
		}
	}

    private File getStateLocation() {
    	IPath stateLocation = VelteraEditorPlugin.getDefault().getStateLocation();
    	if (stateLocation != null) {
    		return stateLocation.toFile();
    	}
    	return null;
    }

    /**
     * Creates the servers folder when it is missing. On that same first call, a servers folder
     * under the named plugin's install location is used instead if one exists. On later calls the
     * folder exists, so the install location is not checked.
     */
    private File getRSDirectory() {
    	File  stateDirectory = getStateLocation();
    	if(stateDirectory != null) {
    		File settingsDirectory = new File(stateDirectory.getAbsolutePath() + File.separator +
    				"servers");
    		if(!settingsDirectory.exists()) {
    			settingsDirectory.mkdir();
    			try {
    				String pluginLocation=PluginUtilities.getPluginInstallLocation("com.veltera.plugins.screenpainter.VelteraScreenPainter");
    				if (pluginLocation!=null){
    					File settingsDirectory2= new File(pluginLocation + File.separator+"servers");
    					if (settingsDirectory2.exists()){
    						settingsDirectory=settingsDirectory2;
    					}
    				}
    			} catch (Exception e) {
    			}
    		}
    		return settingsDirectory;
    	}
    	return null;
    }

    private File getRSFile() {
    	File settingsDirectory = getRSDirectory();
    	if(settingsDirectory != null) {
    		return new File(settingsDirectory.getAbsolutePath() + File.separator +
    		"remote_servers");
    	}
    	return null;
    }

	public RemoteServer getServer(String name) {
		for (RemoteServer rs : servers) {
			// The match ignores case, and the first match wins.
			if (rs.getName().equalsIgnoreCase(name)){
				return rs;
			}
		}
		return null;
	}
	
	
    
}
