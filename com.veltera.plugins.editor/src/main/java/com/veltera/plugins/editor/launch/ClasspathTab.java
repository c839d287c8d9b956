/*
 * A launch configuration tab that edits two attributes: "classpath" through a ClasspathGroup, and
 * "bridgePrograms" through a read-only combo. createControlImpl must run before initializeFrom and
 * performApplyImpl, because both use the combo it creates. The text of each combo item is also the
 * key under which its stored value is kept: "" maps to "", "Generic" to "Generic", and each
 * database description to its option. Changes in either control call
 * updateLaunchConfigurationDialog.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.ClasspathGroup;
import com.veltera.plugins.editor.preferences.EasyDBOptionList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 *	Launch configuration tab for the classpath and the bridge programs to add.
 *
 */

public class ClasspathTab extends VelteraLaunchConfigurationTab {
	private ClasspathGroup classpathGroup=new ClasspathGroup();
	private Combo bridgeProgramsCmb;
	
	protected ClasspathGroup getClasspathGroup() {
		return classpathGroup;
	}

	public void initializeFrom(ILaunchConfiguration conf) {
		try {
		// An empty project name leaves project null for the classpath group.
		String projectName=conf.getAttribute("projectname","");
		IProject project=null;
		if(projectName.length()>0) {
				project=ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		}
		// A missing classpath attribute is passed on as "".
		String classpath=conf.getAttribute("classpath",(String)null);
		if(classpath==null)
			classpath="";
		classpathGroup.init(project,classpath);
		String bridgePrograms = conf.getAttribute("bridgePrograms","");
		// When no item's value matches, the current selection is left as it is. A missing
		// attribute reads as "", which matches the first, empty item.
		for(int i=0;i<bridgeProgramsCmb.getItemCount();i++) {
			// The item text is the key for getData. If two databases share a description, the
			// later option's value overwrites the earlier one.
			if(bridgeProgramsCmb.getData(bridgeProgramsCmb.getItem(i)).equals(bridgePrograms)) {
				bridgeProgramsCmb.select(i);
				break;
			}
		}
		} catch (CoreException CE) {
		}
	}
 
	public String getMessage() {
		return IsresourceBundle.getString("configure_cp_msg");
	}
	protected void performApplyImpl( ILaunchConfigurationWorkingCopy conf) {
		conf.setAttribute("classpath", classpathGroup.getClasspath());
		// Index 0, the empty entry, removes the attribute, so a value stored earlier is
		// cleared and a configuration that never had one stays unchanged.
		if (bridgeProgramsCmb.getSelectionIndex() > 0) {
			// Looks up the stored value under the selected item's text.
			String bc=(String)bridgeProgramsCmb.getData(bridgeProgramsCmb.getItem(bridgeProgramsCmb.getSelectionIndex()));
			conf.setAttribute("bridgePrograms", bc);
		} else if (bridgeProgramsCmb.getSelectionIndex() == 0) {
			conf.setAttribute("bridgePrograms", (String)null);
		}
	}
	
	protected Control createControlImpl(Composite parent) {
		Composite comp=new Composite(parent,SWT.NONE);
		comp.setLayout(new GridLayout());
		classpathGroup.setPropertyChangeListener(new IPropertyChangeListener() {
		    public void propertyChange(PropertyChangeEvent event) {
				updateLaunchConfigurationDialog();
		    }
		});
		classpathGroup.createControl(comp).setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL));
		
		Composite pflComposite = new Composite(comp,SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		pflComposite.setLayout(gl);
		Label lab = new Label(pflComposite,SWT.NONE);
		lab.setText("Add Bridge Programs for");
		
		bridgeProgramsCmb = new Combo(pflComposite, SWT.READ_ONLY|SWT.BORDER);
		// The empty entry goes first, so index 0 means no bridge programs.
		bridgeProgramsCmb.add("");
		bridgeProgramsCmb.setData("","");
		bridgeProgramsCmb.add("Generic");
		bridgeProgramsCmb.setData("Generic","Generic");
		// Each database option is shown by its description but stored as the option itself.
		String[] dbs = EasyDBOptionList.getDatabaseOptions();
		for(int i=0;i<dbs.length;i++) {
			String descr = EasyDBOptionList.getDescription(dbs[i]);
			bridgeProgramsCmb.add(descr);
			bridgeProgramsCmb.setData(descr,dbs[i]);
		}
		bridgeProgramsCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter((SelectionEvent e) ->
				updateLaunchConfigurationDialog()));
		return comp;
	}
	public String getName() {
		return IsresourceBundle.getString("classpath_lbl");
	}
}
