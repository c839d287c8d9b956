/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar): the output of run. */
package com.veltera.compiler;

import com.veltera.compiler.ProgramModel.DataSection;
import com.veltera.compiler.ProgramModel.VariableDeclaration;
import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IVariableDeclaration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles an analysed program into the Java class that the stand-in runtime
 * (com.veltera.rts.Program) runs, which its main method starts. The class holds two tables: DATA, one row {level, name, picture,
 * value...} per item of the working-storage and local-storage sections in source order, and CODE,
 * one row {line, paragraph, verb, operands...} per statement of the procedure division, with the
 * places a statement goes to resolved into row numbers: IF {false row, condition...}, GOTO {row},
 * PERFORM {first row, end row, next row, [TIMES n | UNTIL condition | VARYING item from by
 * condition]}, MOVE {source, targets...}, DISPLAY {1 or 0 for advancing, items...}, ACCEPT
 * {target}, ADD {TO or GIVING, count, sources..., targets...}, SUBTRACT {FROM or GIVING, count,
 * sources..., [minuend], targets...} and STOP. Other statements are left out with a warning; a
 * name that no data item, paragraph or section has is a severe error, and then no class is written.
 */
class ProgramWriter {

	private static final Pattern VALUES = Pattern.compile("\"[^\"]*\"|'[^']*'|\\S+");

	private final Pcc pcc;
	private final Errors errors;
	private final List<Token> toks = new ArrayList<>();
	private final Set<String> dataNames = new HashSet<>();
	private final List<String[]> data = new ArrayList<>();
	private final List<String[]> code = new ArrayList<>();
	private final Map<String, Integer> starts = new HashMap<>();
	private final Map<String, Integer> ends = new HashMap<>();
	/**
	 * The PERFORM rows to resolve: row, first procedure token, last procedure token.
	 */
	private final List<Object[]> performs = new ArrayList<>();
	private String paragraph = "";
	private int i;

	ProgramWriter(Pcc pcc, Errors errors) {
		this.pcc = pcc;
		this.errors = errors;
	}

	/**
	 * Compiles the source, read again through the preprocessor, and writes runPath + the class
	 * name + ".java" unless it found severe errors. Answers whether it wrote the class.
	 */
	boolean write(String fileName, OptionList options, Reader source, FileFinder fileFinder, String runPath)
			throws IOException {
		PreProcessor pp = new PreProcessor(fileName, null, options, new Errors(), fileFinder);
		pp.start(source, null, false, null);
		TokenList tl = new TokenList();
		StringBuffer sb = new StringBuffer();
		for (int n = pp.getLine(sb); n >= 0; n = pp.getLine(sb)) {
			LineScanner.scan(tl, sb.toString(), n, pp.current().getFileName(), pp.current().getFileIndex(),
				pcc.decimalPointIsComma ? ',' : '.', true, null, false, false);
		}
		for (int k = 0; k < tl.getItemNum(); k++) {
			toks.add(tl.tokenAt(k));
		}
		if (pcc.data != null) {
			data(pcc.data.workingStorage);
			data(pcc.data.localStorage);
		}
		procedure();
		if (errors.getErrorCount(4) > 0) {
			return false;
		}
		try (Writer w = new FileWriter(runPath + pcc.className + ".java")) {
			w.write("// " + pcc.className + ", written by the stand-in compiler from " + new File(fileName).getName() + "\n");
			w.write("public class " + pcc.className
				+ (options.getOption("-d") != null ? " implements com.veltera.debugger.VelteraDebugger" : "") + " {\n");
			w.write("\tpublic static final String SOURCE = " + quote(new File(fileName).getAbsolutePath()) + ";\n");
			table(w, "DATA", data);
			table(w, "CODE", code);
			w.write("\tpublic static void main(String[] args) throws Exception {\n\t\tnew com.veltera.rts.Program("
				+ pcc.className + ".class).run();\n\t}\n}\n");
		}
		return true;
	}

