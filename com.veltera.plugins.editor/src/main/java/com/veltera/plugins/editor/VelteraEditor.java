/*
 * Implements a text editor for a column-based source language on top of the Eclipse TextEditor. It
 * colours each line itself as the StyledText line-style and line-background listener, and it
 * paints column bands, margin lines and a column ruler that follow the active source format. It
 * keeps folding annotations in step with the fragment tree held by the outline page. The format
 * comes from file or project settings unless an explicit editorFormat overrides it, and
 * declaration, hyperlink, outline-sync and current-fragment lookups all walk that outline tree.
 * Timers and listeners store hover, selection and debug state in fields that lineGetStyle reads on
 * the next redraw, and folding state is saved to resource properties on dispose.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.plugins.editor.actions.ExpandTabsToSpacesAction;
import com.veltera.plugins.editor.actions.VelteraBaseAction;
import com.veltera.plugins.editor.actions.OpenDeclarationAction;
import com.veltera.plugins.editor.actions.ToggleFoldingAction;
import com.veltera.plugins.editor.annotations.CopyAnnotation;
import com.veltera.plugins.editor.annotations.CustomProjectionAnnotation;
import com.veltera.plugins.editor.annotations.ProblemAnnotation;
import com.veltera.plugins.editor.annotations.SpellingProblem;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.handlers.OpenCopyHandler;
import com.veltera.plugins.editor.util.CallFragment;
import com.veltera.plugins.editor.util.ColorProvider;
import com.veltera.plugins.editor.util.CopyPropertySource;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.PreferenceConverter;
import com.veltera.plugins.editor.util.ProgramFragment;
import com.veltera.plugins.editor.util.ProgramPropertySource;
import com.veltera.plugins.editor.util.RepositoryPropertySource;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;
import com.veltera.plugins.editor.views.ICoverageView;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IPainter;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.MarginPainter;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.texteditor.spelling.SpellingAnnotation;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

/**
 * Setup runs in this order: createSourceViewer wires the widget listeners, createPartControl then
 * installs projection support and takes the projection annotation model, and doSetInput fixes the
 * charset, project and format before the document is set up.
 */
public class VelteraEditor extends TextEditor implements LineStyleListener, LineBackgroundListener {

	public final static String ID = VelteraEditor.class.getName();

	/**
	 * Mirrors the 'veltera.folding.enabled' preference. It starts true because createPartControl
	 * switches projection on once. initGUI and the preference listener toggle projection whenever
	 * the stored value differs from this field, so the field and the viewer's projection mode must
	 * change together.
	 */
	protected boolean isFoldingEnabled = true;
	/**
	 * Reconciling mode from 'veltera.reconciling.enabled'. The ruler menu writes 0 for always, 1
	 * for when opening the file and 2 for never, and isReconcilingEnabled is true only for 0. A
	 * value that fails to parse in the listener is taken as 0.
	 */
	protected int reconcilingEnabled = 0;
	/**
	 * These flags are refreshed from the plugin store by initGUI on each focus and by the
	 * preference listener. Each change triggers its own repaint: the background band image, the
	 * margin lines or a full redraw.
	 */
	protected boolean isSourceFormatEnabled;
	protected boolean isSyntaxHighlightingEnabled = true;
	protected boolean isShowVerticalLinesEnabled;

	/**
	 * Both listeners are kept in fields so that dispose can remove the same instances from the
	 * plugin store and from the file and project.
	 */
	private IPropertyChangeListener ipropchangelist;
	private PropertyChangeListener formatchangelistener;

	/**
	 * Debounces fragment highlighting. Caret moves and left clicks restart it, and when it fires,
	 * execute hands highlightSelectedFragment to the display thread with asyncExec, because that
	 * method reads and redraws widgets.
	 */
	private PluginUtilities.Timer highlighterTimer = new PluginUtilities.Timer(300) {
		@Override
		public void execute() {
			Display.getDefault().asyncExec(() -> highlightSelectedFragment());
		}
	};

	/**
	 * Hover timer for hyperlink detection, restarted on each mouse move while the hand-icon
	 * preference is on and stopped by any press, release or click. Its delay is read from
	 * 'veltera.editor.handmouseicon.delay' here and later updated by the preference listener.
	 */
	private PluginUtilities.Timer usernameTimer = new PluginUtilities.Timer(
			VelteraEditorPlugin.getIntFromStore("veltera.editor.handmouseicon.delay")) {
		@Override
		public void execute() {
			Display.getDefault().asyncExec(() -> setHyperlinkWord());
		}
	};

	private CaretListener caretListener;
	/**
	 * Last horizontal scroll offset the background image was built for. A value of -1 makes the
	 * next paint event rebuild the image, which is why format, delimiter-line and focus changes
	 * reset it.
	 */
	private int lastHorizontalPixel = -1;
	private TextPaintListener textPaintListener;

	/**
	 * When false, caret moves do not push the caret's fragment into the outline. Folding updates
	 * and highlight switch it off for their duration and then restore the previous value.
	 */
	private boolean synchOutline = true;

	private boolean handMouseIconEnabled;

	/**
	 * Columns where vertical margin lines can be drawn; the index arrays below select entries by
	 * position. Ansi uses columns 6, 7, 11, 72 and 80; terminal uses 1, 4 and 512; free uses 512;
	 * variable uses 6, 7, 11 and 250; long-line uses 6, 7 and 11. Reordering this array changes
	 * what every index list selects.
	 */
	private static final int margins[] = { 1, 4, 6, 7, 11, 72, 80, 250, 512 };

	private static final int ansiMarginsIdxs[] = { 2, 3, 4, 5, 6 };
	private static final int termMarginsIdxs[] = { 0, 1, 8 };
	private static final int freeMarginsIdxs[] = { 8 };
	private static final int varMarginsIdxs[] = { 2, 3, 4, 7 };
	private static final int longMarginsIdxs[] = { 2, 3, 4 };

	/**
	 * Decoration support that remembers the preference store it was installed with, so that
	 * lineGetBackground can read the current-line colour from it. getSourceViewerDecorationSupport
	 * creates this subclass, which is what makes the cast in lineGetBackground valid.
	 */
	private static class MySourceViewerDecorationSupport extends SourceViewerDecorationSupport {
		IPreferenceStore store;

		public MySourceViewerDecorationSupport(ISourceViewer viewer, IOverviewRuler overviewRuler,
				IAnnotationAccess annotationAccess, ISharedTextColors sharedTextColors) {
			super(viewer, overviewRuler, annotationAccess, sharedTextColors);
		}

		@Override
		public void install(IPreferenceStore store) {
			this.store = store;
			super.install(store);
		}
	}

	/**
	 * Holds one painter per entry of margins, at the same index. They are created in
	 * createSourceViewer and switched on selectively by drawVerticalLines.
	 */
	private MarginPainter marginPainters[];

	private ProjectionSupport projectionSupport;
	private AdditionalInfoPropertySheetPage propertySheetPage;

	/**
	 * Problem annotations keyed by their document position. putProblemAnnotation fills this table
	 * on the display thread, and clearProblemAnnotations empties it.
	 */
	private Hashtable<Position, ProblemAnnotation> problemAnnotations = new Hashtable<>();

