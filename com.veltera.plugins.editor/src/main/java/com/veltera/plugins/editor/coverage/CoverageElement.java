/*
 * Base of the session, program and paragraph nodes, holding a name and parent link; counts and
 * ratios stay zero unless a subclass overrides them.
 */
package com.veltera.plugins.editor.coverage;

public class CoverageElement {
	public String name;
	private CoverageElement parent;

	public CoverageElement getParent() {
		return parent;
	}

	public void setParent( CoverageElement parent ) {
		this.parent = parent;
	}

	public int getTotalParagraphs() {
		return 0;
	}

	public int getMissedParagraphs() {
		return 0;
	}

	public int getTotalStatements() {
		return 0;
	}

	public int getMissedStatements() {
		return 0;
	}

	public double getStatementCoverageRatio() {
		return 0;
	}

	public double getParagraphCoverageRatio() {
		return 0;
	}

	/**
	 * Green beats any color and yellow beats all but green; otherwise color2 wins, so
	 * ("red","yellow") and ("yellow","red") both give yellow.
	 */
	public static String getMaxColor( String color1, String color2 ) {
		String color = color2;
		if ( "green".equals( color1 ) ) {
			color = color1;
		} else if ( "yellow".equals( color1 ) ) {
			if ( "green".equals( color2 ) ) {
				color = color2;
			} else {
				color = color1;
			}
		}
		return color;
	}
}
