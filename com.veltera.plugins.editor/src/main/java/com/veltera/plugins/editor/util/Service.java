/*
 * Keeps a set of service-bridge compiler properties, each with a built-in default, and writes
 * their values back into program source as set directives. analyzeProgram runs the compiler's code
 * analyzer over a file and, through a property-change listener, records each property's value and
 * the token that set it. setServiceDirectives then checks each wanted value against those. For
 * each property that has a token or a changed value, it edits, inserts or marks for removal a
 * directive line in a CobolSource. getCobolSource loads and caches sources by File in a map that
 * setServiceDirectives shares, and saveFile writes every cached source, so the same map must be
 * passed through all three calls.
 */
package com.veltera.plugins.editor.util;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.runtime.IRuntime;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Generate directive into the source code to manage WEB Services.
 */
public class Service extends PropertyManager {
	public static final String SERVICE_PROP_NAME = "veltera.compiler.servicebridge";
	public static final String SERVICE_TYPE_PROP_NAME = "veltera.compiler.servicebridge.type";
	public static final String SERVICE_BEAN_PROP_NAME = "veltera.compiler.servicebridge.bean";
	public static final String SERVICE_BEAN_PREFIX_PROP_NAME = "veltera.compiler.servicebridge.bean.prefix";
	public static final String SERVICE_BEAN_URL_PROP_NAME = "veltera.compiler.servicebridge.bean.url";
	public static final String SERVICE_BEAN_PACKAGE_PROP_NAME = "veltera.compiler.servicebridge.bean.package";
	public static final String SERVICE_SOAP_PREFIX_PROP_NAME = "veltera.compiler.servicebridge.soap.prefix";
	public static final String SERVICE_SOAP_URL_PROP_NAME = "veltera.compiler.servicebridge.soap.url";
	public static final String SERVICE_SOAP_STYLE_PROP_NAME = "veltera.compiler.servicebridge.soap.style";
	public static final String SERVICE_SOAP_NAMESPACE_PROP_NAME = "veltera.compiler.servicebridge.soap.namespace";
	public static final String SERVICE_SOAP_NAMESPACE_SUFFIX_PROP_NAME = "veltera.compiler.servicebridge.soap.namespace_suffix";
	public static final String SERVICE_SOAP_CHARSET_PROP_NAME = "veltera.compiler.servicebridge.soap.charset";
	public static final String SERVICE_REST_PREFIX_PROP_NAME = "veltera.compiler.servicebridge.rest.prefix";

