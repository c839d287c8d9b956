/*
 * Runs the Stream2Wrk utility as a Java process from a launch configuration and refreshes the
 * workspace when the output lands in a workspace folder. launch reads the attributes that
 * Stream2WrkManager stored and turns them into command line options; which options apply depends
 * on the input type: wsdl, json or anything else. It starts the process through the inherited
 * createProcess together with the manager. A background thread then waits for the process and
 * refreshes the output folder only after a zero exit code.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class Stream2WrkLaunchConfigurationDelegate extends
		VelteraToolsLaunchConfigurationDelegate {

	public static final String ID = "Stream2WrkConfigurationType";

	/**
	 * Attribute keys shared with Stream2WrkManager.setAttributes, which writes them; launch reads
	 * each one back with its own default.
	 */
	public static final String INPUT_ATTR = "stream2wrk.input";
	public static final String OUTPUT_ATTR = "stream2wrk.output";
	public static final String DISAMBIGUATE_ATTR = "stream2wrk.disambiguate";
	public static final String IGNORE_UNBOUNDED_ATTR = "stream2wrk.ignoreUB";
	public static final String NOT_GENERATE_COMMENT_ATTR = "stream2wrk.notgencomment";
	public static final String PREFIX_ATTR = "stream2wrk.prefix";
	public static final String V11_ATTR = "stream2wrk.v11";
	public static final String TYPE_ATTR = "stream2wrk.type";
	public static final String ROOTNAME_ATTR = "stream2wrk.rootname";
	public static final String GENERATE_COUNT_ATTR = "stream2wrk.gencount";
	public static final String GENERATE_ENUM_ATTR = "stream2wrk.genenum";
	public static final String LENGTH_ATTR = "stream2wrk.length";
	public static final String ATTRIBUTE_SUFFIX_ATTR = "stream2wrk.atrrsuffix";
	public static final String ENUMERATION_SUFFIX_ATTR = "stream2wrk.enumsuffix";
	public static final String COUNT_SUFFIX_ATTR = "stream2wrk.countsuffix";
	public static final String CAPACITY_SUFFIX_ATTR = "stream2wrk.capsuffix";
	public static final String DATA_SUFFIX_ATTR = "stream2wrk.datasuffix";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		final Stream2WrkManager manager = ExternalToolManager.getInstance(Stream2WrkManager.class); 

		List<String> cmd = new ArrayList<String>();

		// A configuration without a type attribute is treated as wsdl.
		String type = configuration.getAttribute(TYPE_ATTR, "wsdl"); //$NON-NLS-1$
		String input = configuration.getAttribute(INPUT_ATTR, ""); //$NON-NLS-1$
		// The default output replaces the input's extension with .wrk, but only when the last dot
		// lies after the last path separator. in/a.xsd gives in/a.wrk, while dir.v1/file gives
		// dir.v1/file.wrk because that dot belongs to the directory name.
		String ow = input;
		int index = ow.lastIndexOf('.');
		if (index > Math.max(ow.lastIndexOf('/'), ow.lastIndexOf(File.separatorChar)))
			ow = ow.substring(0, index);
		final String output = configuration.getAttribute(OUTPUT_ATTR, ow
				+ ".wrk"); //$NON-NLS-1$
		boolean disambiguate = configuration.getAttribute(DISAMBIGUATE_ATTR,
				false);
		boolean v11 = configuration.getAttribute(V11_ATTR, false);

		String prefix = configuration.getAttribute(PREFIX_ATTR, (String) null);

		cmd.add(PluginUtilities.getJavaCmd());
		cmd.add("-cp"); //$NON-NLS-1$
		cmd.add(PluginUtilities.getVelteraLibraryPath(null));
		cmd.add("com.veltera.utility.Stream2Wrk"); //$NON-NLS-1$
		cmd.add(type);
		cmd.add(input);
		cmd.add("-o"); //$NON-NLS-1$
		cmd.add(output);
		// For wsdl only the version flag is passed; prefix, disambiguation, suffixes and the other
		// options are read but not used.
		if ("wsdl".equals(type)) { //$NON-NLS-1$
			if (v11) {
				cmd.add("-v1.1"); //$NON-NLS-1$
			}
		} else {
			// A null prefix adds no option, an empty one becomes -p 1, and any other value is
			// passed as given.
			if (prefix != null) {
				cmd.add("-p"); //$NON-NLS-1$
				if (prefix.length() == 0) {
					cmd.add("1"); //$NON-NLS-1$
				} else {
					cmd.add(prefix);
				}
			}
			if (disambiguate) {
				cmd.add("-d"); //$NON-NLS-1$
			}
			// JSON input takes only an optional root name; an empty name adds nothing.
			if ("json".equals(type)) { //$NON-NLS-1$
				String s = configuration.getAttribute(ROOTNAME_ATTR, ""); //$NON-NLS-1$
				if (s.length() > 0) {
					cmd.add("-r");
					cmd.add(s);
				}
			} else {
				boolean ignoreBound = configuration.getAttribute(IGNORE_UNBOUNDED_ATTR, false);
				boolean notGenerareComment = configuration.getAttribute(NOT_GENERATE_COMMENT_ATTR, false);
				boolean generareCount = configuration.getAttribute(GENERATE_COUNT_ATTR, false);
				boolean generareEnum = configuration.getAttribute(GENERATE_ENUM_ATTR, false);
				// Each suffix attribute has three states. Unset (null) passes the two-character
				// argument "" to request an empty suffix. An empty string omits the option so the
				// tool keeps its default. Any other text is passed as the suffix.
				String s = configuration.getAttribute(ATTRIBUTE_SUFFIX_ATTR, (String) null);
				if (s != null) {
					if (s.length() > 0) { 
						cmd.add("-sa");
						cmd.add(s);
					} // no specified: use default
				} else {
					cmd.add("-sa"); //$NON-NLS-1$ // tell Stream2Wrk to set it to ""
					cmd.add("\"\""); //$NON-NLS-1$
				}
				s = configuration.getAttribute(CAPACITY_SUFFIX_ATTR, (String) null);
				if (s != null) {
					if (s.length() > 0) { 
						cmd.add("-scp");
						cmd.add(s);
					} // no specified: use default
				} else {
					cmd.add("-scp"); //$NON-NLS-1$ // tell Stream2Wrk to set it to ""
					cmd.add("\"\""); //$NON-NLS-1$
				}
				s = configuration.getAttribute(DATA_SUFFIX_ATTR, (String) null);
				if (s != null) {
					if (s.length() > 0) { 
						cmd.add("-sd");
						cmd.add(s);
					} // no specified: use default
				} else {
					cmd.add("-sd"); //$NON-NLS-1$ // tell Stream2Wrk to set it to ""
					cmd.add("\"\""); //$NON-NLS-1$
				}
				// Length follows its own rule: null omits it, an empty value gives a bare -l, and
				// a value such as 30 gives the single argument -l=30.
				s = configuration.getAttribute(LENGTH_ATTR, (String) null);
				if (s != null) {
					if (s.length() > 0) {
						cmd.add("-l="+s); //$NON-NLS-1$
					} else {
						cmd.add("-l"); //$NON-NLS-1$
					}
				}
				if (ignoreBound) {
					cmd.add("-iu"); // ignore unbounded //$NON-NLS-1$
				}
				if (notGenerareComment) {
					cmd.add("-nc"); // not generate comment //$NON-NLS-1$
				}
				if (generareCount) {
					cmd.add("-c"); // generate count //$NON-NLS-1$
					// The count suffix is read only when counting is on, and it has the same three
					// states as the other suffixes.
					s = configuration.getAttribute(COUNT_SUFFIX_ATTR, (String) null);
					if (s != null) {
						if (s.length() > 0) { 
							cmd.add("-sc");
							cmd.add(s);
						} // no specified: use default
					} else {
						cmd.add("-sc"); // tell Stream2Wrk to set it to ""
						cmd.add("\"\""); //$NON-NLS-1$
					}
				}
				if (generareEnum) {
					cmd.add("-e"); // generate enum //$NON-NLS-1$
					s = configuration.getAttribute(ENUMERATION_SUFFIX_ATTR, (String) null);
					if (s != null) {
						if (s.length() > 0) { 
							cmd.add("-se");
							cmd.add(s);
						} // no specified: use default
					} else {
						cmd.add("-se"); // tell Stream2Wrk to set it to ""
						cmd.add("\"\""); //$NON-NLS-1$
					}
				}
			}
		}

		Process process = createProcess(cmd, IsresourceBundle.getString("stream2wrk_desc_lbl"), launch, manager); //$NON-NLS-1$

		// At process termination refresh the workbench the file. If the output
		// directory is on a folder belonging to the workspace
		final IContainer f = getWorkspaceOutputFolder(output);
		if (f != null) {
			final Process p = process;
			// The wait runs on its own thread so that launch returns at once; a depth-one refresh
			// of the folder is enough to pick up the new file.
			new Thread(() -> {
				int exitCode = 0;
                try {
                	exitCode = p.waitFor();
                } catch (InterruptedException e) {
                }
                if (exitCode == 0) {
					try {
						f.refreshLocal(IResource.DEPTH_ONE, null);
					} catch (CoreException e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Maps the output file's parent directory to a workspace container through its file URI,
	 * taking the first match when several containers share that location. Returns null for a path
	 * with no parent or one outside the workspace.
	 */
	private IContainer getWorkspaceOutputFolder(String output) {
		IContainer f = null;
		File out = new File(output);
		if (out.getParentFile() != null) {
			URI outURI = out.getParentFile().toURI();
			IContainer[] iContainer = ResourcesPlugin
					.getWorkspace()
					.getRoot()
					.findContainersForLocationURI(outURI);
			if (iContainer != null && iContainer.length > 0) {
				f = iContainer[0];
			}
		}
		return f;
	}
}
