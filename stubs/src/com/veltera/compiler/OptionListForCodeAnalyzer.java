/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The options of an analysis. The -c= and -conly= arguments, which name extra configuration
 * files, are kept apart from the compiler options.
 */
class OptionListForCodeAnalyzer extends OptionList implements IOptionListForCodeAnalyzer {

	private String optionC;
	private String optionCONLY;
	private Token lastPropName;
	private int lastSourceFormat;
	private PropertyChangeListener listener;
	private boolean propertiesRestored;

	OptionListForCodeAnalyzer(String[] args) {
		super(new String[0]);
		List<String> rest = new ArrayList<>();
		for (String a : args) {
			String lower = a.toLowerCase();
			if (lower.startsWith("-c=")) {
				optionC = a.substring("-c=".length());
			} else if (lower.startsWith("-conly=")) {
				optionCONLY = a.substring("-conly=".length());
			} else {
				rest.add(a);
			}
		}
		addOptions(rest.toArray(new String[rest.size()]), true);
	}

	@Override
	public void addOption(String option) {
		addOptions(new String[] {option}, true);
	}

	@Override
	public Enumeration getAllKeys() {
		return Collections.enumeration(keys());
	}

	@Override
	public String getOptionC() {
		return optionC;
	}

	@Override
	public String getOptionCONLY() {
		return optionCONLY;
	}

	@Override
	public boolean isPropertiesRestored() {
		return propertiesRestored;
	}

	@Override
	public Token getLastPropertyName() {
		return lastPropName;
	}

	@Override
	public int getLastSourceFormat() {
		return lastSourceFormat;
	}

	@Override
	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Records the directive before the property changes, so listeners of the change can ask for
	 * it, then tells the listener of this list.
	 */
	@Override
	protected void setProperty(Token tokenPropName, Token tokenPropValue, int sourceFormat) {
		lastPropName = tokenPropName;
		lastSourceFormat = sourceFormat;
		super.setProperty(tokenPropName, tokenPropValue, sourceFormat);
		if (listener != null) {
			String name = tokenPropName.getOriginalWord();
			if (tokenPropName.getToknum() == Token.STR_LITERAL) {
				name = name.substring(1, name.length() - 1);
			}
			String value = null;
			if (tokenPropValue != null) {
				value = tokenPropValue.getOriginalWord();
				if (tokenPropValue.getToknum() == Token.STR_LITERAL) {
					value = value.substring(1, value.length() - 1);
				}
			}
			listener.propertyChange(new PropertyChangeEvent(this, "veltera.compiler." + name.toLowerCase(),
				null, value));
		}
	}

	@Override
	protected void restoreProperties() {
		propertiesRestored = true;
		super.restoreProperties();
	}
}
