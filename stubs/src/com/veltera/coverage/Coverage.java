/* Stand-in for the vendor's coverage and profiler launcher com.veltera.coverage.Coverage (com.veltera.plugins.libraries). */
package com.veltera.coverage;

import com.veltera.debugger.VelteraDebugger;
import com.veltera.invoke.Isrun;
import com.veltera.rts.Program;
import com.veltera.rts.StatementListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Runs <code>Isrun ARGS</code> and records the statements the stand-in runtime runs:
 * <code>Coverage [--sessionname NAME] [--sourcefiles DIRS] [--xml FILE] [--includes P] [--excludes P]
 * [--profiler] [--profilerxml FILE] [--profilerincludes P] [--profilerexcludes P] --runargs ARGS</code>.
 * When the run ends it writes the coverage session to the --xml file: per program that ran, its
 * source (found by name in DIRS) and its paragraphs, each statement green when it ran and red when
 * not, a paragraph green when all its statements ran, yellow when some did, red when none did. The
 * --profilerxml file gets the nanoseconds spent in each paragraph and how often its first statement
 * ran, how often each program was started, and as overheads the nanoseconds the profiler itself
 * took and the number of statements it timed. Patterns are lists of program names with * and ?
 * wildcards.
 */
public class Coverage implements StatementListener {

	private final Map<String, String> options = new HashMap<>();
	private final long executed = System.currentTimeMillis();
	private final long start = System.nanoTime();
	/**
	 * Per covered program, the lines of the statements that ran.
	 */
	private final Map<String, Set<Integer>> lines = new LinkedHashMap<>();
	/**
	 * Per profiled program and paragraph: nanoseconds spent, times entered.
	 */
	private final Map<String, long[]> times = new LinkedHashMap<>();
	private final Map<Program, String> started = new IdentityHashMap<>();
	/**
	 * Per program and paragraph, the line of its first statement.
	 */
	private final Map<String, Integer> firstLines = new HashMap<>();
	private long[] current;
	private long since;
	private long overhead;
	private long statements;

	public static void main(String[] args) throws Exception {
		Coverage coverage = new Coverage();
		int k = 0;
		for (; k < args.length && !args[k].equals("--runargs"); k++) {
			coverage.options.put(args[k], k + 1 < args.length && !args[k + 1].startsWith("--") ? unquote(args[++k]) : "");
		}
		Program.addListener(coverage);
		Runtime.getRuntime().addShutdownHook(new Thread(coverage::write));
		Isrun.main(Arrays.copyOfRange(args, Math.min(k + 1, args.length), args.length));
	}

	@Override
	public synchronized void statement(Program program, String paragraph, int line) {
		long now = System.nanoTime();
		String name = program.getName();
		if (options.containsKey("--xml") && matches(name, "--includes", "--excludes")) {
			lines.computeIfAbsent(name, n -> new TreeSet<>()).add(line);
		}
		if (options.containsKey("--profilerxml") && matches(name, "--profilerincludes", "--profilerexcludes")) {
			if (current != null) {
				current[0] += now - since;
			}
			if (started.putIfAbsent(program, name) == null) {
				for (String[] row : code(name)) {
					firstLines.putIfAbsent(name + "\t" + (row[1].isEmpty() ? name : row[1]), Integer.valueOf(row[0]));
				}
			}
			String key = name + "\t" + (paragraph.isEmpty() ? name : paragraph);
			current = times.computeIfAbsent(key, n -> new long[2]);
			current[1] += firstLines.get(key) == line ? 1 : 0;
			statements++;
			since = System.nanoTime();
			overhead += since - now;
		}
	}

	/**
	 * Whether a program name is among the included (all when there are none) and not among the
	 * excluded.
	 */
	private boolean matches(String name, String includes, String excludes) {
		return (options.getOrDefault(includes, "").isEmpty() || matches(name, options.get(includes)))
			&& !matches(name, options.getOrDefault(excludes, ""));
	}

	private static boolean matches(String name, String patterns) {
		for (String p : patterns.trim().split("[,;\\s]+")) {
			if (!p.isEmpty() && name.matches("(?i)" + p.replace(".", "\\.").replace("$", "\\$").replace("*", ".*").replace('?', '.'))) {
				return true;
			}
		}
		return false;
	}

