/*
 * Collects the find-in-object matches for one query and reports every change to one registered
 * search-result listener. Each add, remove, replace or clear changes the match vector first and
 * then fires the event, so a listener that reads getMatches sees the new state. Both the label and
 * the tooltip come from the query's label.
 */
package com.veltera.plugins.editor.findinobject;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class FindInObjectResult implements IFindInObjectResult {
    private AbstractFindInObjectQuery query;
    private Vector<AbstractFindInObjectMatch> matches = new Vector<AbstractFindInObjectMatch>();
    /**
     * Only one listener is held: addListener replaces any earlier one, and removeListener clears
     * it only when given that same instance.
     */
    private ISearchResultListener listener;
        
    public FindInObjectResult() {
    }
    
    public FindInObjectResult(AbstractFindInObjectQuery query) {
        this.query = query;
    }

    public void addMatch(AbstractFindInObjectMatch match) {
        matches.addElement(match);
        fireSearchResultChanged();
    }

    public void removeMatch(AbstractFindInObjectMatch match) {
        matches.removeElement(match);
        fireSearchResultChanged();
    }

    /**
     * The vector is cleared and refilled in place, so one event is fired for the whole replacement
     * instead of one per match.
     */
    public void setMatches(Vector newMatches) {
        matches.removeAllElements();
        matches.addAll(newMatches);
        fireSearchResultChanged();
    }

    public AbstractFindInObjectMatch[] getMatches() {
        // Returns a new array, so callers can change it without touching the stored matches.
        return matches.toArray(new AbstractFindInObjectMatch[matches.size()]);
    }

    public int getMatchCount() {
        return matches.size();
    }

    public void removeAll() {
        matches.removeAllElements();
        fireSearchResultChanged();
    }

    protected void fireSearchResultChanged() {
        if (listener != null) {
            listener.searchResultChanged(
                    new SearchResultEvent(this) {
                        private static final long serialVersionUID = 1L;
                    });
        }
    }

    public ImageDescriptor getImageDescriptor() {
        return VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/findinobject.png");
    }

    public String getLabel() {
        return query.getLabel();
    }

    public AbstractFindInObjectQuery getQuery() {
        return this.query;
    }

    public String getTooltip() {
        return query.getLabel();
    }

    public void addListener(ISearchResultListener listener) {
        this.listener = listener;
    }

    public void removeListener(ISearchResultListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

}
