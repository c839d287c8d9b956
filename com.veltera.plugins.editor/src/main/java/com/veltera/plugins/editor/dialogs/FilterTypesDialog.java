/*
 * Shows a check-box tree of the file extensions that have editor mappings in the workbench, plus a
 * free-text field for other extensions, and reports the user's choices after OK. The constructor
 * only stores the previous selection. createDialogArea builds the widgets, adds one tree item per
 * distinct registered extension and re-checks the previously chosen ones. okPressed copies the
 * checked items and the text field into fields that getExtensions and getOtherExtensions return.
 * Only okPressed assigns those fields, so both getters return null until OK has been pressed.
 */
package com.veltera.plugins.editor.dialogs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog used to select file extension filters
 */
public class FilterTypesDialog extends Dialog
{
	private Tree tree;
	private Text otherTxt;
	private String[] extensions;
	private String otherExtensions;
	/**
	 * Maps each bare extension to its tree item, so registry mappings that share an extension
	 * yield one item and the previous selection can find its item.
	 */
	private Map extMap = new HashMap();
        private String[] lastExts;
        private String lastOtherExts;
    
	/**
	 * Construct a new instance
	 */
	public FilterTypesDialog(Shell shell, String[] lastExts, String others) 
	{
		super(shell);
                this.lastExts = lastExts;
                this.lastOtherExts = others;
	}

	protected void configureShell(Shell shell) 
	{
		super.configureShell(shell);
		shell.setText(IsresourceBundle.getString("select_types_lbl"));
	}

	protected Control createDialogArea(Composite parent) 
	{
		Composite composite = (Composite)super.createDialogArea(parent); 
		composite.setLayout(new GridLayout());
		
		Label label = new Label(composite,SWT.NONE);
		label.setText(IsresourceBundle.getString("filter_types_desc_lbl"));
	
		// SWT.CHECK gives every item a check box, and okPressed reads only those check states.
		this.tree = new Tree(composite, SWT.CHECK|SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 200; gd.heightHint = 250;
		this.tree.setLayoutData(gd);
		
		Composite buttons = new Composite(composite,SWT.NONE);
		
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		buttons.setLayout(grid);
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button selectall = new Button(buttons,SWT.PUSH);
		selectall.setText(IsresourceBundle.getString("select_all_lbl"));
		selectall.addSelectionListener(
			SelectionListener.widgetSelectedAdapter(
			(SelectionEvent e) ->
				{
					TreeItem[] items = this.tree.getItems();
					for(int i=0;i<items.length;i++)
					{
						items[i].setChecked(true);
					}
				}));
		
		Button deselectall = new Button(buttons,SWT.PUSH);
		deselectall.setText(IsresourceBundle.getString("deselect_all_lbl"));
		deselectall.addSelectionListener(
			SelectionListener.widgetSelectedAdapter(
			(SelectionEvent e) ->
				{
					TreeItem[] items = this.tree.getItems();
					for(int i=0;i<items.length;i++)
					{
						items[i].setChecked(false);
					}
				}));

		Composite others = new Composite(composite,SWT.NONE);
		others.setLayout(new GridLayout());
		others.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(others,SWT.NONE);
		label.setText(IsresourceBundle.getString("other_ext_lbl")+":");
		
		this.otherTxt = new Text(others,SWT.BORDER);
		this.otherTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.otherTxt.setToolTipText(IsresourceBundle.getString("other_ext_desc_lbl"));
		
		// retrieve all mappings registered in the workbench
		IEditorRegistry reg = PlatformUI.getWorkbench().getEditorRegistry();
		IFileEditorMapping[] mappings = reg.getFileEditorMappings();
		for(int j=0;j<mappings.length;j++)
		{
			String ext = mappings[j].getExtension();
			// When several mappings share an extension, only the first creates an item, so that
			// mapping supplies the image.
			if (!this.extMap.containsKey(ext))
			{
				TreeItem item = new TreeItem(tree,SWT.NONE);
				this.extMap.put(ext,item);
				// The two-character "*." prefix is stripped again in okPressed with substring(2),
				// so "*.xml" becomes "xml".
				item.setText("*."+ext);
				item.setImage(VelteraEditorPlugin.getDefault().getImageProvider().
				        getEditorReferenceImage(mappings[j].getImageDescriptor(),mappings[j].getExtension()));
			}
		}
                if (this.lastExts != null)
                {
                    for (int j = 0; j < this.lastExts.length; ++j)
                    {
                        // A previous extension with no registry mapping has no item and is skipped
                        // without notice.
                        TreeItem item = (TreeItem)this.extMap.get(this.lastExts[j]);
                        if (item != null)
                            item.setChecked(true);
                    }
                }
                // The free text is restored exactly as it was, with no parsing.
                if (this.lastOtherExts != null)
                    this.otherTxt.setText(this.lastOtherExts);
		return composite;
	}

	protected void okPressed() 
	{
		ArrayList<String> exts = new ArrayList<>();
		TreeItem[] items = this.tree.getItems();
		// Items come back in tree order, which follows the registry, not the order of lastExts.
		for(int i=0;i<items.length;i++)
		{
		    if (items[i].getChecked())
		        exts.add(items[i].getText().substring(2));
		}

		// If nothing is checked, the result is an empty array rather than null.
		this.extensions = new String[exts.size()];
		exts.toArray(this.extensions);
		// The other-extensions text is kept exactly as typed; it is not split or checked here.
		this.otherExtensions = this.otherTxt.getText();
		// The fields are filled before super.okPressed closes the dialog, so callers can read them
		// after open returns.
		super.okPressed();
	}
	
	/**
	 * Obtain the names of the selected extensions
	 */
	public String[] getExtensions() 
	{
		// Null if the dialog was cancelled or closed without OK.
		return this.extensions;
	}

	/**
	 * Obtain the names of the other extensions
	 */
	public String getOtherExtensions() 
	{
		return this.otherExtensions;
	}

}
