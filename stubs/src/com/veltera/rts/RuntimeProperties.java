/* Stand-in for the vendor's runtime class RuntimeProperties (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.rts;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Manifest;

/**
 * The version of the runtime: the Bundle-Version of the library bundle whose libs folder holds
 * this class's jar, read as version.release.build. Without such a bundle every number is 0.
 */
public class RuntimeProperties {

	private static final String fullVersion;
	private static final int[] numbers = new int[3];

	static {
		String v = null;
		try {
			File jar = new File(RuntimeProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			try (InputStream in = new FileInputStream(new File(jar.getParentFile().getParentFile(),
					"META-INF/MANIFEST.MF"))) {
				v = new Manifest(in).getMainAttributes().getValue("Bundle-Version");
			}
		} catch (Exception ex) {
		}
		fullVersion = v != null ? v : "0.0.0";
		String[] parts = fullVersion.split("\\.");
		for (int i = 0; i < numbers.length && i < parts.length; i++) {
			try {
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException ex) {
			}
		}
	}

	public static int getVersionNumber() {
		return numbers[0];
	}

	public static int getReleaseNumber() {
		return numbers[1];
	}

	public static int getShortBuildNumber() {
		return numbers[2];
	}

	public static String getFullVersionNumber() {
		return fullVersion;
	}
}
