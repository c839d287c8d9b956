/*
 * Program node holding its paragraphs by name in insertion order plus a separate statement map;
 * its counts sum those of its paragraphs, and each ratio is one minus the missed share, or 0 when
 * there is nothing to count.
 */
package com.veltera.plugins.editor.coverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CoverageProgram extends CoverageElement {
	/**
	 * Re-adding a name replaces the paragraph but keeps its original position in the order.
	 */
	private LinkedHashMap<String, CoverageParagraph> paragraphs = new LinkedHashMap<>();
	/**
	 * Filled apart from the paragraphs, for example by CoverageSession.mergeWith, keyed by file
	 * index and line; getCopyStatements reads only this map.
	 */
	public Map<CoverageStatement, CoverageStatement> statementColorMap = new TreeMap<>();
	public String fileName;

	public Collection<CoverageParagraph> getParagraphs() {
		return paragraphs.values();
	}

	public void addParagraph( CoverageParagraph paragraph ) {
		paragraphs.put( paragraph.name, paragraph );
		paragraph.setParent( this );
	}

	public CoverageParagraph getParagraph( String name ) {
		return paragraphs.get( name );
	}

	@Override
	public int getTotalParagraphs() {
		return paragraphs.size();
	}

	/**
	 * A paragraph counts as missed only when its own color is red, whatever its statements say.
	 */
	@Override
	public int getMissedParagraphs() {
		int missedParagraphs = 0;
		for ( CoverageParagraph paragraph : getParagraphs() ) {
			if ( "red".equals( paragraph.color ) ) {
				missedParagraphs++;
			}
		}
		return missedParagraphs;
	}

	@Override
	public int getTotalStatements() {
		int totalStatements = 0;
		for ( CoverageParagraph paragraph : getParagraphs() ) {
			totalStatements += paragraph.getTotalStatements();
		}
		return totalStatements;
	}

	@Override
	public int getMissedStatements() {
		int missedStatements = 0;
		for ( CoverageParagraph paragraph : getParagraphs() ) {
			missedStatements += paragraph.getMissedStatements();
		}
		return missedStatements;
	}

	@Override
	public double getStatementCoverageRatio() {
		int missedStatementCount = getMissedStatements();
		int totalStatementCount = getTotalStatements();
		double ratio = 0;
		if ( totalStatementCount > 0 ) {
			ratio = 1 - ( ( double ) missedStatementCount / ( double ) totalStatementCount );
		}
		return ratio;
	}

	/**
	 * Example: 10 paragraphs, 2 of them red, gives 1 - 2/10 = 0.8.
	 */
	@Override
	public double getParagraphCoverageRatio() {
		int missedParagraphCount = getMissedParagraphs();
		int totalParagraphCount = getTotalParagraphs();
		double ratio = 0;
		if ( totalParagraphCount > 0 ) {
			ratio = 1 - ( ( double ) missedParagraphCount / ( double ) totalParagraphCount );
		}
		return ratio;
	}

	/**
	 * Returns a new list, in file-index and line order, of the map entries that are copy
	 * statements.
	 */
	public Collection<CoverageCopyStatement> getCopyStatements() {
		List<CoverageCopyStatement> copyStatements = new ArrayList<>();
		for ( CoverageStatement statement : statementColorMap.values() ) {
			if ( statement instanceof CoverageCopyStatement ) {
				copyStatements.add( ( CoverageCopyStatement ) statement );
			}
		}
		return copyStatements;
	}
}
