/*
 * Extends the projection text viewer with line shifting that keeps to column rules for the formats
 * reported by the editor. When a column format is on, prefixes go in or come out at column 7, and
 * for ANSI fixed format text at column 72 and beyond keeps its place. shift() picks the path: a
 * left shift with no selection goes to customShiftLeft, and every other shift goes to
 * standardShift. standardShift widens the selection to whole lines, splits it into partitions and
 * runs shiftRight or shiftLeft on each one inside a single undo step. The viewer also notes when
 * content assist was started by hand, and it can stop text listener updates and widget redraws
 * together.
 */
package com.veltera.plugins.editor;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class VelteraProjectionViewer extends ProjectionViewer {

    /**
     * The editor that supplies the format, the tab stops and the tab width to the shift code; the
     * constructor also hands it to the text widget.
     */
    private VelteraEditor editor;

    /**
     * While false, updateTextListeners skips the inherited call, so text listeners get no widget
     * updates; only mySetRedraw changes it.
     */
    private boolean redraw = true;
    
    /** 
     * Is the manual content assist requested or the automatic one?
     */
    private boolean manualContentAssist;

    public VelteraProjectionViewer(VelteraEditor editor, Composite parent,
            IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
            boolean showsAnnotationOverview, int styles) {
        super(parent, verticalRuler, overviewRuler, showsAnnotationOverview,
                styles);
        this.editor = editor;
        // The widget comes from createTextWidget below, which always builds a VelteraStyledText,
        // so the cast holds; the null check covers the case where no widget was created.
        if (getTextWidget() != null) {
            ((VelteraStyledText) getTextWidget()).editor = editor;
        }
    }

    VelteraEditor getEditor() {
        return editor;
    }

    //    Method needed to not convert tabs to spaces (the settings remain in the
    //    text editor view but the conversion doesn't occur)
    public void setTabsToSpacesConverter(IAutoEditStrategy converter) {
    }

    /*
     * Override content assistant
     */
    public void doOperation(int operation) {
        // The flag is true only while the proposal operation runs, so code that calls
        // isManualContentAssist during that call sees a manual request. Proposals that pop up at
        // any other time see false.
        if (operation == CONTENTASSIST_PROPOSALS) {
        	//keeps track if we are doing a manual content assist 
        	setManualContentAssist(true);
            super.doOperation(operation);
            setManualContentAssist(false);
        } else {
            super.doOperation(operation);
        }
    }

    /**
     * Convert the current selection into full text line selection.
     * 
     * @param selection
     * @throws BadLocationException
     */
    private IRegion getTextBlockFromSelection(ITextSelection selection)
            throws BadLocationException {
        IDocument document = getDocument();
        int startLine = selection.getStartLine();
        int endLine = selection.getEndLine();

        int charStart = document.getLineOffset(startLine);

        int charEnd;
        if (document.getNumberOfLines() > endLine + 1) {
            charEnd = document.getLineOffset(endLine + 1);
        } else {
            charEnd = document.getLength();
        }

        return new Region(charStart, charEnd - charStart);
    }

    /**
     * Returns the index of the first line whose start offset is in the given
     * text range.
     * 
     * @param region
     *            the text range in characters where to find the line
     * @return the first line whose start index is in the given range, -1 if
     *         there is no such line
     */
    private int getFirstCompleteLineOfRegion(IRegion region) {

        try {

            IDocument document = getDocument();

            // The first line counts only if it starts at or after the region offset; otherwise the
            // next line is tried.
            int startLine = document.getLineOfOffset(region.getOffset());

            int offset = document.getLineOffset(startLine);

            if (offset >= region.getOffset())
                return startLine;

            // If the region begins on the last line, this lookup throws, and the catch below logs
            // it and returns -1.
            offset = document.getLineOffset(startLine + 1);

            // Example: a region at offset 15 with length 3 inside a line that starts at 10, where
            // the next line starts at 20. It ends at 18, and 20 > 18 gives -1. With length 5 the
            // end is 20, so the next line counts.
            return (offset > region.getOffset() + region.getLength() ? -1
                    : startLine + 1);

        } catch (BadLocationException x) {
            PluginUtilities.log(x);
        }

        return -1;
    }
   
    /**
     * Returns the plug-in that is capable of dealing with the given content type
     */
    private Object selectContentTypePlugin(String contentType, Map plugins) {
        // Without a map no partition gets prefixes, so callers skip every region.
        if (plugins == null)
            return null;
        return plugins.get(contentType);
    }

    /**
     * Shifts the given lines one tab to the right.
     * 
     * @param line
     *            the first line
     * @param lastLine
     *            the last line to shift
     * @param prefix
     *            the prefix to insert
     * @param ansiFixedFormat  
     *            the prefix is inserted always after the 7th column
     */
    private void shiftRight(int line, int lastLine, String prefix,
            boolean ansiFixedFormat, boolean variableFormat, boolean longLineFormat) {
        try {
            IDocument d = getDocument();

            // The offsets are worked out in a first pass before any edit, so the ANSI check can
            // cancel the whole shift without having changed a line.
            int[] newLineOffsets = new int[lastLine - line + 1];
            IRegion[] lineInfos = new IRegion[newLineOffsets.length];
            // Any of the three column formats makes the prefix go in after column 7 of the line,
            // leaving columns 0 to 6 untouched.
            int colToInsert = (ansiFixedFormat || variableFormat || longLineFormat ? 7 : 0);
            // The loop also moves the line parameter forward, so after it ends line is lastLine +
            // 1.
            for (int i = 0; line <= lastLine; i++, line++) {
                lineInfos[i] = d.getLineInformation(line);
                if (ansiFixedFormat) {
                    String lineStr = d.get(lineInfos[i].getOffset(),
                            lineInfos[i].getLength());
                    // Only columns 0 to 71 are checked; text from column 72 on is not tested.
                    if (lineStr.length() > 72)
                        lineStr = lineStr.substring(0, 72);
                    // In ANSI fixed format, the characters from index 72 minus the prefix length
                    // up to index 71 would be pushed to index 72 or beyond, out of columns 0..71.
                    // For example, with a 4-character prefix, indices 68..71 are checked. If any
                    // line has a non-blank there, the whole shift is cancelled and no line is
                    // changed.
                    if (lineStr.length() > 72 - prefix.length()
                            && !lineStr.substring(72 - prefix.length()).matches(" *")) {
                        newLineOffsets = null;
                        break;
                    }
                    newLineOffsets[i] = lineInfos[i].getOffset()
                            + colToInsert;
                } else {
                    newLineOffsets[i] = lineInfos[i].getOffset()
                            + colToInsert;
                }
            }

            if (newLineOffsets != null) {
                // Each insert pushes every later line forward by the prefix length, so offsets
                // from the first pass are adjusted by the total inserted so far. Example: with a
                // four-character prefix, the third line's insert lands at its old offset plus 7
                // plus 8.
                int alreadyInserted = 0;
                for (int i = 0; i < newLineOffsets.length; i++) {
                    if (ansiFixedFormat) {
                        // For lines longer than 72 characters, the prefix goes in at column 7 and
                        // the same number of characters is deleted at column 72. The check above
                        // made those characters blanks, so the line keeps its length and
                        // alreadyInserted does not grow.
                        if (lineInfos[i].getLength() > 72) {
                            d.replace(newLineOffsets[i] + alreadyInserted, 0,
                                    prefix);
                            d.replace(lineInfos[i].getOffset()
                                    + alreadyInserted + 72, prefix.length(), "");
                        } else {
                            d.replace(newLineOffsets[i] + alreadyInserted, 0,
                                    prefix);
                            alreadyInserted += prefix.length();
                        }
                    } else {
                        d.replace(newLineOffsets[i] + alreadyInserted, 0,
                                prefix);
                        alreadyInserted += prefix.length();
                    }
                }
            }
        } catch (BadLocationException x) {
        	PluginUtilities.log(x);
        }
    }
    
    /**
     * Shifts the given lines one tab to the left.
     * 
     * @param beginLine
     *            the first line
     * @param endLine
     *            the last line to shift
     * @param prefixes
     * 			  the possible prefixes to teardown
     * @param ansiFixedFormat  
     *            the prefix is removed always after the 7th column 
     */
    private void shiftLeft(int beginLine, int endLine, String[] prefixes, boolean leadingWhitespaceOnly,
            boolean ansiFixedFormat, boolean variableFormat, boolean longLineFormat) {
        IDocument d = getDocument();

        try {
            IRegion[] regions = new IRegion[endLine-beginLine+1];
            IRegion[] lineRegions = new IRegion[endLine-beginLine+1];

            for (int i=0; i < regions.length; i++) {

                lineRegions[i] = d.getLineInformation(beginLine + i);
                String line = d.get(lineRegions[i].getOffset(), lineRegions[i].getLength());

                // -1 means no prefix on this line can be removed.
                int rOffset = -1;

                int colToRemove = (ansiFixedFormat || variableFormat || longLineFormat ? 7 : 0);
                // TextUtilities.indexOf returns the match position in the line and the index of
                // the matching prefix, or -1 in both slots when no prefix occurs at or after
                // colToRemove.
                int[] result = TextUtilities.indexOf(prefixes, line, colToRemove);
                if (result[0] != -1) {

                    // In this mode the prefix may sit anywhere after colToRemove, but only if
                    // everything from the line start up to it is whitespace. Otherwise it must
                    // start exactly at colToRemove.
                    if (leadingWhitespaceOnly) {
                    	String prefixString = d.get(lineRegions[i].getOffset(), result[0]);

                        if (prefixString.trim().length() == 0) // only whitespaces
                            rOffset = lineRegions[i].getOffset() + result[0];
                    } else if (result[0] == colToRemove) {
                        rOffset = lineRegions[i].getOffset() + colToRemove;
                    }
                }

                // Any line without a removable prefix ends the method before the edit loop, so the
                // left shift changes all the lines or none of them.
                if (rOffset > -1) {
                    int replaceLength = prefixes[result[1]].length();
                    // An empty prefix matched on a non-empty line also cancels the whole shift,
                    // unless leadingWhitespaceOnly is set.
                    if (replaceLength == 0 && !leadingWhitespaceOnly && lineRegions[i].getLength() > 0)
                        return; // do not remove indent for uncommented lines
                  	regions[i] = new Region(rOffset, replaceLength);
                } else
                    return;
            }

            // Removed lengths are added up the same way shiftRight adds inserts, because every
            // region was worked out on the unedited document.
            int alreadyRemoved = 0;
            for (int i=0; i < regions.length; i++) {
                IRegion r = regions[i];
                d.replace(r.getOffset() - alreadyRemoved, r.getLength(), "");
                // Example: from an 80-character line in ANSI format, 4 characters are removed at
                // column 7 and 4 spaces are put back at column 68. Text that was at column 72
                // stays there and the line length does not change, so alreadyRemoved is left as
                // is.
                if (ansiFixedFormat && lineRegions[i].getLength() > 72)
                    d.replace(lineRegions[i].getOffset() - alreadyRemoved + 72 - r.getLength(), 0, spaces(r.getLength()));
                else
                    alreadyRemoved += r.getLength();
            }
        } catch (BadLocationException x) {
        	PluginUtilities.log(x);
        }
    }

    /**
     * Returns a string of spc blanks, which is empty when spc is zero or negative.
     */
    private String spaces(int spc) {
        StringBuilder s = new StringBuilder();
        for (int i=0;i<spc; i++)
            s.append(' ');
        return s.toString();
    }
   
    /**
     * Shifts the given lines by one tab to the right or left taking into account language
     * specific indentation rules.
     *  
     */
    private void standardShift(boolean useDefaultPrefix, boolean shift,
            boolean leadingWhitespaceOnly,
            boolean ansiFixedFormat, boolean variableFormat, boolean longLineFormat) {

        // All edits across all partitions form one compound change, so a single undo reverts the
        // whole shift.
        if (fUndoManager != null)
            fUndoManager.beginCompoundChange();

        IDocument d = getDocument();
        DocumentRewriteSession rewriteSession = null;
        Map extendersBackup = null;
        try {
            IRegion r = getTextBlockFromSelection((ITextSelection) getSelection());
            // Partitions are taken over whole lines, so each content type gets its own prefixes
            // from the map picked below.
            ITypedRegion[] regions = TextUtilities.computePartitioning(d,
                    getDocumentPartitioning(),
                    r.getOffset(), r.getLength(), false);

            // calculate total number of lines to process
            int totalNumberOfLinesToProcess = 0;
            // Holds two slots per partition: the first whole line that starts inside it and the
            // line of its last character, or -1 and -1 when no line starts inside it.
            int[] linesArray = new int[2 * regions.length];
            for (int i = 0, k = 0; i < regions.length; i++, k += 2) {

                linesArray[k] = getFirstCompleteLineOfRegion(regions[i]);

                int offset = regions[i].getOffset();
                int length = regions[i].getLength();
                // For a non-empty region this points at its last character rather than one past
                // it, so a region ending in a delimiter does not reach into the next line.
                int includedLength = offset + length;
                if (length > 0)
                    includedLength--;
                linesArray[k + 1] = (linesArray[k] == -1 ? -1 : d
                        .getLineOfOffset(includedLength));
                totalNumberOfLinesToProcess += (linesArray[k + 1]
                        - linesArray[k] + 1);
            }

            //improve throughput
            rewriteSession = ((IDocumentExtension4) d)
                    .startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
            // For 20 or more lines the partitioners are taken off during the edits; the finally
            // block puts them back even when an exception was thrown.
            if (totalNumberOfLinesToProcess >= 20)
                extendersBackup = TextUtilities.removeDocumentPartitioners(d);

            // These inherited TextViewer maps go from content type to an array of prefix strings.
            Map plugins = (useDefaultPrefix ? fDefaultPrefixChars
                    : fIndentChars);
            for (int i = 0, k = 0; i < regions.length; i++, k += 2) {
                String[] prefixes = (String[]) selectContentTypePlugin(regions[i].getType(), plugins);

                if (prefixes != null && prefixes.length > 0
                        && linesArray[k] >= 0 && linesArray[k + 1] >= 0) {
                    if (shift) {
                        // Only the first prefix is ever inserted, while shiftLeft may remove any
                        // prefix in the array.
                        shiftRight(linesArray[k], linesArray[k + 1], prefixes[0],
                                ansiFixedFormat, variableFormat, longLineFormat);
                    } else {
                        shiftLeft(linesArray[k], linesArray[k + 1], prefixes,
                                leadingWhitespaceOnly, ansiFixedFormat, variableFormat, longLineFormat);
                    }

                }
            }

        } catch (BadLocationException x) {
            PluginUtilities.log(x);
        } finally {
            if (extendersBackup != null)
                TextUtilities.addDocumentPartitioners(d, extendersBackup);
            
            ((IDocumentExtension4) d).stopRewriteSession(rewriteSession);

            if (fUndoManager != null)
                fUndoManager.endCompoundChange();
        }
    }

    @Override
    protected void updateTextListeners(WidgetCommand cmd) {
        // While redraw is false, widget changes are not passed on to text listeners until
        // mySetRedraw(true).
        if (redraw)
            super.updateTextListeners(cmd);
    }

    private void customShiftLeft(boolean ansiFixedFormat, boolean variableFormat) {

        // The caret's widget offset is used as the document offset for the lines below.
        int offset = getTextWidget().getSelection().x;

        final IRegion region;
        String line = null;
        IDocument d = getDocument();
        try {
            region = d.getLineInformationOfOffset(offset);
            line = getDocument().get(region.getOffset(), region.getLength());
        } catch (BadLocationException e) {
            return;
        }

        int column = offset - region.getOffset();

        int tabs[] = editor.getTabStops();
        int indent = 0;
        // choose the last tab position before the cursor column
        for (int i = tabs.length - 1; i >= 0 && indent == 0; i--) {
            if (tabs[i] - 1 < column)
                indent = tabs[i] - 1;
        }
        // beyond the last tab position, step by tab width up to the cursor
        if (tabs.length > 0 && indent == tabs[tabs.length - 1] - 1) {
            int tabWidth = editor.getTabWidth();
            while (column > indent + tabWidth) {
                indent += tabWidth;
            }
        }
        int blockIndent = indent;

        // Walks left from the character before the caret over spaces only. The result is the
        // column right after the last non-space, or 0 if there are only spaces.
        int firstNotBlankColumn = column;
        firstNotBlankColumn--;
        while (firstNotBlankColumn >= 0
                && line.charAt(firstNotBlankColumn) == ' ') {
            firstNotBlankColumn--;
        }
        firstNotBlankColumn++;

        // Taking the larger column means non-blank text is never removed and the caret never moves
        // back past the tab position. Example: caret at 14, indent 11, a letter at column 10: col
        // is 11 and three spaces go.
        int col = Math.max(blockIndent, firstNotBlankColumn);
        // Reads as (neither ANSI nor variable format) or col > 6, so in those formats columns 0 to
        // 6 are never touched.
        if (!ansiFixedFormat && !variableFormat || col > 6) {
            int removeBefore = column - col;
            if (removeBefore > 0) {
                IUndoManager um = getUndoManager();
                um.beginCompoundChange();
                try {
                    d.replace(region.getOffset() + col, removeBefore, "");
                    // Puts back as many blanks at column 72 as were removed, as shiftLeft does, so
                    // text from column 72 on keeps its place.
                    if (ansiFixedFormat && line.length() > 72)
                        d.replace(region.getOffset() + 72 - removeBefore, 0, spaces(removeBefore));
                } catch (BadLocationException e) {
                    return;
                }                  
                um.endCompoundChange();
            }
        }
    }

    protected void shift(boolean useDefaultPrefixes, boolean shiftRight,
            boolean forcedIndent) {
    	int format = editor.getFormat();
        boolean ansiFixedFormat = PluginUtilities.isAnsiFixedFormat(format);
        boolean variableFormat = PluginUtilities.isVariableFormat(format);
        boolean longLineFormat = PluginUtilities.isLongLineFormat(format);
        // A left shift with no selected characters removes blanks before the caret; everything
        // else goes to the partition-based shift, with forcedIndent passed as
        // leadingWhitespaceOnly.
        if (!shiftRight && getTextWidget().getSelectionCount() <= 0) {
            customShiftLeft(ansiFixedFormat, variableFormat);
        } else
            standardShift(useDefaultPrefixes, shiftRight, forcedIndent, ansiFixedFormat, variableFormat, longLineFormat);
    }

    protected StyledText createTextWidget(Composite parent, int styles) {
        // The constructor and the redraw and listener methods cast the widget to this class, so
        // they rely on this override.
        return new VelteraStyledText(parent, styles);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.projection.ProjectionViewer#setDocument(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.source.IAnnotationModel, int, int)
     * 
     * A null annotation model is replaced by an empty one.
     */
    public void setDocument(IDocument document, IAnnotationModel annotationModel, int modelRangeOffset,
            int modelRangeLength) {

        if (annotationModel == null)
            annotationModel = new AnnotationModel();

        super.setDocument(document, annotationModel, modelRangeOffset, modelRangeLength);
    }

    protected void addMyLineBackgroundListener(LineBackgroundListener listener){
        ((VelteraStyledText) getTextWidget()).addMyLineBackgroundListener(listener);
    }
    
    /**
     * Makes the inherited search callable from outside the viewer and passes every argument on as
     * given.
     */
    public int findAndSelect(int widgetOffset, String findString,
            boolean searchForward, boolean caseSensitive, boolean wholeWord, boolean regExSearch) {
        return super.findAndSelect(widgetOffset, findString, searchForward,
                caseSensitive, wholeWord, regExSearch);
    }

    public void mySetRedraw(boolean redraw) {
        // Does nothing when the state is unchanged, so repeated calls do not trigger extra
        // redraws.
        if (this.redraw != redraw) {
            this.redraw = redraw;
            VelteraStyledText styled = (VelteraStyledText)getTextWidget();
            if (styled != null) {
                styled.setMyRedraw(this.redraw);
                if (this.redraw) {
                    // On turning redraw back on, the whole widget is repainted so that changes
                    // made while it was off show up.
                    styled.redraw();
                }
            }
        }
    }

	public boolean isManualContentAssist() {
		return manualContentAssist;
	}
	
	/**
	 * doOperation sets this to true only around a proposal request; callers from outside can set
	 * it too.
	 */
	public void setManualContentAssist(boolean manualContentAssist) {
		this.manualContentAssist = manualContentAssist;
	}

}
