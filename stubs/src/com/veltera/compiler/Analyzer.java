/* Part of the stand-in for the vendor's compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.compiler.ProgramModel.Block;
import com.veltera.compiler.ProgramModel.Call;
import com.veltera.compiler.ProgramModel.ConfigurationSection;
import com.veltera.compiler.ProgramModel.DataDivision;
import com.veltera.compiler.ProgramModel.DataSection;
import com.veltera.compiler.ProgramModel.Entry;
import com.veltera.compiler.ProgramModel.EnvironmentDivision;
import com.veltera.compiler.ProgramModel.FileDescriptor;
import com.veltera.compiler.ProgramModel.FileSection;
import com.veltera.compiler.ProgramModel.IdentificationDivision;
import com.veltera.compiler.ProgramModel.InputOutputSection;
import com.veltera.compiler.ProgramModel.Paragraph;
import com.veltera.compiler.ProgramModel.ProcedureDivision;
import com.veltera.compiler.ProgramModel.Repository;
import com.veltera.compiler.ProgramModel.ScreenItem;
import com.veltera.compiler.ProgramModel.Select;
import com.veltera.compiler.ProgramModel.SpecialNames;
import com.veltera.compiler.ProgramModel.VariableDeclaration;
import com.veltera.compiler.ProgramModel.VariableDeclarationList;
import com.veltera.compiler.ProgramModel.VariableName;
import com.veltera.compiler.ProgramModel.Verb;
import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IVariableDeclaration;
import com.veltera.interfaces.compiler.OptionedFileFinder;
import com.veltera.interfaces.compiler.VerbNotifier;
import com.veltera.interfaces.compiler.VerbNotifierExt;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a source through the preprocessor and builds its model: the divisions, sections,
 * paragraphs, data items, file descriptions, entries and statements. It checks only what the model
 * needs: a source without PROGRAM-ID or CLASS-ID is reported with message 86, and the copy files
 * that cannot be read are reported by the preprocessor.
 */
class Analyzer {

	private static final List<String> DATA_SECTIONS = Arrays.asList("FILE", "WORKING-STORAGE",
		"LOCAL-STORAGE", "THREAD-LOCAL-STORAGE", "LINKAGE", "SCREEN", "REPORT", "COMMUNICATION");
	private static final List<String> USAGES = Arrays.asList("BINARY", "BINARY-CHAR", "BINARY-DOUBLE",
		"BINARY-LONG", "BINARY-SHORT", "COMP", "COMP-1", "COMP-2", "COMP-3", "COMP-4", "COMP-5", "COMPUTATIONAL",
		"COMPUTATIONAL-1", "COMPUTATIONAL-2", "COMPUTATIONAL-3", "COMPUTATIONAL-4", "COMPUTATIONAL-5", "DISPLAY",
		"FLOAT-EXTENDED", "FLOAT-LONG", "FLOAT-SHORT", "INDEX", "NATIONAL", "PACKED-DECIMAL", "POINTER",
		"PROCEDURE-POINTER", "PROGRAM-POINTER");
	/**
	 * The kinds of HANDLE OF with the handle type each gives; a control kind gives 16.
	 */
	private static final Map<String, Integer> HANDLES = new HashMap<>();
	/**
	 * The kinds of controls, numbered from 1.
	 */
	private static final List<String> CONTROLS = Arrays.asList("LABEL", "ENTRY-FIELD", "PUSH-BUTTON",
		"CHECK-BOX", "RADIO-BUTTON", "SCROLL-BAR", "LIST-BOX", "COMBO-BOX", "FRAME", "TAB-CONTROL", "BAR", "GRID",
		"BITMAP", "TREE-VIEW", "WEB-BROWSER", "OLE", "STATUS-BAR", "SLIDER", "JAVA-BEAN", "DATE-ENTRY", "RIBBON",
		"SCROLL-PANE", "IWC-PANEL", "CHIPS-BOX", "SPLIT-PANE");

