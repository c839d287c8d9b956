/*
 * Runs a Java child process and captures its output in files. It reads a command line and an app
 * name from config.ini in the directory holding the launcher's code, then starts the command with
 * the current JVM's java binary. The child's stdout and stderr go to <appname>.out and
 * <appname>.err. The process exits once a shared counter shows both streams are finished.
 */
package com.veltera.plugins.editor.wizards.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class StandaloneExecutableLauncher {

	public static void main(String[] args) throws Exception {
		// If java.home is unset, the bare "java" is used and resolved through the system PATH.
		String jhome = System.getProperty("java.home", null);
		String java;
		if(jhome != null)
			java = jhome+File.separator+"bin"+File.separator+"java";
		else
			java = "java";

		File ep = new File(StandaloneExecutableLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ep = ep.getParentFile(); // ep dir
		
		InputStream fis = new FileInputStream(new File(ep.getAbsolutePath()+"/config.ini"));
		Properties conf = new Properties();
		conf.load(fis);
		fis.close();
		
		// "${ps}" becomes the platform path separator, such as ";" on Windows, so classpaths in
		// config.ini are portable; a missing commandline key throws NullPointerException here.
		String commandline = conf.getProperty("commandline").replace("${ps}", File.pathSeparator);
		String appName = conf.getProperty("appname");
		
		// The java path stays whole and the commandline is split on whitespace; the child runs in the launcher's directory.
		StringTokenizer st = new StringTokenizer(commandline);
		String[] cmdArray = new String[st.countTokens() + 1];
		cmdArray[0] = java;
		for(int i = 1; i < cmdArray.length; i++)
			cmdArray[i] = st.nextToken();
		Process p = Runtime.getRuntime().exec(cmdArray, null, ep);
		
		PrintStream out = new PrintStream(new FileOutputStream(new File(ep.getAbsolutePath()+"/"+appName+".out")));
		PrintStream err = new PrintStream(new FileOutputStream(new File(ep.getAbsolutePath()+"/"+appName+".err")));
		
		// A one-element array lets the lambda change the count, and the same array serves as the
		// lock both notifier calls share.
		final int nt[] = { 0 };
		StreamDreaner sdo = new StreamDreaner(p.getInputStream(), out);
		StreamDreaner sde = new StreamDreaner(p.getErrorStream(), err);
		StreamDreaner.Notifier ntf = () -> {
			synchronized (nt) {
				nt[0]++;
				if(nt[0] == 2) { // exit once both streams have been drained
					out.close();
					err.close();
					System.exit(0);
				}
			}
		};
		// System.exit is reached only after the notifier has run twice.
		sdo.start(ntf);
		sde.start(ntf);
	}
}
