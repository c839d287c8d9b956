package com.veltera.plugins.editor.util.intf;

/**
 * Compiler handle types constants.
 *
 */
public interface CompilerHandleTypes {
	/**
	 * No handle.
	 */
	int	HND_NO_HANDLE			= 0;
	/**
	 * Handle for "generic" object.
	 */
	int	HND_GENERIC				= 1;
	/**
	 * Handle for window object.
	 */
	int HND_WINDOW				= 2;
	/**
	 * Handle for a sub window object.
	 */
	int HND_SUBWINDOW			= 3;
	/**
	 * Handle for Font.
	 */
	int HND_FONT				= 4;
	/**
	 * Handle for Menu/PopupMenu.
	 */
	int HND_MENU				= 5;
	/**
	 * Handle for Thread.
	 */
	int HND_THREAD				= 6;
	/**
	 * Handle for Variant.
	 */
	int HND_VARIANT				= 7;

	/**
	 * Default font value.
	 */
	int	HND_DEFAULT_FONT		= 10;
	/**
	 * Fixed font value.
	 */
	int	HND_FIXED_FONT			= 11;
	/**
	 * Traditional font value.
	 */
	int	HND_TRADITIONAL_FONT	= 12;
	/**
	 * Small font value.
	 */
	int	HND_SMALL_FONT			= 13;
	/**
	 * Medium font value.
	 */
	int	HND_MEDIUM_FONT			= 14;
	/**
	 * Large font value.
	 */
	int	HND_LARGE_FONT			= 15;

	/**
	 * Handle for Control.
	 */
	int	HND_CONTROL				= 16;
	/**
	 * Handle for a layout manager.
	 */
	int HND_LAYOUT_MANAGER		= 17;
	/**
	 * Handle for an allocated layout manager.
	 */
	int HND_LAYOUT_MAN_ALLOC	= 18;
	/**
	 * Handle for SQL_CURSOR.
	 */
	int HND_SQL_CURSOR			= 19;

	/**
	 * Handle for Label Control.
	 */
	int HND_LABEL				= 1;
	/**
	 * Handle for Entry-field Control.
	 */
	int HND_ENTRY_FIELD			= 2;
	/**
	 * Handle for PushButton Control.
	 */
	int HND_PUSH_BUTTON			= 3;
	/**
	 * Handle for CheckBox Control.
	 */
	int HND_CHECK_BOX			= 4;
	/**
	 * Handle for RadioButton Control.
	 */
	int HND_RADIO_BUTTON		= 5;
	/**
	 * Handle for ScrollBar Control.
	 */
	int HND_SCROLL_BAR			= 6;
	/**
	 * Handle for ListBox Control.
	 */
	int HND_LIST_BOX			= 7;
	/**
	 * Handle for ComboBox Control.
	 */
	int HND_COMBO_BOX			= 8;
	/**
	 * Handle for Frame Control.
	 */
	int HND_FRAME				= 9;
	/**
	 * Handle for Tab Control.
	 */
	int HND_TAB					= 10;
	/**
	 * Handle for Bar Control.
	 */
	int HND_BAR					= 11;
	/**
	 * Handle for Grid Control.
	 */
	int HND_GRID				= 12;
	/**
	 * Handle for Bitmap Control.
	 */
	int HND_BITMAP				= 13;
	/**
	 * Handle for TreeView Control.
	 */
	int HND_TREE_VIEW			= 14;
	/**
	 * Handle for WebBrowser Control.
	 */
	int HND_WEB_BROWSER			= 15;
	/**
	 * Handle for OLE Control.
	 */
	int HND_OLE					= 16;
	/**
	 * Handle for StatusBar Control.
	 */
	int HND_STATUS_BAR			= 17;
	/**
	 * Handle for the Ribbon object.
	 */
	int HND_RIBBON				= 21;
}
