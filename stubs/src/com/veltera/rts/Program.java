/* Part of the stand-in for the vendor's runtime (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.rts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A program that the stand-in compiler wrote, run from the DATA and CODE tables of its class (see
 * com.veltera.compiler.ProgramWriter): DISPLAY writes to standard output, ACCEPT reads a line of
 * standard input. Each data item is a piece of the record of its level 01 or 77 item: alphanumeric
 * items and groups hold their characters, numeric items their digits, after a sign when they are
 * signed, edited items their edited text.
 */
public class Program {

	private static final List<StatementListener> listeners = new CopyOnWriteArrayList<>();
	private static final Pattern REPEAT = Pattern.compile("(.)\\((\\d+)\\)");

	private final String name;
	private final String[][] code;
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private boolean stopped;
	/**
	 * The row a debugger made the next one to run, or -1.
	 */
	private int jump = -1;
	/**
	 * The row whose condition is being tested, and the place in it.
	 */
	private String[] cond;
	private int pos;

	private static class Item {
		String name;
		int level;
		char[] record;
		int offset;
		int length;
		/**
		 * 'X' alphanumeric or group, '9' numeric, 'E' numeric edited, 'C' condition name.
		 */
		char kind = 'X';
		boolean signed;
		int digits;
		int scale;
		String picture;
		Item parent;
		List<String> values;
	}

