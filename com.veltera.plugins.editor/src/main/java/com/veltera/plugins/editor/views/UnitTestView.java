/*
 * Shows the results of one test session in an Eclipse view. setSessionFileName parses an XML
 * results file into a MyRoot → MySession → MyTest tree, sets it as the tree viewer's input, and
 * fills the count fields, title and colored result bar. Selecting a test puts its description into
 * the trace pane. The trace pane's line style listener underlines a "(location)" and records it in
 * styleRanges, and a click there opens that file at that line. createPartControl must run before
 * setSessionFileName, because the latter writes to the widgets the former creates.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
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

public class UnitTestView extends ViewPart {
	public static final String ID = "com.veltera.editor.views.UnitTest";
	
	private Text testsTxt;
	private Text errorsTxt;
	private Text failuresTxt;
	private Label titleLabel;
	private TreeViewer treeViewer;
	private StyledText failureStackTxt;
	/**
	 * Link ranges produced by the trace pane's line style listener; the click handler searches
	 * them by character offset, and they are cleared whenever a test is selected.
	 */
	private Set<StyleRange> styleRanges = new HashSet<StyleRange>();
	private Label bar;
	/**
	 * Guards the tree listeners so they are registered once, even though setSessionFileName may
	 * run many times; without it each load would stack another selection and double-click handler.
	 */
	private boolean treeListenersAdded;

	@Override
	public void createPartControl(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		// Column 1 holds the tree, spanning two rows; column 2 holds the trace header and, below
		// it, the trace text; title, separator and counts span both columns.
		gridLayout.numColumns = 2;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout( gridLayout );
		
		titleLabel = new Label(composite, SWT.SHADOW_OUT);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		titleLabel.setLayoutData(gridData);

		Label sep = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		sep.setLayoutData(gridData);
		
		Composite  countsComposite = new Composite(composite, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		countsComposite.setLayoutData(gridData);
		gridLayout = new GridLayout();
		// Nine cells: tests label and field, error icon, label and field, failure icon, label and
		// field, and the result bar.
		gridLayout.numColumns = 9;
		countsComposite.setLayout(gridLayout);
		Label l = new Label(countsComposite, SWT.NONE);
		l.setText(IsresourceBundle.getString("tests_lbl") + ":");
		
		testsTxt = new Text(countsComposite, SWT.BORDER);
		testsTxt.setEditable(false);
		gridData = new GridData();
		gridData.widthHint = 150;
		gridData.heightHint = 15;
		testsTxt.setLayoutData(gridData);
		
		l = new Label(countsComposite, SWT.NONE);
		l.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/error_overlay.gif"));
		l = new Label(countsComposite, SWT.NONE);
		l.setText(IsresourceBundle.getString("errors_lbl") + ":");
		
		errorsTxt = new Text(countsComposite, SWT.BORDER);
		errorsTxt.setEditable(false);
		errorsTxt.setLayoutData(gridData);

		l = new Label(countsComposite, SWT.NONE);
		l.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/failed_overlay.gif"));
		l = new Label(countsComposite, SWT.NONE);
		l.setText(IsresourceBundle.getString("failures_lbl") + ":");
		
		failuresTxt = new Text(countsComposite, SWT.BORDER);
		failuresTxt.setEditable(false);
		failuresTxt.setLayoutData(gridData);

		bar = new Label(countsComposite, SWT.NONE);
		gridData = new GridData(GridData.FILL_BOTH);
		// The bar takes the remaining width; setSessionFileName colors it by session result.
		bar.setLayoutData(gridData);
		
		treeViewer = new TreeViewer(composite);
		treeViewer.setLabelProvider(new ILabelProvider() {
			public void removeListener(ILabelProviderListener listener) {}
			public boolean isLabelProperty(Object element, String property) {
				return true;
			}
			public void dispose() {}
			public void addListener(ILabelProviderListener listener) {}
			public String getText(Object element) {
				// A session shows the sum of its tests' times, not the time passed to
				// setSessionFileName.
				if(element instanceof MySession) {
					MySession session = (MySession)element;
					return session.name + " (" + formatTime(session.getTestsTime()) + ")";
				} else if(element instanceof MyTest) {
					MyTest test = (MyTest)element;
					return test.name + " (" + formatTime(test.time) + ")";
				}
				return null;
			}
			public Image getImage(Object element) {
				String img = null;
				String overlay = null;
				if(element instanceof MySession) {
					img = "/prj.gif";
					overlay = getOverlay(((MySession)element).getResult());
				} else if(element instanceof MyTest) {
					img = "/test.gif";
					overlay = getOverlay(((MyTest)element).getResult());
				}
				if(img != null) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage(
							img, new String[] { overlay }, new int[] { 2 });
				}
				return null;
			}
		});
		treeViewer.setContentProvider(new ITreeContentProvider() {
			public boolean hasChildren(Object element) {
				// The root always holds exactly one session, so it always reports a child.
				if(element instanceof MyRoot) {
					return true;
				} else if(element instanceof MySession) {
					return !((MySession)element).tests.isEmpty();
				}
				return false;
			}
			public Object getParent(Object element) {
				if(element instanceof MyTest) {
					return ((MyTest)element).parent;
				} else {
					return null;
				}
			}
			// The input root's only child, the session, becomes the single top-level node.
			public Object[] getElements(Object element) {
				return getChildren(element);
			}
			public Object[] getChildren(Object element) {
				if(element instanceof MyRoot) {
					return new Object[] { ((MyRoot)element).session };
				} else if(element instanceof MySession) {
					return ((MySession)element).tests.toArray();
				} else {
					return null;
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL |
			GridData.FILL_VERTICAL);
		// Spans both rows of column 2, so the tree runs beside both the trace header and the trace
		// text.
		gridData.verticalSpan = 2;
		treeViewer.getTree().setLayoutData(gridData);

		Composite traceComposite = new Composite(composite, SWT.NONE);
		gridLayout = new GridLayout(); gridLayout.numColumns = 2;
		traceComposite.setLayout(gridLayout);
		l = new Label(traceComposite, SWT.NONE);
		l.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/paragraph.gif"));
		l = new Label(traceComposite, SWT.NONE);
		l.setText(IsresourceBundle.getString("failure_trace_lbl"));
		// Created in composite rather than traceComposite, so it fills its own grid cell below the
		// header.
		failureStackTxt = new StyledText(composite, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		failureStackTxt.setEditable(false);
		failureStackTxt.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// underline the "(location)" that follows ", paragraph " as a link
		failureStackTxt.addLineStyleListener(event -> {
			String lineText = event.lineText;
			int p, line1, line2;
			// Example: for "x, paragraph 3 (a:5)", p=1, line1=15, line2=19, so the range starts at
			// lineOffset+16, has length 3 and carries data "a:5". Only the first match on a line
			// is styled.
			if((p = lineText.indexOf(", paragraph ")) >= 0 &&
					(line1 = lineText.indexOf('(', p+1)) >= 0 &&
					(line2 = lineText.indexOf(')', line1+1)) >= 0) {
				StyleRange style = new StyleRange(event.lineOffset + line1 + 1,
						line2 - line1 - 1, null, null);
				style.data = lineText.substring(line1 + 1, line2);
				style.underline = true;
				style.underlineStyle = SWT.UNDERLINE_LINK;
				style.underlineColor = VelteraEditorPlugin.getDefault().getColorProvider()
						.getColor(new RGB(0x66, 0xcc, 0xff));
				event.styles = new StyleRange[] {style};
				// StyledText runs this listener each time it needs the line's styles, so ranges
				// gather here until the next test selection clears them.
				styleRanges.add(style);
			}
		});
		failureStackTxt.addMouseListener(new PluginUtilities.ExtendedMouseListener() {
			public void mouseReleased(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseClicked(MouseEvent e) {
				// Only single clicks follow a link; e.count is the click count.
				if(e.count != 1) {
					return;
				}
				int offset = failureStackTxt.getOffsetAtPoint(new Point(e.x, e.y));
				StyleRange style = null;
				for(Iterator<StyleRange> iterator = styleRanges.iterator(); iterator.hasNext();) {
					style = iterator.next();
					// The first range holding the offset wins; style is reset to null after each
					// miss, so it ends null when nothing matches.
					if(offset >= style.start && offset < (style.start + style.length)) {
						break;
					}
					style = null;
				}
				if(style != null && (style.data instanceof String)) {
					// location has the form "file[:line]"
					String loc = (String)style.data;
					int line = 0;
					int p = loc.lastIndexOf(':');
					if(p >= 0) {
						String s = loc.substring(p + 1);
						try {
							line = Integer.parseInt(s) - 1;
							loc = loc.substring(0, p);
						} catch(NumberFormatException ex) {
							line = 0;
						}
					}
					// Tries a workspace file first, then a plain file on disk; if neither exists,
					// the click does nothing.
					IFile file = PluginUtilities.getFileForLocation(loc);
					IEditorInput input = null;
					if(file != null) {
						input = new FileEditorInput(file);
					} else {
						File f = new File(loc);
						if(f.exists()) {
							input = new IOFileStorageEditorInput(new IOFileStorage(f, false));
						}
					}
					if(input != null) {
						try {
							VelteraEditor editor = (VelteraEditor)getViewSite().getPage()
									.openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
							if(editor != null) {
								IDocument doc = editor.getViewer().getDocument();
								// A line beyond the document's end throws here; the catch below
								// prints it and skips the highlight.
								IRegion reg = doc.getLineInformation(line);
								editor.highlight(reg.getOffset(), reg.getLength());
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
		gridData = new GridData(GridData.FILL_HORIZONTAL |
			GridData.FILL_VERTICAL);
		failureStackTxt.setLayoutData(gridData);
	}

	public void setSessionFileName(String fileName, String name, long time, IProject project) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These settings stop the parser from fetching external entities or external DTDs
			// while reading the session file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			File f = new File(fileName);
			InputStreamReader reader = new InputStreamReader(new FileInputStream(f));
			Document doc;
			try {
				doc = builder.parse(new InputSource(reader));
			} finally {
				reader.close();
			}
			// Expected shape: root children named "test", each holding "program" elements. Each
			// program has name, test (result) and time attributes, and its text is the
			// description. Every other node is skipped.
			NodeList props = doc.getDocumentElement().getChildNodes();
			
			MyRoot root = new MyRoot();
			MySession session = new MySession();
			session.name = name;
			// session.result is left null so MySession.getResult derives it from the tests.
			session.time = time;
			session.project = project;
			root.session = session;
			session.parent = root;
			
			for(int i=0; i < props.getLength(); i++ ) {
				Node p = props.item(i);
				Element el;
				if( p instanceof Element  &&
					(el = (Element)p).getTagName().equals("test")) {
					NodeList props2 = el.getChildNodes();
					for(int j=0; j < props2.getLength(); j++ ) {
						Node p2 = props2.item(j);
						Element el2;
						if( p2 instanceof Element  &&
							(el2 = (Element)p2).getTagName().equals("program")) {
							MyTest test = new MyTest();
							test.name = el2.getAttribute("name");
							test.result = el2.getAttribute("test");
							// getAttribute returns "" for a missing attribute, so a program
							// without a time makes parseLong throw. The outer catch then ends the
							// load before setInput, and the view keeps its previous content.
							test.time = Long.parseLong(el2.getAttribute("time"));
							test.descr = el2.getTextContent();
							session.tests.add(test);
							test.parent = session;
						}
					}
				}
			}

			// Listeners are added on the first load that reaches this point; later loads only
			// replace the input.
			if(!treeListenersAdded) {
			treeListenersAdded = true;
			treeViewer.addSelectionChangedListener((SelectionChangedEvent event) -> {
				ITreeSelection selection = treeViewer.getStructuredSelection();
				if(selection != null && !selection.isEmpty()) {
					Object el = selection.getFirstElement();
					if(el instanceof MyTest) {
						MyTest test = (MyTest)el;
						// A non-success test shows its trimmed description, and a success test
						// clears the pane. Any result other than "success", in any case, counts as
						// non-success.
						if(!"success".equalsIgnoreCase(test.getResult())) {
							failureStackTxt.setText(test.descr!=null?test.descr.trim():"");
						} else {
							failureStackTxt.setText("");
						}
						// After the text changes, the old offsets are stale; the line style
						// listener fills the set again as lines are redrawn.
						styleRanges.clear();
					}					
				}
			});
			treeViewer.getTree().addMouseListener(
				MouseListener.mouseDoubleClickAdapter(e -> {
					ITreeSelection selection = treeViewer.getStructuredSelection();
					Object el = selection.getFirstElement();
					if(el instanceof MyTest) {
						// The project is read from the current input at click time, so it follows
						// the most recently loaded session.
						IProject sessionProject = ((MyRoot)treeViewer.getInput()).session.project;
						IContainer sb = null;
						try {
							sb = PluginUtilities.getSourceFolder(sessionProject);
						} catch(CoreException ex) {}
						IFile file = null;
						try {
							// Lookup errors are swallowed and leave file null, so a double-click
							// on a test without a source file does nothing.
							file = PluginUtilities.findSourceFileForClassName(sb, ((MyTest)el).name);
						} catch(CoreException ex) {}
						if(file != null) {
							FileEditorInput input = new FileEditorInput(file);
							try {
								getViewSite().getPage().openEditor(input, VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
							} catch(PartInitException ex) {
								ex.printStackTrace();
							}
						}
					}					
				}));
			}
			treeViewer.setInput(root);
			
			// The title uses the time argument, while the session's tree label uses the sum of its
			// test times.
			titleLabel.setText(IsresourceBundle.getString("finished_after_lbl") + " " + formatTime(time));
			testsTxt.setText("" + session.getTestCount());
			errorsTxt.setText("" + session.getErrorCount());
			failuresTxt.setText("" + session.getFailureCount());
			failureStackTxt.setText("");
			RGB color;
			// The session result is "Error" if any test errored, otherwise "Failure" if any
			// failed, otherwise "Success"; only the last turns the bar green.
			if("success".equalsIgnoreCase(session.getResult())) {
				color = new RGB(0x5f, 0xbf, 0x5f);
			} else {
				color = new RGB(0x9f, 0x3f, 0x3f);
			}
			bar.setBackground(VelteraEditorPlugin.getDefault().getColorProvider().getColor(color));

			reader.close();
			// The results file stays on disk until the JVM exits.
			f.deleteOnExit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders milliseconds with the largest nonzero unit and every smaller one. 3723456 gives h=1,
	 * leaves 123456, which gives m=2, leaves 3456, which gives s=3 and 456: "1h, 2m, 3s, 456ms".
	 * 3600000 gives "1h, 0m, 0s, 0ms", and 0 gives "0ms".
	 */
	private static String formatTime(long ms) {
		StringBuilder sb = new StringBuilder();
		
	    long h = ms / (60 * 60 * 1000);
	    if(h > 0) {
	    	sb.append(h + "h,");
	    }
	    long m = (ms %= (60 * 60 * 1000)) / (60 * 1000);
	    if(h > 0 || m > 0) {
	    	if(sb.length() > 0) {
	    		sb.append(" ");
	    	}
	    	sb.append(m + "m,");
	    }
	    long s = (ms %= (60 * 1000)) / 1000;
	    if(h > 0 || m > 0 || s > 0) {
	    	if(sb.length() > 0) {
	    		sb.append(" ");
	    	}
	    	sb.append(s + "s,");
	    }
	    long ml = (ms %= 1000);
    	if(sb.length() > 0) {
    		sb.append(" ");
    	}
    	sb.append(ml + "ms");

	    return sb.toString();
	}
	/**
	 * Matching ignores case; any other result, including null, gets the success overlay.
	 */
	private static String getOverlay(String result) {
		if("error".equalsIgnoreCase(result)) {
			return "/error_overlay.gif";
		} else if("failure".equalsIgnoreCase(result)) {
			return "/failed_overlay.gif";
		} else {
			return "/success_overlay.gif";
		}
	}
	
	@Override
	public void setFocus() {
		treeViewer.getTree().setFocus();
	}
	
	/**
	 * Invisible input of the tree; it wraps the session so the session itself appears as the top
	 * node.
	 */
	private static class MyRoot {
		MySession session;
	}
	
	/**
	 * Reuses MyTest's name, time, result and parent fields; counts and total time are recomputed
	 * by scanning tests on each call.
	 */
	private static class MySession extends MyTest {
		List<MyTest> tests = new ArrayList<MyTest>();
		IProject project;
		int getTestCount() {
			return tests.size();
		}
		long getTestsTime() {
			long t = 0;
			for(Iterator<MyTest> iterator = tests.iterator(); iterator.hasNext();) {
				MyTest c = iterator.next();
				t += c.time;
			}
			return t;
		}
		int getErrorCount() {
			int e = 0;
			for(Iterator<MyTest> iterator = tests.iterator(); iterator.hasNext();) {
				MyTest c = iterator.next();
				if("error".equalsIgnoreCase(c.result)) {
					e++;
				}
			}
			return e;
		}
		int getFailureCount() {
			int e = 0;
			for(Iterator<MyTest> iterator = tests.iterator(); iterator.hasNext();) {
				MyTest c = iterator.next();
				if("failure".equalsIgnoreCase(c.result)) {
					e++;
				}
			}
			return e;
		}
		@Override
		String getResult() {
			if(result == null) {
				if(getErrorCount() > 0) {
					result = "Error";
				} else if(getFailureCount() > 0) {
					result = "Failure";
				} else {
					result = "Success";
				}
			}
			return result;
		}
	}
	
	/**
	 * parent points to the owning MySession for a test and to MyRoot for a session; time is in
	 * milliseconds, and result holds the raw attribute text.
	 */
	private static class MyTest {
		String name;
		long time;
		String result;
		Object parent;
		String descr;
		String getResult() {
			return result;
		}
	}
}
