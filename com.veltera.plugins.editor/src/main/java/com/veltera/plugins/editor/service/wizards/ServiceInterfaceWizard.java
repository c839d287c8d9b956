/*
 * Runs a new-item wizard that applies service settings to chosen source files. addPages routes the
 * first page's "project" events to the second page, so its settings follow the chosen project. On
 * finish, the file list and properties are read from the pages and a background job rewrites each
 * file. The job reports progress per file and turns failures into a logged error status.
 */
package com.veltera.plugins.editor.service.wizards;

import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.Service;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ServiceInterfaceWizard extends Wizard implements INewWizard {
	protected IWorkbench workbench;
	protected IStructuredSelection selection;
	private ServiceInterfacePage1 page1;
	private ServiceInterfacePage2 page2;
	/**
	 * Recreated on each modifyFiles run from the first file's project.
	 */
	private Service srv;

	public ServiceInterfaceWizard() {
		setHelpAvailable(false);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
	}
	   
	public boolean performFinish() {
		// Read here on the UI thread because the job runs in the background and must not touch
		// page widgets.
		final List<IFile> files = page1.getSelectedFiles();
		final Properties serviceProps = page2.getServiceProperties();
        final Job job = new Job("Save files...") {
            protected IStatus run(IProgressMonitor monitor) {
                try {
                	modifyFiles(files, serviceProps, monitor);
                    return Status.OK_STATUS;
                } catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    PluginUtilities.log(e.getMessage(), e);
                    return new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", e.getMessage(), e);
                }
            }
        };
        // Returning true closes the wizard while the job is still running, with its progress shown
        // in the dialog.
        PlatformUI.getWorkbench().getProgressService().showInDialog(workbench.getActiveWorkbenchWindow().getShell(), job);
        job.schedule();
        return true;
    }

    private void modifyFiles(List<IFile> files, Properties sp, IProgressMonitor monitor) {
    	monitor.beginTask("Save files...", files.size());

    	// Every file is handled with the first file's project; an empty list passes null to the
    	// factory lookups and loops zero times.
    	IProject prj = !files.isEmpty() ? files.get(0).getProject() : null;
		srv = new Service(Factory.getRuntime(prj), Factory.getCompiler(prj));
    	for (IFile file : files) {
    		monitor.subTask("Save '"+file.getName()+"'...");
    		
    		// Fresh maps per file. analyzeProgram fills dp and types, and getCobolSource fills
    		// cobolSource from the file's location. setServiceDirectives and saveFile then work on
    		// that same map.
    		HashMap<String,Service.PropToken> types = new HashMap<String,Service.PropToken>();
    		Properties dp = new Properties();
    		IPcc pcc = srv.analyzeProgram(new Properties(), dp, types, file);
    		Vector<IPreProcessor> lvifs = new Vector<IPreProcessor>();
    		// A null analysis result leaves the preprocessor list empty instead of failing.
    		if (pcc != null) {
    			lvifs.addAll(pcc.getTokenManager().getAllPreProcessors());
    		}
    		HashMap<File,Service.CobolSource> cobolSource = new HashMap<File,Service.CobolSource>();
    		srv.setServiceDirectives(sp, dp, Service.getCobolSource(file.getLocation().toString(), cobolSource, lvifs), cobolSource, lvifs, types);
    		Service.saveFile(cobolSource);
    		
    		monitor.worked(1);
    	}
    	
        monitor.done();
    }

    public void addPages() {
		page1 = new ServiceInterfacePage1(selection);
		page1.setWizard(this);
		addPage(page1);
		// The lambda reads page2 when fired, not when registered; the first event comes from
		// page1's createControl, after page2 is assigned below.
		page1.addPropertyChangeListener((e) -> {
			if (e.getProperty().equals("project")) {
				page2.setProject(page1.getSelectedProject());
			}
		});

		page2 = new ServiceInterfacePage2();
		page2.setWizard(this);
		page2.setPreviousPage(page1);
		addPage(page2);
    }
}
