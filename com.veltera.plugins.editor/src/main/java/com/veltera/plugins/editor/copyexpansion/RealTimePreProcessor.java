/*
 * Extends the compiler preprocessor so that COPY expansion in the editor reads a copybook from its
 * unsaved editor when one exists, and from disk otherwise. Nested copies are processed by further
 * instances of this class. Every COPY statement token whose expansion returns 0 is collected in
 * one list on the root of the parent chain, and getCopyStatementTokens returns that list.
 */
package com.veltera.plugins.editor.copyexpansion;

import com.veltera.compiler.Errors;
import com.veltera.compiler.OptionList;
import com.veltera.compiler.PreProcessor;
import com.veltera.compiler.ReplaceList;
import com.veltera.compiler.Token;
import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class RealTimePreProcessor extends PreProcessor {
	
	/**
	 * Only the root instance's list is filled, because both readCopy and getCopyStatementTokens
	 * reach it through getRoot.
	 */
	private List<Token> copyStatementTokens = new ArrayList<>();

	private RealTimePreProcessor(PreProcessor sup, File fil, Writer writer,
                                 int maxnest, ReplaceList replist, Errors err,
                                 OptionList rules, char comIndica) {
		super(sup, fil, writer, maxnest, replist, err, rules, comIndica);
	}
	
	public RealTimePreProcessor(String filename, FileFinder fileFinder) {
		super(filename, null, new OptionList(new String[0]), new Errors(), fileFinder);
	}
	
	/**
	 * Returning this class for nested copies keeps the open override and token recording active
	 * inside copybooks, and keeps the cast in getRoot valid for chains built this way.
	 */
	protected PreProcessor createCopyPreProcessor(PreProcessor sup, File fil, Writer writer,
            int maxnest, ReplaceList replist, Errors err,
            OptionList rules, char comIndica) {
		return new RealTimePreProcessor(sup, fil, writer, 
				maxnest, replist, err, rules, comIndica);
	}
	
	// prefer the content of an unsaved editor over the file on disk
	protected boolean open(String fn) {
		LineNumberReader lr = getReader(fn);
		if (lr != null) {
			src = lr;
			return true;
		} else {
			return super.open(fn);
		}
	}
	
	public RealTimePreProcessor getRoot() {
		PreProcessor root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return (RealTimePreProcessor) root;
	}
	
	public List<Token> getCopyStatementTokens() {
		return getRoot().copyStatementTokens;
	}
	
	protected int readCopy(Token topt, String fname, boolean inc,
			ReplaceList replist) {
		// The COPY token is recorded only when the super call returns 0; any other code leaves the
		// list unchanged.
		int rc = super.readCopy(topt, fname, inc, replist);
		if (rc == 0) {
			getRoot().copyStatementTokens.add(topt);
		}
		return rc;
	}
	
	/**
	 * Returns null, so open falls back to disk, when the path maps to no workspace file or no
	 * dirty text editor or document is found. Otherwise it returns a reader over the editor's
	 * current text.
	 */
	LineNumberReader getReader(String fullFileName) {
		IFile file = PluginUtilities.getFileForLocation(fullFileName);
		IDocument document = null;
		if (file != null) {
			AbstractTextEditor editor = PluginUtilities.findDirtyTextEditorForInput(file);
			if (editor != null) {
				document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			}
		}
		if (document != null) {
			return new LineNumberReader(new StringReader(document.get()));
		} else {
			return null;
		}
	}
	
}
