/*
 * Panel showing the configured installations as a check-box tree with name and location columns,
 * where clicks keep at most one row checked. It parses the stored list in the format given in the
 * class comment. For a project, the checked row comes from a project property instead of the
 * list's leading index. In editable mode, Add probes a chosen directory by loading its lib jars in
 * a new class loader, with bitness, license and servlet-directory checks that each ask before
 * continuing, and Remove never deletes the first row. performOk writes back either the project
 * property or the whole list, refreshes navigators and calls Factory.clear when the checked row
 * changed.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.util.BitnessChecker;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * Lists the installations kept in "veltera.installediscobol" as "selIdx;entry;entry...". Each
 * entry is either a name alone or name,directory. For example, "1;Default;X,/opt/is" gives two
 * rows: "Default", and the version read from /opt/is. Row 1 starts checked.
 */
public class InstalledisCOBOLPanel extends Composite {
	
	private Tree tree;
	private IPreferenceStore store;
	/**
	 * Row checked at load time; getSelectedInstallationIndex falls back to it, and performOk
	 * compares against it to detect a change.
	 */
	private int initialSelIdx;
	
	public InstalledisCOBOLPanel(Composite parent,IPreferenceStore store) {
		// Preference-store form: editable, global, no project.
		this(parent,null,true,store);
	}
	
	public InstalledisCOBOLPanel(Composite parent,IProject project) {
		// Project form: read-only, and store stays null, which is fine because performOk only uses
		// store when project is null.
		this(parent,project,false,null);
	}
	
