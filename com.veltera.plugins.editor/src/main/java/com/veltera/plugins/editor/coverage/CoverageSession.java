/*
 * Session node for one coverage run, holding programs by name, a run timestamp and a record of
 * each run merged into it. merge builds a new session from several, taking the union of programs,
 * paragraphs and statements and raising each shared paragraph and statement to the better color
 * through getMaxColor. Totals sum over programs, and ratios use the same formula as
 * CoverageProgram.
 */
package com.veltera.plugins.editor.coverage;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class CoverageSession extends CoverageElement {
	private LinkedHashMap<String, CoverageProgram> programs = new LinkedHashMap<>();
	public long timestamp;
	public String fileName;
	/**
	 * Merged runs keyed by timestamp, so two runs with the same timestamp leave one entry.
	 */
	private LinkedHashMap<Long, Append> appended = new LinkedHashMap<>();
	
	public Collection<CoverageProgram> getPrograms() {
		return programs.values();	
	}
	
	public void addProgram( CoverageProgram program ) {
		programs.put( program.name, program );		
		program.setParent( this );
	}
	
	public CoverageProgram getProgram( String name ) {
		return programs.get( name );
	}
	
	public Collection<Append> getAppended() {
		return appended.values();
	}

	/**
	 * Treats timestamp as epoch milliseconds and formats it with a long date and medium time style
	 * in the default locale and time zone.
	 */
	public String getExecuted() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( timestamp );
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.MEDIUM );
		return df.format( cal.getTime() );
	}
	
	@Override
	public int getTotalParagraphs() {
		int totalParagraphs = 0;
		for ( CoverageProgram program : programs.values() ) {
			totalParagraphs += program.getTotalParagraphs();
		}
		return totalParagraphs;
	}
	
	@Override
	public int getMissedParagraphs() {
		int missedParagraphs = 0;
		for ( CoverageProgram program : programs.values() ) {
			missedParagraphs += program.getMissedParagraphs();
		}
		return missedParagraphs;
	}

	@Override
	public int getTotalStatements() {
		int totalStatements = 0;
		for ( CoverageProgram program : programs.values() ) {
			totalStatements += program.getTotalStatements();
		}
		return totalStatements;
	}
	
	@Override
	public int getMissedStatements() {
		int missedStatements = 0;
		for ( CoverageProgram program : programs.values() ) {
			missedStatements += program.getMissedStatements();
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
	
	@Override
	public String toString() {
		StringBuilder txt = new StringBuilder( name );
		txt.append( " (" ).append( getExecuted() ).append( ')' );
		return txt.toString();
	}
	
	/**
	 * Sorts the caller's array in place, newest first, and names and dates the result after the
	 * newest run; that run is then dropped from appended, leaving only the older runs there. The
	 * array must not be empty.
	 */
	public static CoverageSession merge( CoverageSession[] sessions ) {
// sort desc by timestamp
		Arrays.sort( sessions, new Comparator<CoverageSession>() {
			@Override
			public int compare( CoverageSession s1, CoverageSession s2 ) {
				// Taking the sign of the difference instead of casting it to int keeps large
				// millisecond gaps from being truncated.
				long diff = s2.timestamp - s1.timestamp;
				return diff > 0 ? 1 : ( diff < 0 ? -1 : 0 );
			}				
		} );
// create merged session
		CoverageSession session = new CoverageSession();
		session.name = sessions[ 0 ].name;
		session.timestamp = sessions[ 0 ].timestamp;
		session.mergeWith( sessions );
		session.appended.remove( sessions[ 0 ].timestamp );
		return session;
	}
	
	/**
	 * A program not yet present is added as the same object, its parent becoming this session; a
	 * paragraph missing from an existing program is copied by name and color but shares the
	 * statement objects, each also entered in statementColorMap. Later color upgrades therefore
	 * change objects still reachable from the source sessions, and a statement red in one run and
	 * green in another ends green.
	 */
	public void mergeWith( CoverageSession[] sessions ) {
		for ( CoverageSession session : sessions ) {
			appended.put( session.timestamp, new Append( session.name, session.timestamp ) );
			for ( CoverageProgram program : session.getPrograms() ) {
				CoverageProgram program0 = getProgram( program.name );
				if ( program0 == null ) {
					addProgram( program );
				} else {
					for ( CoverageParagraph paragraph : program.getParagraphs() ) {
						CoverageParagraph paragraph0 = program0.getParagraph( paragraph.name );
						if ( paragraph0 == null ) {
							paragraph0 = new CoverageParagraph();
							paragraph0.name = paragraph.name;
							paragraph0.color = paragraph.color;
							for ( CoverageStatement statement : paragraph.getStatements() ) {
								paragraph0.addStatement( statement );
								program0.statementColorMap.put( statement, statement );
							}
							program0.addParagraph( paragraph0 );
						} else {
							paragraph0.color = CoverageElement.getMaxColor( paragraph0.color, paragraph.color );
							for ( CoverageStatement statement : paragraph.getStatements() ) {
								CoverageStatement statement0 = paragraph0.getStatement( statement );
								if ( statement0 == null ) {
									paragraph0.addStatement( statement );
									program0.statementColorMap.put( statement, statement );
								} else {
									statement0.color = CoverageElement.getMaxColor( statement0.color, statement.color );								
								}
							}
						}
					}
				}
			}
		}
	}		
	
	/**
	 * Name and timestamp of one run folded into a merged session.
	 */
	public static class Append {
		public final long timestamp;
		public final String name;
		
		public Append( String name, long timestamp ) {
			this.name = name;
			this.timestamp = timestamp;
		}
	}
}
