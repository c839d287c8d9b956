/*
 * Contract for a coverage view: a color and a copy-file index for each source line of a project's
 * file.
 */
package com.veltera.plugins.editor.views;

import org.eclipse.swt.graphics.Color;

public interface ICoverageView {

	public Color getStatementColor(String projectName, int fileid, int line);
	
    public int getCopyFileIndex(String file, int fileid, int line);
	
}
