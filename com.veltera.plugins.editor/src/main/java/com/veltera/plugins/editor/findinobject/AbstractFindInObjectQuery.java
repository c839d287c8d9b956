/*
 * Holds the shared settings of one find-in-object search for the Eclipse search framework: the
 * object to search, the search text, and the match-case, whole-word and property-name flags. These
 * are set through the constructor or the setters. Subclasses implement the rest of ISearchQuery
 * and can collect matches in the protected vector through add, remove and removeAll.
 */
package com.veltera.plugins.editor.findinobject;

import java.beans.PropertyDescriptor;
import java.util.Vector;

import org.eclipse.search.ui.ISearchQuery;

public abstract class AbstractFindInObjectQuery implements ISearchQuery {
    protected Object searchTarget;
    protected String searchText;
    protected boolean matchCase;
    protected boolean wholeWord;
    protected boolean findPropName;
    /**
     * This list is separate from the one in FindInObjectResult, so adding a match here fires no
     * result-change event.
     */
    protected Vector<AbstractFindInObjectMatch> matches = new Vector<AbstractFindInObjectMatch>();
    
    protected AbstractFindInObjectQuery() {
    }
    
    protected AbstractFindInObjectQuery(Object searchTarget, String searchText, boolean matchCase, boolean wholeWord, boolean findPropName) {
        this.searchTarget = searchTarget;
        this.searchText = searchText;
        this.matchCase = matchCase;
        this.wholeWord = wholeWord;
        this.findPropName = findPropName;
    }

    public void add(AbstractFindInObjectMatch fifm) {
        matches.addElement(fifm);
    }

    public void remove(AbstractFindInObjectMatch fifm) {
        matches.removeElement(fifm);
    }

    public void removeAll() {
        matches.clear();
    }

    public Object getSearchTarget() {
        return this.searchTarget;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public boolean isMatchCase() {
        return this.matchCase;
    }

    public boolean isWholeWord() {
        return this.wholeWord;
    }

    public boolean isFindPropertyName() {
        return this.findPropName;
    }

    public void setSearchTarget(Object searchTarget) {
        this.searchTarget = searchTarget;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
    }

    public void setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
    }

    public void setFindPropertyName(boolean findPropName) {
        this.findPropName = findPropName;
    }
    
    /**
     * Reads a property through its JavaBeans getter. Any exception, including the one from a
     * write-only property that has no read method, gives null, so null means either no value or an
     * unreadable property.
     */
    public static Object getPropValue(PropertyDescriptor pd, Object bean) {
        try {
            return pd.getReadMethod().invoke(bean);
        } catch (Exception e) {
            return null;
        }
    }    
}
