/*
 * Parses the editor's whole document with a reconciling engine and turns the result into problem
 * markers, copy annotations and the folding structure of a VelteraEditor. Each reconcile entry
 * point passes through canReconcile and then the protected reconcile(boolean, boolean). That
 * method reads the text, builds compiler options, and runs the engine; if no root fragment comes
 * back, it retries once on preprocessed source. It then publishes errors either as workspace
 * markers on the file or as editor annotations, and rebuilds nested copy annotations. Redraw is
 * turned off before the work and restored on the UI thread afterwards. The document must be set
 * through setDocument and the editor through setEditor before any reconcile.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.annotations.ProblemAnnotation;
import com.veltera.plugins.editor.util.CopyFileName;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProgramFragment;
import com.veltera.plugins.editor.util.ProjectClassLoader;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * Syntax checks the document and updates the problem markers, the copy
 * annotations and the folding structure of the editor.
 */
public class VelteraReconcilingStrategy implements IReconcilingStrategy,
		IReconcilingStrategyExtension {

	/**
	 * Holds the text set by setDocument; while null, every reconcile does nothing.
	 */
	protected IDocument document;

	/**
	 * Shared with the engine, which fills it during parsing; it is cleared at the start of each
	 * run and later handed to the folding update and to addCopyBookFoldingAnnotations.
	 */
	private List<Position> positions = new ArrayList<Position>();
	/**
	 * Number of lines that preprocessing moved the source by; it stays 0 unless the fallback parse
	 * ran, and it is subtracted from engine line numbers to map them back to document lines.
	 */
	private int positionShift;

	/*
	 * (non-Javadoc) Method declared on IReconcilingStrategy
	 */
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {

		if (canReconcile(false)) {
			// The dirty region and subregion are ignored: the whole document is parsed again, as a
			// non-initial run with errors shown.
			reconcile(true, false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(IRegion partition) {

		// Incremental reconciles share the rule that only a stored setting of 0 allows them.
		if (canReconcile(false)) {
			reconcile(true, false);
		}
	}

	public void initialReconcile() {

		// The first reconcile has its own, looser check, so the initial parse can run even when
		// later incremental runs are off.
		if (canReconcile(true)) {
			reconcile(true, true);
		}
	}

	public boolean canReconcile(boolean initial) {

		// The stored setting yields three cases. With 0, both initial and incremental runs are
		// allowed; with 1, only the initial run is allowed; with 2, neither is allowed.
		int allowIt = VelteraEditorPlugin
				.getIntFromStore("veltera.reconciling.enabled");

		if (initial) {
			return allowIt != 2;
		} else {
			return allowIt == 0;
		}

	}

	/**
	 * Takes a snapshot of the current text, so later edits do not affect this parse; a subclass
	 * override returning null makes reconcile stop before parsing.
	 */
	protected Reader getReader(IDocument document) {

		String s = document.get();
		return new StringReader(s);

	}

	protected int getPositionShift() {
		return this.positionShift;
	}

	/**
	 * When this returns false, a null root fragment is accepted as it is and no preprocessed retry
	 * is made.
	 */
	protected boolean allowReconcileCopyBook() {
		return true;
	}

	public void reconcile(boolean errorsEnabled) {
		reconcile(errorsEnabled, false);
	}

	/**
	 * Returns null when the editor input is not backed by a workspace file; reconcile then shows
	 * errors as editor annotations instead of markers.
	 */
	protected IFile getFile() {
		IFile file = null;
		if (editor.getFileEditorInput() != null)
			file = editor.getFileEditorInput().getFile();
		return file;
	}

	protected void reconcile(boolean errorsEnabled,
			final boolean initialReconcile) {

		if (document == null) {
			return;
		}

		// Redraw is switched off asynchronously on the UI thread; the finally block at the end
		// switches it back on, even on the early returns inside the try.
		Display.getDefault().asyncExec(() -> editor.getViewer()
				.mySetRedraw(false));
		try {

			Reader reader = getReader(document);
			if (reader == null)
				return;
			// Resets the state left by the previous run, so a shift from an earlier preprocessed
			// parse cannot offset this run's lines.
			this.positionShift = 0;
			this.positions.clear();
			IFile file = getFile();
			IProject project = editor.getProject();
			ICompiler compiler = Factory.getCompiler(project);
			String progName = editor.getEditorInput().getName();
			// The format option is used only when there is neither a file nor a project; in that
			// case the options are built literally below.
			String format = PluginUtilities.getFormatOption(editor.getFormat());

			ProjectClassLoader classLoader = null;
			String sourcepath = "";
			if (project != null) {
				classLoader = PluginUtilities.getClassLoader(project,
						PluginUtilities.getCurrentSettingMode(project));
				sourcepath = PluginUtilities.getAbsoluteSourcePath(editor,
						PluginUtilities.getCurrentSettingMode(project));
			}

			// Option sources are tried in order: the file's settings first, then the project's,
			// then a minimal literal set.
			String[] options = null;
			if (file != null) {
				options = PluginUtilities.getSyntaxCheckingOptions(file, null,
						sourcepath, compiler);
			} else if (project != null) {
				options = PluginUtilities.getSyntaxCheckingOptions(project,
						null, sourcepath, compiler);
			} else {
				if (format != null) {
					options = new String[] { "-jj", "-sp=" + sourcepath,
							format };
				} else {
					options = new String[] { "-jj", "-sp=" + sourcepath };
				}
			}

			ProgramFragment rootFragment = null;
			IPcc pcc = null;
			IErrors errors = null;

			boolean preProcessedSource = false;
			int detectedFormat = 0;
			VelteraReconcilingEngine rae = null;
			try {
				// Engine failures of any kind are logged and leave pcc and errors null, which
				// makes the method return at the project/errors check without touching markers.
				rae = new VelteraReconcilingEngine(reader, progName, options,
						classLoader, editor.getViewer().getDocument(),
						this.positions, getPositionShift(), true);
				rae.setFile(file);
				rae.setProject(project);
				rootFragment = rae.reconcile();
				detectedFormat = rae.getFormat();
				// A null root fragment triggers the fallback. The source is preprocessed, the line
				// shift is recorded, and a new engine parses the result. If that parse succeeds,
				// errors are suppressed for this run, but the old problem markers are still
				// deleted below.
				if (allowReconcileCopyBook() && rootFragment == null
						&& this.document != null) {
					final StringBuilder preProcessed = new StringBuilder();
					this.positionShift = PluginUtilities.preProcessSource(
							preProcessed, this.document.get());
					reader = new StringReader(preProcessed.toString());
					rae = new VelteraReconcilingEngine(reader, progName,
							options, classLoader, editor.getViewer()
									.getDocument(), this.positions,
							getPositionShift(), true);
					rae.setFile(file);
					rae.setProject(project);
					rootFragment = rae.reconcile();
					preProcessedSource = true;
					if (errorsEnabled && rootFragment != null)
						errorsEnabled = false; // should not show errors
				}
				// pcc and errors come from the last engine that ran, which is the preprocessed one
				// if the fallback was taken.
				pcc = rae.getPcc();
				errors = rae.getErrors();
			} catch (final Exception e1) {
				PluginUtilities.log(e1);
			}
			// Called even when parsing failed; the base implementation is empty and subclasses may
			// add folding for copy books.
			addCopyBookFoldingAnnotations(this.positions);
			try {
				reader.close();
			} catch (final IOException e) {
			}

			if (pcc != null && editor != null) {
				// The editor picks up the source format the engine detected; decimal point comma
				// is enabled only when pcc reports the exact string "true".
				editor.setFormat(detectedFormat);
				editor.setDecimalPointComma("true".equals(pcc.getDecimalPointIsComma()));
			}
			// Without a project, no markers, problem annotations or copy annotations are produced.
			if (errors == null || project == null) {
				return;
			}
			final Vector allMessages = errors.getAllMessages();
			int allMessagesSize = allMessages.size();

			CopyFileName[] copyFileNames;

			copyFileNames = rae.getCopyFileNames();

			// File-backed inputs get persistent workspace markers; other inputs get transient
			// problem annotations in the else branch.
			if (file != null) {

				if (rootFragment != null) {
					rootFragment.setFile(file);
				}

				try { // cancella tutti i marker di tipo problema
					file.deleteMarkers(
							"com.veltera.plugins.editor.VelteraEditor.VelteraProblemMarker",
							true, IResource.DEPTH_INFINITE);
				} catch (final CoreException ce) {
				}

				if (errorsEnabled) {
					try { // inserisce un marker per ogni errore dichiarato dal
						  // compilatore
						for (int i = 0; i < allMessagesSize; i++) {
							// Only errors whose file name matches the edited file (ignoring case)
							// get a marker on their own line; errors from included files are
							// redirected to the line of the include.
							final IError error = (IError) allMessages
									.elementAt(i);
							// error types: 4 = error, 3 = warning, 2 = info
							if ((error.getErrorType() == 4 && error
									.getErrorNumber() != 86)
									|| error.getErrorType() == 3
									|| error.getErrorType() == 2) {
								if (error.getFilename().equalsIgnoreCase(
										file.getName())) { // se l'errore e'
															// dovuto ad un
															// problema nel
															// file originale
															// (non in un
															// copy)
									IMarker marker = null;
									switch (error.getErrorType()) {
									case 2:
										marker = file
												.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraWarningMarker");
										marker.setAttribute(IMarker.SEVERITY,
												IMarker.SEVERITY_WARNING);
										marker.setAttribute(IMarker.PRIORITY,
												IMarker.PRIORITY_LOW);
										break;
									case 3:
										marker = file
												.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraWarningMarker");
										marker.setAttribute(IMarker.SEVERITY,
												IMarker.SEVERITY_WARNING);
										marker.setAttribute(IMarker.PRIORITY,
												IMarker.PRIORITY_NORMAL);
										break;
									case 4:
										marker = file
												.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraErrorMarker");
										marker.setAttribute(IMarker.SEVERITY,
												IMarker.SEVERITY_ERROR);
										marker.setAttribute(IMarker.PRIORITY,
												IMarker.PRIORITY_HIGH);
										break;
									}
									marker.setAttribute("location",
											error.getFilename());
									marker.setAttribute(IMarker.MESSAGE,
											error.getMessage());
									marker.setAttribute(IMarker.LINE_NUMBER,
											error.getLineNumber());

								} else { // se l'errore e' dovuto ad una parte
											// esterna (un copy)
									int copyLineNumber = 0;
									// cerca da quale punto e' stato incluso il
									// file che ha dato errore
									if (copyFileNames != null) {
										// Backslashes in the copy path become slashes before it is
										// compared with the error's path. The search stops at the
										// first matching copy with a line number above 0.
										for (int j = 0; j < copyFileNames.length
												&& copyLineNumber == 0; j++) {
											if (copyFileNames[j].getCopy()
													.replace('\\', '/').equals(
															error
																	.getPathFilename())) {
												copyLineNumber = copyFileNames[j]
														.getLineNumber();
											}
										}
									}
									// A copy line of 0 means no include was found for the error's
									// file, so no marker is created.
									if (copyLineNumber > 0) {
										// inserisce un marker sulla riga del
										// copy che ha dato errore
										final IMarker marker = file
												.createMarker("com.veltera.plugins.editor.VelteraEditor.VelteraInfoMarker");
										marker.setAttribute(IMarker.PRIORITY,
												IMarker.PRIORITY_HIGH);
										marker.setAttribute(IMarker.SEVERITY,
												IMarker.SEVERITY_INFO);
										marker.setAttribute(IMarker.LINE_NUMBER,
												copyLineNumber);
										marker
												.setAttribute(
														IMarker.MESSAGE,
														IsresourceBundle
																.getString("copy_err_msg"));
									}
								}
							}
						}
					} catch (CoreException ce) {
					}
					// remove old error markers
					final IAnnotationModel annotationModel = editor.getViewer()
							.getAnnotationModel();
					// After the markers are recreated, annotations backed by problem-type markers
					// are removed from the viewer's annotation model.
					if (annotationModel != null) {
						final Iterator iter = annotationModel
								.getAnnotationIterator();
						while (iter.hasNext()) {
							final Annotation annotation = (Annotation) iter.next();
							if (annotation instanceof SimpleMarkerAnnotation) {
								IMarker marker = ((SimpleMarkerAnnotation) annotation)
										.getMarker();
								try {
									if (marker
											.isSubtypeOf(IMarker.PROBLEM)) {
										annotationModel.removeAnnotation(annotation);
									}
								} catch (final CoreException ce) {
								}
							}
						}
					}
					// update field in editor
					if (pcc != null) {
						editor.setInheritsClass(pcc.getInheritsClass());
						editor.setImplementsClasses(pcc.getImplementsClass());
					}

					if (rootFragment != null)
						editor.setProgName(rootFragment.getName());

				}

			} else {
				// Annotations are cleared first, so errors from earlier runs disappear even when
				// this run has none to show.
				editor.clearProblemAnnotations();
				if (allMessagesSize > 0 && errorsEnabled) {
					for (int i = 0; i < allMessagesSize; i++) {
						IError error = (IError) allMessages.elementAt(i);
						if (error.getErrorType() == 4
								&& error.getErrorNumber() != 86) {
							int lineNumber = error.getLineNumber()
									- getPositionShift() - 1;
							if (lineNumber >= 0
									&& lineNumber < this.document
											.getNumberOfLines()) {
								int messageOffset = error.getOffset();
								if (PluginUtilities.isAnsiFixedFormat(editor
										.getFormat())
										|| PluginUtilities
												.isVariableFormat(editor
														.getFormat())
										|| PluginUtilities
												.isLongLineFormat(editor
														.getFormat())) {
									// For these three formats the offset is moved by 7, so an
									// engine offset of 5 is placed at column 12.
									messageOffset = messageOffset + 7;
								}
								editor.putProblemAnnotation(error,
										messageOffset, lineNumber,
										new ProblemAnnotation(error
												.getMessage(),
												IMarker.SEVERITY_ERROR));
							}
						}
					}
				}

			}

			// Copy annotations are rebuilt from scratch each run; a CoreException below ends the
			// rebuild and keeps whatever was added before it.
			editor.clearCopyAnnotations();
			try {
				String projectDir = PluginUtilities.getProjectRootDir(project);
				if (copyFileNames != null && copyFileNames.length > 0) {
					// The stack holds the chain of currently open includes. A top-level copy
					// resets it. A nested copy pops entries until the top is its parent and is
					// then attached to that parent. For example, with A top-level, B included by A
					// and C included by A, the stack goes [A], [A,B], then B is popped and C is
					// attached to A, giving [A,C]. If the stack empties without a match, that
					// entry gets no annotation.
					Stack<CopyAnnotation> stack = new Stack<CopyAnnotation>();
					for (int i = 0; i < copyFileNames.length; i++) {
						// Copy line numbers are one-based and are shifted back by the
						// preprocessing offset only when the fallback parse was used.
						int copyLine = copyFileNames[i].getLineNumber() - 1;
						if (preProcessedSource)
							copyLine -= getPositionShift();
						String prevName = new File(copyFileNames[i]
								.getParentFile()).getName();
						IFile ifile = PluginUtilities
								.getFileForLocation(copyFileNames[i].getCopy());
						if (ifile != null) { // copy file inside the workspace
							// A copy whose parent file has the same name as the editor input
							// counts as top-level and is annotated directly on the editor.
							if (!prevName.equals(progName)) { // non top level
								IFile parentFile = PluginUtilities
										.getFileForLocation(copyFileNames[i]
												.getParentFile());
								do {
									if (stack.isEmpty())
										break;
									CopyAnnotation popAnno = stack.peek();
									if (popAnno.getFile() != null
											&& popAnno.getFile().equals(
													parentFile)) {
										CopyAnnotation anno = new CopyAnnotation(
												ifile);
										popAnno.putCopyAnnotation(copyLine,
												anno);
										stack.push(anno);
										break;
									} else {
										stack.pop();
									}
								} while (true);
							} else {
								CopyAnnotation anno = new CopyAnnotation(ifile);
								editor.putCopyAnnotation(copyLine, anno);
								stack.clear();
								stack.push(anno);

							}

						} else {
							// Copies outside the workspace are identified by their
							// project-relative path, and parents are matched by comparing those
							// path strings.
							String filename = PluginUtilities.makeRelative(
									copyFileNames[i].getCopy(), projectDir);
							String parentTopLevel = new File(
									copyFileNames[i].getParentFile()).getName();
							if (!parentTopLevel.equals(progName)) { // non top
																	// level
								String parentFile = PluginUtilities
										.makeRelative(copyFileNames[i]
												.getParentFile(), projectDir);
								do {
									if (stack.isEmpty())
										break;
									CopyAnnotation popAnno = stack.peek();
									if (popAnno.getFilename().equals(parentFile)) {
										CopyAnnotation anno = new CopyAnnotation(
												filename);
										popAnno.putCopyAnnotation(copyLine,
												anno);
										stack.push(anno);
										break;
									} else {
										stack.pop();
									}
								} while (true);
							} else {
								CopyAnnotation anno = new CopyAnnotation(
										filename);
								editor.putCopyAnnotation(copyLine, anno);
								stack.clear();
								stack.push(anno);
							}
						}

					}
				}
			} catch (CoreException ce) {
			}

			if (rootFragment != null) {
				ProgramFragment fragment = rootFragment;
				// After a preprocessed parse, the root is recast as a copy-book fragment named
				// after the editor input. Its variable declarations are collected before all
				// children are removed (index 0, childCount times), and are then reparented
				// directly under the root.
				if (preProcessedSource) {
					fragment.setType(IsFragment.COPY_BOOK);
					fragment.setName(editor.getEditorInput().getName());
					IsFragment[] varDecls = this.getVarDecls(fragment);
					int childCount = fragment.getChildCount();
					for (int i = 0; i < childCount; i++) {
						fragment.removeChildAt(0);
					}
					if (varDecls != null) {
						for (IsFragment varDecl : varDecls) {
							varDecl.setParent(fragment);
						}
					}
				}
				// The flag is copied into a final local so the lambda run later on the UI thread
				// can capture it.
				final boolean initial = initialReconcile;
				Display.getDefault().asyncExec(
						() -> editor.updateFoldingStructure(positions,
								fragment, initial));
			}

		} finally {
			Display
					.getDefault()
					.asyncExec(
							() -> {
								// Runs after every reconcile that got past the null-document
								// check, restoring the redraw turned off at the start and
								// refreshing the property sheet.
								editor.getViewer().mySetRedraw(true);
								editor.refreshPropertySheetPage();
							});
		}

	}

	/**
	 * Hook for subclasses; the base class adds no folding annotations.
	 */
	protected void addCopyBookFoldingAnnotations(List<Position> positions) {
	}

	/**
	 * Searches depth-first and returns the children of the first working-storage section found, or
	 * null if the tree has none.
	 */
	private IsFragment[] getVarDecls(IsFragment root) {
		if (root.getType() == IsFragment.WORKING_STORAGE_SECTION) {
			return root.getChildren(false);
		}
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			IsFragment[] ret = getVarDecls(root.getChildAt(i));
			if (ret != null)
				return ret;
		}
		return null;
	}

	/**
	 * Implementation of IReconcilingStrategy.setDocument.
	 */
	public void setDocument(IDocument doc) {

		this.document = doc;

	}

	/**
	 * Implements the setProgressMonitor method of IReconcilingStrategyExtension.
	 */
	public void setProgressMonitor(IProgressMonitor monitor) {

	}

	/**
	 * Must be set through setEditor before reconcile runs; reconcile uses it to reach the viewer,
	 * project, input and annotations.
	 */
	private VelteraEditor editor;

	void setEditor(VelteraEditor editor) {
		this.editor = editor;
	}
}
