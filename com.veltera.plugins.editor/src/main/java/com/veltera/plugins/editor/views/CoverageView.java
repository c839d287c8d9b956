/*
 * Shows code-coverage sessions in an Eclipse view as a tree of session, programs and paragraphs,
 * with statement and paragraph coverage columns, and gives per-line coverage colors to the editor
 * through ICoverageView. The session selected in CoverageManager is wrapped in a MyRoot and set as
 * the viewer input. The content provider walks that tree, the label provider fills nine columns, a
 * comparator sorts siblings by the clicked header, and a paint listener draws cached red/green
 * bars in the two percentage columns. Sessions are imported from and exported to an XML file,
 * merged or removed through the manager, and each change ends by selecting a session so that the
 * label and the tree follow the manager. Double-clicking a program or paragraph opens its source
 * in VelteraEditor and hands this view to the editor as its coverage source.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.coverage.CoverageCopyStatement;
import com.veltera.plugins.editor.coverage.CoverageElement;
import com.veltera.plugins.editor.coverage.CoverageManager;
import com.veltera.plugins.editor.coverage.CoverageParagraph;
import com.veltera.plugins.editor.coverage.CoverageProgram;
import com.veltera.plugins.editor.coverage.CoverageSession;
import com.veltera.plugins.editor.coverage.CoverageStatement;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * createPartControl must run before any session method, because selectSession writes to sessionLbl
 * and treeViewer, which are created there.
 */
public class CoverageView extends ViewPart implements ICoverageView {
	public static final String ID = "com.veltera.editor.views.Coverage"; //$NON-NLS-1$
	
	/**
	 * Percent format with at least two decimals, so a ratio of 0.8734 shows as 87.34%, with
	 * separators and sign placement taken from the default locale.
	 */
	private final NumberFormat percFormat;
	
	/**
	 * Line background colors that getStatementColor returns to the editor; they come from the
	 * plugin's color provider and this view does not dispose them.
	 */
	private final Color PARTIALLY_COVERED_COLOR = VelteraEditorPlugin.getDefault().getColorProvider().getColor(new RGB(255, 255, 128));
	private final Color NOT_COVERED_COLOR = VelteraEditorPlugin.getDefault().getColorProvider().getColor(new RGB(255, 160, 160));
	private final Color FULLY_COVERED_COLOR = VelteraEditorPlugin.getDefault().getColorProvider().getColor(new RGB(192, 255, 192));
	
	private Tree tree;
	private TreeViewer treeViewer;
	private ViewerComparator viewerComparator;
	private ITreeContentProvider contentProvider;
	private ITableLabelProvider labelProvider;
	
	private Label sessionLbl;
	
	/**
	 * Cache of generated bar images, keyed by "-" plus the percentage, so each distinct percentage
	 * is drawn once; this view owns these images and frees them in dispose.
	 */
	private Map<String, Image> imageMap = new HashMap<String, Image>();
	
	public CoverageView() {
		percFormat = NumberFormat.getPercentInstance();
		percFormat.setMinimumFractionDigits(2);
	}
	
	@Override
	public void dispose() {
		// Only the cached bars are disposed; images fetched from the plugin's image provider stay
		// with that provider.
		for (Image img : imageMap.values()) {
			img.dispose();
		}
		super.dispose();
	}
	
