/*
 * Picks the text range to select on a double-click in a text viewer. It first tries the text
 * between a pair of matching quote characters next to the caret, and otherwise takes the run of
 * word characters around the caret. doubleClicked seeds position from the current selection
 * through init, then selectBracketBlock or selectWord sets the viewer selection from startPosition
 * and endPosition, which the matching methods leave behind as shared state. The static matchWord
 * runs the same word scan and returns an offset and length without changing the selection.
 */
package com.veltera.plugins.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

/**
 * This class selects the block surrounded by the matching quotes at the current cursor position,
 * or the word at the cursor position if no quoted block is found.
 * The characters being searched for are <code>{'"','"'} and {'\'','\'' }</code>.
 * 
 */
public class VelteraDoubleClickSelector implements ITextDoubleClickStrategy 
{
    /**
     * Caret offset every scan starts from; init sets it before any matching method runs.
     */
    protected int position;
    protected ITextViewer textViewer;
    
    /* the start position of the selected range 
     * or first non-word character on the left
     */
    protected int startPosition;
    
    /* the end position of the selected range
     * or first non-word character on the right
     */
    protected int endPosition;

    /** The bracket characters to match. */
    protected static char[] fgBrackets= { '"', '"', '\'', '\'' };

    

    /**
     * Returns {offset, length} of the word at offset, or null when there is no word character
     * there or the scan fails. Passing true makes startPosition the first word character, so the
     * length is simply end minus start: for "ab cd" at offset 3 the result is {3, 2}.
     */
    public static int[] matchWord(ITextViewer textViewer, int offset) {
        VelteraDoubleClickSelector matchWord = new VelteraDoubleClickSelector();
        matchWord.init(textViewer,offset);
        
        if( matchWord.matchWord(true) && matchWord.getEndPosition() > matchWord.getStartPosition() ) {
            return new int[] { matchWord.getStartPosition(),
                               matchWord.getEndPosition()-matchWord.getStartPosition()}; 
        }
        
        return null;
    }
    
    /**
     * The viewer is stored only for a non-negative position; for a negative one the viewer already
     * held, null on a fresh instance, stays in place.
     */
    public void init(ITextViewer textViewer, int position) {
        this.position = position;
        if( this.position >= 0 ) {
            this.textViewer = textViewer;
        }
    }
    
    /*
     * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(org.eclipse.jface.text.ITextViewer)
     */
    public void doubleClicked(ITextViewer textViewer) {
        // The start offset of the current selection, x, serves as the caret position.
        Point selectedRange = textViewer.getSelectedRange();
        init(textViewer, selectedRange.x);
        // Quote matching takes priority, and the word is selected only when no enclosing pair is
        // found.
        if (!selectBracketBlock())
            selectWord();
    }

    protected boolean matchBracketsAt() {

        // fgBrackets holds pairs, with the opening character at even indexes and the closing one
        // at odd indexes; the array length serves as a no-match index that loses every comparison
        // below.
        int bracketIndex1 = fgBrackets.length;
        int bracketIndex2 = fgBrackets.length;
        startPosition = -1;
        endPosition = -1;

        try {
            IDocument document = textViewer.getDocument();

            // At the document start position - 1 is negative, and the resulting
            // BadLocationException is caught below and gives false.
            char prevChar = document.getChar(position - 1);
            char curChar = document.getChar(position);

            // get the chars preceding and following the start position
            for (int i = 0; i < fgBrackets.length; i += 2) {
                if (prevChar == fgBrackets[i]) {
                    startPosition = position - 1;
                    bracketIndex1 = i;
                } 
            }

            for (int i = 1; i < fgBrackets.length; i += 2) {
                if (curChar == fgBrackets[i]) {
                    endPosition = position;
                    bracketIndex2 = i;
                }
            }

            // return false if matching bracket can't be found
            if (startPosition > -1 && bracketIndex1 < bracketIndex2) {

                // Reached when the character before the caret is a quote and the caret character
                // is not a closer listed earlier in fgBrackets. A single quote before the caret
                // and a double quote after it fall through to the backward search instead.
                // Example: in a"bc"d with the caret at 2, startPosition is 1 and the forward
                // search stops at the quote at 4.
                endPosition = searchForClosingBracket(startPosition, prevChar, fgBrackets[bracketIndex1 + 1], document);

                if (endPosition > -1)
                    return true;
                // Resetting startPosition makes a failed match leave both bounds at -1.
                startPosition = -1;
                return false;
            }

            if (endPosition <= -1)
                return false;

            // Otherwise a closer at the caret ends the block, and the search runs backwards for
            // its opener.
            startPosition = searchForOpenBracket(endPosition, fgBrackets[bracketIndex2 - 1], curChar, document);

            if (startPosition <= -1)
                endPosition = -1;
            else
                return true;

        } catch (BadLocationException e) {
            // return false
        }
        return false;
    }

