/*
 * Lets a plug-in supply the searching and display for find-in-object results. Every method has a
 * default that does nothing, so an implementation overrides only what it supports.
 */
package com.veltera.plugins.editor.findinobject;

import com.veltera.plugins.editor.views.VelteraProgramAdapter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public interface IFindInObjectHelper {
    /**
     * The boolean defaults return false and the others return null, meaning nothing was found or
     * handled.
     */
    public default boolean findInProgram(VelteraProgramAdapter isobolProgramAdapter, AbstractFindInObjectQuery query, IProgressMonitor monitor) {
        return false;
    }

    public default boolean findInObject(Object object, AbstractFindInObjectQuery query, IProgressMonitor monitor) {
        return false;
    }

    public default Image getColumnImage(AbstractFindInObjectMatch match, int columnIndex) {
        return null;
    }

    public default String getColumnText(AbstractFindInObjectMatch match, int columnIndex) {
        return null;
    }

    public default boolean handleDoubleClick(AbstractFindInObjectMatch match) {
        return false;
    }

    public default String getLabelFor(Object object) {
        return null;
    }
}
