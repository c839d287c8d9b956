/* Stand-in for the vendor's COBOL compiler (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import com.veltera.compiler.remote.RemoteCompilerClient;
import com.veltera.compiler.remote.RemoteCompilerConfig;
import com.veltera.interfaces.compiler.FileFinder;
import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IError;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.interfaces.compiler.IOptionList;
import com.veltera.interfaces.compiler.IOptionListForCodeAnalyzer;
import com.veltera.interfaces.compiler.IPcc;
import com.veltera.interfaces.compiler.IPreProcessor;
import com.veltera.interfaces.compiler.IPreProcessorReaderProvider;
import com.veltera.interfaces.compiler.IRealTimePreProcessor;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.interfaces.compiler.InvokeNotifier;
import com.veltera.interfaces.compiler.VerbNotifier;
import com.veltera.interfaces.compiler.remote.IRemoteCompiler;
import com.veltera.interfaces.compiler.remote.IRemoteCompilerClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * The compiler: tokenizes lines, analyses sources into a program model, writes the Java classes
 * of programs that the stand-in runtime runs and reads remote compiler configurations.
 */
public class CompilerImpl implements ICompiler {

	/**
	 * The source format numbered by each source format option (-sa, -st, -sf, -smat, -sv, -sl,
	 * -xoldsmat), as PreProcessor numbers formats; index 0 stands for no option.
	 */
	private static final int[] FORMAT_OF_OPTION = {1, 1, 2, 3, 1, 4, 5, 1};

	private VerbNotifier verbNotifier;

	static {
		// the messages of run and of the remote compiler client
		Errors.errorDesc.put(400, "Undefined data item");
		Errors.errorDesc.put(401, "Undefined paragraph or section");
		Errors.errorDesc.put(402, "Statement not run by the stand-in runtime:");
		Errors.errorDesc.put(403, "Classes are not compiled by the stand-in");
	}

	@Override
	public TokenList tokenizer(StringBuffer text, char decimalPoint, boolean classify) {
		return tokenizer(text, decimalPoint, classify, false);
	}

	@Override
	public TokenList tokenizer(StringBuffer text, char decimalPoint, boolean classify, boolean withSeparators) {
		TokenList tl = new TokenList();
		LineScanner.scan(tl, text.toString(), 1, null, 0, decimalPoint, classify, null, withSeparators, true);
		return tl;
	}

	@Override
	public void tokenizer(ITokenList list, StringBuffer text, int lineNumber, String fileName,
			boolean withSeparators, char decimalPoint, Hashtable contextWords, boolean debugLines,
			boolean classify, int sourceFormat, boolean keepComments) {
		int format = sourceFormat >= 0 && sourceFormat < FORMAT_OF_OPTION.length ? FORMAT_OF_OPTION[sourceFormat] : 1;
		String area = LineScanner.codeArea(text.toString(), format, debugLines);
		if (area != null) {
			LineScanner.scan((TokenList)list, area, lineNumber, fileName, 0, decimalPoint, classify, contextWords,
				withSeparators, keepComments);
		} else if (keepComments) {
			list.addToken(new Token(Token.COMMENT, text.toString(), lineNumber, 0, fileName));
		}
	}

	@Override
	public Token newToken(int toknum, String word, int line, int offset, String fileName) {
		return new Token(toknum, word, line, offset, fileName);
	}

	@Override
	public Token newToken(int toknum, int line, int offset, String word) {
		return new Token(toknum, line, offset, word);
	}

	@Override
	public TokenList newTokenList() {
		return new TokenList();
	}

	@Override
	public IOptionListForCodeAnalyzer newOptionListForCodeAnalyzer(String[] options) {
		return new OptionListForCodeAnalyzer(options);
	}

	@Override
	public Errors newErrorsForCodeAnalyzer() {
		return new Errors();
	}

	/**
	 * The stand-in reports no unused-item warnings, so showAll changes nothing.
	 */
	@Override
	public Errors newErrorsForCodeAnalyzer(boolean showAll) {
		return new Errors();
	}

	@Override
	public IError newError(String message) {
		return ErrorMessage.parse(message);
	}

	/**
	 * options and errors must come from this compiler.
	 */
	@Override
	public IPreProcessor newPreProcessor(String fileName, Writer writer, IOptionList options, IErrors errors,
			FileFinder fileFinder) {
		return new PreProcessor(fileName, writer, (OptionList)options, (Errors)errors, fileFinder);
	}

	@Override
	public IRealTimePreProcessor newRealTimePreProcessor(String fileName, FileFinder fileFinder,
			IPreProcessorReaderProvider readerProvider) {
		PreProcessor pp = new PreProcessor(fileName, null, new OptionList(new String[0]), new Errors(), fileFinder);
		pp.setReaderProvider(readerProvider);
		return pp;
	}

	/**
	 * options and errors must come from this compiler.
	 */
	@Override
	public IPcc analyze(String fileName, IOptionList options, IErrors errors, Reader source, FileFinder fileFinder) {
		return new Analyzer(fileName, (OptionList)options, (Errors)errors, source, fileFinder, verbNotifier).analyze();
	}

