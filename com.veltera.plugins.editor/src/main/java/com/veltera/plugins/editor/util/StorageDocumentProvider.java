/*
 * Document provider that writes the editor's text straight to disk for inputs that carry a
 * java.io.File. Only the file and local-file editor inputs are saveable; any other element is
 * reported read-only, and saving it writes nothing.
 */
package com.veltera.plugins.editor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;

public class StorageDocumentProvider extends org.eclipse.ui.editors.text.StorageDocumentProvider {
	
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
		File file = null;
		if (element instanceof IOFileStorageEditorInput)			
			file = ((IOFileStorageEditorInput) element).getFile();
		else if (element instanceof LocalFileStorageEditorInput)			
			file = ((LocalFileStorageEditorInput) element).getFile();
		// Inputs with no file are skipped silently, matching isReadOnly, which reports them as not
		// editable.
		if (file != null) { 	
			PrintWriter pw = null;
			try {
				// Opening the stream truncates the file, and PrintWriter encodes the text with the
				// platform default charset.
				pw = new PrintWriter(new FileOutputStream(file));
				pw.print(document.get());
				
			} catch (FileNotFoundException e) {
				// A missing or unwritable file is wrapped in an error status so the editor can
				// report that the save failed.
				throw new CoreException(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, org.eclipse.ui.editors.text.EditorsUI.PLUGIN_ID, org.eclipse.core.runtime.IStatus.OK, e.getMessage(), e));
			} finally {
				// Closing in finally flushes the written text and frees the file handle even if
				// printing throws.
				if (pw != null)
					pw.close();
			}
		}
	}
	public boolean isReadOnly(Object element) {
		return !(element instanceof IOFileStorageEditorInput) && 
			   !(element instanceof LocalFileStorageEditorInput);
	}
	public boolean isModifiable(Object element) {
		return !isReadOnly(element);
	}
}
