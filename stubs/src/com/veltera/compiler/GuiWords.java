/* Stand-in for the vendor's compiler class GuiWords (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

/**
 * The words of graphical screens: the kinds of controls and of handles.
 */
public class GuiWords {

	public static final String[] guiWords = {
		"BAR", "BITMAP", "CHECK-BOX", "CHIPS-BOX", "COMBO-BOX", "DATE-ENTRY", "ENTRY-FIELD", "FONT",
		"FRAME", "GRID", "IWC-PANEL", "JAVA-BEAN", "LABEL", "LAYOUT-MANAGER", "LIST-BOX", "MENU",
		"OLE", "PUSH-BUTTON", "RADIO-BUTTON", "RIBBON", "SCROLL-BAR", "SCROLL-PANE", "SLIDER",
		"SPLIT-PANE", "STATUS-BAR", "SUBWINDOW", "TAB-CONTROL", "TREE-VIEW", "VARIANT",
		"WEB-BROWSER", "WINDOW"
	};
}
