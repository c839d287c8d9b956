/*
 * Shows a modal dialog that edits an existing VelteraBreakpoint or builds a new one.
 * createDialogArea lays out four radio-chosen location kinds (line, paragraph, program, method), a
 * file and program-name group and a collapsible condition section, then fills them from the given
 * breakpoint or from the caret of the active editor. For a new breakpoint, okPressed validates the
 * chosen kind and resolves it to a line and file through the current debug target's debug info. It
 * then maps the file name to an IStorage and editor input and constructs the breakpoint; for an
 * existing one it only rewrites the enabled flag and condition attributes. A nested dialog lets
 * the user pick a source file from a lazily filled tree of projects, and callers read the result
 * through getBreakpoint once the dialog has closed.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugParagraph;
import com.veltera.interfaces.debugger.IDebugParagraphExtension;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.debug.VelteraBreakpoint;
import com.veltera.plugins.editor.debug.VelteraDebugTarget;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Dialog used to create or edit a breakpoint.
 */
public class BreakpointDialog extends Dialog {

	/**
	 * Radio buttons sharing one group, so SWT keeps exactly one of the four kinds (line,
	 * paragraph, program, method) selected; okPressed branches on whichever is checked.
	 */
	private Button lineBtn;

	private Button parBtn;

	private Button pgmBtn;

	private Button mthBtn;

	private Text lineTxt;

	private Text parTxt;

	private Text pgmTxt;

	private Text mthTxt;
	
	/**
	 * Enabled and disabled together with fileTxt, pgmNameLbl and pgmNameTxt, because only line and
	 * paragraph breakpoints are tied to a file and program name.
	 */
	private Label fileLbl;

	private Label pgmNameLbl;

	private Text  fileTxt;
	
	private Text  pgmNameTxt;

	private Button browseBtn;

	private Button enBtn;
	
	private Button hexBtn;
	
	private Button envBtn;

	private Button enableCondBtn;
	
	private Section enableCondSec;

	private String title;

	/**
	 * Null while creating until okPressed builds one; when editing it is the instance passed in,
	 * and its attributes are changed in place.
	 */
	private VelteraBreakpoint breakpoint;

	private Text condTxt;
	
	/**
	 * Lets setModified write the SKIP_EVENT marker attribute only on its first call.
	 */
	private boolean modified;

	/**
	 * Creates the dialog; a null breakpoint means a new one is created on OK.
	 */
	public BreakpointDialog(Shell parent, String title, boolean enabled, VelteraBreakpoint breakpoint) {
		super(parent);
		this.title = title;
		this.breakpoint = breakpoint;
	}

	/**
	 * Sets the dialog title on the shell.
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(Shell)
	 * 
	 * @param shell
	 *            the current shell
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	/**
	 * This method returns breakpoint
	 * 
	 * @return breakpoint
	 */
  public VelteraBreakpoint getBreakpoint() {
    // Still null after Cancel on a new breakpoint, or when constructing the breakpoint in
    // okPressed threw a CoreException.
    return breakpoint;
  }

