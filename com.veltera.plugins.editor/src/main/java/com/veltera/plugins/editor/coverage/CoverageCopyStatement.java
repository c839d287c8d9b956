/*
 * Statement record that also carries a copy file name and index.
 */
package com.veltera.plugins.editor.coverage;

public class CoverageCopyStatement extends CoverageStatement {
	public String copyFileName;
	public int copyFileIndex;
}
