/*
 * Holds one compiler message or task marker with its location, and renders it as one line of text
 * for display. The constructor normalizes the path once and derives the bare file name from it, so
 * neither toString nor getFilename parses it again. toString picks its form by errorNumber. Task
 * entries show their stored message. All other entries rebuild the text from the level prefix,
 * number, description lookup and optional extra text.
 */
package com.veltera.plugins.editor.util;

import com.veltera.compiler.Errors;

import java.io.File;

public class ErrorObj {
    private int errorNumber;

    private int errorType;

    private int lineNumber;

    private int offset;

    private String message;

    private String filename;

    private String pathFilename;

    private String other;

    public ErrorObj(int errorNumber, int errorType, int lineNumber,
            int offset, String pathFilename, String message, String other) {
        this.errorNumber = errorNumber;
        this.errorType = errorType;
        this.lineNumber = lineNumber;
        this.offset = offset;
        this.message = message;
        // Backslashes become '/' so File.getName can take the part after the last separator,
        // whichever style the path used. A null path throws here.
        this.pathFilename = pathFilename.replace('\\', '/');
        this.filename = new File(this.pathFilename).getName();
        this.other = other;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getOffset() {
        return offset;
    }

    public String getMessage() {
        return message;
    }

    public String getPathFilename() {
        return pathFilename;
    }

    public String getOther() {
        return other;
    }

    public String getFilename() {
        return filename;
    }

    public String toString() {
        String tmpStr;

        if (errorNumber != ErrorsExt.TASK_TYPE) {
            switch (errorType) {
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

            tmpStr = tmpStr + "#" + errorNumber + " ";
            // The description comes from a lookup by number, not from the stored message field, so
            // only task entries use message here.
            tmpStr += Errors.getErrorDescription(errorNumber);
            if (other != null)
                tmpStr += " " + other;
        } else {
            tmpStr = "--Task: " + message;
        }
        tmpStr += "; " + "file = " + filename;
        // Zero or negative line and column values are treated as unknown and left out.
        if (lineNumber > 0)
            tmpStr += ", " + "line = " + lineNumber;
        if (offset > 0)
            tmpStr += ", " + "col " + offset;

        return tmpStr;
    }

}
