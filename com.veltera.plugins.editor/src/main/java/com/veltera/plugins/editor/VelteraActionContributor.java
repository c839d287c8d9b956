/*
 * Wires the editor's toolbar buttons and global command handlers to whichever VelteraEditor is
 * currently active. The constructor builds each action once with no editor attached;
 * setActiveEditor then reattaches the comment, shift and find actions to the new editor and
 * rebuilds the undo and redo handlers on that editor's undo context. The toolbar layout is fixed
 * by contributeToToolBar and does not change per editor. Passing null detaches the find action,
 * which dispose relies on before removing the page listeners. Every non-null part handed to this
 * contributor is expected to be a VelteraEditor.
 */
package com.veltera.plugins.editor;

import com.veltera.plugins.editor.actions.AddCommentAction;
import com.veltera.plugins.editor.actions.RemoveCommentAction;
import com.veltera.plugins.editor.actions.ToggleCommentAction;
import com.veltera.plugins.editor.handlers.GlobalHandler;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IAbstractTextEditorHelpContextIds;
import org.eclipse.ui.texteditor.ResourceAction;
import org.eclipse.ui.texteditor.ShiftAction;

/**
 * Contributes the editor's actions to the toolbar and global action handlers.
 */
public class VelteraActionContributor extends TextEditorActionContributor {
	/**
	 * The editor most recently activated through this contributor; it is compared against the next
	 * part to detect re-activation of the same editor.
	 */
	private VelteraEditor editor;	
	private RetargetAction undo;
	private RetargetAction redo;
	/**
	 * Recreated on every activation; the previous one is disposed first so only one handler per
	 * command stays live.
	 */
	private UndoActionHandler undoHandler;
	private RedoActionHandler redoHandler;
	private ToggleCommentAction toggleComment;
	private AddCommentAction addComment;
	private RemoveCommentAction removeComment;	
	private ShiftRightAction shiftRight;
	private ShiftLeftAction shiftLeft;
	private FindAction find;
	
