package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.VelteraEditorPlugin;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.InputStream;

public class IsXmlDecoder extends XMLDecoder implements ExceptionListener {

	public IsXmlDecoder(InputStream in) {
		super(in);
		checkClassLoader();
		setExceptionListener(this);
	}
	
	public void exceptionThrown(Exception e) {
	}

	/*
	 * To manage in the right way the xml serialization we must change the
	 * context class loader in order to get the right one
	 */
	private void checkClassLoader() {
		ClassLoader loader = VelteraEditorPlugin.getDefault().getDefaultClassLoader();
		if (Thread.currentThread().getContextClassLoader() != loader) {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
}
