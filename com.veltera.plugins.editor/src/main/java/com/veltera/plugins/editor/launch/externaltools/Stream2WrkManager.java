/*
 * Holds the options of one Stream2Wrk run, set field by field by callers, and writes them into a
 * launch configuration that Stream2WrkLaunchConfigurationDelegate reads back. setAttributes stores
 * every field under the delegate's attribute keys. stop calls the base stop and then resets every
 * field to null or false, so that options do not carry over into the next run. The type must be
 * set before setAttributes runs, since its name is lowercased there.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Responsible for starting/stopping external tools
 */
public class Stream2WrkManager extends ExternalToolManager {
	
	private String input;
	private String output;
	private boolean disambiguate;
	private boolean ignoreUnbounded;
	private boolean notGenerateComment;
	private boolean generateCount;
	private boolean generateEnum;
	/**
	 * A null prefix adds no prefix option; an empty string makes the delegate pass -p 1.
	 */
	private String prefix;
	/**
	 * Stored as text: null omits the length option, empty gives a bare -l, and other text gives
	 * -l=text.
	 */
	private String length;
	/**
	 * For each suffix, null makes the delegate request an empty suffix, while an empty string
	 * keeps the tool's default. Suffixes are used only for types other than wsdl and json.
	 */
	private String attributeSuffix;
	private String enumerationSuffix;
	private String countSuffix;
	private String capacitySuffix;
	private String dataSuffix;
    /**
     * Passed on only when the type is WSDL.
     */
    private boolean v11;
    /**
     * Passed on only when the type is JSON.
     */
    private String rootName;
	private Type type;
	
	/**
	 * The lowercased constant name is the type argument that the delegate compares against; for
	 * example WSDL becomes wsdl.
	 */
	public enum Type { JSON, WSDL, XML, XSD }
    
    public Stream2WrkManager() {
    }
    
    public void setType(Type type) {
    	this.type = type;
    }
    
    public Type getType() {
    	return type;
    }

    public boolean isV11() {
        return v11;
    }

    public void setV11(boolean v11) {
        this.v11 = v11;
    }

	// errors
    @Override
    public String getAlreadyStartedMessage() {
        return IsresourceBundle.getString("stream2wrk_already_started_msg"); //$NON-NLS-1$
    }

    // Actual tools ids, labels, attributes...
    @Override
    public String getId() {
        return Stream2WrkLaunchConfigurationDelegate.ID; 
    }
    
    @Override
    public String getLabel() {
    	return IsresourceBundle.getString("stream2wrk_lbl"); //$NON-NLS-1$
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

    public void setNotGenerateCommentFlag(boolean notGenerateComment) {
    	this.notGenerateComment = notGenerateComment;
    }
    
    public boolean getNotGenerateCommentFlag() {
    	return notGenerateComment;
    }

	/**
	 * countSuffix takes effect only when this is true; likewise enumerationSuffix takes effect
	 * only with generateEnum.
	 */
	public boolean isGenerateCount() {
		return generateCount;
	}

	public void setGenerateCount(boolean generateCount) {
		this.generateCount = generateCount;
	}

	public boolean isGenerateEnum() {
		return generateEnum;
	}

	public void setGenerateEnum(boolean generateEnum) {
		this.generateEnum = generateEnum;
	}

	public boolean getIgnoreUnboundedFlag() {
		return ignoreUnbounded;
	}

	public void setIgnoreUnboundedFlag(boolean ignoreUnbounded) {
		this.ignoreUnbounded = ignoreUnbounded;
	}

	public String getPrefix() {
    	return prefix;
    }
    
    public void setPrefix(String prefix) {
    	this.prefix = prefix;
    }
    
    public String getLength() {
    	return length;
    }
    
    public String getAttributeSuffix() {
    	return attributeSuffix;
    }
    
    public String getEnumerationSuffix() {
    	return enumerationSuffix;
    }
    
    public String getCountSuffix() {
    	return countSuffix;
    }

    public String getCapacitySuffix() {
    	return capacitySuffix;
    }

    public String getDataSuffix() {
    	return dataSuffix;
    }

    public void setLength(String length) {
    	this.length = length;
    }
    
    public void setAttributeSuffix(String attributeSuffix) {
    	this.attributeSuffix = attributeSuffix;
    }
    
    public void setEnumerationSuffix(String enumerationSuffix) {
    	this.enumerationSuffix = enumerationSuffix;
    }
    
    public void setCountSuffix(String countSuffix) {
    	this.countSuffix = countSuffix;
    }
    
    public void setCapacitySuffix(String capacitySuffix) {
    	this.capacitySuffix = capacitySuffix;
    }
    
    public void setDataSuffix(String dataSuffix) {
    	this.dataSuffix = dataSuffix;
    }

    public String getRootName() {
    	return rootName;
    }
    
    public void setRootName(String rootName) {
    	this.rootName = rootName;
    }
    
	@Override
	protected void setAttributes(ILaunchConfigurationWorkingCopy con) {
		// Calls type.toString(), so a null type throws here. XSD and XML both reach the delegate's
		// general branch.
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.TYPE_ATTR, type.toString().toLowerCase());
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.INPUT_ATTR, input);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.OUTPUT_ATTR, output);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.DISAMBIGUATE_ATTR, disambiguate);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.IGNORE_UNBOUNDED_ATTR, ignoreUnbounded);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.NOT_GENERATE_COMMENT_ATTR, notGenerateComment);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.GENERATE_COUNT_ATTR, generateCount);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.GENERATE_ENUM_ATTR, generateEnum);
		// The delegate reads the string keys with a null default and treats null and empty
		// differently, so callers should keep that distinction when setting them.
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.PREFIX_ATTR, prefix);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.V11_ATTR, v11);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.LENGTH_ATTR, length);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.ROOTNAME_ATTR, rootName);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.ATTRIBUTE_SUFFIX_ATTR, attributeSuffix);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.COUNT_SUFFIX_ATTR, countSuffix);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.CAPACITY_SUFFIX_ATTR, capacitySuffix);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.DATA_SUFFIX_ATTR, dataSuffix);
		con.setAttribute(Stream2WrkLaunchConfigurationDelegate.ENUMERATION_SUFFIX_ATTR, enumerationSuffix);
	}

	@Override
	public void stop(boolean reportInfo) {
		// The base stop runs first, then the options are cleared; a later run must set them again,
		// type included.
		super.stop(reportInfo);
		// clear attributes.
		input = null;
		output = null;
		disambiguate = false;
		ignoreUnbounded = false;
		notGenerateComment = false;
		generateCount = false;
		generateEnum = false;
		v11 = false;
		prefix = null;
		type = null;
		rootName = null;
		length = null;
		attributeSuffix = null;
		enumerationSuffix = null;
		countSuffix = null;
		capacitySuffix = null;
		dataSuffix = null;
	}
}
