/* Stand-in for the vendor's compiler class PreProcessor (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.IPreProcessorReaderProvider;
import com.veltera.interfaces.compiler.IRealTimePreProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Reads a source file line by line. Each line is returned as the text of its code area, with
 * comment lines, directive lines and COPY statements blanked; the lines of a copy file follow the
 * line that ends its COPY statement. Two directives are obeyed: SET "name" "value", which sets the
 * compiler property veltera.compiler.name, and SOURCE FORMAT, which changes the source format of
 * the lines that follow.
 */
public class PreProcessor implements IRealTimePreProcessor {

	private static final int COPY = CobolToken.getToknum("COPY");
	private static final int DEFAULT_MAX_NEST = 50;
	/**
	 * The words of the SOURCE FORMAT directive, in the order of the format numbers.
	 */
	private static final List<String> FORMAT_WORDS = Arrays.asList("FIXED", "TERMINAL", "FREE", "VARIABLE", "LONG");

	protected LineNumberReader src;

	private final PreProcessor parent;
	private final String fileName;
	private Writer writer;
	private final int maxnest;
	private final ReplaceList replist;
	private final Errors errors;
	private final OptionList rules;
	private final char comIndica;
	private final FileFinder fileFinder;
	private IPreProcessorReaderProvider readerProvider;
	/**
	 * Every preprocessor of the source, the root first; shared by all of them.
	 */
	private final List<PreProcessor> all;
	private final List<Token> copyStatementTokens;
	private final Vector<PreProcessor> children = new Vector<>();
	private final int fileIndex;
	private final int format;
	private int currentFormat;
	private final Deque<Integer> previousFormats = new ArrayDeque<>();
	private int copyLineNumber;
	private int lineCount;
	private boolean listing;
	private PreProcessor active;
	/**
	 * The preprocessor whose file the last line returned came from.
	 */
	private PreProcessor lastSource;
	/**
	 * The tokens of the COPY statement being read, from COPY on; null outside one.
	 */
	private List<Token> copyStatement;

	public PreProcessor(String fileName, Writer writer, OptionList rules, Errors errors, FileFinder fileFinder) {
		this.parent = null;
		this.fileName = fileName;
		this.writer = writer;
		this.maxnest = DEFAULT_MAX_NEST;
		this.replist = null;
		this.errors = errors;
		this.rules = rules;
		this.comIndica = '*';
		this.fileFinder = fileFinder;
		this.all = new ArrayList<>();
		this.copyStatementTokens = new ArrayList<>();
		this.fileIndex = 0;
		this.format = rules.getSourceFormat();
		this.currentFormat = format;
		all.add(this);
	}

	protected PreProcessor(PreProcessor sup, File fil, Writer writer, int maxnest, ReplaceList replist,
			Errors err, OptionList rules, char comIndica) {
		this.parent = sup;
		this.fileName = fil.getPath();
		this.writer = writer;
		this.maxnest = maxnest;
		this.replist = replist;
		this.errors = err;
		this.rules = rules;
		this.comIndica = comIndica;
		this.fileFinder = sup.fileFinder;
		this.readerProvider = sup.readerProvider;
		this.all = sup.all;
		this.copyStatementTokens = sup.copyStatementTokens;
		this.fileIndex = all.size();
		this.format = sup.currentFormat;
		this.currentFormat = format;
		this.listing = sup.listing;
		all.add(this);
	}

	/**
	 * Makes the preprocessor of a copy file.
	 */
	protected PreProcessor createCopyPreProcessor(PreProcessor sup, File fil, Writer writer, int maxnest,
			ReplaceList replist, Errors err, OptionList rules, char comIndica) {
		return new PreProcessor(sup, fil, writer, maxnest, replist, err, rules, comIndica);
	}

	/**
	 * Opens the file fn as the source of this preprocessor, through the reader provider when it
	 * supplies the text. Returns false when the file cannot be read.
	 */
	protected boolean open(String fn) {
		LineNumberReader lr = readerProvider != null ? readerProvider.getReader(fn) : null;
		if (lr != null) {
			src = lr;
			return true;
		}
		try {
			src = new LineNumberReader(new FileReader(fn));
			return true;
		} catch (FileNotFoundException ex) {
			return false;
		}
	}