  /*
   * Creates GUI of a breakpoint
   */
	protected Control createDialogArea(Composite parent) {
		// Stacks three groups in one column: location kind, file and program name, and enable flag
		// with condition.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		Group lineGrp = new Group(composite, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		lineGrp.setLayout(gridLayout);
		lineGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lineBtn = new Button(lineGrp, SWT.RADIO);
		lineBtn.setText(IsresourceBundle.getString("line_lbl"));
		lineTxt = new Text(lineGrp, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		lineTxt.setLayoutData(gridData);
		parBtn = new Button(lineGrp, SWT.RADIO);
		parBtn.setText(IsresourceBundle.getString("paragraph_lbl"));
		parTxt = new Text(lineGrp, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		parTxt.setLayoutData(gridData);
		pgmBtn = new Button(lineGrp, SWT.RADIO);
		pgmBtn.setText(IsresourceBundle.getString("program_lbl"));
		pgmTxt = new Text(lineGrp, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Only pgmTxt gets a width hint, which sets the preferred width of the shared text column
		// in this two-column grid.
		gridData.widthHint = 200;
		pgmTxt.setLayoutData(gridData);
		mthBtn = new Button(lineGrp, SWT.RADIO);
		mthBtn.setText(IsresourceBundle.getString("method_lbl"));
		mthTxt = new Text(lineGrp, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mthTxt.setLayoutData(gridData);
		
		// Three columns hold label, text and Browse; the program name text spans two columns below
		// so it fills the row.
		Group fileGrp = new Group(composite, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		fileGrp.setLayout(gridLayout);
		fileGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileLbl = new Label(fileGrp, SWT.NONE);
		fileLbl.setText(IsresourceBundle.getString("filename_lbl"));
		fileTxt = new Text(fileGrp, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 200;
		fileTxt.setLayoutData(gridData);
		browseBtn = new Button(fileGrp, SWT.PUSH);
		browseBtn.setText(IsresourceBundle.getString("browse_lbl"));
		pgmNameLbl = new Label(fileGrp, SWT.NONE);
		pgmNameLbl.setText(IsresourceBundle.getString("progname_lbl"));
		pgmNameTxt = new Text(fileGrp, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		pgmNameTxt.setLayoutData(gridData);
		
		Group condGrp = new Group(composite, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		condGrp.setLayout(gridLayout);
		condGrp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		enBtn = new Button(condGrp, SWT.CHECK);
		enBtn.setText(IsresourceBundle.getString("enabled_lbl"));
		enableCondBtn = new Button(condGrp, SWT.CHECK);
		enableCondBtn.setText("Enable Condition");
		enableCondBtn.setLayoutData(gridData);
		
		// The condition controls live in a Section's client group, so they can be shown or hidden;
		// it starts collapsed and is opened for an existing condition or by the Enable Condition
		// checkbox.
		enableCondSec = new Section(condGrp, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		enableCondSec.setLayoutData(gridData);
		Group condGrp1 = new Group(enableCondSec, SWT.NONE);
		condGrp1.setText("Condition");
		enableCondSec.setClient(condGrp1);
		condGrp1.setLayout(new GridLayout());
		envBtn = new Button(condGrp1, SWT.CHECK);
		envBtn.setText(IsresourceBundle.getString("envname_lbl"));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		envBtn.setLayoutData(gridData);
		hexBtn = new Button(condGrp1, SWT.CHECK);
		hexBtn.setText(IsresourceBundle.getString("hexadecimal_lbl"));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		hexBtn.setLayoutData(gridData);

		condTxt = new Text(condGrp1, SWT.WRAP|SWT.MULTI|SWT.V_SCROLL|SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint=70;
		condTxt.setLayoutData(gridData);
		
		enableCondSec.setExpanded(false);
		
		lineBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> lineTypeSelected()));
		parBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> paragraphTypeSelected()));
		pgmBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> programTypeSelected()));
		mthBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> methodTypeSelected()));
		// Pre-selects the file typed in fileTxt when it resolves to an existing workspace file,
		// and replaces the text with the chosen file's full workspace path only if the user picked
		// a file.
		browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String name = fileTxt.getText();
			IFile selection=null;
			IFile f = PluginUtilities.getWorkspaceFile(name);
			if (f != null && f.exists()) {
				selection = f;
			}
			SourceFileSelectionDialog dlg = new SourceFileSelectionDialog(getShell(), selection);
			dlg.open();
			if (dlg.selection != null) {
				fileTxt.setText(dlg.selection.getFullPath().toString());
			}
		}));
		// Read once here; every branch below disables the condition controls unless this target
		// exists and is suspended.
		VelteraDebugTarget dbg = VelteraDebugTarget.getCurrent();
		// The kind is inferred in order paragraph, method, program, and otherwise line, so a
		// breakpoint carrying several names is shown as the first of these that is non-null.
		if (breakpoint != null) {
			try {
				enBtn.setSelection(breakpoint.isEnabled());
			} catch (CoreException e1) {
			}
			String par = breakpoint.getParagraphName();
			if (par != null) {
				String text = breakpoint.getParagraphName();
				parTxt.setText((text != null) ? text : "");
				fileTxt.setText(breakpoint.getStorageName());
				String pgm = breakpoint.getProgram();
				pgmNameTxt.setText((pgm != null) ? pgm : "");
				parBtn.setSelection(true);
				// This call enables the file and program-name fields, so the disabling lines must
				// follow it; reversing the order would leave the location editable on an existing
				// breakpoint.
				paragraphTypeSelected();
				parBtn.setEnabled(false);
				parTxt.setEnabled(false);
				fileLbl.setEnabled(false);
				fileTxt.setEnabled(false);
				pgmNameLbl.setEnabled(false);
				pgmNameTxt.setEnabled(false);
				browseBtn.setEnabled(false);
			} else if (breakpoint.getMethodName() != null) {
				String text = breakpoint.getMethodName();
				mthTxt.setText((text != null) ?  text : "");
				mthBtn.setSelection(true);
				methodTypeSelected();
				mthBtn.setEnabled(false);
				mthTxt.setEnabled(false);
			} else if (breakpoint.getProgramName() != null) {
				String text = breakpoint.getProgramName();
				pgmTxt.setText((text != null) ? text : "");
				pgmBtn.setSelection(true);
				programTypeSelected();
				pgmBtn.setEnabled(false);
				pgmTxt.setEnabled(false);
			} else {
				lineTxt.setText("" + breakpoint.getLineNumber());
				fileTxt.setText(breakpoint.getStorageName());
				String pgm = breakpoint.getProgram();
				pgmNameTxt.setText((pgm != null) ? pgm : "");
				lineBtn.setSelection(true);
				lineTypeSelected();
				lineBtn.setEnabled(false);
				lineTxt.setEnabled(false);
				fileLbl.setEnabled(false);
				fileTxt.setEnabled(false);
				pgmNameLbl.setEnabled(false);
				pgmNameTxt.setEnabled(false);
				browseBtn.setEnabled(false);
			}
			String cond = breakpoint.getVariableName();
			String envName = breakpoint.getEnvName();
			// The environment name wins over the variable name. With envName "HOME", cond "X" and
			// hexadecimal true, the text shows "HOME", the env box is checked and the hex box is
			// not.
			if (cond != null || envName != null) {
				enableCondBtn.setSelection(true);
				enableCondSec.setExpanded(true);
				String txt = envName != null ? envName : cond;
				if (txt.length() > 0) {
					condTxt.setText(txt);
				}
				boolean hexadecimal = breakpoint.isHexadecimal();
				envBtn.setSelection(envName != null);
				hexBtn.setSelection(hexadecimal && envName == null);
			}
			// The current values stay visible while disabled; okPressed still reads the enable
			// checkbox, so an existing condition is written back unchanged.
			if (dbg == null || !dbg.isSuspended()) {
				enableCondBtn.setEnabled(false);
				condTxt.setEnabled(false);
				hexBtn.setEnabled(false);
				envBtn.setEnabled(false);
			}
		} else {
			// New breakpoints start enabled and as line breakpoints, with the caret's file and
			// line filled in when a VelteraEditor backed by a workspace file is active.
			enBtn.setSelection(true);
			lineBtn.setSelection(true);
			lineTypeSelected();
			VelteraEditor editor = PluginUtilities.getActiveVelteraEditor();
			if (editor != null && editor.getFileEditorInput() != null) {
				FileEditorInput editorInput = editor.getFileEditorInput();
				IFile file = editorInput.getFile();
				fileTxt.setText(file.getFullPath().toString());
				StyledText widget = editor.getViewer().getTextWidget();
				// This is a character offset, not a line; getLineOfOffset returns a zero-based
				// line, so a caret anywhere on the third line yields "3".
				int line = widget.getCaretOffset();
				try {
					IDocument document = editor.getViewer().getDocument();
					lineTxt.setText((Integer.toString(document.getLineOfOffset(line) + 1)));
				} catch (BadLocationException e) {
				}
			}
			// Clearing the selection as well matters: setConditionAttributes then clears every
			// condition attribute on the new breakpoint.
			if (dbg == null || !dbg.isSuspended()) {
				enableCondBtn.setEnabled(false);
				enableCondBtn.setSelection(false);
				enableCondSec.setExpanded(false);
			}
		}
		enableCondBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			enableCondSec.setExpanded(enableCondBtn.getSelection());
			// Repacking resizes the shell so the expanded or collapsed section fits.
			getShell().pack();
		}));
		return composite;
	}

	/**
	 * Enables only the line text among the four location fields, plus the file and program-name
	 * fields.
	 */
	private void lineTypeSelected() {
		lineTxt.setEnabled(true);
		parTxt.setEnabled(false);
		pgmTxt.setEnabled(false);
		mthTxt.setEnabled(false);
		fileLbl.setEnabled(true);
		fileTxt.setEnabled(true);
		pgmNameLbl.setEnabled(true);
		pgmNameTxt.setEnabled(true);
	}
	
	private void paragraphTypeSelected() {
		lineTxt.setEnabled(false);
		parTxt.setEnabled(true);
		pgmTxt.setEnabled(false);
		mthTxt.setEnabled(false);
		fileLbl.setEnabled(true);
		fileTxt.setEnabled(true);
		pgmNameLbl.setEnabled(true);
		pgmNameTxt.setEnabled(true);
	}
	
	/**
	 * Program and method breakpoints take their file from debug info, so the file fields and
	 * Browse are turned off.
	 */
	private void programTypeSelected() {
		lineTxt.setEnabled(false);
		parTxt.setEnabled(false);
		pgmTxt.setEnabled(true);
		mthTxt.setEnabled(false);
		fileLbl.setEnabled(false);
		fileTxt.setEnabled(false);
		pgmNameLbl.setEnabled(false);
		pgmNameTxt.setEnabled(false);
		browseBtn.setEnabled(false);
	}
	
	private void methodTypeSelected() {
		lineTxt.setEnabled(false);
		parTxt.setEnabled(false);
		pgmTxt.setEnabled(false);
		mthTxt.setEnabled(true);
		fileLbl.setEnabled(false);
		fileTxt.setEnabled(false);
		pgmNameLbl.setEnabled(false);
		pgmNameTxt.setEnabled(false);
		browseBtn.setEnabled(false);
	}
	
	/**
	 * Accepts only a positive integer: "12" passes, while "0", "-3", "" and "12a" fail.
	 */
	private boolean checkLineNumber() {
		boolean valid = true;
		try {
			int l = Integer.parseInt(lineTxt.getText());
			if (l <= 0) {
				valid = false;
			}
		} catch (NumberFormatException e) {
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Opens a modal error box titled with this dialog's own title.
	 */
	private void logError(String message) {
		MessageBox box = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
		box.setText(getShell().getText());
		box.setMessage(message);
		box.open();
	}

	/**
	 * Returning before super.okPressed keeps the dialog open with the user's entries so a bad
	 * value can be corrected.
	 */
	protected void okPressed() {
		try {
			if (breakpoint != null) {
				// SKIP_EVENT is set true before the enabled and condition updates and set back to
				// false after them.
				setModified();
				breakpoint.setEnabled(enBtn.getSelection());
				setConditionAttributes();
				breakpoint.getMarker().setAttribute("SKIP_EVENT", false);
			} else {
				int line = 0;
				String paragraphName = null;
				String program = null;
				String methodName = null;
				// The program name selects whose debug info the paragraph lookup searches; the
				// file name may be overwritten by a debug-info lookup below.
				String programName = pgmNameTxt.getText().trim();
				String filename = fileTxt.getText().trim();
				IStorage storage = null;
				IEditorInput editorInput = null;
				if (lineBtn.getSelection()) {
					if (!checkLineNumber()) {
						logError(IsresourceBundle.getString("line_no_invalid_value_msg"));
						return;
					}
					// Safe to parse again here because checkLineNumber has just accepted the same
					// text.
					line = Integer.parseInt(lineTxt.getText());
				} else if (parBtn.getSelection()) {
					paragraphName = parTxt.getText().trim();
					if (paragraphName.length() == 0) {
						logError(IsresourceBundle.getString("insert_paragraph_msg"));
						return;
					} else {
						VelteraDebugTarget dbg = VelteraDebugTarget.getCurrent();
						if (dbg != null) {
							IDebugInfo dbInfo = dbg.getDebugInfo(programName);
							if (dbInfo != null) {
								IDebugParagraph debugPars[] = dbInfo.getParagraphs();
								String debugFiles[] = dbInfo.getFilenames();
								IDebugParagraph paragraph = null;
								String section = null;
								// "PARAGRAPH of SECTION" restricts the lookup to the given section
								int indexOfSect = paragraphName.indexOf(" of ");
								if (indexOfSect>=0) {
									// The offset 4 is the length of " of "; "INIT of MAIN-SECT"
									// gives paragraph "INIT" and section "MAIN-SECT".
									String sect = paragraphName.substring(indexOfSect + 4).trim();
									paragraphName = paragraphName.substring(0, indexOfSect).trim();
									section = sect;
								}
								for (int i = 0; i < debugPars.length; i++) {
									// Paragraph names match ignoring case, while isInSection
									// compares section names with exact case.
									if (!paragraphName.equalsIgnoreCase(debugPars[i].getParagraphName())) {
										continue;
									}
									if (section != null) {
										if (isInSection(i, debugPars, section)) {
											paragraph = debugPars[i];
											line = debugPars[i].getLineNumber();
											filename = (debugFiles[debugPars[i].getFileIndex()]);
											break;
										}
									} else {
										// Without a section the first matching paragraph wins and
										// later matches are skipped; with a section the first
										// match inside that section wins. With no match or no
										// debug target, line stays 0 and the typed file name is
										// kept.
										if (paragraph == null) {
											paragraph = debugPars[i];
											line = debugPars[i].getLineNumber();
											filename = (debugFiles[debugPars[i].getFileIndex()]);
										}
									}
								}
							}
						}
					}
				} else if (pgmBtn.getSelection()) {
					program = pgmTxt.getText().trim();
					if (program.length() == 0) {
						logError(IsresourceBundle.getString("insert_program_msg"));
						return;
					} else {
						VelteraDebugTarget dbg = VelteraDebugTarget.getCurrent();
						if (dbg != null) {
							IDebugInfo dbInfo = dbg.getDebugInfo(program);
							if (dbInfo != null) {
								IDebugParagraph debugPars[] = dbInfo.getParagraphs();
								String debugFiles[] = dbInfo.getFilenames();
								// The program breakpoint lands on the first paragraph outside the
								// declaratives; if entries 0 and 1 are declaratives and entry 2 is
								// not, entry 2's line and file are used.
								for (int i = 0; i < debugPars.length; i++) {
									if (!debugPars[i].isInDeclaratives()) {
										line = debugPars[i].getLineNumber();
										filename = (debugFiles[debugPars[i].getFileIndex()]);
										break;
									}
								}
							}
						}
					}
				} else {
					methodName = mthTxt.getText().trim();
					if (methodName.length() == 0) {
						logError(IsresourceBundle.getString("insert_method_msg"));
						return;
					} else {
						// The class part serves as the program key for getDebugInfo; with no class
						// part the empty string is used.
						String pnc[] = getMethodAndClass(methodName);
						String pgm = pnc[0];
						String method = pnc[1];
						VelteraDebugTarget dbg = VelteraDebugTarget.getCurrent();
						if (pgm == null) {
							pgm = "";
						}
						if (dbg != null) {
							IDebugInfo dbInfo = dbg.getDebugInfo(pgm);
							if (dbInfo != null) {
								IDebugParagraph debugPars[] = dbInfo.getParagraphs();
								String debugFiles[] = dbInfo.getFilenames();
								for (int i = 0; i < debugPars.length; i++) {
									if (!debugPars[i].isInDeclaratives()) {
										String mthName = debugPars[i].getMethodName();
										// Argument lists are dropped before the exact,
										// case-sensitive comparison, so "calc(int)" in debug info
										// matches "calc".
										int x = mthName.indexOf('(');
										if (x >= 0) {
											mthName = mthName.substring(0, x);
										}
										if (mthName.equals(method)) {
											line = debugPars[i].getLineNumber();
											filename = (debugFiles[debugPars[i].getFileIndex()]);
											break;
										}
									}
								}
							}
						}
					}
				}
				// Tries, in order, a workspace path, a workspace file at that filesystem location,
				// and a plain existing regular file; if none applies, or the name is empty,
				// storage and editorInput stay null.
				if (filename.length()>0) {
					IFile file = PluginUtilities.getWorkspaceFile(filename);
					if (file != null && file.exists()) {
						storage = file;
						editorInput = new FileEditorInput(file);
					} else {
						file = PluginUtilities.getFileForLocation(filename);
						if (file!=null) {
							storage = file;
							editorInput = new FileEditorInput(file);				
						} else {
							File f = new File(filename);
							if (f.exists() && f.isFile()) {
								IOFileStorage ioFileStorage = new IOFileStorage(f, false);
								storage = ioFileStorage;
								editorInput = new IOFileStorageEditorInput(ioFileStorage);
							}
						}
					}
				}
				IEditorReference editorPart1[] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
							getActivePage().findEditors(editorInput, VelteraEditor.ID, IWorkbenchPage.MATCH_INPUT|IWorkbenchPage.MATCH_ID);
				// The first open VelteraEditor on the same input is handed to the breakpoint, or
				// null when none is open.
				VelteraEditor velteraEditor = editorPart1.length > 0 ? 
						(VelteraEditor) editorPart1[0].getEditor(false) : null;
				// A blank program name is stored as null, not as an empty string.
				breakpoint = new VelteraBreakpoint(storage, line, paragraphName, methodName, 
						program, programName.length()> 0 ? programName : null, velteraEditor);
				breakpoint.setEnabled(enBtn.getSelection());
				setConditionAttributes();
			}
		} catch (CoreException ce) {
		}
		super.okPressed();
	}
	
	/*
	 * Tells whether the paragraph at index i is, or belongs to, the given section.
	 */
	private boolean isInSection(int i, IDebugParagraph[] debugPars, String section) {
		// Entries without the extension interface never count as being in a section.
		if (!(debugPars[i] instanceof IDebugParagraphExtension)) {
			return false;
		}
		IDebugParagraphExtension info = (IDebugParagraphExtension)debugPars[i];
		if (info.isSection()) {			
			return info.getParagraphName().equals(section);
		}
		// Walks back to the nearest earlier section entry and stops at a change in declaratives
		// membership. For [MAIN section, A, B], index 2 checks A, then MAIN, and returns true for
		// "MAIN".
		for (i--;i>=0;i--) {
			IDebugParagraphExtension pInfo = (IDebugParagraphExtension)debugPars[i];
			if (info.isInDeclaratives() != pInfo.isInDeclaratives()) {
				break;
			}
			if (pInfo.isSection()) {
				return pInfo.getParagraphName().equals(section);
			}
		}
		return false;
	}

	/**
	 * Environment name and variable name are mutually exclusive, and an environment condition
	 * forces hexadecimal off. Clearing also resets the property name, which the enabled branch
	 * leaves untouched.
	 */
	private void setConditionAttributes() throws CoreException {
	  if (enableCondBtn.getSelection()) {
	    if (envBtn.getSelection()) {
	      breakpoint.setEnvName(condTxt.getText());
	      breakpoint.setHexadecimal(false);
	      breakpoint.setVariableName(null);
	    } else {
	      breakpoint.setEnvName(null);
	      breakpoint.setHexadecimal(hexBtn.getSelection());
	      breakpoint.setVariableName(condTxt.getText());
	    }
	  } else {
	    breakpoint.setEnvName(null);
	    breakpoint.setPropertyName(null);
	    breakpoint.setHexadecimal(false);
	    breakpoint.setVariableName(null);
	  }
	}
	
	/**
	 * Repeated calls write the marker attribute only once, since modified stays true for the
	 * dialog's life.
	 */
	private void setModified() throws CoreException {
		if (!modified) {
			breakpoint.getMarker().setAttribute("SKIP_EVENT", true);
		}
		modified = true;
	}
	
	/*
	 * Splits "class.method", "class:>method" or "class::method" into {class, method},
	 * dropping any argument list from the method name.
	 */
	private static String[] getMethodAndClass(String m) {
		// Separators are tried in the order ".", ":>", "::", and the first one found with at least
		// one character after it splits the text.
		String className = null;
		String methodName = null;
		String c[] = { ".", ":>", "::" };
		int x;
		for (int i = 0; i < c.length; i++) {
			x = m.indexOf(c[i]);
			// A trailing separator is skipped. In "calc." the dot sits at the last index 4, which
			// is not below 5 - 1, so the whole text becomes the method name with no class.
			if (x < 0 || x >= m.length() - c[i].length()) {
				continue;
			}
			className = m.substring(0, x);
			methodName = m.substring(x + c[i].length());
			break;
		}
		if (className == null) {
			methodName = m;
		}
		if (methodName != null) {
			// For "PGM::run()", "." and ":>" are absent and "::" at index 3 gives class "PGM" and
			// method "run()", trimmed to "run"; "A.b.c" splits at the first dot into "A" and
			// "b.c".
			if (methodName.endsWith("()")) {
				methodName = methodName.substring(0, methodName.length() -2);
			} else if ((x = methodName.indexOf('(')) >= 0) {
				methodName = methodName.substring(0, x);
			}		
		}
		return new String[] {
			className, methodName
		};
	}	
	
	/**
	 * Lists Veltera-nature projects in a virtual tree for choosing a source file.
	 */
	private static class SourceFileSelectionDialog extends Dialog {
		
		/**
		 * A virtual tree whose items get their text and data only when the SetData listener fills
		 * them.
		 */
		private Tree tree;
		
		/**
		 * Holds the file to preselect on entry and the chosen file after OK; the browse handler
		 * reads it directly.
		 */
		private IFile selection;
		
		SourceFileSelectionDialog(Shell parentShell, IFile selection) {
			super(parentShell);
			this.selection = selection;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(IsresourceBundle.getString("select_src_file_title"));
			// A fixed initial size, since the virtual tree has no contents to measure when the
			// shell opens.
			newShell.setSize(400, 500);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite)super.createDialogArea(parent);
			composite.setLayout(new FillLayout());
			tree = new Tree(composite, SWT.VIRTUAL|SWT.BORDER|SWT.SINGLE);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			List projectList = new ArrayList();
			try {
				IProject[] projects = root.getProjects();
				String id = "com.veltera.plugins.editor.VelteraEditor.VelteraNature";
				for (int i = 0; i < projects.length; i++) {
					// Only open projects with this nature id are listed; a closed project cannot
					// report its natures and would end the scan.
					if (projects[i].isOpen() && projects[i].getNature(id)!=null) {
						projectList.add(projects[i]);
					}
				}
			} catch (CoreException e) {
			}
			// Items are filled lazily: projects at the top, then the source folder and copy folders
			tree.addListener(SWT.SetData, (event)-> {
				TreeItem item = (TreeItem) event.item;
				TreeItem parentItem = item.getParentItem();
				if (parentItem != null) {
					IContainer container = (IContainer) parentItem.getData();
					// Under a project, child 0 is the source folder and child k (k ≥ 1) is copy
					// folder k - 1; for a project with two copy folders, index 2 maps to
					// folders[1].
					int i = parentItem.indexOf(item);
					if (container instanceof IProject) {
						IProject project = (IProject) container;
						if (i == 0) {
							IContainer folder = null;
							try {
								folder = PluginUtilities.getSourceFolder(project);
							} catch (CoreException e) {					
							}
							if (folder != null) {
								// When the project itself serves as source folder, the node is
								// labelled "source" instead of the project name.
								if (folder != container) {
									item.setText(folder.getName());
								} else {
									item.setText("source");
								}
								item.setData(folder);
								try {
									int n = folder.members().length;
									item.setItemCount(n);
								} catch (CoreException e) {
								}
							} else {
								item.setText("source");
							}
							item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/sourcefolder.gif"));
						} else {
							try {
							  IContainer[] folders = PluginUtilities.getCopyFolders(project, 
							      PluginUtilities.getCurrentSettingMode(project));
							  // Guards against the copy-folder list having shrunk since the
							  // project's child count was set.
							  if (folders != null && i <= folders.length) {
									IContainer folder = folders[i - 1];
									if (folder != container) {
										item.setText(folder.getName());
									} else {
										item.setText(project.getName());
									}
									item.setData(folder);
									try {
										item.setItemCount(folder.members().length);
									} catch (CoreException e) {
									}
                }
              } catch (Exception e) {						
              }
						}
						
					} else {
						try {
							// Under a folder the item index maps straight into members(), so it
							// relies on the member order matching the count set earlier.
							IResource res = container.members()[i];
							item.setText(res.getName());
							item.setData(res);
							if (res instanceof IFolder) {
								item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
								int n = ((IFolder)res).members().length;
								item.setItemCount(n);
							} else {
								item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/source.gif"));
							}
						} catch (CoreException e) {
						}
					}
				} else {
					// Top-level indices line up with projectList because the tree's item count was
					// set from its size.
					IProject project = (IProject)projectList.get(tree.indexOf(item));
					item.setText(project.getName());
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"));
					item.setData(project);
					// One child for the source folder plus one per copy folder of the project's
					// current setting mode.
					int children = 1;
					try {
					  IContainer[] folders = PluginUtilities.getCopyFolders(project, 
					      PluginUtilities.getCurrentSettingMode(project));
					  if (folders != null) {
						  children += folders.length;
					  }
          } catch (Exception e1) {					  
          }
					item.setItemCount(children);
				}
			});
			// Setting the count creates the top-level items, which the SetData listener then fills
			// as they are shown.
			tree.setItemCount(projectList.size());
			if (selection != null) {
				selectFile(tree.getItems(), selection.getFullPath());
			}
			return composite;
		}
		
		/**
		 * Descends one path segment per tree level by matching item text and selects the item for
		 * the last segment; it commits to the first item whose text matches even if the deeper
		 * search then fails.
		 */
		private boolean selectFile(TreeItem[] items, IPath fullPath) {
			for(int i = 0; i < items.length; i++) {
				TreeItem treeItem = items[i];
				if (treeItem.getText().equals(fullPath.segment(0))) {
					if (fullPath.segmentCount() == 1) {
						tree.setSelection(treeItem);
						return true;
					} else {
						return selectFile(treeItem.getItems(), fullPath.removeFirstSegments(1));
					}
				} 
			}
			return false;
		}
		
		@Override
		protected void okPressed() {
			// Only a file item replaces the selection; choosing a project or folder keeps the file
			// passed in.
			if (tree.getSelectionCount() > 0 && tree.getSelection()[0].getData() instanceof IFile) {
				selection = (IFile)tree.getSelection()[0].getData();
			}
			super.okPressed();
		}
	}


}
