/*
 * Builds and validates the second page of the export wizard, where the user picks a main program,
 * JVM and program arguments, a destination (directory or archive file), a source-export flag and
 * an executable name. createControl lays out the widgets, fills the main-program combo from the
 * project chosen on the previous page, restores the last choices from the plugin preference store,
 * and only then attaches listeners. Every later edit runs validatePage, which copies each control
 * into its state field, writes it back to the preferences, and sets the page's error message and
 * completion. The public getters expose those state fields to the wizard.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProjectAsStandaloneExecutableExportPage2 extends WizardPage {

	/* Controlli */
	private Text destFolderTxt;
	private Text destArchiveTxt;
	private Text jvmArgsTxt;
	private Text programArgsTxt;
	private Text execNameTxt;
	private Button destFolderBrowseBtn;
	private Button destArchiveBrowseBtn;
	private Button destFolderBtn;
	private Button destArchiveBtn;
	private Button exportSourcesBtn;
	private Combo mainProgramCmb;
	
	/* Variabili di stato */
	private String destFolder;
	/**
	 * After validation with a radio selected, at most one of destFolder and destArchive is
	 * non-null; an empty entry is also stored as null.
	 */
	private String destArchive;
	private String jvmArgs;
	private String programArgs;
	private String execName;
	/**
	 * Resolved from the combo's per-index data, not from the item text, so two files with the same
	 * base name stay distinct.
	 */
	private IFile mainProgram;
	private boolean exportSources;

	//Progetto selezionato
	private IProject selProject;

	//Per l'impostazione dei messaggi di errore e per il settaggio delle variabili ad ogni modify
	//tutti i controlli invocano la modifyListener
	private ModifyListener ml = new ModifyListener() {
		// A single shared instance, so the main-program combo listener can detach and reattach it
		// around its own text update.
		public void modifyText(ModifyEvent e) {
			validatePage();
		}
	};
	
	public ProjectAsStandaloneExecutableExportPage2(String pageName) {
		// No image descriptor is given, so the page shows no banner image.
		super(pageName, "Export Project As Standalone Executable", null);
	}

	/**
	 * Ad ogni cambiamento di stato controlla la validità dei parametri di input
	 * 
	 * @return
	 */
	private boolean validatePage() {
		boolean state;
		state = true;
		// The &= operator does not short-circuit, so every check runs and saves its value even
		// after an earlier one fails. Each failing check overwrites the error message, so the one
		// shown comes from the last failing check in this order.
		state &= validateDestination();
		state &= validateMainProgram();
		state &= validateExportSources();
		state &= validateJVMArgs();
		state &= validateProgramArgs();
		state &= validateExecutableName();

		// Failing checks have already called setPageInvalid, so only the success case needs
		// handling here.
		if (state) 
			this.setPageValid();
		
		return state;
	}
	
	/**
	 * Torna true se l'utente ha indicato una directory o
	 * un file archivio
	 * 
	 * @return
	 */
	private boolean validateDestination() {
		// The folder option is checked first. If neither radio is selected, both fields keep their
		// old values and the method returns true.
		if (destFolderBtn.getSelection()) {
			destFolder = destFolderTxt.getText();
			destArchive = null;
			if (destFolder.length() == 0) {
				destFolder = null;
				this.setPageInvalid(IsresourceBundle.getString("destdir_must_spec_lbl"));
				return false;
			} else {
				setLastExportDestinationFolder(destFolder);
				// The unused option's preference is cleared, so createControl later restores only
				// the option that was chosen last.
				setLastExportArchiveFile("");
			}
		} else if (destArchiveBtn.getSelection()) {
			destArchive = destArchiveTxt.getText();
			destFolder = null;
			if (destArchive.length() == 0) {
				destArchive = null;
				this.setPageInvalid(IsresourceBundle.getString("archive_must_spec_lbl"));
				return false;
			}  else {
				setLastExportDestinationFolder("");
				setLastExportArchiveFile(destArchive);
			}
		}
		return true;
	}
	
	/**
	 * Torna true se l'utente ha selezionato un programma principale
	 * 
	 * @return
	 */
	private boolean validateMainProgram() {
		// A negative index means no item is selected, which is the case right after the combo is
		// filled or when no saved name matched.
		if (mainProgramCmb.getSelectionIndex() < 0) {
			mainProgram = null;
			this.setPageInvalid("Set the Main Program");
			return false;
		}
		// Items are looked up by their position in the combo, so items with the same displayed
		// text keep their own file.
		mainProgram = (IFile)mainProgramCmb.getData("/" + mainProgramCmb.getSelectionIndex());
		// The saved name drops the last extension, so "Main.prog" is stored as "Main", "a.b.c" as
		// "a.b", and a name with no dot is stored as is. This matches the item text that
		// createControl compares against.
		String name = mainProgram.getName();
		int i = name.lastIndexOf('.');
		if (i >= 0) 
			name = name.substring(0, i);
		setLastExportMainProgram(name);

		return true;
	}
	
	/**
	 * Always succeeds; it only mirrors the checkbox into the field and the preferences.
	 */
	private boolean validateExportSources() {
		exportSources = exportSourcesBtn.getSelection();
		setLastExportSources(exportSources);
		return true;
	}
	
	private boolean validateJVMArgs() {
		jvmArgs = jvmArgsTxt.getText();
		setLastExportJvmArguments(jvmArgs);
		return true;
	}

	private boolean validateProgramArgs() {
		programArgs = programArgsTxt.getText();
		setLastExportProgramArguments(programArgs);
		return true;
	}

	private boolean validateExecutableName() {
		execName = execNameTxt.getText();
		// Rejects the name on the first listed path or shell character. For example, "out/app"
		// fails at '/'. An empty name passes and is saved as "".
		char[] cc = execName.toCharArray();
		for (int i = 0; i < cc.length; i++) {
			switch (cc[i]) {
			case '\\':
			case '/':
			case ':':
			case '*':
			case ';':
			case '"':
			case '<':
			case '>':
			case '|':
				// Nulling the field means getExecutableName reports the failure; the invalid text
				// is not saved to the preferences.
				execName = null;
				this.setPageInvalid("Invalid Executable Name");
				return false;
			}
		}
		setLastExportExecutableName(execName);
		return true;
	}
	
	protected void setPageValid() {
		// Clears any earlier error text so the wizard shows no message once every check passes.
		this.setErrorMessage(null);
		this.setMessage(null);
		this.setPageComplete(true);
	}

	protected void setPageInvalid(String error) {
		// setPageComplete(false) keeps the wizard from moving on until a later edit passes
		// validation.
		this.setErrorMessage(error);
		this.setMessage(null);
		this.setPageComplete(false);
	}

	public void createControl(Composite parent) {
		/* Composite dell'intera pagina */
		Composite page = new Composite(parent, SWT.NONE);
		setControl(page);
		
		page.setLayout(new GridLayout());
		
		Group mainGrp = new Group(page, SWT.NONE);
		mainGrp.setText("Main");
		
		GridLayout layout = new GridLayout();
		
		// Two columns: a label and its control share a row, and the argument labels and text areas
		// span both columns.
		layout.numColumns = 2;
		mainGrp.setLayout(layout);
		
		GridData pageData = new GridData(GridData.FILL_HORIZONTAL);
		mainGrp.setLayoutData(pageData);

		Label label;
		GridData data;
		label = new Label(mainGrp, SWT.NONE);
		label.setText("Main Program");
		
		mainProgramCmb = new Combo(mainGrp, SWT.READ_ONLY | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		mainProgramCmb.setLayoutData(data);

		label = new Label(mainGrp, SWT.NONE);
		label.setText("JVM Arguments");
		data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);
		
		// The argument fields are multi-line and fixed at 50 pixels high, with vertical scrolling
		// for longer input.
		jvmArgsTxt = new Text(mainGrp, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		Text txt = jvmArgsTxt;
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.horizontalSpan = 2;
		txt.setLayoutData(data);

		label = new Label(mainGrp, SWT.NONE);
		label.setText("Program Arguments");
		data = new GridData();
		data.horizontalSpan = 2;
		label.setLayoutData(data);
		
		programArgsTxt = new Text(mainGrp, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		txt = programArgsTxt;
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.horizontalSpan = 2;
		txt.setLayoutData(data);

		Group fileGrp = new Group(page, SWT.NONE);
		fileGrp.setText("Destination");
		
		layout = new GridLayout();
		layout.numColumns = 2;
		fileGrp.setLayout(layout);
		
		pageData = new GridData(GridData.FILL_HORIZONTAL);
		fileGrp.setLayoutData(pageData);

		// The two radio buttons share the same parent group, so SWT lets only one of them be
		// selected at a time.
		destFolderBtn = new Button(fileGrp, SWT.RADIO);
		destFolderBtn.setText("Directory");
		data = new GridData();
		data.horizontalSpan = 2;
		destFolderBtn.setLayoutData(data);
		
		destFolderTxt = new Text(fileGrp, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		destFolderTxt.setLayoutData(data);
		
		destFolderBrowseBtn = new Button(fileGrp, SWT.PUSH);
		destFolderBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		
		destArchiveBtn = new Button(fileGrp, SWT.RADIO);
		destArchiveBtn.setText("Archive File");
		data = new GridData();
		data.horizontalSpan = 2;
		destArchiveBtn.setLayoutData(data);
		
		destArchiveTxt = new Text(fileGrp, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		destArchiveTxt.setLayoutData(data);
		
		destArchiveBrowseBtn = new Button(fileGrp, SWT.PUSH);
		destArchiveBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));

		
		exportSourcesBtn = new Button(page, SWT.CHECK);
		exportSourcesBtn.setText("Export Sources");
		
		Composite compGrp = new Composite(page, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		compGrp.setLayout(layout);
		
		pageData = new GridData(GridData.FILL_HORIZONTAL);
		compGrp.setLayoutData(pageData);
		
		label = new Label(compGrp, SWT.NONE);
		label.setText("Executable Name:");
		
		execNameTxt = new Text(compGrp, SWT.BORDER);
		execNameTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		
		// The page before this one must be an VelteraProjectSelectionWizardPage, or the cast
		// throws. This call also fills the combo, and that has to happen before the saved main
		// program is matched below.
		setSelectedProject(((VelteraProjectSelectionWizardPage)getPreviousPage()).getParentProject());

		// The saved value is a base name without extension; the first combo item with equal text
		// is selected, so if names repeat, the earliest file found in the tree wins.
		String mainProg = getLastExportMainProgram();
		for (int i = 0; i < mainProgramCmb.getItemCount(); i++) {
			if (mainProgramCmb.getItem(i).equals(mainProg)) {
				mainProgram = (IFile)mainProgramCmb.getData("/" + i);
				mainProgramCmb.select(i);
				break;
			}
		}

		String execNam = getLastExportExecutableName();
		// An empty saved value leaves the control blank and the field null until the first
		// validation.
		if (execNam.length() > 0) {
			execNameTxt.setText(execNam);
			execName = execNam;
		}
		
		String jvmArg = getLastExportJvmArguments();
		if (jvmArg.length() > 0) {
			jvmArgsTxt.setText(jvmArg);
			jvmArgs = jvmArg;
		}
		
		String programArg = getLastExportProgramArguments();
		if (programArg.length() > 0) {
			programArgsTxt.setText(programArg);
			programArgs = programArg;
		}
		
		boolean expSources = getLastExportSources(); 
		exportSourcesBtn.setSelection(expSources);
		exportSources = expSources;
		
		String dest = getLastExportDestinationFolder();
		String arch = getLastExportArchiveFile();
		// These fields hold the raw saved strings, which may be "" rather than null, until
		// validateDestination runs.
		destFolder = dest;
		destArchive = arch;

		// The folder option wins if both were saved. With neither saved, the page falls back to an
		// empty folder option.
		if (dest.length() > 0) {
			destFolderBtn.setSelection(true);
			destFolderTxt.setEnabled(true);
			destFolderBrowseBtn.setEnabled(true);
			destArchiveBtn.setSelection(false);
			destArchiveTxt.setEnabled(false);
			destArchiveBrowseBtn.setEnabled(false);
			destFolderTxt.setText(destFolder);
		} else if (arch.length() > 0) {
			destFolderBtn.setSelection(false);
			destFolderTxt.setEnabled(false);
			destFolderBrowseBtn.setEnabled(false);
			destArchiveBtn.setSelection(true);
			destArchiveTxt.setEnabled(true);
			destArchiveBrowseBtn.setEnabled(true);
			destArchiveTxt.setText(destArchive);
		} else {
			destFolderBtn.setSelection(true);
			destFolderTxt.setEnabled(true);
			destFolderBrowseBtn.setEnabled(true);
			destArchiveBtn.setSelection(false);
			destArchiveTxt.setEnabled(false);
			destArchiveBrowseBtn.setEnabled(false);
		}
		
		//AddListeners
		destFolderTxt.addModifyListener(ml);
		destArchiveTxt.addModifyListener(ml);
		jvmArgsTxt.addModifyListener(ml);
		programArgsTxt.addModifyListener(ml);
		mainProgramCmb.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Detaching ml keeps the executable-name update from running validatePage a second
				// time. The name is then validated once, at the end.
				execNameTxt.removeModifyListener(ml);
				execNameTxt.setText(mainProgramCmb.getText());
				execNameTxt.addModifyListener(ml);
				validatePage();
			}
		});
		execNameTxt.addModifyListener(ml);
		
		// DirectoryDialog.open returns null on cancel, which leaves the text unchanged. Otherwise
		// setText fires ml, which validates the page.
		destFolderBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			DirectoryDialog fd = new DirectoryDialog(getShell());
			String filterPath = fd.open();
			if (filterPath != null) {
				destFolderTxt.setText(filterPath);
			}
		}));

		destArchiveBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			// In SWT.SAVE mode the dialog may name a file that does not exist yet.
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			String selectedFile = fd.open();
			if (selectedFile != null) {
				destArchiveTxt.setText(selectedFile);
			}
		}));

		exportSourcesBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> validatePage()));

		// Both radio buttons report a selection event when the choice changes, so enabling is
		// driven by each button's own state.
		destFolderBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			destFolderTxt.setEnabled(destFolderBtn.getSelection());
			destFolderBrowseBtn.setEnabled(destFolderBtn.getSelection());
			destArchiveTxt.setEnabled(!destFolderBtn.getSelection());
			destArchiveBrowseBtn.setEnabled(!destFolderBtn.getSelection());
			validatePage();
		}));
	
		destArchiveBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			destArchiveTxt.setEnabled(destArchiveBtn.getSelection());
			destArchiveBrowseBtn.setEnabled(destArchiveBtn.getSelection());
			destFolderTxt.setEnabled(!destArchiveBtn.getSelection());
			destFolderBrowseBtn.setEnabled(!destArchiveBtn.getSelection());
			validatePage();
		}));

		// The first validation also writes the restored values back to the preferences.
		this.validatePage();
	}

	/**
	 * Each pair below persists one choice under an "veltera.export." key. Keys that were never set
	 * read back as "", or as false for the boolean.
	 */
	void setLastExportDestinationFolder(String dest) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.lastfolder", dest);
	}
	
	String getLastExportDestinationFolder() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.lastfolder");
	}

	void setLastExportArchiveFile(String arc) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.lastarchivefile", arc);
	}
	
	String getLastExportArchiveFile() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.lastarchivefile");
	}
	
	void setLastExportJvmArguments(String jvm) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.lastjvmargs", jvm);
	}
	
	String getLastExportJvmArguments() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.lastjvmargs");
	}
	
	void setLastExportSources(boolean exportSources) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.source", exportSources);
	}
	
	boolean getLastExportSources() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getBoolean("veltera.export.source");
	}
	
	void setLastExportMainProgram(String prog) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		// Stored without extension, as produced by validateMainProgram.
		store.setValue("veltera.export.lastprogram", prog);
	}
	
	String getLastExportMainProgram() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.lastprogram");
	}
	
	void setLastExportExecutableName(String exec) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.execname", exec);
	}
	
	String getLastExportExecutableName() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.execname");
	}
	
	void setLastExportProgramArguments(String arg) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		store.setValue("veltera.export.lastprogargs", arg);
	}
	
	String getLastExportProgramArguments() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.lastprogargs");
	}

	/**
	 * Aggiorna la lista dei programmi nel combo box dei programmi
	 * 
	 * @param project
	 */
	void setSelectedProject(IProject project) {
		// A CoreException from reading the source folder leaves the combo empty, so
		// validateMainProgram keeps failing.
		selProject = project;
		if (selProject != null) {
			try {
				mainProgramCmb.removeAll();
				loadPrognameCombo(PluginUtilities.getSourceFolder(selProject));
			} catch (CoreException e) {
			}
		} else {
			mainProgramCmb.removeAll();
		}
	}
	
	/**
	 * @return the destFolder
	 */
	public String getDestinationFolder() {
		// Returns the value from the last validation; null after a failed check or before any
		// validation.
		return destFolder;
	}
	
	public String getArchiveFile() {
		return destArchive;
	}

	public IFile getMainProgram() {
		return mainProgram;
	}
	
	public String getExecutableName() {
		return execName;
	}

	public String getJVMArguments() {
		return jvmArgs;
	}
	
	public String getProgramArguments() {
		return programArgs;
	}
	
	public boolean getExportSources() {
		return exportSources;
	}
	
	/**
	 * Popola ricorsivamente il combo dei programmi con i file del container
	 * 
	 * @param cont
	 */
	private void loadPrognameCombo(IContainer cont) throws CoreException {
		// Walks the container depth-first in the order members() returns. Each file gets the next
		// combo index, and that index ties the item to its file.
		IResource[] resources = cont.members();
		for (int i = 0; i < resources.length; i++) {
			switch (resources[i].getType()) {
			case IResource.FILE: {
				String name = resources[i].getName();
				int dot = name.lastIndexOf('.');
				if (dot >= 0) {
					name = name.substring(0, dot);
				}
				mainProgramCmb.add(name);
				// Data is keyed by item index behind a '/', which no resource name contains, so
				// files with the same base name each keep their own mapping.
				mainProgramCmb.setData("/" + (mainProgramCmb.getItemCount() - 1), resources[i]);
				break;
			}
			// Both folders and nested projects are descended into, so every file below the source
			// folder becomes a candidate.
			case IResource.FOLDER:
			case IResource.PROJECT:
				loadPrognameCombo((IContainer)resources[i]);
				break;
			}
		}
	}

}