	void setReaderProvider(IPreProcessorReaderProvider readerProvider) {
		this.readerProvider = readerProvider;
	}

	@Override
	public void start(Reader reader, Writer writer, boolean listing, Hashtable<String, Object> pragmas) {
		if (writer != null) {
			this.writer = writer;
		}
		this.listing = listing;
		if (reader != null) {
			src = new LineNumberReader(reader);
		} else if (!open(fileName)) {
			errors.print(10, 4, 0, 0, fileName, null, fileName);
		}
	}

	@Override
	public int getLine(StringBuffer line) {
		if (active != null) {
			int n = active.getLine(line);
			if (n >= 0) {
				lastSource = active.lastSource;
				return n;
			}
			active = null;
		}
		lastSource = this;
		String raw;
		try {
			raw = src != null ? src.readLine() : null;
			if (raw == null) {
				if (src != null) {
					src.close();
				}
				return -1;
			}
			if (listing && writer != null) {
				writer.write(raw);
				writer.write(System.lineSeparator());
			}
		} catch (IOException ex) {
			errors.print(39, 4, lineCount, 0, ex.getMessage(), ex, fileName);
			return -1;
		}
		int n = ++lineCount;
		String text = LineScanner.codeArea(raw, currentFormat, false);
		String directive = text != null ? directiveText(raw, text) : null;
		if (directive != null) {
			directive(directive, n);
			text = "";
		} else if (text == null) {
			text = "";
		} else {
			if (replist != null) {
				text = replist.apply(text);
			}
			text = copyStatements(text, n);
		}
		if (line != null) {
			line.setLength(0);
			line.append(text);
		}
		return n;
	}

	/**
	 * The text after the directive marker of a directive line, or null for any other line. A
	 * directive line starts with ">>" or '$', or has one of them in the indicator column of the
	 * formats that have one.
	 */
	private String directiveText(String raw, String text) {
		String t = text.trim();
		if (t.startsWith(">>")) {
			return t.substring(2);
		}
		if (currentFormat == 2 || currentFormat == 3) {
			return raw.trim().startsWith("$") ? raw.trim().substring(1) : null;
		}
		if (raw.length() > 7 && raw.charAt(6) == '$') {
			return raw.substring(7);
		}
		return raw.startsWith(">>", 6) ? raw.substring(8) : null;
	}

	private void directive(String text, int n) {
		TokenList tl = new TokenList();
		LineScanner.scan(tl, text, n, fileName, fileIndex, '.', false, null, false, false);
		Token t = tl.getFirst();
		if (t == null) {
			return;
		}
		if (t.getWord().equals("SET")) {
			Token name = tl.getNext();
			if (name != null) {
				Token value = tl.getNext();
				rules.setProperty(name, value, currentFormat);
			}
		} else if (t.getWord().equals("SOURCE")) {
			for (t = tl.getNext(); t != null; t = tl.getNext()) {
				int f = FORMAT_WORDS.indexOf(t.getWord());
				if (t.getWord().equals("PREVIOUS")) {
					if (!previousFormats.isEmpty()) {
						currentFormat = previousFormats.pop();
					}
				} else if (f >= 0) {
					previousFormats.push(currentFormat);
					currentFormat = f + 1;
				}
			}
		}
	}

	/**
	 * Blanks the COPY statements of a line and, when one ends on it, opens its copy file.
	 */
	private String copyStatements(String text, int n) {
		TokenList tl = new TokenList();
		LineScanner.scan(tl, text, n, fileName, fileIndex, '.', true, null, false, false);
		StringBuilder sb = new StringBuilder(text);
		int blankFrom = copyStatement != null ? 0 : -1;
		for (Token t = tl.getFirst(); t != null; t = tl.getNext()) {
			if (copyStatement == null) {
				if (t.getToknum() == COPY) {
					copyStatement = new ArrayList<>();
					copyStatement.add(t);
					blankFrom = t.getOffset();
				}
			} else if (t.getToknum() == Token.DOT) {
				blank(sb, blankFrom, t.getOffset() + 1);
				blankFrom = -1;
				copy(copyStatement);
				copyStatement = null;
			} else {
				copyStatement.add(t);
			}
		}
		if (blankFrom >= 0) {
			blank(sb, blankFrom, sb.length());
		}
		return sb.toString();
	}

