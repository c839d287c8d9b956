/*
 * Builds an editor document that shows a source file with every copybook it includes inlined, by
 * running the project's compiler preprocessor over it, and keeps that listing current while the
 * included files are edited in other editors. createElementInfo and each element's background job
 * both call getExpandedContents, whose recursive loadLines pass records a LineDesc per listing
 * line, a CopyDesc per inlined copybook, and the set of files that fed the listing. A document
 * listener is attached to each open text editor whose file is in that set. Its change events
 * adjust the saved caret and reschedule the job, which re-expands the file and swaps the contents
 * on the UI thread. A part listener attaches and detaches those listeners as editors open and
 * close, and saving writes nothing.
 */
package com.veltera.plugins.editor.copyexpansion;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IPreProcessorReaderProvider;
import com.veltera.interfaces.compiler.IRealTimePreProcessor;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyDocument.CopyDesc;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyDocument.LineDesc;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectFileFinder;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * One shared instance is created statically, and elementInfos holds every connected element so
 * that part events can reach each listing.
 */
public class ExpandedCopyDocumentProvider extends AbstractDocumentProvider implements IWindowListener, IPartListener {
	
	private static final ExpandedCopyDocumentProvider instance;
	
	/**
	 * Per-element state: the listing's file set, one listener per open included file, and the
	 * caret position carried across refreshes.
	 */
	private class ExpandedCopyElementInfo extends ElementInfo {
		
		/**
		 * Top visible line minus the caret's line, both taken at the last edit, so a refreshed
		 * listing scrolls to the same place relative to the caret; the job only runs after
		 * documentChanged has set it.
		 */
		private int relTopIndex = -1;
		private int caretOffset = -1;
		
		/**
		 * Number of "\n" characters in the text an edit is about to replace, counted before the
		 * change because that text is gone afterwards.
		 */
		private int newLineRemoved;
		
		/**
		 * Files whose lines appear in the listing, ordered by location; an editor's document is
		 * listened to only when its file is in this set.
		 */
		private TreeSet<IFile> listingFiles;
		/**
		 * Holds at most one listener per included file, keyed by location, so a rescan or reopen
		 * never attaches a second one.
		 */
		private TreeMap<IFile, IDocumentListener> documentListeners = new TreeMap<>(new FileComparator());
		
		/**
		 * System job, hidden from the progress UI, that re-expands the file and replaces the
		 * listing; each edit cancels it and reschedules it 50 ms later, so a burst of keystrokes
		 * normally yields one refresh.
		 */
		private Job listingJob = new Job("Listing Job") {
			{ setSystem(true); }
			protected IStatus run(IProgressMonitor monitor) {
				IFile copybookFile = ((FileEditorInput)fElement).getFile();
				ArrayList<LineDesc> lineDescs = new ArrayList<>();
				ArrayList<CopyDesc> copyDescs = new ArrayList<>();
				TreeSet<IFile> listingFiles = new TreeSet<>(new FileComparator());
				try {
					// Expansion runs off the UI thread into fresh collections, and listing and
					// listener state change only after it succeeds; a CoreException leaves the old
					// listing in place and ends the job as cancelled.
					String contents = getExpandedContents(copybookFile, lineDescs, copyDescs, listingFiles);
					// Old listeners are detached and the map cleared before the new file set is
					// installed, so addDocumentListeners attaches to kept files as well as newly
					// added ones.
					removeDocumentListeners();
					setDocumentContents(contents, lineDescs, copyDescs, caretOffset);
					ExpandedCopyElementInfo.this.listingFiles = listingFiles;
					addDocumentListeners();
					return Status.OK_STATUS;
				} catch (CoreException ex) {
					return Status.CANCEL_STATUS;
				}
			}
		};
		
		public ExpandedCopyElementInfo(IDocument document, IAnnotationModel model) {
			super(document, model);
		}

