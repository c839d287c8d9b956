/*
 * Supplies the compare framework with a TextMergeViewer whose text widgets all get a line-style
 * listener. Each listener styles a line through VelteraEditor's static lineGetStyle, using a
 * compiler and token set it fetches from Factory with null arguments.
 */
package com.veltera.plugins.editor;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.Factory;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds the compare viewer for COBOL sources, colouring lines with VelteraEditor's styling.
 */
public class VelteraViewerCreator implements IViewerCreator {

    public VelteraViewerCreator() {
    }

    public Viewer createViewer(Composite parent, CompareConfiguration config) {
        return new MyTextMergeViewer(parent, config) ;
    }
    private static class MyTextMergeViewer extends TextMergeViewer {
    	MyTextMergeViewer(Composite parent, CompareConfiguration config) {
			super(parent, config);
		}
		/**
		 * Runs for each text viewer the merge viewer configures, giving each pane its own
		 * listener.
		 */
		protected void configureTextViewer(TextViewer textViewer) {
    		textViewer.getTextWidget().addLineStyleListener(new MyLineStyleListener());
    	}
    	public void setInput(Object input) {
    		super.setInput(input);
    	}
    }
    private static class MyLineStyleListener implements LineStyleListener {
        /**
         * Fetched once per listener instance, so once for every text viewer configured above.
         */
        private ICompiler compiler = Factory.getCompiler(null);
        private CompilerTokens tks = Factory.getCompilerTokens(null);
    	public void lineGetStyle(LineStyleEvent event) {
    		// Styles are computed again on each request from the line text and its offset, with
    		// null passed as the third argument.
    		event.styles=VelteraEditor.lineGetStyle(event.lineText, event.lineOffset, null, compiler, tks);
    	}	
    }
}
