package com.veltera.plugins.editor.sourceproviders;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.services.IServiceLocator;

/**
 * 
 * This class provide a custom SourceProvider. 
 * 
 *
 */
public class VelteraLicenseSourceProvider extends VelteraSourceProvider
{
	/**
	 * Variable used to detect if the current license is permanent or not
	 */
	public static final String PERMANENT_LICENSE ="com.veltera.plugins.editor.variables.permanentLicense"; //$NON-NLS-1$

	@Override
	public void initialize (IServiceLocator serviceLocator)
	{
		super.initialize(serviceLocator);
		// The array holds compiler, runtime and WebDirect status, in that order. Each entry is 0
		// (missing), 1 (not permanent) or 2 (permanent).
		int	licStatus[] = getLicenseStatus();
		// This is true only when all three entries are 2. A single missing or non-permanent
		// license makes the variable false.
		Boolean permanentLicense = licStatus[0] == 2 && 
								licStatus[1] == 2 &&
								licStatus[2] == 2; 
		
		
		setInitialState(	new String[]{PERMANENT_LICENSE },
							new Object[]{permanentLicense});
		
	}

	
	/**
	 * The checks cascade. Runtime is read only when a compiler license exists, and WebDirect only
	 * when a runtime license exists. A later entry therefore stays 0 whenever an earlier one is 0,
	 * for example {0,0,0} or {2,0,0}.
	 */
	public static int[] getLicenseStatus()
	{
		int compLicStatus = 0;			//0 = missing, 1 = not permanent, 2 = permanent
		int rtmLicStatus = 0;			//0 = missing, 1 = not permanent, 2 = permanent;
		int wd2LicStatus = 0;			//0 = missing, 1 = not permanent, 2 = permanent;
		try
		{
			if (LicenseController.isPermanent(LicenseController.licinfo(new String(getCompA()), null)))
			{
				compLicStatus = 2;
			}
			else
			{
				compLicStatus = 1;
			}
		}
		catch (MissingLicenseException ex)
		{
			//No operation
		}
		
		if (compLicStatus != 0) //License exists, check runtime
		{
			try
			{
				if (LicenseController.isPermanent(LicenseController.licinfo(new String(getRtmA()), null)))
				{
					rtmLicStatus = 2;
				}
				else
				{
					rtmLicStatus = 1;
				}
			}
			catch (MissingLicenseException ex)
			{
				//No operation
			}
			
			if (rtmLicStatus != 0) //Runtime exists, check WebDirect
			{
				if (Platform.getBundle("com.veltera.plugins.webdirectlauncher") != null) //Current IDE version support WebDirect
				{
					try
					{
						if (LicenseController.isPermanent(LicenseController.licinfo(new String(getWd2A()))))
						{
							wd2LicStatus = 2;
						}
						else
						{
							wd2LicStatus = 1;
						}
					}
					catch (MissingLicenseException ex)
					{
						//No operation
					}
				}
				else //WebDirect is not supported from IDE, presence of runtime licensing is sufficient
				{
					// Without the WebDirect bundle, the WebDirect entry copies the runtime status.
					// So {2,2,2} can come from the compiler and runtime licenses alone.
					wd2LicStatus = rtmLicStatus;
				}
			}
		}
		return new int[]{compLicStatus, rtmLicStatus, wd2LicStatus};
	}
	
	/**
	 * Return the field 'a' of the class named by "veltera.comp.class", used
	 * to verify the compiling license
	 * @return the byte array of the property
	 */
	private static byte [] getCompA()
	{
		String className = IsresourceBundle.getString("veltera.comp.class");
		String property = "a";
		return get(className, property);
	}
	
	/**
	 * Return the field 'a' of the class named by "veltera.rtm.class", used
	 * to verify the runtime licensing
	 * @return the byte array of the property
	 */
	private static byte [] getRtmA()
	{
		String className = IsresourceBundle.getString("veltera.rtm.class");
		String property = "a";
		return get(className, property);
	}
	
	/**
	 * Return the field 'a2' of the class named by "veltera.wd2.class", used
	 * to verify the WebDirect licensing
	 * @return the byte array of the property
	 */
	private static byte [] getWd2A()
	{
		String className = IsresourceBundle.getString("veltera.wd2.class");
		String property = "a2";
		return get(className, property);
	}

	/**
	 * This reads a static field through reflection, and setAccessible allows a private field to be
	 * read. Any failure returns an empty array instead of throwing: a missing class, a missing
	 * field, a non-static field or a field that is not a byte array.
	 */
	private static byte[] get(String className, String property)
	{
		try
		{
			Class<?> cls = Class.forName(className);
			Field f = cls.getDeclaredField(property);
			f.setAccessible(true);
			return (byte[]) f.get(null);
		}
		catch (Exception e)
		{
			//Class or field not available: fall through to an empty array
		}
		return new byte[0];
	}
}
