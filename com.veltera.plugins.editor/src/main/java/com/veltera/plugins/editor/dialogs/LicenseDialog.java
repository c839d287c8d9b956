/*
 * Shows the license state for each available runtime library, with one top-level tab per license
 * year and, inside it, one tab per license type. The constructor builds a year-to-class-loader map
 * from the bundled library jar and from the installed locations kept in the preference store.
 * createDialogArea loads a runtime through each loader, reads its license check lines to collect
 * existing license property files, and creates one LicenseComposite per type. Each composite reads
 * its license through LicenseController and accepts a new key only for the year equal to
 * LicenseUtils.getLicenseYear(). Bold fonts are created on demand and disposed in close.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.LicenseUtils;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides Runtime and Compiler license dialog prompt
 * 
 */
public class LicenseDialog extends Dialog {
	/**
	 * Values for LicenseComposite.type. They choose the group title, the tab it sits in, and which
	 * key bytes are read.
	 */
	private static final int COMPILER_TYPE = 0;
	private static final int RUNTIME_TYPE = 1;
	private static final int EIS_TYPE = 2;
	private static final int EASYDB_TYPE = 3;
	
	/**
	 * Created on first use by setFontBold and shared by every bold label in all composites of this
	 * dialog, then disposed in close.
	 */
	private Font labelFontBold;
	/**
	 * Created once, for the tab whose year is the current license year, and disposed in close.
	 */
	private Font tabItemFontBold;
	/**
	 * A TreeMap keeps the keys sorted, so the year tabs appear in ascending order. Once a year is
	 * stored, later loaders reporting the same year are ignored.
	 */
	private final Map<Integer, ClassLoader> years = new TreeMap<Integer, ClassLoader>();
	