	static {
		HANDLES.put("WINDOW", 2);
		HANDLES.put("SUBWINDOW", 3);
		HANDLES.put("FONT", 4);
		HANDLES.put("MENU", 5);
		HANDLES.put("THREAD", 6);
		HANDLES.put("VARIANT", 7);
		HANDLES.put("LAYOUT-MANAGER", 17);
	}

	private final String fileName;
	private final OptionList options;
	private final Errors errors;
	private final Reader source;
	private final FileFinder fileFinder;
	private final VerbNotifier notifier;
	private final List<Token> toks = new ArrayList<>();
	private final Pcc unit = new Pcc();
	private boolean notifying = true;

	Analyzer(String fileName, OptionList options, Errors errors, Reader source, FileFinder fileFinder,
			VerbNotifier notifier) {
		this.fileName = fileName;
		this.options = options;
		this.errors = errors;
		this.source = source;
		this.fileFinder = fileFinder;
		this.notifier = notifier;
	}

	Pcc analyze() {
		unit.errors = errors;
		if (fileFinder instanceof OptionedFileFinder) {
			((OptionedFileFinder)fileFinder).setOptionList(options);
		}
		unit.root = new PreProcessor(fileName, null, options, errors, fileFinder);
		try {
			read();
			parse();
		} catch (ErrorLimitReachedException ex) {
			// the model holds what was read before the limit
		} finally {
			options.restoreProperties();
		}
		return unit;
	}

	private void read() {
		PreProcessor root = unit.root;
		root.start(source, null, false, null);
		StringBuffer sb = new StringBuffer();
		TokenList tl = new TokenList();
		char decimalPoint = '.';
		for (int n = root.getLine(sb); n >= 0; n = root.getLine(sb)) {
			PreProcessor pp = root.current();
			int from = tl.getItemNum();
			LineScanner.scan(tl, sb.toString(), n, pp.getFileName(), pp.getFileIndex(), decimalPoint, true, null,
				false, false);
			for (int i = from; i < tl.getItemNum(); i++) {
				Token t = tl.tokenAt(i);
				toks.add(t);
				if (t.getToknum() == Token.UNKNOWN_TOKEN) {
					errors.print(2, 3, t, t.getOriginalWord());
				} else if (t.getWord().equals("COMMA") && (word(toks.size() - 2).equals("DECIMAL-POINT")
						|| word(toks.size() - 2).equals("IS") && word(toks.size() - 3).equals("DECIMAL-POINT"))) {
					decimalPoint = ',';
					unit.decimalPointIsComma = true;
				}
			}
		}
	}

	private String word(int i) {
		return i >= 0 && i < toks.size() ? toks.get(i).getWord() : "";
	}

	private int num(int i) {
		return i >= 0 && i < toks.size() ? toks.get(i).getToknum() : -1;
	}

	private Token tok(int i) {
		return i >= 0 && i < toks.size() ? toks.get(i) : null;
	}

