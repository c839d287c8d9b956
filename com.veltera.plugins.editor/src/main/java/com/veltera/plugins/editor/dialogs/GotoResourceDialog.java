/*
 * Opens the workbench's filtered resource picker with single selection only, limited to the given
 * container and element kinds. It takes its title from the resource bundle key "goto_title" and
 * attaches the standard goto-resource help context to the shell.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.core.resources.IContainer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

public class GotoResourceDialog extends FilteredResourcesSelectionDialog {
	public GotoResourceDialog(Shell shell, IContainer container, int elementKinds) { 
		super(shell,false,container,elementKinds);
		setTitle(IsresourceBundle.getString("goto_title"));
        PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, "org.eclipse.ui.goto_resource_dialog_context");
	}
}
