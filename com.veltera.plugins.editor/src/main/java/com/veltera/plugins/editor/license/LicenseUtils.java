/*
 * Stores a license entry as key=value in veltera.properties in the user's home folder, then
 * deletes the same key from the libraries plugin's own config copy. updateLicense rewrites the
 * home file and then calls resetOldLicense, so after an update the key lives only in the home
 * file. Both methods read the whole file into a string buffer and close the reader before the same
 * file is opened for writing.
 */
package com.veltera.plugins.editor.license;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LicenseUtils {

	public static final String WD2_PLUGIN_ID = "com.veltera.plugins.webdirectlauncher";
	public static final String LIBRARIES_PLUGIN_ID = "com.veltera.plugins.libraries";
	
	public static final int MISSING_LICENSE = 0;
	public static final int TRIAL_LICENSE = 1;
	public static final int PERMANENT_LICENSE = 2;
	
	public static int getLicenseYear() {
    	return 2025;
    }

	/**
	 * Writes licenseKey=license into veltera.properties in the user's home folder, or in the
	 * current folder when user.home is unset. Existing entries for the key are replaced; if there
	 * are none, the entry is appended. With updateIsproperties, each replaced line is kept as a
	 * comment.
	 */
	public static void updateLicense(Shell shell, String license, String licenseKey, boolean updateIsproperties) {
		try {
	    	File velteraPropertiesFile = new File(System.getProperty("user.home",".") + "/veltera.properties");
	    	StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			BufferedReader br = null;
			try {
				// If the file is missing or unreadable, br stays null, the loop is skipped, and
				// the file is created holding just the new entry.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(velteraPropertiesFile)));
			} catch (IOException e) {
			}
	
			boolean added = false;
			if (br != null) {
				for (String str = br.readLine(); str != null; str = br.readLine()) {
					// Matching is a prefix test on the trimmed line, so any line beginning with
					// the key text is replaced. The old value kept below starts with "#", so a
					// later update will not match it again.
					if (str.trim().startsWith(licenseKey)) {
						if (updateIsproperties) {
							pw.println("# old license key");
							pw.println("# " + str);
						}
						// Each matching line gets its own new entry, so two old entries for the
						// key leave two identical new ones.
						pw.println(licenseKey + "=" + license);
						added = true;
					} else {
						pw.println(str);
					}
				}
			}
	
	    	if (!added) {
				pw.println(licenseKey + "=" + license);
			}
			if (br != null) {
				br.close();
			}
			pw.close();
			// Writing starts only after the reader is closed and the new text is complete, so the
			// file is never read and truncated at once.
			PrintWriter out = new PrintWriter(velteraPropertiesFile);
			out.print(sw.toString());
			out.close();
			
    		resetOldLicense(licenseKey);
			
			// Button 1 ("Continue") is the default; open() returns 0 only when "Restart" is
			// pressed.
			if (shell != null && new MessageDialog(shell, shell.getText(),
					shell.getImage(), "License Updated. You should restart the application to activate the license",
					MessageDialog.INFORMATION,
					new String[]{"Restart", "Continue"}, 1).open() == 0) {
				PlatformUI.getWorkbench().restart();
			}
			
		} catch (Exception e1) {
			// Any failure is only printed and not rethrown. If the write fails, the old config and
			// the dialog are skipped.
			e1.printStackTrace();
		}
	}
	
	/**
	 * Drops every line whose trimmed text starts with licenseKey from config/veltera.properties
	 * under the libraries plugin; any exception is ignored.
	 */
	public static void resetOldLicense(String licenseKey) {
		// clean old licenseKey
		try {
			String libPluginFolder = PluginUtilities.getPluginInstallLocation(LIBRARIES_PLUGIN_ID);
			File oldIsprops = new File(libPluginFolder + "/config/veltera.properties");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(oldIsprops)));
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			String line = br.readLine();
			while (line != null) {
				if (!line.trim().startsWith(licenseKey)) {
					pw.println(line);
				}
				line = br.readLine();
			}
			if (br != null) {
				br.close();
			}
			pw.close();
			PrintWriter out = new PrintWriter(oldIsprops);
			out.print(sw.toString());
			out.close();
		} catch (Exception e) {
		}
	}

}