	private int find(String w, int from, int to) {
		for (int i = from; i < to; i++) {
			if (word(i).equals(w)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of w followed by next, or -1.
	 */
	private int find(String w, String next, int from, int to) {
		for (int i = find(w, from, to); i >= 0; i = find(w, i + 1, to)) {
			if (word(i + 1).equals(next)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the DOT ending the sentence that holds from, or to.
	 */
	private int dot(int from, int to) {
		for (int i = from; i < to; i++) {
			if (num(i) == Token.DOT) {
				return i;
			}
		}
		return to;
	}

	/**
	 * The last token in [from, to) that comes from the file with the given index, or null.
	 */
	private Token lastInFile(int from, int to, int fileIndex) {
		for (int i = to - 1; i >= from; i--) {
			if (toks.get(i).getFileIndex() == fileIndex) {
				return toks.get(i);
			}
		}
		return null;
	}

	private static String unquote(Token t) {
		String w = t.getOriginalWord();
		return t.getToknum() == Token.STR_LITERAL ? w.substring(1, w.length() - 1) : w;
	}

	private static boolean isName(Token t) {
		return t != null && (t.getToknum() == Token.USERNAME || t.getToknum() == Token.STR_LITERAL);
	}

	private void parse() {
		int n = toks.size();
		unit.first = lastInFile(0, Math.min(1, n), 0);
		unit.last = lastInFile(0, n, 0);
		int program = find("PROGRAM-ID", 0, n);
		int cls = find("CLASS-ID", 0, n);
		if (program < 0 && cls < 0) {
			errors.print(86, 4, unit.first != null ? unit.first.getFLN() : 0, 0, null, null, fileName);
			return;
		}
		if (program >= 0 && (cls < 0 || program < cls)) {
			int end = find("END", "PROGRAM", program, n);
			end = end < 0 ? n : Math.min(n, dot(end, n) + 1);
			unit.program = unit;
			unit.first = toks.get(program);
			unit.last = lastInFile(program, end, 0);
			int name = program + (num(program + 1) == Token.DOT ? 2 : 1);
			if (isName(tok(name))) {
				unit.className = unquote(toks.get(word(name + 1).equals("AS") && num(name + 2) == Token.STR_LITERAL
					? name + 2 : name));
			}
			divisions(unit, 0, end);
		} else {
			parseClass(cls, n);
		}
	}

	private void parseClass(int cls, int n) {
		int end = find("END", "CLASS", cls, n);
		end = end < 0 ? n : end;
		IdentificationDivision id = new IdentificationDivision();
		unit.identification = id;
		int i = cls + (num(cls + 1) == Token.DOT ? 2 : 1);
		int stop = dot(i, end);
		if (i < stop) {
			id.classId = toks.get(i);
			id.className = unquote(id.classId);
			unit.className = id.className;
		}
		List<String> implemented = new ArrayList<>();
		for (i++; i < stop; i++) {
			if (word(i).equals("AS") && num(i + 1) == Token.STR_LITERAL) {
				id.className = unquote(toks.get(++i));
				unit.className = id.className;
			} else if (word(i).equals("INHERITS") && i + 1 < stop) {
				unit.inheritsClass = toks.get(++i).getOriginalWord();
			} else if (word(i).equals("IMPLEMENTS")) {
				for (; i + 1 < stop && isName(tok(i + 1)); i++) {
					implemented.add(toks.get(i + 1).getOriginalWord());
				}
			}
		}
		int factory = findPart("FACTORY", stop, end);
		int object = findPart("OBJECT", stop, end);
		int firstPart = Math.min(factory < 0 ? end : factory, object < 0 ? end : object);
		divisions(unit, stop, firstPart);
		unit.inheritsClass = repositoryName(unit.inheritsClass);
		for (int k = 0; k < implemented.size(); k++) {
			implemented.set(k, repositoryName(implemented.get(k)));
		}
		unit.implementsClasses = implemented.toArray(new String[implemented.size()]);
		if (factory >= 0) {
			unit.factory = part(factory, "FACTORY", end);
		}
		if (object >= 0) {
			unit.object = part(object, "OBJECT", end);
		}
	}

	/**
	 * The Java class the repository gives for a class name, or the name itself.
	 */
	private String repositoryName(String name) {
		if (name != null && unit.environment != null && unit.environment.configuration != null
				&& unit.environment.configuration.repository != null) {
			for (IVariableDeclaration vd : unit.environment.configuration.repository.classes.items) {
				if (vd.getName().equalsIgnoreCase(name) && vd.getTypeName() != null) {
					return vd.getTypeName();
				}
			}
		}
		return name;
	}

	/**
	 * The index of the FACTORY or OBJECT paragraph header, or -1.
	 */
	private int findPart(String w, int from, int to) {
		for (int i = find(w, from, to); i >= 0; i = find(w, i + 1, to)) {
			if (num(i + 1) == Token.DOT && !word(i - 1).equals("END")) {
				return i;
			}
		}
		return -1;
	}

	private Pcc part(int start, String w, int classEnd) {
		Pcc part = new Pcc();
		part.errors = errors;
		part.root = unit.root;
		part.first = toks.get(start);
		int end = find("END", w, start, classEnd);
		int stop = end < 0 ? classEnd : end;
		part.last = end < 0 ? null : toks.get(end);
		int method = find("METHOD-ID", start, stop);
		divisions(part, start, method < 0 ? stop : method);
		while (method >= 0) {
			int methodEnd = find("END", "METHOD", method, stop);
			CobolMethod m = new CobolMethod();
			m.errors = errors;
			m.root = unit.root;
			m.first = toks.get(method);
			m.last = methodEnd < 0 ? null : toks.get(methodEnd);
			Token name = tok(method + (num(method + 1) == Token.DOT ? 2 : 1));
			m.methodName = name != null ? unquote(name) : "";
			int next = find("METHOD-ID", method + 1, stop);
			divisions(m, method, methodEnd >= 0 ? methodEnd : next >= 0 ? next : stop);
			part.methods.add(m);
			method = next;
		}
		return part;
	}

	/**
	 * Fills in the divisions found in [from, to).
	 */
	private void divisions(Pcc p, int from, int to) {
		int env = find("ENVIRONMENT", "DIVISION", from, to);
		int data = find("DATA", "DIVISION", from, to);
		int proc = find("PROCEDURE", "DIVISION", from, to);
		if (env >= 0) {
			p.environment = environment(env, data > env ? data : proc > env ? proc : to);
		}
		if (data >= 0) {
			p.data = data(data, proc > data ? proc : to);
		}
		if (proc >= 0) {
			p.procedure = procedure(p, proc, to);
		}
	}

	/**
	 * The index of the header "w SECTION" in [from, to), or -1.
	 */
	private int section(String w, int from, int to) {
		return find(w, "SECTION", from, to);
	}

	private EnvironmentDivision environment(int start, int end) {
		EnvironmentDivision d = new EnvironmentDivision();
		d.first = toks.get(start + 1);
		d.last = lastInFile(start, end, d.first.getFileIndex());
		int config = section("CONFIGURATION", start, end);
		int io = section("INPUT-OUTPUT", start, end);
		if (config >= 0) {
			ConfigurationSection cs = new ConfigurationSection();
			int configEnd = io > config ? io : end;
			cs.first = toks.get(config);
			cs.last = lastInFile(config, configEnd, cs.first.getFileIndex());
			int special = find("SPECIAL-NAMES", config, configEnd);
			if (special >= 0) {
				cs.specialNames = new SpecialNames();
				cs.specialNames.first = toks.get(special);
			}
			int repository = find("REPOSITORY", config, configEnd);
			if (repository >= 0) {
				cs.repository = repository(repository, special > repository ? special : configEnd);
			}
			d.configuration = cs;
		}
		if (io >= 0) {
			InputOutputSection ios = new InputOutputSection();
			ios.first = toks.get(io);
			ios.last = lastInFile(io, end, ios.first.getFileIndex());
			int fc = find("FILE-CONTROL", io, end);
			ios.fileControl = tok(fc);
			for (int i = find("SELECT", io, end); i >= 0; i = find("SELECT", i + 1, end)) {
				Select s = new Select();
				s.keyWord = toks.get(i);
				s.fileName = tok(word(i + 1).equals("OPTIONAL") ? i + 2 : i + 1);
				ios.selects.items.add(s);
			}
			d.inputOutput = ios;
		}
		return d;
	}

	/**
	 * The REPOSITORY paragraph: CLASS or INTERFACE entries, each a name with an optional AS
	 * literal naming the Java class.
	 */
	private Repository repository(int start, int end) {
		Repository r = new Repository();
		r.first = toks.get(start);
		r.last = lastInFile(start, end, r.first.getFileIndex());
		for (int i = start + 1; i < end; i++) {
			if ((word(i).equals("CLASS") || word(i).equals("INTERFACE")) && i + 1 < end && isName(tok(i + 1))) {
				VariableDeclaration vd = new VariableDeclaration();
				vd.name = toks.get(++i);
				vd.level = 1;
				if (word(i + 1).equals("AS") && num(i + 2) == Token.STR_LITERAL) {
					vd.typeName = unquote(toks.get(i + 2));
					i += 2;
				}
				r.classes.items.add(vd);
			}
		}
		return r;
	}

	private DataDivision data(int start, int end) {
		DataDivision d = new DataDivision();
		d.first = toks.get(start + 1);
		d.last = lastInFile(start, end, d.first.getFileIndex());
		List<Integer> headers = new ArrayList<>();
		for (int i = start + 2; i < end; i++) {
			if (DATA_SECTIONS.contains(word(i)) && word(i + 1).equals("SECTION")) {
				headers.add(i);
			}
		}
		List<VariableDeclaration> all = new ArrayList<>();
		for (int h = 0; h < headers.size(); h++) {
			int s = headers.get(h);
			int e = h + 1 < headers.size() ? headers.get(h + 1) : end;
			int body = dot(s, e) + 1;
			String w = word(s);
			if (w.equals("FILE")) {
				FileSection fs = new FileSection();
				section(fs, s, e);
				fileDescriptors(fs, body, e, all);
				d.fileSection = fs;
				continue;
			}
			DataSection ds = new DataSection();
			section(ds, s, e);
			items(ds.items, body, e, w.equals("SCREEN"), all);
			switch (w) {
			case "WORKING-STORAGE":
				d.workingStorage = ds;
				break;
			case "LOCAL-STORAGE":
				d.localStorage = ds;
				break;
			case "THREAD-LOCAL-STORAGE":
				d.threadLocalStorage = ds;
				break;
			case "LINKAGE":
				d.linkage = ds;
				break;
			case "SCREEN":
				d.screen = ds;
				break;
			}
		}
		number(all);
		return d;
	}

	private void section(ProgramModel.Part part, int start, int end) {
		part.first = toks.get(start);
		part.last = lastInFile(start, end, part.first.getFileIndex());
	}

	/**
	 * Numbers the items whose name more than one item has, in order from 1.
	 */
	private static void number(List<VariableDeclaration> all) {
		Map<String, Integer> count = new HashMap<>();
		for (VariableDeclaration vd : all) {
			count.merge(vd.getName(), 1, Integer::sum);
		}
		Map<String, Integer> next = new HashMap<>();
		for (VariableDeclaration vd : all) {
			if (count.get(vd.getName()) > 1 && !vd.isFiller()) {
				vd.prog = next.merge(vd.getName(), 1, Integer::sum);
			}
		}
	}

	private void fileDescriptors(FileSection fs, int from, int to, List<VariableDeclaration> all) {
		List<Integer> starts = new ArrayList<>();
		for (int i = from; i < to; i++) {
			if ((word(i).equals("FD") || word(i).equals("SD")) && (i == from || num(i - 1) == Token.DOT)) {
				starts.add(i);
			}
		}
		for (int k = 0; k < starts.size(); k++) {
			int s = starts.get(k);
			int e = k + 1 < starts.size() ? starts.get(k + 1) : to;
			FileDescriptor fd = new FileDescriptor();
			fd.name = tok(s + 1);
			if (fd.name == null) {
				return;
			}
			items(fd.records, dot(s, e) + 1, e, false, all);
			fs.descriptors.items.add(fd);
		}
	}

	/**
	 * Reads the data description entries in [from, to) into list, nesting them by level.
	 */
	private void items(VariableDeclarationList list, int from, int to, boolean screen,
			List<VariableDeclaration> all) {
		Deque<VariableDeclaration> open = new ArrayDeque<>();
		int i = from;
		while (i < to) {
			int level = num(i) == Token.INT_LITERAL && (i == from || num(i - 1) == Token.DOT)
				? levelNumber(word(i)) : 0;
			if (level == 0) {
				i++;
				continue;
			}
			int end = dot(i, to);
			VariableDeclaration vd = screen ? new ScreenItem() : new VariableDeclaration();
			vd.level = level;
			int c = i + 1;
			if (c < end && (num(c) == Token.USERNAME || word(c).equals("FILLER"))) {
				vd.name = toks.get(c++);
			} else {
				vd.name = new Token(CobolToken.getToknum("FILLER"), "FILLER", toks.get(i).getFLN(),
					toks.get(i).getOffset(), toks.get(i).getFileName(), toks.get(i).getFileIndex());
			}
			clauses(vd, c, end);
			if (level == 88) {
				while (!open.isEmpty() && open.peek().level == 88) {
					open.pop();
				}
			} else if (level == 1 || level == 77 || level == 66 || level == 78) {
				open.clear();
			} else {
				while (!open.isEmpty() && open.peek().level >= level) {
					open.pop();
				}
			}
			vd.parent = open.peek();
			(vd.parent != null ? vd.parent.children : list).items.add(vd);
			open.push(vd);
			all.add(vd);
			i = end + 1;
		}
	}

	private static int levelNumber(String s) {
		if (!s.matches("[0-9]{1,2}")) {
			return 0;
		}
		int n = Integer.parseInt(s);
		return n >= 1 && n <= 49 || n == 66 || n == 77 || n == 78 || n == 88 ? n : 0;
	}

	/**
	 * Reads the clauses of an entry in [from, to).
	 */
	private void clauses(VariableDeclaration vd, int from, int to) {
		for (int i = from; i < to; i++) {
			String w = word(i);
			if (w.equals("PIC") || w.equals("PICTURE")) {
				if (num(i + 1) == Token.PIC_DEF || word(i + 1).equals("IS") && num(i + 2) == Token.PIC_DEF) {
					i += word(i + 1).equals("IS") ? 2 : 1;
					vd.picture = toks.get(i).getOriginalWord();
				}
			} else if (w.equals("ANY") && word(i + 1).equals("LENGTH")) {
				vd.anyLength = true;
				i++;
			} else if (w.equals("USAGE")) {
				if (word(i + 1).equals("IS")) {
					i++;
				}
			} else if (USAGES.contains(w) && vd.usage == null) {
				vd.usage = toks.get(i).getOriginalWord();
			} else if (w.equals("HANDLE")) {
				vd.usage = toks.get(i).getOriginalWord();
				vd.handleType = 1;
				if (word(i + 1).equals("OF") && i + 2 < to) {
					String kind = word(i + 2);
					i += 2;
					if (HANDLES.containsKey(kind)) {
						vd.handleType = HANDLES.get(kind);
					} else if (CONTROLS.contains(kind)) {
						vd.handleType = 16;
						vd.controlHandle = CONTROLS.indexOf(kind) + 1;
					}
				}
			} else if (w.equals("OBJECT") && word(i + 1).equals("REFERENCE")) {
				vd.usage = toks.get(i).getOriginalWord();
				vd.objectReference = true;
				i++;
				if (i + 1 < to && isName(tok(i + 1))) {
					vd.className = unquote(toks.get(++i));
				}
			} else if (w.equals("TYPE") && i + 1 < to) {
				vd.typeName = toks.get(++i).getOriginalWord();
			} else if (w.equals("VALUE") || w.equals("VALUES")) {
				// a level 88 item takes every value up to the period, any other item one value
				StringBuilder sb = new StringBuilder();
				for (i++; i < to; i++) {
					String v = word(i);
					if (!v.equals("IS") && !v.equals("ARE")) {
						sb.append(sb.length() > 0 ? " " : "").append(toks.get(i).getOriginalWord());
						if (vd.level != 88 && !v.equals("ALL")) {
							break;
						}
					}
				}
				vd.value = sb.toString();
			} else if (w.equals("CAPACITY")) {
				int c = word(i + 1).equals("IN") ? i + 2 : i + 1;
				if (c < to && num(c) == Token.USERNAME) {
					vd.capacity = new VariableName(toks.get(c));
					i = c;
				}
			} else if (vd instanceof ScreenItem && CONTROLS.contains(w)) {
				((ScreenItem)vd).controlType = CONTROLS.indexOf(w) + 1;
			}
		}
	}

	private ProcedureDivision procedure(Pcc p, int start, int end) {
		ProcedureDivision pd = new ProcedureDivision();
		pd.first = toks.get(start + 1);
		pd.last = lastInFile(start, end, pd.first.getFileIndex());
		Statements statements = new Statements();
		Paragraph section = null;
		boolean declaratives = false;
		for (int i = dot(start, end) + 1; i < end; i++) {
			Token t = toks.get(i);
			boolean sentenceStart = num(i - 1) == Token.DOT;
			if (sentenceStart && t.getWord().equals("DECLARATIVES")) {
				statements.closeAll(i, null);
				pd.declarativesStart = t;
				declaratives = true;
				i = dot(i, end);
			} else if (t.getWord().equals("END") && word(i + 1).equals("DECLARATIVES")) {
				statements.closeAll(i, null);
				pd.declarativesEnd = t;
				declaratives = false;
				section = null;
				i = dot(i, end);
			} else if (sentenceStart && (t.getToknum() == Token.USERNAME || t.getToknum() == Token.INT_LITERAL)
					&& (num(i + 1) == Token.DOT || word(i + 1).equals("SECTION"))) {
				statements.closeAll(i, null);
				Paragraph pg = new Paragraph();
				pg.name = t;
				if (word(i + 1).equals("SECTION")) {
					section = pg;
				} else {
					pg.section = section;
				}
				(declaratives ? pd.declaratives : pd.paragraphs).add(pg);
				i = dot(i, end);
			} else if (t.getToknum() == Token.DOT) {
				statements.closeAll(i, t);
			} else {
				if (t.getWord().equals("ENTRY") && isName(tok(i + 1))) {
					Entry e = new Entry();
					e.name = toks.get(i + 1);
					p.entries.add(e);
				}
				statements.token(i);
			}
		}
		statements.closeAll(end, null);
		statements.report(statements.roots);
		return pd;
	}

	/**
	 * Reads the statements of a procedure division into a tree: a statement holds the statements
	 * of its body until its END- word, ELSE, WHEN or a period. The statements with a body are the
	 * conditional ones, inline PERFORM, and those with an AT END, INVALID KEY, ON SIZE ERROR, ON
	 * EXCEPTION or ON OVERFLOW phrase.
	 */
	private class Statements {
		final List<Verb> roots = new ArrayList<>();
		private final Deque<Verb> open = new ArrayDeque<>();
		private final Block top = new Block(null);
		private boolean inExec;

		void token(int i) {
			Token t = toks.get(i);
			String w = t.getWord();
			if (inExec) {
				if (w.equals("END-EXEC")) {
					inExec = false;
					end(i, "EXEC");
				}
				return;
			}
			if (w.startsWith("END-") && CobolToken.getToknum(w.substring(4)) >= 0) {
				end(i, w.substring(4));
			} else if (w.equals("ELSE")) {
				branch(i, "IF");
			} else if (w.equals("WHEN")) {
				branch(i, "EVALUATE", "SEARCH");
			} else if (CobolToken.isReserved(t.getToknum()) && CobolToken.isStat[t.getToknum() - CobolToken.FIRST]) {
				verb(i);
			} else if (!open.isEmpty() && isPhrase(i) && CobolToken.getToknum("END-" + open.peek().getKeyWord().getWord()) >= 0) {
				body(open.peek());
			}
		}

		private boolean isPhrase(int i) {
			switch (word(i)) {
			case "INVALID":
			case "EXCEPTION":
			case "OVERFLOW":
			case "EOP":
			case "END-OF-PAGE":
				return true;
			case "AT":
				return word(i + 1).matches("END|END-OF-PAGE|EOP");
			case "ON":
				return word(i + 1).matches("SIZE|EXCEPTION|OVERFLOW|ESCAPE");
			case "NOT":
				return word(i + 1).matches("AT|INVALID|ON|EXCEPTION|OVERFLOW|END|EOP|END-OF-PAGE|SIZE");
			default:
				return false;
			}
		}

		private void verb(int i) {
			while (!open.isEmpty() && open.peek().body == null) {
				close(open.pop(), i, null);
			}
			Token t = toks.get(i);
			Verb parent = open.peek();
			Block block = parent != null ? parent.body : top;
			Verb v;
			if (t.getWord().equals("CALL") && tok(i + 1) != null && num(i + 1) != Token.DOT) {
				Call c = new Call(t, block);
				c.name = toks.get(i + 1);
				v = c;
			} else {
				v = new Verb(t, block);
			}
			v.index = i;
			(parent != null ? parent.children : roots).add(v);
			open.push(v);
			switch (t.getWord()) {
			case "IF":
			case "EVALUATE":
			case "SEARCH":
			case "TRY":
			case "SYNCHRONIZED":
				body(v);
				break;
			case "PERFORM":
				// PERFORM of a procedure has no body: PERFORM name, but not PERFORM count TIMES
				boolean procedure = (num(i + 1) == Token.USERNAME || num(i + 1) == Token.INT_LITERAL)
					&& !word(i + 2).equals("TIMES");
				if (!procedure) {
					body(v);
				}
				break;
			case "EXEC":
				inExec = true;
				break;
			}
		}

		private void body(Verb v) {
			if (v.body == null) {
				v.body = new Block(v);
			}
		}

		/**
		 * Closes the statements inside the innermost open statement with one of the verbs.
		 */
		private void branch(int i, String... verbs) {
			for (Verb v : open) {
				if (Arrays.asList(verbs).contains(v.getKeyWord().getWord())) {
					while (open.peek() != v) {
						close(open.pop(), i, null);
					}
					return;
				}
			}
		}

		/**
		 * Closes the innermost open statement with the verb, and those inside it, at the END- word
		 * at i.
		 */
		private void end(int i, String verb) {
			for (Verb v : open) {
				if (v.getKeyWord().getWord().equals(verb)) {
					while (open.peek() != v) {
						close(open.pop(), i, null);
					}
					close(open.pop(), i, toks.get(i));
					return;
				}
			}
		}

		void closeAll(int i, Token endWith) {
			while (!open.isEmpty()) {
				close(open.pop(), i, endWith);
			}
			inExec = false;
		}

		/**
		 * Ends v with the token before i.
		 */
		private void close(Verb v, int i, Token endWith) {
			if (i - 1 > v.index) {
				v.last = toks.get(i - 1);
			}
			v.endWith = endWith;
		}

		/**
		 * Tells the notifier of the statements, each before those of its body. A VerbNotifierExt
		 * is first given the statement itself; when it answers false, the tokens of that
		 * statement are not notified. The notifications end when the notifier answers false for
		 * the tokens of a statement.
		 */
		void report(List<Verb> verbs) {
			for (Verb v : verbs) {
				if (notifier == null || !notifying) {
					return;
				}
				boolean tokens = !(notifier instanceof VerbNotifierExt) || ((VerbNotifierExt)notifier).foundVerb(v);
				if (tokens && !notifier.foundVerb(v.getKeyWord(), v.last, v.endWith)) {
					notifying = false;
					return;
				}
				report(v.children);
			}
		}
	}
}
