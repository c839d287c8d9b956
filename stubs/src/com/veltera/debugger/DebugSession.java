/* Stand-in for the vendor's runtime debugging session (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.rts.Program;
import com.veltera.rts.StatementListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The debugging session inside a program run for debugging. Isrun starts it when a system property
 * ending in ".debug.port" gives a port: it waits there for the debugger (RemoteDebuggerInvoker or
 * GraphDebugger), stops the program before its first statement, and then whenever a step, a
 * breakpoint, a monitor or the debugger asks for it; while the program is stopped it answers the
 * debugger's requests. A request is a string array, a verb and its arguments: "text" and a command
 * line, "info", "vars", "trace", "untrace", "redirect", or, at any time, "suspend", "input" and
 * "exit". An answer is a map of plain values (their keys are read by DebugResponse and Record).
 * Data items are read from the program (com.veltera.rts.Program) and from the DATA and CODE tables
 * of its class.
 */
public class DebugSession implements StatementListener {

	/**
	 * The command words, each at its command number; "m0" shares the number of "b0".
	 */
	static final String[] COMMANDS = {"break", "continue", null, "step", "next", "display", "let",
			null, null, "clear", "outpar", "outprog", "to", "monitor", "unmonitor", null, "thread",
			"trace", "untrace", "b0", null, "quit", null, null, null, null, null, null, null, "jump"};

	private static final int RUN = 0, STEP = 1, NEXT = 2, OUTPAR = 3, OUTPROG = 4, TO = 5;

	private final ObjectOutputStream out;
	private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	private final PipedOutputStream input = new PipedOutputStream();
	private final PrintStream stdout = System.out;
	private volatile boolean suspend = true;
	private volatile boolean connected = true;
	private volatile boolean redirected;
	private Throwable failure;

	/**
	 * Conditions ("" for none) of the breakpoints: "FILE:LINE" and "FILE:PARAGRAPH" with the file
	 * name in upper case, "b0 PROGRAM".
	 */
	private final Map<String, String> breakpoints = new HashMap<>();
	private final Set<String> disabled = new HashSet<>();
	/**
	 * The monitors by "CLASS.NAME" (or the environment name): class, name, environment name,
	 * condition, last value, "-d" when disabled.
	 */
	private final Map<String, String[]> monitors = new LinkedHashMap<>();
	private int mode;
	private int stepDepth;
	private String stepParagraph;
	private Program stepProgram;
	private String toKey;
	private PrintStream trace;
	private int traceLevel;
	private int lastCmd = -1;

	private Program program;
	private String paragraph = "";
	private int line;
	private String oldProgram;
	private int oldLine;
	/**
	 * Paragraph and line of each PERFORM the program is in, outermost first.
	 */
	private final List<Object[]> callers = new ArrayList<>();

	/**
	 * The number of a command word, or -1.
	 */
	static int commandId(String word) {
		return word == null ? -1 : "m0".equalsIgnoreCase(word) ? 19
				: Arrays.asList(COMMANDS).indexOf(word.toLowerCase());
	}

	/**
	 * Waits for the debugger on the port the system property ending in ".debug.port" gives; does
	 * nothing without it.
	 */
	public static void start() throws IOException {
		for (String key : System.getProperties().stringPropertyNames())
			if (key.endsWith(".debug.port"))
				try (ServerSocket server = new ServerSocket(Integer.parseInt(System.getProperty(key)))) {
					new DebugSession(server.accept());
				}
	}

