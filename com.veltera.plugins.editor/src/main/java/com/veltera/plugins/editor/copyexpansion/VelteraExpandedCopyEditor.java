/*
 * Shows an ExpandedCopyDocument, whose rows may come from copy files at different nesting levels,
 * tinting those rows by depth from a preference color list and numbering each row relative to its
 * own file. The constructor loads the colors and registers a preference listener, which dispose
 * removes. The document maps positions both ways: from rows to copy level and file line for
 * painting and the ruler, and from module lines back to rows for debugging. F4 or the context menu
 * opens the file under the last click in VelteraEditor.
 */
package com.veltera.plugins.editor.copyexpansion;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.actions.VelteraBaseAction;
import com.veltera.plugins.editor.util.ColorProvider;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class VelteraExpandedCopyEditor extends VelteraEditor {
	public static final String ID = "com.veltera.plugins.editor.VelteraExpandedCopyEditor";
	private Color copyFileBackground[];
	private IPropertyChangeListener listener;

	public VelteraExpandedCopyEditor() {
		setDocumentProvider( ExpandedCopyDocumentProvider.getInstance() );
		setRulerContextMenuId( "#ExpandedCopyEditorTextRulerContext" );

		loadCopyFileColors();
		// Any preference change, not only the color key, rebuilds the colors and repaints.
		listener = event -> {
			loadCopyFileColors();
			redraw();
		};
		VelteraEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener( listener );
	}

	@Override
	public void dispose() {
		// Otherwise the plugin-wide store keeps calling into this disposed editor.
		VelteraEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener( listener );
		super.dispose();
	}

	/**
	 * Parses "r,g,b;r,g,b" entries, so "200,230,255;255,240,200" gives two colors; no tokens gives
	 * an empty array and no tinting, and a short or non-numeric entry throws.
	 */
	private void loadCopyFileColors() {
		String colors = VelteraEditorPlugin.getStringFromStore( "veltera.copysource.colors" );
		StringTokenizer st = new StringTokenizer( colors, ";" );
		copyFileBackground = new Color[ st.countTokens() ];
		ColorProvider cp = VelteraEditorPlugin.getDefault().getColorProvider();
		for ( int i = 0; i < copyFileBackground.length; i++ ) {
			colors = st.nextToken();
			StringTokenizer st2 = new StringTokenizer( colors, "," );
			int r = Integer.parseInt( st2.nextToken() );
			int g = Integer.parseInt( st2.nextToken() );
			int b = Integer.parseInt( st2.nextToken() );
			copyFileBackground[ i ] = cp.getColor( new RGB( r, g, b ) );
		}
	}

	@Override
	protected void initializeConfiguration() {
		ExpandedCopyConfiguration config = new ExpandedCopyConfiguration( this );
		setSourceViewerConfiguration( config );
	}

	@Override
	public void lineGetBackground( LineBackgroundEvent event ) {
		ExpandedCopyDocument doc = ( ExpandedCopyDocument ) getViewer().getDocument();
		try {
			// Only add the background color for rows in a copy file
			int level = -1;
			// Widget and model offsets differ when text is hidden; a negative mapping falls back
			// to the raw widget offset.
			int offset = event.lineOffset;
			if ( getViewer() instanceof ITextViewerExtension5 ) {
				offset = ( ( ITextViewerExtension5 ) getViewer() ).widgetOffset2ModelOffset( offset );
				if ( offset < 0 ) {
					offset = event.lineOffset;
				}
			}
			// Level 1 maps to index 0 and lower levels stay untinted; with three colors, level 5
			// gives 4 % 3 = 1.
			level = doc.getCopyFileLevelOfOffset( offset ) - 1;
			if ( level >= 0 && copyFileBackground.length > 0 ) {
				event.lineBackground = copyFileBackground[ level % copyFileBackground.length ];
			}
		} catch ( BadLocationException e ) {
		}
		// Runs even when no tint was set or the lookup failed.
		super.lineGetBackground( event );
	}

	@Override
	protected void intRulerContextMenuAboutToShow( IMenuManager menu ) {
		// Replaces the ruler menu with just the RulerClick action, skipping the base entries.
		IAction action = getAction( "RulerClick" );
		if ( action != null ) {
			menu.add( action );
		}
	}

	@Override
	public boolean isReconcilingEnabled() {
		return false;
	}

	@Override
	public boolean isSourceFormatEnabled() {
		return false;
	}

	@Override
	public boolean isShowVerticalLinesEnabled() {
		return true;
	}

	/**
	 * The base class adds one to the value it renders, so one is subtracted and the ruler shows
	 * exactly the file-relative line.
	 */
	protected IVerticalRulerColumn createLineNumberRulerColumn() {
		return new LineNumberRulerColumn() {
			@Override
			protected String createDisplayString( int line ) {
				ExpandedCopyDocument doc = ( ExpandedCopyDocument ) VelteraExpandedCopyEditor.this.getViewer().getDocument();
				if ( doc != null ) {
					line = doc.getFileRelativeLine( line ) - 1;
				}
				return super.createDisplayString( line );
			}
		};
	}

	@Override
	protected void setupDocument( IDocument document ) {
		super.setupDocument( document );
		if ( document instanceof ExpandedCopyDocument ) {
			ExpandedCopyDocument doc = ( ExpandedCopyDocument ) document;
			doc.setEditor( this );
		}
	}

	/**
	 * Always clean, so the workbench never prompts to save this editor.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	protected void editorContextMenuAboutToShow( IMenuManager menu ) {
		super.editorContextMenuAboutToShow( menu );
		if ( getViewer() != null && getViewer().getTextWidget() != null ) {
			Action openEditor = new VelteraBaseAction( () -> openVelteraEditor() );
			openEditor.setText( IsresourceBundle.getString( "open_is_editor_lbl" ) + "\tF4" );
			menu.add( openEditor );
		}
	}

	@Override
	protected void createActions() {
		super.createActions();
		if ( getViewer() != null && getViewer().getTextWidget() != null ) {
			getViewer().getTextWidget().addKeyListener( KeyListener.keyPressedAdapter( event -> {
				if ( event.keyCode == SWT.F4 ) {
					openVelteraEditor();
				}
			} ) );
		}
	}

	@Override
	protected boolean canOpenVelteraCopyViewEditor() {
		return false;
	}

	/**
	 * Opens the copy file behind the last mouse-down line, or this editor's own file if there is
	 * none; the match flags reuse a VelteraEditor already open on that file.
	 */
	private void openVelteraEditor() {
		int line = getLastMouseDownLine();
		IFile file = ( ( ExpandedCopyDocument ) getViewer().getDocument() ).getCopyFile( line );
		if ( file == null ) {
			file = getFileEditorInput().getFile();
		}
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
					new FileEditorInput( file ), VelteraEditor.ID, true, IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID );
		} catch ( PartInitException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The incoming line is shifted by one and only the module path's file name is used, so
	 * "a/b/MAIN" looks up "MAIN".
	 */
	@Override
	public void setDebugCurrentLine( int line, String module ) {
		ExpandedCopyDocument doc = ( ExpandedCopyDocument ) getViewer().getDocument();
		line = doc.getDocumentLine( line + 1, new File( module ).getName() );
		super.setDebugCurrentLine( line, module );
	}
}
