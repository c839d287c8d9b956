/* Stand-in for the vendor's compiler interface ICompiler (com.veltera.plugins.libraries, libs/isinterface.jar). */
package com.veltera.interfaces.compiler;

import com.veltera.interfaces.compiler.remote.IRemoteCompiler;
import com.veltera.interfaces.compiler.remote.IRemoteCompilerClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * The compiler as the IDE sees it: tokenizing, analysing and compiling COBOL sources, and the
 * factories for the objects these need.
 */
public interface ICompiler {
	/**
	 * Splits one line into tokens, without separator tokens. With classify, reserved words get
	 * their own numbers and other words are user names; without it every word is a plain COBOL
	 * word.
	 */
	ITokenList tokenizer(StringBuffer text, char decimalPoint, boolean classify);

	/**
	 * As tokenizer(text, decimalPoint, classify), keeping the blanks and commas between tokens as
	 * separator tokens when withSeparators is set.
	 */
	ITokenList tokenizer(StringBuffer text, char decimalPoint, boolean classify,
			boolean withSeparators);

	/**
	 * Appends the tokens of one source line to list. sourceFormat is the position of the source
	 * format option among -sa, -st, -sf, -smat, -sv, -sl and -xoldsmat, from 1; the columns
	 * outside the code area are skipped, and offsets count from the code area. Words found in
	 * contextWords are plain COBOL words; debugLines compiles debugging lines; keepComments keeps
	 * comment tokens.
	 */
	void tokenizer(ITokenList list, StringBuffer text, int lineNumber, String fileName,
			boolean withSeparators, char decimalPoint, Hashtable contextWords, boolean debugLines,
			boolean classify, int sourceFormat, boolean keepComments);

	IToken newToken(int toknum, String word, int line, int offset, String fileName);

	IToken newToken(int toknum, int line, int offset, String word);

	ITokenList newTokenList();

	IOptionListForCodeAnalyzer newOptionListForCodeAnalyzer(String[] options);

	IErrors newErrorsForCodeAnalyzer();

	/**
	 * With showAll, unused-item warnings are kept in the counts and the message list.
	 */
	IErrors newErrorsForCodeAnalyzer(boolean showAll);

	/**
	 * Builds an error from a message line as the compiler prints it.
	 */
	IError newError(String message);

	IPreProcessor newPreProcessor(String fileName, Writer writer, IOptionList options,
			IErrors errors, FileFinder fileFinder);

	IRealTimePreProcessor newRealTimePreProcessor(String fileName, FileFinder fileFinder,
			IPreProcessorReaderProvider readerProvider);

	/**
	 * Reads and checks the source, reporting problems to errors, and returns the program model.
	 */
	IPcc analyze(String fileName, IOptionList options, IErrors errors, Reader source,
			FileFinder fileFinder);

	/**
	 * Compiles the source into runPath and returns the program model.
	 */
	IPcc run(String fileName, String runPath, IOptionList options, String runOptions,
			IErrors errors, Reader source, boolean waitTermination, FileFinder fileFinder);

	/**
	 * The program model carried by an exception thrown from run; IllegalArgumentException when it
	 * carries none.
	 */
	IPcc getPcc(Exception ex);

	void resetAllCounters();

	void setInvokeNotifier(InvokeNotifier notifier);

	void setVerbNotifier(VerbNotifier notifier);

	/**
	 * The names of all compiler options; valued options end with '='.
	 */
	Enumeration getAllOptionKeys(boolean sorted);

	boolean optionHasValue(String option);

	boolean optionValueIsPath(String option);

	boolean optionValueIsDirectory(String option);

	boolean optionValueIsFile(String option);

	/**
	 * Splits a command line of compiler options, keeping quoted parts together.
	 */
	Enumeration<String> getCompilerOptionsStringTokenizer(String options);

	void generateSMAPInfos(String className) throws IOException;

	IRemoteCompilerClient newRemoteCompilerClient();

	/**
	 * Reads a remote compiler configuration from its remoteCompiler element.
	 */
	IRemoteCompiler newRemoteCompiler(Element element);
}