	private DebugSession(Socket socket) throws IOException {
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		InputStream stdin = System.in;
		PipedInputStream piped = new PipedInputStream(input);
		System.setIn(new InputStream() {
			public int read() throws IOException {
				return redirected ? piped.read() : stdin.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return redirected ? piped.read(b, off, len) : stdin.read(b, off, len);
			}
		});
		Thread reader = new Thread(() -> read(in), "debug session");
		reader.setDaemon(true);
		reader.start();
		Program.addListener(this);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			failure = e;
			e.printStackTrace();
		});
		Runtime.getRuntime().addShutdownHook(new Thread(() -> send(failure != null
				? answer(104, "E " + failure) : answer(103, "I Program finished"))));
		send(map("rc", 0, "msg", "I Connected", "encoding", System.getProperty("file.encoding")));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private void read(ObjectInputStream in) {
		try {
			while (true) {
				String[] r = (String[]) in.readObject();
				if (r[0].equals("suspend")) {
					suspend = true;
				} else if (r[0].equals("input")) {
					input.write((r[1] + "\n").getBytes());
					input.flush();
				} else {
					requests.add(r);
					if (r[0].equals("exit"))
						break;
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			requests.add(new String[] {"exit"});
		}
		connected = false;
		redirect(false);
	}

	private void send(Map<String, Object> answer) {
		answer.putIfAbsent("lastCmd", lastCmd);
		synchronized (out) {
			try {
				out.writeObject(answer);
				out.flush();
				out.reset();
			} catch (IOException e) {
				connected = false;
			}
		}
	}

	/**
	 * An answer with where the program is: its thread with the PERFORMs it is in, and the monitors.
	 */
	private Map<String, Object> answer(int rc, String msg) {
		Map<String, Object> m = map("rc", rc, "msg", msg);
		if (program != null) {
			ArrayList<Map<String, Object>> stack = new ArrayList<>();
			for (Object[] c : callers)
				stack.add(frame((String) c[0], (Integer) c[1]));
			stack.add(frame(paragraph, line));
			ArrayList<Object> threads = new ArrayList<>();
			threads.add(map("id", 1, "name", Thread.currentThread().getName(), "stack", stack));
			ArrayList<Object> watches = new ArrayList<>();
			for (String[] w : monitors.values())
				watches.add(map("class", w[0], "name", w[1], "env", w[2], "value", w[4]));
			m.putAll(map("threads", threads, "current", 1, "file", source(), "program",
					program.getName(), "line", line, "oldProgram", oldProgram, "oldLine", oldLine,
					"monitors", watches));
		}
		return m;
	}

	private Map<String, Object> frame(String paragraph, int line) {
		return map("name", paragraph, "program", program.getName(), "file", source(), "line", line,
				"number", paragraphs().indexOf(paragraph));
	}

	private Class<?> programClass() {
		try {
			return Class.forName(program.getName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private String[][] table(String name) {
		return table(programClass(), name);
	}

	private static String[][] table(Class<?> c, String name) {
		try {
			return (String[][]) c.getField(name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The source the program was compiled from, as its class names it, else its name.
	 */
	private String source() {
		try {
			return (String) programClass().getField("SOURCE").get(null);
		} catch (ReflectiveOperationException e) {
			return program.getName();
		}
	}

	private List<String> paragraphs() {
		List<String> names = new ArrayList<>();
		for (String[] row : table("CODE"))
			if (!names.contains(row[1]))
				names.add(row[1]);
		return names;
	}

	public void statement(Program program, String paragraph, int line) {
		if (!connected)
			return;
		int depth = 0;
		for (StackTraceElement e : new Throwable().getStackTrace())
			depth += e.getClassName().equals(Program.class.getName()) && e.getMethodName().equals("run") ? 1 : 0;
		depth -= 2;
		boolean entered = program != this.program;
		boolean newParagraph = entered || !paragraph.equals(this.paragraph);
		while (callers.size() > depth)
			callers.remove(callers.size() - 1);
		while (callers.size() < depth)
			callers.add(new Object[] {this.paragraph, this.line});
		oldProgram = this.program != null ? this.program.getName() : null;
		oldLine = this.line;
		this.program = program;
		this.paragraph = paragraph;
		this.line = line;
		if (trace != null && (traceLevel > 0 || newParagraph))
			trace.println(program.getName() + " " + paragraph + " " + line);
		String file = fileKey(source());
		String changed = changedMonitor();
		int rc = changed != null ? 102
				: hit(file + ":" + line) || newParagraph && hit(file + ":" + paragraph)
						|| entered && hit("b0 " + program.getName()) ? 101
				: suspend || mode == STEP || mode == NEXT && depth <= stepDepth
						|| mode == OUTPAR && (depth < stepDepth || depth == stepDepth && !paragraph.equals(stepParagraph))
						|| mode == OUTPROG && program != stepProgram
						|| mode == TO && toKey.equals(file + ":" + line) ? 0 : -1;
		if (rc < 0)
			return;
		suspend = false;
		mode = RUN;
		Map<String, Object> stop = answer(rc, rc == 102 ? "I Monitor changed: " + changed
				: rc == 101 ? "I Breakpoint" : "I Stopped");
		stop.put("varName", changed);
		send(stop);
		serve(depth);
	}

	private static String fileKey(String file) {
		return file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1).toUpperCase();
	}

	private boolean hit(String key) {
		String condition = breakpoints.get(key.toUpperCase());
		try {
			return condition != null && !disabled.contains(key.toUpperCase()) && holds(condition);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Whether a condition holds: "[-x] NAME [OP VALUE]", a relation (=, &lt;&gt; or !=, &lt;, &gt;,
	 * &lt;=, &gt;=) between a data item and a value (in hexadecimal with -x), or a condition name that is
	 * true; "-env NAME" holds when that system property is set. An empty condition holds.
	 */
	private boolean holds(String condition) {
		List<String> w = new ArrayList<>(Arrays.asList(condition.trim().split("\\s+", 4)));
		if (w.get(0).isEmpty())
			return true;
		if (w.get(0).equals("-env"))
			return System.getProperty(w.get(1)) != null;
		boolean hex = w.get(0).equals("-x");
		if (hex)
			w.remove(0);
		String value = value(w.get(0));
		if (w.size() < 3)
			return "true".equals(value);
		String other = hex ? fromHex(w.get(2)) : w.get(2).replaceAll("^[\"']|[\"']$", "");
		int c;
		try {
			c = Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(other.trim()));
		} catch (RuntimeException e) {
			c = value == null ? -1 : value.trim().compareTo(other.trim());
		}
		switch (w.get(1)) {
		case "=": return c == 0;
		case "<>":
		case "!=": return c != 0;
		case "<": return c < 0;
		case ">": return c > 0;
		case "<=": return c <= 0;
		default: return c >= 0;
		}
	}

	private static String fromHex(String hex) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2)
			s.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return s.toString();
	}

	/**
	 * The first enabled monitor of this program whose value changed while its condition holds; each
	 * monitor remembers its new value.
	 */
	private String changedMonitor() {
		String changed = null;
		for (String[] w : monitors.values()) {
			String now = w[2] != null ? System.getProperty(w[2]) : program.getName().equalsIgnoreCase(w[0]) ? value(w[1]) : w[4];
			if (!String.valueOf(now).equals(String.valueOf(w[4]))) {
				w[4] = now;
				if (changed == null && w[5] == null && (w[3].isEmpty() || holds(w[1] + " " + w[3])))
					changed = w[2] != null ? w[2] : w[1];
			}
		}
		return changed;
	}

	/**
	 * The value of a data item ("NAME [OF|IN GROUP] [(SUBSCRIPTS)]"), or null when the program has
	 * no such item.
	 */
	private String value(String name) {
		return program.getValue(itemName(name));
	}

	private static String itemName(String name) {
		return name.trim().split("[\\s(]")[0].toUpperCase();
	}

	/**
	 * Answers the debugger's requests until one resumes the program or the debugger leaves.
	 */
	private void serve(int depth) {
		while (connected) {
			String[] r;
			try {
				r = requests.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				switch (r[0]) {
				case "exit":
					return;
				case "text":
					if (command(r[1].trim(), depth))
						return;
					break;
				case "info":
					send(map("rc", 0, "msg", "I Debug information", "info", info()));
					break;
				case "vars":
					send(variables(r));
					break;
				case "trace":
					send(trace(Integer.parseInt(r[1]), r[2]));
					break;
				case "untrace":
					send(untrace());
					break;
				default:
					redirect(Boolean.parseBoolean(r[1]));
					send(map("rc", 0, "msg", "I Streams redirected: " + r[1]));
				}
			} catch (RuntimeException e) {
				send(error(5, "Cannot run " + String.join(" ", r) + ": " + e));
			}
		}
	}

	private static Map<String, Object> error(int rc, String msg) {
		return map("rc", rc, "msg", "E " + msg);
	}

	/**
	 * Runs a command line; true when it resumes the program.
	 */
	private boolean command(String text, int depth) {
		String[] w = text.split("\\s+");
		lastCmd = commandId(w[0]);
		String rest = text.substring(w[0].length()).trim();
		switch (lastCmd) {
		case 1:
			return true;
		case 3:
			mode = STEP;
			return true;
		case 4:
		case 10:
			mode = lastCmd == 4 ? NEXT : OUTPAR;
			stepDepth = depth;
			stepParagraph = paragraph;
			return true;
		case 11:
			mode = OUTPROG;
			stepProgram = program;
			return true;
		case 12:
			mode = TO;
			toKey = fileKey(rest.substring(w[1].length()).trim()) + ":" + w[1];
			return true;
		case 29:
			String[][] code = table("CODE");
			for (int row = 0; row < code.length; row++)
				if (code[row][0].equals(w[1]) && code[row][1].equals(paragraph)) {
					program.jump(row);
					mode = STEP;
					return true;
				}
			send(error(36, "Jump only to a statement of paragraph " + paragraph));
			return false;
		case 16:
			send(rest.equals(Thread.currentThread().getName()) ? answer(0, "I Thread " + rest)
					: error(19, "No thread " + rest));
			return false;
		case 0:
		case 19:
			send(setBreakpoint(w, rest));
			return false;
		case 9:
			String key = fileKey(rest.substring(w[1].length()).trim()) + ":" + w[1];
			send(breakpoints.remove(key) != null ? map("rc", 0, "msg", "I Breakpoint cleared") : error(29, "No breakpoint at " + rest));
			return false;
		case 13:
		case 14:
			send(monitor(lastCmd == 13, rest));
			return false;
		case 5:
			send(display(rest));
			return false;
		case 6:
			send(let(rest));
			return false;
		case 17:
			send(trace(Integer.parseInt(w[1]), w.length > 2 ? rest.substring(w[1].length()).trim() : null));
			return false;
		case 18:
			send(untrace());
			return false;
		default:
			send(error(33, "Unknown command: " + w[0]));
			return false;
		}
	}

	/**
	 * "break [-d] LINE|PARAGRAPH FILE [when CONDITION]" or "b0 [-d] PROGRAM"; methods are not run
	 * by the stand-in runtime.
	 */
	private Map<String, Object> setBreakpoint(String[] w, String rest) {
		boolean off = rest.startsWith("-d ");
		rest = off ? rest.substring(3).trim() : rest;
		if (w[0].equalsIgnoreCase("m0"))
			return error(39, "No methods in " + program.getName());
		int when = rest.indexOf(" when ");
		String condition = when >= 0 ? rest.substring(when + 6) : "";
		rest = when >= 0 ? rest.substring(0, when) : rest;
		String key = (w[0].equalsIgnoreCase("b0") ? "b0 " + rest
				: fileKey(rest.substring(rest.indexOf(' ') + 1)) + ":" + rest.split(" ")[0]).toUpperCase();
		if (key.endsWith(":0"))
			return error(3, "No such paragraph or line: " + rest);
		breakpoints.put(key, condition);
		if (off)
			disabled.add(key);
		else
			disabled.remove(key);
		return map("rc", 0, "msg", "I Breakpoint set: " + key);
	}

	/**
	 * "monitor [-e|-d] [-c CLASS] [-x] NAME [when OP VALUE|ALWAYS]", "monitor [-e|-d] -env NAME";
	 * "unmonitor -a", "unmonitor -c CLASS NAME", "unmonitor -env NAME".
	 */
	private Map<String, Object> monitor(boolean add, String rest) {
		if (rest.equals("-a")) {
			monitors.clear();
			return map("rc", 0, "msg", "I All monitors cleared");
		}
		String[] m = new String[6];
		int when = rest.indexOf(" when ");
		m[3] = when >= 0 ? rest.substring(when + 6).replaceFirst("^\\s*ALWAYS", "").trim() : "";
		List<String> w = new ArrayList<>(Arrays.asList((when >= 0 ? rest.substring(0, when) : rest).split("\\s+")));
		m[5] = w.remove("-d") ? "-d" : null;
		w.remove("-e");
		w.remove("-x");
		if (w.get(0).equals("-env")) {
			m[2] = w.get(1);
		} else {
			m[0] = w.get(0).equals("-c") ? w.get(1) : program.getName();
			m[1] = String.join(" ", w.subList(w.get(0).equals("-c") ? 2 : 0, w.size()));
		}
		String key = (m[2] != null ? m[2] : m[0] + "." + m[1]).toUpperCase();
		if (!add)
			return monitors.remove(key) != null ? map("rc", 0, "msg", "I Monitor cleared: " + key)
					: error(11, "No monitor " + key);
		m[4] = m[2] != null ? System.getProperty(m[2]) : value(m[1]);
		if (m[2] == null && m[4] == null)
			return error(7, "Unknown variable: " + m[1]);
		monitors.put(key, m);
		return answer(0, "I Monitor set: " + key);
	}

	/**
	 * "display [-x] [-c CLASS] [-tree] NAME", "display -env NAME", "display -classinfo".
	 */
	private Map<String, Object> display(String rest) {
		if (rest.startsWith("-env "))
			return map("rc", 0, "msg", "I " + rest.substring(5).trim() + "="
					+ System.getProperty(rest.substring(5).trim(), ""));
		if (rest.equals("-classinfo"))
			return map("rc", 0, "msg", "I " + classInfo(programClass()));
		List<String> w = new ArrayList<>(Arrays.asList(rest.split("\\s+")));
		boolean hex = w.remove("-x");
		boolean tree = w.remove("-tree");
		if (w.get(0).equals("-c"))
			w.subList(0, 2).clear();
		String name = String.join(" ", w);
		String value = value(name);
		if (value == null)
			return error(7, "Unknown variable: " + name);
		if (tree)
			return map("rc", 0, "msg", "I " + name, "tree", map("name", "", "children",
					new ArrayList<>(List.of(node(name, false)))));
		return map("rc", 0, "msg", "I " + name + " = " + value, "varName", name, "varValue",
				hex ? hex(value) : value);
	}

	private static String hex(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray())
			s.append(String.format("%02X", (int) c));
		return s.toString();
	}

	/**
	 * "let [-x] [-c CLASS] NAME =VALUE" moves the value (in hexadecimal with -x) into the item;
	 * "let -env NAME =VALUE" sets that system property.
	 */
	private Map<String, Object> let(String rest) {
		int eq = rest.indexOf('=');
		if (eq < 0)
			return error(5, "Expected = VALUE");
		String value = rest.substring(eq + 1).trim();
		List<String> w = new ArrayList<>(Arrays.asList(rest.substring(0, eq).trim().split("\\s+")));
		if (w.get(0).equals("-env")) {
			System.setProperty(w.get(1), value);
			return map("rc", 0, "msg", "I " + w.get(1) + " = " + value);
		}
		if (w.remove("-x"))
			value = fromHex(value);
		if (w.get(0).equals("-c"))
			w.subList(0, 2).clear();
		String name = String.join(" ", w);
		if (!program.setValue(itemName(name), "\"" + value + "\""))
			return error(7, "Unknown variable: " + name);
		return map("rc", 0, "msg", "I " + name + " = " + value(name));
	}

	/**
	 * "NAME=... statements, ... data items, with|without debug information, from LOCATION" for the
	 * class of a program the stand-in compiler wrote.
	 */
	public static String classInfo(Class<?> c) {
		return c.getName() + "=" + table(c, "CODE").length + " statements, " + table(c, "DATA").length
				+ " data items, " + (VelteraDebugger.class.isAssignableFrom(c) ? "with" : "without")
				+ " debug information, from " + c.getProtectionDomain().getCodeSource().getLocation();
	}

	/**
	 * The debug information of the running program: its source, its statement lines and its
	 * paragraphs with the line of their first statement.
	 */
	private Map<String, Object> info() {
		TreeSet<Integer> lines = new TreeSet<>();
		ArrayList<Object> paragraphs = new ArrayList<>();
		List<String> names = paragraphs();
		for (String[] row : table("CODE")) {
			lines.add(Integer.valueOf(row[0]));
			if (paragraphs.size() == names.indexOf(row[1]))
				paragraphs.add(map("name", row[1], "number", paragraphs.size(), "line", Integer.valueOf(row[0])));
		}
		ArrayList<Object> debugLines = new ArrayList<>();
		for (Integer l : lines)
			debugLines.add(map("line", l));
		ArrayList<String> files = new ArrayList<>(List.of(source()));
		return map("source", source(), "copies", new ArrayList<String>(), "files", files, "options",
				new ArrayList<String>(), "lines", debugLines, "paragraphs", paragraphs);
	}

	/**
	 * The values of variables: "vars list NAME MODULE..." answers a root with one child per known
	 * name, "vars items NAME MODULE" the variable itself with its items as children.
	 */
	private Map<String, Object> variables(String[] r) {
		Map<String, Object> tree;
		if (r[1].equals("items")) {
			tree = node(r[2], true);
		} else {
			ArrayList<Object> children = new ArrayList<>();
			for (int i = 2; i < r.length; i += 2)
				if (value(r[i]) != null)
					children.add(node(r[i], true));
			tree = map("name", "", "children", children);
		}
		return map("rc", 0, "msg", "I Variables", "tree", tree);
	}

	/**
	 * A variable with its items; its value is the item's text, or with encoded
	 * "TYPE,OCCURS,TEXT" (see DebuggerImpl.parseVarValue): 1 group, 3 alphanumeric, 4 numeric, 8
	 * numeric edited, 12 condition name.
	 */
	private Map<String, Object> node(String name, boolean encoded) {
		String[][] data = table("DATA");
		int[] parent = new int[data.length];
		int item = -1;
		List<Integer> open = new ArrayList<>();
		for (int i = 0; i < data.length; i++) {
			int level = Integer.parseInt(data[i][0]);
			while (level != 88 && !open.isEmpty() && (level > 49 || Integer.parseInt(data[open.get(open.size() - 1)][0]) >= level))
				open.remove(open.size() - 1);
			parent[i] = open.isEmpty() ? -1 : open.get(open.size() - 1);
			if (level != 88)
				open.add(i);
			item = data[i][1].equalsIgnoreCase(itemName(name)) ? i : item;
		}
		String value = value(name);
		String pic = data[item][2].toUpperCase();
		int type = data[item][0].equals("88") ? 12 : pic.isEmpty() ? 1
				: pic.matches("S?[9PV()0-9]*") ? 4 : pic.matches("[XA9()0-9]*") ? 3 : 8;
		ArrayList<Object> children = new ArrayList<>();
		for (int i = item + 1; i < data.length; i++)
			if (parent[i] == item)
				children.add(node(data[i][1], encoded));
		return map("name", name, "value", encoded ? type + ",0," + value : value, "children", children);
	}

	private Map<String, Object> trace(int level, String file) {
		if (trace != null)
			return error(16, "Tracing already started");
		try {
			trace = file != null ? new PrintStream(new FileOutputStream(file, true), true) : System.out;
		} catch (IOException e) {
			return error(18, e.getMessage());
		}
		traceLevel = level;
		return map("rc", 0, "msg", "I Tracing started");
	}

	private Map<String, Object> untrace() {
		if (trace == null)
			return error(17, "Tracing not started");
		if (trace != System.out)
			trace.close();
		trace = null;
		return map("rc", 0, "msg", "I Tracing stopped");
	}

	/**
	 * Sends what the program writes to the debugger, a line at a time, and gives the program the
	 * debugger's input; or gives the program back its own streams.
	 */
	private void redirect(boolean on) {
		redirected = on;
		System.setOut(!on ? stdout : new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			public void write(int b) {
				if (b == '\n') {
					send(map("output", line.toString().replace("\r", "")));
					line.reset();
				} else {
					line.write(b);
				}
			}

			public void flush() {
				if (line.size() > 0)
					write('\n');
			}
		}));
	}
}
