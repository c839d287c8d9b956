package com.veltera.plugins.editor.tests.projects;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

/** UI helpers of the project tests: wizards from the workbench registries, widgets of a page. */
final class Ui {

	private Ui() {
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Creates (without opening) the dialog of a wizard taken from a workbench registry. */
	static WizardDialog wizard(IWizardDescriptor descriptor, IStructuredSelection selection) throws Exception {
		IWorkbenchWizard wizard = descriptor.createWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		dialog.create();
		return dialog;
	}

	static IWorkbenchWizard newWizard(String id, IStructuredSelection selection, WizardDialog[] dialog) throws Exception {
		dialog[0] = wizard(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(id), selection);
		return (IWorkbenchWizard) dialog[0].getCurrentPage().getWizard();
	}

	/** Checks the item of a check tree named text, as a click on its box does. */
	static void check(Tree tree, String text) {
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals(text)) {
				item.setChecked(true);
				Event e = new Event();
				e.item = item;
				e.detail = SWT.CHECK;
				tree.notifyListeners(SWT.Selection, e);
			}
		}
	}

	static String text(IFile file) throws Exception {
		try (InputStream in = file.getContents(true)) {
			return text(in);
		}
	}

	static String text(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.ISO_8859_1);
	}
}
