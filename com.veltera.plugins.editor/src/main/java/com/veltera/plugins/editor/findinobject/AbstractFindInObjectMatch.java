package com.veltera.plugins.editor.findinobject;

import com.veltera.plugins.editor.views.VelteraWorkbenchAdapter;

import org.eclipse.core.resources.IFile;

/**
 * Base for one find-in-object hit: where it is (file, line, offset, length), the text to show, and
 * its kind. Every field can be changed through its setter.
 */
public abstract class AbstractFindInObjectMatch {
    private IFile file;
    private VelteraWorkbenchAdapter velteraWorkbenchAdapter;
    private FindInObjectMatchReference[] references;
    private int offset;
    private int length;
    private int lineNumber;
    private String description;
    /**
     * A raw Enum, so subclasses can use any enum, such as FindInObjectMatchType, to tell kinds of
     * match apart.
     */
    private Enum type;
    
    /**
     * Leaves every field null or zero; callers fill them in through the setters.
     */
    protected AbstractFindInObjectMatch() {
    }

    /**
     * References are not taken here; they stay null until setReferences is called.
     */
    protected AbstractFindInObjectMatch(IFile file, int lineNumber, int offset, int length, String description, VelteraWorkbenchAdapter velteraWorkbenchAdapter, Enum type) {
        this.file = file;
        this.lineNumber = lineNumber;
        this.offset = offset;
        this.length = length;
        this.description = description;
        this.velteraWorkbenchAdapter = velteraWorkbenchAdapter;
        this.type = type;
    }
    

    /**
     * @return Returns the file.
     */
    public IFile getFile() {
        return this.file;
    }

    /**
     * @return Returns the velteraWorkbenchAdapter.
     */
    public VelteraWorkbenchAdapter getVelteraWorkbenchAdapter() {
        return this.velteraWorkbenchAdapter;
    }

    /**
     * @return Returns the references.
     */
    public FindInObjectMatchReference[] getReferences() {
        // May return null when no references were set.
        return this.references;
    }

    /**
     * @return Returns the offset.
     */
    public int getOffset() {
        return this.offset;
    }

    /**
     * @return Returns the length.
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @return Returns the lineNumber.
     */
    public int getLineNumber() {
        return this.lineNumber;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @return Returns the type.
     */
    public Enum getType() {
        return this.type;
    }

    /**
     * @param file The file to set.
     */
    public void setFile(IFile file) {
        this.file = file;
    }

    /**
     * @param velteraWorkbenchAdapter The velteraWorkbenchAdapter to set.
     */
    public void setVelteraWorkbenchAdapter(VelteraWorkbenchAdapter velteraWorkbenchAdapter) {
        this.velteraWorkbenchAdapter = velteraWorkbenchAdapter;
    }

    /**
     * @param references The references to set.
     */
    public void setReferences(FindInObjectMatchReference[] references) {
        this.references = references;
    }

    /**
     * @param offset The offset to set.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @param length The length to set.
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @param lineNumber The lineNumber to set.
     */
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param type The type to set.
     */
    public void setType(Enum type) {
        this.type = type;
    }
}