	public static void addListener(StatementListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(StatementListener listener) {
		listeners.remove(listener);
	}

	public Program(Class<?> programClass) throws ReflectiveOperationException {
		name = programClass.getSimpleName();
		code = (String[][])programClass.getField("CODE").get(null);
		List<Item> all = new ArrayList<>();
		List<Item> open = new ArrayList<>();
		List<Item> record = new ArrayList<>();
		int size = 0;
		Item last = null;
		for (String[] d : (String[][])programClass.getField("DATA").get(null)) {
			Item it = new Item();
			it.name = d[1];
			it.level = Integer.parseInt(d[0]);
			it.values = Arrays.asList(d).subList(3, d.length);
			items.put(it.name, it);
			if (it.level == 88) {
				it.kind = 'C';
				it.parent = last;
				continue;
			}
			if (it.level == 1 || it.level == 77 || it.level == 78) {
				close(open, record, size);
				size = 0;
			}
			while (!open.isEmpty() && open.get(open.size() - 1).level >= it.level) {
				end(open.remove(open.size() - 1), size);
			}
			it.parent = open.isEmpty() ? null : open.get(open.size() - 1);
			it.offset = size;
			picture(it, d[2]);
			size += it.length;
			open.add(it);
			record.add(it);
			all.add(it);
			last = it;
		}
		close(open, record, size);
		for (Item it : all) {
			if (!it.picture.isEmpty()) {
				move(it.kind == 'X' ? "SPACE" : "ZERO", it);
			}
		}
		for (Item it : all) {
			if (!it.values.isEmpty()) {
				move(it.values.get(0).equals("ALL") ? "ALL " + it.values.get(1) : it.values.get(0), it);
			}
		}
	}

	/**
	 * Ends an item: a group is as long as the items in it.
	 */
	private static void end(Item it, int size) {
		if (it.picture.isEmpty()) {
			it.length = size - it.offset;
		}
	}

	/**
	 * Ends the open items and gives the items of the record their storage.
	 */
	private static void close(List<Item> open, List<Item> record, int size) {
		while (!open.isEmpty()) {
			end(open.remove(open.size() - 1), size);
		}
		char[] buffer = new char[size];
		for (Item it : record) {
			it.record = buffer;
		}
		record.clear();
	}

	private static void picture(Item it, String picture) {
		StringBuffer sb = new StringBuffer();
		Matcher m = REPEAT.matcher(picture.toUpperCase());
		while (m.find()) {
			m.appendReplacement(sb, m.group(1).repeat(Integer.parseInt(m.group(2))));
		}
		String p = m.appendTail(sb).toString();
		it.picture = p;
		it.length = p.length();
		if (p.matches("S?[9P]*V?[9P]*") && p.contains("9")) {
			it.kind = '9';
			it.signed = p.startsWith("S");
			it.digits = p.replaceAll("[^9]", "").length();
			it.scale = p.contains("V") ? p.substring(p.indexOf('V')).replaceAll("[^9]", "").length() : 0;
			it.length = it.digits + (it.signed ? 1 : 0);
		} else if (!p.isEmpty() && !p.matches("[XA9]*")) {
			it.kind = 'E';
			it.digits = p.replaceAll("[^9Z*]", "").length();
			it.scale = p.contains(".") ? p.substring(p.indexOf('.')).replaceAll("[^9Z*]", "").length() : 0;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The names of the data items, in the order of the data division.
	 */
	public Set<String> getNames() {
		return Collections.unmodifiableSet(items.keySet());
	}

	/**
	 * The current value of a data item as DISPLAY shows it, "true" or "false" for a condition name,
	 * or null when the program has no such item.
	 */
	public String getValue(String item) {
		Item it = items.get(item);
		return it == null ? null : it.kind == 'C' ? String.valueOf(condition(it)) : text(it);
	}

	/**
	 * Moves a value into a data item as MOVE does (for a debugger); false when the program has no
	 * such item or it is a condition name.
	 */
	public boolean setValue(String item, String value) {
		Item it = items.get(item);
		if (it == null || it.kind == 'C') {
			return false;
		}
		move(value, it);
		return true;
	}

	/**
	 * Makes the statement of a CODE row the next one to run instead of the one the listeners are
	 * being told of (for a debugger).
	 */
	public void jump(int row) {
		jump = row;
	}

	/**
	 * Runs the program from its first statement to its end or a STOP RUN, GOBACK or EXIT PROGRAM.
	 */
	public void run() throws IOException {
		run(0, code.length);
		System.out.flush();
	}

	private void run(int from, int to) throws IOException {
		for (int pc = from; pc < to && !stopped;) {
			String[] r = code[pc];
			if (!r[2].equals("GOTO")) {
				for (StatementListener l : listeners) {
					l.statement(this, r[1], Integer.parseInt(r[0]));
				}
			}
			if (jump >= 0) {
				pc = jump;
				jump = -1;
				continue;
			}
			pc = execute(r, pc);
		}
	}

	private int execute(String[] r, int pc) throws IOException {
		List<String> ops = Arrays.asList(r).subList(3, r.length);
		switch (r[2]) {
		case "MOVE":
			for (String t : ops.subList(2, ops.size())) {
				move(ops.get(0), items.get(t));
			}
			break;
		case "DISPLAY":
			for (String op : ops.subList(1, ops.size())) {
				System.out.print(text(op));
			}
			if (ops.get(0).equals("1")) {
				System.out.println();
			}
			System.out.flush();
			break;
		case "ACCEPT":
			String line = in.readLine();
			move("\"" + (line != null ? line : "") + "\"", items.get(ops.get(0)));
			break;
		case "ADD":
		case "SUBTRACT":
			int n = Integer.parseInt(ops.get(1));
			BigDecimal sum = BigDecimal.ZERO;
			for (String op : ops.subList(2, 2 + n)) {
				sum = sum.add(number(op));
			}
			List<String> targets = ops.subList(2 + n, ops.size());
			boolean giving = ops.get(0).equals("GIVING");
			if (r[2].equals("SUBTRACT")) {
				sum = giving ? number(targets.get(0)).subtract(sum) : sum.negate();
				targets = giving ? targets.subList(1, targets.size()) : targets;
			}
			for (String t : targets) {
				store(items.get(t), giving ? sum : number(t).add(sum));
			}
			break;
		case "IF":
			return test(r, 4) ? pc + 1 : Integer.parseInt(r[3]);
		case "GOTO":
			return Integer.parseInt(r[3]);
		case "PERFORM":
			String kind = r.length > 6 ? r[6] : "";
			boolean loop = kind.equals("UNTIL") || kind.equals("VARYING");
			long times = kind.equals("TIMES") ? number(r[7]).longValue() : 1;
			if (kind.equals("VARYING")) {
				move(r[8], items.get(r[7]));
			}
			while (!stopped && (loop ? !test(r, kind.equals("UNTIL") ? 7 : 10) : times-- > 0)) {
				run(Integer.parseInt(r[3]), Integer.parseInt(r[4]));
				if (kind.equals("VARYING")) {
					store(items.get(r[7]), number(r[7]).add(number(r[9])));
				}
			}
			return Integer.parseInt(r[5]);
		case "STOP":
			stopped = true;
			break;
		}
		return pc + 1;
	}

	private boolean test(String[] row, int from) {
		cond = row;
		pos = from;
		return or();
	}

	private boolean or() {
		boolean v = and();
		while (pos < cond.length && cond[pos].equals("OR")) {
			pos++;
			v |= and();
		}
		return v;
	}

	private boolean and() {
		boolean v = not();
		while (pos < cond.length && cond[pos].equals("AND")) {
			pos++;
			v &= not();
		}
		return v;
	}

	private boolean not() {
		String a = cond[pos++];
		if (a.equals("NOT")) {
			return !not();
		} else if (a.equals("(")) {
			boolean v = or();
			pos++;
			return v;
		}
		Item it = items.get(a);
		if (it != null && it.kind == 'C') {
			return condition(it);
		}
		boolean negate = cond[pos].equals("NOT");
		pos += negate ? 1 : 0;
		String op = cond[pos++];
		boolean v;
		switch (op) {
		case "NUMERIC":
			v = text(a).matches("[+-]?[0-9]+");
			break;
		case "ALPHABETIC":
			v = text(a).matches("[A-Za-z ]*");
			break;
		case "POSITIVE":
			v = number(a).signum() > 0;
			break;
		case "NEGATIVE":
			v = number(a).signum() < 0;
			break;
		case "ZERO":
			v = number(a).signum() == 0;
			break;
		default:
			int c = compare(a, cond[pos++]);
			v = op.equals("=") ? c == 0 : op.equals("<>") ? c != 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0
				: op.equals(">=") ? c >= 0 : c <= 0;
		}
		return v != negate;
	}

	/**
	 * Whether the item a condition name belongs to has one of its values.
	 */
	private boolean condition(Item c) {
		List<String> v = c.values;
		for (int k = 0; k < v.size(); k++) {
			if (k + 2 < v.size() && v.get(k + 1).matches("THRU|THROUGH")) {
				if (compare(c.parent.name, v.get(k)) >= 0 && compare(c.parent.name, v.get(k + 2)) <= 0) {
					return true;
				}
				k += 2;
			} else if (compare(c.parent.name, v.get(k)) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two operands as numbers when both are numeric, otherwise as texts of the same
	 * length.
	 */
	private int compare(String a, String b) {
		if (numeric(a) && numeric(b)) {
			return number(a).compareTo(number(b));
		}
		int n = Math.max(text(a).length(), text(b).length());
		return fit(a, n).compareTo(fit(b, n));
	}

	private String text(Item it) {
		return new String(it.record, it.offset, it.length);
	}

	/**
	 * The text of an operand: a data item's characters, a literal's value, one character of a
	 * figurative constant.
	 */
	private String text(String op) {
		Item it = items.get(op);
		if (it != null) {
			return text(it);
		} else if (op.startsWith("ALL ")) {
			return text(op.substring(4));
		} else if (op.startsWith("\"") || op.startsWith("'")) {
			return op.substring(1, op.length() - 1);
		}
		return op.matches("ZEROE?S?") ? "0" : op.matches("SPACES?") ? " " : op;
	}

	/**
	 * The text of an operand made n characters long: repeated for a figurative constant and for
	 * ALL, otherwise cut or filled with spaces.
	 */
	private String fit(String op, int n) {
		String s = text(op);
		boolean repeat = op.startsWith("ALL ") || op.matches("ZEROE?S?|SPACES?");
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < n; k++) {
			sb.append(repeat ? s.charAt(k % s.length()) : k < s.length() ? s.charAt(k) : ' ');
		}
		return sb.toString();
	}

	private boolean numeric(String op) {
		Item it = items.get(op);
		return it != null ? it.kind == '9' : op.matches("[+-]?[0-9]*\\.?[0-9]+|ZEROE?S?");
	}

	private BigDecimal number(String op) {
		Item it = items.get(op);
		String s = text(op);
		if (it != null && it.kind == '9') {
			try {
				return new BigDecimal(new BigInteger(s), it.scale);
			} catch (NumberFormatException ex) {
				return BigDecimal.ZERO;
			}
		} else if (it != null && it.kind == 'E') {
			BigDecimal v = parse(s.replaceAll("[^0-9.]", ""));
			return s.contains("-") ? v.negate() : v;
		}
		return parse(s);
	}

	private static BigDecimal parse(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException ex) {
			return BigDecimal.ZERO;
		}
	}

	private void move(String op, Item to) {
		if (to.kind == '9' || to.kind == 'E') {
			store(to, number(op));
		} else {
			fit(op, to.length).getChars(0, to.length, to.record, to.offset);
		}
	}

	/**
	 * Stores a number in a numeric or edited item, cut to its digits.
	 */
	private void store(Item it, BigDecimal v) {
		BigInteger n = v.movePointRight(it.scale).setScale(0, RoundingMode.DOWN).toBigInteger();
		String d = n.abs().mod(BigInteger.TEN.pow(it.digits)).toString();
		d = "0".repeat(Math.max(0, it.digits - d.length())) + d;
		String s = it.kind == 'E' ? edit(it.picture, d, n.signum() < 0) : (it.signed ? n.signum() < 0 ? "-" : "+" : "") + d;
		s.getChars(0, it.length, it.record, it.offset);
	}

	/**
	 * The digits edited by the picture: Z and * suppress the zeros before the first significant
	 * digit, with the insertion characters among them; after the decimal point every digit shows.
	 */
	private static String edit(String picture, String digits, boolean negative) {
		StringBuilder sb = new StringBuilder();
		boolean significant = false;
		int d = 0;
		for (char c : picture.toCharArray()) {
			switch (c) {
			case '9':
			case 'Z':
			case '*':
				char digit = digits.charAt(d++);
				significant |= c == '9' || digit != '0';
				sb.append(significant ? digit : c == '*' ? '*' : ' ');
				break;
			case '.':
				significant = true;
				sb.append(c);
				break;
			case ',':
			case 'B':
			case '0':
			case '/':
				sb.append(significant && c != 'B' ? c : ' ');
				break;
			case '-':
				sb.append(negative ? '-' : ' ');
				break;
			case '+':
				sb.append(negative ? '-' : '+');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
