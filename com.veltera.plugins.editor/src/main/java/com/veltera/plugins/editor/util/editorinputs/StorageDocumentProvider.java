/*
 * Extends the platform storage document provider so that inputs backed by a local file,
 * IOFileStorageEditorInput and LocalFileStorageEditorInput, are editable and saved straight to
 * that file. Every other input is reported as read-only and not modifiable.
 */
package com.veltera.plugins.editor.util.editorinputs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * The veltera document provider.
 */
public class StorageDocumentProvider extends org.eclipse.ui.editors.text.StorageDocumentProvider {

	protected void doSaveDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException {
		// For any other element type, file stays null and saving does nothing.
		File file = null;
		if(element instanceof IOFileStorageEditorInput)
			file = ((IOFileStorageEditorInput)element).getFile();
		else if(element instanceof LocalFileStorageEditorInput)
			file = ((LocalFileStorageEditorInput)element).getFile();
		if(file != null) {
			PrintWriter pw = null;
			try {
				// FileOutputStream truncates the existing file, and PrintWriter encodes the whole
				// document text with the platform default charset.
				pw = new PrintWriter( new FileOutputStream(file) );
				pw.print(document.get());
			} catch (FileNotFoundException e) {
				throw new CoreException(new Status(IStatus.ERROR, EditorsUI.PLUGIN_ID, e.getMessage(), e));
			} finally {
				// Closing also flushes the writer. PrintWriter does not throw on write errors, so
				// only a failure to open the file reaches the caller as a CoreException.
				if(pw != null)
					pw.close();
			}
		}
	}

	public boolean isReadOnly(Object element) {
		return ! (
				element instanceof IOFileStorageEditorInput
				||
				element instanceof LocalFileStorageEditorInput
		);
	}

	public boolean isModifiable(Object element) {
		return ! isReadOnly(element);
	}

}