		/**
		 * Runs on the UI thread and blocks the job until done; redraw is suspended so that the
		 * replacement and caret restore paint once.
		 */
		private void setDocumentContents(final String contents, final List<LineDesc> lineDescs, final List<CopyDesc> copyDescs, 
				final int caretOffset) {
			Display.getDefault().syncExec(() -> {
				ExpandedCopyDocument document = (ExpandedCopyDocument)fDocument;
				StyledText textWidget = document.getEditor().getViewer().getTextWidget();
				textWidget.setRedraw(false);
				ExpandedCopyDocumentProvider.this.setDocumentContents(document, contents, lineDescs, copyDescs, ExpandedCopyElementInfo.this);
				try {
					// Restores the caret and puts the top line relTopIndex lines from the caret's
					// line; any failure, such as an offset past the new end, is ignored.
					textWidget.setCaretOffset(caretOffset);
					textWidget.setTopIndex(document.getLineOfOffset(caretOffset) + relTopIndex);
				} catch (Exception ex) {}
				textWidget.setRedraw(true);
			});
		}
		
		public void documentAboutToBeChanged(DocumentEvent event) {
			// Reset on every event so that a pure insertion reports zero removed newlines;
			// replacing "a\nb\nc", for example, counts 2.
			newLineRemoved = 0;
			if (event.fLength > 0) {
				try {
					String removed = event.getDocument().get(event.fOffset, event.fLength);
					String newline = "\n";
					int index = removed.indexOf(newline);
					while (index >= 0) {
						removed = removed.substring(index + newline.length());
						newLineRemoved++;
						index = removed.indexOf(newline);
					}
				} catch (BadLocationException e) {}
			}
		}
		
		public void documentChanged(DocumentEvent event, IFile file) {
			// Cancelling first keeps a pending refresh from using the old caret; caret and scroll
			// are read here, before the listing is rebuilt.
			listingJob.cancel();
			ExpandedCopyDocument document = (ExpandedCopyDocument)fDocument;
			StyledText textWidget = document.getEditor().getViewer().getTextWidget();
			caretOffset = textWidget.getCaretOffset();
			int topIndex = textWidget.getTopIndex();
			try {
				relTopIndex = topIndex - document.getLineOfOffset(caretOffset);
				int lineInBaseDoc = event.getDocument().getLineOfOffset(event.fOffset);
				IRegion lineInfo = event.getDocument().getLineInformation(lineInBaseDoc);
				// Maps the edited line of the included file to its listing line, so the edit's
				// listing offset is that line's start plus the edit's column within the base line.
				int lineInListing = document.getDocumentLine(lineInBaseDoc, file);
				// Only an edit before the caret moves it: by the change in length, plus one per
				// inserted newline, minus the newlines counted beforehand. Example: caret 100,
				// inserting "ab\n" earlier with nothing removed gives 100 + 3 + 1 = 104.
				if (textWidget.getOffsetAtLine(lineInListing) + event.fOffset - 
						lineInfo.getOffset() < caretOffset) {
					caretOffset += event.fText.length() - event.fLength;
					String newline = "\n";
					String inserted = event.fText;
					int index = inserted.indexOf(newline);
					while (index >= 0) {
						inserted = inserted.substring(index + newline.length());
						caretOffset++;
						index = inserted.indexOf(newline);
					}
					caretOffset -= newLineRemoved;
				}
			} catch (BadLocationException e) {}
			listingJob.schedule(50l);
		}

		/**
		 * Synchronous on the UI thread, so no listener stays attached for the old file set when
		 * the job moves on.
		 */
		private void removeDocumentListeners() {
			Display.getDefault().syncExec(() -> {
				for (IDocumentListener listener : documentListeners.values()) {
					((ExpandedCopyDocumentListener)listener).removeFromDocument();
				}
				documentListeners.clear();
			});
		}

