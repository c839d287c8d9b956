/*
 * Wraps StyledText so indent and left margin stay at zero, repaints can be switched off, and the
 * attached editor supplies tab width, reacts to font changes and joins the clipboard actions
 * through an ITextDataTransfer adapter. The public margin, indent and line-background listener
 * methods do nothing, so addMyLineBackgroundListener is the only way to register a background
 * listener. While the package-set editor field is null, the tab, font and clipboard hooks fall
 * back to plain StyledText behaviour.
 */
package com.veltera.plugins.editor;

import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;

public class VelteraStyledText extends StyledText {
    VelteraEditor editor;

    private boolean redraw=true;
    private Clipboard clipboard;

    public VelteraStyledText(Composite parent, int style) {
        super(parent,style);
        // These calls go to super because the overrides below ignore their argument; they are what
        // fixes indent and margin at zero.
        super.setIndent(0);
        super.setLeftMargin(0);
        clipboard = new Clipboard(getDisplay());
        // The clipboard is released with the widget, also when its parent disposes it.
        addDisposeListener(e -> clipboard.dispose());
    }
    void setMyRedraw(boolean redraw) {
        this.redraw=redraw;
    }

    public void setLeftMargin(int leftMargin) {
    }
    public int getLeftMargin() {
        return 0;
    }
    public void setIndent(int indent) {
    }
    /**
     * Only this no-argument form is held back while setMyRedraw(false) is in effect; the area
     * overload still repaints.
     */
    public void redraw() {
        if (redraw) {
            super.redraw();
        }
    }
    public int getIndent() {
        return 0;
    }
    /**
     * Line backgrounds added from outside are ignored; only the one passed to
     * addMyLineBackgroundListener is registered.
     */
    public void addLineBackgroundListener(LineBackgroundListener listener) {
     }
    public void removeLineBackgroundListener(LineBackgroundListener listener) {
     }
    public int getTabs() {
        return (editor!=null) ? editor.getTabWidth() :super.getTabs();
    }
    void addMyLineBackgroundListener(LineBackgroundListener listener) {
        super.addLineBackgroundListener(listener);
    }    
    public void setFont(Font font) {
        super.setFont(font);
        if (editor!=null) {
            editor.refreshEditor();
        }
    }  
    public void copy() {
        super.copy();
        ITextDataTransfer tdt;
        // The widget writes the selection to the clipboard first, so an adapter copy runs after
        // that standard write.
        if (editor!=null && (tdt=(ITextDataTransfer)editor.getAdapter(ITextDataTransfer.class))!=null) {
            tdt.copy(editor);
        }
    }
    public void copy(int clipboardType) {
        super.copy(clipboardType);
        ITextDataTransfer tdt;
        // Copies to DND.SELECTION_CLIPBOARD do not reach the adapter; only DND.CLIPBOARD does.
        if (clipboardType==DND.CLIPBOARD && 
            editor!=null && (tdt=(ITextDataTransfer)editor.getAdapter(ITextDataTransfer.class))!=null) {
            tdt.copy(editor);
        }
    }
    public void paste() {
        ITextDataTransfer tdt;
        // A non-null adapter result replaces the clipboard contents before super.paste reads them,
        // so that text is what gets inserted.
        if (editor!=null && (tdt=(ITextDataTransfer)editor.getAdapter(ITextDataTransfer.class))!=null) {
            String text = tdt.paste(editor);
            if(text != null) {
                TextTransfer textTransfer = TextTransfer.getInstance();
                clipboard.setContents(new Object[]{text}, new Transfer[]{textTransfer},DND.CLIPBOARD);
            }
        }
        super.paste();
    }
    public void cut() {
        ITextDataTransfer tdt;
        // The adapter copies before super.cut removes the selection, so the selected text is still
        // present when it runs.
        if (editor!=null && (tdt=(ITextDataTransfer)editor.getAdapter(ITextDataTransfer.class))!=null) {
            tdt.copy(editor);
        }
        super.cut();
    }
    public int getLineAtOffset(int offset) {
        // offsets past the end of the text map to the last line
        if(offset > getCharCount())
        	return getLineCount() - 1;
        
        // With 10 characters in 3 lines, offset 15 returns 2 above; offsets in range, and negative
        // ones, are passed to super unchanged.
        return super.getLineAtOffset(offset);
    }
}
