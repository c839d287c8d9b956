/*
 * Paragraph node holding its statements ordered by file index then line, with its own color that
 * can override statement colors when counting misses.
 */
package com.veltera.plugins.editor.coverage;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CoverageParagraph extends CoverageElement {
	public String color;

	/**
	 * Keyed by the statement itself, so two statements at the same file index and line share one
	 * entry.
	 */
	private Map<CoverageStatement, CoverageStatement> statements = new TreeMap<>();

	public Collection<CoverageStatement> getStatements() {
		return statements.values();
	}

	public void addStatement( CoverageStatement statement ) {
		statements.put( statement, statement );
	}

	public CoverageStatement getStatement( CoverageStatement statement ) {
		return statements.get( statement );
	}

	@Override
	public int getTotalStatements() {
		return statements.size();
	}

	/**
	 * A red paragraph counts every statement as missed; otherwise only red statements count, so 1
	 * red of 4 gives 1 missed and a ratio of 0.75.
	 */
	@Override
	public int getMissedStatements() {
		if ( "red".equals( color ) ) {
			return getTotalStatements();
		} else {
			int missedStatements = 0;
			for ( CoverageStatement statement : getStatements() ) {
				if ( "red".equals( statement.color ) ) {
					missedStatements++;
				}
			}
			return missedStatements;
		}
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
}
