/*
 * Provides a new-file wizard page whose name field follows a second text field in the advanced
 * section. When the advanced section is shown, the page finds that field by walking the widget
 * tree and copies the base name of the path typed there into the file name. The listener is taken
 * off before each toggle and put back only while the section is open. createNewFile then writes a
 * two-directive template into each new file that is not linked.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class VelteraNewCopyfilePage extends WizardNewFileCreationPage {

	private final String eol = PluginUtilities.getLineDelimiter();
	private Text linkedFileTxt;
	private boolean advancedControlVisible;
	private ModifyListener modifyListener;

	public VelteraNewCopyfilePage(IStructuredSelection selection) {
		super(IsresourceBundle.getString("new_copy_title"), selection);
        setDescription(IsresourceBundle.getString("new_copy_desc"));
        // Only the last path segment is kept, so typing "/src/copy/acct.cpy" sets the file name to
        // "acct.cpy".
        modifyListener = event -> setFileName(new File(linkedFileTxt.getText()).getName());
	}

    protected void handleAdvancedButtonSelect() {
        super.handleAdvancedButtonSelect();
        // Flipped after the superclass toggles the section, so the flag says whether the advanced
        // controls are now showing.
        advancedControlVisible = !advancedControlVisible;
        // Detaching first stops a field that is no longer shown from still rewriting the file
        // name.
        if (linkedFileTxt != null && !linkedFileTxt.isDisposed())
        	linkedFileTxt.removeModifyListener(modifyListener);
        if (advancedControlVisible)
        	findLinkedFileTxt((Composite)getControl(), 0);
        else
        	linkedFileTxt = null;
        if (linkedFileTxt != null && !linkedFileTxt.isDisposed())
        	linkedFileTxt.addModifyListener(modifyListener);
    }

	/**
	 * Walks the widgets depth-first, counting Text widgets in the running total, and stores the
	 * third one found (index 2); returns 3 once found, so callers can stop searching.
	 */
	private int findLinkedFileTxt(Composite container, int control) {
		Control[] children = container.getChildren();
		for (int i=0; i<children.length; i++)
		{
			if (children[i] instanceof Text)
			{
				if (control >= 2)
				{
					linkedFileTxt = (Text)children[i];
					control++;
	        		return control;
				}
				control++;
			}
			else if (children[i] instanceof Composite)
			{
				control = findLinkedFileTxt((Composite)children[i], control);
				if (control == 3)
	        		return control;
			}
		}
		return control;
	}

	public IFile createNewFile() {
        IFile newFile = super.createNewFile();
        if (newFile != null && ! newFile.isLinked()) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("       >>SOURCE FORMAT FREE");
        	// Three delimiters leave two blank lines between the opening and closing directives.
        	sb.append(eol + eol + eol);
        	sb.append("       >>SOURCE FORMAT PREVIOUS");
			PluginUtilities.modifyFile(newFile, sb.toString(), true);
        }
        return newFile;
    }
}
