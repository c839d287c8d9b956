/*
 * Lists the look and feels known to LookAndFeelManager in a checkable tree, where one checked item
 * marks the one to use. Add opens a nested dialog that scans a zip or jar for concrete LookAndFeel
 * classes, tests them and offers those not yet registered; the checked ones are registered and the
 * tree is rebuilt. Remove unregisters the selected entries. On OK or Restore Defaults,
 * applySettings switches the manager's current look and feel, rolls back if the switch fails, and
 * otherwise saves and fires a change event.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.lafs.LookAndFeelDescriptor;
import com.veltera.plugins.editor.lafs.LookAndFeelManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LookAndFeelPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private Tree lafTree;
	private Button addBtn, removeBtn;
	
	/**
	 * Last descriptor this page applied successfully; null until then, so the first apply is never
	 * skipped. It is compared with equals, not identity.
	 */
	private LookAndFeelDescriptor lastValue;
	
	private class AddLAFDialog extends Dialog {
		
		Button browseBtn, selectAllBtn, deselectAllBtn;
		
		Text libraryTxt; 
		Tree availablesLafTree;
		
		/**
		 * Set only in okPressed when at least one item is checked, so the Add handler can read it
		 * once open() returns OK.
		 */
		LookAndFeelDescriptor[] lafsToAdd;
		
		protected AddLAFDialog(Shell shell) {
			super(shell);
		}

		private void logError(String msg) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR|SWT.OK);
			mb.setText(getShell().getText());
			mb.setMessage(msg);
			mb.open();
		}
		
		/**
		 * Clears the list first, so each library replaces the previous offer. The archive is
		 * opened only to list entry names; classes load through the manager's loader for that
		 * library. An archive that cannot be opened is reported in a message box, while a failing
		 * class is printed and skipped so the scan goes on.
		 */
		private void loadLafs(String library) {
			availablesLafTree.removeAll();
			ZipFile zip = null;
			try {
				zip = new ZipFile(library);
				LookAndFeelManager mgr = LookAndFeelManager.getInstance();
				URLClassLoader loader = mgr.getLoader(library);
				// scan every class in the archive for concrete LookAndFeel implementations
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					String s = e.nextElement().getName();
					if (s.endsWith(".class")) {
						s = s.replace('/', '.');
						// Drops the six characters of ".class", so "com/x/FooLaf.class" becomes
						// "com.x.FooLaf".
						s = s.substring(0, s.length() - 6);
						try {
							// Loads without running static initializers; only classes that pass
							// the type and abstract checks are instantiated below.
							Class<?> c = Class.forName(s, false, loader);
							if (LookAndFeel.class.isAssignableFrom(c) 
									&& !Modifier.isAbstract(c.getModifiers())) {
								// Needs an accessible no-argument constructor; otherwise the
								// exception is caught below and the class is skipped.
								LookAndFeel laf = (LookAndFeel)c.newInstance();
								if (LookAndFeelManager.testLAF(laf)) {
									LookAndFeelDescriptor lOut = new LookAndFeelDescriptor(laf.getName(), s, library);
									// Already registered descriptors are left out, so loading the
									// same library twice offers no duplicates.
									if (!mgr.exists(lOut)) {
										TreeItem ti = new TreeItem(availablesLafTree, SWT.NONE);
										ti.setText(laf.getName());
										ti.setData(lOut);
									}
								}
							}
						} catch (Throwable ex) { 
							ex.printStackTrace(); 
						}
					}
				}
			} catch (IOException ex) {
				logError(ex.getMessage());
			} finally {
				// Closed on both the success and the IOException path; a failure to close is
				// ignored.
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException ex) {}
				}
			}
		}
		
		@Override
		protected void okPressed() {
			ArrayList<Object> l = new ArrayList<Object>();
			for (TreeItem ti : availablesLafTree.getItems()) {
				if (ti.getChecked()) {
					l.add(ti.getData());
				}
			}
			// Returning before super.okPressed keeps the dialog open so the user can still choose.
			if (l.size() == 0) {
				logError("Please, select a Look And Feel");
				return;
			}
			lafsToAdd = new LookAndFeelDescriptor[l.size()];
			l.toArray(lafsToAdd);
			super.okPressed();
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite superComp = (Composite)super.createDialogArea(parent);
			GridLayout gl = new GridLayout();
			gl.numColumns = 3;
			superComp.setLayout(gl);
			
			Label l = new Label(superComp, SWT.NONE);
			l.setText("Library Name:");
			
			libraryTxt = new Text(superComp, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			libraryTxt.setLayoutData(gd);
			// Pressing Enter in the field loads the typed path; empty text is ignored.
			libraryTxt.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(se -> {
				if (libraryTxt.getText().length() > 0) {
					loadLafs(libraryTxt.getText());
				}
			}));
			
			browseBtn = new Button(superComp, SWT.PUSH);
			browseBtn.setText("Browse...");
			browseBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.zip;*.jar" });
				String s = fd.open();
				if (s != null) {
					libraryTxt.setText(s);
					loadLafs(s);
				}
			}));
			
			l = new Label(superComp, SWT.NONE);
			l.setText("Look And Feels");
			gd = new GridData();
			gd.horizontalSpan = 3;
			l.setLayoutData(gd);
			
			availablesLafTree = new Tree(superComp, SWT.BORDER | SWT.CHECK | SWT.SINGLE);
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 3;
			gd.heightHint = 200;
			gd.widthHint = 550;
			availablesLafTree.setLayoutData(gd);
			
			selectAllBtn = new Button(superComp, SWT.PUSH);
			selectAllBtn.setText("Select All");
			selectAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
				TreeItem[] t = availablesLafTree.getItems();
				for (TreeItem ti : t) {
					ti.setChecked(true);
				}
			}));
			
			deselectAllBtn = new Button(superComp, SWT.PUSH);	
			deselectAllBtn.setText("Deselect All");
			deselectAllBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
				TreeItem[] t = availablesLafTree.getItems();
				for (TreeItem ti : t) {
					ti.setChecked(false);
				}
			}));
			// Spans two columns so that, after Select All takes one, the three-column row is
			// filled.
			gd = new GridData();
			gd.horizontalSpan = 2;
			deselectAllBtn.setLayoutData(gd);
			
			return superComp;
		}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		comp.setLayout(layout);
		
		Label l = new Label(comp, SWT.NONE);
		l.setText("Availables Look and Feels:");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
	
		lafTree = new Tree(comp, SWT.BORDER | SWT.MULTI | SWT.CHECK | SWT.FULL_SELECTION);
		lafTree.setHeaderVisible(true);
		lafTree.setLinesVisible(true);
		// Remove is enabled only if no selected item is a standard look and feel. An empty
		// selection enables it, and its handler then returns early.
		lafTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
			boolean b = false;
			for (TreeItem ti : lafTree.getSelection()) {
				LookAndFeelDescriptor a = (LookAndFeelDescriptor)ti.getData();
				b |= a.isStandardLookAndFeel();
			}
			removeBtn.setEnabled(!b);
			// exactly one item stays checked at any time
			if (se.detail == SWT.CHECK) {
				// Checking an item unchecks all others; unchecking the checked item re-checks it,
				// so the user can move the check but never clear it.
				TreeItem ctit = (TreeItem)se.item;
				if (ctit.getChecked()) {
					for (TreeItem ti : lafTree.getItems()) {
						if (ctit != ti) {
							ti.setChecked(false);
						}
					}
				} else {
					ctit.setChecked(true);
				}
			}
		}));
		TreeColumn tc = new TreeColumn(lafTree, SWT.NONE);
		tc.setWidth(150);
		tc.setText("Name");
		tc = new TreeColumn(lafTree, SWT.NONE);
		tc.setWidth(150);
		tc.setText("Class");
		tc = new TreeColumn(lafTree, SWT.NONE);
		tc.setWidth(250);
		tc.setText("Location");
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 300;
		gd.widthHint = 500;
		lafTree.setLayoutData(gd);
		
		Composite btnsComp = new Composite(comp, SWT.NONE);
		btnsComp.setLayout(new GridLayout());
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		btnsComp.setLayoutData(gd);
	
		addBtn = new Button(btnsComp, SWT.PUSH);
		addBtn.setText("Add");
		addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
			AddLAFDialog d = new AddLAFDialog(getShell());
			if (d.open() == Dialog.OK) {
				LookAndFeelManager mgr = LookAndFeelManager.getInstance();
				// Each checked descriptor from the dialog is registered with the manager.
				for (LookAndFeelDescriptor lafToAdd : d.lafsToAdd) {
					mgr.addLookAndFeel(lafToAdd);
				}
				// Rebuilding puts the new entries in sorted order and re-checks the current look
				// and feel.
				loadTree();
			}
		}));
	
		gd = new GridData();
		gd.widthHint = 70;
		addBtn.setLayoutData(gd);
		removeBtn = new Button(btnsComp, SWT.PUSH);
		removeBtn.setText("Remove");
		removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(se -> {
			if (lafTree.getSelectionCount() == 0) {
				return;
			}
			LookAndFeelManager mgr = LookAndFeelManager.getInstance();
			for (TreeItem ti : lafTree.getSelection()) {
				// The tree is rebuilt afterwards because the removed items' descriptors are no
				// longer registered.
				mgr.removeLookAndFeel((LookAndFeelDescriptor)ti.getData());
			}
			loadTree();
		}));
		// Stays disabled until the selection listener first runs.
		removeBtn.setEnabled(false);
		gd = new GridData();
		gd.widthHint = 70;
		removeBtn.setLayoutData(gd);
		
		loadTree();
		
		return comp;
	}

	/**
	 * Rebuilds the tree from the manager on each call. The current look and feel is matched by
	 * identity, so an equal but distinct descriptor would not be checked.
	 */
	private void loadTree() {
		lafTree.removeAll();
		LookAndFeelManager lafMgr = LookAndFeelManager.getInstance();
		LookAndFeelDescriptor[] lafs = lafMgr.getLookAndFeels();
		// built-in look and feels (no library) first, then by name
		Arrays.sort(lafs, (a, b) -> {
			if (a.getLibraryName() != null) {
				if (b.getLibraryName() == null) {
					return 1;
				}
			} else if (b.getLibraryName() != null) {
				return -1;
			}
			// Reached when both have a library or neither does; for example "metal" and "Nimbus"
			// compare ignoring case, so "metal" sorts first.
			return a.getName().compareToIgnoreCase(b.getName());
		});
		LookAndFeelDescriptor currentlaf = lafMgr.getCurrentLookAndFeel();
		for (LookAndFeelDescriptor laf : lafs) {
			TreeItem ti = new TreeItem(lafTree, SWT.NONE);
			ti.setText(0, laf.getName());
			ti.setText(1, laf.getClassName());
			ti.setText(2, laf.getLibraryName() != null ? laf.getLibraryName() : "None");
			ti.setData(laf);
			if (laf.getLibraryName() == null) {
				// Blue marks the built-in entries that have no library.
				ti.setForeground(lafTree.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}
			if (laf == currentlaf) {
				ti.setChecked(true);
			}
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		// The page uses the plugin's preference store; the chosen look and feel itself is
		// persisted through the manager's save.
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	@Override
	public boolean performOk() {
		// The choice is applied before the superclass finishes OK handling.
		applySettings();
		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		String defaultLAFClassName = UIManager.getSystemLookAndFeelClassName();
		// Checks each item whose class equals the system look and feel class. If none matches,
		// nothing is checked and applySettings does nothing. If several match, the first in tree
		// order wins.
		for (TreeItem ti : lafTree.getItems()) {
			ti.setChecked(((LookAndFeelDescriptor)ti.getData()).getClassName().equals(defaultLAFClassName));
		}
		applySettings();
		super.performDefaults();
	}
	
	@Override
	public boolean isValid() {
		return super.isValid();
	}
	
	private void applySettings() {
		TreeItem[] t = lafTree.getItems();
		LookAndFeelDescriptor lafToApply = null;
		// The loop stops at the first checked item.
		for (int i = 0; i < t.length && lafToApply == null; i++) {
			if (t[i].getChecked()) {
				lafToApply = (LookAndFeelDescriptor)t[i].getData();
			}
		}
		// Nothing happens when no item is checked or the choice equals the last one applied.
		if (lafToApply != null && (lastValue == null || !lastValue.equals(lafToApply))) {
			LookAndFeelManager mgr = LookAndFeelManager.getInstance();
			LookAndFeelDescriptor oldLaf = mgr.getCurrentLookAndFeel();
			// The manager's current value is set before the switch and restored if the switch
			// fails, so it never keeps a choice that could not be applied.
			mgr.setCurrentLookAndFeel(lafToApply);
			// Standard look and feels use a null loader; library ones use the loader for their
			// archive.
			URLClassLoader cl = lafToApply.isStandardLookAndFeel() ? 
					null : mgr.getLoader(lafToApply.getLibraryName());
			if (!LookAndFeelManager.changeLookAndFeel(cl, lafToApply.getClassName())) {
				mgr.setCurrentLookAndFeel(oldLaf);
				return;
			}
			// Saving, notifying and recording lastValue happen only after a successful switch, so
			// a failed choice is tried again on the next apply.
			mgr.save();
			mgr.firePropertyChange(oldLaf, lafToApply);
			lastValue = lafToApply;
		}
	}
}