	private synchronized void write() {
		long elapsed = System.nanoTime() - start;
		try {
			if (options.containsKey("--xml")) {
				StringBuilder xml = new StringBuilder("<session name=" + attr(options.getOrDefault("--sessionname", ""))
					+ " timestamp=\"" + executed + "\">\n");
				for (Map.Entry<String, Set<Integer>> e : lines.entrySet()) {
					program(xml, e.getKey(), e.getValue());
				}
				Files.writeString(Path.of(options.get("--xml")), xml.append("</session>\n"));
			}
			if (options.containsKey("--profilerxml")) {
				if (current != null) {
					current[0] += System.nanoTime() - since;
				}
				StringBuilder xml = new StringBuilder();
				long evaluated = 0;
				for (Map.Entry<String, long[]> e : times.entrySet()) {
					String[] key = e.getKey().split("\t");
					xml.append(" <paragraph programName=").append(attr(key[0])).append(" name=").append(attr(key[1]))
						.append(" accum=\"").append(e.getValue()[0]).append("\" count=\"").append(e.getValue()[1]).append("\"/>\n");
					evaluated += e.getValue()[0];
				}
				for (String name : new TreeSet<>(started.values())) {
					xml.append(" <program name=").append(attr(name)).append(" count=\"")
						.append(started.values().stream().filter(name::equals).count()).append("\" debug=\"")
						.append(VelteraDebugger.class.isAssignableFrom(Class.forName(name))).append("\"/>\n");
				}
				Files.writeString(Path.of(options.get("--profilerxml")), "<profiler executed=\"" + executed + "\" evaluated=\""
					+ evaluated + "\" elapsed=\"" + elapsed + "\" overhead1=\"" + overhead + "\" overhead2=\"" + statements
					+ "\" logEnabled=\"false\">\n" + xml + "</profiler>\n");
			}
		} catch (IOException | ReflectiveOperationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One program of the session: the statements of its CODE table by paragraph.
	 */
	private void program(StringBuilder xml, String name, Set<Integer> ran) throws IOException {
		String file = source(name);
		Map<String, Map<Integer, Boolean>> paragraphs = new LinkedHashMap<>();
		for (String[] row : code(name)) {
			if (!row[2].equals("GOTO")) {
				int line = Integer.parseInt(row[0]);
				paragraphs.computeIfAbsent(row[1].isEmpty() ? name : row[1], p -> new TreeMap<>()).put(line, ran.contains(line));
			}
		}
		xml.append(" <program name=").append(attr(name)).append(" fileName=").append(attr(file)).append(">\n");
		for (Map.Entry<String, Map<Integer, Boolean>> p : paragraphs.entrySet()) {
			long hits = p.getValue().values().stream().filter(b -> b).count();
			xml.append("  <paragraph name=").append(attr(p.getKey())).append(" color=")
				.append(attr(hits == p.getValue().size() ? "green" : hits > 0 ? "yellow" : "red")).append(">\n");
			for (Map.Entry<Integer, Boolean> s : p.getValue().entrySet()) {
				xml.append("   <statement color=").append(attr(s.getValue() ? "green" : "red")).append(" lineNumber=\"")
					.append(s.getKey()).append("\" fileIndex=\"0\" fileName=").append(attr(file)).append("/>\n");
			}
			xml.append("  </paragraph>\n");
		}
		xml.append(" </program>\n");
	}

	/**
	 * The statement table the stand-in compiler wrote into the program's class.
	 */
	private static String[][] code(String name) {
		try {
			return (String[][])Class.forName(name).getField("CODE").get(null);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The first file in the source folders whose name without extension, in upper case and with
	 * '-' as '_', is the program's class name; the class name when there is none.
	 */
	private String source(String name) throws IOException {
		for (String dir : options.getOrDefault("--sourcefiles", "").split(File.pathSeparator)) {
			if (new File(unquote(dir)).isDirectory()) {
				try (Stream<Path> files = Files.walk(Path.of(unquote(dir)))) {
					Path found = files.filter(f -> f.getFileName().toString().replaceFirst("\\.[^.]*$", "").toUpperCase()
						.replace('-', '_').equals(name) && Files.isRegularFile(f)).findFirst().orElse(null);
					if (found != null) {
						return found.toString();
					}
				}
			}
		}
		return name;
	}

	private static String attr(String s) {
		return "\"" + s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
	}

	/**
	 * The plug-in puts paths in quotes, which reach the program as part of the argument.
	 */
	public static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}
}
