/* Stand-in for the vendor's compiler interface IVariableDeclaration (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

/**
 * A data description entry.
 */
public interface IVariableDeclaration {
	IToken getNameToken();

	String getName();

	int getLevel();

	boolean isFiller();

	/**
	 * The number of the item among those of the same name, 0 when the name is unique.
	 */
	int getProg();

	/**
	 * The enclosing item, not the item this one redefines; null at the top level.
	 */
	IVariableDeclaration getParentNoRedefines();

	/**
	 * The subordinate items; an empty list when there are none.
	 */
	IVariableDeclarationList getChildren();

	String getPicture();

	boolean isAnyLength();

	String getUsage();

	/**
	 * The TYPE or class name the item is declared with, or null.
	 */
	String getTypeName();

	String getClassName();

	boolean isObjectReference();

	String getValue();

	/**
	 * The values of a level 88 item, as written.
	 */
	String getValues();

	/**
	 * The handle kind of a HANDLE item, 0 when it has none.
	 */
	int getHandleType();

	/**
	 * The control kind of a HANDLE OF control item, 0 when it has none.
	 */
	int getControlHandle();

	/**
	 * The item counting the occurrences of a dynamic table, or null.
	 */
	IVariableName getCapacity();
}
