package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.service.ServiceEditor;
import com.veltera.plugins.editor.sourceproviders.VelteraProjectSelectionSourceProvider;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISourceProvider;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * Implementation of the Compile handler.
 */
public class CompileHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		/*
		 * Try to find a delegate of this handler to be executed
		 */
		Object[] compileHandlers =
				PluginUtilities.getExecutableExtensions("com.veltera.plugins.editor.VelteraEditor." +
						 "compileHandlers", null, "compileHandler");
		// Delegates registered for the compileHandlers extension point run first, in the order
		// returned. The first one that returns Boolean.TRUE ends the command. The check is by
		// identity, so a delegate must return the Boolean.TRUE constant itself.
		for (Object o : compileHandlers) {
			if (o instanceof AbstractHandler) {
				if (((AbstractHandler)o).execute(event) == Boolean.TRUE) {
					// The delegate did everything: execution can be terminated
					return null;
				}
			}
		}
		/*
		 * No delegate was able to process the event
		 */
		final IEditorPart activeEditor = HandlerUtil.getActiveEditor(event); // The active editor
		final IWorkbenchPart part = HandlerUtil.getActivePart(event);        // The active editor or the selected resources view
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event); // The current window
		String title;
		try {
			// The command description becomes the title of every dialog this command opens.
			title = event.getCommand().getDescription();
		} catch (NotDefinedException e) {
			// A command without a description gets an empty title rather than failing.
			title = "";
		}
		/*
		 * The command was invoked with a program currently edited
		 */
		if (activeEditor == part) {
			// getEditor may substitute the main program's editor, may link an external file into a
			// project first, or may return null after showing an error.
			IEditorPart editor = getEditor(activeEditor);
			if (editor instanceof VelteraEditor ||
					editor instanceof ServiceEditor) {
				compileCobolProgram(editor, title, window);
			}
			// This path never falls through to the selection, even when the editor cannot be
			// compiled.
			return null;
		}
		/*
		 * Get the selected programs
		 */
		List<IFile> selectedFiles = getPrograms(HandlerUtil.getCurrentSelectionChecked(event));
		// Null means the selection held something other than programs or fragments, so nothing is
		// compiled.
		if (selectedFiles == null) {
			return null;
		}
		try {
			compile(selectedFiles, title, window);
		} catch (CoreException e) {
			PluginUtilities.log(e);
		}
		return null;
	}

	/**
	 * Get the cobol programs found in the current selection.
	 * 
	 * @param selection   The current selection
	 * @return the list of programs, or null if the selection cannot be handled.
	 */
	private List<IFile> getPrograms(ISelection selection) {
		// Null stays the result for a non-structured or empty selection.
		Set<IFile> programs = null;
		if (selection instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection)selection;
			if (ss.size() > 0) {
				// LinkedHashSet keeps the selection order and drops a file chosen both directly
				// and through one of its fragments.
				programs = new LinkedHashSet<IFile>();
				for (Object obj : ss) {
					if (obj instanceof IFile && PluginUtilities.isSourceFile((IFile)obj)) {
						programs.add((IFile)obj);
					} else if (obj instanceof IsFragment) {
						IFile file = ((IsFragment)obj).getFile();
						// Fragments without a file are skipped rather than voiding the selection.
						if (file != null) {
							programs.add(file);
						}
					} else {
						// A single element that is neither a source file nor a fragment voids the
						// whole selection.
						programs = null;
						break;
					}
				}
			}
		}
		return (programs != null) ? new ArrayList<IFile>(programs) : null; 
	}

	/**
	 * Compile the edited program, eventually saving it if dirty.
	 * 
	 * @param activeEditor   The program editor
	 * @param title          The compilation description
	 * @param window         The current work window
	 */
	private void compileCobolProgram(IEditorPart activeEditor, String title, IWorkbenchWindow window) {
		if (activeEditor.isDirty()) {
			// Cancelling the save prompt cancels the compilation, so an unsaved buffer is never
			// compiled.
			if (!saveEditorsIfRequired(new IEditorPart[]{activeEditor}, title)) {
				return;
			}
		}
		try {
			IFile input = ((FileEditorInput)activeEditor.getEditorInput()).getFile();
			List<IFile> list = new ArrayList<IFile>(); list.add(input);
			compile(list, title, window);
		} catch (CoreException e) {
		}
	}

	/**
	 * Ask the user to save a set of modified programs and save them if the user confirms.
	 * 
	 * @param editors  The collection of editors 
	 * @param title    The description (used in the dialog title)
	 * @return true if the programs can be built.
	 */
	private static boolean saveEditorsIfRequired(IEditorPart[] editors, String title) {
		// The prompt is parented to the first editor's shell, so the array must not be empty.
		MessageBox mbox = new MessageBox(editors[0].getEditorSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		mbox.setText(title);
    	StringBuilder sb = new StringBuilder();
    	// With two editors this reads "Programs 'A.cbl', 'B.cbl' have been modified. Save
    	// changes?".
    	if (editors.length == 1) {
    		sb.append("Program '");
    		sb.append(editors[0].getEditorInput().getName());
    		sb.append("' has been modified. Save changes?");
    	} else {
    		sb.append("Programs '");
    		sb.append(editors[0].getEditorInput().getName());
    		sb.append("'");
    		for (int i=1; i<editors.length; i++) {
    			sb.append(", '");
        		sb.append(editors[i].getEditorInput().getName());
        		sb.append("'");
    		}
    		sb.append(" have been modified. Save changes?");
    	}
    	mbox.setMessage(sb.toString());
    	// OK saves every listed editor and Cancel saves none; there is no per-file choice.
    	boolean ok = (mbox.open() == SWT.OK);
    	if (ok) {
    		for (IEditorPart editor : editors) {
    			editor.doSave(null);
    		}
    	}
		return ok;
	}

	/**
	 * Compile the selected programs.
	 * 
	 * @param programs      the list of files to build
	 * @param title         the operation description
	 * @param window        the current workbench window
	 * @throws CoreException
	 */
	private void compile(final List<IFile> programs, String title, final IWorkbenchWindow window) throws CoreException {
		final int cnt = programs.size();
		// editors[i] belongs to programs.get(i); an entry is null when that file has no open
		// velteRa editor.
		final VelteraEditor[] editors = new VelteraEditor[cnt];
		final String description = title;
		final IFile firstProg = (programs.size() > 0) ? programs.get(0) : null;
		int cdx = 0;
		// to avoid the blinking effect we use mySetRedraw.
		for (IFile file : programs) {
	    	VelteraEditor editor = PluginUtilities.findVelteraEditorForInput(file);
	    	if (editor != null) {
	    		// Redraw is switched off on the UI thread before the job starts. The finally block
	    		// in the job is the only place that switches it back on.
	    		editor.getViewer().mySetRedraw(false);
	    	}
	    	editors[cdx++] = editor;
		}
		Job job = new Job("Compile programs") {
			
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// compile0 empties the programs list, which is why the first program is
					// captured beforehand.
					int[] res = compile0(programs, editors, description, monitor, window);
					showMessage(res, cnt, firstProg.getFullPath().toString(), window.getShell());
					return Status.OK_STATUS;
				} catch (OperationCanceledException e) {
					// This is the result of the user cancelling the save prompt inside compile0.
					return Status.CANCEL_STATUS;
				} catch (Exception e) {
					PluginUtilities.log(e.getMessage(), e);
					return new Status(IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", e.getMessage(), e);
				} finally {
					// The job runs off the UI thread, so redraw is restored through asyncExec.
					// This happens on success, cancel or error alike.
					window.getShell().getDisplay().asyncExec(() -> {
						for (VelteraEditor editor : editors) {
							if (editor != null) {
								editor.getViewer().mySetRedraw(true);
							}
						}
					});
				}
			}
		};
  		IProgressService ps = PlatformUI.getWorkbench().getProgressService();
  		// The job is shown in a progress dialog, and that call comes before schedule.
  		ps.showInDialog(window.getShell(), job);
  		job.schedule();
	}

	/**
	 * Show the result of the compilation in a MessageBox dialog. 
	 * 
	 * @param result    the result of the compilation process
	 * @param total     the number of the programs in the list
	 * @param pgm       the program name
	 * @param shell     the current shell
	 */
	public static void showMessage(final int[] result, final int total, final String pgm, final Shell shell) {
		// syncExec is used because the caller is the compile job, not the UI thread.
		shell.getDisplay().syncExec(() -> {
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			// The dialog's toggle writes back to this same key. Ticking "don't show" therefore
			// turns the result prompt off for good.
			if (store.getBoolean("veltera.promptcompresult")) {
				String msg;
				String title;
				int type;
				// result[0] counts programs compiled without errors. result[1] is 1 when the Java
				// step succeeded and 0 when it failed.
				if (total > 1) {
					title = "Compilation Result";
					msg = "";
					if (result[0] > 0) {
						msg += result[0] + " program";
						if (result[0] > 1) msg += "s";
						msg += " compiled without errors";
					}
					// For example, total 3 with {2, 1} gives "2 programs compiled without errors",
					// then "1 program cannot be compiled correctly", shown as a warning.
					if (result[0] < total) {
						msg += "\n" + (total - result[0]);
						msg += " program";
						if ((total - result[0]) > 1) msg += "s";
						msg += " cannot be compiled correctly";
					}
					if (result[1] == 0) {
						msg += "\njava compilation failed";
					}
					// Information is shown only when every program compiled and the Java step
					// succeeded.
					if (result[0] == total && result[1] == 1) {
						type = MessageDialog.INFORMATION;
					} else {
						type = MessageDialog.WARNING;
						msg += "\nsee the Problems view or Error Log view";
					}
				} else {
					if (result[0] == 1) {
						if (result[1] == 1) {
							type = MessageDialog.INFORMATION;
							msg = "Program compiled without errors";
						} else {
							type = MessageDialog.WARNING;
							msg = "Java compilation failed, see the Error Log view";
						}
					} else {
						type = MessageDialog.WARNING;
						msg = "The program cannot be compiled correctly, see the Problems view or Error Log view";
					}
					// The single-program title names the file by its full workspace path.
					title = "Compilation of '" + pgm + "'";
				}
				MessageDialogWithToggle.open(type, shell, title, msg,
						IsresourceBundle.getString("dont_show_msg"),
						false, store, "veltera.promptcompresult",
						SWT.NULL);
			}
		});
	}

	/**
	 * Perform the compilation of the programs. We assume the programs in the list belongs to
	 * the same project.
	 * 
	 * @param programs     the list of cobol programs to build
	 * @param editors      The editors relative to programs 
	 * @param title        the operation descriptions (used on dialogs)
	 * @param monitor      the progress monitor
	 * @param window       the current workbench shell
	 * @throws CoreException
	 */
	private int[] compile0(List<IFile> programs, VelteraEditor[] editors, 
			String title,
			IProgressMonitor monitor, IWorkbenchWindow window) throws CoreException {
		List<IFile> files = new ArrayList<IFile>();
		int size = programs.size();
		List<VelteraEditor> dirty = new ArrayList<VelteraEditor>();
		// avoid to save unchanged files
    	IProject proj = programs.get(0).getProject();
    	for (int i=0; i<size; i++) {
    		// Removing from the head drains the caller's list while copying it, so index i still
    		// matches editors[i].
    		files.add(programs.remove(0));
    		VelteraEditor editor = editors[i];
    		if (editor != null && editor.isDirty()) {
    			dirty.add(editor);
    		}
    	}
    	if (!dirty.isEmpty()) {
    		// At least one editor needs to be saved
    		boolean[] save = new boolean[1];
    		// The save prompt must run on the UI thread; the single-element array carries its
    		// answer back into the job.
    		window.getShell().getDisplay().syncExec(() -> {
    			save[0] = saveEditorsIfRequired(dirty.toArray(new VelteraEditor[dirty.size()]), title);
    		});
    		if (!save[0]) {
    			// Declining to save aborts the whole build, including programs that were not
    			// dirty.
    			throw new OperationCanceledException();
    		}
    	}
    	if (!files.isEmpty()) {
    		// at least one file needs to be compiled
    		String checkFileOpt = PluginUtilities.getPersistentProperty(proj,
    				"Default", "veltera.checkfileopt");
    		// File checking is on unless the property is missing or holds the explicit false
    		// marker.
    		boolean checkFile = ((checkFileOpt != null) && !checkFileOpt.equals("___veltera.option.false"));
    		String mode = PluginUtilities.getCurrentSettingMode(proj);
    		String dir = PluginUtilities.getPersistentProperty(proj, "Default", "sourcedir");
    		return VelteraBuilder.buildFiles(files.toArray(new IFile[files.size()]), proj,
    				mode, dir, monitor, -1, checkFile, null);
    	}
    	// With no files, the result reports zero programs compiled and no Java failure.
    	return new int[] {0, 1};
	}
	
	/**
	 * Get the open velteRa projects in the workspace.
	 * 
	 * @param result The list of found projects
	 * @return <code>true</code>
	 *         if at least one velteRa project has been found
	 */
	private boolean getVelteraProjects(List<IProject> result) {
		IProject[] proji = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (IProject proj : proji) {
			// A project whose nature cannot be read is skipped rather than aborting the search.
			try {
				if (proj.hasNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") && proj.isOpen()) {
					result.add(proj);
				}
			} catch (CoreException e) {
			}
		}
		return result.size() > 0;
	}
	
	/**
	 * Get the editor to compile
	 * 
	 * @param part the active editor
	 * @return the editor to compile, or null if it cannot be compiled
	 */
	private IEditorPart getEditor(IEditorPart part) {
		if (part == null) return null;
		if (part instanceof VelteraEditor) {
			VelteraEditor editor = (VelteraEditor)part;
			// An editor that has a main program editor compiles that main program instead of
			// itself.
			if (editor.getMainProgramEditor() != null) {
				return editor.getMainProgramEditor();
			}
		}
		List<IProject> projects = new ArrayList<IProject>();
		// An external file opened from outside the workspace is offered for linking into an open
		// velteRa project. This happens only when the preference allows it.
		if (VelteraEditorPlugin.getBooleanFromStore("veltera.askgenlinkedprogram") 
				&& part instanceof VelteraEditor
				&& part.getEditorInput() instanceof FileStoreEditorInput
				&& getVelteraProjects(projects)){
			class MD extends MessageDialog implements SelectionListener {
			       MD() {
			          super(part.getEditorSite().getShell(), "velteRa", null, 
			        		  IsresourceBundle.getString("invalid_sourcefile2_msg"), MessageDialog.QUESTION, 
			        		  0, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL });
			       }
			       IProject openDialog() {
			    	   int r = open();
			    	   // Only the first button (Yes) returns a project; No or closing the dialog
			    	   // returns null.
			    	   return r == 0 ? selProject : null;
			       }
			       Combo cmb;
			       IProject selProject;
			       protected Control createCustomArea(Composite parent) {
			           Composite comp = new Composite(parent, SWT.NONE);
			           GridLayout gl = new GridLayout();
			           gl.numColumns = 2;
			           comp.setLayout(gl);
			           Label l = new Label(comp, SWT.NONE);
			           l.setText(IsresourceBundle.getString("project_lbl") + ":");
			           cmb = new Combo(comp, SWT.BORDER | SWT.READ_ONLY);
			           IProject lastSel = null;
			           ISourceProviderService sourceProviderService = part.getEditorSite().getService(ISourceProviderService.class);
			           if (sourceProviderService != null) {
				           for (ISourceProvider sourceProvider : sourceProviderService.getSourceProviders()) {
							if (sourceProvider instanceof VelteraProjectSelectionSourceProvider) {
								lastSel = ((VelteraProjectSelectionSourceProvider)sourceProvider).getLastSelectedProject();
								break;
							}
				    	   }
			           }
			           int idx = 0, x = 0;
			           for (IProject p : projects) {
			        	   cmb.add(p.getName());
			        	   // Projects are looked up by name, which keeps the selection valid as
			        	   // long as project names are unique.
			        	   cmb.setData(p.getName(),p);
			        	   if (p == lastSel) {
			        		   // The last project selected elsewhere is preselected, otherwise the
			        		   // first.
			        		   x = idx;
			        	   }
			        	   idx ++;
						}
			           cmb.select(x);
			           // Selecting programmatically fires no event, so the preselected project is
			           // recorded by hand.
			           widgetSelected(null);
			           cmb.addSelectionListener(this);
			           return comp;
			       }
			       public void widgetSelected(SelectionEvent e) {
			    	   selProject = (IProject)cmb.getData(cmb.getText()); 
		    	   }
			    public void widgetDefaultSelected(SelectionEvent e) {
			       }
			     }
        	MD md = new MD();
			IProject project = md.openDialog();
			if (project == null) {
				return null;
			}
			FileStoreEditorInput fse = (FileStoreEditorInput)part.getEditorInput();
			try {
				IPath path = new Path(fse.getName());
				IFile file = PluginUtilities.getSourceFolder(project).getFile(path);
				// The link and the new FileEditorInput let the checks below treat the file as a
				// workspace source.
				PluginUtilities.createLinkFile(file, fse.getURI());
				((VelteraEditor)part).setInput(new FileEditorInput(file));
			} catch (CoreException e) {
				PluginUtilities.log(e);
				error(part.getEditorSite().getShell(), IsresourceBundle.getString("invalid_sourcefile_msg"));
				return null;
			}
		} else if (!(part.getEditorInput() instanceof FileEditorInput)) {
			error(part.getEditorSite().getShell(), IsresourceBundle.getString("invalid_sourcefile_msg"));
			return null;
		}
		IFile file  = ((FileEditorInput)part.getEditorInput()).getFile();
		if (file.getProject() == null) {
			error(part.getEditorSite().getShell(), IsresourceBundle.getString("missing_project_msg"));
			return null;
		}
		// Only files inside a source folder can be compiled.
		if (!PluginUtilities.isInSourceFolder(file)) {
			error(part.getEditorSite().getShell(), IsresourceBundle.getString("file_not_in_src_fld_ext_msg"));
			return null;
		}
		return part;
	}
	
	/**
	 * Show the specified error message.
	 * 
	 * @param shell the shell where display the message.
	 * @param msg the error message
	 */
	private void error(Shell shell, String msg) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
		mb.setMessage(msg);
		mb.open();
	}
}
