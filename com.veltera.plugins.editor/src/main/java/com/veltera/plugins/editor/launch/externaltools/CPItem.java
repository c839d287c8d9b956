/*
 * Carries one path entry: its path string, whether it exists, one of the five type constants
 * below, and an optional Eclipse resource that the constructor leaves null.
 */
package com.veltera.plugins.editor.launch.externaltools;

import org.eclipse.core.resources.IResource;

public class CPItem {
    public static final int PROJECT = 1;
    public static final int FOLDER = 2;
    public static final int FILE = 3;
    public static final int EXT_FOLDER = 4;
    public static final int EXT_FILE = 5;

    public String path;
    public boolean exists;
    public int type;
    public IResource resource;

    public CPItem(String path, boolean exists, int type) {
        this.path = path;
        this.exists = exists;
        this.type = type;
    }

    /**
     * Equality compares only the path string and ignores exists, type and resource.
     */
    public boolean equals(Object obj) {
        return path.equals(((CPItem) obj).path);
    }
}
