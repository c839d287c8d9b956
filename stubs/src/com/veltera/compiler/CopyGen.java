/* Stand-in for the vendor's copy generator CopyGen (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.compiler;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Generates COBOL copy files from Java classes: "CopyGen [-p package] class... [-d directory]"
 * writes CLASS.cpy with one data item per instance field of each class found on the class path.
 */
public class CopyGen {

	private static final Map<Class<?>, String> PICTURES = Map.of(boolean.class, "PIC X", char.class, "PIC X",
			byte.class, "PIC S9(3)", short.class, "PIC S9(5)", int.class, "PIC S9(10)", long.class, "PIC S9(19)",
			float.class, "COMP-1", double.class, "COMP-2");

	public static void main(String[] args) throws Exception {
		String pkg = null;
		String dir = ".";
		List<String> names = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i])) {
				pkg = args[++i];
			} else if ("-d".equals(args[i])) {
				dir = args[++i];
			} else {
				names.add(args[i]);
			}
		}
		int rc = 0;
		for (String name : names) {
			String className = pkg != null && name.indexOf('.') < 0 ? pkg + "." + name : name;
			Class<?> c;
			try {
				c = Class.forName(className);
			} catch (ClassNotFoundException e) {
				System.err.println(className + ": class not found");
				rc = 1;
				continue;
			}
			File out = new File(dir, c.getSimpleName() + ".cpy");
			int n = 0;
			try (PrintWriter w = new PrintWriter(out)) {
				w.println("      * " + className);
				w.println("       01 " + c.getSimpleName() + ".");
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						w.println("          05 " + f.getName() + " " + PICTURES.getOrDefault(f.getType(), "OBJECT REFERENCE \"" + f.getType().getName() + "\"") + ".");
						n++;
					}
				}
			}
			System.out.println(out + ": " + n + " fields of " + className);
		}
		System.exit(rc);
	}
}
