/* Stand-in for the vendor's EasyDB bridge generator EdbiIs (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.easydb;

import java.io.File;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Generates the bridge program of a file description: <code>EdbiIs [options] -od=FOLDER FILE.xml</code>
 * writes FOLDER/EDBI-FILE.cbl, a program in ANSI fixed format named EDBI-FILE whose record holds
 * one item per element of the description that has a picture attribute, named by its name
 * attribute, and that displays which database options it was made for.
 */
public class EdbiIs {

	public static void main(String[] args) throws Exception {
		File xml = new File(args[args.length - 1]);
		String folder = ".";
		StringBuilder databases = new StringBuilder();
		for (String a : args) {
			if (a.startsWith("-od=")) {
				folder = a.substring(4);
			} else if (a.startsWith("-")) {
				databases.append(' ').append(a);
			}
		}
		String name = xml.getName().replaceFirst("\\.[^.]*$", "").toUpperCase();
		NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("*");
		File out = new File(folder, "EDBI-" + name + ".cbl");
		try (PrintWriter w = new PrintWriter(out, "ISO-8859-1")) {
			w.println("      * Bridge of " + xml.getName() + " for" + databases);
			w.println("       IDENTIFICATION DIVISION.");
			w.println("       PROGRAM-ID. EDBI-" + name + ".");
			w.println("       DATA DIVISION.");
			w.println("       WORKING-STORAGE SECTION.");
			w.println("       01 " + name + "-RECORD.");
			int count = 0;
			for (int k = 0; k < fields.getLength(); k++) {
				Element e = (Element)fields.item(k);
				if (e.hasAttribute("picture")) {
					w.println("           05 " + e.getAttribute("name").toUpperCase() + " PIC " + e.getAttribute("picture") + ".");
					count++;
				}
			}
			w.println("       PROCEDURE DIVISION.");
			w.println("           DISPLAY \"EDBI-" + name + ": " + count + " columns\".");
			w.println("           GOBACK.");
		}
		System.out.println("Generated " + out);
	}
}