		private void addDocumentListeners() {
			// Asynchronous, so the job does not wait for it; getEditor(false) does not restore
			// editors and can return null, which addDocumentListener rejects through its type
			// checks.
			Display.getDefault().asyncExec(() -> {
				IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
				for (IWorkbenchWindow window : workbenchWindows) {
					IWorkbenchPage[] pages = window.getPages();
					for (IWorkbenchPage page : pages) {
						IEditorReference[] references = page.getEditorReferences();
						for (IEditorReference reference : references) {
							IEditorPart editor = reference.getEditor(false);
							addDocumentListener(editor, this);
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Orders files by their location string, so the sets and maps treat two handles with the same
	 * location as one file.
	 */
	private static class FileComparator implements Comparator<IFile> {
		public int compare(IFile o1, IFile o2) {
			return o1.getLocation().toString().compareTo(
						o2.getLocation().toString());
		}
	}

	/**
	 * Forwards one included file's document events to its element info and tags the changes with
	 * that file.
	 */
	private class ExpandedCopyDocumentListener implements IDocumentListener {
		
		IFile file;
		IDocument document;
		ExpandedCopyElementInfo elemInfo;
		
		ExpandedCopyDocumentListener(IFile file, IDocument document, ExpandedCopyElementInfo elemInfo) {
			this.file = file;
			this.document = document;
			this.elemInfo = elemInfo;
		}
		
		public void documentAboutToBeChanged(DocumentEvent event) {
			elemInfo.documentAboutToBeChanged(event);
		}

		void removeFromDocument() {
			document.removeDocumentListener(this);
		}
		
		public void documentChanged(DocumentEvent event) {
			elemInfo.documentChanged(event, file);
		}
	}

	static {
		// The single shared provider returned by getInstance.
		instance = new ExpandedCopyDocumentProvider();
	}
	
	/**
	 * Every element info currently connected; partOpened and partClosed walk it, and
	 * disposeElementInfo removes from it.
	 */
	private List<ExpandedCopyElementInfo> elementInfos = new ArrayList<>();
	
	public ExpandedCopyDocumentProvider() {
		// Deferred to the UI thread; this registers only with the window active at that moment,
		// and windowOpened covers windows opened later.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().
				getActiveWorkbenchWindow().getPartService().addPartListener(this));
	}
	
	public static ExpandedCopyDocumentProvider getInstance() {
		return instance;
	}
	
	protected IDocument createDocument(Object element) throws CoreException {
		return new ExpandedCopyDocument();
	}
	
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		if (element instanceof IFileEditorInput) {
			IFileEditorInput input= (IFileEditorInput) element;
			// File inputs get the copybook-aware model that setDocumentContents casts to; other
			// inputs get a plain one.
			return new ExpandedCopyAnnotationModel(input.getFile());
		}
		return new AnnotationModel();
	}

	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document,
			boolean overwrite) throws CoreException {
		// Saving writes nothing back because the listing is rebuilt from its source files; the
		// monitor is only marked done.
		if (monitor != null) {
			monitor.done();
		}
	}

	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}

	protected ElementInfo createElementInfo(Object element) throws CoreException {
		// Only file inputs can be expanded; any other input fails the connect with a
		// CoreException.
		if (!(element instanceof IFileEditorInput)) {
			throw new CoreException(new Status(
					IStatus.ERROR, "com.veltera.plugins.editor.VelteraEditor", "Invalid input"));
		}
		IFile file = ((IFileEditorInput)element).getFile();
		
		ExpandedCopyDocument document = (ExpandedCopyDocument) createDocument(element);
		IAnnotationModel model = createAnnotationModel(element);
		
		ArrayList<LineDesc> lineDescs = new ArrayList<>();
		ArrayList<CopyDesc> copyDescs = new ArrayList<>();
		TreeSet<IFile> listingFiles = new TreeSet<>(new FileComparator());
		// The first expansion runs synchronously on the calling thread.
		String contents = getExpandedContents(file, lineDescs, copyDescs, listingFiles);
		
		ExpandedCopyElementInfo result = new ExpandedCopyElementInfo(document, model);
		setDocumentContents(document, contents, lineDescs, copyDescs, result);
		// listingFiles must be set before addDocumentListeners, because its asynchronous pass
		// filters editors by this set.
		result.listingFiles = listingFiles;
		elementInfos.add(result);
		result.addDocumentListeners();
		return result;
	}
	
	/**
	 * Runs the preprocessor over the file, returns the expanded text, and fills the three
	 * collections passed in; loadLines only appends, so listing indexes assume those collections
	 * start empty.
	 */
	public static String getExpandedContents(IFile file, List<LineDesc> lineDescs, List<CopyDesc> copyDescs, 
			Set<IFile> listingFiles) throws CoreException {
		ICompiler compiler = Factory.getCompiler(file.getProject());
		String inputFileName = file.getLocation().toString();
		String currentSettingModeName;
		String searchDirectories;
		String allowedExtensions;
		// The search path ("-sp=") and allowed extensions ("-ce=") come from the file's own
		// setting mode, each falling back to the project's property under that mode. Without a
		// file mode, both come from the project's current mode.
		if ((currentSettingModeName=PluginUtilities.getCurrentSettingMode(file))!=null) {
			searchDirectories =	PluginUtilities.getPersistentProperty(
					file, currentSettingModeName, "-sp=", true);
			if (searchDirectories==null) {
				searchDirectories = PluginUtilities.getPersistentProperty(
						file.getProject(), currentSettingModeName, "-sp=", true);
			}
			allowedExtensions =	PluginUtilities.getPersistentProperty(
					file, currentSettingModeName, "-ce=", true);
			if (allowedExtensions==null) {
				allowedExtensions = PluginUtilities.getPersistentProperty(
						file.getProject(), currentSettingModeName, "-ce=", true);
			}
		} else {
			searchDirectories =	PluginUtilities.getPersistentProperty(
					file.getProject(), PluginUtilities.getCurrentSettingMode(
					file.getProject()), "-sp=", true);
			allowedExtensions =	PluginUtilities.getPersistentProperty(
					file.getProject(), PluginUtilities.getCurrentSettingMode(
					file.getProject()), "-ce=", true);
		}
		ProjectFileFinder projectFileFinder = new ProjectFileFinder(
				file.getProject(), searchDirectories, allowedExtensions);
		
		// reads from an open, unsaved editor when there is one; null falls back to the file on disk
		IPreProcessorReaderProvider readerProvider = filename -> {
			IFile copyFile = PluginUtilities.getFileForLocation(filename);
			IDocument document = null;
			if (copyFile != null) {
				AbstractTextEditor editor = PluginUtilities.findDirtyTextEditorForInput(copyFile);
				if (editor != null) {
					document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				}
			}
			if (document != null) {
				return new LineNumberReader(new StringReader(document.get()));
			}
			return null;
		};
		
		IRealTimePreProcessor preProcessor = compiler.newRealTimePreProcessor(inputFileName, 
    			projectFileFinder, readerProvider);
		
		StringWriter writer = new StringWriter();
    	PrintStream systemErr = System.err;
    	PrintStream systemOut = System.out;
		Hashtable<String, Object> pragmas = null;
		try {
			// silence the preprocessor's console output while it runs
			PrintStream dummyOut = new PrintStream(PluginUtilities.dummyOutputStream);
			System.setOut(dummyOut);
			System.setErr(dummyOut);
			// getLine is called until it returns a negative value, which drives the whole file
			// through the preprocessor before loadLines reads its tree of children.
			preProcessor.start(readerProvider.getReader(inputFileName), writer, true, pragmas);
			int line;
			do {
				line = preProcessor.getLine(null);
			} while (line >=0 );
			// The top level is nesting level 0 and belongs to the input file.
			loadLines(preProcessor, lineDescs, copyDescs, listingFiles, 0, file, inputFileName);
		} finally {
			// Restored in finally so that an exception from the preprocessor cannot leave the
			// console redirected.
			System.setOut(systemOut);
			System.setErr(systemErr);
		}
		String contents = writer.toString();
		// One trailing line break, CRLF or LF, is dropped so the document does not end in an extra
		// empty line.
		if (contents.endsWith("\r\n")) {
			contents = contents.substring(0, contents.length() - 2);
		} else if (contents.endsWith("\n")) {
			contents = contents.substring(0, contents.length() - 1);
		}
		return contents;
	}

	/**
	 * Appends a LineDesc per output line in pre-order: this preprocessor's lines up to each
	 * child's copy line, then that child's lines recursively, then the rest. Each LineDesc gets
	 * the 1-based source line, file, nesting level and the number of children taken so far.
	 */
	private static void loadLines(IRealTimePreProcessor preProcessor, List<LineDesc> lineDescs, List<CopyDesc> copyDescs, 
			Set<IFile> listingFiles, int level, IFile file, String inputFileName) {
		
		if (file != null) {
			listingFiles.add(file);
		}
		
		Vector<IRealTimePreProcessor> children = preProcessor.getChildren();
		
		int i = 0, l = 1;
		IRealTimePreProcessor child;
		// width is the last parent line to emit before the next child: that child's copy line, or
		// the full line count when no child remains.
		int width = preProcessor.getLineCount();
		if (i < children.size()) {
			child = children.elementAt(i++);
			width = child.getCopyLineNumber();
		} else {
			child = null;
		}
		
		while (true) {
			while (l <= width) {
				lineDescs.add(new LineDesc(l, file, inputFileName, level, i));
				l++;
			}
			if (child == null) {
				break;
			}
			String childInputFileName = child.getFileName();
			IFile childFile = PluginUtilities.getFileForLocation(childInputFileName);
			// The 0-based listing index of the child's first line.
			int startLine = lineDescs.size();
			CopyDesc copyDesc = new CopyDesc(childFile, childInputFileName, startLine);
			@SuppressWarnings("unchecked")
			List<IToken> copyStatementTokens = (List<IToken>) preProcessor.getCopyStatementTokens();
			int copyStatementLine = startLine - width + copyStatementTokens.get(copyDescs.size()).getFLN();
			copyDesc.setCopyStatementLine(copyStatementLine);
			copyDescs.add(copyDesc);
			loadLines(child, lineDescs, copyDescs, listingFiles, level + 1, childFile, childInputFileName);
			// The 0-based index of the copybook's last listing line, or startLine - 1 when it
			// added no lines.
			copyDesc.setEndLine(lineDescs.size() - 1);
			if (i < children.size()) {
				child = children.elementAt(i++);
				width = child.getCopyLineNumber();
			} else {
				child = null;
				// After the last child, the remaining parent lines up to its line count are
				// emitted, and the loop then ends.
				width = preProcessor.getLineCount();
			}
		}
	}

	protected void connected() {
		super.connected();
	}

	protected void disconnected() {
		super.disconnected();
	}

	/**
	 * Besides the base cleanup, stops any pending refresh and detaches every listener this element
	 * placed on other editors' documents.
	 */
	protected void disposeElementInfo(Object element, ElementInfo info) {
		super.disposeElementInfo(element, info);
		if (info instanceof ExpandedCopyElementInfo) {
			ExpandedCopyElementInfo elemInfo = (ExpandedCopyElementInfo)info;
			elementInfos.remove(elemInfo);
			elemInfo.listingJob.cancel();
			elemInfo.removeDocumentListeners();
		}
	}

	public void partActivated(IWorkbenchPart part) {}

	public void partBroughtToTop(IWorkbenchPart part) {}

	public void partClosed(IWorkbenchPart part) {
		// When an editor on an included file closes, each listing detaches its listener from that
		// editor's document and drops it from the map, so reopening the file attaches a fresh one.
		if (part != this && part instanceof AbstractTextEditor) {
			AbstractTextEditor editor = (AbstractTextEditor)part;
			IEditorInput input = editor.getEditorInput();
			if (input instanceof FileEditorInput) {
				IFile file = ((FileEditorInput)input).getFile();
				IDocumentProvider provider = editor.getDocumentProvider();
				IDocument document = provider.getDocument(input);
				if (document != null) {
					for (ExpandedCopyElementInfo elemInfo : elementInfos) {
						if (elemInfo.listingFiles.contains(file) && 
								elemInfo.documentListeners.containsKey(file)) {
							document.removeDocumentListener(elemInfo.documentListeners.remove(file));
						}
					}
				}
			}
		}
	}
	
	public void partDeactivated(IWorkbenchPart part) {}
	public void partOpened(IWorkbenchPart part) {
		// A newly opened editor is offered to every connected listing.
		addDocumentListener(part, elementInfos);
	}
	
	private void addDocumentListener(IWorkbenchPart part, ExpandedCopyElementInfo elemInfo) {
		List<ExpandedCopyElementInfo> infos = new ArrayList<>();
		infos.add(elemInfo);
		addDocumentListener(part, infos);
	}
	
	private void addDocumentListener(IWorkbenchPart part, List<ExpandedCopyElementInfo> infos) {
		// The expanded-copy editor itself is skipped, so a listing's own editor is never listened
		// to; only file-backed text editors with a loaded document qualify.
		if (!(part instanceof VelteraExpandedCopyEditor)) {
			if (part instanceof AbstractTextEditor) {
				AbstractTextEditor editor = (AbstractTextEditor) part;
				IEditorInput input = editor.getEditorInput();
				if (input instanceof FileEditorInput) {
					IFile file = ((FileEditorInput)input).getFile();
					IDocumentProvider provider = editor.getDocumentProvider();
					IDocument document = provider.getDocument(input);
					if (document != null) {
						for (ExpandedCopyElementInfo elemInfo : infos) {
							// Attaches only for files in the listing that are not yet listened to,
							// which keeps one listener per file per listing.
							if (elemInfo.listingFiles.contains(file) && 
									!elemInfo.documentListeners.containsKey(file)) {
								ExpandedCopyDocumentListener listener = new ExpandedCopyDocumentListener(
										file, document, elemInfo);
								elemInfo.documentListeners.put(file, listener);
								document.addDocumentListener(listener);
							}
						}
					}
				}
			}
		}
	}

	public void windowActivated(IWorkbenchWindow window) {}

	public void windowDeactivated(IWorkbenchWindow window) {}

	public void windowClosed(IWorkbenchWindow window) {
		// Together with windowOpened, keeps this part listener registered on each window's part
		// service as windows close and open.
		window.getPartService().removePartListener(this);
	}

	public void windowOpened(IWorkbenchWindow window) {
		window.getPartService().addPartListener(this);
	}

	private void setDocumentContents(ExpandedCopyDocument document, String contents, 
			List<LineDesc> lineDescs, List<CopyDesc> copyDescs, ExpandedCopyElementInfo elemInfo) {
		// Text first, then descriptors, so catchupAllMarkers runs only once the new text and both
		// descriptor lists are in place.
		document.set(contents);
		document.setLineDescriptors(lineDescs);
		document.setCopyDescriptors(copyDescs);
		ExpandedCopyAnnotationModel annotationModel = (ExpandedCopyAnnotationModel)getAnnotationModel(elemInfo.fElement);
		// The model is null while createElementInfo runs, because the base class has not yet
		// registered the info, so markers are caught up only on later refreshes.
		if (annotationModel != null) {
			try {
				annotationModel.catchupAllMarkers();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
}
