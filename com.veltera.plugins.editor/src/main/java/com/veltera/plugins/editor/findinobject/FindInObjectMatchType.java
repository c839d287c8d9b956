/*
 * Kinds of objects that a find-in-object match can come from.
 */
package com.veltera.plugins.editor.findinobject;

public enum FindInObjectMatchType {
    FILE,
    IS_WORKBENCH_ADAPTER,
    JAVA_BEAN;
}