	/**
	 * Analyses the source and writes the Java class of its program into runPath (see
	 * ProgramWriter); the class is named after the program id in upper case with '-' turned into
	 * '_'. A source with severe errors, or a class source, gets no class; the severe errors are
	 * thrown with the model, which getPcc gives back. runOptions and waitTermination change nothing.
	 */
	@Override
	public IPcc run(String fileName, String runPath, IOptionList options, String runOptions, IErrors errors,
			Reader source, boolean waitTermination, FileFinder fileFinder) {
		try {
			String text = source != null ? new BufferedReader(source).lines().collect(Collectors.joining("\n")) : null;
			Pcc pcc = (Pcc)analyze(fileName, options, errors, text != null ? new StringReader(text) : null, fileFinder);
			if (errors.getErrorCount(4) > 0) {
				// no class for a source with severe errors
			} else if (pcc.program == null) {
				((Errors)errors).print(403, 2, 0, 0, pcc.className, null, fileName);
			} else if (pcc.className == null) {
				((Errors)errors).print(86, 4, 0, 0, null, null, fileName);
			} else {
				pcc.className = (Character.isJavaIdentifierStart(pcc.className.charAt(0)) ? "" : "$")
					+ pcc.className.toUpperCase().replace('-', '_');
				new ProgramWriter(pcc, (Errors)errors).write(fileName, (OptionList)options,
					text != null ? new StringReader(text) : null, fileFinder, runPath);
			}
			files(fileName, (OptionList)options, (Errors)errors, text);
			if (errors.getErrorCount(4) > 0) {
				throw new CompileException(pcc);
			}
			return pcc;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Writes NAME.err with the messages when the options hold -ef, and NAME.list with the numbered
	 * source lines for -lf, into the folders of -eo= and -lo= or else beside the source.
	 */
	private static void files(String fileName, OptionList options, Errors errors, String text) throws IOException {
		File source = new File(fileName);
		String base = source.getName().replaceFirst("\\.[^.]*$", "");
		if (options.getOption("-ef") != null) {
			StringBuilder sb = new StringBuilder();
			for (Object m : errors.getAllMessages()) {
				sb.append(m).append(System.lineSeparator());
			}
			String dir = options.getOption("-eo=");
			Files.write(new File(dir != null ? new File(dir) : source.getAbsoluteFile().getParentFile(), base + ".err").toPath(),
				sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		if (options.getOption("-lf") != null) {
			StringBuilder sb = new StringBuilder();
			int n = 1;
			for (String line : text != null ? Arrays.asList(text.split("\n", -1))
					: Files.readAllLines(source.toPath(), StandardCharsets.ISO_8859_1)) {
				sb.append(String.format("%6d  %s%n", n++, line));
			}
			String dir = options.getOption("-lo=");
			Files.write(new File(dir != null ? new File(dir) : source.getAbsoluteFile().getParentFile(), base + ".list").toPath(),
				sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * The model of a source that run found severe errors in.
	 */
	static class CompileException extends RuntimeException {
		final transient Pcc pcc;

		CompileException(Pcc pcc) {
			super(pcc.getFileName() + ": " + pcc.errors.getErrorCount(4) + " severe errors");
			this.pcc = pcc;
		}
	}

	@Override
	public IPcc getPcc(Exception ex) {
		if (ex instanceof CompileException) {
			return ((CompileException)ex).pcc;
		}
		throw new IllegalArgumentException("no program model in " + ex, ex);
	}

	/**
	 * The stand-in keeps no counters from one compilation to the next.
	 */
	@Override
	public void resetAllCounters() {
	}

	/**
	 * The stand-in reports no method invocations.
	 */
	@Override
	public void setInvokeNotifier(InvokeNotifier notifier) {
	}

	@Override
	public void setVerbNotifier(VerbNotifier notifier) {
		verbNotifier = notifier;
	}

	@Override
	public Enumeration getAllOptionKeys(boolean sorted) {
		return Collections.enumeration(sorted ? new TreeSet<>(OptionList.KNOWN.keySet()) : OptionList.KNOWN.keySet());
	}

	@Override
	public boolean optionHasValue(String option) {
		Character kind = OptionList.KNOWN.get(OptionList.key(option));
		return kind != null && kind != OptionList.FLAG;
	}

	@Override
	public boolean optionValueIsPath(String option) {
		return OptionList.KNOWN.get(OptionList.key(option)) == (Character)OptionList.PATH;
	}

	@Override
	public boolean optionValueIsDirectory(String option) {
		return OptionList.KNOWN.get(OptionList.key(option)) == (Character)OptionList.DIRECTORY;
	}

	@Override
	public boolean optionValueIsFile(String option) {
		return OptionList.KNOWN.get(OptionList.key(option)) == (Character)OptionList.FILE;
	}

	/**
	 * Splits at blanks outside double quotes; the quotes are dropped.
	 */
	@Override
	public Enumeration<String> getCompilerOptionsStringTokenizer(String options) {
		List<String> parts = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : options.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) {
					parts.add(sb.toString());
					sb.setLength(0);
					any = false;
				}
			} else {
				sb.append(c);
				any = true;
			}
		}
		if (any) {
			parts.add(sb.toString());
		}
		return Collections.enumeration(parts);
	}

	/**
	 * The classes run writes keep the COBOL line of each statement in their CODE rows, so there
	 * is no source map to add to them.
	 */
	@Override
	public void generateSMAPInfos(String className) {
	}

	@Override
	public IRemoteCompilerClient newRemoteCompilerClient() {
		return new RemoteCompilerClient();
	}

	@Override
	public IRemoteCompiler newRemoteCompiler(Element element) {
		return new RemoteCompilerConfig(element);
	}
}
