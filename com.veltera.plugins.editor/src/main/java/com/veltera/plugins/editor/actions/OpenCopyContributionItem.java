package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.VelteraEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageService;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Dynamic menu entry that offers the open-copy command only when the ruler line last clicked in an
 * VelteraEditor carries a copy annotation.
 */
public class OpenCopyContributionItem extends CompoundContributionItem implements IWorkbenchContribution {
	private IServiceLocator serviceLocator;

	@Override
	protected IContributionItem[] getContributionItems() {
		IPageService ps = serviceLocator.getService(IPageService.class);
		IEditorPart part = ps.getActivePage().getActiveEditor();
		List<IContributionItem> l = new ArrayList<>();
		VelteraEditor editor = null;
		if (part instanceof VelteraEditor) {
			editor = (VelteraEditor) part;
		} else if (part instanceof FormEditor) {
			// A multi-page form editor is unwrapped to its active page, so the entry also appears
			// when an VelteraEditor is hosted as a page.
			FormEditor formeditor = (FormEditor) part;
			if (formeditor.getActiveEditor() instanceof VelteraEditor) {
				editor = (VelteraEditor) formeditor.getActiveEditor();
			}
		}
		if (editor != null && editor.getCopyAnnotation(editor.getVRuler().getLineOfLastMouseButtonActivity()) != null) {
			l.add(new CommandContributionItem(
					new CommandContributionItemParameter(serviceLocator, null,
							"com.veltera.plugins.editor.commands.openCopy", CommandContributionItem.STYLE_PUSH)));
		}
		// Returns an empty array, never null, when no entry applies.
		return l.toArray(new IContributionItem[l.size()]);
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}
}
