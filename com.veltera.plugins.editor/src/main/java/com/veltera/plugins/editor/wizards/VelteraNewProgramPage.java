/*
 * Wizard page that creates a COBOL source file and, unless the superclass made it a link, writes a
 * skeleton program into it and makes the Veltera editor its default. createNewFile completes the
 * extension, delegates creation to the superclass, builds the divisions and sections line by line
 * through a CobolFormatter and writes the text in a single call. validatePage accepts only a
 * container inside a source folder.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.CobolFormatter;
import com.veltera.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.ide.IDE;

/*
 * Create a new file inside the current project.
 * 
 */
public class VelteraNewProgramPage extends VelteraNewFilePage {
	/**
	 * Appended after every generated line except the last.
	 */
	private final String eol = PluginUtilities.getLineDelimiter();
	/**
	 * Read once at construction, so a preference change while the wizard is open has no effect;
	 * the format flag, by contrast, is read on each createNewFile call.
	 */
	private int generationMode;

	public VelteraNewProgramPage(IStructuredSelection selection) {
		super(IsresourceBundle.getString("new_program_title"),//$NON-NLS-1$
				IsresourceBundle.getString("new_program_desc"), //$NON-NLS-1$
				selection);
		generationMode = VelteraEditorPlugin
				.getIntFromStore("veltera.cobolgen.mode"); //$NON-NLS-1$
	}

	/**
	 * Creates a new file resource in the selected container with the selected
	 * name. Creates any missing resource containers along the path; does not
	 * create missing resources.
	 */
	public IFile createNewFile() {
		// Formatting is on only when the stored format value is exactly 1.
		CobolFormatter formatter = new CobolFormatter(
				VelteraEditorPlugin
						.getIntFromStore("veltera.cobolgen.format") == 1, //$NON-NLS-1$
				generationMode, PluginUtilities.getLineDelimiter());
		String partialPath = getFileName();

		// separate the path from the extension
		String ext = null;
		int dot;
		// Same rule as the example page: a dot counts only when something follows it.
		if ((dot = partialPath.lastIndexOf('.')) >= 0
				&& dot < partialPath.length() - 1) {
			ext = partialPath.substring(dot + 1);
		}

		if (ext == null) {
			ext = "cbl"; //$NON-NLS-1$
			if (dot >= 0) {
				// A trailing dot is reused: "payroll." becomes "payroll.cbl".
				setFileName(partialPath + ext);
			} else {
				setFileName(partialPath + '.' + ext);
			}
		}

		IFile file = super.createNewFile();

		// If linkedFile then do nothing else generate the file
		if (file != null && !file.isLinked()) {
			// Uses the name as typed, before any extension was added, cut at that dot:
			// "payroll.cbl" and "payroll." both give "PAYROLL", and "payroll" (dot -1) gives
			// "PAYROLL" too.
			String programName = partialPath.toUpperCase();
			if (dot >= 0) {
				programName = programName.substring(0, dot);
			}
			StringBuilder sbuf = new StringBuilder();
			sbuf.append(formatter
					.formatLine("IDENTIFICATION DIVISION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("PROGRAM-ID. " + programName //$NON-NLS-1$
					+ "." //$NON-NLS-1$
					) + eol);
			// The author is the JVM's user.name property, left empty when the property is unset.
			sbuf.append(formatter.formatLine("AUTHOR. " //$NON-NLS-1$
					+ System.getProperty("user.name", "") + ".") //$NON-NLS-1$ //$NON-NLS-2$
					+ eol);
			sbuf.append(formatter
					.formatLine("ENVIRONMENT DIVISION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("CONFIGURATION SECTION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("INPUT-OUTPUT SECTION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("DATA DIVISION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("FILE SECTION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter.formatLine("WORKING-STORAGE SECTION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter
					.formatLine("LINKAGE SECTION.") //$NON-NLS-1$
					+ eol);
			sbuf.append(formatter
					.formatLine("PROCEDURE DIVISION.") //$NON-NLS-1$
					+ eol);
			// Last line, so no delimiter is appended.
			sbuf.append(formatter.formatLine("MAIN.") //$NON-NLS-1$
			);

			// The whole skeleton is written in one call over the file the superclass just created.
			PluginUtilities.modifyFile(file, sbuf.toString(), true);
			IEditorDescriptor ed = IDE.getDefaultEditor(file);
			// The default editor is only reassigned when it is missing or differs.
			if (ed == null || !ed.getId().equals(VelteraEditor.ID)) {
				IDE.setDefaultEditor(file, VelteraEditor.ID);
			}
		}

		return file;
	}

	/**
	 * @see org.eclipse.ui.dialogs.WizardNewFileCreationPage#validatePage()
	 */
	protected boolean validatePage() {
		boolean valid = super.validatePage();
		if (!valid) {
			return valid;
		}
		IPath containerPath = getContainerFullPath();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// If the path does not resolve to a container, the page is rejected with the source-folder
		// message.
		IResource r = workspace.getRoot().findMember(containerPath);
		if (r instanceof IContainer
				&& PluginUtilities.isInSourceFolder((IContainer) r)) {
			setErrorMessage(null);
		} else {
			setErrorMessage(IsresourceBundle
					.getString("file_not_in_src_fld_msg"));//$NON-NLS-1$
			valid = false;
		}
		return valid;
	}
}