	public LicenseDialog(Shell shell) {
		super(shell);
		
		// The bundled jar is stored first, under the current license year, so it wins over any
		// installed location that reports the same year. A failure is printed and leaves the map
		// without this entry.
		try {
			String location = PluginUtilities.getPluginInstallLocation("com.veltera.plugins.libraries");
			URLClassLoader coreClassLoader = new URLClassLoader(
			new URL[] { new File( location + "/libs/veltera.jar" ).toURI().toURL() }, PluginUtilities.class.getClassLoader());
			years.put(LicenseUtils.getLicenseYear(), coreClassLoader);			
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String val = VelteraEditorPlugin.getStringFromStore("veltera.installediscobol");
		// The first ';'-separated entry is skipped. Each remaining entry is split on ',', and its
		// second element is a directory holding lib/veltera.jar. For example, "x;a,/p" yields
		// /p/lib/veltera.jar, while entries without a comma are ignored.
		String[] paths = val.split("\\;");
		for (int i = 1; i < paths.length; i++) {
			String[] coreLoc = paths[i].split("\\,");
			if (coreLoc.length > 1) {
				// Any failure for a location, such as a missing jar or class, is printed and skips
				// only that location.
				try {
					URLClassLoader coreClassLoader = new URLClassLoader
					(new URL[] { new File(coreLoc[1] + "/lib/veltera.jar").toURI().toURL() }
					, PluginUtilities.class.getClassLoader());
					// A new runtime instance is loaded through the location's own class loader.
					// Runtimes implementing IRuntimeExtension report their year directly; for
					// others, a static getVersionNumber method is called by reflection.
					IRuntime runtimeService = (IRuntime)Class.
							forName("com.veltera.rts.RuntimeImpl",	true, coreClassLoader).newInstance(); 
					int licYear;
					if (runtimeService instanceof IRuntimeExtension) {
						licYear = ((IRuntimeExtension)runtimeService).getVersionNumber();
					} else {
						licYear = ((Integer)Class.forName("com.veltera.rts.RuntimeProperties", 
								true, coreClassLoader).getMethod("getVersionNumber").invoke(null)).intValue();
					}
					// A year above the current calendar year is clamped to it, and zero or
					// negative years are dropped. A clamped year that is already present keeps the
					// loader stored earlier.
					if (licYear > currentYear) {
						licYear = currentYear;
					}
					if (licYear > 0 && !years.containsKey(licYear)) {
						years.put(licYear, coreClassLoader);						
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//=================================================================
	// Overridden methods from Dialog
	//=================================================================
	
    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("velteRa License Settings");
        newShell.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/veltera16x16.png"));
    }

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		// Returning null means no OK button is created, so the dialog offers only the cancel
		// button, relabeled Close.
		if (id == IDialogConstants.OK_ID) { 
			return null;
		}
		if (id == IDialogConstants.CANCEL_ID) { 
			label = "Close";
		}
        return super.createButton(parent, id, label, defaultButton);
    }
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container= (Composite)super.createDialogArea(parent);
        container.setLayout(new FillLayout());
        CTabFolder licYearFolder = new CTabFolder(container, SWT.TOP | SWT.FLAT);
        int tab = 0;
        // currentTab ends as the index of the tab whose year equals the current license year. It
        // stays 0 when no year matches, which selects the first tab.
        int currentYear = LicenseUtils.getLicenseYear();
        int currentTab = 0;
        for (Iterator<Integer> it = years.keySet().iterator(); it.hasNext(); tab++) {            
		    int licYear = it.next();
		    ClassLoader classLoader = years.get(licYear);
		    List<File> pluginLocations = new ArrayList<File>();
            // Any exception in this block is swallowed. The year tab is still built with whichever
            // license files were collected before it.
            try {                  
            	// Each check line is read as a file path followed by a colon. Paths that exist on
            	// disk are kept as the license property files for this year.
            	IRuntime runtimeService = (IRuntime)Class.
            		forName("com.veltera.rts.RuntimeImpl", true, classLoader).newInstance(); 
            	List<String> checkRes;
            	if (runtimeService instanceof IRuntimeExtension) {
            		checkRes = ((IRuntimeExtension)runtimeService).doCheck();
            	} else {
            		checkRes = (List<String>)Class.
            			forName("com.veltera.rts.LicenseCheck", true, classLoader).
            			getMethod("doCheck").invoke(null);
            	}
				for (Iterator<String> licIt = checkRes.iterator(); licIt.hasNext(); ) {
					String line = licIt.next();
    				// skip the drive letter colon of Windows paths
					int startColonPattern = 0;
    				if (line.matches("[a-zA-Z]\\:\\\\.*"))
    					startColonPattern=2;
    				// For example, with C:\lic\x.prop: ok the search starts at index 2, so the
    				// colon after the file name ends the path. C:\lic\x.prop is then kept if it
    				// exists.
    				int colonPattern = line.indexOf(':',startColonPattern);
    				if (colonPattern >= 0)
					{
						File licenseFile = new File(line.substring(0,colonPattern).trim());
						if (licenseFile.exists())
							pluginLocations.add(licenseFile);
					}
				} 	 
            } catch (final Exception e) {
            }
            
            final CTabItem yearItem = new CTabItem(licYearFolder, SWT.NONE);
            yearItem.setText(Integer.toString(licYear));
            if (licYear == currentYear) {
            	// Only one tab can match, because map keys are unique, so the bold font is derived
            	// from that tab's font once.
            	if (tabItemFontBold == null) {
            		tabItemFontBold = getFontBold(yearItem.getFont().getFontData());
            	}
            	yearItem.setFont(tabItemFontBold);
            	currentTab = tab;
            }
            
            final Composite licContainer = new Composite(licYearFolder, SWT.NONE);
            yearItem.setControl(licContainer);
            licContainer.setLayout(new FillLayout());
            final CTabFolder licTypeFolder = new CTabFolder(licContainer, SWT.TOP | SWT.FLAT);
            
            // Every type composite of one year receives the same class loader and the same list of
            // license files.
            CTabItem compilerItem = new CTabItem(licTypeFolder, SWT.NONE);
            compilerItem.setText("Compiler");
            compilerItem.setControl(new LicenseComposite(licTypeFolder, SWT.NONE, licYear, classLoader, COMPILER_TYPE, pluginLocations));
            
            CTabItem runtimeItem = new CTabItem(licTypeFolder, SWT.NONE);
            runtimeItem.setText("Runtime");
            runtimeItem.setControl(new LicenseComposite(licTypeFolder, SWT.NONE, licYear, classLoader, RUNTIME_TYPE, pluginLocations));

            // This tab is added only when the named launcher bundle is installed.
            if (Platform.getBundle("com.veltera.plugins.webdirectlauncher") != null) {
	            CTabItem eisItem = new CTabItem(licTypeFolder, SWT.NONE);
	            eisItem.setText("EIS");
	            eisItem.setControl(new LicenseComposite(licTypeFolder, SWT.NONE, licYear, classLoader, EIS_TYPE, pluginLocations));
            }

            CTabItem edbItem = new CTabItem(licTypeFolder, SWT.NONE);
            edbItem.setText("EasyDB");
            edbItem.setControl(new LicenseComposite(licTypeFolder, SWT.NONE, licYear, classLoader, EASYDB_TYPE, pluginLocations));

            // Index 1 is always the Runtime tab, because Compiler and Runtime are added first, so
            // every year opens on Runtime.
            licTypeFolder.setSelection(1);
        }
        licYearFolder.setSelection(currentTab);
        return container;
	}
	
	@Override
	public boolean close() {
		// Fonts made with new Font hold system resources that SWT does not release along with the
		// widgets, so both are disposed here before the shell closes.
		if (labelFontBold != null) {
			labelFontBold.dispose();
		}
		if (tabItemFontBold != null) {
			tabItemFontBold.dispose();
		}
		return super.close();
	}

	//=================================================================
	// Methods
	//=================================================================

	private Font getFontBold(FontData[] fontDatas) {
		// Copies each FontData entry with SWT.BOLD added to its style. The returned Font belongs
		// to the caller, who must dispose it.
		FontData[] newFontDatas = new FontData[fontDatas.length];
		for (int i = 0; i < fontDatas.length; i++) {
			newFontDatas[i] = new FontData(fontDatas[i].getName(), fontDatas[i].getHeight(), 
					fontDatas[i].getStyle() | SWT.BOLD);
		}
		return new Font(getShell().getDisplay(), newFontDatas);
    }
    
	private void setFontBold(Label label) {
		if (labelFontBold == null) {
    		labelFontBold = getFontBold(label.getFont().getFontData());
    	}
		label.setFont(labelFontBold);
	}

	/**
	 * Reads a static byte array field by name through reflection, making it accessible first. A
	 * missing class or field, or a value of another type, yields an empty array instead of an
	 * exception. Class.forName here resolves through this class's own loader, not a per-year
	 * loader.
	 */
	private byte[] get(String className, String lic) {
		try {
			Field f = Class.forName(className).getDeclaredField(lic);
			f.setAccessible(true);
			return (byte[])f.get(null);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * The four getters differ only in the class name taken from the resource bundle and the field
	 * name: getWd2A reads a2, and the others read a.
	 */
	private byte[] getCompA() {
		return get(IsresourceBundle.getString("veltera.comp.class"), "a");	
	}

	private byte[] getRtmA() {
		return get(IsresourceBundle.getString("veltera.rtm.class"), "a");
	}

	private byte[] getWd2A() {
		return get(IsresourceBundle.getString("veltera.wd2.class"), "a2");	
	}

	private byte[] getEdbA() {
		return get(IsresourceBundle.getString("veltera.edb.class"), "a");	
	}

	//=================================================================
	// Inner class
	//=================================================================
	
	private class LicenseComposite extends Composite {
		/**
		 * Labels ending in 1 hold captions and those ending in 2 hold values. They are laid out in
		 * pairs across the two-column group.
		 */
		Label company1Lbl;
		Label licenseId1Lbl;
		Label location1Lbl;
		Label company2Lbl;
		Label licenseId2Lbl;
		Label location2Lbl;
		Label upgradeLbl;
		Text licenseTxt;
		Label changeLicLbl;
		Button updateBtn;
		int type;
		/**
		 * propFiles and properties are index-aligned: properties[i] holds the loaded contents of
		 * propFiles.get(i), which updateLabels relies on to report a path.
		 */
		List<File> propFiles;
		Properties[] properties;
		final int year;
		final String yearStr;
		final ClassLoader classLoader;
		
		public LicenseComposite(Composite parent, int style, int year, 
				ClassLoader classLoader, int type, List<File> propFiles) {
			super(parent, style);
			this.year = year;
			// Appended to the type's key to form per-year property names. For example, key k and
			// year N give k.N.
			yearStr = "." + year;
			this.classLoader = classLoader;
			this.type = type;
			this.propFiles = propFiles;
			properties = new Properties[propFiles.size()];
			int index = 0;
			for (Iterator<File> it = propFiles.iterator(); it.hasNext(); index++) {
				File propFile = it.next();
				properties[index] = new Properties();
	            InputStream fileIn;
				// An IOException is ignored, so an unreadable file keeps an empty or partly loaded
				// Properties entry and the loop moves on.
				try {
					fileIn = new FileInputStream(propFile);
					properties[index].load(fileIn);
		            fileIn.close();
				} catch (IOException e) {
				}
			}
			setLayout(new GridLayout());
			Group licGroup = new Group(this, SWT.NONE);
	        GridLayout gridLayout = new GridLayout();
	        gridLayout.numColumns = 2;
            licGroup.setLayout(gridLayout);
            licGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            company1Lbl = new Label(licGroup, SWT.NONE);
            company1Lbl.setText("Company:");
            setFontBold(company1Lbl);
            company2Lbl = new Label(licGroup, SWT.NONE);
            company2Lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            licenseId1Lbl = new Label(licGroup, SWT.NONE);
            licenseId1Lbl.setText("License ID:");
            setFontBold(licenseId1Lbl);
            licenseId2Lbl = new Label(licGroup, SWT.NONE);
            licenseId2Lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            location1Lbl = new Label(licGroup, SWT.NONE);
            location1Lbl.setText("Location:");
            setFontBold(location1Lbl);
            location2Lbl = new Label(licGroup, SWT.NONE);
            location2Lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            Group upgradeSupportStatusGroup = new Group(this, SWT.NONE);
            upgradeSupportStatusGroup.setLayout(new GridLayout());
            upgradeSupportStatusGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            upgradeSupportStatusGroup.setText("Upgrade and support status");
            upgradeLbl = new Label(upgradeSupportStatusGroup, SWT.NONE);
            setFontBold(upgradeLbl);
            upgradeLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
            // Only the tab for the current license year accepts a new key. Other years show these
            // controls disabled and get no update listener.
            boolean enabled = (this.year == LicenseUtils.getLicenseYear());
            Group changeLicGroup = new Group(this, SWT.NONE);
            gridLayout = new GridLayout();
            gridLayout.numColumns = 2;
            changeLicGroup.setLayout(gridLayout);
            changeLicGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
            changeLicGroup.setText("Change License");
            changeLicGroup.setEnabled(enabled);
            changeLicLbl = new Label(changeLicGroup, SWT.NONE);
            changeLicLbl.setText("Send an email to sales@vendor.example to ask an evaluation license");
            changeLicLbl.setEnabled(enabled);
            GridData gridData = new GridData();
            gridData.horizontalSpan = 2;
            gridData.horizontalAlignment = SWT.CENTER;
            changeLicLbl.setLayoutData(gridData);
            Label separator = new Label(changeLicGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridData separatorGridData= new GridData(GridData.FILL_HORIZONTAL);
            separatorGridData.horizontalSpan=2;
            separator.setLayoutData(separatorGridData);
            Label lic = new Label(changeLicGroup, SWT.NONE);
            lic.setText("Enter License Key");
            lic.setEnabled(enabled);
            updateBtn = new Button(changeLicGroup, SWT.PUSH);
            updateBtn.setText("Update License");
            updateBtn.setEnabled(enabled);
            gridData = new GridData();
            gridData.horizontalAlignment = SWT.RIGHT;
            updateBtn.setLayoutData(gridData);
            licenseTxt = new Text(changeLicGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP);
            licenseTxt.setEnabled(enabled);
            gridData = new GridData(GridData.FILL_BOTH);
            gridData.horizontalSpan = 2;
			gridData.widthHint = 400;
            gridData.heightHint = 100;
            licenseTxt.setLayoutData(gridData);

		    // The update button stores this type's key plus the year suffix. That string is later
		    // passed to LicenseUtils.updateLicense.
		    switch (this.type) {
            case COMPILER_TYPE:
            	licGroup.setText("Compiler License");
            	updateBtn.setData(new String(getCompA()) + yearStr);
            	break;
            case RUNTIME_TYPE:
            	licGroup.setText("Runtime License");
            	updateBtn.setData(new String(getRtmA()) + yearStr);
            	break;
            case EIS_TYPE:
            	licGroup.setText("EIS License");
            	updateBtn.setData(new String(getWd2A()) + yearStr);
            	break;
            case EASYDB_TYPE:
            	licGroup.setText("EasyDB License");
            	updateBtn.setData(new String(getEdbA()) + yearStr);
            	break;
		    }
            if (enabled) {
            	updateBtn.addSelectionListener(new SelectionAdapter() {
        			public void widgetSelected(SelectionEvent e) {
        				// Empty text shows an error box instead of calling updateLicense;
        				// non-empty text is passed on unchanged.
        				if (licenseTxt.getText().length() > 0) {
        					LicenseUtils.updateLicense(getShell(),											   
        											   licenseTxt.getText(),
        											   updateBtn.getData().toString(),
        											   false);
        				} else {
        					final MessageBox dialog = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
        					dialog.setText(getShell().getText());
        					dialog.setMessage("Please, insert the License Key");
        					dialog.open();
        				}
        			}        			
        		});
            }
			// Called last, after every label it writes has been created.
			updateLabels();			
		}
		
		
		/**
		 * confFiles is passed into licinfo, and its return value goes into slot 1. Slot 0 is left
		 * for licinfo to fill and is compared in updateLabels. A type outside the four constants
		 * leaves both slots null.
		 */
		String[] getLicense() throws MissingLicenseException {
			String[] confFiles = new String[2];
			switch (this.type) {
	            case COMPILER_TYPE:
			    	confFiles[1] = LicenseController.
	    	            	licinfo(new String(getCompA()), year, classLoader, confFiles);
			    	break;
	            case RUNTIME_TYPE:
			    	confFiles[1] = LicenseController.
	    	            	licinfo(new String(getRtmA()), year, classLoader, confFiles);
			    	break;
	            case EIS_TYPE:
			    	confFiles[1] = LicenseController.
	    	            	licinfo(new String(getWd2A()), year, classLoader, confFiles);
			    	break;
	            case EASYDB_TYPE:
			    	confFiles[1] = LicenseController.
	    	            	licinfo(new String(getEdbA()), year, classLoader, confFiles);
			    	break;
			}
            return confFiles;
		}
		
		/**
		 * Fills the labels from the license data. On MissingLicenseException it blanks them and
		 * shows Missing License instead.
		 */
		void updateLabels() { 
			try {
		    	String[] confFiles = getLicense();
		    	//Refresh current upgrade information
		    	company1Lbl.setText("Company:");
		    	company2Lbl.setText(LicenseController.getLicenseCompany(confFiles[1]));
		    	licenseId1Lbl.setText("License ID:");
		    	licenseId2Lbl.setText(LicenseController.getLicenseID(confFiles[1], false));
		    	location1Lbl.setText("Location:");
		    	// The location is the path of the first loaded property file whose entry for this
		    	// type's key and year equals confFiles[0]. It stays Unknown when nothing matches
		    	// or the file list is empty.
		    	String location = "Unknown";
		    	String a = null;
		    	switch (this.type) {
	            	case COMPILER_TYPE:
	            		a = new String(getCompA());
	            		break;
	            	case RUNTIME_TYPE:
	            		a = new String(getRtmA());
	            		break;
	            	case EIS_TYPE:
	            		a = new String(getWd2A());
	            		break;
	            	case EASYDB_TYPE:
	            		a = new String(getEdbA());
	            		break;
        		}
		    	for (int i = 0; i < properties.length; i++) {
	        		if (confFiles[0].equals(properties[i].getProperty(a + yearStr))) {
	        			location = propFiles.get(i).getPath();
	        			break;
	        		}
	        	}
			  	location2Lbl.setText(location);	
		    	upgradeLbl.setText(LicenseController.getLicenseTimeRemaining(confFiles[1]));
			} catch (MissingLicenseException _e) {
				company1Lbl.setText("Missing License");
				company2Lbl.setText("");
				licenseId1Lbl.setText("");
				licenseId2Lbl.setText("");
				location1Lbl.setText("");
				location2Lbl.setText("");
				upgradeLbl.setText("  Missing License");
		    }
		}
	}	
}
