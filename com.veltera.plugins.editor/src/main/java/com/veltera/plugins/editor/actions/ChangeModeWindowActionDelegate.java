/*
 * Offers the mode switch as a window toolbar action with a pulldown menu that lists the selected
 * project's modes as radio items. Every selection change rebuilds any live menus. The constructor
 * registers for setting-mode notifications, so adding or removing a mode on the selected project
 * also rebuilds them. dispose releases both menus and unregisters. Choosing an item makes that
 * mode current and saves the project options.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.SettingModeListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class ChangeModeWindowActionDelegate extends ChangeModeAction 
	implements IWorkbenchWindowActionDelegate, IWorkbenchWindowPulldownDelegate2, SettingModeListener {

	private Menu toolMenu;
	
	private Menu popupMenu;

  public ChangeModeWindowActionDelegate() {
    PluginUtilities.addSettingModeListener(this);
  }
  
	public void dispose() {
	  if (toolMenu != null && !toolMenu.isDisposed()) {
	    toolMenu.dispose();
	  }
	  if (popupMenu != null && !popupMenu.isDisposed()) {
	    popupMenu.dispose();
	  }
	  PluginUtilities.removeSettingModeListener(this);
	}

	public void init(IWorkbenchWindow window) {
	  setShell(window.getShell());
	}

	/**
	 * Each call replaces the previous toolbar menu and disposes the old one, so only one toolbar
	 * menu stays live.
	 */
	public Menu getMenu(Control parent) {
	  if (toolMenu != null && !toolMenu.isDisposed()) {
	    toolMenu.dispose();
	  }
	  toolMenu = new Menu(parent);
	  fillMenu(toolMenu);
	  return toolMenu;
	}

  private void fillMenu(Menu menu) {
    // Existing items are disposed first, so refilling a menu that is already shown does not
    // duplicate entries.
    MenuItem[] items = menu.getItems();
	  for (int i = 0; i < items.length; i++) {
      items[i].dispose();
    }
	  
	  final IProject project = getSelectedProject();
	  if (project != null) {
	    String[] modes = PluginUtilities.getSettingModes(project, false);
	    String currentMode = PluginUtilities.getCurrentSettingMode(project);
	    for (int i = 0; i < modes.length; i++) {
	      // The mode named "Default" is never listed, and the current mode is shown as the
	      // selected radio item.
	      if (!modes[i].equals("Default")) {
	        MenuItem item = new MenuItem(menu, SWT.RADIO);
	        // The value is copied to a final local so that each item's listener captures its own
	        // mode name.
	        final String modeName = modes[i];
	        item.setText(modeName);
	        item.setSelection(modeName.equals(currentMode));
	        item.addSelectionListener(new SelectionAdapter() {
	          @Override
	          public void widgetSelected(SelectionEvent e) {
	            PluginUtilities.setCurrentSettingMode(modeName, false, project);
	            PluginUtilities.saveProjectOptions(project);
	          }
	        });
	      }
	    }
	  }
  }

  public Menu getMenu(Menu parent) {
    if (popupMenu != null && !popupMenu.isDisposed()) {
      popupMenu.dispose();
    }
    popupMenu = new Menu(parent);
    fillMenu(popupMenu);
    return popupMenu;
  }

	@Override
  public void selectionChanged(IAction action, ISelection selection) {
    super.selectionChanged(action, selection);
    updateMenus();
  }

  private void updateMenus() {
    if (toolMenu != null && !toolMenu.isDisposed()) {
      fillMenu(toolMenu);
    }
    if (popupMenu != null && !popupMenu.isDisposed()) {
      fillMenu(popupMenu);
    }
  }

  public void settingModeAdded(String modeName, IResource resource) {
    // This is an identity comparison, so only notifications for the same project object as the
    // recorded one refresh the menus.
    if (resource == getSelectedProject()) {
      updateMenus();
    }
  }

  public void settingModeRemoved(String modeName, IResource resource) {
    if (resource == getSelectedProject()) {
      updateMenus();
    }
  }

}
