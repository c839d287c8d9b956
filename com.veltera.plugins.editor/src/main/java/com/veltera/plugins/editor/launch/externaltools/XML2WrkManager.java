/*
 * Holds input, output, the disambiguate flag and the prefix for one XML2WRK run, and supplies the
 * launch configuration type id and labels. It copies the fields into a configuration working copy
 * under the XML2WRK delegate's keys.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class XML2WrkManager extends ExternalToolManager {

	/**
	 * The delegate uses NO_PREFIX, as the string "0", when the prefix attribute is missing; the
	 * prefix field itself is a free string passed to the tool as given.
	 */
	public static final int NO_PREFIX = 0;
	public static final int DEFAULT_PREFIX = 1;
	public static final int CUSTOM_PREFIX = 2;

	private String input;
	private String output;
	private boolean disambiguate;
	private String prefix;
	
	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("xml2wrk_already_started_msg");
	}
	@Override
	public String getId() {
		return XML2WrkLaunchConfigurationDelegate.ID;
	}
	@Override
	public String getLabel() {
		return IsresourceBundle.getString("xml2wrk_lbl");
	}
	public String getInput() {
		return input;
	}
	public void setInput(String input) {
		this.input = input;
	}
	public String getOutput() {
		return output;
	}
	public void setOutput(String output) {
		this.output = output;
	}
	public boolean getDisambiguateFlag() {
		return disambiguate;
	}
	public void setDisambiguateFlag(boolean disambiguate) {
		this.disambiguate = disambiguate;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix( String prefix ) {
		this.prefix = prefix;
	}

	@Override
	protected void setAttributes( ILaunchConfigurationWorkingCopy wc ){ 
		wc.setAttribute(XML2WrkLaunchConfigurationDelegate.INPUT_ATTR, input);
		wc.setAttribute(XML2WrkLaunchConfigurationDelegate.OUTPUT_ATTR, output);
		wc.setAttribute(XML2WrkLaunchConfigurationDelegate.DISAMBIGUATE_ATTR, disambiguate);
		wc.setAttribute(XML2WrkLaunchConfigurationDelegate.PREFIX_ATTR, prefix);
	}

	/**
	 * Resets all four fields after the base stop, so values from one run do not carry into the
	 * next.
	 */
	@Override
	public void stop(boolean reportInfo) {
		super.stop(reportInfo);
		input = null;
		output = null;
		disambiguate = false;
		prefix = null;
	}
}
