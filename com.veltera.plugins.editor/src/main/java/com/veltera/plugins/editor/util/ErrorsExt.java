/*
 * Collects compiler messages as ErrorObj entries and keeps counters per level. It also adds task
 * markers and a view that can hide messages numbered 108. print filters by level, formats and
 * stores a message, bumps the matching counter, and can stop compilation once the severe-error
 * limit is reached. printTask stores a task entry without touching any counter. The showAll flag,
 * fixed at construction, decides whether the count and list accessors leave out entries numbered
 * 108.
 */
package com.veltera.plugins.editor.util;

import com.veltera.compiler.ErrorLimitReachedException;
import com.veltera.compiler.Errors;
import com.veltera.rts.Config;

import java.util.Vector;

public class ErrorsExt extends Errors {
    
    private static final long serialVersionUID = 1L;

    /**
     * Error number reserved for task entries; ErrorObj.toString checks it to choose the task
     * layout.
     */
    public static final int TASK_TYPE = 1001;

    private boolean showAll;

    public ErrorsExt(boolean showAll) {
        super();
        this.showAll = showAll;
    }
    
    public ErrorsExt() {
        this(false);
    }

    public void printTask(int warningLevel, int line, int col, String message,
            String path) {

        allMessages.addElement(new ErrorObj(TASK_TYPE, warningLevel, line, col,
                path, message, null));

    }

    public void print(int number, int messagelevel, int line, int col,
            String name, Exception exception, String path) {
        if (ignoreErrors)
            return;

        // A config property for this number can override the caller's level. Level 0 drops the
        // message before it is stored or counted.
        messagelevel = Config.getProperty(".compiler.messagelevel." + number,
                messagelevel);

        String tmpStr;

        switch (messagelevel) {
        case 0:
            return;
        case 1:
            tmpStr = "--I: ";
            break;
        case 2:
            tmpStr = "--W: ";
            break;
        case 3:
            tmpStr = "--E: ";
            break;
        case 4:
            tmpStr = "--S: ";
            break;
        default:
            tmpStr = "--?: ";
            break;
        }

        // Example: number 15 at level 2 with name "x" gives "--W: #15 <description> x".
        tmpStr = tmpStr + "#" + number + " ";

        tmpStr += (String) errorDesc.get(new Integer(number));
        if (name != null)
            tmpStr += " " + name;

        allMessages.addElement(new ErrorObj(number, messagelevel, line, col,
                path, tmpStr, name));

        switch (messagelevel) {
        case 1:
            info++;
            break;
        case 2:
            warning++;
            break;
        case 3:
            rErrors++;
            break;
        case 4:
            sErrors++;
            break;
        }
        
        // The limit check runs after the message is stored and counted, so the severe error that
        // reaches the limit is still in the list. A limit of 0 or less turns the check off.
        if (getMaxErrors() > 0 && sErrors >= getMaxErrors()){
            throw new ErrorLimitReachedException();
        }
    }

    public boolean printEndMessage() {
        // Only severe errors (level 4) make this return true.
        if (sErrors > 0)
            return true;
        return false;
    }

    public int getTotalErrorCount() {
        int total = info + warning + rErrors + sErrors;
        if (!showAll) {
            ErrorObj e = null;
            // Every stored entry numbered 108 lowers the total, whatever its level. The loop stops
            // once the total reaches zero, so it never goes negative.
            for (int i = 0; i < allMessages.size() && total > 0; ++i) {
                e = ((ErrorObj) allMessages.elementAt(i));
                // messages numbered 108 are not counted unless all are shown
                if(e.getErrorNumber() == 108){
                    --total;
                }
            }
        }
        return total;
    }

    public int getErrorCount(final int ERROR_TYPE) {
        int count = 0;
        switch (ERROR_TYPE) {
        case 1:
            count = info;
            break;
        case 2:
            count = warning;
            if (!showAll) {
                // Entries numbered 108 are taken off the warning count only, and the count stops
                // at zero.
                for (int i = 0; i < allMessages.size() && count > 0; ++i) {
                    if(((ErrorObj) allMessages.elementAt(i)).getErrorNumber() == 108){
                        --count;
                    }
                }
            }
            break;
        case 3:
            count = rErrors;
            break;
        case 4:
            count = sErrors;
            break;
        default:
            count = 0;
        }
        return count;
    }

    public Vector getAllMessages() {
        // Returns a new Vector, so callers can change it without altering the stored list.
        Vector result = new Vector();
        if (showAll) {
            result.addAll(allMessages);
        } else {
            ErrorObj currentErrObj;
            for (int i = 0; i < allMessages.size(); ++i) {
                currentErrObj = (ErrorObj) allMessages.elementAt(i);
                if(!(currentErrObj.getErrorNumber() == 108))
                    result.addElement(currentErrObj);
            }
        }
        return result;
    }

    /**
     * Unlike getAllMessages, this ignores showAll and copies every entry.
     */
    public Vector getErrors() {
        Vector result = new Vector();
        result.addAll(allMessages);
        return result;
    }
}