	/**
	 * Insertion-ordered, so getPropertyNames and every loop over it visit properties in the order
	 * listed here; the key set is also what isServiceProperty tests against.
	 */
	private final static Map<String, String> SERVICE_PROPS_DEFAULTS = new LinkedHashMap<String, String>();
	static {
		SERVICE_PROPS_DEFAULTS.put(SERVICE_PROP_NAME, "0");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_TYPE_PROP_NAME, "SOAP");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_BEAN_PROP_NAME, "");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_BEAN_PREFIX_PROP_NAME, "bean");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_BEAN_URL_PROP_NAME,
				"http://localhost:8080/services");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_BEAN_PACKAGE_PROP_NAME, "");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_PREFIX_PROP_NAME, "soap");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_URL_PROP_NAME,
				"http://localhost:8080");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_STYLE_PROP_NAME, "RCP");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_NAMESPACE_PROP_NAME,
				"http://tempuri.org");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_NAMESPACE_SUFFIX_PROP_NAME, "");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_SOAP_CHARSET_PROP_NAME, "UTF-8");
		SERVICE_PROPS_DEFAULTS.put(SERVICE_REST_PREFIX_PROP_NAME, "rest");
	}

	private ICompiler compiler;

	public Service(IRuntime runtime, ICompiler compiler) {
		super(runtime);
		this.compiler = compiler;
	}

	@Override
	public Set<String> getPropertyNames() {
		return SERVICE_PROPS_DEFAULTS.keySet();
	}

	@Override
	public String getDefault(String propertyName) {
		return SERVICE_PROPS_DEFAULTS.get(propertyName);
	}

	@Override
	public boolean isProperty(String propertyName) {
		return isServiceProperty(propertyName);
	}

	public static boolean isServiceProperty(String propertyName) {
		return SERVICE_PROPS_DEFAULTS.containsKey(propertyName);
	}

	/**
	 * Seeds both property sets with each service property's runtime value, or its built-in default
	 * if the runtime has none. It then analyzes currentFile with "-jj", the file's syntax-checking
	 * options and its name. While analysis runs, the listener copies each value the source sets
	 * into properties and records in propTokensMap the token that set it. Returns the analysis
	 * result, or null if any step throws, since exceptions are swallowed.
	 */
	public IPcc analyzeProgram(final Properties properties,
			final Properties propertiesDefault,
			final Map<String, PropToken> propTokensMap, IFile currentFile) {
		for (String propertyName : getPropertyNames()) {
			String val = runtime
					.getProperty(propertyName, getDefault(propertyName));
			propertiesDefault.setProperty(propertyName, val);
			properties.setProperty(propertyName, val);
		}

		final IProject project = currentFile.getProject();
		final String filename = currentFile.getName();
		ProjectClassLoader classLoader = PluginUtilities.getClassLoader(
				project, PluginUtilities.getCurrentSettingMode(project));

		String opt[] = PluginUtilities.getSyntaxCheckingOptions(currentFile,
				null, null, compiler);

		IPcc p = null;
		Reader r = null;
		final PropertyChangeListener listeners[] = new PropertyChangeListener[1];
		try {
			r = new InputStreamReader(currentFile.getContents());

			// Two extra slots: one for "-jj" ahead of the options and one for the file name after
			// them.
			String[] options = new String[opt.length + 2];
			// only jj
			int idx = 0;
			options[idx++] = "-jj";
			for (int i = 0; i < opt.length; i++) {
				options[idx++] = opt[i];
			}
			options[idx++] = filename;

			final IOptionListForCodeAnalyzer optionList = compiler
					.newOptionListForCodeAnalyzer(options);

			// leggo un primo giro per rintracciare i valori
			// properties
			// A one-element array lets the anonymous listener refer to itself and unregister
			// itself.
			listeners[0] = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Once the option list reports properties restored, the listener detaches
					// itself from the runtime and records nothing more.
					if (optionList.isPropertiesRestored()) {
						runtime.removePropertyChangeListener(listeners[0]);
					} else if (isProperty(evt.getPropertyName())) {
						String newVal = (String) evt.getNewValue();
						if (newVal != null) {
							properties.setProperty(evt.getPropertyName(),
									newVal);
						} else {
							properties.remove(evt.getPropertyName());
						}
						// A known last property name comes with the source format, and both are
						// kept as a PropToken so setServiceDirectives can edit that line in place;
						// without one only the default set is updated.
						if (optionList.getLastPropertyName() != null) {
							PropToken pt = new PropToken(
									optionList.getLastPropertyName(),
									optionList.getLastSourceFormat());
							propTokensMap.put(evt.getPropertyName(), pt);
						} else {
							// An unset property falls back to its built-in default.
							propertiesDefault.setProperty(evt.getPropertyName(),
									newVal != null ? newVal : getDefault(evt.getPropertyName()));
						}
					}
				}
			};

			runtime.addPropertyChangeListener(listeners[0]);
			optionList.setListener(listeners[0]);

			String path = optionList.getOption("-sp=");

			ProjectFileFinder fileFinder = new ProjectFileFinder(currentFile
					.getProject(), path, optionList.getOption("-ce="));
			// Analysis runs with the project class loader as the thread's context loader, and the
			// previous loader is put back in finally even if analysis throws.
			if (classLoader != null) {
				Thread t = Thread.currentThread();
				ClassLoader saveLoader = t.getContextClassLoader();
				t.setContextClassLoader(classLoader);
				try {
					p = PluginUtilities.pccAnalyze(filename, optionList, path,
							compiler.newErrorsForCodeAnalyzer(), r, project, null,
							null, fileFinder);
				} finally {
					t.setContextClassLoader(saveLoader);
				}
			} else {
				p = PluginUtilities.pccAnalyze(filename, optionList, path,
						compiler.newErrorsForCodeAnalyzer(), r, project, null,
						null, fileFinder);
			}

			// The option list's listener is cleared only on this normal path; the runtime listener
			// is removed again in finally so it is also detached when an exception is thrown.
			runtime.removePropertyChangeListener(listeners[0]);
			optionList.setListener(null);
		} catch (Exception e) {
			// ignore
		} finally {
			if (listeners[0] != null) {
				runtime.removePropertyChangeListener(listeners[0]);
			}
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException e) {
			}
		}
		return p;
	}

	/**
	 * Returns the cached source for fileName, keyed by File. On a miss it takes the format from
	 * the first preprocessor whose file equals this one, leaving 0 if none matches. It then reads
	 * every line with the platform default charset and caches the result even if reading failed,
	 * so the entry may then hold part of the file or nothing.
	 */
	public static CobolSource getCobolSource(String fileName,
			Map<File, CobolSource> map, Vector<IPreProcessor> preprocessors) {
		File file = new File(fileName);
		CobolSource cobolSource = map.get(file);
		if (cobolSource == null) {
			cobolSource = new CobolSource();
			for (IPreProcessor pp : preprocessors) {
				if (new File(pp.getFileName()).equals(file)) {
					cobolSource.format = pp.getFormat();
					break;
				}
			}

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file)));
				try {
					String line = reader.readLine();
					while (line != null) {
						cobolSource.lines.add(new CobolLine(line));
						line = reader.readLine();
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// Not expected exception
			}
			map.put(file, cobolSource);
		}
		return cobolSource;
	}

	public CobolSource setServiceDirectives(Properties properties,
			Properties propertiesCurrVal, CobolSource cobolSource,
			Map<File, CobolSource> cobolSourcesMap,
			Vector<IPreProcessor> preprocessors, Map<String, PropToken> tokenMap) {
		for (String propertyName : getPropertyNames()) {
			String propertyValue = getProperty(properties, propertyName)
					.trim();

			PropToken propToken = tokenMap.get(propertyName);
			if (propToken != null || !propertiesCurrVal.getProperty(
					propertyName).equals(propertyValue)) {
				if (propToken != null) {
					cobolSource = getCobolSource(propToken.token.getFileName(),
							cobolSourcesMap, preprocessors);
				}

				int index = 0;
				if (propToken != null) {
					// Token line numbers start at 1, while CobolSource counts original lines from
					// 0.
					index = propToken.token.getFLN() - 1;
				}
				if ("".equals(propertyValue)) {
					if (propToken != null) { // remove
						cobolSource.removeLine(index);
					}
				} else {
					// For example, "veltera.compiler.servicebridge.type" set to "REST" gives: set
					// "servicebridge.type" "REST".
					String directive = "set \""
							+ propertyName.substring("veltera.compiler."
									.length()) + "\" \"" + propertyValue + "\"";
					List<String> list = new ArrayList<String>();
					// Fixed-format target: a directive longer than 65 characters (72 - 7) is
					// wrapped between a switch to free format and a switch back; otherwise it gets
					// "$" in column 7. For example, bean.url with its default value gives a
					// 61-character directive, so it fits on one "$" line.
					if ((propToken != null && isAnsiFormat(propToken.sourceFormat))
							|| (propToken == null && isAnsiFormat(cobolSource.format))) {
						if (directive.length() > 72 - 7) {
							list.add("       >>SOURCE FORMAT FREE");
							list.add("      >>" + directive);
							list.add("       >>SOURCE FORMAT PREVIOUS");
						} else {
							list.add("      $" + directive);
						}
					} else {
						// Here the indent follows the whole file's format: six spaces before ">>"
						// when that format is fixed, none otherwise.
						list.add((isAnsiFormat(cobolSource.format) ? "      >>"
								: ">>")
								+ directive);
					}

					int last = list.size() - 1;
					if (propToken != null) { // set
						cobolSource.setLine(index, list.get(last));
						for (int i = 0; i < last; i++) {
							cobolSource.addLineBefore(index, list.get(i));
						}
					} else { // add
						cobolSource.addLineBefore(index, list.get(0));
						for (int i = 1; i < list.size(); i++) {
							cobolSource.addLineBefore(index, list.get(i));
						}
					}
				}
			}
		}
		return cobolSource;
	}

	// source formats using fixed ANSI-like columns
	private boolean isAnsiFormat(int format) {
		return format == 1
				|| format == 5
				|| format == 6;
	}

	/**
	 * Workspace files go through modifyFile; other files are written directly. REMOVED lines are
	 * dropped. A file that can't be written is reported, and the others are still written.
	 */
	public static void saveFile(Map<File, CobolSource> cobolSourcesMap) {
		for (File file : cobolSourcesMap.keySet()) {
			try {
				CobolSource cs = cobolSourcesMap.get(file);

				IFile f = PluginUtilities.getFileForLocation(file
						.getAbsolutePath());
				StringWriter sw = null;
				PrintWriter pw = null;
				if (f != null) {
					sw = new StringWriter();
					pw = new PrintWriter(sw);
				} else {
					pw = new PrintWriter(new FileOutputStream(file));
				}

				for (CobolLine cobolLine : cs.lines) {
					if (cobolLine.state != State.REMOVED) {
						// Added lines are written alongside untouched ones in list order; println
						// ends each with the platform line separator.
						pw.println(cobolLine.line);
					}
				}
				pw.close();
				if (f != null) {
					PluginUtilities.modifyFile(f, sw.toString(), true);
				}
			} catch (IOException e) {
				PluginUtilities.logError(e.getMessage());
			}
		}
	}

	/**
	 * Where a property was set in the source: the token that set it and that source's format,
	 * which setServiceDirectives uses to pick the line and the directive layout.
	 */
	public static class PropToken {
		public IToken token;
		public int sourceFormat;

		public PropToken(IToken token, int sourceFormat) {
			this.token = token;
			this.sourceFormat = sourceFormat;
		}
	}

	/**
	 * One source line and its edit state; a line read from disk starts as NONE.
	 */
	private static class CobolLine {
		String line;
		State state;

		CobolLine(String line) {
			this(line, State.NONE);
		}

		CobolLine(String line, State state) {
			this.line = line;
			this.state = state;
		}
	}

	private enum State {
		NONE,
		ADDED,
		REMOVED
	}

	/**
	 * Lines of one file plus its format. Public indexes count only lines that are not ADDED, so
	 * they stay equal to the file's original 0-based line numbers however many directives are
	 * inserted; REMOVED lines keep their place and are still counted.
	 */
	public static class CobolSource {
		private List<CobolLine> lines = new ArrayList<CobolLine>();
		private int format;

		public void setLine(int index, String line) {
			getLineAt(index).line = line;
		}

		/**
		 * Returns the index-th line that is not ADDED, or null when index is past the last such
		 * line.
		 */
		private CobolLine getLineAt(int index) {
			int i = 0;
			for (CobolLine cobolLine : lines) {
				if (cobolLine.state != State.ADDED) {
					if (i == index) {
						return cobolLine;
					}
					i++;
				}
			}
			return null;
		}

		/**
		 * Maps an original-line index to its position in the full list, or -1 past the end.
		 * Example: in [added X, A, B], index 1 (B) maps to position 2.
		 */
		private int getLineIndex(int index) {
			int i = 0;
			int idx = 0;
			for (CobolLine cobolLine : lines) {
				if (cobolLine.state != State.ADDED) {
					if (i == index) {
						return idx;
					}
					i++;
				}
				idx++;
			}
			return -1;
		}

		/**
		 * Inserts just before the original line and after any lines already added in front of it,
		 * so repeated calls keep their call order.
		 */
		public void addLineBefore(int index, String line) {
			this.lines.add(getLineIndex(index), new CobolLine(line, State.ADDED));
		}

		public void removeLine(int index) {
			getLineAt(index).state = State.REMOVED;
		}

		public int getFormat() {
			return format;
		}
	}
}