    public boolean matchWord() {
        return matchWord(false);
    }

    public boolean matchWord(boolean left2Right) {

        IDocument document = textViewer.getDocument();

        try {

            int pos = position;
            char c;

            // go left until word detector fails
            while (pos >= 0) {
                c = document.getChar(pos);
                if (VelteraWordDetector.IsWordPart(c)) 
                    --pos;
                else
                    break;
            }
            // startPosition is the first non-word character to the left, or -1 at the document
            // start; selectWord adds one to reach the word.
            startPosition = pos;

            if( left2Right ) {
                // With left2Right, startPosition becomes the first word character instead, which
                // is the form the static matchWord needs.
                startPosition++;
            }
            
            pos = position;
            int length = document.getLength();
            
            // go right until word detector fails
            while (pos < length) {
                c = document.getChar(pos);
                if (VelteraWordDetector.IsWordPart(c)) 
                    ++pos;
                else
                    break;
            }
            // endPosition is exclusive: it is the first non-word character to the right, or the
            // document length.
            endPosition = pos;

            return true;

        } catch (BadLocationException x) {
        }

        return false;
    }

    protected int searchForClosingBracket(int position, char openBracket, char closeBracket, IDocument document)
            throws BadLocationException {

        // stack counts openers that are still unclosed. For quotes the opener equals the closer,
        // so only the decrement branch fires and the next equal quote closes the block.
        int stack = 1;
        position++;

        int length = document.getLength();
        while (position < length && stack > 0) {

            char c = document.getChar(position);
            if (c == openBracket && c != closeBracket)
                ++stack;
            else if (c == closeBracket)
                --stack;

            ++position;
        }

        // The loop steps once past the closer, hence position - 1; a stack above zero means the
        // document ended unmatched.
        if (stack == 0)
            return position - 1;
        else
            return -1;
    }

    protected int searchForOpenBracket(int position, char openBracket, char closeBracket, IDocument document)
            throws BadLocationException {

        int stack = 1;
        // This mirrors the forward search, walking left; at the end position + 1 undoes the final
        // extra step past the opener.
        --position;
        while (position >= 0 && stack > 0) {

            char c = document.getChar(position);
            if (c == closeBracket && c != openBracket)
                ++stack;
            else if (c == openBracket)
                --stack;

            --position;
        }

        if (stack == 0)
            return position + 1;
        else
            return -1;
    }

    protected boolean selectBracketBlock() {

        if (matchBracketsAt()) {
            // Both branches select the text strictly between the two quotes: with start 1 and end
            // 4 the range is offset 2, length 2.
            if( startPosition == endPosition ) {
                textViewer.setSelectedRange(startPosition, 0);
            } else {
                textViewer.setSelectedRange(startPosition + 1, endPosition - startPosition - 1);
            }
            return true;
        } else {
            return false;
        }
    }

    protected void selectWord() {
        if( matchWord() ) {
            if( startPosition == endPosition ) {
                textViewer.setSelectedRange(startPosition, 0);
            } else {
                // matchWord(false) leaves start on the character before the word, so for "ab cd"
                // at offset 3 (start 2, end 5) the selection is offset 3, length 2.
                textViewer.setSelectedRange(startPosition + 1, endPosition - startPosition - 1);
            }
        }
    }
    
    /**
     * @return Returns the textViewer.
     */
    public ITextViewer getTextViewer() {
        return textViewer;
    }
    
    /**
     * @return Returns the position.
     */
    public int getPosition() {
        return position;
    }
    
    /**
     * @return Returns the startPosition.
     */
    public int getStartPosition() {
        return startPosition;
    }
    /**
     * @return Returns the endPosition.
     */
    public int getEndPosition() {
        return endPosition;
    }
}
