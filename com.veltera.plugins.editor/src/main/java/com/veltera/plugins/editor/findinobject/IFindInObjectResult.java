/*
 * The search-result type for find-in-object queries, with typed access to the query and its
 * current matches.
 */
package com.veltera.plugins.editor.findinobject;

import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;

public interface IFindInObjectResult extends ISearchResult {
    AbstractFindInObjectQuery getQuery();
    AbstractFindInObjectMatch[] getMatches();

    void addListener(ISearchResultListener listener);

    void removeListener(ISearchResultListener listener);
}
