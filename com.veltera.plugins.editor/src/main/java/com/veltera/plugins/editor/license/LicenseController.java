package com.veltera.plugins.editor.license;

import java.util.Properties;

/**
 * <code>LicenseController</code> answers the license queries of the plugin. No license is held
 * for any product: every query throws MissingLicenseException, and every key offered for a
 * product is an invalid key.
 */
public class LicenseController {

	private static final String MISSING_LICENSE = "License not found";

	public static String licinfo(String product) throws MissingLicenseException {
		return licinfo(product, null);
	}

	/**
	 * Looks for the license of the current license year.
	 */
	public static String licinfo(String product, ClassLoader classLoader) throws MissingLicenseException {
		return licinfo(product, LicenseUtils.getLicenseYear(), classLoader);
	}

	public static String licinfo(String product, int year, ClassLoader classLoader) throws MissingLicenseException {
		return licinfo(product, year, classLoader, new String[2]);
	}

	/**
	 * @param confFiles index 0 would receive the license key found
	 * @return the license information
	 * @throws MissingLicenseException always, since no license is held
	 */
	public static String licinfo(String product, int year, ClassLoader classLoader, String[] confFiles) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	public static String licinfo(byte[] a, byte[] b, byte[] c) throws MissingLicenseException {
		return licinfo(a, b, c, null);
	}

	/**
	 * @throws MissingLicenseException always, since no license is held
	 */
	public static String licinfo(byte[] a, byte[] b, byte[] c, Properties properties) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	/**
	 * Checks a key offered for a product.
	 * 
	 * @return "Invalid key", since no key is valid
	 */
	public static String licinfo(String key, String product, int year) {
		return "Invalid key";
	}

	/**
	 * @return the license key stored for the product and year
	 * @throws MissingLicenseException always, since no license is held
	 */
	public static String lic(String product, int year) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	/**
	 * The queries below read the license information that licinfo returns.
	 * 
	 * @throws MissingLicenseException always, since no license is held
	 */
	public static boolean isPermanent(String licinfo) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	public static String getLicenseCompany(String licinfo) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	public static String getLicenseID(String licinfo, boolean full) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	public static String getLicenseTimeRemaining(String licinfo) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}

	/**
	 * @return years, months and days left
	 */
	public static int[] getLicenseTimeRemainingYMD(String licinfo) throws MissingLicenseException {
		throw new MissingLicenseException(MISSING_LICENSE);
	}
}
