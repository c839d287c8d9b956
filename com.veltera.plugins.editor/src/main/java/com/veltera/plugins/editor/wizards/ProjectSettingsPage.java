/*
 * Shows and saves a project's folder settings, its web.xml choice and the text of
 * veltera.properties, either for an element that adapts to an IProject or, without one, from the
 * plugin's new-project preferences. createContents builds three groups of label and text rows,
 * adding a browse button per row only when a project exists, and fills each text from the
 * project's "Default" persistent properties or from the preference store. Edits to the folder
 * texts and the web.xml controls run isValid, and setValid stores its result for canFlipToNextPage
 * and isPageComplete. performOk writes the values back as persistent properties, may create
 * folders and move files into a changed screen or fd folder, then writes veltera.properties and
 * refreshes the navigator.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.FolderSelectionDialog;
import com.veltera.plugins.editor.preferences.PreferencesUtil;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Extends PropertyPage but also implements IWizardPage by keeping the wizard and its neighbouring
 * pages in fields, so the same page object can also be chained into a wizard.
 */
public class ProjectSettingsPage extends PropertyPage implements IWizardPage {

	/**
	 * Folder texts; isValid and performOk pair each with one persistent property key, e.g.
	 * sourceTxt with "sourcedir" and fileLayoutTxt with "fddir".
	 */
	private Text sourceTxt;
	private Text resourceTxt;
	private Text logsTxt;
	private Text dataTxt;
	private Text fdslTxt;
	private Text screenCopyTxt;
	/**
	 * Holds the whole text of veltera.properties; it is disabled when reading the file failed, and
	 * performOk then skips writing it.
	 */
	private Text velteraPropsTxt;
	private Text htmlTxt;
	private Text screenTxt;
	private Text fileLayoutTxt;
	/**
	 * Check box that enables the html folder and the web.xml choice; when it is unchecked,
	 * performOk passes null for both properties.
	 */
	private Button htmlBtn;
	/**
	 * Created only when a project exists, so it stays null otherwise and setHtmlEnabled checks for
	 * that.
	 */
	private Button htmlBrowseBtn;
	private Button webxmlStandardBtn;
	private Button webxmlCustomBtn;
	private Text webxmlCustomTxt;
	private Button webxmlCustomBrowseBtn;
	private IWizard wizard;
	private IWizardPage prevPage;
	private IWizardPage nextPage;
	/**
	 * Copy of the last value given to setValid; it starts true so that a page whose controls are
	 * not built yet allows Next and Finish.
	 */
	private boolean valid = true;
	/**
	 * Looked up once per page instance; when the named bundle is not installed, performOk skips
	 * the step that offers to move screen programs and data layouts.
	 */
	private boolean screenPainterPluginLoaded = Platform.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter") != null;
	

