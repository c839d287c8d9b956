/*
 * Builds the starting layout of the plugin's perspective: show-view, new-wizard and perspective
 * shortcuts, folders of views around the editor area, and action sets. Each folder is placed
 * relative to the editor area or to a folder created earlier, so the order of creation matters.
 * Two optional bundles are looked up, and the views and wizards tied to them are added only when
 * the bundle is present.
 */
package com.veltera.plugins.editor;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;
import org.osgi.framework.Bundle;

public class VelteraPerspective implements IPerspectiveFactory {
    
    public static final String ID = "VelteraPerspective";

    /**
     * Creates the initial layout for a page.
     */
    public void createInitialLayout(IPageLayout layout) {
        // Identifier of the editor area, which is the reference part for the left, right and
        // bottom folders.
        String editorArea = layout.getEditorArea();

        // Shortcuts only add entries to the show-view and new-wizard menus; they open nothing by
        // themselves.
        layout.addShowViewShortcut( IPageLayout.ID_PROBLEM_VIEW );
        layout.addShowViewShortcut( IPageLayout.ID_OUTLINE );
        layout.addShowViewShortcut( IConsoleConstants.ID_CONSOLE_VIEW );
        layout.addShowViewShortcut( IDebugUIConstants.ID_DEBUG_VIEW );
        layout.addShowViewShortcut( IDebugUIConstants.ID_BREAKPOINT_VIEW );
        layout.addShowViewShortcut( IDebugUIConstants.ID_VARIABLE_VIEW );
        layout.addShowViewShortcut( "org.eclipse.pde.runtime.LogView" );
        layout.addNewWizardShortcut("VelteraNewWizard");
        layout.addNewWizardShortcut("VelteraNewProgramWizard");
        layout.addNewWizardShortcut("VelteraNewClassWizard");
        layout.addNewWizardShortcut("VelteraNewCopyfileWizard");
        layout.addNewWizardShortcut("VelteraNewLinkedFilesWizard");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
        layout.addNewWizardShortcut("org.eclipse.ui.editors.wizards.UntitledTextFileWizard");
        
        // left and right sit beside the editor area. They must exist before leftBottom and
        // bottomRight, which name them as their reference.
        IFolderLayout left= layout.createFolder("left", IPageLayout.LEFT, 0.20f, editorArea);	 //$NON-NLS-1$
		IFolderLayout right= layout.createFolder("right", IPageLayout.RIGHT, (float) 0.75, editorArea);  //$NON-NLS-1$
        
		// Platform.getBundle returns null when the bundle is not installed, and that null switches
		// off the screen-related views and wizards below.
		Bundle iscpBundle = Platform.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter");
		Bundle sdBundle = Platform.getBundle("com.veryant.wow.screendesigner");
		// With the screen painter bundle, the file view sits between the structural and data
		// views; without it, the left folder holds only the file view.
		if (iscpBundle != null) {
            left.addView("com.veltera.plugins.screenpainter.views.VelteraStructuralView");//$NON-NLS-1$
		    left.addView("com.veltera.plugins.editor.views.VelteraFileView");//$NON-NLS-1$
		    left.addView("com.veltera.plugins.screenpainter.views.VelteraDataView");//$NON-NLS-1$
        } else {
		    left.addView("com.veltera.plugins.editor.views.VelteraFileView");//$NON-NLS-1$
		}
        IFolderLayout leftBottom = layout.createFolder("leftBottom", IPageLayout.BOTTOM, 0.75f, "left");//$NON-NLS-1$
		// The remote servers view is opened here, below the left folder, and is also registered as
		// a placeholder in bottom.
		leftBottom.addView("com.veltera.editor.views.RemoteServers"); //$NON-NLS-1$

        right.addView( IPageLayout.ID_OUTLINE );
        
        IFolderLayout bottom= layout.createFolder(
			"bottom", IPageLayout.BOTTOM, 0.75f, editorArea);	 //$NON-NLS-1$
        bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
        bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        bottom.addView( "org.eclipse.search.ui.views.SearchView" );
        bottom.addView( IPageLayout.ID_BOOKMARKS );
        bottom.addView( IPageLayout.ID_TASK_LIST );
        bottom.addView( "org.eclipse.team.ui.GenericHistoryView" );
        bottom.addView( "org.eclipse.pde.runtime.LogView" );
        // Placeholders reserve a spot in bottom: these views are not opened with the perspective,
        // but they appear in that folder when shown.
        bottom.addPlaceholder("com.veltera.editor.views.Coverage");//$NON-NLS-1$
        bottom.addPlaceholder("com.veltera.editor.views.UnitTest");//$NON-NLS-1$
        bottom.addPlaceholder("com.veltera.editor.views.Profiler"); //$NON-NLS-1$
        bottom.addPlaceholder("com.veltera.editor.views.RemoteServers"); //$NON-NLS-1$
		// Adds the standard debug perspective to the perspective switcher.
		layout.addPerspectiveShortcut("org.eclipse.debug.ui.DebugPerspective");
		
		if (iscpBundle != null) {
            bottom.addPlaceholder("com.veltera.screenpainter.views.ConsistencyCheck"); //$NON-NLS-1$
		    layout.addNewWizardShortcut("iscobolscreenpainter.ScreenProgramWizard");
		    layout.addNewWizardShortcut("iscobolscreenpainter.ScreenSectionWizard");
		    layout.addNewWizardShortcut("iscobolscreenpainter.DataLayoutWizard");
		    layout.addNewWizardShortcut("iscobolscreenpainter.DataSetWizard");
		    layout.addNewWizardShortcut("iscobolscreenpainter.ReportWizard");
        }
        layout.addNewWizardShortcut("VelteraServiceInterfaceWizard");

        layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
        // The variable right is reused for a new folder split off below the first right folder,
        // which keeps the outline. The property sheet goes into the new folder.
        right = layout.createFolder("bottomRight", IPageLayout.BOTTOM, 0.4f, "right");
        right.addView("org.eclipse.ui.views.PropertySheet");//$NON-NLS-1$
        
        if (sdBundle != null) {
            layout.addNewWizardShortcut("com.veryant.wow.screendesigner.ScreenProgramWizard");
            layout.addNewWizardShortcut("com.veryant.wow.screendesigner.newFormWizard");
        }
        
        // If adding the first action set throws, the second one is skipped, but the debug action
        // sets below are still added.
        try {
    		layout.addActionSet("org.eclipse.ui.edit.text.actionSet.presentation");
    		layout.addActionSet("com.veltera.plugins.editor.CoverageActionSet");
        } catch (Exception e) {
        }
		layout.addActionSet("org.eclipse.debug.ui.breakpointActionSet");
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
    }
}
