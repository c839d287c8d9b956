/*
 * Supplies launchable adapters for file editor inputs and workspace files that
 * PluginUtilities.isSourceFile accepts, gated by bits of the veltera.rundebugas preference. The
 * constructor reads that preference and registers a listener that updates appFlags on change.
 * getAdapter checks the flag bit, builds a new adapter on each successful request, and otherwise
 * returns null.
 */
package com.veltera.plugins.editor.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.part.FileEditorInput;

public class GenericAdapterFactory implements IAdapterFactory {

	/**
	 * Bit 1 enables VelteraLaunchable and bit 2 VelteraWD2Launchable. The value is read from the
	 * "veltera.rundebugas" preference and kept current by the listener.
	 */
	private int appFlags;

	public GenericAdapterFactory() {
		appFlags = com.veltera.plugins.editor.VelteraEditorPlugin.getIntFromStore("veltera.rundebugas");
		// A new value that is not an integer is ignored, so appFlags keeps its previous setting.
		com.veltera.plugins.editor.VelteraEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(event -> {
			if (event.getProperty().equals("veltera.rundebugas")) {
				try {
					appFlags = Integer.parseInt(event.getNewValue().toString());
				} catch (NumberFormatException e) {
				}
			}
		});		
	}
	
	@Override
	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
		if (adapterType == VelteraLaunchable.class) {
			if ((appFlags & 1) != 1)
				return null;
			// An editor input is judged by its underlying file, so editors and resources follow
			// the same rule.
			if (adaptableObject instanceof FileEditorInput) {
				FileEditorInput fei = (FileEditorInput) adaptableObject;
				if (PluginUtilities.isSourceFile(fei.getFile()))
					return new VelteraLaunchable();
			} else if (adaptableObject instanceof IFile) {
				IFile f = (IFile) adaptableObject;
				if (PluginUtilities.isSourceFile(f))
				return new VelteraLaunchable();
			}
		} else if (adapterType == VelteraWD2Launchable.class) {
			if ((appFlags & 2) != 2)
				return null;
			// The WD2 adapter also needs PluginUtilities.isWD2Enabled, which is checked on each
			// request.
			if (!PluginUtilities.isWD2Enabled())
				return null;
			if (adaptableObject instanceof FileEditorInput) {
				FileEditorInput fei = (FileEditorInput) adaptableObject;
				if (PluginUtilities.isSourceFile(fei.getFile()))
					return new VelteraWD2Launchable();
			} else if (adaptableObject instanceof IFile) {
				IFile f = (IFile) adaptableObject;
				if (PluginUtilities.isSourceFile(f))
				return new VelteraWD2Launchable();
			}
		}
		return null;
	}
	@Override
	public Class[] getAdapterList() {
		// Lists VelteraLaunchable as the adapter type this factory reports.
		return new Class[] { VelteraLaunchable.class };
	}

}
