package com.veltera.plugins.editor.util.intf;

/**
 * A class to use to encapsulate the data monitor tree nodes
 */
public class DebuggerUserObject {

	/**
	 * The name of a data resource
	 */
	private String name;

	/**
	 * The value of a data resource
	 */
	private String value;

	/**
	 * A flag to keep the hex representation information
	 */
	private boolean isHex;

	/**
	 * Constructs a new DebuggerUserObject. This object contains name and value
	 * of a datum and a flag to keep the hex representation of the value.
	 * 
	 * @param name
	 *            the name of the variable
	 * @param value
	 *            the value of the variable to monitor
	 */
	public DebuggerUserObject(String name, String value) {
		this.name = "";
		// setData stores both arguments as given, so either may be null. The hex flag is not part
		// of the data and stays false until setHex is called.
		setData(name, value);
	}

	/**
	 * Returns the data contained in this object
	 * 
	 * @return the name and the value of this object
	 */
	@Override
	public String toString() {
		// With a null value only the name is returned, with no " = " suffix, so a node can show
		// just a label. If both are null the result is null. A null name with a value yields "null
		// = value".
		String result = name;
		if (value != null) {
			result += " = " + value;
		}
		return result;
	}
	
	/**
	 * Assigns variable value.
	 * 
	 * @param name
	 *            the variable name
	 * @param value
	 *            the variable value
	 */
	public void setData(String name, String value) {
        this.name = name;
        this.value = value;
	}

	/**
	 * Assigns hex flag status.
	 * 
	 * @param hex
	 *            the boolean hex flag
	 */
	public void setHex(boolean hex) {
		isHex = hex;
	}
	
	/**
	 * Return the hex flag.
	 * 
	 * @return the boolean hex flag
	 */
	public boolean isHex() {
		return isHex;
	}

	/**
	 * Returns this object's name
	 * 
	 * @return the name of this object
	 */
	public String getVarName() {
		return name;
	}
	
	/**
	 * Returns this object's value
	 * 
	 * @return the value of this object
	 */
	public String getVarValue() {
		return value;
	}
}