	public InstalledisCOBOLPanel(Composite parent,IProject project,boolean editable,IPreferenceStore store) {
		super(parent,SWT.NONE);
		setLayout(new FillLayout());
		this.store=store;
		Composite imp=new Composite(this,SWT.NONE);
		GridLayout layout=new GridLayout();
		// In editable mode a second column holds the buttons, and the tree's verticalSpan of 3
		// lets it run alongside them.
		layout.numColumns=editable?2:1;
		imp.setLayout(layout);
		tree=new Tree(imp,SWT.BORDER|SWT.CHECK);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		TreeColumn column=new TreeColumn(tree,SWT.NONE);
		column.setText(IsresourceBundle.getString("name_lbl")); //$NON-NLS-1$
		column.setWidth(200);
		column=new TreeColumn(tree,SWT.NONE);
		column.setText(IsresourceBundle.getString("location_lbl")); //$NON-NLS-1$
		column.setWidth(400);
		GridData data=new GridData(GridData.FILL_BOTH);
		data.verticalSpan=3;
		tree.setLayoutData(data);
		String installDirIdx=null;
		// For a project, the index saved in its persistent property, when present, takes priority
		// over the list's leading index.
		if(project!=null) {
			installDirIdx=PluginUtilities.getPersistentProperty(project,
				"Default", "veltera.prjinstallediscobol"); 
		}
		String installations[]=VelteraEditorPlugin
			.getStringFromStore("veltera.installediscobol").split("\\;");
		int selIdx;
		if(installDirIdx!=null) {
			selIdx=Integer.parseInt(installDirIdx);
		}
		else {
			selIdx=Integer.parseInt(installations[0]);
		}
		// An index past the last entry falls back to 0. For example, "1;Default" has length 2 and
		// one entry, so index 1 gives 1+1>=2 and is reset; "1;Default;X,/opt/is" has length 3 and
		// keeps index 1.
		if(selIdx>0&&selIdx+1>=installations.length) {
			selIdx=0;
		}
		// Drops the leading index so loadTree receives only the entries.
		String newInstallations[]=new String[installations.length-1];
		System.arraycopy(installations,1,newInstallations,0,newInstallations.length);
		loadTree(newInstallations,selIdx);
		tree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
			// Only check-box clicks count, not plain row selection; the loop re-checks the clicked
			// row, so clicking a checked row cannot leave none checked.
			if(e.detail==SWT.CHECK) {
				TreeItem item=(TreeItem)e.item;
				int selIndex=tree.indexOf(item);
				for(int i=0;i<tree.getItemCount();i++) {
					tree.getItem(i).setChecked(i==selIndex);
				}
			}
		}));
		if(editable) {
			data=new GridData();
			data.widthHint=80;
			data.verticalAlignment=SWT.TOP;
			Button addBtn=new Button(imp,SWT.PUSH);
			addBtn.setText(IsresourceBundle.getString("add_lbl")); 
			addBtn.setLayoutData(data);
			Button removeBtn=new Button(imp,SWT.PUSH);
			removeBtn.setText(IsresourceBundle.getString("remove_lbl")); 
			removeBtn.setLayoutData(data);
			addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
				String directory;
				if((directory=new DirectoryDialog(getShell()).open())!=null) {
					String velteraVersion;
					// With extra true the interactive checks run; null means the probe failed or
					// the user answered No, so no row is added. A new row starts unchecked.
					if((velteraVersion=getVelteraFullVersion(directory,true))!=null) {
						TreeItem newItem=new TreeItem(tree,SWT.NONE);
						newItem.setText(0,velteraVersion); //$NON-NLS-1$
						newItem.setText(1,directory); //$NON-NLS-1$
					}
				}
			}));
			removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e->{
				for(TreeItem item:tree.getSelection()) {
					int idx=tree.indexOf(item);
					// Row 0 can never be removed; removing the checked row moves the check to row
					// 0.
					if(idx>0) {
						if(item.getChecked()) {
							tree.getItem(0).setChecked(true);
						}
						item.dispose();
					}
				}
			}));
		}
	}
	
	public int getSelectedInstallationIndex() {
		// Returns the first checked row, or the load-time index when no row is checked.
		int selected=initialSelIdx;
		for(int i=0;i<tree.getItemCount();i++) {
			if(tree.getItem(i).getChecked()) {
				selected=i;
				break;
			}
		}
		return selected;
	}
	
	public void performOk(IProject project,boolean saveOptions) {
		StringBuilder sbInst=new StringBuilder();
		int selectedIdx=getSelectedInstallationIndex();
		sbInst.append(selectedIdx);
		sbInst.append(";");
		if(project!=null) {
			PluginUtilities.setPersistentProperty(project,
				"Default", "veltera.prjinstallediscobol",
				Integer.toString(selectedIdx));
			if(saveOptions) {
				PluginUtilities.saveProjectOptions(project);
			}
		}
		else {
			// Rows are joined with ";" after the index, each written as column 0 text, plus ","
			// and the location when there is one. A directory row stores its probed version as the
			// name, e.g. "1;Default;V,/opt/is"; on reload the name is ignored and the version is
			// probed again.
			for(int i=0;i<tree.getItemCount();i++) {
				if(i>0) sbInst.append(";");
				TreeItem item=tree.getItem(i);
				sbInst.append(item.getText(0));
				if(item.getText(1).length()>0) {
					sbInst.append(",");
					sbInst.append(item.getText(1));
				}
			}
			store.setValue("veltera.installediscobol",sbInst.toString());
		}
		if(project!=null) {
			PluginUtilities.refreshVelteraNavigators(project);
		}
		else {
			PluginUtilities.refreshVelteraNavigators(ResourcesPlugin
				.getWorkspace().getRoot());
		}
		if(selectedIdx!=initialSelIdx) {
			// Dropping cached Factory state only when the checked row differs from the one loaded.
			Factory.clear(project);
		}
	}
	
	public void performDefaults(IProject project) {
		// For a project, defaults to the index at the head of the stored list; globally, to row 0.
		// An index with no matching row leaves every row unchecked.
		int selIndex=0;
		if(project!=null) {
			String installations[]=VelteraEditorPlugin
				.getStringFromStore("veltera.installediscobol").split("\\;");
			selIndex=Integer.parseInt(installations[0]);
		}
		TreeItem items[]=tree.getItems();
		for(int i=0;i<items.length;i++) {
			items[i].setChecked(i==selIndex);
		}
	}
	
	private void loadTree(String installations[],int selIdx) {
		initialSelIdx=selIdx;
		for(String installation:installations) {
			TreeItem item=new TreeItem(tree,SWT.NONE);
			// An entry with a location shows its probed version (or "Unknown version") and hides
			// its first field; a name-only entry shows the name with an empty location.
			String fields[]=installation.split("\\,");
			if(fields.length>1) {
				String velteraVersion;
				if((velteraVersion=getVelteraFullVersion(fields[1],false))==null) {
					velteraVersion="Unknown version";
				}
				item.setText(0,velteraVersion); //$NON-NLS-1$
				item.setText(1,fields[1]); //$NON-NLS-1$
			}
			else {
				item.setText(0,fields[0]); //$NON-NLS-1$
			}
		}
		// Relies on the range check done in the constructor.
		tree.getItem(initialSelIdx).setChecked(true);
	}
	
	private String getVelteraFullVersion(String dirName,boolean extra) {
		// Requires a lib directory. Every .jar in it goes into a new loader parented by Factory's
		// loader, and the version comes from IRuntimeExtension when RuntimeImpl implements it,
		// otherwise from static methods of RuntimeProperties called by reflection. Any exception
		// logs the error and returns null.
		File dir=new File(dirName+"/lib");
		if(!dir.exists()||!dir.isDirectory()) {
			PluginUtilities.logError(IsresourceBundle
				.getString("invalid_veltera_installation_msg"));
			return null;
		}
		List<URL> urlList=new ArrayList<>();
		for(File jarFile:dir.listFiles(f->f.getName().endsWith(".jar"))) {            
	        try {
	        	urlList.add(jarFile.toURI().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		URLClassLoader cl=new URLClassLoader(urlList.toArray(new URL[urlList.size()]),
			Factory.class.getClassLoader());
		try {
			IRuntime runtime=(IRuntime)Class.forName("com.veltera.rts.RuntimeImpl",
				true,cl).newInstance();
			Class<?> props=null;
			boolean isRuntimeExtension=runtime instanceof IRuntimeExtension;
			if(!isRuntimeExtension) {
				props=Class.forName("com.veltera.rts.RuntimeProperties",true,cl);
			}
			// Only the Add button passes true; loading rows from the store skips these prompts.
			if(extra) {
				if(!checkBitness(dirName)) {
					if(warn(IsresourceBundle
						.getString("bitness_mismatch_msg"))!=SWT.YES) {
						return null;
					}
				}
				int versionNumber;
				if(isRuntimeExtension) {
					versionNumber=((IRuntimeExtension)runtime).getVersionNumber();
				}
				else {
					versionNumber=(Integer)(props
						.getMethod("getVersionNumber").invoke(null));
				}
				try {
					// Each license check passes the bytes from get; a MissingLicenseException asks
					// the user, and answering No rejects the directory.
					LicenseController.licinfo(new String(getRtmA()),
						versionNumber,cl);
				}
				catch(MissingLicenseException mle) {
					if(warn(IsresourceBundle
						.getString("missing_runtime_license_msg"))!=SWT.YES) {
						return null;
					}
				}
				try {
					LicenseController.licinfo(new String(getCompA()),
						versionNumber,cl);
				}
				catch(MissingLicenseException mle) {
					if(warn(IsresourceBundle
						.getString("missing_compiler_license_msg"))!=SWT.YES) {
						return null;
					}
				}
				// The servlet directory depends on the version: 2021 or later looks for
				// /webdirect, earlier looks for /eis; e.g. 2020 gives dirName+"/eis".
				File servletDir=new File(dirName+(versionNumber>=2021?"/webdirect":"/eis"));
				if(!servletDir.exists()&&warn(IsresourceBundle
					.getString("missing_eis_msg"))!=SWT.YES) {
					return null;
				}
			}
			return isRuntimeExtension?
				((IRuntimeExtension)runtime).getFullVersionNumber():
				(String)(props.getMethod("getFullVersionNumber").invoke(null));
		} catch (Exception e) {
			PluginUtilities.logError(IsresourceBundle
				.getString("invalid_veltera_installation_msg"));
		}
		return null;
	}
	
	private int warn(String msg) {
		int []ret=new int[1];
		// syncExec shows the box on the display thread from any caller thread; the one-element
		// array carries the answer out of the lambda as SWT.YES or SWT.NO.
		Display.getDefault().syncExec(()->{
			MessageBox box=new MessageBox(PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getShell(),
				SWT.ICON_QUESTION|SWT.YES|SWT.NO);
			box.setText("Warning");
			box.setMessage(msg);
		  	ret[0]=box.open();
		});
		return ret[0];
	}
	
	private byte [] get(String clName,String fName) {
		// Reads the static byte-array field of the named class by reflection; any failure, such as
		// a missing class or field or a wrong type, yields an empty array.
		try {
			Class<?> cl=Class.forName(clName);
			Field field=cl.getDeclaredField(fName);
			field.setAccessible(true);
			return (byte[]) (field.get(null));
		} catch (Exception e) {
			return new byte[0];
		}
	}
	
	private byte [] getCompA() {
		return get(IsresourceBundle.getString("veltera.comp.class"),"a");
	}
	
	private byte [] getRtmA() {
		return get(IsresourceBundle.getString("veltera.rtm.class"),"a");
	}
	
	private boolean checkBitness(String dirName) {
		String vm=PluginUtilities.getJavaCmd();
		String os=Platform.getOS();
		String env[];
		File envDir;
		if(os.equals(Platform.OS_WIN32)) {
			env=new String[0];
			envDir=new File(dirName+"/bin");
		}
		else {
			// Because env is not null, the child process receives only these variables instead of
			// inheriting the environment: none on Windows, where it runs from bin, and just
			// LD_LIBRARY_PATH elsewhere, where it runs from native/lib.
			env=new String[] {"LD_LIBRARY_PATH=\""+dirName+
				"/native/lib\""};
			envDir=new File(dirName+"/native/lib");
		}
		try {
			// Runs BitnessChecker in a separate JVM with the plugin's bin directory as its
			// classpath.
			Process process=Runtime.getRuntime().exec(
				new String[] {vm,"-cp",
					PluginUtilities.getPluginInstallLocation
					("com.veltera.plugins.editor.VelteraEditor")+"/bin",
					BitnessChecker.class.getName()
				},env,envDir);
			try {
				// an exit code of -2 signals a bitness mismatch
				return process.waitFor()!=-2;
			} catch (InterruptedException e) { }
			// Interruption, like a failure to launch, is treated as a match, so Add continues
			// without the bitness prompt.
			return true;
		}
		catch(Exception e) { }
		return true;
	}
	
}
