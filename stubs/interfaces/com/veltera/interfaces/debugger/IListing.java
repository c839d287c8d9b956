/* Stand-in for the vendor's debugger interface (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.debugger;

/**
 * The listing of a program: its source with the copy files expanded.
 */
public interface IListing {
	String[] getLines();
	int getLength();
	int toListingLine(int line, int fileIndex);
	/**
	 * Returns the line and the file index of a listing line, or null past the end.
	 */
	int[] toCobolLine(int listingLine);
}
