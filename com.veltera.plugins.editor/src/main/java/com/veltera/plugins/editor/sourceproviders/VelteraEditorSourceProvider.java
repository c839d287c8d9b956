/*
 * Publishes two source variables: the text selected in a Veltera editor, and whether such an
 * editor is active. Selection events, part activation and page switches in the watched form editor
 * feed selectionChanged or pageChanged, which recompute the values. A part listener is attached to
 * each opened window alongside the parent's selection listener.
 */
package com.veltera.plugins.editor.sourceproviders;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraMultiPageEditor;

import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.services.IServiceLocator;

public class VelteraEditorSourceProvider extends SelectionSourceProvider
	implements IPageChangedListener, IPartListener {

	public static final String VELTERA_EDITOR_SELECTION = "com.veltera.plugins.editor.variables.VelteraEditorSelection"; //$NON-NLS-1$
	public static final String VELTERA_EDITOR_ACTIVE = "com.veltera.plugins.editor.variables.VelteraEditorActive"; //$NON-NLS-1$

	private FormEditor formEditor;

	@Override
	public void initialize(IServiceLocator locator) {
		super.initialize(locator);
		// Empty text and false are stored without firing a change until the first selection or
		// activation arrives.
		setInitialState(
			new String[]{VELTERA_EDITOR_SELECTION, VELTERA_EDITOR_ACTIVE},
			new Object[]{"", Boolean.FALSE}); //$NON-NLS-1$
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		Object selectedText = ""; //$NON-NLS-1$
		Boolean velteraEditorActive = Boolean.FALSE;
		if (part instanceof FormEditor && part.getAdapter(VelteraEditor.class) != null) {
			// Only one form editor is watched at a time: the previous one loses its page listener
			// before the new one gets it, so pageChanged reads the editor it is registered on.
			if (formEditor != null) {
				formEditor.removePageChangedListener(this);
			}
			formEditor = (FormEditor)part;
			formEditor.addPageChangedListener(this);
			if (selection instanceof TextSelection) {
				selectedText = ((TextSelection)selection).getText();
			}
			// A multi-page editor decides for itself; any other form editor counts as active only
			// while its active page is an VelteraEditor.
			if (formEditor instanceof VelteraMultiPageEditor) {
				velteraEditorActive = ((VelteraMultiPageEditor)formEditor).isVelteraEditorActive();
			} else {
				velteraEditorActive = (formEditor.getActiveEditor() instanceof VelteraEditor);
			}
		} else if (part instanceof VelteraEditor) {
			if (selection instanceof TextSelection) {
				selectedText = ((TextSelection)selection).getText();
			}
			// A plain Veltera editor counts as active; any other part resets both values to empty
			// text and false.
			velteraEditorActive = Boolean.TRUE;
		}
		setCurrentState(
			new String[]{VELTERA_EDITOR_SELECTION, VELTERA_EDITOR_ACTIVE},
			new Object[]{selectedText, velteraEditorActive});
	}

	/*
	* From IPageChangedListener
	*/
	public void pageChanged(PageChangedEvent event) {
		// Only the active flag is refreshed here; the selected text stays as last reported.
		boolean velteraEditorActive = (formEditor.getActiveEditor() instanceof VelteraEditor);
		setCurrentState(
			new String[]{VELTERA_EDITOR_ACTIVE},
			new Object[]{velteraEditorActive});
	}
	
	/*
	* From IPartListener
	*/
	public void partActivated(IWorkbenchPart part) {
		// Re-running selectionChanged with the page's current selection updates the state on
		// activation even when no selection event follows.
		selectionChanged(part, part.getSite().getPage().getSelection());
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}

	/*
	* From parent class
	*/
	@Override
	public void windowClosed(IWorkbenchWindow window) {
		super.windowClosed(window);
		// Detaches the part listener only if the closing window still has an active page; the
		// parent has already removed the selection listener.
		if(window.getActivePage() != null) {
			// Remove part listener
			window.getActivePage().removePartListener(this);
		}
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		super.windowOpened(window);
		// Add part listener
		window.getActivePage().addPartListener(this);
	}

	/*
	 * From parent class
	 */
	@Override
	protected int getPriority() {
		return 65536;
	}
}
