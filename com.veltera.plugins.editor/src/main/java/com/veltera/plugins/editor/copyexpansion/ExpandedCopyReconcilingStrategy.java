/*
 * Feeds the reconciler from an expanded-copy listing: getReader passes it the listing text with
 * each copy statement line emptied, and the folding pass adds one region per inlined copybook.
 * Both follow the CopyDesc conventions, where the copy statement line is 1-based and the start and
 * end lines are 0-based.
 */
package com.veltera.plugins.editor.copyexpansion;

import com.veltera.plugins.editor.VelteraReconcilingStrategy;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyDocument.CopyDesc;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

public class ExpandedCopyReconcilingStrategy extends VelteraReconcilingStrategy {
	
	public ExpandedCopyReconcilingStrategy() {
		super();
	}
	
	public boolean canReconcile(boolean useTimeLimit) {
		return true;
	}
	
	protected Reader getReader(IDocument part) {
		ExpandedCopyDocument document = (ExpandedCopyDocument)part;
		StringBuilder str = new StringBuilder(document.get());
		List<CopyDesc> copyDescriptors = document.getCopyDescriptors();
		// Only line contents are removed, never the line breaks, so line numbers in the reader
		// still match the listing. deleted shifts each original offset into the shrinking buffer
		// and needs descriptors in ascending order: after 20 characters are removed, a line at
		// offset 121 is cut at 101.
		int deleted = 0;
		for (CopyDesc copyDesc : copyDescriptors) {
			int startLine = copyDesc.getCopyStatementLine() - 1;
			int endLine = copyDesc.getStartLine() - 1;
			// Lines from the copy statement through the one just before the inlined text are
			// emptied; a statement placed after that line empties only that line.
			if (startLine > endLine) {
				startLine = endLine;
			}
			for (int line = startLine; line <= endLine; line++) {
				try {
					IRegion info = document.getLineInformation(line);
					str.delete(info.getOffset() - deleted, info.getOffset() - deleted + info.getLength());
					deleted += info.getLength();
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		}
		return new StringReader(str.toString());
	}
	
	protected IFile getFile() {
		return null;
	}
	
	protected void addCopyBookFoldingAnnotations(List<Position> newPositions) {
		super.addCopyBookFoldingAnnotations(newPositions);
		IRegion startLine = null, endLine = null;
		ExpandedCopyDocument expandedDocument = (ExpandedCopyDocument)document;
		List<CopyDesc> copyDescriptors = expandedDocument.getCopyDescriptors();
		for (CopyDesc copyDesc : copyDescriptors) {
			try {
				startLine = document.getLineInformation(copyDesc.getCopyStatementLine() - 1);
				endLine = document.getLineInformation(copyDesc.getEndLine() + 1);
				// Region from the start of the copy statement line to the start of the line after
				// the copybook; a copybook ending on the document's last line fails the lookup and
				// gets no region.
				Position position = new Position(startLine.getOffset(), endLine.getOffset() - startLine.getOffset());
				boolean inserted = false;
				int n = newPositions.size();
				// Inserted before the first existing position with a larger offset, which keeps
				// the list ordered by offset.
				for (int i = 0; i < n; i++) {
					Position pos = newPositions.get(i);
					if (pos.getOffset() > position.getOffset()) {
						newPositions.add(i, position);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					newPositions.add(position);
				}
			} catch (BadLocationException e) {}
		}
	}
}
