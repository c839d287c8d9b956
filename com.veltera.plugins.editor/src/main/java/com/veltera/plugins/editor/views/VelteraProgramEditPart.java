/*
 * Empty marker interface: it declares no methods, so implementing it only tags a type.
 */
package com.veltera.plugins.editor.views;

public interface VelteraProgramEditPart {

}
