package com.veltera.plugins.editor.debug.instrument;

import java.lang.instrument.ClassFileTransformer;

/**
 * The agent's class file transformer. It changes no class: loaded and redefined classes keep the
 * bytes they are given (the interface's transform methods return null).
 */
public class SimpleTransformer implements ClassFileTransformer
{
}