	/**
	 * Next is allowed only while the last validation passed; whether a next page is set is not
	 * checked.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return valid;
	}
	
	@Override
	public String getName() {
		return "";
	}
	
	/**
	 * Resets the fields to the new-project preferences, ignoring any project properties. The check
	 * on control skips this until createContents has run, because all text fields are null before
	 * then.
	 */
	@Override
	protected void performDefaults() {
		super.performDefaults();
		if(control != null) {
			IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
			sourceTxt.setText(getPreference(store, "veltera.newproject.sourcedir"));
			resourceTxt.setText(getPreference(store, "veltera.newproject.resourcesdir"));
			logsTxt.setText(getPreference(store, "veltera.newproject.logsdir"));
			dataTxt.setText(getPreference(store, "veltera.newproject.datadir"));
	 		fdslTxt.setText(getPreference(store, "veltera.newproject.fdsldir"));
	 		screenTxt.setText(getPreference(store, "veltera.newproject.screendir"));
	 		fileLayoutTxt.setText(getPreference(store, "veltera.newproject.fddir"));
	 		screenCopyTxt.setText(getPreference(store, "veltera.newproject.copydir"));
	 		velteraPropsTxt.setText(getPreference(store, "veltera.newproject.ispropsfile"));
	 		String html = getPreference(store, "veltera.newproject.htmlandroiddir");
	 		// An empty preference, which getPreference also returns for an unknown key, falls back
	 		// to the folder name "html", as in createContents.
	 		if("".equals(html)) {
	 			html = "html";
	 		}
	 		htmlTxt.setText(html);
	 		// Back to the standard web.xml, so the custom path and its browse button are disabled
	 		// like on a freshly built page.
	 		webxmlStandardBtn.setSelection(true);
	 		webxmlCustomBtn.setSelection(false);
	 		webxmlCustomTxt.setEnabled(false);
	 		webxmlCustomBrowseBtn.setEnabled(false);
		}
	}
	
	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		this.wizard = newWizard;
	}
	
	/**
	 * Not part of IWizardPage; the hosting code sets the following page here, and getNextPage
	 * returns null until it does.
	 */
	public void setNextPage(IWizardPage page) {
		this.nextPage = page;
	}

	@Override
	public IWizardPage getNextPage() {
		return nextPage;
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		this.prevPage = page;
	}

	@Override
	public IWizardPage getPreviousPage() {
		return prevPage;
	}

	/**
	 * Finish uses the same flag as Next.
	 */
	@Override
	public boolean isPageComplete() {
		return valid;
	}

	/**
	 * Returns the stored value of the key, or its default when the store holds none; the parameter
	 * is a full key, not a prefix.
	 */
	private String getPreference(IPreferenceStore store, String prefix) {
		return store.contains(prefix) ? store.getString(prefix) : store.getDefaultString(prefix);
	}

	/**
	 * Returns the page element as an IProject, or null when the cast throws ClassCastException.
	 * Null selects the preference-store path in createContents, and performOk then does nothing.
	 */
	private IProject castOrAdaptProject() {
		IProject project;
		try {
			project = PluginUtilities.castOrAdapt(getElement(), IProject.class);
		} catch(ClassCastException e) {
			project = null;
		}
		return project;
	}
	
	/**
	 * Measures the label's own text.
	 */
	private static void setLayoutData(Label lbl, GridData gd) {
		setLayoutData(lbl, lbl.getText(), gd);
	}
		
	/* Widens the width hint so that the whole text fits */
	private static void setLayoutData(Control lbl, String text, GridData gd) {
		final GC gc = new GC(lbl);
		// Sums the advance width of each character. For example, six characters at 7 pixels each
		// give 42, which raises a width hint of SWT.DEFAULT (-1) to 42.
		int w = 0;
		for(char c : text.toCharArray()) {
			w = w + gc.getAdvanceWidth(c);
		}
		// The GC holds a native resource, so it is released as soon as measuring is done.
		gc.dispose();
		if(w > gd.widthHint) {
			gd.widthHint = w;
		}
		// labelGD is one object passed for every label, so its widthHint only ever grows: after
		// labels of 80 and 120 pixels it is 120, and all the labels share it.
		lbl.setLayoutData(gd);
		
	}
	
     /**
      * Set only at the end of createContents; while it is null, isValid returns true and
      * performDefaults does nothing.
      */
     private Control control;
	@Override
	public Control createContents(Composite parent) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		this.setTitle("Project Settings");
		GridData gd;
		final IProject project = castOrAdaptProject();
		final Composite p = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.verticalSpacing = 10;
		p.setLayout(l);
		// With a project, each row gets a third column for its browse button; without one, only
		// label and text.
		int numCols = project != null ? 3 : 2;
		
		Group grp = new Group(p, SWT.NONE);
		grp.setText("Source files");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new GridLayout();
		l.numColumns = numCols;
		grp.setLayout(l);
		
		GridData labelGD = new GridData();
		GridData textGD = new GridData(GridData.FILL_HORIZONTAL);
		// One GridData object is shared by all the folder texts, each asking for at least 300
		// pixels and filling the row.
		textGD.widthHint = 300;
		
		
		Label lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("fdsl_copy_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		fdslTxt = new Text(grp, SWT.BORDER);
		fdslTxt.setLayoutData(textGD);
		if(project != null) {
			
			// Lookup order: the "Default" fdslcopydir property; if that is absent, the first entry
			// of the current setting mode's "-sp=" option. The field stays empty only if both are
			// missing.
			String fdslopt = PluginUtilities.getPersistentProperty(project, "Default", "fdslcopydir");
			if(fdslopt == null) {
				String mode = PluginUtilities.getCurrentSettingMode(project);
				fdslopt = PluginUtilities.getPersistentProperty(project, mode, "-sp=");
				if(fdslopt != null) {
					Iterator<String> it = PluginUtilities.getPathIterable(fdslopt).iterator();
					// An empty path list gives "" rather than leaving the value null.
					fdslopt = it.hasNext() ? it.next() : "";
				}
			}
			if( fdslopt != null ) {
				fdslTxt.setText(fdslopt);
				// Tells PreferencesUtil the initial value with false, while the modify listener
				// later passes true.
				PreferencesUtil.getInstance().setFdslCopyFolder(fdslopt, false);
	 		}
	 		createBrowseButton(project, fdslTxt);
		} else {
			String val = getPreference(store, "veltera.newproject.fdsldir"); 
			fdslTxt.setText(val);
			PreferencesUtil.getInstance().setFdslCopyFolder(val, false);
		}
		
		htmlBtn = new Button(grp, SWT.CHECK);
		htmlBtn.setText(IsresourceBundle.getString("html_android_dir_lbl"));
		// The check box takes the label column, and its text widens the shared label width hint
		// too.
		setLayoutData(htmlBtn, htmlBtn.getText(), labelGD);
		htmlTxt = new Text(grp, SWT.BORDER);
		htmlTxt.setLayoutData(textGD);
		if(project != null) {
			String opt = PluginUtilities.getPersistentProperty(project, "Default", "html_androiddir");
			// With a project, the box is checked only when a non-empty html_androiddir is stored;
			// without one, it is always checked and the folder falls back to "html".
			if( opt != null && opt.length() > 0 ) {
				htmlBtn.setSelection(true);
				htmlTxt.setText(opt);
			}
			htmlBrowseBtn = createBrowseButton(project, htmlTxt);
		} else {
			htmlBtn.setSelection(true);
			String htmlAndroidDir = getPreference(store, "veltera.newproject.htmlandroiddir");
			if("".equals(htmlAndroidDir)) {
				htmlAndroidDir = "html";
			}
			htmlTxt.setText(htmlAndroidDir);
		}
		
		
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("screen_pgm_copy_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		screenCopyTxt = new Text(grp, SWT.BORDER);
		screenCopyTxt.setLayoutData(textGD);
		if(project != null) {
			// Same fallback as the fdsl folder, but the "-sp=" value is split on
			// File.pathSeparator here. For example, "a" and "b" joined by the separator give "a",
			// and an empty value gives "".
			String opt = PluginUtilities.getPersistentProperty(project, "Default", "screencopydir");
			if(opt == null) {
				String mode = PluginUtilities.getCurrentSettingMode(project);
				opt = PluginUtilities.getPersistentProperty(project, mode, "-sp=");
				if(opt != null) {
					String[] list = opt.split(File.pathSeparator);
					opt = list.length > 0 ? list[0] : "";
			}
			}
			if( opt != null ) {
				screenCopyTxt.setText(opt);
				PreferencesUtil.getInstance().setScreenProgramCopyFolder(opt, false);
			}
			createBrowseButton(project, screenCopyTxt);
		} else {
			String val = getPreference(store, "veltera.newproject.copydir");
			screenCopyTxt.setText(val);
			PreferencesUtil.getInstance().setScreenProgramCopyFolder(val, false);
		}
		
		
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("src_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		sourceTxt = new Text(grp, SWT.BORDER);
		sourceTxt.setLayoutData(textGD);
	 	if(project != null) {
	 		// Source, data, logs, resources, screen and fd folders have no fallback. A missing
	 		// property leaves the text empty, and performOk later stores that folder's default
	 		// name.
	 		String opt = PluginUtilities.getPersistentProperty(project, "Default", "sourcedir");
	 		if( opt != null ) {
	 			sourceTxt.setText(opt);
		}
	 		createBrowseButton(project, sourceTxt);
		} else {
			sourceTxt.setText(getPreference(store, "veltera.newproject.sourcedir"));
		}
	 	
		grp = new Group(p, SWT.NONE);
		grp.setText("Runtime items");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new GridLayout();
		l.numColumns = numCols;
		grp.setLayout(l);
				
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("data_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		dataTxt = new Text(grp, SWT.BORDER);
		dataTxt.setLayoutData(textGD);
		if(project != null) {
			String opt = PluginUtilities.getPersistentProperty(project, "Default", "datadir");
			if( opt != null ) {
				dataTxt.setText(opt);
			}
			createBrowseButton(project, dataTxt);
		} else {
			dataTxt.setText(getPreference(store, "veltera.newproject.datadir"));
		}
		
		
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("logs_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		logsTxt = new Text(grp, SWT.BORDER);
		logsTxt.setLayoutData(textGD);
	    if(project != null) {
	    	String opt = PluginUtilities.getPersistentProperty(project, "Default", "logsdir");
	    	if( opt != null ) {
	    		logsTxt.setText(opt);
		}
		createBrowseButton(project, logsTxt);
		} else {
			logsTxt.setText(getPreference(store, "veltera.newproject.logsdir"));
		}
		
				
		
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("res_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		resourceTxt = new Text(grp, SWT.BORDER);
	    resourceTxt.setLayoutData(textGD);
	    if(project != null) {
	    	String opt = PluginUtilities.getPersistentProperty(project, "Default", "resourcesdir");
		    if( opt != null ) {
		    	resourceTxt.setText(opt);
		}
		createBrowseButton(project, resourceTxt);
		} else {
			resourceTxt.setText(getPreference(store, "veltera.newproject.resourcesdir"));
		}											
	    
	    grp = new Group(p, SWT.NONE);
		grp.setText("Project items");
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new GridLayout();
		l.numColumns = numCols;
		grp.setLayout(l);
		
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("screen_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		screenTxt = new Text(grp, SWT.BORDER);
		screenTxt.setLayoutData(textGD);
	    if(project != null) {
	    	String opt = PluginUtilities.getPersistentProperty(project, "Default", "screendir");
		    if( opt != null ) {
		    	screenTxt.setText(opt);
	    }
		    createBrowseButton(project, screenTxt);
		} else {
			screenTxt.setText(getPreference(store, "veltera.newproject.screendir"));
		}
		
					
		lbl = new Label (grp, SWT.NONE);
		lbl.setText(IsresourceBundle.getString("fd_dir_lbl") + ": ");
		setLayoutData(lbl, labelGD);
		fileLayoutTxt = new Text(grp, SWT.BORDER);
		fileLayoutTxt.setLayoutData(textGD);
	    if(project != null) {
	    	String opt = PluginUtilities.getPersistentProperty(project, "Default", "fddir");
		    if( opt != null ) {
		    	fileLayoutTxt.setText(opt);
	    }															
	    	createBrowseButton(project, fileLayoutTxt);
		} else {
			fileLayoutTxt.setText(getPreference(store, "veltera.newproject.fddir"));
		}
	    
	    grp = new Group(p, SWT.NONE);
		// The web.xml group has its own three columns (radio, text, browse), and the standard
		// radio spans the whole first row.
		grp.setText(IsresourceBundle.getString("webxml_lbl"));
		l = new GridLayout();
		l.numColumns = 3;
		grp.setLayout(l);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numCols;
		grp.setLayoutData(gd);
		webxmlStandardBtn = new Button(grp, SWT.RADIO);
		webxmlStandardBtn.setText(IsresourceBundle.getString("use_standard_webxml_lbl"));
		gd = new GridData();
		gd.horizontalSpan = 3;
		webxmlStandardBtn.setLayoutData(gd);
		webxmlCustomBtn = new Button(grp, SWT.RADIO);
		webxmlCustomBtn.setText(IsresourceBundle.getString("use_custom_webxml_lbl"));
		webxmlCustomTxt = new Text(grp, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		webxmlCustomTxt.setLayoutData(gd);
		webxmlCustomBrowseBtn = new Button(grp, SWT.PUSH);
		webxmlCustomBrowseBtn.setText(IsresourceBundle.getString("browse_lbl"));
	    if(project != null) {
	    	String opt = PluginUtilities.getPersistentProperty(project, "Default", "webxml_file");
		    // The custom web.xml is preselected only when the html box is checked and a non-empty
		    // path is stored; otherwise the standard one is selected and the custom controls are
		    // disabled.
		    if(htmlBtn.getSelection() && opt != null && opt.length() > 0) {
		    	webxmlCustomBtn.setSelection(true);
		    	webxmlStandardBtn.setSelection(false);
		    	webxmlCustomTxt.setText(opt);
		    } else {
		    	webxmlCustomBtn.setSelection(false);
		    	webxmlStandardBtn.setSelection(true);
		    	webxmlCustomTxt.setEnabled(false);
		    	webxmlCustomBrowseBtn.setEnabled(false);
		    }
		} else {
			webxmlCustomBtn.setSelection(false);
			webxmlStandardBtn.setSelection(true);
			webxmlCustomTxt.setEnabled(false);
			webxmlCustomBrowseBtn.setEnabled(false);
		}
	    // Runs after the radio state is set, so the custom browse button is enabled only if the
	    // custom radio is selected as well.
	    setHtmlEnabled(htmlBtn.getSelection());
		// Neither radio listener reads getSelection; each sets the custom controls according to
		// the button that fired, then revalidates.
		webxmlStandardBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			webxmlCustomTxt.setEnabled(false);
			webxmlCustomBrowseBtn.setEnabled(false);
			setValid(isValid());
			}));
		webxmlCustomBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			webxmlCustomTxt.setEnabled(true);
			webxmlCustomBrowseBtn.setEnabled(true);
			setValid(isValid());
		}));
		webxmlCustomBrowseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// A cancelled dialog returns null, so the text keeps its old value.
			final FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
			String filename = dlg.open();
			if(filename != null && filename.length() > 0) {
				webxmlCustomTxt.setText(filename);
			}
		}));
						
	    // Only enablement changes here; isValid checks htmlTxt whether the box is checked or not.
	    htmlBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setHtmlEnabled(htmlBtn.getSelection())));
	   
	    grp = new Group(p, SWT.NONE);
	    grp.setText("veltera.properties");
	    gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.horizontalSpan = numCols;
	    // The properties editor gets a fixed 250-pixel height and fills its group.
	    gd.heightHint = 250;
		grp.setLayoutData(gd);
		grp.setLayout(new FillLayout());
	    velteraPropsTxt = new Text(grp, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
	    if(project != null) {
			try {
				// When veltera.properties is missing, it is created with the new-project
				// preference text. It is then read and decoded with the file's own charset. Any
				// failure is printed and reported, and leaves the text area empty and disabled.
				IContainer resources = PluginUtilities.getResourcesFolder(project);
				if(resources != null && resources.exists()) {
					IFile velteraProps = resources.getFile(new Path("veltera.properties"));
					if(!velteraProps.exists()) {
						PluginUtilities.createFile(velteraProps, getPreference(store, "veltera.newproject.ispropsfile"));
					}
					byte[] outBuffer;
					try (InputStream is = velteraProps.getContents()) {
						outBuffer = is.readAllBytes();
					}
					velteraPropsTxt.setText(new String(outBuffer, PluginUtilities.getCharset(velteraProps)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				velteraPropsTxt.setEnabled(false);
				setMessage(e.toString(), IMessageProvider.WARNING);
			}
	    } else {
	    	// Without a project, the editor shows the preference text that a new
	    	// veltera.properties would start with.
	    	velteraPropsTxt.setText(getPreference(store, "veltera.newproject.ispropsfile"));
	    }
											
		// The listeners are added only after every field is filled, so the initial setText calls
		// above do not run validation against a half-built page.
		sourceTxt.addModifyListener(e -> setValid(isValid()));
		resourceTxt.addModifyListener(e -> setValid(isValid()));
		logsTxt.addModifyListener(e -> setValid(isValid()));
		dataTxt.addModifyListener(e -> setValid(isValid()));
		// The fdsl and screen copy folders are also pushed to PreferencesUtil on each keystroke,
		// with true rather than the false used during setup.
		fdslTxt.addModifyListener(e -> {
			PreferencesUtil.getInstance().setFdslCopyFolder(fdslTxt.getText(), true);
			setValid(isValid());
		});
		screenTxt.addModifyListener(e -> setValid(isValid()));
		fileLayoutTxt.addModifyListener(e -> setValid(isValid()));
		screenCopyTxt.addModifyListener(e -> {
			PreferencesUtil.getInstance().setScreenProgramCopyFolder(screenCopyTxt.getText(), true);
			setValid(isValid());
		});
		htmlTxt.addModifyListener(e -> setValid(isValid()));
		webxmlCustomTxt.addModifyListener(e -> setValid(isValid()));
		
		// Marks the page as built; isValid and performDefaults act only from here on.
		control = p;
		return p;
	}
	
	/**
	 * Toggles the html text, both radios and the html browse button together. The custom browse
	 * button is enabled only when enabled is true and the custom radio is selected as well.
	 */
	private void setHtmlEnabled(boolean enabled) {
		webxmlCustomBtn.setEnabled(enabled);
		webxmlStandardBtn.setEnabled(enabled);
		webxmlCustomBrowseBtn.setEnabled(enabled && webxmlCustomBtn.getSelection());
		htmlTxt.setEnabled(enabled);
		if(htmlBrowseBtn != null) {
			htmlBrowseBtn.setEnabled(enabled);
		}
	}
	
    /**
     * Adds a push button to the row of target, in the third column. The chosen folder is written
     * relative to the project: a full path /proj/src/main becomes src/main in the platform's
     * separator form.
     */
    private Button createBrowseButton(final IProject project, final Text target) {
    	Button browse = new Button(target.getParent(), SWT.PUSH);
		browse.setText(IsresourceBundle.getString("browse_lbl"));
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		browse.setLayoutData(gd);
		browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				final FolderSelectionDialog dlg = new FolderSelectionDialog(getShell(), 
						IsresourceBundle.getString("select_fld_title"), 
						IsresourceBundle.getString("select_folder_desc"),
						false, project);
				// A failure to set the dialog input is only logged, and the dialog is still
				// opened.
				try {
		        	dlg.setInput(project);
        		} catch (Exception ex) {
        			PluginUtilities.log(ex);
        		}
				dlg.open();
				IStructuredSelection s = dlg.getSelection();
				Object[] objs;
				// A null or empty selection leaves the text unchanged; otherwise the first
				// selected element is taken as the folder.
				if(s != null && (objs = s.toArray()).length > 0) {
					IContainer folder = (IContainer)objs[0];
					target.setText(folder.getFullPath().removeFirstSegments(1).toOSString());
				}
			}));
		return browse;
    }

    /**
     * The flag is also kept here because isValid is overridden to re-run all checks, so
     * canFlipToNextPage and isPageComplete read this cached result instead.
     */
    @Override
    public void setValid(boolean valid) {
    	this.valid = valid;
        super.setValid(valid);
    }
	
	
	
	/**
	 * Shows the message and returns false only for a non-null ERROR message. A warning therefore
	 * keeps the page valid: a bad logs folder gives a warning and true, while a bad source folder
	 * gives an error and false.
	 */
	private boolean setPageValid(String error, int msgType) {
		setMessage(error, msgType);
		return error == null || msgType != IMessageProvider.ERROR;
	}

	/**
	 * Two checks in order, path-name syntax and then the folder check for that option. The first
	 * non-null message is thrown, so the caller stops at the first failing field.
	 */
	private void validateOpt(IProject project, String opt, String label, String value) throws Exception {
		String errMsg;
		if(!PluginUtilities.isValidPathName(value)) {
			errMsg = "Invalid value of "+label+": '"+value+"'";
		} else {
			errMsg = SettingModesPanel.validateOpt(project, opt, value, SettingModesPanel.OptionType.FOLDER);
		}
		if(errMsg != null) throw new Exception(errMsg);
	}
	
	/**
	 * Reports only the first problem found. Problems with the source folder, including the
	 * reserved name "translated" in any letter case, are errors that make the page invalid. Any
	 * later problem is a warning that leaves the page valid, and full success clears the message.
	 */
	@Override
	public boolean isValid() {
		// Before createContents has run there are no fields to check, so the page counts as valid.
		if(control == null) return true;
		IProject project = castOrAdaptProject();
		
		try {
			validateOpt(project, "sourcedir", IsresourceBundle.getString("src_dir_lbl"), sourceTxt.getText());
			// equalsIgnoreCase rejects "Translated" and "TRANSLATED" as well.
			if(sourceTxt.getText().equalsIgnoreCase("translated")) {
				return setPageValid(IsresourceBundle.getString("translated_reserved_msg"), IMessageProvider.ERROR);
			}
		} catch(Exception e) {
			return setPageValid(e.getMessage(), IMessageProvider.ERROR);
		}
		try {
			validateOpt(project, "resourcesdir", IsresourceBundle.getString("res_dir_lbl"), resourceTxt.getText());
			
			
			validateOpt(project, "logsdir", IsresourceBundle.getString("logs_dir_lbl"), logsTxt.getText());
			
			validateOpt(project, "datadir", IsresourceBundle.getString("data_dir_lbl"), dataTxt.getText());
			
			validateOpt(project, "fdslcopydir", IsresourceBundle.getString("fdsl_copy_dir_lbl"), fdslTxt.getText());
			
			validateOpt(project, "screencopydir", IsresourceBundle.getString("screen_pgm_copy_dir_lbl"), screenCopyTxt.getText());
			
			validateOpt(project, "html_androiddir",  IsresourceBundle.getString("html_android_dir_lbl"), htmlTxt.getText());
			
			validateOpt(project, "screendir", IsresourceBundle.getString("screen_dir_lbl"), screenTxt.getText());
			
			validateOpt(project, "fddir", IsresourceBundle.getString("fd_dir_lbl"), fileLayoutTxt.getText());
			
			// A custom web.xml must be an existing regular file named exactly web.xml after
			// trimming. For example, /tmp/WEB.xml fails on its name, and a relative path is
			// resolved by java.io.File against the process working directory.
			if(!webxmlStandardBtn.getSelection()) {  
				File webxml = new File(webxmlCustomTxt.getText().trim());
				if(!webxml.exists() || !webxml.isFile() || webxml.getName().equals("web.xml") == false) {
					throw new Exception(IsresourceBundle.getString("invalid_webxml_filename_msg"));
				}
			}
		} catch(Exception e) {
			return setPageValid(e.getMessage(), IMessageProvider.WARNING);
		}

		return setPageValid(null, IMessageProvider.NONE);
	}

	/**
	 * From the property page: folders are not created, and project options are saved.
	 */
	@Override
	public boolean performOk() {
		return performOk(castOrAdaptProject(), false);
	}

	
	/**
	 * An empty text or a null field is replaced by def, e.g. an empty logs text stores "logs". A
	 * folder is created only when create is true, the value is neither "/" nor empty and the
	 * project lacks that path. The property is written in every case.
	 */
	private void saveField(IProject project, Text field, boolean create, String settingsMode, String opt, String def) {
		String val = "";
		if (field != null) {
			val = field.getText();
		}
		if (val.length() == 0) {
			val = def;
		}
		Path path = new Path(val);
		if (!val.equals("/") && !val.equals("") && !project.exists(path) && create ) {
			PluginUtilities.createFolder(project.getFolder(path));
		}
		PluginUtilities.setPersistentProperty(project, settingsMode, opt,
				val);
	}
	
	/* Asks a yes/no question on the UI thread and returns the pressed button */
	private int warn(final String message) {
		// A one-element array carries the pressed button out of the lambda.
		final int[] val = new int[1];
		// syncExec blocks until the dialog is closed, so the answer is ready when this method
		// returns, whichever thread calls it.
		Display.getDefault().syncExec(() -> {
			MessageBox dialog =  new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			dialog.setText("Warning");
			dialog.setMessage(message);
			val[0] = dialog.open();});
		return val[0];
	}
	
	/**
	 * Looks only at the direct members of parent, without recursion, and matches the extension
	 * case-sensitively. A file without an extension never matches, and a failing members() call
	 * gives an empty array.
	 */
	private IFile[] getFiles(IContainer parent, String ext) {
		List<IFile> res = new ArrayList<IFile>();
		try {
			for(IResource r : parent.members()) {
				if(r instanceof IFile) {
					IFile f = (IFile)r;
					if(ext.equals(f.getFileExtension())) {
						res.add(f);
					}
				}
			}
		} catch (CoreException e) {
		}
		return res.toArray(new IFile[res.size()]);
	}
	
	private IFile[] getScreenPrograms(IContainer parent) {
		return getFiles(parent, "isp");
	}
	
	private IFile[] getDataLayouts(IContainer parent) {
		return getFiles(parent, "idl");
	}
	
	
	/**
	 * Saves the project options after writing the properties.
	 */
	public boolean performOk(final IProject project, final boolean create) {
		return performOk(project, create, true);
	}
	
	/**
	 * With a null project nothing is written and true is returned. The create flag is passed to
	 * every saveField call, and save controls whether the project options are saved.
	 */
	public boolean performOk(final IProject project, final boolean create, final boolean save) {
		boolean written = true;
		if(project != null) {
			saveField(project, sourceTxt, create, "Default", "sourcedir", "source");
			// The old folder is looked up before screendir is saved and the new one after, so the
			// two lookups bracket the change to that property.
			if(screenPainterPluginLoaded) {
				IContainer oldScreenFolder;
				try {
					oldScreenFolder = PluginUtilities.getScreenFolder(project);
				} catch (CoreException e1) {
					oldScreenFolder = null;
				}
				saveField(project, screenTxt, create, "Default", "screendir", "screen");
				IContainer newScreenFolder;
				try {
					newScreenFolder = PluginUtilities.getScreenFolder(project);
				} catch (CoreException e1) {
					newScreenFolder = null;
				}
				// offer to move the screen programs into the new screen folder
				if(oldScreenFolder != null && newScreenFolder != null && !oldScreenFolder.equals(newScreenFolder)) {
					IFile[] screenPrograms =  getScreenPrograms(oldScreenFolder);
					// The user is asked only when the old folder holds at least one .isp file; any
					// answer but Yes leaves the files where they are.
					if(screenPrograms != null && screenPrograms.length > 0) {
						if(warn(IsresourceBundle.getString("move_screen_programs_msg")) != SWT.YES) {
							screenPrograms = null;
						}
					}
					if(screenPrograms != null) {
						for(IFile screenProgram : screenPrograms) {
							// Each file keeps its name and lands directly in the new folder.
							PluginUtilities.moveFile(screenProgram, newScreenFolder.getFile(new Path(screenProgram.getName())));
						}
					}
				}
				// The same before-and-after lookup and optional move, for .idl files and the fd
				// folder.
				IContainer oldFdFolder;
				try {
					oldFdFolder = PluginUtilities.getFDFolder(project);
				} catch (CoreException e1) {
					oldFdFolder = null;
				}
				saveField(project, fileLayoutTxt, create, "Default", "fddir", "fd");
				IContainer newFdFolder;
				try {
					newFdFolder = PluginUtilities.getFDFolder(project);
				} catch (CoreException e1) {
					newFdFolder = null;
				}
				// offer to move the data layouts into the new fd folder
				if(oldFdFolder != null && newFdFolder != null && !oldFdFolder.equals(newFdFolder)) {
					IFile[] dataLayouts =  getDataLayouts(oldFdFolder);
					if(dataLayouts != null && dataLayouts.length > 0) {
						if(warn(IsresourceBundle.getString("move_data_layouts_msg")) != SWT.YES) {
							dataLayouts = null;
						}
					}
					if(dataLayouts != null) {
						for(IFile dataLayout : dataLayouts) {
							PluginUtilities.moveFile(dataLayout, newFdFolder.getFile(new Path(dataLayout.getName())));
						}
					}
				}
			}
			// The resources folder defaults to "", so an empty text never leads to creating a
			// folder.
			saveField(project, resourceTxt, create, "Default", "resourcesdir", "");
			saveField(project, logsTxt, create, "Default", "logsdir", "logs");
			saveField(project, dataTxt, create, "Default", "datadir", "data");
			saveField(project, fdslTxt, create, "Default", "fdslcopydir", "fdsl");
			// screendir and fddir are saved again here; without the bundle this is their only
			// save.
			saveField(project, screenTxt, create, "Default", "screendir", "screen");
			saveField(project, fileLayoutTxt, create, "Default", "fddir", "fd");
			saveField(project, screenCopyTxt, create, "Default", "screencopydir", "screenpgm");
			if(htmlBtn.getSelection()) {
				saveField(project, htmlTxt, create, "Default", "html_androiddir", "html");
				String webxml = "";
				// A standard web.xml is stored as an empty path, and a custom one as its trimmed
				// text.
				if(webxmlCustomBtn.getSelection()) {
					webxml = webxmlCustomTxt.getText().trim();
				} 
				PluginUtilities.setPersistentProperty(project, "Default", "webxml_file", webxml);
			} else {
				PluginUtilities.setPersistentProperty(project, "Default", "html_androiddir", null);
				PluginUtilities.setPersistentProperty(project, "Default", "webxml_file", null);
			}
			// Project options are saved before veltera.properties is written, so a failure there
			// does not undo them.
			if(save) {
				PluginUtilities.saveProjectOptions(project);
			}
			try {
				IContainer resources = PluginUtilities.getResourcesFolder(project);
				// The properties file is written only when the resources folder exists and its
				// text was read successfully. The folder
				// is never created here, and a missing file is created empty before its text is
				// written.
				if(resources != null && resources.exists() && velteraPropsTxt.getEnabled()) {
					IFile velteraProps = resources.getFile(new Path("veltera.properties"));
					if(!velteraProps.exists()) {
						PluginUtilities.createFile(velteraProps);
					}
					PluginUtilities.modifyFile(velteraProps, velteraPropsTxt.getText(), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setMessage(e.toString(), IMessageProvider.ERROR);
				written = false;
			}
			// The navigator is refreshed even when writing the properties file failed.
			IVelteraNavigator nav = PluginUtilities.findFileNavigator();
			if(nav != null) {
				nav.refresh(project);
			}
		}
		// Returns false when writing veltera.properties failed, so the page stays open.
		return written;
	}

}
