/*
 * A line's coverage color, ordered by file index then line, so TreeMaps treat equal pairs as one
 * key.
 */
package com.veltera.plugins.editor.coverage;

public class CoverageStatement implements Comparable<CoverageStatement> {
	public int lineNumber;
	public String fileName;
	public int fileIndex;
	public String color;
	
	@Override
	public int compareTo( CoverageStatement s ) {
		int cmp = this.fileIndex - s.fileIndex;
		if ( cmp == 0 ) {
			cmp = this.lineNumber - s.lineNumber;
		}
		return cmp;
	}
}
