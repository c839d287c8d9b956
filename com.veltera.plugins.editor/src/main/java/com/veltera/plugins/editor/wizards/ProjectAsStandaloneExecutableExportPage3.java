/*
 * Shows the selected project's classpath entries as a flat list of checkable tree items on the
 * export wizard page, one item per entry, and turns the checked ones into File objects for the
 * export. The project comes from the wizard's first page. The checked entries are saved to the
 * plugin preferences as a ';'-joined string and re-checked from it the next time the page is
 * built. setPaths keeps pathsToExport in step with the checkboxes after each toggle, select-all or
 * deselect-all.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ProjectAsStandaloneExecutableExportPage3 extends WizardPage {

	/* Controlli */
	private Tree cpTree;
	
	/**
	 * Stays null until setPaths first runs: either a saved selection is restored or the user
	 * changes a checkbox.
	 */
	private File[] pathsToExport;
	
	//Progetto Selezionato
	private IProject selProject;

	public ProjectAsStandaloneExecutableExportPage3(String pageName) {
		super(pageName, "Export Project As Standalone Executable", null);
	}

	void setLastExportPaths(String paths) {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		// The value holds the checked item texts joined with ';', such as "a.jar;lib".
		store.setValue("veltera.export.paths", paths);
	}
	
	String getLastExportPaths() {
		IPreferenceStore store = VelteraEditorPlugin.getDefault().getPreferenceStore();
		return store.getString("veltera.export.paths");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		/* Composite dell'intera pagina */
		Composite page = new Composite(parent, SWT.NONE);
		setControl(page);
		
		page.setLayout(new GridLayout());
		
		Group cpGrp = new Group(page, SWT.NONE);
		cpGrp.setText("Export external JARs and Class Folders");
		cpGrp.setLayout(new GridLayout());
		cpGrp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		/* Path */
		cpTree = new Tree(cpGrp, SWT.CHECK | SWT.BORDER);
		cpTree.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite btnsGrp = new Composite(cpGrp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		btnsGrp.setLayout(layout);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.LEFT;
		btnsGrp.setLayoutData(gridData);
		
		/* Seleziona tutto */
		Button selectAll = new Button(btnsGrp, SWT.PUSH);
		selectAll.setText(IsresourceBundle.getString("select_all_lbl"));
		// All items are created directly under the tree, so getItems reaches every entry.
		selectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
					TreeItem[] items = cpTree.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].setChecked(true);
					}
					
					setPaths(true);
		}));

		/* Deseleziona tutto */
		Button deselectAll = new Button(btnsGrp, SWT.PUSH);
		deselectAll.setText(IsresourceBundle.getString("deselect_all_lbl"));
		deselectAll.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
					TreeItem[] items = cpTree.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].setChecked(false);
					}
					
					setPaths(true);
		}));
		
		// e.detail is SWT.CHECK only when a checkbox toggles, so plain row selection does not
		// rebuild the list.
		cpTree.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
		    if(e.detail == SWT.CHECK) {
		    	setPaths(true);
		    }
		}));
		
		// The first wizard page must be an VelteraProjectSelectionWizardPage.
		setSelectedProject(((VelteraProjectSelectionWizardPage)getWizard().getPages()[0]).getParentProject());

		String path = getLastExportPaths();
		if (path.length() > 0) {
			StringTokenizer st = new StringTokenizer(path, ";");
			while (st.hasMoreTokens()) {
				String item = st.nextToken();
				for (int i = 0; i < cpTree.getItemCount(); i++) {
					// Saved entries are matched by exact item text. A token with no matching entry
					// in the current classpath is skipped.
					if (cpTree.getItem(i).getText().equals(item)) {
						cpTree.getItem(i).setChecked(true);
						break;
					}
				}
			}
			// Passing false rebuilds the File list without rewriting the preference it was just
			// read from.
			setPaths(false);
		}
	}

	void setSelectedProject(IProject project) {
		selProject = project;
		if (selProject != null) {
			loadTree();
		} else {
			cpTree.removeAll();
		}
	}

	/**
	 * Popola l'albero con i path del classpath del progetto
	 */
	private void loadTree() {
		cpTree.removeAll();
		// A null classpath leaves the tree empty after the reset above.
		String classPaths = PluginUtilities.getProjectClasspath(selProject);

		if (classPaths != null) {
			// Entries are split on the platform path separator, which is ';' on Windows and ':'
			// elsewhere.
			StringTokenizer st = new StringTokenizer(classPaths, File.pathSeparator);
			while (st.hasMoreTokens()) {
				String pathStr = st.nextToken();
				TreeItem item = new TreeItem(cpTree, SWT.NONE);
				item.setText(pathStr);
				if (isJar(pathStr)) {
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jar.gif"));
				} else {
					item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().getImage("/folder.gif"));
				}
			}
		}
	}
	
	/**
	 * @param path
	 * @return true se il path rappresenta un file JAR o ZIP
	 */
	private boolean isJar(String path) {
	    // The check is case-sensitive, so "LIB.JAR" gets the folder icon.
	    return path.endsWith(".jar") || path.endsWith(".zip");
	}
	
	/**
	 * Aggiorna la lista dei path da esportare considerando i path selezionati
	 * dall'utente
	 * 
	 * @param store set if paths should be saved
	 */
	private void setPaths(boolean store) {
		// The buffer is allocated only when saving, and it is touched only under the same flag.
		TreeItem[] items = cpTree.getItems();
		ArrayList<File> list = new ArrayList<>();
		StringBuilder buffer = null;
		if (store) {
			buffer = new StringBuilder();
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				list.add(new File(items[i].getText()));
				if (store) {
					if (buffer.length() > 0) {
						buffer.append(";");
					}
					buffer.append(items[i].getText());
				}
			}
		}
		// Items are kept in tree order, so the exported list follows the classpath order.
		pathsToExport = list.toArray(new File[list.size()]);
		if (store) {
			setLastExportPaths(buffer.toString());
		}
	}

	/**
	 * The array reflects the checkboxes as of the last setPaths call.
	 */
	public File[] getPathsToExport() {
		return pathsToExport;
	}
	
}
