package com.veltera.plugins.editor.util.intf;

/**
 * Compiler control types.
 *
 */
public class CompilerControlTypes {

	/**
	 * A label
	 */
	public static final int T_LABEL 		= 	1;
	/**
	 * An entry field
	 */
	public static final int T_ENTRY_FIELD 	= 	2;
	/**
	 * A push button
	 */
	public static final int T_PUSH_BUTTON 	= 	3;
	/**
	 * A check box
	 */
	public static final int T_CHECK_BOX 	= 	4;
	/**
	 * A radio button
	 */
	public static final int T_RADIO_BUTTON 	= 	5;
	/**
	 * A scroll bar
	 */
	public static final int T_SCROLL_BAR 	= 	6;
	/**
	 * A list box
	 */
	public static final int T_LIST_BOX 		=	7;
	/**
	 * A combo box
	 */
	public static final int T_COMBO_BOX 	= 	8;
	/**
	 * A frame
	 */
	public static final int T_FRAME 		= 	9;
	/**
	 * A tab
	 */
	public static final int T_TAB 			= 	10;
	/**
	 * A bar
	 */
	public static final int T_BAR 			= 	11;
	/**
	 * A grid
	 */
	public static final int T_GRID 			= 	12;
	/**
	 * A bitmap
	 */
	public static final int T_BITMAP 		= 	13;
	/**
	 * A treeview
	 */
	public static final int T_TREE_VIEW 	= 	14;
	/**
	 * A web browser
	 */
	public static final int T_WEB_BROWSER 	= 	15;
	/**
	 * An ole element
	 */
	public static final int T_OLE 			= 	16;
	/**
	 * A status bar
	 */
	public static final int T_STATUS_BAR 	= 	17;
	/**
	 * A slider
	 */
	public static final int T_SLIDER 		= 	18;
	/**
	 * A java bean
	 */
	public static final int T_JAVA_BEAN 	= 	19;
	/**
	 * A date entry
	 */
	public static final int T_DATE_ENTRY 	= 	20;
	/**
	 * A ribbon
	 */
	public static final int T_RIBBON 		= 	21;
	/**
	 * A ScrollPane
	 */
	public static final int T_SCROLL_PANE 	= 	22;
	/**
	 * An IWC Panel
	 */
	public static final int T_IWC_PANEL 	= 	23;
	/**
	 * A chips box
	 */
	public static final int T_CHIPS_BOX 	= 	24;
	/**
	 * A Split Pane
	 */
	public static final int T_SPLIT_PANE	= 	25;
	/**
	 * A window
	 */
	public static final int WINDOW = 100;

}
