/* Part of the stand-in for the vendor's remote compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler.remote;

import com.veltera.interfaces.compiler.remote.IRemoteCompiler;
import com.veltera.interfaces.compiler.remote.IRemoteEnvironment;
import com.veltera.interfaces.compiler.remote.IRemoteOption;
import com.veltera.interfaces.compiler.remote.IRemoteOptionList;
import com.veltera.interfaces.compiler.remote.IRemotePreProcessor;
import com.veltera.interfaces.compiler.remote.IRemoteVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A remote compiler configuration read from its remoteCompiler element: the hostName,
 * portNumber, outputFolder, deploymentFolder and cleanOutputFolderWhenExit attributes and one
 * preProcessor element per preprocessor, each with an optionList of option elements and an
 * environment of variable elements.
 */
public class RemoteCompilerConfig implements IRemoteCompiler {

	private final Element element;

	public RemoteCompilerConfig(Element element) {
		this.element = element;
	}

	/**
	 * The attribute, or null when the element does not have it.
	 */
	static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				list.add((Element)n);
			}
		}
		return list;
	}

	@Override
	public String getHostName() {
		return attribute(element, "hostName");
	}

	/**
	 * 0 when the attribute is missing or not a number.
	 */
	@Override
	public int getPortNumber() {
		try {
			return Integer.parseInt(element.getAttribute("portNumber").trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	@Override
	public String getOutputFolder() {
		return attribute(element, "outputFolder");
	}

	@Override
	public String getDeploymentFolder() {
		return attribute(element, "deploymentFolder");
	}

	@Override
	public boolean getCleanOutputFolderWhenExit() {
		return Boolean.parseBoolean(element.getAttribute("cleanOutputFolderWhenExit"));
	}

	@Override
	public IRemotePreProcessor[] getPreProcessors() {
		List<Element> list = children(element, "preProcessor");
		IRemotePreProcessor[] pps = new IRemotePreProcessor[list.size()];
		for (int i = 0; i < pps.length; i++) {
			pps[i] = new PreProcessorConfig(list.get(i));
		}
		return pps;
	}

	private static class PreProcessorConfig implements IRemotePreProcessor {

		private final Element element;

		PreProcessorConfig(Element element) {
			this.element = element;
		}

		@Override
		public String getName() {
			return attribute(element, "name");
		}

		@Override
		public File getExecutable() {
			String s = attribute(element, "executable");
			return s != null ? new File(s) : null;
		}

		@Override
		public String getOutputFileExtension() {
			return attribute(element, "outputFileExt");
		}

		@Override
		public String getListingFileExtension() {
			return attribute(element, "listFileExt");
		}

		@Override
		public String getErrorFileExtension() {
			return attribute(element, "errorFileExt");
		}

		@Override
		public IRemoteOptionList getOptionList() {
			List<Element> list = children(element, "optionList");
			if (list.isEmpty()) {
				return null;
			}
			List<Element> options = children(list.get(0), "option");
			return () -> {
				IRemoteOption[] opts = new IRemoteOption[options.size()];
				for (int i = 0; i < opts.length; i++) {
					Element o = options.get(i);
					opts[i] = new IRemoteOption() {
						@Override
						public String getValue() {
							return o.getTextContent();
						}

						@Override
						public String getIf() {
							return attribute(o, "if");
						}
					};
				}
				return opts;
			};
		}

		@Override
		public IRemoteEnvironment getEnvironment() {
			List<Element> list = children(element, "environment");
			if (list.isEmpty()) {
				return null;
			}
			Element env = list.get(0);
			return new IRemoteEnvironment() {
				@Override
				public boolean getAppend() {
					return Boolean.parseBoolean(env.getAttribute("append"));
				}

				@Override
				public IRemoteVariable[] getVariables() {
					List<Element> vars = children(env, "variable");
					IRemoteVariable[] vs = new IRemoteVariable[vars.size()];
					for (int i = 0; i < vs.length; i++) {
						Element v = vars.get(i);
						vs[i] = new IRemoteVariable() {
							@Override
							public String getName() {
								return attribute(v, "name");
							}

							@Override
							public String getValue() {
								return attribute(v, "value");
							}
						};
					}
					return vs;
				}
			};
		}
	}
}
