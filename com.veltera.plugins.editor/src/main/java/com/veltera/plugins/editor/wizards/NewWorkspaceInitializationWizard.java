/*
 * Runs a workspace setup wizard that walks through a workspace-type page, then general, editor and
 * syntax-coloring preference pages, compile/runtime options, an optional code-generator page
 * loaded by reflection from another bundle, and an options page added only when a license lookup
 * succeeds. addPages builds the pages in that order and chains each one to the page before it.
 * performFinish calls store on each page that was added and then shows a confirmation message. The
 * workspace-type page reports every change of its choice as a COMPATIBILITY property event to each
 * listener registered with addPropertyChangeListener.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.license.LicenseController;
import com.veltera.plugins.editor.license.MissingLicenseException;
import com.veltera.plugins.editor.preferences.EditorPreferencePage;
import com.veltera.plugins.editor.preferences.VelteraPreferencePage;
import com.veltera.plugins.editor.preferences.SyntaxColoringPreferencePage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * The NewWorkspaceInitializationWizard is the wizard which hosts a WizardPages
 * that allow the user to set default Preference pages depending on the
 * selected CompatibilityType
 * 
 */
public class NewWorkspaceInitializationWizard extends Wizard implements
		IWizard {

	/**
	 * Property name carried by the events fired when the workspace type changes.
	 */
	static final String COMPATIBILITY = "compatibility";
	private WorkspaceTypePage workspaceTypePage;
	private VelteraPreferencePage velteraPreferencePage;
	private EditorPreferencePage editorPreferencePage;
	private SyntaxColoringPreferencePage syntaxColoringPreferencePage;
	private CompileRuntimeOptionsPage compileRuntimeOptionsPage;
	private IWizardPage codeGeneratorPreferencePage;
	private EasyDBOptionsPage easyDBOptionsPage;
	/**
	 * Set by addPages only when the license lookup throws no MissingLicenseException; it decides
	 * whether the last page exists and whether performFinish stores it.
	 */
	private boolean easydbLicenseOk;
	/**
	 * Listeners are kept without duplicates and notified in registration order.
	 */
	private Vector<IPropertyChangeListener> propertyChangeListeners = new Vector<>();

	public NewWorkspaceInitializationWizard() {
		setWindowTitle("Set base workspace settings");
		setHelpAvailable(false);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (!propertyChangeListeners.contains(listener)) {
			propertyChangeListeners.addElement(listener);
		}
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		propertyChangeListeners.removeElement(listener);
	}

	/**
	 * Builds one event with this wizard as source and hands it to each listener in turn; an
	 * exception from a listener propagates and the remaining listeners are not called.
	 */
	private void firePropertyChange(String property, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this,
				property, oldValue, newValue);
		for (IPropertyChangeListener l : propertyChangeListeners) {
			l.propertyChange(event);
		}
	}

	/**
	 * Expects addPages to have run, since the fixed pages are used without null checks. The
	 * code-generator page's class comes from another bundle, so its store method is looked up and
	 * called by reflection, and any failure there is ignored.
	 */
	public boolean performFinish() {
		velteraPreferencePage.store();
		editorPreferencePage.store();
		syntaxColoringPreferencePage.store();
		compileRuntimeOptionsPage.panel.store();
		if (codeGeneratorPreferencePage != null) {
			try {
				Method method = codeGeneratorPreferencePage.getClass()
						.getMethod("store");
				method.invoke(codeGeneratorPreferencePage);
			} catch (Exception e) {
			}
		}
		// The options page exists only when the license lookup passed.
		if (easydbLicenseOk) {
			easyDBOptionsPage.panel.store();
		}
		// Confirms with an information box, then returns true so the wizard closes.
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION);
		messageBox.setText(getWindowTitle());
		messageBox.setMessage(IsresourceBundle.getString("initial_settings_saved_msg"));
		messageBox.open();
		return true;
	}

	/**
	 * Creates the pages in display order; each page gets the wizard and its previous page before
	 * being added, and preference pages are initialized with the workbench after being added.
	 */
	public void addPages() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		workspaceTypePage = new WorkspaceTypePage();
		workspaceTypePage.setWizard(this);
		addPage(workspaceTypePage);
		velteraPreferencePage = new VelteraPreferencePage(
				"General settings");
		velteraPreferencePage.setWizard(this);
		velteraPreferencePage.setPreviousPage(workspaceTypePage);
		addPage(velteraPreferencePage);
		velteraPreferencePage.init(workbench);
		editorPreferencePage = new EditorPreferencePage(
				"velteRa Editor settings");
		editorPreferencePage.setWizard(this);
		editorPreferencePage.setPreviousPage(velteraPreferencePage);
		// Only the editor page is given the plugin's preference store explicitly here.
		editorPreferencePage.setPreferenceStore(VelteraEditorPlugin
				.getDefault().getPreferenceStore());
		addPage(editorPreferencePage);
		editorPreferencePage.init(workbench);
		syntaxColoringPreferencePage = new SyntaxColoringPreferencePage(
				"Syntax Coloring settings");
		syntaxColoringPreferencePage.setWizard(this);
		syntaxColoringPreferencePage.setPreviousPage(editorPreferencePage);
		addPage(syntaxColoringPreferencePage);
		syntaxColoringPreferencePage.init(workbench);
		compileRuntimeOptionsPage = new CompileRuntimeOptionsPage();
		compileRuntimeOptionsPage.setWizard(this);
		compileRuntimeOptionsPage.setPreviousPage(syntaxColoringPreferencePage);
		addPage(compileRuntimeOptionsPage);
		// The code-generator page is added only when the other bundle is installed and its class
		// loads and constructs with a single String title; if loading or construction fails, the
		// field stays null and the page is skipped.
		Bundle bundle = Platform
				.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter");
		if (bundle != null) {
			Class<?> clz;
			try {
				clz = bundle
						.loadClass("com.veltera.screenpainter.preferences.CodeGeneratorPreferencePage");
				Constructor<?> constructor = clz
						.getConstructor(new Class[] { String.class });
				codeGeneratorPreferencePage = (IWizardPage) constructor
						.newInstance(new Object[] { "Code Generator settings" });
				codeGeneratorPreferencePage.setWizard(this);
				codeGeneratorPreferencePage
						.setPreviousPage(compileRuntimeOptionsPage);
				addPage(codeGeneratorPreferencePage);
				((IWorkbenchPreferencePage) codeGeneratorPreferencePage)
						.init(workbench);
			} catch (Exception e) {
			}
		}
		// The license bytes, read by reflection, are turned into a String with the platform
		// default charset and passed to LicenseController.licinfo; only MissingLicenseException is
		// caught, which leaves easydbLicenseOk false.
		try {
			LicenseController.licinfo(new String(getEasyDbLicenseBytes()), null);
			easydbLicenseOk = true;
		} catch (MissingLicenseException e1) {
			// no DatabaseBridge license
		}
		if (easydbLicenseOk) {
			easyDBOptionsPage = new EasyDBOptionsPage();
			easyDBOptionsPage.setWizard(this);
			// The previous page is whichever page was added last before this one.
			easyDBOptionsPage.setPreviousPage(codeGeneratorPreferencePage != null
					? codeGeneratorPreferencePage
					: compileRuntimeOptionsPage);
			addPage(easyDBOptionsPage);
		}
	}

	/**
	 * Values are written only in performFinish, so cancelling stores nothing and the wizard is
	 * always allowed to close.
	 */
	public boolean performCancel() {
		return true;
	}

	/**
	 * Workspace types offered on the first page; declaration order is the order of the radio
	 * buttons, and IS_COBOL is the initial choice.
	 */
	enum CompatibilityType {

		IS_COBOL,

		ACU_COBOL,

		IBM_COBOL,

		I_COBOL,

		MBP_COBOL,

		MICROFOCUS_COBOL,

		MICROSOFT_COBOL,

		NCR_COBOL,

		REALIA_COBOL,

		RM_COBOL;

		/**
		 * Display text for each radio button; every constant has its own case.
		 */
		public String toString() {
			switch (this) {
			case ACU_COBOL:
				return "ACUCOBOL-GT compatibility";
			case MICROFOCUS_COBOL:
				return "MicroFocus compatibility";
			case IS_COBOL:
				return "velteRa default";
			case RM_COBOL:
				return "RM/COBOL compatibility";
			case I_COBOL:
				return "ICOBOL compatibility";
			case MICROSOFT_COBOL:
				return "Microsoft COBOL compatibility";
			case MBP_COBOL:
				return "MBP COBOL compatibility";
			case NCR_COBOL:
				return "NCR COBOL compatibility";
			case REALIA_COBOL:
				return "Realia COBOL compatibility";
			case IBM_COBOL:
				return "IBM COBOL compatibility";
			default:
				// Can't happen
				return "???";
			}
		}
	}

	public WorkspaceTypePage getWorkspaceTypePage() {
		return workspaceTypePage;
	}

	public VelteraPreferencePage getVelteraPreferencePage() {
		return velteraPreferencePage;
	}

	public EditorPreferencePage getEditorPreferencePage() {
		return editorPreferencePage;
	}

	public SyntaxColoringPreferencePage getSyntaxColoringPreferencePage() {
		return syntaxColoringPreferencePage;
	}

	public CompileRuntimeOptionsPage getCompileRuntimeOptionsPage() {
		return compileRuntimeOptionsPage;
	}

	public IWizardPage getCodeGeneratorPreferencePage() {
		return codeGeneratorPreferencePage;
	}

	public EasyDBOptionsPage getEasyDBOptionsPage() {
		return easyDBOptionsPage;
	}

	/**
	 * Wraps a ProjectSettingsPanel in a scrolled composite whose minimum size is the panel's
	 * preferred size, so scroll bars appear when the page is smaller; panel stays null until
	 * createControl runs.
	 */
	static class CompileRuntimeOptionsPage extends WizardPage implements
			IWizardPage {

		private ProjectSettingsPanel panel;
		
		protected CompileRuntimeOptionsPage() {
			super("CompileRuntimeOptionsPage", "Compile/Runtime options", null);
		}

		@Override
		public void createControl(Composite parent) {
			ScrolledComposite scrolledComp = new ScrolledComposite(parent,
					SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			scrolledComp.setExpandHorizontal(true);
			scrolledComp.setExpandVertical(true);
			panel = new ProjectSettingsPanel(scrolledComp,
					VelteraEditorPlugin.getDefault().getPreferenceStore(), this);
			scrolledComp.setContent(panel);
			scrolledComp.setMinSize(panel.computeSize(SWT.DEFAULT,
					SWT.DEFAULT));			
			setControl(scrolledComp);
		}

		public ProjectSettingsPanel getPanel() {
			return panel;
		}
	}

	static class WorkspaceTypePage extends WizardPage implements IWizardPage {

		/**
		 * Current choice, starting at IS_COBOL in the constructor.
		 */
		private CompatibilityType compatibilityType;
		private Font font;
		
		protected WorkspaceTypePage() {
			super("WorkspaceTypePage", "Select workspace type", null);
			compatibilityType = CompatibilityType.IS_COBOL;
		}

		@Override
		public void createControl(Composite parent) {
			// The font is created here and released in dispose.
			font = new Font(parent.getDisplay(), new FontData("Verdana", 11,
					SWT.NONE));
			Group group = new Group(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			gridLayout.verticalSpacing = 20;
			group.setLayout(gridLayout);
			// One listener shared by all radios: it reacts only to the newly selected button,
			// reads its type from the widget data, and fires COMPATIBILITY with the old and new
			// type only when the type actually changed.
			SelectionListener selectionListener = SelectionListener.widgetSelectedAdapter( (event) -> {
				Button button = (Button) event.widget;
				if (button.getSelection()) {
					CompatibilityType oldCompatibilityType = compatibilityType;
					compatibilityType = (CompatibilityType) button.getData();
					if (oldCompatibilityType != compatibilityType) {
						((NewWorkspaceInitializationWizard)getWizard()).firePropertyChange(
								COMPATIBILITY, oldCompatibilityType,
								compatibilityType);
					}
				}
			});
			for (CompatibilityType type : CompatibilityType.values()) {
				Button button = new Button(group, SWT.RADIO);
				button.setText(type.toString());
				button.setFont(font);
				button.setData(type);
				button.addSelectionListener(selectionListener);
			}
			setControl(group);
		}

		public void dispose() {
			font.dispose();
			super.dispose();
		}

		public CompatibilityType getCompatibilityType() {
			return compatibilityType;
		}
	}

	/**
	 * Uses the same scrolled layout as the compile/runtime page, but the panel is built inside an
	 * intermediate Composite that becomes the scrolled content.
	 */
	static class EasyDBOptionsPage extends WizardPage implements
	IWizardPage {

		private EasyDBSettingsPanel panel;
		
		protected EasyDBOptionsPage() {
			super("EasyDBOptionsPage", "DatabaseBridge options", null);
		}

		@Override
		public void createControl(Composite parent) {
			ScrolledComposite scrolledComp = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			scrolledComp.setExpandHorizontal(true);
			scrolledComp.setExpandVertical(true);
			Composite comp = new Composite(scrolledComp, SWT.NULL);
			panel = new EasyDBSettingsPanel(comp, this, VelteraEditorPlugin.getDefault().getPreferenceStore());
			scrolledComp.setContent(comp);
			scrolledComp.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));			
			setControl(scrolledComp);
		}

	}

	/**
	 * Reads a static byte[] field by name from the named class, making a non-public field
	 * accessible first; any failure, such as a missing class or field or a field of another type,
	 * returns an empty array.
	 */
	private static byte [] get(String cls, String s) {
		byte [] data = new byte[] {};
		try {
			Class<?> clazz = Class.forName(cls);
			Field f = clazz.getDeclaredField(s);
			f.setAccessible(true);
			data = (byte []) f.get(null);
		} catch (Exception ecc) {
		}
		return data;
	}
	private static byte [] getEasyDbLicenseBytes() {
		// The class name comes from the resource bundle key "veltera.edb.class", and the field
		// read is "a".
		return get(IsresourceBundle.getString("veltera.edb.class"), "a");
	} 

}
