/* Stand-in for the vendor's unit-test run (com.veltera.plugins.libraries): part of com.veltera.invoke.Isrun, started with -iut. */
package com.veltera.invoke;

import com.veltera.coverage.Coverage;
import com.veltera.rts.Program;
import com.veltera.rts.StatementListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs, one after the other, the programs of the sources that the system property ending in
 * ".unit_test.list_file" lists (separated by ';'), and writes to the file that the property ending
 * in ".unit_test.xml" names one test element per source holding a program element: the class name
 * (from the source's PROGRAM-ID, else its file name), "success" when the program ran to its end or
 * "error" when it threw, and the milliseconds it took. An error's text is the exception and the
 * statement that was running, as "at CLASS, paragraph NAME (SOURCE:LINE)".
 */
public class UnitTestRunner implements StatementListener {

	private static final Pattern PROGRAM_ID = Pattern.compile("(?i)PROGRAM-ID\\.?\\s+[\"']?([\\w-]+)");

	private String paragraph;
	private int line;

	@Override
	public void statement(Program program, String paragraph, int line) {
		this.paragraph = paragraph;
		this.line = line;
	}

	public static void main(String[] args) throws Exception {
		UnitTestRunner last = new UnitTestRunner();
		Program.addListener(last);
		StringBuilder xml = new StringBuilder("<unittest>\n");
		for (String source : property(".unit_test.list_file").split(";")) {
			if (source.isEmpty()) {
				continue;
			}
			String name = new File(source).getName().replaceFirst("\\.[^.]*$", "");
			String result = "success";
			String trace = "";
			last.paragraph = null;
			long start = System.currentTimeMillis();
			try {
				Matcher m = PROGRAM_ID.matcher(Files.readString(Path.of(source), StandardCharsets.ISO_8859_1));
				name = (m.find() ? m.group(1) : name).toUpperCase().replace('-', '_');
				new Program(Class.forName(name)).run();
			} catch (Exception | Error ex) {
				result = "error";
				trace = ex + (last.paragraph == null ? ""
					: "\n\tat " + name + ", paragraph " + last.paragraph + " (" + source + ":" + last.line + ")");
			}
			xml.append(" <test>\n  <program name=\"").append(name).append("\" test=\"").append(result).append("\" time=\"")
				.append(System.currentTimeMillis() - start).append("\">")
				.append(trace.replace("&", "&amp;").replace("<", "&lt;")).append("</program>\n </test>\n");
		}
		Files.writeString(Path.of(property(".unit_test.xml")), xml.append("</unittest>\n"));
	}

	/**
	 * The value of the system property whose name ends so, without the quotes the plug-in puts
	 * around it.
	 */
	private static String property(String suffix) {
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.endsWith(suffix)) {
				return Coverage.unquote(System.getProperty(key));
			}
		}
		return "";
	}
}
