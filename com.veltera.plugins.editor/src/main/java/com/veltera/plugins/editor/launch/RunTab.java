/*
 * A launch configuration tab lets the user pick an open workspace project that has the nature
 * named below, plus either one program from that project or, in unit-test mode, a
 * semicolon-separated list of file paths. initializeFrom fills the widgets from stored attributes,
 * and performApplyImpl writes them back together with the run options held by the RunGroup. When
 * the user picks a project, its saved run, classpath and environment settings are loaded into this
 * tab and into the classpath and environment tabs, which then apply themselves to the shared
 * working copy. The program combo is filled by walking the project's source folder for files
 * carrying a classFile property.
 */
package com.veltera.plugins.editor.launch;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.FolderSelectionTypeDialog;
import com.veltera.plugins.editor.dialogs.ResourceSelectionDialog;
import com.veltera.plugins.editor.dialogs.RunGroup;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RunTab extends VelteraLaunchConfigurationTab {

	private Combo projectCmb;

	private Combo prognameCmb;

	private Text proglistTxt;
	
	private Button proglistBrowseBtn;

	private Button proglistClearBtn;
	
	/**
	 * After createControlImpl this holds only the projects added to projectCmb, in the same order,
	 * so a combo selection index is also an index into this array.
	 */
	private IProject[] projects;

	private ModifyListener mlistener=new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			updateLaunchConfigurationDialog();
		}
	};

	private RunGroup runGroup;
	private ClasspathTab classpathTab;
	private EnvironmentTab envTab;
	/**
	 * Only one of proglistTxt and prognameCmb is ever created, chosen by this flag, so every use
	 * of either widget is guarded by the same flag or a null check.
	 */
	private boolean unitTest;

	public RunTab(ClasspathTab classpathTab, EnvironmentTab envTab, 
			boolean linuxTerminal, boolean unitTest) {
		this.classpathTab = classpathTab;
		this.envTab = envTab;
		runGroup = new RunGroup(linuxTerminal, unitTest);
		this.unitTest = unitTest;
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			String projectname=configuration.getAttribute("projectname", "");
			int idx;
			// A known project is selected with skip=true, so the program list is rebuilt but the
			// project's stored settings do not overwrite the configuration being loaded; an
			// unknown name is only shown as text.
			if((idx=projectCmb.indexOf(projectname))>=0) {
				projectCmb.select(idx);
				projectCmbSelchanged(true);
			} else {
				projectCmb.setText(projectname);
			}

			String progname=configuration.getAttribute("progname", "");
			if(unitTest) {
				proglistTxt.setText(progname);
			} else {
				prognameCmb.setText(progname);
			}

			// No project is passed here, unlike the call in projectCmbSelchanged.
			runGroup.init(
					configuration.getAttribute("systemprops", ""),
					configuration.getAttribute("lafprops", ""),
					configuration.getAttribute("utilityprop", false),
					configuration.getAttribute("conffileprop", ""),
					false,
					configuration.getAttribute("arguments", ""),
					configuration.getAttribute("workdir", ""),
					null,
					false);


		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return IsresourceBundle.getString("run_prog_msg");
	}

	@Override
	protected Control createControlImpl(Composite parent) {
		Composite composite=new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout();
		// Five columns fit label, a text spanning two, and the clear and browse buttons; three fit
		// a label and a combo spanning two.
		layout.numColumns=unitTest ? 5 : 3;
		composite.setLayout(layout);
		Label label=new Label(composite, SWT.NONE);
		label.setText(IsresourceBundle.getString("project_lbl")+":"); 
		projectCmb=new Combo(composite, SWT.NONE);
		GridData gridData=new GridData(GridData.FILL_HORIZONTAL);
		if(unitTest) {
			gridData.horizontalSpan=4;
		} else {
			gridData.horizontalSpan=2;
		}
		projectCmb.setLayoutData(gridData);
		projectCmb.addModifyListener(mlistener);
		// A user selection passes skip=false, so the project's saved settings replace the current
		// run, classpath and environment values.
		projectCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
			projectCmbSelchanged(false);
			updateLaunchConfigurationDialog();
		} ));
		projects=ResourcesPlugin.getWorkspace().getRoot().getProjects();
		Vector<IProject> v=new Vector<IProject>();
		String natureID = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";
		for(int i=0;i<projects.length;i++) {
			// A project whose nature cannot be read is left out, so the array still lines up
			// with the combo entries.
			try {
				if(projects[i].isOpen()
						&& projects[i].getNature(natureID)!=null) {
					projectCmb.add(projects[i].getName());
					v.addElement(projects[i]);
				}
			} catch(CoreException e) {
			}
		}
		int count=v.size();
		// The array is rebuilt only when some projects were left out; otherwise it already matches
		// the combo one for one.
		if(count<projects.length) {
			projects=new IProject[count];
			v.toArray(projects);
		}

		label=new Label(composite, SWT.NONE);
		if(unitTest) {
			label.setText(IsresourceBundle.getString("proglist_lbl"));
			proglistTxt=new Text(composite, SWT.BORDER);
			proglistTxt.setEditable(false);
			gridData=new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan=2;
			proglistTxt.setLayoutData(gridData);
			proglistClearBtn=new Button(composite, SWT.PUSH);
			proglistClearBtn.setText(IsresourceBundle.getString("clear_lbl"));
			proglistClearBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
				proglistTxt.setText("");
				updateLaunchConfigurationDialog();
			} ));
			proglistBrowseBtn=new Button(composite, SWT.PUSH);
			proglistBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
			proglistBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
				String[] paths=getSelectedPath();
				if(paths.length>0) {
					StringBuilder sb=new StringBuilder();
					// New paths are appended to the existing list with ';' between entries, e.g.
					// text "a" and paths {b, c} give "a;b;c", while empty text and {b} give "b".
					if(proglistTxt.getText().length()>0) {
						sb.append(proglistTxt.getText());
					} 
					for(String path : paths) {
						if(sb.length()>0) {
							sb.append(";");
						}
						sb.append(path);
					}
					proglistTxt.setText(sb.toString());
					updateLaunchConfigurationDialog();
				}
			} ));
		} else {
			label.setText(IsresourceBundle.getString("progname_lbl")+":");
			prognameCmb=new Combo(composite, SWT.NONE);
			gridData=new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan=2;
			prognameCmb.setLayoutData(gridData);
			prognameCmb.addModifyListener(mlistener);
			prognameCmb.addSelectionListener(SelectionListener.widgetSelectedAdapter(e-> {
				updateLaunchConfigurationDialog();
			} ));
		}

		runGroup.setPropertyChangeListener(e-> updateLaunchConfigurationDialog());
		runGroup.createControl(parent, composite);

		return composite;
	}

	/**
	 * A dialog return value of 1 opens the workspace file chooser and 2 the native multi-select
	 * file dialog; any other value yields an empty array, which the browse button ignores.
	 */
	private String[] getSelectedPath() {
		FolderSelectionTypeDialog folderSelDialog=new FolderSelectionTypeDialog(getShell(), 
				IsresourceBundle.getString("select_folder_lbl"), null);
		folderSelDialog.open();
		// 1: workspace folder
		if(folderSelDialog.getReturnValue()==1) {
			return getSelectedPaths(ResourcesPlugin.getWorkspace().getRoot());
		} 
		if(folderSelDialog.getReturnValue()==2) {
			// external folder(FileSystem)
			java.lang.String path[]=null;
			FileDialog fdlg=new FileDialog(getShell(), SWT.MULTI);
			fdlg.open();
			java.lang.String tmp[]=fdlg.getFileNames();
			path=new java.lang.String[tmp.length];
			// FileDialog returns bare file names relative to its filter path, so each is prefixed
			// with that directory and a slash, e.g. "/data" and "p" give "/data/p".
			java.lang.String dir=fdlg.getFilterPath();
			if(dir!=null) dir=dir+"/";
			else dir="";
			for(int i=0;i<tmp.length;i++) {
				path[i]=dir+tmp[i];
			}
			return path;
		}
		return new java.lang.String[0];
	}

	private String[] getSelectedPaths(IContainer root) {
		ResourceSelectionDialog dlg=new ResourceSelectionDialog(getShell(), root,
				IResource.FILE, true,
				IsresourceBundle.getString("sel_file_lbl"),
				IsresourceBundle.getString("sel_file_lbl"));
		dlg.open();
		Object[] result=dlg.getResult();
		if(result!=null && result.length>0) {
			String path[]=new String[result.length];
			for(int i=0;i<path.length;i++) {
				IResource res=(IResource)result[i];
				// Each file is written as ${project}/ plus its path below the project, e.g.
				// /demo/src/A becomes "${demo}/src/A" because removeFirstSegments(1) drops the
				// project segment.
				path[i]="${"+res.getProject().getName()+"}/"+res.getFullPath().removeFirstSegments(1).toString();
			}
			return path;
		}
		return new String[0];
	}

	/**
	 * With skip false the project's stored settings are loaded first; in both cases the program
	 * choice is then reset for the new project.
	 */
	private void projectCmbSelchanged(boolean skip) {
		int idx=projectCmb.getSelectionIndex();
		IProject p=projects[idx];
		if(!skip) {
			// All following settings are read for the project's current setting mode.
			String setName=PluginUtilities.getCurrentSettingMode(p, true);
			String sysProps=
				PluginUtilities.getPersistentProperty(p, setName, true, "veltera.prog.sysprops");
			String lafOption=
				PluginUtilities.getPersistentProperty(p, setName, true, "veltera.prog.lafopt");
			String utilityOption=
					PluginUtilities.getPersistentProperty(p, setName, true, "veltera.prog.utilityopt");
			String confFile=
					PluginUtilities.getPersistentProperty(p, setName, true, 
							"veltera.prog.conffile");
			String args=PluginUtilities.getPersistentProperty(p, setName, true, 
					"veltera.prog.args");
			String workDir=PluginUtilities.getPersistentProperty(p, setName, 
					true, "veltera.prog.workdir");
			// The utility option is stored as a marker string and counts as true only on an exact
			// match.
			runGroup.init(sysProps, lafOption, "___veltera.option.true".equals(utilityOption), 
					confFile, false, args, workDir, p, false);
			String cp=
				PluginUtilities.getPersistentProperty(p, setName, true, "veltera.prog.cp");
			classpathTab.getClasspathGroup().init(p, cp);
			// The classpath and environment tabs are applied to the working copy right away, so
			// their new values become part of the configuration without the user visiting them.
			classpathTab.performApply(getWorkingCopy());
			List<String> envVars=new LinkedList<String>();
			boolean useLocalEnv=true;
			// A missing or non-numeric count leaves zero, so no variables are read and the local
			// environment stays in use.
			int envVarCount=0;
			String envVarCountStr=PluginUtilities.getPersistentProperty(p, setName, true, 
					"veltera.prog.envvarcount");
			if(envVarCountStr!=null) {
				try {
					envVarCount=Integer.parseInt(envVarCountStr);
				} catch (NumberFormatException nfe) {
				}
			}
			if(envVarCount>0) {
				for(int i=0;i<envVarCount;i++) {
					// Variables are stored under numbered keys starting at envvars0.
					envVars.add(PluginUtilities.getPersistentProperty(p, setName, true, 
							"veltera.prog.envvars"+i));
				}
				String appEnv=PluginUtilities.getPersistentProperty(p, setName, true, 
						"veltera.prog.appenv");
				// The application-environment flag is only consulted when at least one variable
				// exists.
				if(appEnv!=null && appEnv.equals("___veltera.option.false")) {
					useLocalEnv=false;
				}
			}
			envTab.getEnvironmentGroup().init(envVars, useLocalEnv);
			envTab.performApply(getWorkingCopy());
		}
		if(unitTest) {
			// Paths chosen for the previous project are cleared rather than carried over.
			proglistTxt.setText("");
		} else {
			prognameCmb.removeAll();
			getProgramList(p, null);
		}
	}
  private void getProgramList(IProject p, List<String> pgmvect){
    try {
			String outDir=PluginUtilities.getPersistentProperty(p,
					PluginUtilities.getCurrentSettingMode(p), "-od=", true);
			// A missing output directory or the false marker both become an empty string, which is
			// passed down as the default for every program.
			if(outDir==null || outDir.equals("___veltera.option.false")) {
				outDir="";
			}
      getProgramList(p, outDir, pgmvect);
		} catch(CoreException e) {
		}
	}
  private void getProgramList(IProject project,String outdir,  List<String> pgmvect)
  	throws CoreException {
		// The walk starts at the source folder resolved from the "sourcedir" property under the
		// "Default" setting.
		getProgramList(
				PluginUtilities.
					getSourceFolder(project, PluginUtilities.getPersistentProperty(
							project, "Default", "sourcedir")),
				outdir, pgmvect);
  }
  /**
   * Recurses through folders; a file counts as a program only when it has a classFile property.
   */
  private void getProgramList(IContainer container, String outdir, List<String> pgmvect)
  	throws CoreException {
		IResource[] resList=container.members();
		for(int i=0;i<resList.length;i++) {
			switch(resList[i].getType()) {
			case IResource.FILE:
				// check if a program has been found
				String prgResPath;
				String prgName;
				if ((prgResPath = PluginUtilities
						.getResourcePersistentProperty(resList[i], "classFile")) != null) {
					// The last six characters are dropped and slashes become dots, e.g.
					// "a/b/Main.class" gives "a.b.Main".
					prgName = prgResPath.substring(0, prgResPath.length() - 6).replace('/', '.');
					if (prognameCmb != null) {
						// A file's own setting mode may override the output directory; otherwise
						// the project-level directory is used.
						String setName = PluginUtilities.getCurrentSettingMode(resList[i]);
						String prgOutdir = null;
						if (setName != null) {
							prgOutdir = PluginUtilities.getPersistentProperty(resList[i], setName,
									"-od=", true);
						}
						if (prgOutdir == null || prgOutdir.equals("___veltera.option.false")) {
							prgOutdir = outdir;
						}
						prognameCmb.add(prgName);
						prgOutdir = PluginUtilities.getAbsolutePath(container.getProject(), prgOutdir);
						// The absolute output directory is stored on the combo keyed by program
						// name, so performApplyImpl can look it up from the combo text; a repeated
						// name replaces the earlier value.
						prognameCmb.setData(prgName, prgOutdir);
					}
					if (pgmvect != null) {
						pgmvect.add(prgName);
					}
				}
				break;
			case IResource.FOLDER:
			case IResource.PROJECT:
				getProgramList((IContainer)resList[i], outdir, pgmvect);
				break;
			}
		}
	}
	
	@Override
	protected void performApplyImpl(ILaunchConfigurationWorkingCopy config) {
		// Without created controls nothing is written, leaving the configuration as it was.
		if(projectCmb!=null) {
			config.setAttribute("projectname", projectCmb.getText());
			if(unitTest) {
				config.setAttribute("progname", proglistTxt.getText());
			} else {
				// An empty program name leaves progname and outdir unchanged; outdir is written
				// only when the text matches a listed program, since typed names carry no data.
				if(prognameCmb.getText().length()>0) {
					config.setAttribute("progname", prognameCmb.getText());
					Object outDir=prognameCmb.getData(prognameCmb.getText());
					if(outDir!=null) {
						config.setAttribute("outdir", outDir.toString());
					}
				}
			}			
			config.setAttribute("systemprops", runGroup.getSystemProperties());
			config.setAttribute("lafprops", runGroup.getLafOption());
			config.setAttribute("utilityprop", runGroup.getUtilityOption());
			config.setAttribute("conffileprop", runGroup.getConfigurationFile());
			config.setAttribute("arguments", runGroup.getArguments());
			config.setAttribute("workdir", runGroup.getWorkingDirectory());
			config.setAttribute("process_factory_id", "com.veltera.plugins.processFactory");
		}
	}

	public String getName() {
		return IsresourceBundle.getString("run_lbl");
	}
}