	public VelteraActionContributor() {
		super();

		ISharedImages sharedImages= PlatformUI.getWorkbench().getSharedImages();
	
		// Retarget actions carry only label, tooltip and icons here; they delegate to whatever
		// global handler the active part registers under the undo or redo id.
		undo= new RetargetAction(ActionFactory.UNDO.getId(), IsresourceBundle.getString("undoactioncontr.name"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		undo.setToolTipText(IsresourceBundle.getString("undotypingactioncontr.name")); //$NON-NLS-1$
		undo.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
		undo.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
	
		redo= new RetargetAction(ActionFactory.REDO.getId(), IsresourceBundle.getString("redoactioncontr.name"), IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		redo.setToolTipText(IsresourceBundle.getString("redotypingactioncontr.name")); //$NON-NLS-1$
		redo.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		redo.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		
		// The comment actions get their editor later through setActiveEditor, so they are inert
		// until an editor is activated.
		toggleComment= new ToggleCommentAction(
				IsresourceBundle.getString("toggleCommentAction.label"), //$NON-NLS-1$
				IsresourceBundle.getString("toggleCommentAction.tooltip"), //$NON-NLS-1$
				VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/togglecomment.png")); //$NON-NLS-1$			
		
		addComment= new AddCommentAction(
				IsresourceBundle.getString("addCommentAction.label"), //$NON-NLS-1$
				IsresourceBundle.getString("addCommentAction.tooltip"), //$NON-NLS-1$
				VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/addcomment.png")); //$NON-NLS-1$
		removeComment= new RemoveCommentAction(
				IsresourceBundle.getString("removeCommentAction.label"), //$NON-NLS-1$
				IsresourceBundle.getString("removeCommentAction.tooltip"), //$NON-NLS-1$
				VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/removecomment.png")); //$NON-NLS-1$
		
		// Shift actions are built with no editor and receive one in doSetActiveEditor; the action
		// definition ids tie them to the standard shift key bindings.
		shiftRight= new ShiftRightAction();
		shiftRight.setHelpContextId("org.eclipse.ui.ShiftRight_action_context"); //$NON-NLS-1$
		shiftRight.setActionDefinitionId("org.eclipse.ui.edit.text.shiftRight"); //$NON-NLS-1$
		
		shiftLeft= new ShiftLeftAction();
		shiftLeft.setHelpContextId("org.eclipse.ui.ShiftLeft_action_context"); //$NON-NLS-1$
		shiftLeft.setActionDefinitionId("org.eclipse.ui.edit.text.shiftLeft"); //$NON-NLS-1$
		
		find = new FindAction();
		find.setHelpContextId(IAbstractTextEditorHelpContextIds.FIND_ACTION);
		find.setActionDefinitionId("org.eclipse.ui.edit.findReplace"); //$NON-NLS-1$
		
	}
	
	
	/* 
	 * @see org.eclipse.ui.editors.text.TextEditorActionContributor#contributeToToolBar(IToolBarManager)
	 */
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		// The base contribution comes first, and the custom buttons follow in groups split by
		// separators: find, undo and redo, comment actions, shift actions.
		super.contributeToToolBar(toolBarManager);
		toolBarManager.add(new Separator());
		toolBarManager.add(find);
		toolBarManager.add(new Separator());
		toolBarManager.add(undo);
		toolBarManager.add(redo);
		toolBarManager.add(new Separator());
		toolBarManager.add(addComment);
		toolBarManager.add(removeComment);
		toolBarManager.add(toggleComment);	
		toolBarManager.add(new Separator());
		toolBarManager.add(shiftLeft);
		toolBarManager.add(shiftRight);
	}
	
	protected void doSetActiveEditor(IEditorPart part) {
		// When the same editor is activated again, the base class's editor is first cleared so the
		// following call sets that part anew.
		if (part != null && part == editor) {
			super.setActiveEditor(null);
		}

		super.setActiveEditor(part);

		// This calls super.setActiveEditor rather than this class's override, so doSetActiveEditor
		// does not recurse into itself.
		if (part != null) {
			// Any non-null part must be an VelteraEditor, or this cast throws.
			editor = (VelteraEditor)part;

			// Gives the editor a back-reference to this contributor.
			editor.setContributor(this);

			toggleComment.setActiveEditor(null, editor);
			addComment.setActiveEditor(null, editor);
			removeComment.setActiveEditor(null, editor);
			
			shiftRight.setEditor(editor);			
			shiftRight.update();
			shiftLeft.setEditor(editor);			
			shiftLeft.update();
			
			// A fresh FindReplaceAction bound to the new editor replaces the one for the previous
			// editor, so the toolbar find button always targets the active editor.
			find.findReplace = new FindReplaceAction(IsresourceBundle.getBundle(), "findAction.", editor); //$NON-NLS-1$
			find.setEnabled(true);
			
			IUndoContext undoContext = null;
			
			IUndoManager undoManager = editor.getViewer().getUndoManager();
			// The viewer's own undo context is used when available so the handlers act on that
			// viewer's edit history; otherwise the handlers get a new, separate context.
			if (undoManager instanceof TextViewerUndoManager) {
				undoContext = ((TextViewerUndoManager) undoManager).getUndoContext();
			} else {
				undoContext = new UndoContext();
			}
			
			if (undoHandler != null) {
				undoHandler.dispose();
			}
			if (redoHandler != null) {
				redoHandler.dispose();
			}
			// Both handlers are bound to the editor's site and the same context, so undo and redo
			// operate on one shared history.
			undoHandler = new UndoActionHandler(part.getSite(), undoContext);
			redoHandler = new RedoActionHandler(part.getSite(), undoContext);
			getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), undoHandler);
			getActionBars().setGlobalActionHandler(ActionFactory.REDO.getId(), redoHandler);
			// The comment commands are routed through GlobalHandler by command id, so key bindings
			// reach the actions now attached to this editor.
			GlobalHandler.setGlobalAction("com.veltera.plugins.editor.commands.toggleComment", toggleComment);
			GlobalHandler.setGlobalAction("com.veltera.plugins.editor.commands.addComment", addComment);
			GlobalHandler.setGlobalAction("com.veltera.plugins.editor.commands.removeComment", removeComment);
			

			// Each activation adds the retarget actions as page part listeners so they follow
			// later part changes.
			getPage().addPartListener(undo);
			getPage().addPartListener(redo);
			// A part that is already active fires no new activation event, so the retarget actions
			// are told about it directly.
			IWorkbenchPart activePart= getPage().getActivePart();
			if (activePart != null) {
				undo.partActivated(activePart);
				redo.partActivated(activePart);
			}
		} else {
			// With no editor, find is disabled and its delegate dropped; the other actions keep
			// their last editor.
			find.findReplace = null;
			find.setEnabled(false);
		}
	}
	
	/*
	 * @see IEditorActionBarContributor#setActiveEditor(IEditorPart)
	 */
	public void setActiveEditor(IEditorPart part) {		
		// The base class is updated before the per-editor rewiring in doSetActiveEditor.
		super.setActiveEditor(part);
		doSetActiveEditor(part);
	}
	
	/*
	 * @see IEditorActionBarContributor#contributeToStatusLine(IStatusLineManager)
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		super.contributeToStatusLine(statusLineManager);
	}
	
	/*
	 * @see IEditorActionBarContributor#dispose()
	 */
	public void dispose() {
		// Detaching first disables find and clears the base class's editor before the listeners
		// are removed and the base contributor disposes.
		doSetActiveEditor(null);
		getPage().removePartListener(undo);
		getPage().removePartListener(redo);
		super.dispose();
	}
	
	private static class ShiftRightAction extends ShiftAction {
		ShiftRightAction() {
			// A null editor here is replaced by setEditor on activation; the resource prefix
			// selects this action's label and tooltip keys in the bundle.
			super(IsresourceBundle.getBundle(), "shiftRightAction.", null, ITextOperationTarget.SHIFT_RIGHT); //$NON-NLS-1$
		}
	}
	
	private static class ShiftLeftAction extends ShiftAction {
		ShiftLeftAction() {
			super(IsresourceBundle.getBundle(), "shiftLeftAction.", null, ITextOperationTarget.SHIFT_LEFT); //$NON-NLS-1$
		}
	}
	
	/**
	 * A stable toolbar action whose work is delegated to a FindReplaceAction swapped in per
	 * editor; this avoids rebuilding the toolbar item on each editor change.
	 */
	private static class FindAction extends ResourceAction {
		FindReplaceAction findReplace;
		public FindAction() {						
			super(IsresourceBundle.getBundle(), "findAction."); //$NON-NLS-1$
			
			// Starts disabled because no FindReplaceAction exists until an editor is activated.
			setEnabled(false);
		}
		@Override
		public void run() {
			// A run with no delegate does nothing, which covers clicks made while no editor is
			// active.
			if (findReplace!=null) {
				findReplace.run();
			}
		}
		
	}
	
	
}
