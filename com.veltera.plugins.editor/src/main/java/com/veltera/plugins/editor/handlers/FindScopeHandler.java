/*
 * Selects the block of lines that encloses the caret in the active editor. The editor is taken
 * directly or obtained through the part's adapter. Its contents, prefixed with some extra rows, go
 * to PluginUtilities.inlineAnalyze together with a callback that receives start, last and next
 * tokens. The callback records a start/last pair from the editor's file whose lines, once the
 * extra rows are removed, surround the caret line. That recorded range then becomes the viewer's
 * selection.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.interfaces.compiler.IToken;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.io.StringReader;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class FindScopeHandler extends AbstractHandler {
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IEditorPart part = HandlerUtil.getActiveEditor(event);
        VelteraEditor editor = null;
        if (part instanceof VelteraEditor) {
            editor = (VelteraEditor) part;
        } else {
        	// Other editors can still supply an VelteraEditor through their adapter.
        	if (part instanceof IAdaptable) {
        		editor = ((IAdaptable) part).getAdapter(VelteraEditor.class);
        	}
        }
        if (editor == null) {
            PluginUtilities.logError(IsresourceBundle.getString("op_not_supported_msg"));
            return null;
        }
        int cursorPos = editor.getViewer().getTextWidget().getCaretOffset();
        IDocument doc = editor.getViewer().getDocument();
        int currentLine;
        try {
            currentLine = doc.getLineOfOffset(cursorPos);
        } catch (BadLocationException e1) {
            PluginUtilities.log(e1);
            return null;
        }
        // Converts the 0-based document line to the 1-based numbering used by token lines.
        currentLine++;
        final String name = editor.getEditorInput().getName();
        final StringBuilder content = new StringBuilder();
        int linesAdded;
        try {
            // The analyzed content starts with linesAdded extra rows, which are subtracted
            // from every token line. With 3 rows, FLN 13 is editor line 10.
            linesAdded = editor.getContentsForPcc(content);
        } catch (Exception e1) {
            // If the contents cannot be prepared, the command does nothing.
            return null;
        }
        StringReader reader = new StringReader(content.toString());
        final int currentLineFin = currentLine;
        // Holds the found start and end lines. Both stay 0 when no block matches, and the check
        // after the analysis relies on that.
        final int[] startLastLines = new int[2];
        PluginUtilities.inlineAnalyze(editor, reader,name,null, (IToken start, IToken last, IToken next) -> {
            if (	 (start.getFLN() - linesAdded) <= currentLineFin &&
            		new File(start.getFileName()).getName().equals(name)) {
                // When the next token lies on a later line of the same file, the block is extended
                // to include it.
                if (	next != null &&
                		next.getFLN() > last.getFLN() &&
                		next.getFileIndex() == last.getFileIndex()) {
                    last = next;
                }
            	if ((last.getFLN() - linesAdded) >= currentLineFin &&
                    		new File(last.getFileName()).getName().equals(name)) {
                    startLastLines[0] = start.getFLN() - linesAdded;
                    startLastLines[1] = last.getFLN() - linesAdded;
                    // Returns false once a pair is recorded and true for tokens that do not match.
                    return false;
                }
            }
            return true;
        });
        if (startLastLines[0] > 0 && startLastLines[1] >= startLastLines[0]) {
            try {
                IRegion reg = doc.getLineInformation(startLastLines[0] - 1);
                IRegion reglast = doc.getLineInformation(startLastLines[1] - 1);
                editor.getViewer().setSelectedRange(
                        reg.getOffset(), 
                        reglast.getOffset() + reglast.getLength() - reg.getOffset());
            } catch (Exception e) {            
                PluginUtilities.log(e);
            }
        }
        return null;
    }
}
