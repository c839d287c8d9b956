/*
 * Loads a profiler session from an XML file and shows it in an Eclipse view as a row of totals
 * above two sortable tables, one per paragraph and one per program. The two tables share a
 * StackLayout, so only one is visible at a time. createPartControl builds every widget once, and
 * it must run before setSessionFileName, which reads the labels, tables and viewers it creates.
 * setSessionFileName parses the file into a MySession holding MyParagraph rows, adds paragraph
 * times into their program rows, then fills the header and gives the same session to both viewers.
 * Radio actions in the view menu call showTable to switch tables, and double-clicking a row opens
 * the matching source file in the editor.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.actions.VelteraBaseAction;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProfilerView 
extends ViewPart {
	public static final String ID = "com.veltera.editor.views.Profiler";
	/**
	 * Formats a self-time ratio with at least two decimals, so 0.1234 becomes "12.34%" in an
	 * English locale.
	 */
	private final NumberFormat percFormat;
	/**
	 * Formats milliseconds with exactly three decimals, so 1.5 is shown as "1.500".
	 */
	private final NumberFormat msFormat;
	private final DateFormat dateFormat;
	private Label warnLbl;
	private Label executedLbl;
	private Label executedValLbl;
	private Label elapsedLbl;
	private Label elapsedValLbl;
	private Label evaluatedLbl;
	private Label evaluatedValLbl;
	private Label overhead1Lbl;
	private Label overhead1ValLbl;
	private Label overhead2Lbl;
	private Label overhead2ValLbl;
	private Composite headerCmp;
	/**
	 * Index 0 holds the paragraph table and index 1 the program table; tableViewers uses the same
	 * order.
	 */
	private Table[] tables;
	private TableViewer[] tableViewers;
	/**
	 * Created in createPartControl from a label's default font and released in dispose.
	 */
	private Font bold;
	/**
	 * Fill colour of the self-time bars, taken from the plugin's color provider.
	 */
	private Color percColor;
	/**
	 * Index of the visible table, read by setFocus; it starts at 0, which matches the first top
	 * control set in createPartControl.
	 */
	private int tableIndex;
	private Composite tableCmp;
	private StackLayout stackLayout;
	
	public ProfilerView() {
		percFormat = NumberFormat.getPercentInstance();
		percFormat.setMinimumFractionDigits(2);
		msFormat = NumberFormat.getNumberInstance();
		msFormat.setMinimumFractionDigits(3);
		msFormat.setMaximumFractionDigits(3);
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
	}

	/**
	 * Lays out a two-column grid: the warning icon and the header row share the first line, and
	 * the stacked tables span both columns beneath them.
	 */
	@Override
	public void createPartControl(Composite parent) {
		percColor = VelteraEditorPlugin.getDefault().getColorProvider().getColor(new RGB(195, 41, 41));
		GridLayout gridLayout = new GridLayout();
		Composite mainCmp = new Composite(parent, SWT.NONE);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.numColumns = 2;
		mainCmp.setLayout(gridLayout);
		// Holds no text; setSessionFileName sets or clears its warning image and tooltip.
		warnLbl = new Label(mainCmp, SWT.NONE);
		headerCmp = new Composite(mainCmp, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		headerCmp.setLayout(rowLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		headerCmp.setLayoutData(gridData);
		Composite cmp = new Composite(headerCmp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		cmp.setLayout(gridLayout);
		executedLbl = new Label(cmp, SWT.NONE);
		// Derives a bold variant of the label's font; the same Font is shared by all five caption
		// labels.
		bold = FontDescriptor.createFrom(executedLbl.getFont()).setStyle(SWT.BOLD).createFont(executedLbl.getDisplay());
		executedLbl.setText(IsresourceBundle.getString("executed_lbl") + ":");
		executedLbl.setFont(bold);
		executedValLbl = new Label(cmp, SWT.NONE);
		
		cmp = new Composite(headerCmp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		cmp.setLayout(gridLayout);
		elapsedLbl = new Label(cmp, SWT.NONE);
		elapsedLbl.setText(IsresourceBundle.getString("elapsed_lbl") + ":");
		elapsedLbl.setFont(bold);
		elapsedValLbl = new Label(cmp, SWT.NONE);
		
		cmp = new Composite(headerCmp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		cmp.setLayout(gridLayout);
		evaluatedLbl = new Label(cmp, SWT.NONE);
		evaluatedLbl.setText(IsresourceBundle.getString("evaluated_lbl") + ":");
		evaluatedLbl.setFont(bold);
		evaluatedValLbl = new Label(cmp, SWT.NONE);
		
		cmp = new Composite(headerCmp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		cmp.setLayout(gridLayout);
		overhead1Lbl = new Label(cmp, SWT.NONE);
		overhead1Lbl.setText(IsresourceBundle.getString("overhead_lbl") + "1:");
		overhead1Lbl.setFont(bold);
		overhead1ValLbl = new Label(cmp, SWT.NONE);
		
		cmp = new Composite(headerCmp, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		cmp.setLayout(gridLayout);
		overhead2Lbl = new Label(cmp, SWT.NONE);
		overhead2Lbl.setText(IsresourceBundle.getString("overhead_lbl") + "2:");
		overhead2Lbl.setFont(bold);
		overhead2ValLbl = new Label(cmp, SWT.NONE);
		
		tableViewers = new TableViewer[2];		
		tables = new Table[2];
		tableCmp = new Composite(mainCmp, SWT.NONE);
		GridData gridData2 = new GridData(GridData.FILL_BOTH);
		gridData2.horizontalSpan = 2;
		tableCmp.setLayoutData(gridData2);
		stackLayout = new StackLayout();
		tableCmp.setLayout(stackLayout);
		// Both tables have the program and debug columns; only table 0 adds a paragraph column.
		// After the debug column, every index in the paragraph table is therefore one higher than
		// in the program table, and the label provider, comparator and paint listener all allow
		// for this shift.
		for (int i = 0; i < tables.length; i++) {
			final TableViewer viewer = new TableViewer(tableCmp, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
			final Table table = viewer.getTable();
			table.setLayoutData(new GridData(GridData.FILL_BOTH));
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(200);
			col.getColumn().setText(IsresourceBundle.getString("program_lbl"));
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(70);
			col.getColumn().setText(IsresourceBundle.getString("debug_lbl"));
			if (i == 0) {
				col = new TableViewerColumn(viewer, SWT.NONE);
				col.getColumn().setWidth(200);
				col.getColumn().setText(IsresourceBundle.getString("paragraph_lbl"));
			}
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(220);
			// This column gets no text; the PaintItem listener below draws a bar in it.
			col.getColumn().setText(IsresourceBundle.getString("self_lbl") + " %");
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(200);
			col.getColumn().setAlignment(SWT.RIGHT);
			col.getColumn().setText(IsresourceBundle.getString("tot_time_lbl"));
			col = new TableViewerColumn(viewer, SWT.NONE);
			col.getColumn().setWidth(100);
			col.getColumn().setText(IsresourceBundle.getString("count_lbl"));
			col.getColumn().setAlignment(SWT.RIGHT);
			for (TableColumn column : table.getColumns()) {
				// Clicking the current sort column flips its direction, while clicking any other
				// column makes it the sort column in ascending order. refresh makes the viewer
				// re-sort with the comparator.
				column.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
					TableColumn prevColumn = table.getSortColumn();
					int direction = table.getSortDirection();
					if (column.equals(prevColumn)) {
						direction = direction == SWT.UP ? SWT.DOWN : SWT.UP;
					} else {
						table.setSortColumn(column);
						direction = SWT.UP;
					}
					table.setSortDirection(direction);
					viewer.refresh();
				}));
			}
			// Captured by the providers and listeners below so each can tell which column layout
			// it is serving.
			final boolean paragraphTableView = i == 0;
			final ITableLabelProvider labelProvider = new ITableLabelProvider() {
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
					String text;
					if (element instanceof MyParagraph) {
						MyParagraph paragraph = (MyParagraph) element;
						if (paragraphTableView) {
							switch (columnIndex) {
							case 0: 
								text = paragraph.programName;
								break;
							case 1: 
								text = paragraph.debug ? "Yes" : "No";
								break;
							case 2: 
								text = paragraph.name;
								break;
							// Left empty because the self-time bar is painted over this cell.
							case 3: 
								text = "";
								break;
							case 4: {
								// accum is divided by 1,000,000 to give the milliseconds shown, so
								// 2,500,000 becomes "2.500 ms".
								double ms = (double) paragraph.accum / 1000000.0;
								String perc = percFormat.format(paragraph.accumRatio);
								// The padding shrinks as the percentage gets longer: "5.00%" (5
								// chars) keeps substring(10), giving 4 spaces, while "12.34%" (6
								// chars) keeps substring(12), giving 2.
								text = msFormat.format(ms) + " ms " + "              ".substring(perc.length() * 2) + "(" + perc + ")";
								break;
							}
							case 5: 
								text = Integer.toString(paragraph.count);
								break;
							default:
								text = null;
							}
						} else {
							switch (columnIndex) {
							case 0: 
								text = paragraph.programName;
								break;
							case 1: 
								text = paragraph.debug ? "Yes" : "No";
								break;
							case 2: 
								text = "";
								break;
							case 3: {
								double ms = (double) paragraph.accum / 1000000.0;
								String perc = percFormat.format(paragraph.accumRatio);
								text = msFormat.format(ms) + " ms " + "              ".substring(perc.length() * 2) + "(" + perc + ")";
								break;
							}
							case 4: 
								text = Integer.toString(paragraph.count);
								break;
							default:
								text = null;
							}
						}
					} else {
						text = null;
					}
					return text;
				}
				
				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					Image img;
					if (element instanceof MyParagraph) {
						switch (columnIndex) {
						case 0: {
							final String image;
							MyParagraph p = (MyParagraph) element;
							// Names containing "::" get the method icon; all others get the
							// program icon.
							if (p.programName.indexOf("::") >= 0) {
								image = "/method.gif";
							} else {
								image = "/program.gif";
							}
							img = VelteraEditorPlugin.getDefault().getImageProvider().getImage(image);
							break;
						}
						default: 
							img = null;
						}
					} else {
						img = null;
					}
					return img;
				}
			};
			viewer.setLabelProvider(labelProvider);
			// The paragraph table lists session.paragraphs in file order, and the program table
			// lists the values of the programs map; any input that is not a MySession yields null.
			IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
				@Override
				public Object[] getElements(Object inputElement) {
					Object[] elements;
					if (inputElement instanceof MySession) {
						MySession session = (MySession) inputElement;
						if (paragraphTableView) {
							elements = session.paragraphs.toArray(new MyParagraph[session.paragraphs.size()]);
						} else {
							elements = session.programs.values().toArray(new MyParagraph[session.programs.size()]);
						}
					} else {
						elements = null;
					}
					return elements;
				}
			};
			viewer.setContentProvider(contentProvider);
			// Returns 0 when no sort column is set. Otherwise it compares the field shown in the
			// clicked column and negates the result for SWT.DOWN.
			viewer.setComparator(new ViewerComparator() {
				@Override
				public int compare(Viewer viewer, Object o1, Object o2) {
					TableColumn column = table.getSortColumn();
					int dir = 0;
					if (column != null) {
						int col = table.indexOf(column);
						int direction = table.getSortDirection();
						if (paragraphTableView) {
							switch (col) {
							case 0: {
								if (o1 instanceof MyParagraph) {
									dir = ((MyParagraph) o1).programName.compareToIgnoreCase(((MyParagraph) o2).programName);
								}
								break;
							}
							case 1: {
								if (o1 instanceof MyParagraph) {
									// With the UP direction, rows with debug false sort ahead of
									// rows with debug true.
									int v1 = ((MyParagraph) o1).debug ? 1 : 0;
									int v2 = ((MyParagraph) o2).debug ? 1 : 0;
									dir = v1 - v2;
								}
								break;
							}
							case 2: {
								if (o1 instanceof MyParagraph) {
									dir = ((MyParagraph) o1).name.compareToIgnoreCase(((MyParagraph) o2).name);
								}
								break;
							}
							// The self % and total time columns both sort by accum, because the
							// bar and the time are both drawn from it.
							case 3: 
							case 4: {
								if (o1 instanceof MyParagraph) {
									// The long difference is reduced to its sign instead of being
									// narrowed to int, so large nanosecond gaps cannot wrap.
									long diff = ((MyParagraph) o1).accum - ((MyParagraph) o2).accum;
									dir = diff > 0 ? 1 : diff < 0 ? -1 : 0; 
								}
								break;
							}
							case 5: {
								if (o1 instanceof MyParagraph) {
									dir = ((MyParagraph) o1).count - ((MyParagraph) o2).count;
								}
								break;
							}
							}
						} else {
							switch (col) {
							case 0: {
								if (o1 instanceof MyParagraph) {
									dir = ((MyParagraph) o1).programName.compareToIgnoreCase(((MyParagraph) o2).programName);
								}
								break;
							}
							case 1: {
								if (o1 instanceof MyParagraph) {
									int v1 = ((MyParagraph) o1).debug ? 1 : 0;
									int v2 = ((MyParagraph) o2).debug ? 1 : 0;
									dir = v1 - v2;
								}
								break;
							}
							case 2: 
							case 3: {
								if (o1 instanceof MyParagraph) {
									long diff = ((MyParagraph) o1).accum - ((MyParagraph) o2).accum;
									dir = diff > 0 ? 1 : diff < 0 ? -1 : 0; 
								}
								break;
							}
							case 4: {
								if (o1 instanceof MyParagraph) {
									dir = ((MyParagraph) o1).count - ((MyParagraph) o2).count;
								}
								break;
							}
							}
						}
						if (direction == SWT.DOWN) {
							dir = -dir;
						}
					}
					return dir;
				}
			});
			// Double-click handling: if no source folder is found for the session's project, or no
			// file is found for the class, nothing opens, because CoreException is swallowed and
			// leaves the value null.
			table.addMouseListener(MouseListener.mouseDoubleClickAdapter(me -> {
				IStructuredSelection selection = viewer.getStructuredSelection();
				Object element = selection.getFirstElement();
				MyParagraph p = null;
				if (element instanceof MyParagraph) {
					p = (MyParagraph) element;
				}
				MySession session = (MySession) viewer.getInput();
				IContainer srcFolder = null;
				try {
					srcFolder = session != null ? PluginUtilities.getSourceFolder(session.project) : null;
				} catch (CoreException ex) {
				}
				if (p != null && srcFolder != null) {
					String programName = p.programName;
					String methodName = null;
					// For "pkg.Prog::run", methodName becomes "run" and programName becomes
					// "pkg.Prog"; the package is then removed below, leaving "Prog".
					int mi = programName.indexOf("::");
					if (mi >= 0) {
						methodName = programName.substring(mi + 2);
						programName = programName.substring(0, mi);
					}
					mi = programName.lastIndexOf('.');
					if (mi >= 0) {
						programName = programName.substring(mi + 1);
					}
					IFile file = null;
					try {
						file = PluginUtilities.findSourceFileForClassName(srcFolder, programName);
					} catch (CoreException err) {
					}
					if (file != null) {
						IEditorInput in = new FileEditorInput(file);
						try {
							// MATCH_INPUT | MATCH_ID reuses an editor already open on this file
							// instead of opening a second one.
							VelteraEditor editor = (VelteraEditor) getViewSite().getPage().openEditor(in, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
							// Only the paragraph table jumps to a paragraph, and only when the
							// editor has reconciling enabled.
							if (editor != null && editor.isReconcilingEnabled() && paragraphTableView) {
								String pn = p.name;
								// Builds candidate names: "_MAIN_LOOP" becomes "MAIN-LOOP", which
								// differs from the raw name, so par is {"MAIN-LOOP", "_MAIN_LOOP",
								// methodName}; for "INIT" par is {"INIT", methodName}.
								if (pn.startsWith("_")) {
									pn = pn.substring(1);
								}
								String pnDash = pn.replace('_', '-'); 
								String[] par;
								if (pnDash.equals(p.name)) {
									par = new String[] { pnDash, methodName };
								} else {
									par = new String[] { pnDash, p.name, methodName };
								}
								boolean foundPar = false;
								// The last entry is the method name, so it is excluded as a
								// paragraph candidate and passed separately instead.
								for (int i1 = 0; i1 < par.length - 1; i1++) {
									if (editor.goToDeclaration(par[i1], methodName, -1)) {
										foundPar = true;
										break;
									}
								}
								if (!foundPar) {
									// When no candidate is found right away, the whole candidate
									// array is handed to the editor.
									editor.setGotoDeclaration(par);
								}
							}
						} catch (PartInitException e) {
							e.printStackTrace();
						}
					}
				}
			}));
			// draw the self-time percentage as a bar
			viewer.getTable().addListener(SWT.PaintItem, event -> {
				// Picks the empty self % column: 3 in the paragraph table and 2 in the program
				// table.
				int barCol = paragraphTableView ? 3 : 2;
				if (event.index == barCol) {
					GC gc = event.gc;
					// Clears the cell first so the bar replaces, rather than overlays, the default
					// cell drawing.
					gc.setBackground(table.getBackground());
					gc.fillRectangle(event.x, event.y, event.width, event.height);
					MyParagraph item = (MyParagraph) ((TableItem) event.item).getData();
					// The bar is 200 pixels at a ratio of 1.0, so a ratio of 0.25 draws 50 pixels
					// inside the 220-pixel column.
					int width = (int) Math.round(item.accumRatio * 200.0);
					gc.setBackground(percColor);
					gc.fillRectangle(event.x, event.y + 1, width, event.height - 2);
				}
			});
			tableViewers[i] = viewer;
			tables[i] = table;
		}
		// The paragraph table is shown first, which matches tableIndex 0 and the radio action
		// checked below.
		stackLayout.topControl = tables[0];
		IActionBars actionBars = getViewSite().getActionBars();
		IMenuManager menuManager = actionBars.getMenuManager();
		// The two radio actions in the view menu switch between the paragraph and program tables.
		VelteraBaseAction action = new VelteraBaseAction(IsresourceBundle.getString("view_par_table_lbl"), IAction.AS_RADIO_BUTTON, () -> {
			showTable(0);
		});
		ActionContributionItem aci = new ActionContributionItem(action);
		menuManager.add(aci);
		VelteraBaseAction action1 = new VelteraBaseAction(IsresourceBundle.getString("view_pgm_table_lbl"), IAction.AS_RADIO_BUTTON, () -> {
			showTable(1);
		});
		aci = new ActionContributionItem(action1);
		menuManager.add(aci);			
		// Only the first action is checked, marking the paragraph table that is shown at start.
		action.setChecked(true);
	}
	
	/**
	 * Records the index for setFocus, then lays out again so the StackLayout actually displays the
	 * new top control.
	 */
	private void showTable(int index) {
		tableIndex = index;
		stackLayout.topControl = tables[tableIndex];
		tableCmp.layout();
	}

	/**
	 * The bold font was created by this view, so it is released before the part is disposed.
	 */
	@Override
	public void dispose() {
		bold.dispose();
		super.dispose();
	}
	
	/**
	 * Any exception, including a missing root attribute (Long.parseLong on an empty string), is
	 * caught and printed. Because all parsing happens before the first widget update, such a
	 * failure leaves the previous session on screen.
	 */
	public void setSessionFileName(String name, IProject project) {
		String m1 = null;
		String m2 = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, and entity references are
			// left unexpanded.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			File file = new File(name);
			// The parser reads characters from a reader that decodes with the platform default
			// charset, not the encoding declared in the XML header.
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
			Document doc;
			try {
				doc = dBuilder.parse(new InputSource(reader));
			} finally {
				reader.close();
			}
			Element root = doc.getDocumentElement();
			// The root element carries the session totals: executed is an epoch time in
			// milliseconds, evaluated and elapsed are divided by 1,000,000 for display, and
			// overhead1 and overhead2 are shown raw.
			MySession session = new MySession(Long.parseLong(root.getAttribute("executed")),
					Long.parseLong(root.getAttribute("evaluated")), Long.parseLong(root.getAttribute("elapsed")), 
					Long.parseLong(root.getAttribute("overhead1")), Long.parseLong(root.getAttribute("overhead2")),
					Boolean.parseBoolean(root.getAttribute("logEnabled")), project);
			if (session.logEnabled) {
				m1 = IsresourceBundle.getString("profiler_warn1_msg");
			}
			NodeList nodes = root.getChildNodes();
			Map<String, MyParagraph> programs = new HashMap<>();
			MyParagraph p;
			// Each paragraph element becomes a row whose ratio is accum / evaluated; for example,
			// 2,000,000 / 8,000,000 = 0.25, shown as 25.00%. A zero evaluated gives NaN or
			// Infinity rather than an exception. Each program element becomes a row with accum 0,
			// which is filled in after this loop.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element e = (Element) node;
					if (e.getTagName().equals("paragraph")) {
						long accum = Long.parseLong(e.getAttribute("accum"));
						session.paragraphs.add(new MyParagraph(
								e.getAttribute("programName"), 
								e.getAttribute("name"), accum, 
								(double) accum / (double) session.evaluated, Integer.parseInt(e.getAttribute("count"))));
					} else if (e.getTagName().equals("program")) {
						String prog = e.getAttribute("name");
						// Program rows use the program name as both programName and name.
						p = new MyParagraph(prog, prog, 0, 0.0, Integer.parseInt(e.getAttribute("count")));
						p.debug = Boolean.parseBoolean(e.getAttribute("debug"));
						// The debug warning is taken only once, from the first program marked
						// debug.
						if (m2 == null && p.debug) {
							m2 = IsresourceBundle.getString("profiler_warn2_msg");
						}
						// If two program elements share a name, the later one replaces the
						// earlier.
						programs.put(prog, p);
					}
				}
			}
			// A second pass is needed because paragraph elements may come before their program
			// element. Each paragraph's time is added to its program, and the program's debug flag
			// is copied onto the paragraph; a paragraph with no matching program keeps debug
			// false.
			for (MyParagraph par : session.paragraphs) {
				p = programs.get(par.programName);
				if (p != null) {
					p.accum += par.accum;
					par.debug = p.debug;
				}
			}
			// Program ratios can only be computed once every paragraph's time has been added in.
			for (MyParagraph par : programs.values()) {
				par.accumRatio = (double)par.accum / (double)session.evaluated;
			}
			session.programs.putAll(programs);
			reader.close();
			
			Calendar exe = Calendar.getInstance();
			exe.setTimeInMillis(session.executed);
			// When both warnings are present, the tooltip shows them on two lines.
			if (m1 != null || m2 != null) {
				warnLbl.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/warning_obj.gif"));
				String msg;
				if (m1 != null) {
					if (m2 != null) {
						msg = m1 + "\n" + m2;
					} else {
						msg = m1;
					}
				} else {
					msg = m2;
				}
				warnLbl.setToolTipText(msg);
			} else {
				warnLbl.setImage(null);
				warnLbl.setToolTipText(null);
			}
			executedValLbl.setText(dateFormat.format(exe.getTime()));
			// Rounded to whole milliseconds, so 8,400,000 is shown as "8 ms".
			evaluatedValLbl.setText(Long.toString(Math.round((double) session.evaluated / 1_000_000.0)) + " ms");
			elapsedValLbl.setText(Long.toString(Math.round((double) session.elapsed / 1_000_000.0)) + " ms");
			overhead1ValLbl.setText(Long.toString(session.overhead1));
			overhead2ValLbl.setText(Long.toString(session.overhead2));

			// Every new session resets sorting. The paragraph table sorts descending by paragraph
			// name (column 2), and the program table sorts descending by debug flag (column 1),
			// which puts debug programs first.
			tables[0].setSortColumn(tables[0].getColumn(2));
			tables[0].setSortDirection(SWT.DOWN);
			// Both viewers receive the same session; each content provider picks its own row list
			// from it.
			tableViewers[0].setInput(session);

			tables[1].setSortColumn(tables[1].getColumn(1));
			tables[1].setSortDirection(SWT.DOWN);
			tableViewers[1].setInput(session);

			// Lays out the whole view again so the header resizes to fit the new label texts.
			headerCmp.getParent().layout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Focuses whichever table showTable last made visible.
	 */
	@Override
	public void setFocus() {
		tables[tableIndex].setFocus();
	}
	
	/**
	 * Holds the root totals for one parsed file, with paragraph rows kept in file order and
	 * program rows keyed by program name.
	 */
	private static class MySession {
		long executed;
		long evaluated;
		long elapsed;
		long overhead1;
		long overhead2;
		boolean logEnabled;
		/**
		 * Used on double-click to find the source folder to search.
		 */
		IProject project;
		List<MyParagraph> paragraphs = new ArrayList<>();
		Map<String, MyParagraph> programs = new HashMap<>();
		
		MySession(long executed, long evaluated, long elapsed, long overhead1, long overhead2, boolean logEnabled, IProject project) {
			this.executed = executed;
			this.evaluated = evaluated;
			this.elapsed = elapsed;
			this.overhead1 = overhead1;
			this.overhead2 = overhead2;
			this.logEnabled = logEnabled;
			this.project = project;
		}
	}
	
	/**
	 * One table row, used for both paragraphs and programs. For a program row, name equals
	 * programName and accum is the sum of its paragraphs' accum.
	 */
	private static class MyParagraph {
		String programName;
		String name;
		long accum;
		/**
		 * Share of the session's evaluated total, from 0.0 upward; it scales the painted bar and
		 * the percentage text.
		 */
		double accumRatio;
		int count;
		/**
		 * Not set by the constructor; setSessionFileName assigns it from the program element, and
		 * for paragraph rows from their program.
		 */
		boolean debug;
		
		MyParagraph(String programName, String name, long accum, double accumRatio, int count) {
			this.programName = programName;
			this.name = name;
			this.accum = accum;
			this.accumRatio = accumRatio;
			this.count = count;
		}
		
	}

}
