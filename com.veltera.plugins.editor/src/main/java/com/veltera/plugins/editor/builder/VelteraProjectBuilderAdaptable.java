package com.veltera.plugins.editor.builder;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Adaptable base class for the project builder.
 */
public class VelteraProjectBuilderAdaptable extends PlatformObject {
}