	private static void table(Writer w, String name, List<String[]> rows) throws IOException {
		w.write("\tpublic static final String[][] " + name + " = {\n");
		for (String[] row : rows) {
			w.write("\t\t{");
			for (int k = 0; k < row.length; k++) {
				w.write((k > 0 ? ", " : "") + quote(row[k]));
			}
			w.write("},\n");
		}
		w.write("\t};\n");
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 32) {
				sb.append(String.format("\\%03o", (int)c));
			} else if (c > 126) {
				sb.append(String.format("\\u%04x", (int)c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private void data(DataSection section) {
		if (section != null) {
			items(section.items.items);
		}
	}

	private void items(List<IVariableDeclaration> list) {
		for (IVariableDeclaration d : list) {
			VariableDeclaration vd = (VariableDeclaration)d;
			if (vd.level == 66) {
				continue;
			}
			String picture = vd.picture != null ? vd.picture : !vd.children.items.isEmpty() || vd.level == 88 ? ""
				: vd.level == 78 && vd.value != null && vd.value.matches("[\"'].*") ? "X(" + (vd.value.length() - 2) + ")"
				: "S9(18)";
			List<String> row = new ArrayList<>(Arrays.asList(String.valueOf(vd.level), vd.getName(), picture));
			Matcher m = VALUES.matcher(vd.value != null ? vd.value : "");
			while (m.find()) {
				row.add(m.group());
			}
			data.add(row.toArray(new String[row.size()]));
			dataNames.add(vd.getName());
			items(vd.children.items);
		}
	}

	private String word(int k) {
		return k >= 0 && k < toks.size() ? toks.get(k).getWord() : "";
	}

	private int num(int k) {
		return k >= 0 && k < toks.size() ? toks.get(k).getToknum() : -1;
	}

	private boolean isVerb(int k) {
		int n = num(k);
		return CobolToken.isReserved(n) && CobolToken.isStat[n - CobolToken.FIRST];
	}

	/**
	 * A period, ELSE, WHEN or an END- word: where a list of statements stops.
	 */
	private boolean isEnd(int k) {
		return k >= toks.size() || num(k) == Token.DOT || word(k).equals("ELSE") || word(k).equals("WHEN")
			|| word(k).startsWith("END-");
	}

	private int emit(int line, String... fields) {
		String[] row = new String[fields.length + 2];
		row[0] = String.valueOf(line);
		row[1] = paragraph;
		System.arraycopy(fields, 0, row, 2, fields.length);
		code.add(row);
		return code.size() - 1;
	}

	private void procedure() {
		int k = 0;
		while (k < toks.size() && !(word(k).equals("PROCEDURE") && word(k + 1).equals("DIVISION"))) {
			k++;
		}
		if (k == toks.size()) {
			return;
		}
		while (k < toks.size() && num(k) != Token.DOT) {
			k++;
		}
		int end = k;
		while (end < toks.size() && !(word(end).equals("END") && word(end + 1).equals("PROGRAM"))) {
			end++;
		}
		List<Token> all = new ArrayList<>(toks);
		toks.clear();
		toks.addAll(all.subList(k + 1, end));
		String section = null;
		for (i = 0; i < toks.size();) {
			boolean sentence = i == 0 || num(i - 1) == Token.DOT;
			if (sentence && word(i).equals("DECLARATIVES")) {
				while (i < toks.size() && !(word(i).equals("END") && word(i + 1).equals("DECLARATIVES"))) {
					i++;
				}
				i += 3;
			} else if (sentence && (num(i) == Token.USERNAME || num(i) == Token.INT_LITERAL)
					&& (num(i + 1) == Token.DOT || word(i + 1).equals("SECTION"))) {
				ends.put(paragraph, code.size());
				if (word(i + 1).equals("SECTION")) {
					ends.put(section, code.size());
					section = word(i);
				}
				paragraph = word(i);
				starts.put(paragraph, code.size());
				while (i < toks.size() && num(i) != Token.DOT) {
					i++;
				}
				i++;
			} else if (isEnd(i)) {
				i++;
			} else {
				statements();
			}
		}
		ends.put(paragraph, code.size());
		ends.put(section, code.size());
		for (Object[] p : performs) {
			String[] row = code.get((Integer)p[0]);
			Token first = (Token)p[1];
			Token last = (Token)p[2];
			if (!starts.containsKey(first.getWord()) || !starts.containsKey(last.getWord())) {
				Token t = starts.containsKey(first.getWord()) ? last : first;
				errors.print(401, 4, t, t.getOriginalWord());
			} else {
				row[3] = String.valueOf(starts.get(first.getWord()));
				row[4] = String.valueOf(ends.get(last.getWord()));
			}
		}
	}

	private void statements() {
		while (!isEnd(i)) {
			if (isVerb(i)) {
				statement();
			} else {
				i++;
			}
		}
	}

	private void statement() {
		Token verb = toks.get(i++);
		int line = verb.getFLN();
		if (verb.getWord().equals("IF")) {
			List<String> cond = condition();
			if (word(i).equals("THEN")) {
				i++;
			}
			cond.add(0, "");
			cond.add(0, "IF");
			int row = emit(line, cond.toArray(new String[cond.size()]));
			statements();
			if (word(i).equals("ELSE")) {
				int go = emit(toks.get(i++).getFLN(), "GOTO", "");
				code.get(row)[3] = String.valueOf(code.size());
				statements();
				row = go;
			}
			code.get(row)[3] = String.valueOf(code.size());
			if (word(i).equals("END-IF")) {
				i++;
			}
			return;
		}
		if (verb.getWord().equals("PERFORM")) {
			perform(line);
			return;
		}
		List<String> ops = new ArrayList<>();
		Map<String, Token> names = new HashMap<>();
		boolean simple = true;
		for (; !isEnd(i) && !isVerb(i); i++) {
			Token t = toks.get(i);
			simple &= t.getToknum() != '(' && !t.getWord().matches("OF|IN|ON|SIZE|ERROR|CORR|CORRESPONDING");
			if (t.getWord().equals("ALL") && num(i + 1) == Token.STR_LITERAL) {
				ops.add("ALL " + toks.get(++i).getOriginalWord());
			} else if (!t.getWord().equals("ROUNDED")) {
				ops.add(Token.isWord(t.getToknum()) ? t.getWord() : t.getOriginalWord());
				if (t.getToknum() == Token.USERNAME) {
					names.put(t.getWord(), t);
				}
			}
		}
		if (word(i).equals("END-" + verb.getWord())) {
			i++;
		}
		String[] row = simple ? simple(verb.getWord(), ops) : null;
		if (row == null) {
			errors.print(402, 2, verb, verb.getWord());
		} else if (row.length > 0) {
			for (String field : row) {
				if (names.containsKey(field) && !dataNames.contains(field)) {
					errors.print(400, 4, names.get(field), names.get(field).getOriginalWord());
				}
			}
			emit(line, row);
		}
	}

	/**
	 * The fields of a statement without a body, none for one that does nothing, or null for one
	 * that the runtime does not run.
	 */
	private static String[] simple(String verb, List<String> ops) {
		int to = ops.indexOf("TO");
		int giving = ops.indexOf("GIVING");
		int fromWord = ops.indexOf("FROM");
		List<String> row = new ArrayList<>();
		switch (verb) {
		case "MOVE":
			if (to != 1) {
				return null;
			}
			row.addAll(ops);
			break;
		case "DISPLAY":
			boolean advancing = !ops.contains("ADVANCING");
			int upon = ops.indexOf("UPON");
			row.add(advancing ? "1" : "0");
			for (String op : ops.subList(0, upon >= 0 ? upon : ops.size())) {
				if (!op.matches("WITH|NO|ADVANCING")) {
					row.add(op);
				}
			}
			break;
		case "ACCEPT":
			if (ops.size() != 1) {
				return null;
			}
			row.addAll(ops);
			break;
		case "ADD":
		case "SUBTRACT":
			int split = verb.equals("ADD") ? (to >= 0 ? to : giving) : fromWord;
			if (split <= 0 || giving >= 0 && giving < split) {
				return null;
			}
			row.add(giving >= 0 ? "GIVING" : ops.get(split));
			row.add(String.valueOf(split + (verb.equals("ADD") && to >= 0 && giving >= 0 ? 1 : 0)));
			for (String op : ops) {
				if (!op.equals(ops.get(split)) && !op.equals("GIVING")) {
					row.add(op);
				}
			}
			break;
		case "STOP":
			return ops.equals(Arrays.asList("RUN")) ? new String[] {"STOP"} : null;
		case "GOBACK":
			return new String[] {"STOP"};
		case "EXIT":
			return ops.equals(Arrays.asList("PROGRAM")) ? new String[] {"STOP"} : ops.isEmpty() ? new String[0] : null;
		case "CONTINUE":
			return new String[0];
		default:
			return null;
		}
		row.add(0, verb);
		return row.toArray(new String[row.size()]);
	}

	/**
	 * The text of the token at k as an operand: a data name, checked, a literal as written, any
	 * other word itself.
	 */
	private String operand(int k) {
		Token t = toks.get(k);
		if (t.getToknum() == Token.USERNAME) {
			if (!dataNames.contains(t.getWord())) {
				errors.print(400, 4, t, t.getOriginalWord());
			}
			return t.getWord();
		}
		return Token.isWord(t.getToknum()) ? t.getWord() : t.getOriginalWord();
	}

	/**
	 * A condition up to the statement it governs, with IS, THAN and TO left out and the relations
	 * written as =, &gt;, &lt;, &gt;= and &lt;=.
	 */
	private List<String> condition() {
		List<String> cond = new ArrayList<>();
		while (!isEnd(i) && !isVerb(i) && !word(i).equals("THEN") && !word(i).equals("NEXT")) {
			String w = word(i);
			if (w.equals("GREATER") || w.equals("LESS")) {
				i += word(i + 1).equals("THAN") ? 2 : 1;
				boolean orEqual = word(i).equals("OR") && word(i + 1).equals("EQUAL");
				i += orEqual ? 2 : 0;
				cond.add((w.equals("GREATER") ? ">" : "<") + (orEqual ? "=" : ""));
			} else if (w.equals("EQUAL") || w.equals("EQUALS")) {
				cond.add("=");
				i++;
			} else if (w.equals("IS") || w.equals("THAN") || w.equals("TO")) {
				i++;
			} else {
				cond.add(operand(i++));
			}
		}
		return cond;
	}

	private void perform(int line) {
		Token first = null;
		Token last = null;
		if ((num(i) == Token.USERNAME || num(i) == Token.INT_LITERAL) && !word(i + 1).equals("TIMES")) {
			first = last = toks.get(i++);
			if (word(i).equals("THRU") || word(i).equals("THROUGH")) {
				i++;
				last = toks.get(i++);
			}
		}
		List<String> row = new ArrayList<>(Arrays.asList("PERFORM", "", "", ""));
		if (word(i + 1).equals("TIMES")) {
			row.add("TIMES");
			row.add(operand(i));
			i += 2;
		} else {
			if (word(i).equals("WITH") || word(i).equals("TEST")) {
				i += word(i).equals("WITH") ? 3 : 2;
			}
			if (word(i).equals("VARYING")) {
				row.addAll(Arrays.asList("VARYING", operand(i + 1), operand(i + 3), operand(i + 5)));
				i += 6;
			}
			if (word(i).equals("UNTIL")) {
				i++;
				if (!row.contains("VARYING")) {
					row.add("UNTIL");
				}
				row.addAll(condition());
			}
		}
		int r = emit(line, row.toArray(new String[row.size()]));
		if (first != null) {
			code.get(r)[5] = String.valueOf(r + 1);
			performs.add(new Object[] {r, first, last});
			return;
		}
		statements();
		if (word(i).equals("END-PERFORM")) {
			i++;
		}
		code.get(r)[3] = String.valueOf(r + 1);
		code.get(r)[4] = code.get(r)[5] = String.valueOf(code.size());
	}
}
