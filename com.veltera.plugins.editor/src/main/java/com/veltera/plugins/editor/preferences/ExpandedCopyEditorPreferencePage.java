/*
 * Edits a ';'-separated list of "r,g,b" color triples in a two-column table, where column 0 shows
 * the level and column 1 shows the color as its cell background. createContents builds the table
 * and the Add and Remove buttons, then loadColors parses the stored string into rows. A click on a
 * row lays a ColorEditor canvas over that row's color cell through the TableEditor, and clicking
 * the canvas opens a ColorDialog. The column-1 backgrounds are the only color state: checkRGB
 * tests new colors against them, and performOk writes them back in the same format.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.ColorProvider;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.StringTokenizer;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Edits the "veltera.copysource.colors" preference, stored as "r,g,b" triples joined by ';'. A
 * row's level is always its 1-based position, and colors are kept unique.
 */
public class ExpandedCopyEditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Each row's column-1 background is its color; checkRGB and performOk both read colors from
	 * there.
	 */
	private Table copyColorsTable;
	private Button addBtn;
	private Button removeBtn;
	/**
	 * Places one ColorEditor at a time over column 1 of the clicked row; grabHorizontal makes it
	 * fill the cell's width.
	 */
	private TableEditor copyColorsTableEditor;
	
	private void showErrorBox(String msg) {
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		messageBox.setText(getTitle());
		messageBox.setMessage(msg);
		messageBox.open();
	}
	
	/**
	 * Returns false as soon as a row other than exceptItem has a column-1 color with the same RGB
	 * value. Add passes null so every row is compared, while the ColorEditor passes its own row so
	 * that row may keep its current color.
	 */
	private boolean checkRGB(RGB rgb, TableItem exceptItem) {
		boolean ok = true;
		TableItem []items = copyColorsTable.getItems();
		for (int i = 0; i < items.length && ok; i++) {
			if (items[i] != exceptItem) {
				Color color = items[i].getBackground(1);
				if (color.getRGB().equals(rgb)) {
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(new GridLayout());
		PluginUtilities.addPreferenceLink(pageComposite, (IWorkbenchPreferenceContainer) getContainer(), IsresourceBundle.getString("veltera_editor_lnk"), "VelteraEditorPreferencesPage");
		GridLayout layout;
		Group g = new Group(pageComposite, SWT.NONE);
		g.setText("Copy Source Background Color Patterns");
		layout = new GridLayout();
		layout.numColumns = 2;
		g.setLayout(layout);
		copyColorsTable = new Table(g, SWT.FULL_SELECTION | SWT.BORDER);
		copyColorsTable.setLinesVisible(true);
		copyColorsTable.setHeaderVisible(true);
		copyColorsTableEditor = new TableEditor(copyColorsTable);
		copyColorsTableEditor.grabHorizontal = true;
		
		TableCursor cursor = new TableCursor(copyColorsTable, SWT.NONE);
		cursor.setBackground(copyColorsTable.getBackground());
		cursor.setForeground(copyColorsTable.getForeground());
		cursor.setVisible(false);
		createColumn("Level", 50);
		createColumn("Background Color", 200);
		
		GridData gd = new GridData();
		gd.heightHint = 150;
		// The grid has two columns, so the table fills column 0 across two rows while Add and
		// Remove stack in column 1.
		gd.verticalSpan = 2;
		copyColorsTable.setLayoutData(gd);
		addBtn = new Button(g, SWT.PUSH);
		addBtn.setText("Add");
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		gd.widthHint = 70;
		addBtn.setLayoutData(gd);
		
		removeBtn = new Button(g, SWT.PUSH);
		removeBtn.setText("Remove");
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		gd.widthHint = 70;
		removeBtn.setLayoutData(gd);
		
		// Runs after both columns exist, because loadColors sets text and background by column
		// index 0 and 1.
		loadColors(VelteraEditorPlugin.getStringFromStore("veltera.copysource.colors"));
		
		// A click in either column of a row opens the editor on that row's color cell; a click
		// below the last row gets null back and is ignored.
		copyColorsTable.addListener(SWT.MouseDown, event -> {
			int []rowAndCol = getItemForLocation(event.x, event.y);
			if (rowAndCol != null) {
				handleCopyColorsTableSelectionEvent(copyColorsTable.getItem(rowAndCol[0]));
			}
		});
		addBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			ColorDialog cd = new ColorDialog(getShell());
			cd.open();
			RGB rgb = cd.getRGB();
			// Only a non-null color from the dialog is used.
			if (rgb != null) {
				if (checkRGB(rgb, null)) {
					// The count is read before the row is created, so with 3 rows the new row
					// becomes level 4.
					int itemCount = copyColorsTable.getItemCount();
					TableItem item = new TableItem (copyColorsTable, SWT.NONE);
					item.setText(0, Integer.toString(itemCount + 1));
					item.setText(1, "Text");
					item.setBackground(1, VelteraEditorPlugin.getDefault().getColorProvider().getColor(rgb));
				} else {
					showErrorBox("Duplicate color!");
				}
			}
		}));
		removeBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
			// The last remaining row cannot be removed, so Remove never empties the list.
			if (copyColorsTable.getItemCount() > 1) {
				int itemIdx = copyColorsTable.getSelectionIndex();
				if (itemIdx >= 0) {
					TableItem item = copyColorsTable.getItem(itemIdx);
					// Disposing the row shifts the rows after it up one index; the loop then
					// relabels column 0 from that index on. Removing level 2 of 4 turns old levels
					// 3 and 4 into "2" and "3".
					item.dispose();
					// renumber the levels following the removed one
					for (int i = itemIdx; i < copyColorsTable.getItemCount(); i++) {
						TableItem next = copyColorsTable.getItem(i);
						next.setText(Integer.toString(i + 1));
					}
				}
			} else {
				showErrorBox("There must be at least one color pattern!");
			}
		}));
		return pageComposite;
	}
	
	/**
	 * Clears the table, then adds one row per ';' token with level i+1. Each token needs three
	 * comma-separated integers, or nextToken or parseInt throws. An empty string yields no rows,
	 * and duplicate colors are not checked here.
	 */
	private void loadColors(String colorPatterns) {
		copyColorsTable.removeAll();
		StringTokenizer rgbsTokens = new StringTokenizer(colorPatterns, ";");
		ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
		for (int i = 0, cnt = rgbsTokens.countTokens(); i < cnt; i++) {
			StringTokenizer rgbTokens = new StringTokenizer(rgbsTokens.nextToken(), ",");
			int r = Integer.parseInt(rgbTokens.nextToken());
			int g = Integer.parseInt(rgbTokens.nextToken());
			int b = Integer.parseInt(rgbTokens.nextToken());
			RGB rgb = new RGB(r, g, b);
			TableItem item = new TableItem (copyColorsTable, SWT.NONE);
			item.setText(0, Integer.toString(i + 1));
			item.setText(1, "Text");
			item.setBackground(1, cp.getColor(rgb));
		}
	}
	
	/**
	 * Columns can be neither resized nor moved, so indexes 0 and 1 keep pointing at level and
	 * color.
	 */
	private void  createColumn(String text, int width) {
		TableColumn column = new TableColumn(copyColorsTable, SWT.NONE);
	    column.setWidth(width);
	    column.setText(text);
	    column.setResizable(false);
	    column.setMoveable(false);
	}
	
    /**
     * Returns {row, column} of the first cell whose bounds contain the point, or null if no cell
     * does.
     */
    private int[] getItemForLocation(int x, int y) {
        TableItem[] items = copyColorsTable.getItems();

        for (int i = 0; i < items.length; i++) {
            // loop cols in row
            for (int j = 0; j < copyColorsTable.getColumnCount(); j++) {
                Rectangle bounds = items[i].getBounds(j);
                if (bounds.contains(x, y)) {
                    return new int[] { i, j };
                }
            }
        }

        return null;
    }
    
    /**
     * Each click builds a new ColorEditor. It is disposed on focus loss or on Escape or Return,
     * and setting doit to false stops those keys from traversing further.
     */
    private void handleCopyColorsTableSelectionEvent(final TableItem selItem) {
		final ColorEditor colorEditor = new ColorEditor(copyColorsTable, selItem);			
		
		Listener listener = new Listener () {
			public void handleEvent(Event e) {
				switch (e.type) {
					case SWT.FocusOut:
						colorEditor.dispose();
						break;
					case SWT.Traverse:
						switch (e.detail) {
							case SWT.TRAVERSE_ESCAPE:
							case SWT.TRAVERSE_RETURN:
								colorEditor.dispose();
								e.doit = false;
								break;
						}
						break;
				}
			}
		};
		colorEditor.addListener(SWT.FocusOut, listener);
		colorEditor.addListener(SWT.Traverse, listener);
		copyColorsTableEditor.setEditor(colorEditor, selItem, 1);
		// Copying the cell's color gives the canvas its fill and the dialog its preset color.
		colorEditor.setBackground(selItem.getBackground(1));
		// Taking focus here is what lets a later FocusOut remove the editor.
		colorEditor.setFocus();
    }
	
	/**
	 * Paints a gray frame around its background color; a click opens a ColorDialog preset to that
	 * color and applies the chosen one to column 1 of selItem unless checkRGB finds it on another
	 * row.
	 */
	private class ColorEditor extends Canvas implements Listener {
		TableItem selItem;
		public ColorEditor(Composite parent, TableItem selItem) {
			super(parent, SWT.NONE);
			this.selItem = selItem;
			addListener(SWT.Paint, this);
			addListener(SWT.MouseDown, this);
			setToolTipText("Click to modify");
		}
		public void dispose() {
			removeListener(SWT.Paint, this);
			removeListener(SWT.MouseDown, this);
			super.dispose();
		}
		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.Paint: {
					event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_GRAY));
					Rectangle r = getClientArea();
					// Three nested rectangles, inset 0, 1 and 2 pixels, make the frame, and the
					// fill starts at inset 3.
					for (int i = 0; i < 3; i++) {
						event.gc.drawRectangle(r.x+i, r.y+i, r.width-i, r.height-i);
					}
					event.gc.setBackground(getBackground());
					event.gc.fillRectangle(r.x+3, r.y+3, r.width-3, r.height-3);
					break;
				}
				case SWT.MouseDown: {
					ColorDialog cd = new ColorDialog(getShell());
					cd.setRGB(getBackground().getRGB());
					cd.open();
					RGB rgb = cd.getRGB();
					if (rgb != null) {
						if (checkRGB(rgb, selItem)) {
							selItem.setBackground(1, VelteraEditorPlugin.getDefault().getColorProvider().getColor(rgb));
						} else {
							showErrorBox("Duplicate color!");
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * performOk and performDefaults use this store, while createContents loads through
	 * VelteraEditorPlugin.getStringFromStore.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(VelteraEditorPlugin.getDefault().getPreferenceStore());
	}

	/**
	 * Joins each row's RGB in table order as "r,g,b", with ';' only between entries: rows
	 * (255,0,0) and (0,128,0) give "255,0,0;0,128,0".
	 */
	public boolean performOk() {
		StringBuilder sb = new StringBuilder();
		TableItem []items = copyColorsTable.getItems();
		for (int i = 0; i < items.length; i++) {
			Color color = items[i].getBackground(1);
			RGB rgb = color.getRGB();
			sb.append(rgb.red);
			sb.append(',');
			sb.append(rgb.green);
			sb.append(',');
			sb.append(rgb.blue);
			if (i < items.length - 1) {
				sb.append(';');
			}
		}
		getPreferenceStore().setValue("veltera.copysource.colors", sb.toString());
		return super.performOk();
	}
	
	protected void performDefaults() {
		// Only the table is reset here; the store changes only when performOk runs.
		loadColors(getPreferenceStore().getDefaultString("veltera.copysource.colors"));
	}

}
