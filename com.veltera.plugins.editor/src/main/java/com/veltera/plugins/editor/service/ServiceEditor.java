package com.veltera.plugins.editor.service;

import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraMultiPageEditor;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.Service;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor of a service-bridge program: a Service page edits the servicebridge properties and a
 * Source page holds the program in an VelteraEditor. The properties are read from the set
 * directives of the source, and saving writes the edited ones back as directives.
 */
public class ServiceEditor extends FormEditor implements VelteraMultiPageEditor {
	public static final String ID = "com.veltera.plugins.editor.ServiceEditor";

	private VelteraEditor velteraEditor;
	private ServicePage servicePage;
	private ServiceSettingsPanel settingsPanel = new ServiceSettingsPanel();
	private Service srv;
	// the values shown in the Service page, edits included
	private Properties properties;
	private boolean dirty;
	// true while the fields are reloaded, so their modify events do not make the editor dirty
	private boolean loading;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		setPartName(input.getName());
		IProject project = getFile().getProject();
		srv = new Service(Factory.getRuntime(project), Factory.getCompiler(project));
		loadServiceProperties();
	}

	@Override
	protected void addPages() {
		try {
			addPage(servicePage = new ServicePage());
			velteraEditor = new VelteraEditor();
			setPageText(addPage(velteraEditor, getEditorInput()), "Source");
		} catch (PartInitException e) {
			PluginUtilities.log(e);
		}
	}

	private IFile getFile() {
		return ((FileEditorInput) getEditorInput()).getFile();
	}

	/**
	 * Reads the current values from the program; the fields are refreshed once they exist.
	 */
	private void loadServiceProperties() {
		properties = new Properties();
		srv.analyzeProgram(properties, new Properties(), new HashMap<String, Service.PropToken>(), getFile());
		if (servicePage != null && servicePage.getPartControl() != null) {
			loading = true;
			settingsPanel.initFields(properties);
			loading = false;
		}
	}

	/**
	 * Saves the source page first, then rewrites the directives of the changed properties in the
	 * program (or in the copy file holding a directive) and reloads the values from the result.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		velteraEditor.doSave(monitor);
		if (dirty) {
			Properties defaults = new Properties();
			Map<String, Service.PropToken> tokens = new HashMap<String, Service.PropToken>();
			IPcc pcc = srv.analyzeProgram(new Properties(), defaults, tokens, getFile());
			Vector<IPreProcessor> preprocessors = new Vector<IPreProcessor>();
			if (pcc != null) {
				preprocessors.addAll(pcc.getTokenManager().getAllPreProcessors());
			}
			Map<File, Service.CobolSource> sources = new HashMap<File, Service.CobolSource>();
			srv.setServiceDirectives(properties, defaults,
					Service.getCobolSource(getFile().getLocation().toString(), sources, preprocessors),
					sources, preprocessors, tokens);
			Service.saveFile(sources);
			setDirty(false);
		}
		loadServiceProperties();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		return dirty || super.isDirty();
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	public boolean isVelteraEditorActive() {
		return velteraEditor != null && getActiveEditor() == velteraEditor;
	}

	public VelteraEditor getActiveVelteraEditor() {
		return isVelteraEditorActive() ? velteraEditor : null;
	}

	/**
	 * The source page is returned for VelteraEditor whichever page is active.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == VelteraEditor.class) {
			return adapter.cast(velteraEditor);
		}
		return super.getAdapter(adapter);
	}

	private class ServicePage extends FormPage {

		ServicePage() {
			super(ServiceEditor.this, "service", "Service");
		}

		@Override
		protected void createFormContent(IManagedForm managedForm) {
			FormToolkit toolkit = managedForm.getToolkit();
			Composite body = managedForm.getForm().getBody();
			body.setLayout(new GridLayout());
			settingsPanel.createEnableServiceButton(body, toolkit);
			Composite settingsComp = toolkit.createComposite(body);
			GridLayout grid = new GridLayout();
			grid.numColumns = 2;
			settingsComp.setLayout(grid);
			settingsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			settingsPanel.createPartControl(settingsComp, new GridData(GridData.FILL_HORIZONTAL), toolkit);
			settingsPanel.initFields(properties);
			settingsPanel.addListeners();
			settingsPanel.addPropertyChangeListener((e) -> {
				// The service switch arrives as a Boolean and is stored as "1" or "0".
				if ("veltera.compiler.servicebridge".equals(e.getProperty())) {
					properties.setProperty(e.getProperty(), ((Boolean) e.getNewValue()).booleanValue() ? "1" : "0");
				} else {
					properties.setProperty(e.getProperty(), (String) e.getNewValue());
				}
				if (!loading) {
					setDirty(true);
				}
			});
		}

		@Override
		public void setFocus() {
			super.setFocus();
			settingsPanel.setFocus();
		}
	}
}
