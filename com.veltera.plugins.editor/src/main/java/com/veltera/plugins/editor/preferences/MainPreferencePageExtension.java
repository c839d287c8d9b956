/*
 * Adds no methods to VelteraPreferencePageExtension; VelteraPreferencePage requests it as its
 * adapter key.
 */
package com.veltera.plugins.editor.preferences;

public interface MainPreferencePageExtension 
        extends VelteraPreferencePageExtension {

}