	/**
	 * Registers a single plugin-store listener that dispatches on the property key. Folding,
	 * reconciling and syntax-highlighting changes apply only when this is the active workbench
	 * editor; other open editors pick those values up in initGUI when they next gain focus.
	 */
	public VelteraEditor() {
		super();
		getPluginPreferenceStore().addPropertyChangeListener(ipropchangelist = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals("veltera.folding.enabled")) {
					if (isActiveEditor()) {
						isFoldingEnabled = Boolean.parseBoolean(event.getNewValue().toString());
						// toggle projection
						if (getViewer().canDoOperation(ProjectionViewer.TOGGLE)) {
							getViewer().doOperation(ProjectionViewer.TOGGLE);
						}
						// Re-enabling folding rebuilds the folding annotations from the outline's
						// fragment tree plus the custom foldings.
						if (isFoldingEnabled())
							restoreFoldingStructure();
					}
				} else if (event.getProperty().equals("veltera.reconciling.enabled")) {
					if (isActiveEditor()) {
						try {
							reconcilingEnabled = Integer.parseInt(event.getNewValue().toString());
						} catch (NumberFormatException e) {
							reconcilingEnabled = 0;
						}
						// A switch to mode 0 runs the reconciling strategy straight away.
						if (reconcilingEnabled == 0) {
							doReconcile();
						}
					}
				} else if (event.getProperty().equals("veltera.sourceformat.enabled")) {
					isSourceFormatEnabled = Boolean.parseBoolean(event.getNewValue().toString());
					// Resetting lastHorizontalPixel makes the next paint event rebuild the
					// column-band image with the new setting.
					lastHorizontalPixel = -1;
				} else if (event.getProperty().equals("veltera.syntaxcoloring.showareadelimiterlines")) {
					isShowVerticalLinesEnabled = Boolean.parseBoolean(event.getNewValue().toString());
					lastHorizontalPixel = -1;
				} else if (event.getProperty().equals("veltera.syntaxhighlighting.enabled")) {
					if (isActiveEditor()) {
						isSyntaxHighlightingEnabled = Boolean.parseBoolean(event.getNewValue().toString());
					}
				} else if (event.getProperty().equals("veltera.tabwidth")) {
					// The indent prefix becomes one tab width of spaces; a width of 4 gives four
					// spaces.
					if (getViewer() != null)
						getViewer().setIndentPrefixes(new String[] { getTabSpaces() },
								IDocument.DEFAULT_CONTENT_TYPE);
				} else if (event.getProperty().equals("veltera.showhruler")) {
					setHorizontalRulerVisible(Boolean.parseBoolean(event.getNewValue().toString()));
				} else if (event.getProperty().equals("veltera.editor.handmouseicon.delay")) {
					usernameTimer.setDelay(Integer.parseInt(event.getNewValue().toString()));
				} else if (event.getProperty().equals("veltera.editor.handmouseicon.enabled")) {
					handMouseIconEnabled = Boolean.parseBoolean(event.getNewValue().toString());
				}
			}
		});
		// Read once at construction; after that, only the preference listener updates it.
		handMouseIconEnabled = VelteraEditorPlugin.getBooleanFromStore("veltera.editor.handmouseicon.enabled");
	}

	@Override
	public boolean isInInsertMode() {
		return super.isInInsertMode();
	}

	/**
	 * Hides the ruler by zeroing its grid height hint as well as making it invisible, so that the
	 * layout gives its 25 pixels back to the text. Does nothing before createPartControl has built
	 * the ruler.
	 */
	void setHorizontalRulerVisible(boolean newvalue) {
		if (horizontalRuler == null) {
			return;
		}
		horizontalRuler.setVisible(newvalue);
		GridData layoutData = (GridData) horizontalRuler.getLayoutData();
		layoutData.heightHint = newvalue ? horizontalRuler.heightHint : 0;
		horizontalRuler.getParent().layout();
	}

	/**
	 * Runs the default content type's reconciling strategy directly on the current document.
	 */
	private void doReconcile() {
		getConfiguration().getReconciler(getViewer()).getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)
				.reconcile(null);
	}

	/**
	 * Any failure while walking from the workbench to window, page and editor, such as having no
	 * active window, counts as not active.
	 */
	private boolean isActiveEditor() {
		try {
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() == this;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}

	@Override
	public void setFocus() {
		// Forces the next paint to rebuild the background image, then re-reads preferences that
		// may have changed while another editor had focus.
		lastHorizontalPixel = -1;
		super.setFocus();
		initGUI();
	}

	/**
	 * Compares each cached flag with the plugin store and does only the work that a changed value
	 * needs. That work is a projection toggle plus folding restore, an immediate reconcile on a
	 * switch to mode 0, a rebuilt band image, redrawn margin lines, or a full redraw.
	 */
	public void initGUI() {
		boolean folding = VelteraEditorPlugin.getBooleanFromStore("veltera.folding.enabled");
		if (isFoldingEnabled != folding) {
			isFoldingEnabled = folding;
			// toggle projection
			if (getViewer().canDoOperation(ProjectionViewer.TOGGLE)) {
				getViewer().doOperation(ProjectionViewer.TOGGLE);
			}
			if (folding)
				restoreFoldingStructure();
		}
		int reconcilingEnabled = VelteraEditorPlugin.getIntFromStore("veltera.reconciling.enabled");
		if (this.reconcilingEnabled != reconcilingEnabled) {
			this.reconcilingEnabled = reconcilingEnabled;
			if (reconcilingEnabled == 0) {
				doReconcile();
			}
		}

		boolean sourceFormat = VelteraEditorPlugin.getBooleanFromStore("veltera.sourceformat.enabled");
		if (isSourceFormatEnabled != sourceFormat) {
			isSourceFormatEnabled = sourceFormat;
			rebuildImage(getViewer().getTextWidget());
		}
		boolean verticallines = VelteraEditorPlugin
				.getBooleanFromStore("veltera.syntaxcoloring.showareadelimiterlines");
		if (isShowVerticalLinesEnabled != verticallines) {
			isShowVerticalLinesEnabled = verticallines;
			drawVerticalLines();
		}
		boolean syntaxHighlighting = VelteraEditorPlugin
				.getBooleanFromStore("veltera.syntaxhighlighting.enabled");
		if (isSyntaxHighlightingEnabled != syntaxHighlighting) {
			isSyntaxHighlightingEnabled = syntaxHighlighting;
			redraw();
		}
	}

	/**
	 * Remembers the annotation by zero-based line for ruler clicks, then adds it to the viewer's
	 * annotation model at that line's start.
	 */
	public void putCopyAnnotation(int lineNumber, CopyAnnotation annotation) {
		copyAnnotations.put(lineNumber, annotation);
		putCopyAnnotation(lineNumber, annotation, getViewer().getAnnotationModel());
	}

	/**
	 * The coverage view is asked with the one-based line number; only a positive file index is
	 * stored on the annotation. The annotation gets a zero-length position at the line start. A
	 * line outside the document is skipped silently, and a null model adds nothing.
	 */
	protected void putCopyAnnotation(int lineNumber, CopyAnnotation annotation, IAnnotationModel model) {
		try {
			if (model != null) {
				if (coverageView != null) {
					int fileIdx = coverageView.getCopyFileIndex(coverageProgramName, coverageFileIndex,
							lineNumber + 1);
					if (fileIdx > 0) {
						annotation.setCoverageFileIndex(fileIdx);
					}
				}
				model.addAnnotation(annotation, new Position(getViewer().getDocument().getLineOffset(lineNumber)));
			}
		} catch (BadLocationException e) {
		}
	}

	/**
	 * Called by the ruler's mouse-up handler with the zero-based line of the last ruler click.
	 */
	public CopyAnnotation getCopyAnnotation(int lineNumber) {
		return copyAnnotations.get(lineNumber);
	}

	/**
	 * Removes the copy annotations from the model first, then empties the line map.
	 */
	public void clearCopyAnnotations() {
		clearCopyAnnotations(getViewer().getAnnotationModel());
		copyAnnotations.clear();
	}

	/**
	 * Returns a custom folding whose range contains the first character of the given line, or
	 * null. customFoldings is a HashSet, so when several foldings contain the line, the one
	 * returned depends on iteration order. A line number outside the document also yields null.
	 */
	public Position getCustomFolding(int lineNumber) {
		if (getViewer() != null && (!customFoldings.isEmpty())) {
			IDocument doc = getViewer().getDocument();
			try {
				int offs = doc.getLineOffset(lineNumber);
				for (Position p : customFoldings) {
					if (p.includes(offs)) {
						return p;
					}
				}
			} catch (BadLocationException e) {
			}
		}
		return null;
	}

	/**
	 * Collects the matches before removing them, so that the model is not changed while its
	 * iterator is in use.
	 */
	protected void clearCopyAnnotations(IAnnotationModel model) {
		if (model != null) {
			List<CopyAnnotation> copyAnnotations = new ArrayList<>();
			for (Iterator i = model.getAnnotationIterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof CopyAnnotation) {
					copyAnnotations.add((CopyAnnotation) obj);
				}
			}
			for (CopyAnnotation annotation : copyAnnotations) {
				model.removeAnnotation(annotation);
			}
		}
	}

	/**
	 * Compiler and token tables start from the no-project factory call and are replaced by
	 * project-specific ones in setProject. lineGetStyle and the ruler's breakpoint check use
	 * whichever pair is current.
	 */
	private ICompiler compiler = Factory.getCompiler(null);
	private CompilerTokens tokens = Factory.getCompilerTokens(null);

	private IProject project;

	public IProject getProject() {
		return project;
	}

	/**
	 * doSetInput calls this before super.doSetInput, so the compiler and tokens match the new
	 * input's project.
	 */
	public void setProject(IProject project) {
		this.project = project;
		compiler = Factory.getCompiler(project);
		tokens = Factory.getCompilerTokens(project);
	}

	@Override
	public ISelection doGetSelection() {
		return super.doGetSelection();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Listeners are notified only after the superclass save has run.
		super.doSave(monitor);
		fireEditorSavedEvent();
	}

	@Override
	public void doSetSelection(ISelection selection) {
		super.doSetSelection(selection);
	}

	/**
	 * Compares the line indexes of both selection ends. An offset that the widget rejects counts
	 * as a single-line selection.
	 */
	private boolean hasMultiLineSelection(StyledText st) {
		Point selection = st.getSelection();
		try {
			int lineStartIndex = st.getLineAtOffset(selection.x);
			int lineEndIndex = st.getLineAtOffset(selection.y);
			return lineStartIndex != lineEndIndex;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public void lineGetBackground(LineBackgroundEvent event) {
		if (coverageView != null) {
			try {
				int lineIndex = viewer.getDocument().getLineOfOffset(event.lineOffset);
				event.lineBackground = coverageView.getStatementColor(coverageProgramName, coverageFileIndex,
						lineIndex + 1);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} else {
			Position p = new Position(event.lineOffset);
			// Position equality compares offset and length. Both positions here have length zero,
			// so this matches when the line starts at debugCurrentLine's offset.
			boolean debugLine = debugCurrentLine != null && debugCurrentLine.equals(p);
			if (debugLine) {
				ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
				event.lineBackground = cp.getColor(cp.CURRENT_LINE_BKG);
			} else {
				int currentCaretOffset = viewer.getTextWidget().getCaretOffset();
				int len = event.lineText.length();
				// The caret also counts as on the line when it sits just after the last character,
				// at lineOffset plus the text length.
				if (event.lineOffset <= currentCaretOffset && currentCaretOffset <= event.lineOffset + len) {
					if (!hasMultiLineSelection(viewer.getTextWidget())) {
						ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
						IPreferenceStore store = ((MySourceViewerDecorationSupport) fSourceViewerDecorationSupport).store;
						event.lineBackground = cp.getColor(PreferenceConverter.getColor(store, "currentLineColor"));
					}
				}
			}
		}
	}

	@Override
	public void lineGetStyle(LineStyleEvent event) {
		// Passes this editor's stored state to the static styler, so hover links,
		// selected-fragment highlights, the debug line and marker underlines all appear in the
		// result.
		event.styles = lineGetStyle(event.lineText, event.lineOffset, this, getFormat(), compiler, tokens,
				isSyntaxHighlightingEnabled);
	}

	/**
	 * Chooses the underline that addStyleRanges adds: a squiggle for ERROR and WARNING, a link
	 * underline for LINK, and none for PLAIN.
	 */
	private static enum TokenType {
		PLAIN, WARNING, ERROR, LINK
	}

	/**
	 * Appends one style range for a word starting at column offs of the line and returns the last
	 * column it covers; callers pass that back as prevend so ranges never overlap. A word that
	 * starts at or before prevend is clipped. With prevend 9, offs 8 and a 5-letter word, indent
	 * is -2, so the range moves to column 10 with length 3 and 12 is returned. A word ending at or
	 * before prevend adds nothing and returns prevend.
	 */
	private static int addStyleRanges(Vector v, int baseoffs, int offs, int prevend, String word,
			VelteraEditor velteraEditor, Color color, boolean isDebugLine, TokenType type, ColorProvider cp) {
		int wl = word.length();
		int indent = offs - prevend - 1;
		if (indent < 0) {
			offs -= indent;
			wl += indent;
		}
		int end = offs + wl - 1;
		if (end < offs)
			return prevend;
		StyleRange sr;
		// On the debug line, every range takes the current-line foreground, which overrides the
		// token colour.
		if (isDebugLine) {
			sr = new StyleRange(baseoffs + offs, end - offs + 1, cp.getColor(cp.CURRENT_LINE_FRG), null);
			v.addElement(sr);
		} else {
			sr = new StyleRange(baseoffs + offs, end - offs + 1, color, null);
			v.addElement(sr);
		}
		// Errors and warnings get different underline colours. lineGetStyle computes the type once
		// per line, so every token on that line gets the same underline.
		if (type == TokenType.ERROR || type == TokenType.WARNING) {
			sr.underline = true;
			sr.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
			sr.underlineColor = cp
					.getColor(type == TokenType.ERROR ? new RGB(0xFF, 0x00, 0x00) : new RGB(0xF4, 0xC8, 0x2D));
		} else if (type == TokenType.LINK) {
			sr.underline = true;
			sr.underlineStyle = SWT.UNDERLINE_LINK;
			sr.underlineColor = cp.getColor(new RGB(0x66, 0xCC, 0xFF));
		}
		// Each case-insensitive occurrence of the name last found by highlightSelectedFragment
		// gets the member-highlight background from the JFace colour registry.
		if (velteraEditor != null && velteraEditor.lastSelectedFragment != null
				&& word.equalsIgnoreCase(velteraEditor.lastSelectedFragment)) {
			sr.background = cp.getColor(JFaceResources.getColorRegistry()
					.getRGB("com.veltera.plugins.editor.memberHighlight.Background"));
		}
		return end;
	}

	/**
	 * Overload for callers outside an editor instance. Format 0 lets the main overload use the
	 * editor's format when an editor is given, and the plugin supplies the syntax-highlighting
	 * switch.
	 */
	public static StyleRange[] lineGetStyle(String lineText, int offset, VelteraEditor velteraEditor, ICompiler c,
			CompilerTokens tok) {
		return lineGetStyle(lineText, offset, velteraEditor, 0, c, tok,
				VelteraEditorPlugin.getDefault().isSyntaxHighlightingEnabled());
	}

	/**
	 * Maps a character index to a display column by widening each tab before it to the plugin's
	 * tab width. With width 4 and a line starting with one tab, index 1 becomes 1 + 3 = 4.
	 */
	private static int getRealOffset(int off, String lineText) {
		int tabSize = VelteraEditorPlugin.getDefault().getTabWidth();
		int newOff = off;
		for (int i = 0; i < off; i++) {
			char c = lineText.charAt(i);
			if (c == '\t') {
				newOff += (tabSize - 1);
			}
		}
		return newOff;
	}

	/**
	 * Strips a literal prefix from a word of two or more characters. A leading H, X or R loses one
	 * character. A leading N loses two characters when followed by X and one otherwise. Other
	 * words, and single characters, come back unchanged.
	 */
	private static String getStrLiteral(String word) {
		if (word.length() > 1) {
			switch (word.charAt(0)) {
			case 'H':
			case 'X':
			case 'R':
				return word.substring(1);
			case 'N':
				switch (word.charAt(1)) {
				case 'X':
					return word.substring(2);
				default:
					return word.substring(1);
				}
			default:
				break;
			}
		}
		return word;
	}

	/**
	 * Builds the style ranges for one line. It first decides the whole-line error or warning
	 * underline and whether this is the debug line. With syntax highlighting on, it then blanks
	 * the columns the format ignores, tokenizes the result and colours tokens by token number and
	 * word list. Blanking keeps the line length, so token offsets stay equal to widget columns.
	 * Several branches rewrite a marker, call this method again on the rewritten line and return
	 * that result as it is.
	 */
	public static StyleRange[] lineGetStyle(String lineText, int offset, VelteraEditor velteraEditor, int format,
			ICompiler c, CompilerTokens tok, boolean isSyntaxEnabled) {
		Vector v = new Vector();
		// Extent of the line, used to find marker annotations that overlap it.
		Position p = new Position(offset, lineText.length());
		boolean isDebugLine = false;
		TokenType errorWarningType = TokenType.PLAIN;
		if (velteraEditor != null) {
			// The debug line is recognised by its start offset alone.
			isDebugLine = velteraEditor.debugCurrentLine != null && velteraEditor.debugCurrentLine.getOffset() == offset;
			// error/warning
			IAnnotationModel model = velteraEditor.getViewer().getAnnotationModel();
			if (model != null) {
				// Checks every marker annotation that overlaps the line. An error sets ERROR and a
				// warning sets WARNING, a later marker in iteration order replaces an earlier
				// result, and info markers change nothing.
				for (Iterator i = model.getAnnotationIterator(); i.hasNext();) {
					Annotation obj = (Annotation) i.next();
					if (obj instanceof SimpleMarkerAnnotation) {
						Position pos = model.getPosition(obj);
						if (pos != null) {
							if (pos.overlapsWith(p.offset, p.length)) {
								SimpleMarkerAnnotation sma = (SimpleMarkerAnnotation) obj;
								IMarker marker = sma.getMarker();
								int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
								if (severity == IMarker.SEVERITY_ERROR) {
									errorWarningType = TokenType.ERROR;
								} else if (severity == IMarker.SEVERITY_WARNING) {
									errorWarningType = TokenType.WARNING;
								}
							}
						}
					}
				}
			}
		}
		ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();

		int prevend = -1;
		if (isSyntaxEnabled) {
			// Format 0 means 'not given' here; with an editor instance, the editor's effective
			// format is used instead.
			if (format == 0 && velteraEditor != null)
				format = velteraEditor.getFormat();

			boolean isFixedFormat = PluginUtilities.isAnsiFixedFormat(format);
			boolean isVariableFormat = PluginUtilities.isVariableFormat(format);
			boolean isLongLineFormat = PluginUtilities.isLongLineFormat(format);
			boolean isTermStyleFormat = PluginUtilities.isTerminalFormat(format);

			// start of area A; shifted when the sequence area holds multi-byte characters
			int areaA = 7;
			// With the ccbas option, the byte length of the first three characters in the file
			// charset moves area A left by the surplus bytes. Three two-byte characters take 6
			// bytes, so areaA becomes 7 + (3 - 6) = 4 and endComment becomes 3. An unsupported
			// charset leaves areaA at 7.
			if (velteraEditor != null && velteraEditor.ccbasOption && (isFixedFormat || isVariableFormat
					|| isLongLineFormat) && lineText.length() > 3) {
				try {
					int l = lineText.substring(0, 3).getBytes(velteraEditor.charset).length;
					areaA += (3 - l);
				} catch (UnsupportedEncodingException uee) {
				}
			}
			// Indicator position, one column before area A; with the default areaA of 7, it is
			// index 6, the seventh column.
			int endComment = areaA - 1;

			// Fixed format blanks the sequence columns before endComment and everything from index
			// 72 on. Variable format blanks from 250 on, long-line format only the sequence
			// columns, and all other formats from 512 on. Replacing the text with spaces instead
			// of cutting it keeps the offsets aligned with the widget.
			if (isFixedFormat) {
				if (lineText.length() >= endComment)
					lineText = replaceWithSpaces(lineText, 0, endComment);
				if (lineText.length() > 72)
					lineText = replaceWithSpaces(lineText, 72, lineText.length() - 72);
			} else if (isVariableFormat) {
				if (lineText.length() >= endComment)
					lineText = replaceWithSpaces(lineText, 0, endComment);
				if (lineText.length() > 250)
					lineText = replaceWithSpaces(lineText, 250, lineText.length() - 250);
			} else if (isLongLineFormat) {
				if (lineText.length() >= endComment)
					lineText = replaceWithSpaces(lineText, 0, endComment);
			} else {
				if (lineText.length() > 512)
					lineText = replaceWithSpaces(lineText, 512, lineText.length() - 512);
			}
			// Length after blanking, used as the end of a comment range that runs to the end of
			// the line.
			int sl = lineText.length();

			ITokenList tl = c.tokenizer(new StringBuffer(lineText), '.', true, true);
			boolean first = true;
			IToken t, tp = null;
			// tp trails t by one token. After a normal end of the loop it holds the last token,
			// which the trailing-quote check after the loop relies on; a labelled break leaves it
			// at the token before the comment.
			tokenLoop: for (t = tl.getFirstWithSep(); t != null; tp = t, t = tl.getNextWithSep()) {
				// The token number selects the styling. Each branch that styles a token updates
				// prevend, and most also set first. first records, for the next token, whether
				// this one was a format-1 token starting before area A.
				switch (t.getToknum()) {

				// These three token numbers start a comment running to the end of the line at
				// fixed places. One is the tab-expanded indicator column in fixed, variable and
				// long-line formats. Another is column 0 in terminal format, and for token 42
				// only, column 0 in variable format. Anywhere else they are styled as plain words.
				case 36:
				case 42:
				case 47:
					if ((!(isFixedFormat || isVariableFormat || isLongLineFormat)
							|| getRealOffset(t.getOffset(), lineText) != endComment)
							&& (!isTermStyleFormat || t.getOffset() != 0)
							&& (!isVariableFormat || t.getToknum() != 42 || t.getOffset() != 0)) {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor, null,
								isDebugLine, errorWarningType, cp);
						break;
					}
					// the rest of the line is a comment
					prevend = addStyleRanges(v, offset, t.getOffset(), prevend, lineText.substring(t.getOffset(), sl),
							velteraEditor, cp.getColor(cp.COMMENTS_FRG), isDebugLine, errorWarningType, cp);
					break tokenLoop;

				// String-literal tokens get the string colour; the range length is taken from the
				// word without its literal prefix.
				case 10001:
				case 10024:
					prevend = addStyleRanges(v, offset, t.getOffset(), prevend, getStrLiteral(t.getWord()),
							velteraEditor, cp.getColor(cp.STRING_CONST_FRG), isDebugLine, errorWarningType, cp);
					first = isFirstToken(t, format, areaA);
					break;

				// A numeric token gets the level-number colour when first is set and
				// getLevelNumber reports a positive value, and the numeric colour otherwise. first
				// starts true, so the opening token of a line qualifies in any format. After that
				// it stays true only in format 1 while tokens begin before area A.
				case 10002:
					if (first && CompilerTokens.getLevelNumber(t.getWord()) > 0) {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
								cp.getColor(cp.LEVEL_NUMBER_FRG), isDebugLine, errorWarningType, cp);
					} else {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
								cp.getColor(cp.NUMERIC_CONST_FRG), isDebugLine, errorWarningType, cp);
					}
					first = isFirstToken(t, format, areaA);
					break;

				case 10003:
					if (t.getWord().startsWith(">>")) {
						// compiler directive: restyle the line with the directive marker replaced
						int o = getRealOffset(t.getOffset(), lineText);
						String marker;
						// The replacement has the same two-character length as '>>', so offsets do
						// not move. In fixed, long-line and variable formats, a '>>' before the
						// indicator column is blanked. Anywhere else it becomes '*>' and the whole
						// rewritten line is tokenized again.
						if ((!isFixedFormat && !isLongLineFormat || o >= endComment)
								&& (!isVariableFormat || o >= endComment)) {
							marker = "*>";
						} else {
							marker = "  ";
						}
						return lineGetStyle(lineText.substring(0, t.getOffset()) + marker
								+ lineText.substring(t.getOffset() + 2), offset,
								velteraEditor, format, c, tok, isSyntaxEnabled);
					}
					// otherwise styled like any other word

				default: {
					// The figurative-constant tokens listed here get their own colour. Other words
					// are matched upper-cased against the statement set first and then the keyword
					// and gui-word sets, so a word in both statements and keywords takes the
					// statement colour.
					int toknum = t.getToknum();
					if (toknum != tok.LOW_VALUE && toknum != tok.LOW_VALUES && toknum != tok.HIGH_VALUE
							&& toknum != tok.HIGH_VALUES && toknum != tok.NULL && toknum != tok.NULLS
							&& toknum != tok.QUOTE && toknum != tok.QUOTES && toknum != tok.SPACE
							&& toknum != tok.SPACES && toknum != tok.ZERO && toknum != tok.ZEROS
							&& toknum != tok.ZEROES) {
						if (tok.statements.contains(t.getWord().toUpperCase())) {
							prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
									cp.getColor(cp.STATEMENTS_FRG), isDebugLine, errorWarningType, cp);
						} else if (tok.keywords.contains(t.getWord().toUpperCase())
								|| tok.guiwords.contains(t.getWord().toUpperCase())) {
							prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
									cp.getColor(cp.KEYWORDS_FRG), isDebugLine, errorWarningType, cp);
						} else {
							// A word whose absolute offset and length equal the stored hover
							// hyperlink gets the link underline instead of the line's error or
							// warning type. Other unknown words keep the default foreground,
							// because their colour is null.
							if (velteraEditor != null && (offset + t.getOffset()) == velteraEditor.hyperlinkWordOffset
									&& t.getWord().length() == velteraEditor.hyperlinkWordLength) {
								prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
										null, isDebugLine, TokenType.LINK, cp);
							} else {
								prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
										null, isDebugLine, errorWarningType, cp);
							}
						}
					} else {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
								cp.getColor(cp.FIGURATIVE_CONST_FRG), isDebugLine, errorWarningType, cp);
					}
					first = isFirstToken(t, format, areaA);
				}
					break;

				// Decides whether the token's leading '*>' or '|' lies in the sequence or
				// indicator area, using the tab-expanded column. In fixed and long-line formats,
				// '*>' must start before endComment and '|' before areaA. In variable format the
				// same rules apply, except that '*>' must also start after column 0. Without such
				// a marker, the whole token is coloured as a comment.
				case 10005: {
					int o = getRealOffset(t.getOffset(), lineText);
					String marker = null;
					if (isFixedFormat || isLongLineFormat) {
						if (t.getWord().startsWith("*>") && o < endComment) {
							marker = "*>";
						} else if (t.getWord().startsWith("|") && o < areaA) {
							marker = "|";
						}
					}
					if (marker == null && isVariableFormat) {
						if (t.getWord().startsWith("*>") && o < endComment && o > 0) {
							marker = "*>";
						} else if (t.getWord().startsWith("|") && o < areaA) {
							marker = "|";
						}
					}
					if (marker == null) {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
								cp.getColor(cp.COMMENTS_FRG), isDebugLine, errorWarningType, cp);
						break;
					}
					// marker inside the sequence/indicator area: blank it and restyle the line
					String prefix = lineText.substring(0, t.getOffset());
					for (int i = 0; i < marker.length(); i++) {
						prefix = prefix + " ";
					}
					// The rebuilt line is the text before the token, one space per marker
					// character and the rest of this token's word. Format 0 is passed, so an
					// editor instance falls back to its own format in the recursive call.
					return lineGetStyle(prefix + t.getWord().substring(marker.length()), offset, velteraEditor, 0, c,
							tok, isSyntaxEnabled);
				}

				// Only a '*>' or '|' at the start of the word counts here. Other words are styled
				// plainly, and only non-blank ones update first. In variable format, '*>'
				// qualifies before endComment, and '|' qualifies from column 1 up to, but not
				// including, areaA.
				case 10016:
				case 10020: {
					String marker;
					if (t.getWord().startsWith("*>")) {
						marker = "*>";
					} else if (t.getWord().startsWith("|")) {
						marker = "|";
					} else {
						if (t.getWord().trim().length() > 0) {
							first = isFirstToken(t, format, areaA);
						}
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor, null,
								isDebugLine, errorWarningType, cp);
						break;
					}
					int o = getRealOffset(t.getOffset(), lineText);
					boolean isStar = marker.equals("*>");
					boolean inFixedArea = isStar ? o < endComment : o < areaA;
					boolean inVariableArea = isStar ? o < endComment : (o < areaA && o > 0);
					// A marker outside those areas colours the whole token as a comment.
					if (!((isFixedFormat || isLongLineFormat) && inFixedArea)
							&& !(isVariableFormat && inVariableArea)) {
						prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
								cp.getColor(cp.COMMENTS_FRG), isDebugLine, errorWarningType, cp);
						first = isFirstToken(t, format, areaA);
						break;
					}
					// marker inside the sequence/indicator area: blank it and restyle the line
					String prefix = lineText.substring(0, t.getOffset());
					for (int i = 0; i < marker.length(); i++) {
						prefix = prefix + " ";
					}
					return lineGetStyle(prefix + t.getWord().substring(marker.length()), offset, velteraEditor, 0, c,
							tok, isSyntaxEnabled);
				}

				case 10017:
					prevend = addStyleRanges(v, offset, t.getOffset(), prevend, t.getWord(), velteraEditor,
							cp.getColor(cp.NUMERIC_CONST_FRG), isDebugLine, errorWarningType, cp);
					first = isFirstToken(t, format, areaA);
					break;
				}
			}
			// After the loop in fixed format, the text after the last token is checked within the
			// first 72 columns; shorter lines are padded with spaces. If that text starts with a
			// double or single quote, the remainder from that column gets the string colour,
			// clipped against prevend as usual.
			if (isFixedFormat && tp != null) {
				int index = tp.getOffset() + tp.getWord().length();
				if (index < lineText.length()) {
					String line = lineText;
					if (lineText.length() > 72) {
						line = lineText.substring(0, 72);
					} else if (lineText.length() < 72) {
						StringBuilder sb = new StringBuilder(lineText);
						for (int i = lineText.length(); i < 72; i++) {
							sb.append(' ');
						}
						line = sb.toString();
					}
					String remains = line.substring(index, line.length());
					if (remains.length() > 0) {
						char c1 = remains.charAt(0);
						if (c1 == '"' || c1 == '\'') {
							addStyleRanges(v, offset, index, prevend, remains, velteraEditor,
									cp.getColor(cp.STRING_CONST_FRG), isDebugLine, errorWarningType, cp);
						}
					}
				}
			}
		} else {
			// With highlighting off, the whole line is one range with the default colour. It still
			// carries the debug colour, the line's underline, and the selected-fragment background
			// if the whole line equals that name.
			addStyleRanges(v, offset, 0, prevend, lineText, velteraEditor, null, isDebugLine, errorWarningType, cp);
		}
		StyleRange[] ret = new StyleRange[v.size()];
		v.toArray(ret);
		return ret;
	}

	/**
	 * True only for format-1 tokens that start before areaA. Callers store the result in first,
	 * which governs level-number colouring of the following token.
	 */
	private static boolean isFirstToken(IToken t, int format, int areaA) {
		return format == 1 && t.getOffset() < areaA;
	}

	/**
	 * The F4 key and the menu entries need a workspace file, because openEditor builds its input
	 * from that file.
	 */
	protected boolean canOpenVelteraCopyViewEditor() {
		if (getFileEditorInput() != null)
			return true;
		return false;
	}

	protected boolean canOpenServiceEditor() {
		if (getFileEditorInput() != null)
			return true;
		return false;
	}

	@Override
	protected void createActions() {
		super.createActions();

		IAction codeCompletition = new TextOperationAction(IsresourceBundle.getBundle(),
				"codeCompletition.", this, 13); //$NON-NLS-1$

		codeCompletition.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals"); //$NON-NLS-1$
		setAction("CodeCompletitionAction", codeCompletition); //$NON-NLS-1$

		final IAction folding = new ToggleFoldingAction(IsresourceBundle.getBundle(), "enableFoldingAction.", this); //$NON-NLS-1$
		folding.setActionDefinitionId("org.eclipse.ui.edit.text.folding.toggle"); //$NON-NLS-1$
		setAction("EnableFolding", folding); //$NON-NLS-1$

		setAction("com.veltera.plugins.editor.actions.ExpandTabsToSpacesAction", new ExpandTabsToSpacesAction(
				IsresourceBundle.getBundle(), "expandTabsToSpacesAction.", this)); //$NON-NLS-1$

		setAction("com.veltera.plugins.editor.actions.OpenDeclarationAction", new OpenDeclarationAction(this)); //$NON-NLS-1$

		if (getViewer() != null && getViewer().getTextWidget() != null) {
			getViewer().getTextWidget().addKeyListener(KeyListener.keyPressedAdapter((e) -> {
				// F3 resolves the selected text from the smaller selection end, so a selection
				// made backwards works as well.
				if (e.keyCode == SWT.F3) {
					Point selpt = getViewer().getTextWidget().getSelection();
					goToDeclaration(getViewer().getTextWidget().getSelectionText(), Math.min(selpt.x, selpt.y));
				} else if (canOpenVelteraCopyViewEditor() && e.keyCode == SWT.F4) {
					openVelteraExpandedEditor();
				} else if (canOpenServiceEditor() && e.keyCode == SWT.F6) {
					openServiceEditor();
				}
			}));

			getViewer().getTextWidget().addMouseListener(MouseListener.mouseDownAdapter((event) -> {
				// Stored for getLastMouseDownLine. Only the left button restarts the highlight
				// timer.
				lastMouseDownLine = getViewer().getTextWidget().getLineIndex(event.y);
				if (event.button == 1)
					highlighterTimer.restart();
			}));

			// On each caret move, this restarts fragment highlighting and repaints the ruler so
			// its caret column follows. Unless synchOutline is off, it also selects the caret
			// line's innermost fragment in the outline when that differs from the outline's
			// current first element. Range highlighting in the outline is switched off during that
			// selection and then restored to its previous value.
			caretListener = new CaretListener() {
				@Override
				public void caretMoved(CaretEvent event) {
					highlighterTimer.restart();
					if (horizontalRuler != null) {
						horizontalRuler.redraw();
					}
					if (synchOutline) {
						try {
							IsFragment f = getFragmentAtLine(
									getViewer().getDocument().getLineOfOffset(event.caretOffset));
							VelteraOutlinePage velteraOutlinePage = (VelteraOutlinePage) getOutlinePage();
							if (f != null && velteraOutlinePage != null) {
								ISelection s = velteraOutlinePage.getSelection();
								if (s instanceof IStructuredSelection && !PluginUtilities
										.equals(((IStructuredSelection) s).getFirstElement(), f)) {
									boolean oldhighlighted = velteraOutlinePage.getHighlightEditorRange();
									velteraOutlinePage.setHighlightEditorRange(false);
									velteraOutlinePage.setSelection(new StructuredSelection(f));
									velteraOutlinePage.setHighlightEditorRange(oldhighlighted);
								}
							}
						} catch (BadLocationException e) {
						}
					}
				}
			};
			getViewer().getTextWidget().addCaretListener(caretListener);
		}
	}

	public boolean goToDeclaration(String word, int offs) {
		return goToDeclaration(word, null, offs);
	}

	/**
	 * Resolves word in the scope chosen by offs and parent, as findSelectedFragment does; if that
	 * fails, the last highlighted fragment name is tried in the same scope. On success, the
	 * open-declaration action registered in createActions is pointed at the fragment and run, and
	 * true is returned.
	 */
	public boolean goToDeclaration(String word, String parent, int offs) {
		IsFragment fragment = findSelectedFragment(word, parent, offs);
		if (fragment == null && lastSelectedFragment != null) {
			fragment = findSelectedFragment(lastSelectedFragment, parent, offs);
		}
		if (fragment != null) {
			OpenDeclarationAction od = (OpenDeclarationAction) getAction(
					"com.veltera.plugins.editor.actions.OpenDeclarationAction"); //$NON-NLS-1$
			od.setSelection(fragment);
			od.run();
			return true;
		}
		return false;
	}

	/**
	 * Name of the fragment last found under the caret. lineGetStyle highlights every matching
	 * word, and goToDeclaration and the context menu fall back to this name.
	 */
	private String lastSelectedFragment;

	/**
	 * Runs from the highlighter timer. It takes the word around the caret as an offset and length
	 * pair from the double-click selector, trims it, and resolves it in the caret's scope; on
	 * success it stores the name and redraws. An unresolved word leaves the previous name and its
	 * highlight in place.
	 */
	private void highlightSelectedFragment() {
		if (getViewer() == null || getViewer().getTextWidget() == null)
			return;
		int caretOffset = getViewer().getTextWidget().getCaretOffset();
		int offsets[] = VelteraDoubleClickSelector.matchWord(getViewer(), caretOffset);
		if (offsets != null) {
			int offs = offsets[0];
			int len = offsets[1];
			if (len > 0) {
				try {
					String txt = getViewer().getDocument().get(offs, len).trim();
					if (findSelectedFragment(txt, offs) != null) {
						lastSelectedFragment = txt;
						redraw();
					}
				} catch (BadLocationException e) {
				}
			}
		}
	}

	/**
	 * Runs from the hover timer on the display thread. The line around the last mouse position is
	 * searched for a variable name, which is cut before an opening parenthesis, so 'ITEM(3)'
	 * becomes 'ITEM'. Without a name, the plain matched word is resolved instead. A hit stores the
	 * link and redraws so lineGetStyle underlines it; a miss clears an earlier link.
	 */
	private void setHyperlinkWord() {
		if (getViewer() == null || getViewer().getTextWidget() == null)
			return;
		IsFragment selectedFragment = null;
		String word = null;
		int offsets[] = null;
		if (lastMouseOverOffset >= 0) {
			int caretOffset = lastMouseOverOffset;
			offsets = VelteraDoubleClickSelector.matchWord(getViewer(), caretOffset);
			if (offsets != null) {
				int offs = offsets[0];
				int len = offsets[1];
				if (len > 0) {
					try {
						IDocument doc = getViewer().getDocument();
						IRegion line = doc.getLineInformationOfOffset(caretOffset);
						int offsetInLine = caretOffset - line.getOffset();
						String lineString = doc.get(line.getOffset(), line.getLength());

						word = PluginUtilities.findVariableName(lineString, offsetInLine, true);
						if (word != null && word.length() > 0) {
							int idx = word.indexOf('(');
							if (idx > 0) {
								word = word.substring(0, idx);
							}
							selectedFragment = findSelectedFragment(word, offs);
						} else {
							selectedFragment = findSelectedFragment(doc.get(offs, len).trim(), offs);
						}
					} catch (BadLocationException e) {
					}
				}
			}
		}
		if (selectedFragment != null) {
			// The stored range is the matched word's, not the variable name's, so the underline
			// lands on the token at that offset; hyperlinkWord stays null when the plain word was
			// used.
			hyperlinkWordOffset = offsets[0];
			hyperlinkWordLength = offsets[1];
			hyperlinkWord = word;
			getViewer().getTextWidget().redraw();
		} else if (hyperlinkWordOffset >= 0) {
			resetHyperlinkWord();
		}
	}

	/**
	 * An offset and length of -1 match no token, so the redraw removes the link underline.
	 */
	private void resetHyperlinkWord() {
		hyperlinkWordLength = -1;
		hyperlinkWordOffset = -1;
		hyperlinkWord = null;
		getViewer().getTextWidget().redraw();
	}

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		StyledText st;
		if (getViewer() != null && (st = getViewer().getTextWidget()) != null) {
			Point selpt = st.getSelection();
			IsFragment selectedfragment = findSelectedFragment(st.getSelectionText(), Math.min(selpt.x, selpt.y));
			if (selectedfragment == null && lastSelectedFragment != null) {
				selectedfragment = findSelectedFragment(lastSelectedFragment, Math.min(selpt.x, selpt.y));
			}
			if (selectedfragment != null) {
				OpenDeclarationAction od = (OpenDeclarationAction) getAction(
						"com.veltera.plugins.editor.actions.OpenDeclarationAction");
				od.setSelection(selectedfragment);
				menu.add(od);
			}
			if (canOpenVelteraCopyViewEditor()) {
				VelteraBaseAction action = new VelteraBaseAction(() -> openVelteraExpandedEditor());
				action.setText(
						IsresourceBundle.getString("open_is_exp_editor_lbl") + "\t" + "F4");
				menu.add(action);
				VelteraBaseAction srvaction = new VelteraBaseAction(() -> openServiceEditor());
				srvaction.setText(IsresourceBundle.getString("open_srv_editor_lbl") + "\t" + "F6");
				menu.add(srvaction);
			}
		}
		addAction(menu, "CodeCompletitionAction"); //$NON-NLS-1$
	}

	private void openVelteraExpandedEditor() {
		openEditor("com.veltera.plugins.editor.VelteraExpandedCopyEditor"); //$NON-NLS-1$
	}

	private void openServiceEditor() {
		openEditor("com.veltera.plugins.editor.ServiceEditor"); //$NON-NLS-1$
	}

	/**
	 * Opens the file in the editor with the given id. MATCH_INPUT | MATCH_ID makes the workbench
	 * reuse an editor already open on the same file with that id. getFileEditorInput must be
	 * non-null, which the key and menu guards ensure; a failure to open is only printed.
	 */
	private void openEditor(String editorID) {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
					new FileEditorInput(getFileEditorInput().getFile()), editorID, true,
					IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the explicit override, or 0 when none is set; getFormat gives the effective
	 * format.
	 */
	public int getSourceFormat() {
		return editorFormat;
	}

	/**
	 * These setters store an explicit format that getFormat prefers to the file's: 1 ansi, 5
	 * variable, 6 long-line, 2 terminal, 3 free, and 0 to fall back to the file or project
	 * setting. Each one repaints the margins and band image, then notifies the listeners.
	 */
	public void setSourceFormatAnsi() {
		editorFormat = 1;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	public void setSourceFormatVariable() {
		editorFormat = 5;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	public void setSourceFormatLongLine() {
		editorFormat = 6;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	public void setSourceFormatTerminal() {
		editorFormat = 2;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	public void setSourceFormatFree() {
		editorFormat = 3;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	public void setSourceFormatDefault() {
		editorFormat = 0;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	/**
	 * Explicit format override, or 0 for none.
	 */
	private int editorFormat = 0;

	/**
	 * Listeners are called in registration order, all with the same event object.
	 */
	protected void fireSourceFormatChangedEvent() {
		if (editorListeners.size() > 0) {
			VelteraEditorEvent event = new VelteraEditorEvent(this);
			for (VelteraEditorListener l : editorListeners) {
				l.sourceFormatChanged(event);
			}
		}
	}

	protected void fireEditorSavedEvent() {
		if (editorListeners.size() > 0) {
			VelteraEditorEvent event = new VelteraEditorEvent(this);
			for (VelteraEditorListener l : editorListeners) {
				l.editorSaved(event);
			}
		}
	}

	public IsFragment findSelectedFragment(String var, int offs) {
		return findSelectedFragment(var, null, offs);
	}

	/**
	 * Chooses the scope first. With offs >= 0, the scope is whatever getCurrFragment(offs)
	 * returns. With a negative offs and a parent name, it is the second-level fragment of that
	 * name under a CLASS root. Otherwise it is the program root. Within the scope, a variable
	 * declaration named var is preferred to a paragraph, and without a scope the result is null.
	 */
	public IsFragment findSelectedFragment(String var, String pVar, int offs) {
		IsFragment parent;
		if (offs >= 0) {
			parent = getCurrFragment(offs);
		} else if (pVar != null) {
			parent = null;
			IsFragment fr = getProgramFragment();
			if (fr != null && fr.type == IsFragment.CLASS) {
				IsFragment[] divfs = fr.getChildren();
				for (int i = 0, size = divfs.length; i < size; i++) {
					// The inner break ends only the scan of one child list, so when several
					// children carry the name, the last one found is used.
					IsFragment[] fs = divfs[i].getChildren();

					for (IsFragment f : fs) {
						if (f.getName().equals(pVar)) {
							parent = f;
							break;
						}
					}
				}
			}
		} else {
			parent = getProgramFragment();
		}

		IsFragment fragment = null;
		if (parent != null && (fragment = parent.getVarDecl(var)) == null) {
			fragment = parent.getParagraph(var);
		}
		return fragment;
	}

	private Vector<VelteraEditorListener> editorListeners = new Vector<>();

	/**
	 * Adds a listener once; a duplicate is ignored.
	 */
	public void addVelteraEditorListener(VelteraEditorListener listener) {
		if (!editorListeners.contains(listener)) {
			editorListeners.addElement(listener);
		}
	}

	public void removeVelteraEditorListener(VelteraEditorListener listener) {
		editorListeners.removeElement(listener);
	}

	private boolean needRefreshOnClose;

	public boolean isNeedRefreshOnClose() {
		return needRefreshOnClose;
	}

	protected void handleVisibleDocumentChanged(DocumentEvent event) {
	}

	/**
	 * Only file-backed editors keep this flag, because dispose refreshes the workspace file behind
	 * the input.
	 */
	public void setNeedRefreshOnClose(boolean needRefreshOnClose) {
		if (getFileEditorInput() != null)
			this.needRefreshOnClose = needRefreshOnClose;
	}

	/**
	 * Saves collapsed folding ranges in the file's 'clp_prj_ann' property as 'offset,length' pairs
	 * separated by ';'. For example, collapsed ranges at 120 (length 300) and 900 (length 45) give
	 * '120,300;900,45'. The input must be a FileEditorInput, which dispose checks before calling
	 * this.
	 */
	private void saveProjectionAnnotationsState() {
		if (annotationModel == null)
			return;

		IFile file = ((FileEditorInput) getEditorInput()).getFile();
		StringBuilder sb = new StringBuilder();

		@SuppressWarnings("unchecked")
		Iterator<Annotation> it = annotationModel.getAnnotationIterator();
		while (it.hasNext()) {
			Annotation a = it.next();
			if (a instanceof ProjectionAnnotation) {
				if (((ProjectionAnnotation) a).isCollapsed()) {
					Position p = annotationModel.getPosition(a);
					if (p != null) {
						if (sb.length() > 0) {
							sb.append(';');
						}
						sb.append(p.getOffset()).append(',').append(p.getLength());
					}
				}
			}
		}
		PluginUtilities.setResourcePersistentProperty(file, "clp_prj_ann", sb.toString());
	}

	/**
	 * Parses that property back into positions, or returns null when nothing was saved.
	 * updateFoldingStructure collapses only ranges equal to a saved one, so a range whose offset
	 * or length has changed since saving opens expanded.
	 */
	private Set<Position> getCollapsedPositions() {
		IFile file = ((FileEditorInput) getEditorInput()).getFile();
		String str = PluginUtilities.getResourcePersistentProperty(file, "clp_prj_ann");
		if (str != null && str.length() > 0) {
			Set<Position> l = new HashSet<Position>();
			String sub[] = str.split(";");
			for (String s : sub) {
				String sub2[] = s.split("\\,");
				l.add(new Position(Integer.parseInt(sub2[0]), Integer.parseInt(sub2[1])));
			}
			return l;
		}
		return null;
	}

	/**
	 * Removes the format and preference listeners and saves collapsed and custom foldings while
	 * the projection model still exists. It then detaches the outline and disposes the band image
	 * and configuration, refreshes the file if requested, and only then calls super.dispose.
	 * Setting oldAnnotations to null makes later folding updates return at once.
	 */
	@Override
	public void dispose() {

		IEditorInput ei = getEditorInput();
		if (ei instanceof FileEditorInput) {
			PluginUtilities.removePropertyChangeListener(((FileEditorInput) ei).getFile(),
					formatchangelistener);
			saveProjectionAnnotationsState();
		}
		if (project != null && formatchangelistener != null) {
			PluginUtilities.removePropertyChangeListener(project, formatchangelistener);
		}
		if (ipropchangelist != null)
			getPluginPreferenceStore().removePropertyChangeListener(ipropchangelist);

		if (getOutlinePage() instanceof VelteraOutlinePage) {
			((VelteraOutlinePage) getOutlinePage()).setInput(null);
		}
		oldAnnotations = null;

		copyAnnotations.clear();

		if (oldImage != null)
			oldImage.dispose();

		getConfiguration().dispose();

		// Refreshes the workspace file only when this was requested through setNeedRefreshOnClose;
		// failures are ignored.
		if (needRefreshOnClose) {
			try {
				getFileEditorInput().getFile().refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
			}
		}
		saveCustomFolding();
		super.dispose();
	}

	/**
	 * Writes each custom folding annotation's current position to 'cst_prj_ann' in the same
	 * 'offset,length;...' form. With none, an empty string is written, which loadCustomFolding
	 * treats as nothing saved.
	 */
	private void saveCustomFolding() {
		if (annotationModel == null || !(getEditorInput() instanceof FileEditorInput))
			return;

		IFile file = ((FileEditorInput) getEditorInput()).getFile();
		StringBuilder sb = new StringBuilder();
		for (Iterator<Annotation> i = annotationModel.getAnnotationIterator(); i.hasNext();) {
			Annotation a = i.next();
			if (a instanceof CustomProjectionAnnotation) {
				Position p = annotationModel.getPosition(a);
				if (p != null) {
					if (sb.length() > 0) {
						sb.append(';');
					}
					sb.append(p.getOffset()).append(',').append(p.getLength());
				}
			}
		}
		PluginUtilities.setResourcePersistentProperty(file, "cst_prj_ann", sb.toString());
	}

	/**
	 * Replaces the custom folding set only when the property holds data, so an empty or missing
	 * property keeps the current set. The input must be a FileEditorInput.
	 */
	private void loadCustomFolding() {
		IFile file = ((FileEditorInput) getEditorInput()).getFile();
		String str = PluginUtilities.getResourcePersistentProperty(file, "cst_prj_ann");
		if (str != null && str.length() > 0) {
			customFoldings = new HashSet<Position>();
			String sub[] = str.split(";");
			for (String s : sub) {
				String sub2[] = s.split("\\,");
				customFoldings.add(new Position(Integer.parseInt(sub2[0]), Integer.parseInt(sub2[1])));
			}
		}
	}

	protected ContentOutlinePage outlinePage;

	/**
	 * Created on first use; callers cast the result to VelteraOutlinePage.
	 */
	public ContentOutlinePage getOutlinePage() {
		if (outlinePage == null) {
			outlinePage = new VelteraOutlinePage(this);
		}
		return outlinePage;
	}

	public String getLastSelectedFragment() {
		return lastSelectedFragment;
	}

	/**
	 * The checks run in a fixed order: the editor itself, show-in support, the outline page, the
	 * projection adapters and then the property sheet, before the superclass. For non-file inputs
	 * inside a multi-page editor, the show-in request goes to the enclosing editor.
	 */
	@Override
	public Object getAdapter(Class required) {
		if (IEditorPart.class == required) {
			return this;
		}

		if (IShowInSource.class == required) {
			final FileEditorInput input = getFileEditorInput();
			if (input != null) {
				return new IShowInSource() {
					@Override
					public ShowInContext getShowInContext() {
						return new ShowInContext(input.getFile(), new StructuredSelection(input.getFile()));
					}
				};
			} else {
				IEditorSite site;
				if (((site = getEditorSite()) instanceof MultiPageEditorSite)) {
					return ((MultiPageEditorSite) site).getMultiPageEditor().getAdapter(required);
				}
				return null;
			}
		}

		if (IContentOutlinePage.class.equals(required)) {
			return getOutlinePage();
		}

		Object adapt;
		if (projectionSupport != null && (adapt = projectionSupport.getAdapter(getSourceViewer(), required)) != null)
			return adapt;

		if (required == IPropertySheetPage.class) {
			return getPropertySheetPage();
		}
		return super.getAdapter(required);
	}

	/**
	 * Property sheet page that keeps entries in source order and shows only what the editor passes
	 * to setSelection, ignoring workbench selection changes. Double-clicking a row opens the copy,
	 * call target or repository entry behind its first value.
	 */
	private class AdditionalInfoPropertySheetPage extends PropertySheetPage {
		AdditionalInfoPropertySheetPage() {
			super();
			setSorter(new PropertySheetSorter() {
				public void sort(IPropertySheetEntry[] entries) {
					// Do nothing, no sorting
				}
			});
		}

		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			// ignores workbench selection changes
		}

		void setSelection(ISelection selection) {
			super.selectionChanged(VelteraEditor.this, selection);
		}

		@Override
		public void createControl(Composite parent) {
			super.createControl(parent);
			final Control c = getControl();
			if (c instanceof Tree) {
				final Tree t = (Tree) c;
				t.addMouseListener(MouseListener.mouseDoubleClickAdapter((e) -> {
					TreeItem[] items = t.getSelection();
					if (items.length == 0)
						return;
					Object data = items[0].getData();
					if (data instanceof PropertySheetEntry) {
						Object values[] = ((PropertySheetEntry) data).getValues();
						if (values != null && values.length > 0) {
							if (values[0] instanceof CopyPropertySource) {
								OpenCopyHandler.openCopy(((CopyPropertySource) values[0]).getCopy(),
										getEditorSite().getPage());
							} else if (values[0] instanceof CallFragment) {
								OpenCopyHandler.openCopy((CallFragment) values[0], getProject(),
										getEditorSite().getPage());
							} else if (values[0] instanceof RepositoryPropertySource.Entry){
								OpenCopyHandler.openCopy((RepositoryPropertySource.Entry) values[0], getProject(),
										getEditorSite().getPage());
							} 
						}
					}
				}));
			}
		}
	}

	/**
	 * Appends the whole document text when the viewer exists; the return value is always 0.
	 */
	public int getContentsForPcc(StringBuilder content) throws Exception {
		if (getViewer() != null) {
			content.append(getViewer().getDocument().get());
		}
		return 0;
	}

	/**
	 * The custom source viewer configuration is installed right after the superclass
	 * initialisation.
	 */
	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		initializeConfiguration();
	}

	/**
	 * Text-widget line of the last mouse-down, set by the listener added in createActions.
	 */
	private int lastMouseDownLine;

	public int getLastMouseDownLine() {
		return lastMouseDownLine;
	}

	protected void initializeConfiguration() {
		setSourceViewerConfiguration(new VelteraSourceViewerConfiguration(this));
	}

	/**
	 * Casts the configuration installed by initializeConfiguration.
	 */
	public VelteraSourceViewerConfiguration getConfiguration() {
		return (VelteraSourceViewerConfiguration) super.getSourceViewerConfiguration();
	}

	public boolean isFoldingEnabled() {
		return isFoldingEnabled;
	}

	/**
	 * True only for reconciling mode 0.
	 */
	public boolean isReconcilingEnabled() {
		return reconcilingEnabled == 0;
	}

	public boolean isSourceFormatEnabled() {
		return isSourceFormatEnabled;
	}

	public boolean isShowVerticalLinesEnabled() {
		return isShowVerticalLinesEnabled;
	}

	public boolean isSyntaxHighlightingEnabled() {
		return isSyntaxHighlightingEnabled;
	}

	/**
	 * Builds the ruler menu. It holds the folding toggle and expand or collapse all. It can add a
	 * custom folding for a multi-line selection that passes isCustomFoldingAllowed, and remove the
	 * custom folding at the clicked line or all of them. It ends with the reconciling-mode radio
	 * group, force reconcile and tab expansion.
	 */
	protected void intRulerContextMenuAboutToShow(IMenuManager menu) {
		IAction f = getAction("RulerClick"); //$NON-NLS-1$
		if (f != null)
			menu.add(f);
		final IAction b = getAction("EnableFolding"); //$NON-NLS-1$
		final IPreferenceStore store = getPluginPreferenceStore();
		if (b != null) {
			b.setChecked(isFoldingEnabled);
			menu.add(b);
		}
		menu.add(new VelteraBaseAction(IsresourceBundle.getString("exp_all_folding_lbl"),
				IAction.AS_PUSH_BUTTON, () -> annotationModel.expandAll(0, getViewer().getDocument().getLength())));
		menu.add(new VelteraBaseAction(IsresourceBundle.getString("col_all_folding_lbl"), 
				IAction.AS_PUSH_BUTTON, () -> annotationModel.collapseAll(0, getViewer().getDocument().getLength())));

		IDocument doc = getViewer().getDocument();
		ITextSelection selnode = (ITextSelection) getSelectionProvider().getSelection();
		// A custom folding covers whole lines: from the start of the first selected line to the
		// end of the last, including its delimiter, since getLineLength counts it.
		if (selnode != null && selnode.getEndLine() > selnode.getStartLine()) {
			try {
				int off = doc.getLineOffset(selnode.getStartLine());
				int endOff = doc.getLineOffset(selnode.getEndLine()) + doc.getLineLength(selnode.getEndLine());
				Position p = new Position(off, endOff - off);
				if (isCustomFoldingAllowed(p)) {
					menu.add(new VelteraBaseAction(IsresourceBundle.getString("add_cust_folding_lbl"), 
							IAction.AS_PUSH_BUTTON, () -> addCustomFolding(p)));
				}
			} catch (BadLocationException e) {
			}
		}
		// Uses the line of the last ruler click, not the selection.
		Position csfold = getCustomFolding(getVRuler().getLineOfLastMouseButtonActivity());
		if (csfold != null) {
			menu.add(new VelteraBaseAction(IsresourceBundle.getString("remove_cust_folding_lbl"), 
					IAction.AS_PUSH_BUTTON, () -> removeCustomFolding(csfold)));
		}
		if (!customFoldings.isEmpty())
			menu.add(new VelteraBaseAction(IsresourceBundle.getString("remove_all_cust_folding_lbl"), 
					IAction.AS_PUSH_BUTTON, () -> removeAllCustomFoldings()));

		// The radio items write 0, 1 or 2 to the store, and the constructor's listener then
		// applies the value. Any value other than 1 or 2 checks 'always' and disables force
		// reconciling.
		int reconcilingEnabled = VelteraEditorPlugin.getIntFromStore("veltera.reconciling.enabled");
		MenuManager reconihlingMenu = new MenuManager(IsresourceBundle.getString("en_reconc_lbl"));
		Action always = new VelteraBaseAction(IsresourceBundle.getString("always_lbl"), IAction.AS_RADIO_BUTTON,
				() -> store.setValue("veltera.reconciling.enabled", 0));
		reconihlingMenu.add(always);
		Action whenOpeningFile = new VelteraBaseAction(IsresourceBundle.getString("when_opening_file_lbl"),
				IAction.AS_RADIO_BUTTON, () -> store.setValue("veltera.reconciling.enabled", 1));
		reconihlingMenu.add(whenOpeningFile);
		Action never = new VelteraBaseAction(IsresourceBundle.getString("never_lbl"), IAction.AS_RADIO_BUTTON,
				() -> store.setValue("veltera.reconciling.enabled", 2));
		reconihlingMenu.add(never);
		boolean enabled = true;
		switch (reconcilingEnabled) {
		case 1:
			whenOpeningFile.setChecked(true);
			break;
		case 2:
			never.setChecked(true);
			break;
		default:
			always.setChecked(true);
			enabled = false;
			break;
		}
		menu.add(reconihlingMenu);
		Action forcereconciling = new VelteraBaseAction(IsresourceBundle.getString("force_reconc_lbl"),
				IAction.AS_PUSH_BUTTON,
				() -> ((VelteraReconcilingStrategy) getConfiguration().getReconciler(getViewer())
						.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE)).reconcile(true));
		forcereconciling.setActionDefinitionId("com.veltera.plugins.editor.commands.forceReconciling");
		forcereconciling.setEnabled(enabled);
		menu.add(forcereconciling);

		IAction action = getAction("com.veltera.plugins.editor.actions.ExpandTabsToSpacesAction");
		if (action != null)
			menu.add(action);
	}

	@Override
	protected final void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);
		intRulerContextMenuAboutToShow(menu);
	}

	@Override
	protected SourceViewerDecorationSupport getSourceViewerDecorationSupport(ISourceViewer viewer) {
		if (fSourceViewerDecorationSupport == null) {
			fSourceViewerDecorationSupport = new MySourceViewerDecorationSupport(viewer, getOverviewRuler(),
					getAnnotationAccess(), getSharedColors());
			configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);
		}
		return fSourceViewerDecorationSupport;
	}

	private VelteraProjectionViewer viewer;

	/**
	 * Creates the projection viewer and wires it up. Text edits drop coverage colouring and record
	 * the edit offset for getCurrFragment. This editor styles lines and backgrounds, and paint and
	 * resize events maintain the band image. Mouse moves drive the hover hyperlink, and one margin
	 * painter is prepared per margin column.
	 */
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		fAnnotationAccess = createAnnotationAccess();
		fOverviewRuler = createOverviewRuler(this.getSharedColors());
		viewer = new VelteraProjectionViewer(this, parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);

		// Any text change ends coverage colouring until setCoverage or setMainProgramEditor
		// supplies a view again.
		viewer.addTextListener((e) -> {
			lastTextEventOffs = e.getOffset();
			coverageView = null;
			coverageProgramName = null;
			coverageFileIndex = 0;
		});
		getSourceViewerDecorationSupport(viewer);

		// The widget calls lineGetStyle and lineGetBackground for each line it paints.
		viewer.getTextWidget().addLineStyleListener(this);

		viewer.addMyLineBackgroundListener(this);

		viewer.getTextWidget().addListener(SWT.Paint, getTextPaintListener());
		viewer.getTextWidget().addListener(SWT.Resize, getTextPaintListener());

		viewer.getTextWidget().addListener(SWT.MouseMove, (e) -> {
			// Moves made with a button held down, such as drags, leave the hover state alone.
			if ((e.stateMask & SWT.BUTTON_MASK) != 0) {
				return;
			}

			try {
				Point coord = new Point(e.x, e.y);
				// getOffsetAtLocation throws when the point is not over a character; -1 then means
				// there is no hover word.
				lastMouseOverOffset = viewer.getTextWidget().getOffsetAtLocation(coord);
			} catch (Exception exc) {
				lastMouseOverOffset = -1;
			}

			if (handMouseIconEnabled) {
				if (lastMouseDownLine >= 0 && hyperlinkWordOffset >= 0) {
					// Leaving the underlined word clears the link at once. Restarting the timer
					// lets setHyperlinkWord look for a new link after the delay.
					if (lastMouseOverOffset < hyperlinkWordOffset
							|| lastMouseOverOffset > hyperlinkWordOffset + hyperlinkWordLength) {
						resetHyperlinkWord();
					}
				}
				usernameTimer.restart();
			}
		});

		// Any press, release or click stops the hover timer, which drops a pending hyperlink
		// lookup.
		viewer.getTextWidget().addMouseListener(new PluginUtilities.ExtendedMouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
				usernameTimer.stop();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				usernameTimer.stop();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				usernameTimer.stop();
				if (e.count != 1)
					return;
				try {
					int offs = viewer.getTextWidget().getOffsetAtLocation(new Point(e.x, e.y));
					if (hyperlinkWord != null && hyperlinkWord.length() > 0) {
						goToDeclaration(hyperlinkWord, hyperlinkWordOffset);
					} else {
						if (hyperlinkWordOffset >= 0 && hyperlinkWordOffset <= offs
								&& hyperlinkWordOffset + hyperlinkWordLength >= offs) {
							String varname = viewer.getTextWidget().getText(hyperlinkWordOffset,
									hyperlinkWordOffset + hyperlinkWordLength - 1);
							goToDeclaration(varname, hyperlinkWordOffset);
						}
					}
					resetHyperlinkWord();
				} catch (Exception exc) {
				}
			}
		});
		
		marginPainters = new MarginPainter[margins.length];
		for (int i = 0; i < margins.length; i++) {
			marginPainters[i] = new MarginPainter(viewer);
			marginPainters[i].setMarginRulerColumn(margins[i]);
		}	
		return viewer;
	}

	private TextPaintListener getTextPaintListener() {
		if (textPaintListener == null) {
			textPaintListener = new TextPaintListener();
		}
		return textPaintListener;
	}

	/**
	 * Rebuilds the band image only when horizontal scrolling has changed or the widget was
	 * resized, because the image is drawn relative to the scroll offset and the client width.
	 */
	private class TextPaintListener implements Listener {

		@Override
		public void handleEvent(Event event) {
			StyledText text = viewer.getTextWidget();
			if (text == null)
				return;
			int horizontalPixel = text.getHorizontalPixel();
			if (horizontalPixel != lastHorizontalPixel || event.type == SWT.Resize) {
				rebuildImage(text);
				if (horizontalRuler != null && horizontalRuler.isVisible()) {
					horizontalRuler.redraw();
				}
				lastHorizontalPixel = horizontalPixel;
			}
		}
	}

	/**
	 * Repaints the margins and the band image for the current format; a disposed widget is left
	 * alone.
	 */
	public void refreshEditor() {
		if (getViewer() != null && getViewer().getTextWidget() != null) {
			if (getViewer().getTextWidget().isDisposed())
				return;
			drawVerticalLines();
			rebuildImage(viewer.getTextWidget());
		}
	}

	/**
	 * Deactivates every margin painter first. Then, when delimiter lines are enabled, it paints
	 * the index list for the current format; a format that is none of the four named ones uses the
	 * free list, column 512.
	 */
	private void drawVerticalLines() {
		for (MarginPainter p : marginPainters) {
			p.deactivate(false);
		}
		if (isShowVerticalLinesEnabled()) {
			int format = getFormat();
			boolean isVariableFormat = PluginUtilities.isVariableFormat(format);
			boolean isFixedFormat = PluginUtilities.isAnsiFixedFormat(format);
			boolean isLongLineFormat = PluginUtilities.isLongLineFormat(format);
			boolean isTermStyleFormat = PluginUtilities.isTerminalFormat(format);

			ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
			int[] myMargins;
			if (isFixedFormat) {
				myMargins = ansiMarginsIdxs;
			} else if (isVariableFormat) {
				myMargins = varMarginsIdxs;
			} else if (isLongLineFormat) {
				myMargins = longMarginsIdxs;
			} else if (isTermStyleFormat) {
				myMargins = termMarginsIdxs;
			} else {
				myMargins = freeMarginsIdxs;
			}

			for (int idx : myMargins) {
				marginPainters[idx].initialize();
				marginPainters[idx].setMarginRulerColor(cp.getColor(cp.DELIMITER_AREA_FRG));
				marginPainters[idx].paint(IPainter.INTERNAL);
			}
		}
	}

	private Image oldImage;

	/**
	 * Draws a strip one pixel high and as wide as the client area, with a colour band per column
	 * region shifted left by the horizontal scroll. It installs the strip as the widget's
	 * background image, which SWT tiles down the control. With character width 8 and no scroll,
	 * fixed format gets bands at pixels 0-47, 48-55, 56-87, 88-575, 576-639 and 640 onward. When
	 * the feature is disabled, null removes the image.
	 */
	private void rebuildImage(StyledText text) {
		if (text == null)
			return;

		Image newImage = null;

		int format = getFormat();

		boolean isVariableFormat = PluginUtilities.isVariableFormat(format);
		boolean isFixedFormat = PluginUtilities.isAnsiFixedFormat(format);
		boolean isLongLineFormat = PluginUtilities.isLongLineFormat(format);
		boolean isTermStyleFormat = PluginUtilities.isTerminalFormat(format);
		boolean isFree = PluginUtilities.isFreeFormat(format);
		if (isSourceFormatEnabled() && (isFixedFormat || isVariableFormat || isLongLineFormat
				|| isTermStyleFormat || isFree)) {
			Rectangle area = text.getClientArea();

			int hpixel = text.getHorizontalPixel();
			newImage = new Image(text.getDisplay(), Math.max(area.width, 1), 1);
			GC gc = new GC(newImage);
			gc.setFont(text.getFont());
			FontMetrics fm = gc.getFontMetrics();
			int charwidth = fm.getAverageCharWidth();
			Color backup = gc.getBackground();
			Color backupfg = gc.getForeground();
			ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
			if (isFixedFormat || isVariableFormat || isLongLineFormat) {
				// Each band is drawn only while its right edge lies right of the scroll position;
				// its left edge is clamped to the client origin and its width reduced by the part
				// scrolled off. With width 8 and 20 pixels scrolled, the first band is 28 pixels
				// wide and the second starts at x + 28.
				if (hpixel < charwidth * 6) {
					int width = charwidth * 6 - hpixel;
					int offs = area.x;
					gc.setBackground(cp.getSourceFormatColor(format, 1));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				if (hpixel < charwidth * 7) {
					int offs = area.x + Math.max(0, charwidth * 6 - hpixel);
					int width = charwidth - Math.max(0, hpixel - charwidth * 6);
					gc.setBackground(cp.getSourceFormatColor(format, 2));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				if (hpixel < charwidth * 11) {
					int offs = area.x + Math.max(0, charwidth * 7 - hpixel);
					int width = charwidth * 4 - Math.max(0, hpixel - charwidth * 7);
					gc.setBackground(cp.getSourceFormatColor(format, 3));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				if (isFixedFormat) {
					if (hpixel < charwidth * 72) {
						int offs = area.x + Math.max(0, charwidth * 11 - hpixel);
						// Columns 12 to 72 make a band 61 columns wide.
						int width = charwidth * 61 - Math.max(0, hpixel - charwidth * 11);
						gc.setBackground(cp.getSourceFormatColor(format, 4));
						gc.fillRectangle(offs, area.y, width, 1);
					}
					if (hpixel < charwidth * 80) {
						int offs = area.x + Math.max(0, charwidth * 72 - hpixel);
						int width = charwidth * 8 - Math.max(0, hpixel - charwidth * 72);
						gc.setBackground(cp.getSourceFormatColor(format, 5));
						gc.fillRectangle(offs, area.y, width, area.height);
					}
					// The last band runs from column 81 to the right edge and is drawn only when
					// part of it is visible.
					int offs = area.x + Math.max(0, charwidth * 80 - hpixel);
					int width = area.width - offs;
					if (width > 0) {
						gc.setBackground(cp.getSourceFormatColor(format, 6));
						gc.fillRectangle(offs, area.y, width, 1);
					}
				} else if (isVariableFormat) {
					if (hpixel < charwidth * 250) {
						int offs = area.x + Math.max(0, charwidth * 11 - hpixel);
						int width = charwidth * 239 - Math.max(0, hpixel - charwidth * 11);
						gc.setBackground(cp.getSourceFormatColor(format, 4));
						gc.fillRectangle(offs, area.y, width, area.height);
					}
					int offs = area.x + Math.max(0, charwidth * 250 - hpixel);
					int width = area.width - offs;
					if (width > 0) {
						gc.setBackground(cp.getSourceFormatColor(format, 6));
						gc.fillRectangle(offs, area.y, width, 1);
					}
				} else {
					int offs = area.x + Math.max(0, charwidth * 11 - hpixel);
					int width = area.width - offs;
					if (width > 0) {
						gc.setBackground(cp.getSourceFormatColor(format, 4));
						gc.fillRectangle(offs, area.y, width, 1);
					}
				}
			} else if (isTermStyleFormat) {
				// Terminal format has bands for column 1, columns 2-4 and columns 5-512, then the
				// rest.
				if (hpixel < charwidth * 1) {
					int width = charwidth * 1 - hpixel;
					int offs = area.x;
					gc.setBackground(cp.getSourceFormatColor(format, 2));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				if (hpixel < charwidth * 4) {
					int offs = area.x + Math.max(0, charwidth * 1 - hpixel);
					int width = charwidth * 3 - Math.max(0, hpixel - charwidth * 1);
					gc.setBackground(cp.getSourceFormatColor(format, 3));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				if (hpixel < charwidth * 512) {
					int offs = area.x + Math.max(0, charwidth * 4 - hpixel);
					int width = charwidth * 508 - Math.max(0, hpixel - charwidth * 4);
					gc.setBackground(cp.getSourceFormatColor(format, 4));
					gc.fillRectangle(offs, area.y, width, area.height);
				}
				int offs = area.x + Math.max(0, charwidth * 512 - hpixel);
				int width = area.width - offs;
				if (width > 0) {
					gc.setBackground(cp.getSourceFormatColor(format, 6));
					gc.fillRectangle(offs, area.y, width, 1);
				}
			} else {
				// Free and other formats have one band up to column 512 and one beyond it.
				if (hpixel < charwidth * 512) {
					int width = charwidth * 512 - hpixel;
					int offs = area.x;
					gc.setBackground(cp.getSourceFormatColor(format, 7));
					gc.fillRectangle(offs, area.y, width, 1);
				}
				int offs = area.x + Math.max(0, charwidth * 512 - hpixel);
				int width = area.width - offs;
				if (width > 0) {
					gc.setBackground(cp.getSourceFormatColor(format, 6));
					gc.fillRectangle(offs, area.y, width, 1);
				}
			}
			gc.setBackground(backup);
			gc.setForeground(backupfg);
			gc.dispose();
		}
		// The previous image is disposed only after the widget has switched to the new one;
		// dispose() frees the last one.
		text.setBackgroundImage(newImage);
		if (oldImage != null) {
			oldImage.dispose();
		}
		oldImage = newImage;
	}

	public IVerticalRuler getVRuler() {
		return super.getVerticalRuler();
	}

	@Override
	public void createPartControl(Composite parent) {
		final Composite rulerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		rulerContainer.setLayout(layout);
		horizontalRuler = new HorizontalRuler(rulerContainer, SWT.NONE);

		// Initial ruler visibility comes from 'veltera.showhruler'; after that, the listener calls
		// setHorizontalRulerVisible.
		boolean visible = VelteraEditorPlugin.getBooleanFromStore("veltera.showhruler");
		horizontalRuler.setVisible(visible);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.heightHint = visible ? horizontalRuler.heightHint : 0;
		horizontalRuler.setLayoutData(layoutData);

		Composite sourceViewerContainer = new Composite(rulerContainer, SWT.NONE);
		sourceViewerContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sourceViewerContainer.setLayout(new FillLayout());
		super.createPartControl(sourceViewerContainer);

		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.error");
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.warning");
		projectionSupport.setHoverControlCreator(new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				return new VelteraInformationControl(parent);
			}
		});
		projectionSupport.install();

		// turn projection mode on
		viewer.doOperation(ProjectionViewer.TOGGLE);

		// Used for folding updates and state persistence; it exists only once projection support
		// is installed.
		annotationModel = viewer.getProjectionAnnotationModel();

		// redraw the text whenever annotations change
		AnnotationModel model = (AnnotationModel) viewer.getAnnotationModel();
		// Registered on both the main and the projection annotation model. The redraw is posted
		// with asyncExec, so it runs on the display thread after the model change.
		IAnnotationModelListener l = (model1) -> {
			if (viewer.getTextWidget() != null) {
				viewer.getTextWidget().getDisplay().asyncExec(() -> redraw());
			}
		};
		model.addAnnotationModelListener(l);
		annotationModel.addAnnotationModelListener(l);

		IVerticalRuler ruler = getVerticalRuler();
		ruler.getControl().addMouseListener(MouseListener.mouseUpAdapter(event -> {
			if (event.button == 1) {
				// if left button
				CopyAnnotation copyAnnotation = getCopyAnnotation(ruler.getLineOfLastMouseButtonActivity());
				// A copy annotation on the clicked ruler line opens its copy; the breakpoint check
				// below still runs.
				if (copyAnnotation != null) {
					OpenCopyHandler.openCopy(VelteraEditor.this, copyAnnotation);
				}
				StyledText t = getViewer().getTextWidget();
				int lineNum = t.getLineIndex(event.y);
				if (lineNum >= 0) {
					IEditorPart editor = (IEditorPart) VelteraEditor.this
							.getAdapter(IEditorPart.class);
					// A breakpoint is toggled only when the line text passes
					// canToggleLineBreakpoints for the current compiler and tokens; failures are
					// printed.
					if (editor != null
							&& VelteraDebugTarget.canToggleLineBreakpoints(compiler, tokens, t.getLine(lineNum))) {
						try {
							VelteraDebugTarget.toggleLineBreakpoints(editor, lineNum);
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}));
	}

	/**
	 * Installs a FastPartitioner that uses the plugin's partition scanner, under the
	 * '__veltera_partitioning' partitioning and with an empty legal content-type list. Documents
	 * without IDocumentExtension3 get no partitioner.
	 */
	protected void setupDocument(IDocument doc) {
		if (doc instanceof IDocumentExtension3) {
			IDocumentExtension3 extension3 = (IDocumentExtension3) doc;
			IDocumentPartitioner partitioner = new FastPartitioner(
					VelteraEditorPlugin.getDefault().getVelteraPartitionScanner(), new String[0]);
			partitioner.connect(doc);
			extension3.setDocumentPartitioner("__veltera_partitioning", partitioner);
		}
	}

	private boolean ccbasOption = false;
	private String charset;

	/**
	 * Resets the charset and the ccbas flag. Workspace files take the charset, project, format and
	 * '-ccbas' option from the file's current setting mode or, when the file has none, from the
	 * project's. Other inputs take the charset from encoded storage and the project from the
	 * adapter. Document setup follows super.doSetInput, which creates the document.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		ccbasOption = false;
		charset = null;
		if (input instanceof FileEditorInput) {
			FileEditorInput fi = (FileEditorInput) input;
			IFile file = fi.getFile();
			charset = file.getCharset();
			setProject(file.getProject());
			String currsettingsmode = PluginUtilities.getCurrentSettingMode(file);
			if (currsettingsmode != null) {
				format = PluginUtilities.getFormat(file, currsettingsmode);
				// The option is on only when the stored '-ccbas' value equals the option-true
				// marker. It enables byte-based columns in lineGetStyle, getCursorPosition and the
				// ruler.
				ccbasOption = "___veltera.option.true"
						.equals(PluginUtilities.getPersistentProperty(file, currsettingsmode, "-ccbas"));
			} else {
				currsettingsmode = PluginUtilities.getCurrentSettingMode(file.getProject());
				format = PluginUtilities.getFormat(file.getProject(), currsettingsmode);
				ccbasOption = "___veltera.option.true".equals(
						PluginUtilities.getPersistentProperty(file.getProject(), currsettingsmode, "-ccbas"));
			}
			// Registered on both file and project, so a change at either level updates the format;
			// dispose removes it from both.
			PluginUtilities.addPropertyChangeListener(file, getFormatChangeListener());
			PluginUtilities.addPropertyChangeListener(project, getFormatChangeListener());
		} else {
			if (input instanceof IStorageEditorInput) {
				IStorage storage = ((IStorageEditorInput) input).getStorage();
				if (storage instanceof IEncodedStorage) {
					charset = ((IEncodedStorage) storage).getCharset();
				}
			}
			setProject(input.getAdapter(IProject.class));
		}
		super.doSetInput(input);
		IDocument doc = getDocumentProvider().getDocument(getEditorInput());
		setupDocument(doc);
	}

	/**
	 * One lazily created listener is shared by file and project, so dispose can remove it from
	 * both. On a source-format property, it re-reads the format from the changed resource, or from
	 * its project when the resource has no setting mode, and repaints.
	 */
	private PropertyChangeListener getFormatChangeListener() {
		if (formatchangelistener == null) {
			formatchangelistener = (event) -> {
				IResource r = (IResource) event.getSource();
				if (PluginUtilities.isSourceFormat(event.getPropertyName())) {
					String currsettingsmode = PluginUtilities.getCurrentSettingMode(r);
					if (currsettingsmode != null) {
						format = PluginUtilities.getFormat(r, currsettingsmode);
					} else {
						format = PluginUtilities.getFormat(r.getProject(),
								PluginUtilities.getCurrentSettingMode(r.getProject()));
					}

					redraw();
					refreshEditor();
				}
			};
		}
		return formatchangelistener;
	}

	public IPreferenceStore getEditorPreferences() {
		return super.getPreferenceStore();
	}

	public IPreferenceStore getPluginPreferenceStore() {
		return VelteraEditorPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Uses the stored value if present and otherwise the store default; getInsertSpacesForTab
	 * reads its key the same way.
	 */
	public int getTabWidth() {
		int tab;
		if (getPluginPreferenceStore().contains("veltera.tabwidth"))
			tab = getPluginPreferenceStore().getInt("veltera.tabwidth");
		else
			tab = getPluginPreferenceStore().getDefaultInt("veltera.tabwidth");
		return tab;
	}

	public boolean getInsertSpacesForTab() {
		boolean insSpace;

		if (getPluginPreferenceStore().contains("veltera.insertspaces"))
			insSpace = getPluginPreferenceStore().getBoolean("veltera.insertspaces");
		else
			insSpace = getPluginPreferenceStore().getDefaultBoolean("veltera.insertspaces");

		return insSpace;
	}

	/**
	 * Parses the comma-separated tab-stop list for the format, so '7,11,15' gives {7, 11, 15}.
	 * Formats 1 and 4 share the ansi list, and other formats without a list give an empty array. A
	 * non-numeric entry throws NumberFormatException.
	 */
	public int[] getTabStops() {
		String s = "";
		switch (getFormat()) {
		case 1:
		case 4:
			if (getPluginPreferenceStore().contains("veltera.tabs.ansi"))
				s = getPluginPreferenceStore().getString("veltera.tabs.ansi");
			else
				s = getPluginPreferenceStore().getDefaultString("veltera.tabs.ansi");
			break;
		case 2:
			if (getPluginPreferenceStore().contains("veltera.tabs.terminal"))
				s = getPluginPreferenceStore().getString("veltera.tabs.terminal");
			else
				s = getPluginPreferenceStore().getDefaultString("veltera.tabs.terminal");
			break;
		case 3:
			if (getPluginPreferenceStore().contains("veltera.tabs.free"))
				s = getPluginPreferenceStore().getString("veltera.tabs.free");
			else
				s = getPluginPreferenceStore().getDefaultString("veltera.tabs.free");
			break;
		case 5:
			if (getPluginPreferenceStore().contains("veltera.tabs.variable"))
				s = getPluginPreferenceStore().getString("veltera.tabs.variable");
			else
				s = getPluginPreferenceStore().getDefaultString("veltera.tabs.variable");
			break;
		case 6:
			if (getPluginPreferenceStore().contains("veltera.tabs.longline"))
				s = getPluginPreferenceStore().getString("veltera.tabs.longline");
			else
				s = getPluginPreferenceStore().getDefaultString("veltera.tabs.longline");
			break;
		default:
			break;
		}
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] tabs = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			tabs[i++] = Integer.parseInt(st.nextToken());
		}
		return tabs;
	}

	/**
	 * One space per tab-width unit, so width 4 gives four spaces; the preference listener installs
	 * it as the viewer's indent prefix.
	 */
	public String getTabSpaces() {
		StringBuilder sb = new StringBuilder();
		int tab = getTabWidth();
		for (int i = 0; i < tab; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * Returns null for inputs that are not workspace files; the F4/F6 actions, refresh on close
	 * and folding persistence all depend on this.
	 */
	public FileEditorInput getFileEditorInput() {
		IEditorInput ei = getEditorInput();
		if (ei instanceof FileEditorInput) {
			return (FileEditorInput) ei;
		}
		return null;
	}

	/**
	 * Format from file or project settings; getFormat returns it only when no explicit
	 * editorFormat is set.
	 */
	private int format;

	public int getFormat() {
		if (editorFormat != 0)
			return editorFormat;
		return format;
	}

	/**
	 * Refreshes asynchronously, and only on an actual change.
	 */
	void setFormat(int format) {
		if (this.format != format) {
			this.format = format;
			Display.getDefault().asyncExec(() -> refreshEditor());
		}
	}

	/**
	 * Exposes the range in the projection viewer, unfolding collapsed regions as needed so the
	 * highlighted text is visible.
	 */
	protected void adjustHighlightRange(int offset, int length) {
		ISourceViewer viewer = getSourceViewer();
		if (viewer instanceof ITextViewerExtension5)
			((ITextViewerExtension5) viewer).exposeModelRange(new Region(offset, length));
	}

	public VelteraProjectionViewer getViewer() {
		return viewer;
	}

	/**
	 * Marks the zero-based line with a zero-length position at its start, which lineGetBackground
	 * and lineGetStyle compare against, then scrolls it into view and redraws. A line outside the
	 * document changes nothing.
	 */
	public void setDebugCurrentLine(int line, String path) {
		try {
			if (getViewer() == null || getViewer().getTextWidget() == null)
				return;
			IDocument doc = getViewer().getDocument();
			debugCurrentLine = new Position(doc.getLineOffset(line));
			getViewer().revealRange(doc.getLineOffset(line), doc.getLineLength(line));
			getViewer().getTextWidget().redraw();
		} catch (BadLocationException e) {
		}
	}

	public void resetDebugCurrentLine() {
		debugCurrentLine = null;
		if (getViewer() == null || getViewer().getTextWidget() == null)
			return;
		getViewer().getTextWidget().redraw();
	}

	public void redraw() {
		VelteraProjectionViewer sw = getViewer();
		if (sw != null && sw.getTextWidget() != null)
			sw.getTextWidget().redraw();
	}

	/**
	 * Redraws only that line's range, clearing its background; lines outside the document are
	 * ignored.
	 */
	public void redrawLine(int line) {
		try {
			TextViewer sw = getViewer();
			if (sw != null) {
				IDocument doc = sw.getDocument();
				if (sw.getTextWidget() != null)
					sw.getTextWidget().redrawRange(doc.getLineOffset(line), doc.getLineLength(line), true);
			}
		} catch (BadLocationException e) {
		}

	}

	public VelteraActionContributor getContributor() {
		return actionContributor;
	}

	public void setContributor(VelteraActionContributor actionContributor) {
		this.actionContributor = actionContributor;
	}

	public int findAndSelect(int widgetOffset, String findString, boolean searchForward, boolean caseSensitive,
			boolean wholeWord, boolean regExSearch) {
		return viewer.findAndSelect(widgetOffset, findString, searchForward, caseSensitive, wholeWord, regExSearch);
	}

	/**
	 * Offset of the last text change, -1 before any; getCurrFragment() uses it.
	 */
	private int lastTextEventOffs = -1;

	private VelteraActionContributor actionContributor;

	/**
	 * Zero-length position at the start of the current debug line, or null.
	 */
	private Position debugCurrentLine;

	private ProjectionAnnotationModel annotationModel;

	/**
	 * Folding annotations currently in the model, in the order of the last update. It is null
	 * after dispose, which stops further folding updates.
	 */
	private List<ProjectionAnnotation> oldAnnotations = new ArrayList<ProjectionAnnotation>();

	/**
	 * User-defined folding ranges, persisted as 'cst_prj_ann'; they are merged into each structure
	 * rebuild.
	 */
	private Set<Position> customFoldings = new HashSet<Position>();

	/**
	 * Copy annotations keyed by zero-based line, used for ruler clicks.
	 */
	private Map<Integer, CopyAnnotation> copyAnnotations = new HashMap<>();

	/**
	 * Rejects a range that crosses the boundary of an existing folding, with one end inside it and
	 * the other outside. With an existing folding at offset 100, length 100, a new range at 150
	 * length 50 is allowed. Ranges at 150 length 100 and at 50 length 100 are rejected, while one
	 * at 50 length 300, which encloses it, is allowed.
	 */
	public boolean isCustomFoldingAllowed(Position newFolding) {
		boolean allowed = true;
		if (oldAnnotations != null) {
			for (ProjectionAnnotation a : oldAnnotations) {
				Position p = annotationModel.getPosition(a);
				if (p != null) {
					if (p.includes(newFolding.offset)) {
						if (p.includes(newFolding.offset + newFolding.length - 1)) {
							allowed = true;
						} else {
							return false;
						}
					} else {
						if (p.includes(newFolding.offset + newFolding.length - 1)) {
							return false;
						}
					}
				}
			}
		}

		return allowed;
	}

	/**
	 * Adds the range, then rebuilds from the current annotation positions with the new one
	 * inserted, so existing annotations are reused and only the new one is created.
	 */
	public void addCustomFolding(Position pos) {
		customFoldings.add(pos);
		List<Position> fragments = new ArrayList<Position>();
		if (oldAnnotations != null) {
			for (ProjectionAnnotation a : oldAnnotations) {
				Position p = annotationModel.getPosition(a);
				if (p != null) {
					fragments.add(p);
				}
			}
		}
		insertPosition(pos, fragments);
		updateFoldingStructure(fragments, false);
	}

	/**
	 * Rebuilds without any annotation whose position equals pos, which deletes that annotation
	 * from the model.
	 */
	public void removeCustomFolding(Position pos) {
		customFoldings.remove(pos);
		List<Position> fragments = new ArrayList<Position>();
		if (oldAnnotations != null) {
			for (ProjectionAnnotation a : oldAnnotations) {
				Position p = annotationModel.getPosition(a);
				if (p != null && !p.equals(pos)) {
					fragments.add(p);
				}
			}
		}
		updateFoldingStructure(fragments, false);
	}

	/**
	 * Keeps only the positions that are not custom foldings, and clears the set so none of the
	 * remaining ranges is created as a custom annotation.
	 */
	public void removeAllCustomFoldings() {
		List<Position> fragments = new ArrayList<Position>();
		if (oldAnnotations != null) {
			for (ProjectionAnnotation a : oldAnnotations) {
				Position p = annotationModel.getPosition(a);
				if (p != null && !customFoldings.contains(p)) {
					fragments.add(p);
				}
			}
		}
		customFoldings.clear();
		updateFoldingStructure(fragments, false);
	}

	/**
	 * Inserts pos before the overlapping fragment with the largest offset. With fragments at 0
	 * (length 1000), 100 (length 500) and 300 (length 100) and pos at 320 length 40, the
	 * candidates are 100 and 300, so pos goes to index 2. A fragment at offset 0 never qualifies,
	 * since its offset must exceed the starting lstOffs of 0; with no candidate, pos goes to the
	 * front.
	 */
	private static void insertPosition(Position pos, List<Position> fragments) {
		int inspos = 0, lstOffs = 0;
		for (int j = 0; j < fragments.size(); j++) {
			Position p = fragments.get(j);
			if (p.overlapsWith(pos.offset, pos.length) && p.offset > lstOffs) {
				lstOffs = p.offset;
				inspos = j;
			}
		}
		fragments.add(inspos, pos);
	}

	/**
	 * Entry point after a new fragment tree arrives. With folding on, it optionally reloads saved
	 * custom foldings, merges them into newFragments and updates the annotations, restoring the
	 * saved collapse state when asked. It then sets the outline input, refreshes the file in the
	 * navigator, and finally runs any pending declaration jump, which needs the new tree.
	 */
	public void updateFoldingStructure(List<Position> newFragments, ProgramFragment prgFragment,
			boolean restoreCollapsedSaved) {
		IEditorInput ei = getEditorInput();
		if (isFoldingEnabled()) {
			if (restoreCollapsedSaved && ei instanceof FileEditorInput) {
				loadCustomFolding();
			}
			// newFragments is modified in place.
			for (Position p : customFoldings) {
				insertPosition(p, newFragments);
			}
			updateFoldingStructure(newFragments, restoreCollapsedSaved);
		}
		VelteraOutlinePage velteraOutlinePage = (VelteraOutlinePage) getOutlinePage();
		if (velteraOutlinePage != null) {
			velteraOutlinePage.setInput(prgFragment);
		}

		// Program Expl. refresh
		IVelteraNavigator navigator = PluginUtilities.findFileNavigator();
		if (navigator != null && ei instanceof FileEditorInput) {
			navigator.refresh(((FileEditorInput) ei).getFile());
		}

		// The pending array holds candidate names followed by the parent name. For example, {A, B,
		// P} tries A and then B under parent P with offset -1, stopping at the first success; the
		// array is cleared either way.
		if (goToDeclaration != null) {
			String ppar = goToDeclaration[goToDeclaration.length - 1];
			for (int i = 0; i < goToDeclaration.length - 1; i++) {
				if (goToDeclaration(goToDeclaration[i], ppar, -1))
					break;
			}
			goToDeclaration = null;
		}
	}

	/**
	 * Shows the program fragment's properties, but only if the property sheet page has been
	 * created.
	 */
	protected void refreshPropertySheetPage() {
		if (propertySheetPage != null)
			propertySheetPage.setSelection(new StructuredSelection(new ProgramPropertySource(getProgramFragment())));
	}

	private String goToDeclaration[];

	public void setGotoDeclaration(String goToDecl[]) {
		this.goToDeclaration = goToDecl;
	}

	/**
	 * Updates the folding annotations in one modifyAnnotations call. For each wanted position, an
	 * existing annotation with an equal position is reused and passed as modified; otherwise a new
	 * one is created. Old annotations left unmatched are deleted, and outline synchronisation is
	 * suspended meanwhile. A position listed twice reuses the old annotation once and gets a new
	 * one for the second entry.
	 */
	private void updateFoldingStructure(List<Position> fragments, boolean restoreCollapsedSaved) {
		if (oldAnnotations == null)
			return;

		boolean oldSynchOutline = synchOutline;
		synchOutline = false;

		Annotation[] annotations;
		Map<ProjectionAnnotation, Position> addMap = new HashMap<ProjectionAnnotation, Position>();
		Set<Position> collapsed = null;
		if (restoreCollapsedSaved && getEditorInput() instanceof FileEditorInput) {
			collapsed = getCollapsedPositions();
		}

		List<ProjectionAnnotation> ka = new ArrayList<ProjectionAnnotation>();
		List<ProjectionAnnotation> na = new ArrayList<ProjectionAnnotation>();
		List<ProjectionAnnotation> oa = oldAnnotations;

		for (Position p : fragments) {
			ProjectionAnnotation found = null;
			for (ProjectionAnnotation a : oa) {
				Position oap = annotationModel.getPosition(a);
				if (oap == null)
					continue;
				if (oap.equals(p)) {
					found = a;
					break;
				}
			}
			if (found != null) {
				if (found.isCollapsed())
					found.markCollapsed();
				ka.add(found);
				// oa is the oldAnnotations list itself, so removing the match here also stops it
				// from being matched a second time.
				oa.remove(found);
				na.add(found);
			} else {
				ProjectionAnnotation a;
				if (customFoldings.contains(p)) {
					a = new CustomProjectionAnnotation();
				} else
					a = new ProjectionAnnotation();
				addMap.put(a, p);
				// Saved collapse state applies only to newly created annotations; reused ones keep
				// their current state.
				if (collapsed != null && collapsed.contains(p))
					a.markCollapsed();
				na.add(a);
			}
		}
		annotations = oa.toArray(new Annotation[oa.size()]);
		annotationModel.modifyAnnotations(annotations, addMap, ka.toArray(new Annotation[ka.size()]));
		// The new list replaces oldAnnotations, in the order of fragments.
		oldAnnotations = na;

		synchOutline = oldSynchOutline;
	}

	/**
	 * Rebuilds folding from the outline's current tree, taking each fragment that has a position
	 * (parents before children) plus the custom foldings. Saved collapse state is not restored.
	 * Nothing happens while the outline has no input or its root has no children array.
	 */
	private void restoreFoldingStructure() {
		VelteraOutlinePage outlinePage = (VelteraOutlinePage) getOutlinePage();
		if (outlinePage == null) {
			return;
		}

		boolean oldSynchOutline = synchOutline;
		synchOutline = false;

		IsFragment rootFragment = outlinePage.getInput();

		ArrayList<Position> list = new ArrayList<Position>();

		IsFragment[] children = rootFragment != null ? rootFragment.getChildren() : null;

		if (children == null) {
			synchOutline = oldSynchOutline;
			return;
		}

		for (IsFragment is : children) {
			visit(is, list);
		}
		for (Position p : customFoldings) {
			insertPosition(p, list);
		}
		updateFoldingStructure(list, false);
		synchOutline = oldSynchOutline;
	}

	/**
	 * Pre-order walk: a fragment's position is added before those of its children.
	 */
	private void visit(IsFragment is, ArrayList<Position> list) {
		if (is.getPosition() != null) {
			list.add(is.getPosition());
		}
		IsFragment[] children = is.getChildren();

		if (children == null)
			return;

		for (int i = 0; i < children.length; i++) {
			visit(children[i], list);
		}
	}

	/**
	 * Finds the innermost fragment of the outline tree that covers the given line and comes from
	 * this editor's file, compared by base name; without an outline input, it returns null.
	 */
	public IsFragment getFragmentAtLine(int firstline) {
		VelteraOutlinePage outlinePage = (VelteraOutlinePage) getOutlinePage();
		if (outlinePage == null) {
			return null;
		}

		ProgramFragment fragment = outlinePage.getInput();
		FileEditorInput fei = getFileEditorInput();
		String filename = null;
		if (fei != null) {
			filename = fei.getFile().getName();
		}
		if (fragment != null) {
			return getFragmentAtLine(firstline, filename, fragment);
		}
		return null;
	}

	/**
	 * Searches depth first, trying children before their parent, so the deepest match wins.
	 */
	private IsFragment getFragmentAtLine(int firstline, String filename, IsFragment fragment) {
		IsFragment[] children = fragment.getChildren();
		IsFragment retval;

		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				if ((retval = getFragmentAtLine(firstline, filename, children[i])) != null) {
					return retval;
				}
			}
		}
		if (isFragmentAtLine(firstline, filename, fragment)) {
			return fragment;
		}
		return null;
	}

	protected boolean isFragmentAtLine(int firstline, String filename, IsFragment fragment) {
		if (PluginUtilities.equals(filename,
				fragment.getFilename() != null ? new File(fragment.getFilename()).getName() : null)) {
			if (firstline >= fragment.getStartLine()) {
				int lastline = fragment.getEndLine();
				if (fragment.getType() == IsFragment.PARAGRAPH) {
					if (firstline < lastline) {
						return true;
					}
				} else {
					if (firstline <= lastline) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Descends from parent while offset lies inside the fragment's position (end exclusive),
	 * stopping at the first METHOD_PART fragment. Returns null when no method part contains the
	 * offset.
	 */
	private IsFragment getCurrFragment(IsFragment parent, int offset) {
		Position pos = parent.getPosition();
		IsFragment found = null;
		if (pos != null && offset >= pos.getOffset() && offset < pos.getOffset() + pos.getLength()) {
			if (parent.getType() == IsFragment.METHOD_PART) {
				found = parent;
			} else {
				IsFragment fs[] = parent.getChildren();
				if (fs != null) {
					for (int i = 0; found == null && i < fs.length; i++) {
						found = getCurrFragment(fs[i], offset);
					}
				}
			}
		}
		return found;
	}

	public ProgramFragment getProgramFragment() {
		VelteraOutlinePage outlinePage = (VelteraOutlinePage) getOutlinePage();
		return outlinePage != null ? outlinePage.getInput() : null;
	}

	public IsFragment getCurrFragment() {
		return getCurrFragment(lastTextEventOffs);
	}

	/**
	 * A root of type PROGRAM is returned directly; otherwise its children are searched for a
	 * METHOD_PART that contains offset.
	 */
	public IsFragment getCurrFragment(int offset) {
		ProgramFragment root = getProgramFragment();
		IsFragment fr = null;
		if (root != null) {
			if (root.getType() == IsFragment.PROGRAM) {
				fr = root;
			} else {
				IsFragment fs[] = root.getChildren();
				for (int i = 0; fr == null && i < fs.length; i++) {
					fr = getCurrFragment(fs[i], offset);
				}
			}
		}
		return fr;
	}

	private String inheritsClass;
	private String[] implementsClasses;

	public void setInheritsClass(String className) {
		this.inheritsClass = className;
	}

	public String getInheritsClass() {
		return inheritsClass;
	}

	public void setImplementsClasses(String[] implementsClasses) {
		this.implementsClasses = implementsClasses;
	}

	public String[] getImplementsClasses() {
		return implementsClasses;
	}

	private String progname = "";

	public void setProgName(String progname) {
		this.progname = progname;
	}

	public String getProgName() {
		return progname;
	}

	private AdditionalInfoPropertySheetPage getPropertySheetPage() {
		if (propertySheetPage == null) {
			propertySheetPage = new AdditionalInfoPropertySheetPage();
		}
		return propertySheetPage;
	}

	/**
	 * Schedules the work on the editor's display thread, so it can be called from other threads.
	 * The range starts at column within the zero-based line and spans the length of
	 * error.getOther(), or 1 without it. A line outside the document is dropped.
	 */
	public void putProblemAnnotation(final IError error, final int column, final int lineNumber,
			final ProblemAnnotation annotation) {
		this.getEditorSite().getShell().getDisplay().asyncExec(() -> {
			IDocument document = getViewer().getDocument();
			int len = 1;
			if (error.getOther() != null)
				len = error.getOther().length();
			try {
				Position pos = new Position(document.getLineOffset(lineNumber) + column, len);
				problemAnnotations.put(pos, annotation);
				putProblemAnnotation(error, pos, annotation, getViewer().getAnnotationModel());
			} catch (BadLocationException e) {
			}
		});
	}

	/**
	 * Adds a SpellingAnnotation wrapping the error at the same position as the problem annotation
	 * and links the two, which clearProblemAnnotations needs in order to remove both. Exceptions
	 * are swallowed.
	 */
	protected void putProblemAnnotation(IError error, Position pos, ProblemAnnotation annotation,
			IAnnotationModel model) {
		try {
			if (model != null) {
				Annotation a;
				SpellingProblem sp;

				sp = new SpellingProblem(error);
				a = new SpellingAnnotation(sp);
				annotation.setSpellingAnnotation((SpellingAnnotation) a);
				model.addAnnotation(a, pos);
				model.addAnnotation(annotation, pos);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the display thread like putProblemAnnotation, so a clear posted after earlier puts
	 * runs after them.
	 */
	public void clearProblemAnnotations() {
		this.getEditorSite().getShell().getDisplay().asyncExec(() -> {
			clearProblemAnnotations(getViewer().getAnnotationModel());
			problemAnnotations.clear();
		});
	}

	/**
	 * Collects the problem annotations first, then removes each one together with its linked
	 * spelling annotation.
	 */
	protected void clearProblemAnnotations(IAnnotationModel model) {
		if (model != null) {
			List<ProblemAnnotation> problemAnnotations = new ArrayList<ProblemAnnotation>();
			for (Iterator i = model.getAnnotationIterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof ProblemAnnotation) {
					problemAnnotations.add((ProblemAnnotation) obj);
				}
			}
			for (ProblemAnnotation annotation : problemAnnotations) {
				model.removeAnnotation(annotation.getSpellingAnnotation());
				model.removeAnnotation(annotation);
			}
		}
	}

	/**
	 * Sets the highlight range, or resets it for a negative offset. The caret listener is detached
	 * and outline synchronisation disabled until done, so the resulting caret move neither
	 * restarts highlighting nor reselects the outline.
	 */
	public void highlight(int offset, int len) {
		getViewer().getTextWidget().removeCaretListener(caretListener);
		boolean oldSynchOutline = synchOutline;
		synchOutline = false;
		if (offset >= 0) {
			getViewer().removeRangeIndication();
			setHighlightRange(offset, len, true);
		} else {
			resetHighlightRange();
		}
		synchOutline = oldSynchOutline;
		getViewer().getTextWidget().addCaretListener(caretListener);
	}

	public boolean getDecimalPointComma() {
		return this.decPointComma;
	}

	public void setDecimalPointComma(boolean decPtCom) {
		this.decPointComma = decPtCom;
	}

	private boolean decPointComma;

	/**
	 * Returns lineString with len characters from offs replaced by spaces; when offs + len does
	 * not exceed the length, the result keeps the same length. For example, ('000100 MOVE', 0, 6)
	 * gives six spaces followed by ' MOVE'. If the range runs past the end, the result is padded
	 * to offs + len.
	 */
	private static String replaceWithSpaces(String lineString, int offs, int len) {
		StringBuilder sb = new StringBuilder();
		if (offs > 0) {
			sb.append(lineString.substring(0, offs));
		}
		for (int i = 0; i < len; i++) {
			sb.append(' ');
		}
		if (offs + len < lineString.length()) {
			sb.append(lineString.substring(offs + len));
		}
		return sb.toString();
	}

	/**
	 * Coverage source for line colours. It is set by setCoverage or inherited in
	 * setMainProgramEditor, and any text change clears it.
	 */
	private ICoverageView coverageView;
	private String coverageProgramName;
	private int coverageFileIndex;

	public VelteraEditor getMainProgramEditor() {
		return mainProgramEditor;
	}

	/**
	 * An editor opened from a main program takes over that program's coverage view and program
	 * name, with its own file index, when fileIdx is positive.
	 */
	public void setMainProgramEditor(VelteraEditor velteraEditor, int fileIdx) {
		mainProgramEditor = velteraEditor;
		if (velteraEditor != null && fileIdx > 0) {
			coverageView = velteraEditor.coverageView;
			coverageProgramName = velteraEditor.coverageProgramName;
			coverageFileIndex = fileIdx;
		}
	}

	/*
	 * For SWT Text Widget
	 */
	@Override
	protected String getCursorPosition() {
		// With the ccbas option, the superclass's 'line : column' text is rewritten so the column
		// counts bytes in the file charset. If the two characters before the caret take 4 bytes,
		// column 3 is shown as 5. A parse or encoding failure keeps the original text.
		String ret = super.getCursorPosition();
		TextViewer viewer;
		StyledText st;
		if (ccbasOption && (viewer = getViewer()) != null && (st = viewer.getTextWidget()) != null) {
			try {
				int idx = ret.indexOf(':');
				int line = Integer.parseInt(ret.substring(0, idx).trim());
				int col = Integer.parseInt(ret.substring(idx + 1).trim());
				if (col > 1) {
					String lineText = st.getLine(line - 1);
					col = adjustCaretColumn(lineText, col - 1) + 1;
					ret = "" + line + " : " + col;
				}
			} catch (Exception ine) {
			}
		}
		return ret;
	}

	/**
	 * Byte length of the text before col in the charset, used only when it is larger than col, so
	 * the column never decreases.
	 */
	private int adjustCaretColumn(String lineText, int col) throws Exception {
		int l = lineText.substring(0, col).getBytes(charset).length;
		if (l > col)
			col = l;
		return col;
	}

	private VelteraEditor mainProgramEditor;
	/**
	 * Text offset under the mouse pointer, or -1 when the pointer is not over text.
	 */
	private int lastMouseOverOffset = -1;

	private VelteraEditor.HorizontalRuler horizontalRuler;

	/**
	 * Horizontal ruler above this SourceViewer's text widget.
	 */
	private class HorizontalRuler extends Canvas {

		/**
		 * Small bold font for the ruler labels, taken from the plugin's font provider.
		 */
		Font lnFont = VelteraEditorPlugin.getDefault().getFontProvider()
				.getFont(new FontData("Courier New", 8, SWT.BOLD));

		/**
		 * Ruler height in pixels when visible; setHorizontalRulerVisible and createPartControl use
		 * it as the grid height hint.
		 */
		final int heightHint = 25;

		public HorizontalRuler(Composite parent, int style) {
			super(parent, style);
			addListener(SWT.Paint, (e) -> paint(e));
		}

		/**
		 * Centres str horizontally in the column cell that starts at iWBeg and vertically within
		 * the ruler height, using the label font.
		 */
		void drawString(StyledText st, Rectangle rect, GC gc, int iWBeg, int iColWidth, String str) {
			FontMetrics fm;
			int iH;
			gc.setFont(lnFont);
			fm = gc.getFontMetrics();
			iH = rect.y + ((heightHint - fm.getHeight()) / 2) + 1;
			gc.drawString(str, iWBeg + ((iColWidth - (fm.getAverageCharWidth() * str.length())) / 2), iH);
		}

		/**
		 * Draws one cell per text column across the widget width, minus the vertical scrollbar,
		 * from the first fully visible column; the caret's column is inverted. Fixed, variable and
		 * long-line formats label columns 7, 8 and 12 with '*', 'A' and 'B'. Fixed column 73 and
		 * variable column 251 show 'I'. Terminal columns 1, 2 and 5 show '*', 'A' and 'B'. Other
		 * multiples of 10 show the tens count, multiples of 5 a larger dot, and the rest a small
		 * dot.
		 */
		void paint(Event event) {
			GC gc = event.gc;
			if (VelteraEditor.this.getViewer() == null || VelteraEditor.this.getViewer().getTextWidget() == null)
				return;
			StyledText st = VelteraEditor.this.getViewer().getTextWidget();

			gc.setBackground(st.getBackground());
			gc.setForeground(st.getForeground());
			Rectangle rect = getClientArea();
			Rectangle stclientarea = st.getBounds();
			if (st.getVerticalBar().isVisible())
				stclientarea.width -= st.getVerticalBar().getSize().x;
			gc.drawRectangle(rect);
			gc.fillRectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
			gc.setFont(st.getFont());
			FontMetrics fm = gc.getFontMetrics();
			int iColWidth = fm.getAverageCharWidth();
			int iStringY = fm.getAscent();
			int iWBeg = stclientarea.x;

			int hpixel;
			// Uses the scroll offset recorded by the paint listener; -1 means nothing has been
			// recorded yet and is treated as 0.
			if ((hpixel = lastHorizontalPixel) < 0) {
				hpixel = 0;
			}

			// With a column width of 8 and 20 pixels scrolled, column 3 is partly hidden, so
			// drawing starts 4 pixels in, at column 4.
			int iCol = hpixel / iColWidth + 1;
			int rmdr = hpixel % iColWidth;
			if (rmdr > 0) {
				iWBeg += iColWidth - rmdr;
				iCol++;
			}

			int format = getFormat();

			boolean isFixedFormat = PluginUtilities.isAnsiFixedFormat(format);
			boolean isVariableFormat = PluginUtilities.isVariableFormat(format);
			boolean isTermStyleFormat = PluginUtilities.isTerminalFormat(format);
			boolean isLongLineFormat = PluginUtilities.isLongLineFormat(format);

			int caretpos = st.getCaretOffset();
			int ln = st.getLineAtOffset(caretpos);
			int icaretpos = caretpos - st.getOffsetAtLine(ln);
			// Under the ccbas option, the caret column is counted in bytes to match the status
			// line, then made one-based.
			if (ccbasOption && icaretpos > 0) {
				String lineText = st.getLine(ln);
				try {
					icaretpos = adjustCaretColumn(lineText, icaretpos);
				} catch (Exception ine) {
				}
			}
			icaretpos++;
			while (iWBeg < stclientarea.x + stclientarea.width) {
				if (iCol == icaretpos) {
					gc.setBackground(st.getForeground());
					gc.setForeground(st.getBackground());

					gc.fillRectangle(iWBeg, rect.y + 1, iColWidth, rect.height - 2);
				}
				if ((isFixedFormat || isVariableFormat || isLongLineFormat) && (iCol == 7)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "*");
				} else if ((isFixedFormat || isVariableFormat || isLongLineFormat) && (iCol == 8)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "A");
				} else if ((isFixedFormat || isVariableFormat || isLongLineFormat) && (iCol == 12)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "B");
				} else if (isFixedFormat && (iCol == 73) || isVariableFormat && iCol == 251) {
					drawString(st, rect, gc, iWBeg, iColWidth, "I");
				} else if (isTermStyleFormat && (iCol == 1)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "*");
				} else if (isTermStyleFormat && (iCol == 2)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "A");
				} else if (isTermStyleFormat && (iCol == 5)) {
					drawString(st, rect, gc, iWBeg, iColWidth, "B");
				} else if (iCol % 10 == 0) {
					drawString(st, rect, gc, iWBeg, iColWidth, "" + (iCol / 10));
				} else if ((iCol % 5) == 0) {
					gc.setBackground(iCol == icaretpos ? st.getBackground() : st.getForeground());
					gc.fillRectangle(iWBeg + (iColWidth - 4) / 2, rect.y + iStringY - 1, 4, 4);
				} else {
					gc.setBackground(iCol == icaretpos ? st.getBackground() : st.getForeground());
					gc.fillRectangle(iWBeg + (iColWidth - 2) / 2, rect.y + iStringY, 2, 2);
				}
				iWBeg += iColWidth;
				gc.setBackground(st.getBackground());
				gc.setForeground(st.getForeground());
				iCol++;
			}
		}
	}

	/**
	 * Attaches a coverage view for the program and file index, then repaints so that
	 * lineGetBackground uses coverage colours; the next text change detaches it.
	 */
	public void setCoverage(ICoverageView coverageView, String prgName, int fileIdx) {
		this.coverageView = coverageView;
		this.coverageProgramName = prgName;
		this.coverageFileIndex = fileIdx;
		redraw();
	}

	/**
	 * Hover hyperlink state set by setHyperlinkWord. It holds the name when the variable-name
	 * search found one, plus the matched word's offset and length; both are -1 when there is no
	 * link.
	 */
	private String hyperlinkWord;

	private int hyperlinkWordOffset = -1;

	private int hyperlinkWordLength = -1;
}
