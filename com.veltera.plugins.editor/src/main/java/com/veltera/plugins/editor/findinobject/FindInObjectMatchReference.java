package com.veltera.plugins.editor.findinobject;

/**
 * A reference attached to an AbstractFindInObjectMatch. The find-in-object helpers that set the
 * references of a match subclass it with what they refer to.
 */
public class FindInObjectMatchReference {
}