	/**
	 * Builds a 100x16 bar for a percentage: a red strip of width 100 - value on the left and a
	 * green strip of width value on the right. For 75 the red part covers x 0 to 24 and the green
	 * part starts at x 25 and is 75 pixels wide; 0 gives only red and 100 only green.
	 */
	private Image getImage(int value) {
		String key = "-" + value;
		Image img = imageMap.get(key);
		if (img == null) {
			Display display = getViewSite().getShell().getDisplay();
			
			Image redbar = VelteraEditorPlugin.getDefault().getImageProvider().getImage("/redbar.png");
			Image red = null;
			if (value < 100) {
				red = new Image(display, 100 - value, 16);
				GC gc = new GC(red);
				// Drawing the source image at every x offset means each later draw overwrites all
				// but the leftmost column of the previous one, so every x ends up showing the
				// source's first pixel column.
				for (int i = 0; i < 100 - value; i++) {
					gc.drawImage(redbar, i, 0);
				}
				gc.dispose();
			}
			
			Image green = null;
			if (value > 0) {
				green = new Image(display, value, 16);
				GC gc = new GC(green);
				Image greenbar = VelteraEditorPlugin.getDefault().getImageProvider().getImage("/greenbar.png");
				for (int i = 0; i < value; i++) {
					gc.drawImage(greenbar, i, 0);
				}
				gc.dispose();
			}
			
			img = new Image(display, 100, 16);
			GC gc = new GC(img);
			// The temporary strips are copied into the final image and then disposed; only the
			// combined image goes into the cache.
			if (red != null) {
				gc.drawImage(red, 0, 0);
			}
			if (green != null) {
				gc.drawImage(green, 100 - value, 0);
			}
			
			if (red != null) {
				red.dispose();
			}
			if (green != null) {
				green.dispose();
			}
			gc.dispose();
			
			imageMap.put(key, img);
		}
		return img;
	}
	@Override
	public void createPartControl(Composite parent) {
		// All margins and spacing are zero so the label and tree reach the edges of the view.
		GridLayout layout = new GridLayout();
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(layout);
		
		// Shows the selected session's toString, and is emptied when no session is shown.
		sessionLbl = new Label(container, SWT.NONE);
		sessionLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Single selection, because the double-click handler acts on the first selected element
		// only.
		treeViewer = new TreeViewer(container, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
		tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		
		// elemento
		TreeViewerColumn tcolumn = new TreeViewerColumn(treeViewer, SWT.NONE);
		// Column order matters: the label provider, comparator and paint listener all switch on
		// these indices (0 element, 1 statement %, 2 to 4 covered, missed and total statements, 5
		// paragraph %, 6 to 8 covered, missed and total paragraphs), so adding or moving a column
		// means updating all three.
		tcolumn.getColumn().setText(IsresourceBundle.getString("element_lbl")); //$NON-NLS-1$
		tcolumn.getColumn().setWidth(200);
		
		// % cop righe
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(IsresourceBundle.getString("cov_stmt_lbl")); //$NON-NLS-1$
		column.getColumn().setAlignment(SWT.RIGHT);
		column.getColumn().setWidth(170);
		
		// copertura statement
		TreeViewerColumn column1 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column1.getColumn().setText(IsresourceBundle.getString("covered_stmt_lbl")); //$NON-NLS-1$
		column1.getColumn().setAlignment(SWT.RIGHT);
		column1.getColumn().setWidth(100);
		
		// statement mancanti
		TreeViewerColumn column2 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column2.getColumn().setText(IsresourceBundle.getString("missed_stmt_lbl")); //$NON-NLS-1$
		column2.getColumn().setAlignment(SWT.RIGHT);
		column2.getColumn().setWidth(100);
		
		// statement totali
		TreeViewerColumn column3 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column3.getColumn().setText(IsresourceBundle.getString("tot_stmt_lbl")); //$NON-NLS-1$
		column3.getColumn().setAlignment(SWT.RIGHT);
		column3.getColumn().setWidth(100);
		
		// % copertura paragrafi
		TreeViewerColumn column4 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column4.getColumn().setText(IsresourceBundle.getString("cov_par_lbl")); //$NON-NLS-1$
		column4.getColumn().setAlignment(SWT.RIGHT);
		column4.getColumn().setWidth(170);		
		
		// copertura paragrafi
		TreeViewerColumn column5 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column5.getColumn().setText(IsresourceBundle.getString("covered_par_lbl")); //$NON-NLS-1$
		column5.getColumn().setAlignment(SWT.RIGHT);
		column5.getColumn().setWidth(100);		
		
		// paragrafi mancanti
		TreeViewerColumn column6 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column6.getColumn().setText(IsresourceBundle.getString("missed_par_lbl")); //$NON-NLS-1$
		column6.getColumn().setAlignment(SWT.RIGHT);
		column6.getColumn().setWidth(100);
		
		// tutti i paragrafi di un programma
		TreeViewerColumn column7 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column7.getColumn().setText(IsresourceBundle.getString("tot_par_lbl")); //$NON-NLS-1$
		column7.getColumn().setAlignment(SWT.RIGHT);
		column7.getColumn().setWidth(100);
		
		// Clicking the header already used for sorting flips between SWT.UP and SWT.DOWN; clicking
		// another header makes it the sort column in ascending order. refresh re-runs the
		// comparator, which reads these tree settings.
		for (TreeColumn colonne : tree.getColumns()) {
			colonne.addSelectionListener(SelectionListener.widgetSelectedAdapter((SelectionEvent e) -> {
				TreeColumn sortColumn = tree.getSortColumn();
				int sortDir = tree.getSortDirection();
				final int dir;
				if (colonne.equals(sortColumn)) {
					dir = (sortDir == SWT.UP) ? SWT.DOWN : SWT.UP;
				} else {
					tree.setSortColumn(colonne);
					dir = SWT.UP;
				}
				tree.setSortDirection(dir);
				treeViewer.refresh();
			}));
		}
		
		// ----------------------------------------------------
		// labelProvider
		// ----------------------------------------------------
		labelProvider = new ITableLabelProvider() {
			// No listeners are kept, so the viewer only relabels through refresh or setInput.
			@Override
			public void removeListener(ILabelProviderListener listener) {
				
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return true;
			}
			
			@Override
			public void dispose() {
				
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
				
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				// Text for each cell; an element that isn't a CoverageElement, or an index outside
				// 0 to 8, gets an empty string.
				switch (columnIndex) {
				case 0:
					// elementi
					if (element instanceof CoverageElement) {
						return ((CoverageElement) element).name;
					}
					break;
				case 1:
					// %cov righe
					if (element instanceof CoverageElement) {
						return percFormat.format(((CoverageElement) element).getStatementCoverageRatio());
					}
					break;
				case 2:
					// statements coperti
					if (element instanceof CoverageElement) {
						CoverageElement ce = (CoverageElement) element;
						// Covered count is total minus missed, e.g. 40 statements with 6 missed
						// shows 34.
						return Integer.toString(ce.getTotalStatements() - ce.getMissedStatements());
					}
					break;
				case 3:
					// statements mancanti
					if (element instanceof CoverageElement) {
						return Integer.toString(((CoverageElement) element).getMissedStatements());
					}
					break;
				case 4:
					// statements totali
					if (element instanceof CoverageElement) {
						return Integer.toString(((CoverageElement) element).getTotalStatements());
					}
					break;
				case 5:
					// % copertura paragrafi di un programma
					if (element instanceof CoverageParagraph) {
						// Paragraph rows leave all four paragraph columns empty; those figures
						// appear only for programs and sessions.
						return "";
					} else if (element instanceof CoverageElement) {
						return percFormat.format(((CoverageElement) element).getParagraphCoverageRatio());
					}
					break;
				case 6:
					// paragrafi coperti
					if (element instanceof CoverageParagraph) {
						return "";
					}else if (element instanceof CoverageElement) {
						CoverageElement ce = (CoverageElement) element;
						return Integer.toString(ce.getTotalParagraphs() - ce.getMissedParagraphs());
					}
					break;
				case 7:
					// paragrafi mancanti
					if (element instanceof CoverageParagraph) {
						return "";
					} else if (element instanceof CoverageElement) {
						return Integer.toString(((CoverageElement) element).getMissedParagraphs());
					}
					break;
				case 8:
					// paragrafi totali
					if (element instanceof CoverageParagraph) {
						return "";
					} else if (element instanceof CoverageElement) {
						return Integer.toString(((CoverageElement) element).getTotalParagraphs());
					}
					break;
				}
				return "";
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Icons in column 0 by node type, and bars in the two percentage columns. The
				// ratio is rounded to a whole percent, so 0.8734 selects the 87 bar.
				switch (columnIndex) {
				case 0:
					if (element instanceof CoverageSession) {
						return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif");
					} else if (element instanceof CoverageProgram) {
						return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/program.gif");
					} else if (element instanceof CoverageParagraph) {
						return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/paragraph.gif");
					}
					break;
				case 1:
					if (element instanceof CoverageElement) {
						double value = ((CoverageElement) element).getStatementCoverageRatio();
						return getImage((int) Math.round(value * 100));
					}
					break;
				case 5:
					if (element instanceof CoverageParagraph) {
						return null;
					} else if (element instanceof CoverageElement) {
						double value = ((CoverageElement) element).getParagraphCoverageRatio();
						return getImage((int) Math.round(value * 100));
					}
					break;
				}
				return null;
			}
		};
		treeViewer.setLabelProvider(labelProvider);
		
		// ----------------------------------------------------
		// contentProvider
		// ----------------------------------------------------
		contentProvider = new ITreeContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				// The MyRoot input always has one child, its session.
				if (element instanceof MyRoot) {
					return true;
				} else if (element instanceof CoverageSession) {
					return !((CoverageSession) element).getPrograms().isEmpty();
				} else if (element instanceof CoverageProgram) {
					return !((CoverageProgram) element).getParagraphs().isEmpty();
				}
				return false;
			}
			
			@Override
			public Object getParent(Object element) {
				// A session reports MyRoot as its parent, set in the MyRoot constructor, so the
				// parent chain leads back to the viewer input.
				if (element instanceof CoverageElement) {
					return ((CoverageElement) element).getParent();
				}
				return null;
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Top-level rows come from the MyRoot input, so the only root row is the session
				// itself.
				return getChildren(inputElement);
			}
			
			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof MyRoot) {
					return new Object[] {
							((MyRoot) parentElement).session,
					};
				} else if (parentElement instanceof CoverageSession) {
					return ((CoverageSession) parentElement).getPrograms().toArray();
				} else if (parentElement instanceof CoverageProgram) {
					return ((CoverageProgram) parentElement).getParagraphs().toArray();
				}
				// Paragraphs and any other element give null here; hasChildren already returns
				// false for them, so the viewer does not ask.
				return null;
			}
		};
		treeViewer.setContentProvider(contentProvider);
		
		// ----------------------------------------------------
		// viewerComparator
		// ----------------------------------------------------
		viewerComparator = new ViewerComparator() {
			// Ranks session, program and paragraph as 1, 2 and 3; anything else is 0 and is never
			// reordered by compare.
			@Override
			public int category(Object element) {
				if (element instanceof CoverageSession) {
					return 1;
				} else if (element instanceof CoverageProgram) {
					return 2;
				} else if (element instanceof CoverageParagraph) {
					return 3;
				}
				return 0;
			}
			
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Only siblings of the same known kind are ordered. Any other pair, or any pair
				// when no column is sorted, compares as 0, and the stable sort keeps the content
				// provider's order.
				int cat1 = category(e1);
				int result = 0;
				if (cat1 > 0 && cat1 == category(e2)) {
					// elementi simili
					TreeColumn sortColumn = tree.getSortColumn();
					if (sortColumn != null) {
						int pos = tree.indexOf(sortColumn);
						int sortDirection = tree.getSortDirection();
						switch (pos) {
						case 0:
							// elementi
							if (e1 instanceof CoverageElement) {
								result = ((CoverageElement) e1).name.compareToIgnoreCase(((CoverageElement) e2).name);
							}
							break;
						case 1:
							// % copertura statement
							if (e1 instanceof CoverageElement) {
								// Ratios are compared by the sign of their difference rather than
								// cast to int, because a difference such as 0.3 would truncate to
								// 0.
								double diff = ((CoverageElement) e1).getStatementCoverageRatio() - ((CoverageElement) e2).getStatementCoverageRatio();
								if (diff > 0) {
									result = 1;
								} else if (diff < 0) {
									result = -1;
								} else {
									result = 0;
								}
							}
							break;
						case 2:
							// statements coperti
							if (e1 instanceof CoverageElement) {
								CoverageElement ce1 = (CoverageElement) e1;
								CoverageElement ce2 = (CoverageElement) e2;
								// Compares (total1 - missed1) - (total2 - missed2); e.g. 34
								// covered against 30 covered gives 4, which puts the first after
								// the second in ascending order.
								result = ce1.getTotalStatements() - ce1.getMissedStatements() -
										ce2.getTotalStatements() + ce2.getMissedStatements();
							}
							break;
						case 3:
							// statements mancanti
							if (e1 instanceof CoverageElement) {
								result = ((CoverageElement) e1).getMissedStatements() - ((CoverageElement) e2).getMissedStatements();
							}
							break;
						case 4:
							// statements totali
							if (e1 instanceof CoverageElement) {
								result = ((CoverageElement) e1).getTotalStatements() - ((CoverageElement) e2).getTotalStatements();
							}
							break;
						case 5:
							// % copertura paragrafi di un programma	
							if (e1 instanceof CoverageParagraph) {
								// vuoto
							} else if (e1 instanceof CoverageElement) {
								double diff = ((CoverageElement) e1).getParagraphCoverageRatio() - ((CoverageElement) e2).getParagraphCoverageRatio();
								if (diff > 0) {
									result = 1;
								} else if (diff < 0) {
									result = -1;
								} else {
									result = 0;
								}
							} 
							break;
						case 6:
							// paragrafi coperti
							if (e1 instanceof CoverageParagraph) {
								// vuoto
							} else if (e1 instanceof CoverageElement) {
								CoverageElement ce1 = (CoverageElement) e1;
								CoverageElement ce2 = (CoverageElement) e2;
								result = ce1.getTotalParagraphs() - ce1.getMissedParagraphs() -
										ce2.getTotalParagraphs() + ce2.getMissedParagraphs();
							} 
							break;
						case 7:
							// paragrafi mancanti
							if (e1 instanceof CoverageParagraph) {
								//vuoto
							} else if (e1 instanceof CoverageElement) {
								result = ((CoverageElement) e1).getMissedParagraphs() - ((CoverageElement) e2).getMissedParagraphs();
							} 
							break;
						case 8:
							// paragrafi totali
							if (e1 instanceof CoverageElement) {
								result = ((CoverageElement) e1).getTotalParagraphs() - ((CoverageElement) e2).getTotalParagraphs();
							}
							break;
						}
						// Descending order negates the result, so each case above only defines
						// ascending order.
						if (sortDirection == SWT.DOWN) {
							result = -result;
						}
					}
				}
				return result;
			}
		};
		treeViewer.setComparator(viewerComparator);
		// Double-click opens the source of the selected program, or of a paragraph's program, and
		// for a paragraph also tries to jump to its declaration.
		tree.addMouseListener(MouseListener.mouseDoubleClickAdapter((MouseEvent e) -> {
			Object el = treeViewer.getStructuredSelection().getFirstElement();
			
			CoverageProgram program = null;
			String label = null;
			
			if (el instanceof CoverageProgram) {
				program = (CoverageProgram) el;
			} else if (el instanceof CoverageParagraph) {
				CoverageParagraph pg = (CoverageParagraph) el;
				// The cast relies on the content provider placing paragraphs only under programs.
				program = (CoverageProgram) pg.getParent();
				label = pg.name;
			}
			
			if (program != null) {
				// The workspace file mapped to the stored path is used first. Otherwise an
				// external file on disk is used, and nothing is opened if neither exists.
				IFile fl = PluginUtilities.getFileForLocation(program.fileName);
				IEditorInput input = null;
				
				if (fl != null) {
					input = new FileEditorInput(fl);
				} else {
					File f = new File(program.fileName);
					if (f.exists()) {
						input = new IOFileStorageEditorInput(new IOFileStorage(f, false));
					}
				}
				if (input != null) {
					try {
						// MATCH_ID | MATCH_INPUT reuses an editor already open on the same input
						// with the same editor id instead of opening a second one.
						VelteraEditor editor = (VelteraEditor) getViewSite().getPage().openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
						if (editor != null) {
							// Registers this view as the editor's coverage source for the program,
							// so the editor can query getStatementColor and getCopyFileIndex.
							editor.setCoverage(this, program.name, 0);
							if (label != null) {
								String varName = null;
								// A paragraph name may carry a prefix before "::" that becomes
								// varName; e.g. "WS::_MAIN_LOOP" gives varName "WS" and label
								// "_MAIN_LOOP".
								int pos = label.indexOf("::");
								if (pos >= 0) {
									varName = label.substring(0, pos);
									label = label.substring(pos + 2);
								}
								
								// The candidate name drops one leading underscore and turns the
								// remaining underscores into hyphens, so "_MAIN_LOOP" becomes
								// "MAIN-LOOP".
								String tmpLbl = label;
								if (tmpLbl.startsWith("_")) {
									tmpLbl = tmpLbl.substring(1);
								}
								tmpLbl = tmpLbl.replace('_', '-');
								String[] labels;
								// labels holds the converted name, then the raw name when it
								// differs, then varName last. For the example above this is
								// {"MAIN-LOOP", "_MAIN_LOOP", "WS"}, while "INIT" with no prefix
								// gives {"INIT", null}.
								if (tmpLbl.equals(label)) {
									labels = new String[2];
									labels[0] = tmpLbl;
									labels[1] = varName;
								} else {
									labels = new String[3];
									labels[0] = tmpLbl;
									labels[1] = label;
									labels[2] = varName;
								}
								boolean ok = false;
								// The loop stops before the last slot, so varName is never tried
								// as a label; the first name that goToDeclaration finds ends the
								// search.
								for (int i = 0; i < labels.length - 1; i++) {
									if (editor.goToDeclaration(labels[i], varName, -1)) {
										ok = true;
										break;
									}
								}
								if (!ok) {
									// When no candidate matched, the whole array, varName
									// included, is handed to the editor.
									editor.setGotoDeclaration(labels);
								}
							}
						}
					} catch (PartInitException e1) {
						e1.printStackTrace();
					}
				}
			}
		}));
		
		// Custom painting for the two percentage columns: the cell is cleared to the tree
		// background, the bar image is drawn 2 pixels in, and the percentage text is right-aligned
		// over it.
		treeViewer.getTree().addListener(SWT.PaintItem, (Event event) -> {
			if (event.index == 1 || event.index == 5) {
				TreeItem item = (TreeItem) event.item;
				Rectangle cell = item.getBounds(event.index);
				event.gc.setBackground(tree.getBackground());
				event.gc.fillRectangle(cell);
				Image img = item.getImage(event.index);
				if (img != null) {
					event.gc.drawImage(img, cell.x + 2, cell.y + 2);
				}
				String text = item.getText(event.index);
				event.gc.setFont(tree.getFont());				
				event.gc.setForeground(tree.getForeground());
				FontMetrics metrics = event.gc.getFontMetrics();
				// Text width is estimated as the average character width times the length rather
				// than measured, so the right margin of about 2 pixels is approximate.
				int tw = (int) Math.round(metrics.getAverageCharacterWidth() * text.length());
				event.gc.drawString(text, cell.x + cell.width - tw - 2, cell.y + metrics.getLeading() + 2);
			}
		});
		
		// Adds import and export entries to the view's menu; each entry runs the command with the
		// given id.
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();
		CommandContributionItemParameter param = new CommandContributionItemParameter(getViewSite(), null, "com.veltera.plugins.editor.commands.importCoverageSession", SWT.PUSH);
		param.icon = VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/import.png");
		manager.add(new CommandContributionItem(param));
		
		param = new CommandContributionItemParameter(getViewSite(), null, "com.veltera.plugins.editor.commands.exportCoverageSession", SWT.PUSH);
		param.icon = VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/export.png");
		manager.add(new CommandContributionItem(param));
		
		// A session that is already selected in the manager is shown right away, since the view
		// can be created after sessions exist.
		CoverageSession session = CoverageManager.getInstance().getSelectedSession();
		if (session != null) {
			selectSession(session);
		}
	}
	
	/**
	 * Maps a stored source path to a file in the given project; with no project, or when no file
	 * matches, the stored name is returned unchanged. copyInclude selects the project's copy
	 * folders for the current setting mode instead of its single source folder.
	 */
	private String getSourceFileName(IProject prj, String sourceName, boolean copyInclude) {
		String sourceFileName = sourceName;
		if (prj != null) {
			try {
				IContainer[] folders;
				if (copyInclude) {
					folders = PluginUtilities.getCopyFolders(prj, PluginUtilities.getCurrentSettingMode(prj));
				} else {
					folders = new IContainer[]{
							PluginUtilities.getSourceFolder(prj)
					};
				}
				for (IContainer folder : folders) {
					// Only the last path component of the stored name is searched for, so the
					// stored directory part is ignored; the first folder holding a match wins.
					IFile f = getSourceFile(folder, new File(sourceFileName).getName());
					if (f != null) {
						sourceFileName = f.getLocation().toString();
						break;
					}
				}
			} catch (CoreException e) {
			}
		}
		return sourceFileName;
	}
	
	/**
	 * Depth-first search: each subfolder is searched completely before later members of the same
	 * folder, and names match case-insensitively; null when nothing matches.
	 */
	private IFile getSourceFile(IContainer cont, String fileName) throws CoreException {
		for (IResource r : cont.members()) {
			if (r instanceof IContainer) {
				IFile result;
				if ((result = getSourceFile((IContainer) r, fileName)) != null) {
					return result;
				}
			} else if (r instanceof IFile) {
				if (r.getName().equalsIgnoreCase(fileName)) {
					return (IFile) r;
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes one session as XML: a session root with name and timestamp, append children, and
	 * program children, each holding paragraph elements with their statement elements, followed by
	 * copyStatement elements.
	 */
	private void writeSession(String filePath, CoverageSession s) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element sessionElem = doc.createElement("session"); //$NON-NLS-1$
		sessionElem.setAttribute("name", s.name); //$NON-NLS-1$
		sessionElem.setAttribute("timestamp", Long.toString(s.timestamp)); //$NON-NLS-1$
		
		doc.appendChild(sessionElem);
		for (CoverageSession.Append append : s.getAppended()) {
			Element appendElem = doc.createElement("append"); //$NON-NLS-1$
			appendElem.setAttribute("name", append.name); //$NON-NLS-1$
			appendElem.setAttribute("timestamp", Long.toString(append.timestamp)); //$NON-NLS-1$
			sessionElem.appendChild(appendElem);
		}
		
		for (CoverageProgram program : s.getPrograms()) {
			Element progElem = doc.createElement("program"); //$NON-NLS-1$
			progElem.setAttribute("name", program.name); //$NON-NLS-1$
			// Programs are always written with color "green"; readSession does not read this
			// attribute back.
			progElem.setAttribute("color", "green"); //$NON-NLS-1$ //$NON-NLS-2$
			progElem.setAttribute("fileName", program.fileName); //$NON-NLS-1$
			sessionElem.appendChild(progElem);
			for (CoverageParagraph paragraph : program.getParagraphs()) {
				Element parElem = doc.createElement("paragraph"); //$NON-NLS-1$
				parElem.setAttribute("name", paragraph.name); //$NON-NLS-1$
				parElem.setAttribute("color", paragraph.color); //$NON-NLS-1$
				progElem.appendChild(parElem);
				for (CoverageStatement statement : paragraph.getStatements()) {
					Element stmtElem = doc.createElement("statement"); //$NON-NLS-1$
					stmtElem.setAttribute("color", statement.color); //$NON-NLS-1$
					stmtElem.setAttribute("lineNumber", Integer.toString(statement.lineNumber)); //$NON-NLS-1$
					stmtElem.setAttribute("fileIndex", Integer.toString(statement.fileIndex)); //$NON-NLS-1$
					stmtElem.setAttribute("fileName", statement.fileName); //$NON-NLS-1$
					parElem.appendChild(stmtElem);
				}
			}
			for (CoverageCopyStatement copyStatement : program.getCopyStatements()) {
				Element copyStmtElem = doc.createElement("copyStatement"); //$NON-NLS-1$
				copyStmtElem.setAttribute("lineNumber", Integer.toString(copyStatement.lineNumber)); //$NON-NLS-1$
				copyStmtElem.setAttribute("fileIndex", Integer.toString(copyStatement.fileIndex)); //$NON-NLS-1$
				copyStmtElem.setAttribute("fileName", copyStatement.fileName); //$NON-NLS-1$
				copyStmtElem.setAttribute("copyFileIndex", Integer.toString(copyStatement.copyFileIndex)); //$NON-NLS-1$
				copyStmtElem.setAttribute("copyFileName", copyStatement.copyFileName); //$NON-NLS-1$
				progElem.appendChild(copyStmtElem);
			}
		}
		
		TransformerFactory transfac = TransformerFactory.newInstance();
		// apparentemente non tutti i parser supportano questa opzione
		try {
			// An implementation that rejects this attribute throws, and that exception is
			// swallowed so the file is still written, only with default indentation.
			transfac.setAttribute("indent-number",3); //$NON-NLS-1$
		} catch (Exception e) {
		}		
		Transformer trans = transfac.newTransformer();
		Properties props = trans.getOutputProperties();
		// INDENT yes makes the transformer break lines and nest elements in the output file.
		props.setProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		trans.setOutputProperties(props);
		
		DOMSource source = new DOMSource(doc);
		// Closing the writer in finally also closes fos; a failure while opening the file happens
		// before the try and propagates to exportSessions.
		FileOutputStream fos = new FileOutputStream(filePath);
		OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		try {
			StreamResult result = new StreamResult(writer);
			trans.transform(source, result);
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads a session file written by writeSession, rebuilds programs, paragraphs, statements and
	 * copy statements, and re-resolves every stored path against prj. Parse, number and I/O errors
	 * propagate to the caller.
	 */
	private CoverageSession readSession(String filePath, IProject prj) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs in imported session files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		// Decodes as UTF-8 to match the encoding writeSession uses.
		InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);
		Document doc;
		try {
			doc = docBuilder.parse(new InputSource(reader));
		} finally {
			reader.close();
		}
		Element sessionElem = doc.getDocumentElement();
		
		CoverageSession result = new CoverageSession();
		result.name = sessionElem.getAttribute("name"); //$NON-NLS-1$
		// A missing or non-numeric timestamp throws NumberFormatException, which ends the import
		// in importSession's catch block.
		result.timestamp = Long.parseLong(sessionElem.getAttribute("timestamp")); //$NON-NLS-1$		
		
		NodeList childs = sessionElem.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node node = childs.item(i);
			if (node instanceof Element) {
				Element progElem = (Element) node;
				// Only program children are read; append elements and any other elements are
				// skipped.
				if (progElem.getTagName().equals("program")) { //$NON-NLS-1$
					CoverageProgram program = new CoverageProgram();
					program.name = progElem.getAttribute("name"); //$NON-NLS-1$
					// Program files are looked up in the source folder; statement and copy files
					// are looked up in the copy folders when their file index is above 0.
					program.fileName = getSourceFileName(prj, progElem.getAttribute("fileName"), false); //$NON-NLS-1$
					
					result.addProgram(program);
					
					NodeList childs2 = progElem.getChildNodes();
					for (int j = 0; j < childs2.getLength(); j++) {
						node = childs2.item(j);
						if (node instanceof Element) {
							Element e = (Element) node;
							if (e.getTagName().equals("paragraph")) { //$NON-NLS-1$
								CoverageParagraph paragraph = new CoverageParagraph();
								paragraph.name = e.getAttribute("name"); //$NON-NLS-1$
								paragraph.color = e.getAttribute("color"); //$NON-NLS-1$
								program.addParagraph(paragraph);
								NodeList childs3 = e.getChildNodes();
								for (int k = 0; k < childs3.getLength(); k++) {
									node = childs3.item(k);
									if (node instanceof Element) {
										e = (Element) node;
										if (e.getTagName().equals("statement")) { //$NON-NLS-1$
											CoverageStatement statement = new CoverageStatement();
											statement.color = e.getAttribute("color"); //$NON-NLS-1$
											statement.fileIndex = Integer.parseInt(e.getAttribute("fileIndex")); //$NON-NLS-1$
											// fileIndex must be parsed before this call, because
											// its value picks the folders that are searched.
											statement.fileName = getSourceFileName(prj, e.getAttribute("fileName"), statement.fileIndex > 0); //$NON-NLS-1$
											statement.lineNumber = Integer.parseInt(e.getAttribute("lineNumber")); //$NON-NLS-1$
											paragraph.addStatement(statement);
											// Each statement is also stored in statementColorMap,
											// keyed by itself; getStatement later queries the map
											// with a probe that holds only fileIndex and
											// lineNumber.
											program.statementColorMap.put(statement, statement);
										}
									}
								}
							} else if (e.getTagName().equals("copyStatement")) { //$NON-NLS-1$
								CoverageCopyStatement copyStatement = new CoverageCopyStatement();
								copyStatement.fileIndex = Integer.parseInt(e.getAttribute("fileIndex")); //$NON-NLS-1$
								copyStatement.fileName = getSourceFileName(prj, e.getAttribute("fileName"), copyStatement.fileIndex > 0); //$NON-NLS-1$
								copyStatement.lineNumber = Integer.parseInt(e.getAttribute("lineNumber")); //$NON-NLS-1$
								copyStatement.copyFileIndex = Integer.parseInt(e.getAttribute("copyFileIndex")); //$NON-NLS-1$
								copyStatement.copyFileName = getSourceFileName(prj, e.getAttribute("copyFileName"), copyStatement.copyFileIndex > 0); //$NON-NLS-1$
								// Copy statements go only into the map, not into a paragraph,
								// which is how getCopyFileIndex can tell them apart from plain
								// statements.
								program.statementColorMap.put(copyStatement, copyStatement);
							}
						}
					}
				}
			}
		}
		reader.close();
		return result;
	}

	/**
	 * Imports without a project, so stored file names are kept as written, and keeps the session
	 * name from the file.
	 */
	public void importSession(String sessionFileName) {
		importSession(sessionFileName, null, null);
	}
	
	/**
	 * Reads the file, renames the session when sessionName is given, adds it to the manager and
	 * selects the last session there. Any error is printed, and since it happens before addSession
	 * the manager is left as it was.
	 */
	public void importSession(String sessionPathName, IProject prj, String sessionName) {
		try {
			CoverageSession s = readSession(sessionPathName, prj);
			if (sessionName != null) {
				s.name = sessionName;
			}
			CoverageManager.getInstance().addSession(s);
			selectSession(CoverageManager.getInstance().getSessionCount() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sessions at the given indexes are all removed first; the first becomes the survivor, is
	 * renamed, absorbs the others through mergeWith, and is added back and selected.
	 */
	public void mergeSessions(String name, int[] sessionIndexes) {
		CoverageSession[] sessions = new CoverageSession[sessionIndexes.length];
		for (int i = 0; i < sessions.length; i++) {
			sessions[i] = CoverageManager.getInstance().getSession(sessionIndexes[i]);
		}
		for (CoverageSession s : sessions) {
			CoverageManager.getInstance().removeSession(s);
		}
		// sessionIndexes needs at least one entry because sessions[0] is used, and its indexes
		// refer to positions before any removal, since all sessions are looked up first.
		CoverageSession[] toMergeSessions = new CoverageSession[sessions.length - 1];
		System.arraycopy(sessions, 1, toMergeSessions, 0, toMergeSessions.length);
		sessions[0].name = name;
		sessions[0].mergeWith(toMergeSessions);
		CoverageManager.getInstance().addSession(sessions[0]);
		selectSession(CoverageManager.getInstance().getSessionCount() - 1);
	}
	
	/**
	 * Combines the chosen sessions with CoverageSession.merge and writes the result to
	 * targetPathName; write errors are printed, not thrown.
	 */
	public void exportSessions(int[] sessionIndexes, String targetPathName) {
		CoverageSession[] sessions = new CoverageSession[sessionIndexes.length];
		for (int i = 0; i < sessions.length; i++) {
			sessions[i] = CoverageManager.getInstance().getSession(sessionIndexes[i]);
		}
		CoverageSession session = CoverageSession.merge(sessions);
		try {
			writeSession(targetPathName, session);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setFocus() {
		tree.setFocus();
	}
	
	/**
	 * Finds the coverage entry for a line of the shown session, or null when nothing is shown, the
	 * program is unknown or the line has no entry. The probe carries only fileIndex and
	 * lineNumber, so a hit depends on how CoverageStatement defines equality.
	 */
	private CoverageStatement getStatement(String programName, int fileIndex, int lineNumber) {
		MyRoot root = (MyRoot) treeViewer.getInput();
		if (root == null) {
			return null;
		}
		CoverageProgram program = root.session.getProgram(programName);
		if (program == null) {
			return null;
		}
		CoverageStatement statement = new CoverageStatement();
		statement.fileIndex = fileIndex;
		statement.lineNumber = lineNumber;
		return program.statementColorMap.get(statement);
	}
	
	@Override
	public Color getStatementColor(String programName, int fileIndex, int lineNumber) {
		CoverageStatement statement = getStatement(programName, fileIndex, lineNumber);
		if (statement != null) {
			if ("red".equals(statement.color)) { //$NON-NLS-1$
				return NOT_COVERED_COLOR;
			} else if ("yellow".equals(statement.color)) { //$NON-NLS-1$
				return PARTIALLY_COVERED_COLOR;
			} else if ("green".equals(statement.color)) { //$NON-NLS-1$
				return FULLY_COVERED_COLOR;
			}
			return null;
		}
		return null;
	}

	@Override
	public int getCopyFileIndex(String programName, int fileIndex, int lineNumber) {
		CoverageStatement statement = getStatement(programName, fileIndex, lineNumber);
		return statement instanceof CoverageCopyStatement ? ((CoverageCopyStatement) statement).copyFileIndex : -1;
	}
	
	/**
	 * The manager records the selection and returns the session at that index, which is then
	 * shown.
	 */
	public void selectSession(int sessionIndex) {
		CoverageSession session = CoverageManager.getInstance().setSelectedSession(sessionIndex);
		selectSession(session);
	}
	
	private void selectSession(CoverageSession session) {
		if (session != null) {
			sessionLbl.setText(session.toString());
			// A new MyRoot is built for each call, which also sets the session's parent to that
			// root.
			treeViewer.setInput(new MyRoot(session));
		} else {
			sessionLbl.setText(""); //$NON-NLS-1$
			treeViewer.setInput(null);
		}
		
	}

	/**
	 * Removes the selected session. With a single session everything is cleared; with
	 * none, nothing happens. The tree is reset only when the manager's selected session differs
	 * from the one shown.
	 */
	public void removeActiveSession() {
		CoverageManager manager = CoverageManager.getInstance();
		int cnt = manager.getSessionCount();
		// With one session left, the clear-all path also empties the label and the tree.
		if (cnt == 1) {
			removeAllSessions();
		} else if (cnt > 0) {
			manager.removeSession(manager.getSelectedSession());
			
			CoverageSession activeSession = manager.getSelectedSession();
			MyRoot root = (MyRoot) treeViewer.getInput();
			CoverageSession session = root != null ? root.session : null;
			
			if (activeSession != null && activeSession != session) {
				selectSession(activeSession);
			} 
		}
	}

	/**
	 * Clears the manager, then empties the label and the tree.
	 */
	public void removeAllSessions() {
		CoverageManager.getInstance().removeAllSessions();
		selectSession(null);
	}
	
	/**
	 * Invisible input node: wrapping the session lets getElements return the session itself as the
	 * single visible root row.
	 */
	private static class MyRoot extends CoverageElement {
		final CoverageSession session;
		
		MyRoot(CoverageSession session) {
			this.session = session;
			// Setting the parent lets getParent on the session return this root, so the viewer can
			// trace any row back to its input.
			this.session.setParent(this);
		}
	}
}
