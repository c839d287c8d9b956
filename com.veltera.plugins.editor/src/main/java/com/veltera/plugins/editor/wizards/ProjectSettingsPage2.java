/*
 * Serves as both a project property page and a wizard page for compile and runtime options.
 * createContents builds a checkbox and a ProjectSettingsPanel, and the page's validity,
 * completeness and next-page flipping all come from that panel. The checkbox is loaded from and
 * saved to the project's persistent property "veltera.checkfileopt", while the other options are
 * stored through the panel's performOk. Wizard navigation is plain stored state: the wizard and
 * the previous and next pages are whatever callers set. createContents must run before performOk
 * is called with a project, because performOk reads the checkbox and the panel that createContents
 * creates.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.views.IVelteraNavigator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectSettingsPage2 extends PropertyPage implements IWizardPage {
   private ProjectSettingsPanel panel;
   private Button compileOptBtn;
   private IWizard wizard;
   private IWizardPage prevPage;
   private IWizardPage nextPage;

   @Override
   public boolean canFlipToNextPage() {
      return validate();
   }

   /**
    * Until createContents has built the panel, the page is never valid. After that, the panel's
    * own check decides, and that check also sets or clears the page's error message.
    */
   private boolean validate() {
      if (panel == null || !panel.isValid()) {
         return false;
      }
      return true;
   }

   @Override
   public String getName() {
      return "";
   }

   @Override
   public IWizard getWizard() {
      return wizard;
   }

   @Override
   protected void performDefaults() {
      super.performDefaults();
      if (compileOptBtn != null) {
         // Restoring defaults checks the box, which matches the case in createContents where no
         // project can be found.
         compileOptBtn.setSelection(true);
      }
      if (panel != null) {
         panel.performDefaults();
      }
   }

   @Override
   public void setWizard(IWizard newWizard) {
      wizard = newWizard;
   }

   public void setNextPage(IWizardPage page) {
      nextPage = page;
   }

   @Override
   public IWizardPage getNextPage() {
      return nextPage;
   }

   @Override
   public void setPreviousPage(IWizardPage page) {
      prevPage = page;
   }

   @Override
   public IWizardPage getPreviousPage() {
      return prevPage;
   }

   @Override
   public boolean isPageComplete() {
      return validate();
   }

   private IProject castOrAdaptProject() {
      IProject project = null;
      try {
         // getElement is the element the property page was opened on. A ClassCastException from
         // castOrAdapt means that element is not a project, so this method returns null.
         project = PluginUtilities.castOrAdapt(getElement(), IProject.class);
      } catch (ClassCastException e) {
         // the element is not a project: return null
      }
      return project;
   }

   @Override
   public Control createContents(Composite parent) {
      setTitle("Compile/Runtime options");
      Composite panelCo = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      panelCo.setLayout(layout);
      compileOptBtn = new Button(panelCo, SWT.CHECK);
      compileOptBtn.setText(IsresourceBundle.getString("use_spec_opt_lbl"));
      IProject prj = castOrAdaptProject();
      if (prj != null) {
         // Only the exact string "___veltera.option.true" checks the box; a missing or different
         // value leaves it unchecked.
         String chkfilescs = PluginUtilities.getPersistentProperty(prj, "Default", "veltera.checkfileopt");
         compileOptBtn.setSelection(chkfilescs != null && chkfilescs.equals("___veltera.option.true"));
      } else {
         // With no project to read from, the box starts checked, which is the same value
         // performDefaults restores.
         compileOptBtn.setSelection(true);
      }

      // The panel receives this page so it can report validation errors through setErrorMessage;
      // prj may be null here.
      panel = new ProjectSettingsPanel(panelCo, prj, this);
      GridData gd = new GridData(GridData.FILL_BOTH);
      panel.setLayoutData(gd);
      return panelCo;
   }

   @Override
   public boolean isValid() {
      return validate();
   }

   @Override
   public boolean performOk() {
      // The property-page OK path never asks for the library update and always saves the project
      // options, through the three-argument overload.
      return performOk(castOrAdaptProject(), false);
   }

   /**
    * Store the compile options.
    * 
    * @param prj the IProject
    * @param updateJdbcLib passed on to the settings panel when storing the options
    */
   public boolean performOk(IProject prj, boolean updateJdbcLib) {
      return performOk(prj, updateJdbcLib, true);
   }

   /**
    * Store the compile options.
    * 
    * @param prj the IProject
    * @param updateJdbcLib passed on to the settings panel when storing the options
    * @param savePrefs <code>true</code> to save the compile options.
    */
   public boolean performOk(IProject prj, boolean updateJdbcLib, boolean savePrefs) {
      // With a null project nothing is stored, yet the method still returns true.
      if (prj != null) {
         PluginUtilities.setPersistentProperty(prj, "Default",
                  "veltera.checkfileopt", compileOptBtn.getSelection() ? "___veltera.option.true" : "___veltera.option.false");
         panel.performOk(prj, updateJdbcLib);
         if (savePrefs) {
            PluginUtilities.saveProjectOptions(prj);
         }
         // After storing, the file navigator, when one is found, is refreshed for this project.
         IVelteraNavigator nav = PluginUtilities.findFileNavigator();
         if (nav != null) {
            nav.refresh(prj);
         }
      }
      return true;
   }
}
