/*
 * Preference page for content assist: a master checkbox, six kind checkboxes and a file editor for
 * a Java source archive. The six kinds are kept as one comma-separated string of "1"/"0" flags,
 * which createContents parses and performOk rebuilds. The master checkbox is stored under its own
 * key. A listener on it enables or disables the kind checkboxes. When no archive is stored, the
 * page proposes a src.zip found relative to the plugin's javac path, but that value is only saved
 * if the user presses OK.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ContentAssistPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage 
{
	private Button caEnabledBtn;
	/**
	 * Index i matches the i-th flag in the stored comma-separated string.
	 */
	private Button[] caKindBtn;
	private FileFieldEditor srcArchiveEditor;
	
	/**
     * Create the preference page
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout gl = new org.eclipse.swt.layout.GridLayout();
        gl.numColumns = 1;
        composite.setLayout(gl);
        
        Label lab = new Label(composite, SWT.NULL);
        lab.setText(IsresourceBundle.getString("general_settings_lbl"));
        GridData gd = new GridData();
		gd.heightHint = 40;
		lab.setLayoutData(gd);
        
		Composite caComp = new Composite(composite, SWT.NULL);
		gl = new GridLayout();
		gl.numColumns = 3;
		caComp.setLayout(gl);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		caComp.setLayoutData(gd1);
		Composite  enabledComp = new Composite(caComp, SWT.NULL);
		enabledComp.setLayout(new FillLayout());
		GridData g = new GridData();
		g.horizontalSpan = 3;
		enabledComp.setLayoutData(g);
		boolean val = VelteraEditorPlugin.getBooleanFromStore("veltera.contentassist.enabled");
		caEnabledBtn = new Button(enabledComp, SWT.CHECK);
		caEnabledBtn.setText(IsresourceBundle.getString("enable_content_assist_lbl"));
		caEnabledBtn.setSelection(val);
		Group group = new Group(caComp, SWT.NULL);
		group.setText(IsresourceBundle.getString("content_assist_kinds_lbl"));
		GridData gg = new GridData();
		gg.horizontalSpan = 3;
		group.setLayoutData(gg);
		group.setLayout(new GridLayout());
		this.caKindBtn = new Button[6];
		String strv = VelteraEditorPlugin.getStringFromStore("veltera.contentassist.enabledkinds");
		String[] kindStrv = new String[caKindBtn.length];
		// Tokens past the sixth are ignored, and missing tokens leave null entries in kindStrv.
		StringTokenizer tokenizer = new StringTokenizer(strv, ",");
		for (int i = 0; i < kindStrv.length && tokenizer.hasMoreTokens(); i++) {
			kindStrv[i] = tokenizer.nextToken();
		}
		for (int i = 0; i < this.caKindBtn.length; i++) {
			Button button = new Button(group, SWT.CHECK);
			button.setText(IsresourceBundle.getString("content_assist_kind" + (i + 1) + "_lbl"));
			// The kind boxes start disabled whenever the master checkbox is off.
			button.setEnabled(val);
			// Only an exact "0" clears a box, so null and any other token leave it checked; for
			// example "1,0" gives kind 1 checked, kind 2 unchecked and kinds 3 to 6 checked.
			button.setSelection(!"0".equals(kindStrv[i]));
			caKindBtn[i] = button;
		}
        // Editor for the java source archive
        srcArchiveEditor = new FileFieldEditor("veltera.contentassist.sourcearchive", 
        		IsresourceBundle.getString("java_src_archive_lbl"), 
        		true, caComp);
        srcArchiveEditor.setPage(this);
        srcArchiveEditor.setPreferenceStore(getPreferenceStore());
        srcArchiveEditor.load();
		// Runs only when the stored path is empty; the proposed value lives in the widget until
		// performOk stores it.
		if (srcArchiveEditor.getStringValue().length() == 0) {
			File javacFile = new File(VelteraEditorPlugin.getDefault().getJavacCompiler());
			if (javacFile.exists()) {
				// the javac compiler is in <java-installation-path>/bin, while the
				// archive is in
				// <java-installation-path> so we need to navigate upward two paths
				String path = javacFile.getParentFile().getParentFile().getAbsolutePath() + File.separator
						+ "src.zip";
				if (new File(path).exists()) {
					srcArchiveEditor.setStringValue(path);
				}
			}
		}
		Label label = new Label(caComp, SWT.NULL);
		gg = new GridData();
		gg.horizontalSpan = 3;
		gg.heightHint = 30;
		label.setLayoutData(gg);
		String ostxt = null;
		// Every OS other than linux gets the win32 example text.
		if(Platform.getOS().equals("linux")) {
			ostxt = IsresourceBundle.getString("eg_java_src_linux_lbl");
		} else {
			ostxt = IsresourceBundle.getString("eg_java_src_win32_lbl");
		}
		label.setText(ostxt);
		
		// Add listeners
		caEnabledBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            for (int i = 0; i < caKindBtn.length; i++) {
            	caKindBtn[i].setEnabled(caEnabledBtn.getSelection());
            }
		}));
		return composite;
    }

	public void init(IWorkbench workbench) {
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		store.setValue("veltera.contentassist.enabled", caEnabledBtn.getSelection());
		// Always writes exactly six flags, e.g. only kind 2 unchecked gives "1,0,1,1,1,1".
		StringBuilder sbuffer = new StringBuilder();
		for (int i = 0; i < this.caKindBtn.length; i++) {
			if (i > 0) {
				sbuffer.append(",");
			}
			sbuffer.append(caKindBtn[i].getSelection() ? "1" : "0");
		}
		store.setValue("veltera.contentassist.enabledkinds", sbuffer.toString());
		srcArchiveEditor.store();
		return super.performOk();
	}
	
	/**
	 * The master box is set to true directly, not read from the store's default.
	 */
	protected void performDefaults() {
		caEnabledBtn.setSelection(true);
		StringTokenizer tokenizer = new StringTokenizer(
				getPreferenceStore().getDefaultString("veltera.contentassist.enabledkinds"), ",");
		for (int i = 0; i < this.caKindBtn.length; i++) {
			caKindBtn[i].setEnabled(true);
			// This uses the same rule as createContents: only a "0" token unchecks a box, and
			// kinds with no token stay checked. hasMoreTokens guards nextToken through
			// short-circuit evaluation.
			caKindBtn[i].setSelection(!(tokenizer.hasMoreTokens() && "0".equals(tokenizer.nextToken())));
		}
		srcArchiveEditor.loadDefault();
	}
}