	private static void blank(StringBuilder sb, int from, int to) {
		for (int i = from; i < to; i++) {
			sb.setCharAt(i, ' ');
		}
	}

	/**
	 * Reads a COPY statement: COPY name [OF|IN library] [SUPPRESS] [REPLACING operand BY operand
	 * ...].
	 */
	private void copy(List<Token> statement) {
		Token topt = statement.get(0);
		if (statement.size() < 2) {
			errors.print(8, 4, topt, null);
			return;
		}
		String name = statement.get(1).getOriginalWord();
		if (statement.get(1).getToknum() == Token.STR_LITERAL) {
			name = name.substring(1, name.length() - 1);
		}
		int i = 2;
		if (i + 1 < statement.size() && statement.get(i).getWord().matches("OF|IN")) {
			String lib = statement.get(i + 1).getOriginalWord();
			if (statement.get(i + 1).getToknum() == Token.STR_LITERAL) {
				lib = lib.substring(1, lib.length() - 1);
			}
			name = lib + "/" + name;
			i += 2;
		}
		if (i < statement.size() && statement.get(i).getWord().equals("SUPPRESS")) {
			i++;
		}
		ReplaceList rl = null;
		if (i < statement.size() && statement.get(i).getWord().equals("REPLACING")) {
			rl = new ReplaceList();
			for (i++; i + 2 < statement.size() && statement.get(i + 1).getWord().equals("BY"); i += 3) {
				rl.add(statement.get(i).getOriginalWord(), statement.get(i + 2).getOriginalWord());
			}
		}
		if (i < statement.size()) {
			errors.print(8, 4, statement.get(i), statement.get(i).getOriginalWord());
		}
		readCopy(topt, name, false, rl);
	}

	/**
	 * Opens the copy file fname for the COPY token topt, so the following lines come from it.
	 * include tells an INCLUDE statement from a COPY; the stand-in reads both alike. Returns 0 when
	 * the file is open, 1 otherwise.
	 */
	protected int readCopy(Token topt, String fname, boolean include, ReplaceList replist) {
		if (maxnest <= 0) {
			errors.print(166, 4, topt, fname);
			return 1;
		}
		File f = fileFinder != null ? fileFinder.findFile(fname) : null;
		if (f == null) {
			File near = new File(new File(fileName).getAbsoluteFile().getParentFile(), fname);
			f = near.isFile() ? near : null;
		}
		if (f == null) {
			errors.print(10, 4, topt, fname);
			return 1;
		}
		PreProcessor child = createCopyPreProcessor(this, f, writer, maxnest - 1, replist, errors, rules, comIndica);
		if (!child.open(f.getPath())) {
			errors.print(39, 4, topt, f.getPath());
			return 1;
		}
		child.copyLineNumber = lineCount;
		children.add(child);
		copyStatementTokens.add(topt);
		active = child;
		return 0;
	}

	/**
	 * The preprocessor whose file the last line returned came from.
	 */
	PreProcessor current() {
		return lastSource;
	}

	int getFileIndex() {
		return fileIndex;
	}

	List<PreProcessor> getAll() {
		return all;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public int getFormat() {
		return format;
	}

	@Override
	public PreProcessor getParent() {
		return parent;
	}

	@Override
	public int getCopyLineNumber() {
		return copyLineNumber;
	}

	@Override
	public Vector getChildren() {
		return children;
	}

	@Override
	public int getLineCount() {
		return lineCount;
	}

	@Override
	public List getCopyStatementTokens() {
		return copyStatementTokens;
	}

	/**
	 * Splits one line into tokens, without separators. With classify, reserved words get their
	 * own numbers and other words are user names; words in contextWords, and every word without
	 * classify, are plain COBOL words.
	 */
	public static TokenList tokenizer(StringBuffer text, char decimalPoint, boolean classify, Hashtable contextWords) {
		TokenList tl = new TokenList();
		LineScanner.scan(tl, text.toString(), 1, null, 0, decimalPoint, classify, contextWords, false, true);
		return tl;
	}
}
