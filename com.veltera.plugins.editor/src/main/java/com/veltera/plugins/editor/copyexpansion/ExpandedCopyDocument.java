/*
 * Document holding a source with its copied files expanded inline, plus two lists that trace the
 * text back to where it came from. lineDescriptors is indexed by document line and gives each
 * line's origin file, its line number in that file and its copy nesting level. copyDescriptors
 * lists each copied file with the lines it occupies. Lookups translate between document lines and
 * file lines. When a list is unset or an index is out of range, they fall back to the given line,
 * level 0 or null, so the document works before any descriptors are set.
 */
package com.veltera.plugins.editor.copyexpansion;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

public class ExpandedCopyDocument extends Document {
	
	/**
	 * Origin of one expanded line; isCopyLine is true exactly when fileName is non-null.
	 */
	public static class LineDesc {
		private int relativeLineNumber;
		private IFile file;
		private String fileName;
		private int fileLevel;
		private int fileIndex;
		
		public LineDesc(int relativeLineNumber,IFile file,String fileName,int fileLevel,int fileIndex) {
			super();
			this.relativeLineNumber = relativeLineNumber;
			this.file = file;
			this.fileName = fileName;
			this.fileLevel = fileLevel;
			this.fileIndex = fileIndex;
		}

		public IFile getFile() {
			return file;
		}

		public String getFileName() {
			return fileName;
		}

		public int getFileLevel() {
			return fileLevel;
		}

		public int getFileIndex() {
			return fileIndex;
		}

		public int getRelativeLineNumber() {
			return relativeLineNumber;
		}	
		
		public boolean isCopyLine() {
			return fileName != null;
		}
	}
	
	/**
	 * One copied file in the expanded text; the start line is fixed at construction, while the end
	 * line and the copy statement line stay 0 until set.
	 */
	public static class CopyDesc {
		private IFile copyFile;
		private String copyFileName;
		private int copyStatementLine;
		private int startLine;
		private int endLine;
		
		public CopyDesc(IFile copyFile, String copyFileName, int startLine) {
			super();
			this.copyFile = copyFile;
			this.copyFileName = copyFileName;
			this.startLine = startLine;
		}
		
		public int getEndLine() {
			return endLine;
		}
		
		public void setEndLine(int endLine) {
			this.endLine = endLine;
		}

		public int getCopyStatementLine() {
			return copyStatementLine;
		}

		public void setCopyStatementLine(int copyStatementLine) {
			this.copyStatementLine = copyStatementLine;
		}

		public IFile getCopyFile() {
			return copyFile;
		}

		public String getCopyFileName() {
			return copyFileName;
		}

		public int getStartLine() {
			return startLine;
		}
	}

	/**
	 * Position in this list equals the document line number, which every index-based lookup below
	 * relies on.
	 */
	private List<LineDesc> lineDescriptors;
	private List<CopyDesc> copyDescriptors;
	private VelteraExpandedCopyEditor editor;

	/**
	 * Get line indexes descriptors in the stream.
	 */
	public List<LineDesc> getLineDescriptors() {
		return lineDescriptors;
	}

	public void setLineDescriptors(List<LineDesc> lineDescriptors) {
		this.lineDescriptors = lineDescriptors;
	}

	public List<CopyDesc> getCopyDescriptors() {
		return copyDescriptors;
	}

	public void setCopyDescriptors(List<CopyDesc> copyDescriptors) {
		this.copyDescriptors = copyDescriptors;
	}
	
	public void documentChanged(DocumentEvent event, IFile partialFile) {
		
	}
	
	public int getCopyFileLevelOfOffset(int offset) throws BadLocationException {
		int line = getLineOfOffset(offset);
		return getCopyFileLevelOfLine(line);
	}
	
	/**
	 * Unset descriptors or an out-of-range line, such as -1 or a line equal to the list size, give
	 * level 0.
	 */
	public int getCopyFileLevelOfLine(int line) {
		if (lineDescriptors != null) {
			if(line>=0 && line<lineDescriptors.size())
				return lineDescriptors.get(line).getFileLevel();
		}
		return 0;
	}
	
	/**
	 * Throws BadLocationException when the resolved line is not in the document, for example when
	 * the fallback line is past its end.
	 */
	public Position getDocumentPosition(int relativeLineNumber,IFile file) throws BadLocationException {
		int documentLine = getDocumentLine(relativeLineNumber,file);
		IRegion region = getLineInformation(documentLine);
		return new Position(region.getOffset(), region.getLength());
	}
	
	public int getDocumentLine(int relativeLineNumber,IFile file) {
		if (lineDescriptors != null) {
			int i = 0;
			for (LineDesc line:lineDescriptors) {
				if (line.relativeLineNumber == relativeLineNumber && file.getLocation().toString().equals(line.file.getLocation().toString())) {
					return i;
				}
				i++;
			}
		}
		return relativeLineNumber;
	}
	
	/**
	 * Same search, matching the file's simple name instead of its location, so two copied files
	 * with the same name in different folders resolve to the first one found.
	 */
	public int getDocumentLine(int fileLine,String relativeFileName) {
		if (lineDescriptors != null) {
			int i = 0;
			for (LineDesc line:lineDescriptors) {
				if (line.relativeLineNumber == fileLine && relativeFileName.equals(line.file.getName())) {
					return i;
				}
				i++;
			}
		}
		return fileLine;
	}
	
	/**
	 * The inverse of getDocumentLine: out of range or unset descriptors return the document line
	 * unchanged.
	 */
	public int getFileRelativeLine(int documentLine) {
		if (lineDescriptors != null) {
			if (documentLine>=0 && documentLine<lineDescriptors.size())
				return lineDescriptors.get(documentLine).getRelativeLineNumber();
		}
		return documentLine;
	}
	
	public String getCopyFileName(int documentLine) {
		if (lineDescriptors != null) {
			if(documentLine>=0 && documentLine<lineDescriptors.size())
				return lineDescriptors.get(documentLine).getFileName();
		}
		return null;
	}
	
	public IFile getCopyFile(int documentLine) {
		if (lineDescriptors != null) {
			if(documentLine>=0 && documentLine<lineDescriptors.size())
				return lineDescriptors.get(documentLine).getFile();
		}
		return null;
	}
	
	/**
	 * A new array is built on each call in descriptor order, so a file copied twice appears twice;
	 * unset descriptors give an empty array.
	 */
	public IFile[] getCopyFiles() {
		if (copyDescriptors != null) {
			IFile[] files = new IFile[copyDescriptors.size()];
			for(int i=0;i<copyDescriptors.size();i++) {
				files[i] = copyDescriptors.get(i).copyFile;
			}
			return files;
		}
		return new IFile[0];
	}

	public VelteraExpandedCopyEditor getEditor() {
		return editor;
	}

	public void setEditor(VelteraExpandedCopyEditor editor) {
		this.editor = editor;
	}
}
