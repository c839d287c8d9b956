/*
 * Holds the parameters of one WSDL2WRK run for the shared ExternalToolManager instance and names
 * the launch configuration type through the delegate's ID. It writes input, output and v11 into a
 * launch configuration working copy under the delegate's attribute keys.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class WSDL2WrkManager extends ExternalToolManager {

	private String input;
	private String output;
	private boolean v11;
	
	@Override
	public String getAlreadyStartedMessage() {
		return IsresourceBundle.getString("wsdl2wrk_already_started_msg");
	}
	@Override
	public String getId() {
		return WSDL2WrkLaunchConfigurationDelegate.ID;
	}
	@Override
	public String getLabel() {
		return IsresourceBundle.getString("wsdl2wrk_lbl");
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
	public boolean isV11() {
		return v11;
	}
	public void setV11(boolean v11) {
		this.v11 = v11;
	}

	@Override
	protected void setAttributes( ILaunchConfigurationWorkingCopy wc ){ 
		wc.setAttribute(WSDL2WrkLaunchConfigurationDelegate.INPUT_ATTR, input);
		wc.setAttribute(WSDL2WrkLaunchConfigurationDelegate.OUTPUT_ATTR, output);
		wc.setAttribute(WSDL2WrkLaunchConfigurationDelegate.V11_ATTR, v11);
	}

	/**
	 * After the base stop, the fields are reset, so the next run starts from null paths and v11
	 * false unless the setters are called again.
	 */
	@Override
	public void stop(boolean reportInfo) {
		super.stop(reportInfo);
		input = null;
		output = null;
		v11 = false;
	}
}
