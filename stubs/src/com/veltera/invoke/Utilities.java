/* Stand-in for the vendor's runtime utilities that com.veltera.invoke.Isrun starts with -utility NAME (com.veltera.plugins.libraries). */
package com.veltera.invoke;

import com.veltera.utility.Stream2Wrk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The utilities of "Isrun [-c CONFIGURATION] -utility NAME args"; an argument the launcher wraps in
 * quotes is read without them. The graphical tools (GIFE, ISL, CPK, JDBC2FD, COBFILEIO, ISMIGRATE
 * without arguments) are not part of the stand-in: they say so and show what they were given.
 * <p>
 * JUTIL and ISMIGRATE work on the stand-in indexed file: a text file (ISO-8859-1) whose first line
 * is the file's image string and whose other lines are its records in primary-key order. JUTIL
 * names the file without its ".dat" extension. The image string is the one JUtilDialog builds:
 * "00,0000000,0000000,000,0,MAX,MIN,KEYS,;" and, per key, "SS,D" (segments; D is 1 when duplicates
 * are allowed) followed by ",SIZE,OFFSET" per segment (3 and 10 digits). An EFD dictionary is an
 * XML file whose root has a recordSize attribute and whose key elements (duplicates attribute)
 * hold segment elements with size and offset attributes.
 */
public class Utilities {

	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<>();
		String name = null;
		String conf = null;
		for (int i = 0; i < args.length; i++) {
			if (name != null) {
				a.add(unquote(args[i]));
			} else if ("-c".equals(args[i])) {
				conf = unquote(args[++i]);
			} else if ("-utility".equals(args[i])) {
				name = args[++i].toUpperCase();
			}
		}
		int rc;
		try {
			if ("JUTIL".equals(name)) {
				rc = jutil(a);
			} else if ("XML2WRK".equals(name)) {
				// input output prefix disambiguate
				List<String> s = new ArrayList<>(List.of("xml", a.get(0), "-o", a.get(1), "-p", a.get(2)));
				if ("1".equals(a.get(3))) {
					s.add("-d");
				}
				rc = Stream2Wrk.run(s.toArray(new String[0]));
			} else if ("ISMIGRATE".equals(name) && !a.isEmpty()) {
				rc = ismigrate(a);
			} else {
				rc = graphicalTool(name, conf, a);
			}
		} catch (IOException | RuntimeException e) {
			System.err.println(name + ": " + e);
			rc = 2;
		}
		System.exit(rc);
	}

	static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static int graphicalTool(String name, String conf, List<String> a) throws IOException {
		System.out.println(name + " is a graphical tool of the velteRa runtime; the stand-in library does not have it.");
		if (conf != null) {
			Properties p = new Properties();
			try (Reader r = new FileReader(conf)) {
				p.load(r);
			}
			System.out.println("Configuration " + conf + ": " + p.size() + " settings");
		}
		for (String s : a) {
			System.out.println("Argument: " + s);
		}
		String laf = System.getProperty("swing.defaultlaf");
		if (laf != null) {
			boolean found = Utilities.class.getClassLoader().getResource(laf.replace('.', '/') + ".class") != null;
			System.out.println("Look and feel: " + laf + (found ? "" : " (not on the class path)"));
		}
		if ("GIFE".equals(name) && !a.isEmpty() && a.get(0).length() > 0) {
			System.out.println(new IndexedFile(new File(a.get(0))).read().info(false));
		}
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
			String key = e.getKey().toString();
			// the EFD dictionaries COBFILEIO would offer
			if (key.endsWith(".cobfileio.efd_path")) {
				String[] efds = new File(e.getValue().toString()).list((d, n) -> n.endsWith(".xml"));
				System.out.println("EFD dictionaries in " + e.getValue() + ": " + (efds != null && efds.length > 0 ? String.join(", ", efds) : "none"));
			} else if (key.endsWith(".cobfileio.output_path")) {
				System.out.println("Output folder: " + e.getValue());
			}
		}
		return 0;
	}

	/**
	 * "-silent:IMAGE" migrates the "input,output" lines of IMAGE; otherwise the input (a folder and a
	 * file-name pattern with several inputs) is migrated to the output file or folder. A migrated
	 * file holds the input's records in primary-key order.
	 */
	private static int ismigrate(List<String> a) throws IOException {
		List<String[]> pairs = new ArrayList<>();
		if (a.get(0).startsWith("-silent:")) {
			for (String l : Files.readAllLines(new File(a.get(0).substring(8)).toPath())) {
				if (l.contains(",")) {
					pairs.add(l.split(",", 2));
				}
			}
		} else {
			File in = new File(a.get(0));
			if (!in.exists() && in.getParentFile() != null) {
				PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + in.getName());
				for (File f : in.getParentFile().listFiles()) {
					if (f.isFile() && m.matches(f.toPath().getFileName())) {
						pairs.add(new String[] { f.getPath(), a.get(1) });
					}
				}
			} else {
				pairs.add(new String[] { a.get(0), a.get(1) });
			}
		}
		for (String[] p : pairs) {
			IndexedFile from = new IndexedFile(new File(p[0])).read();
			File out = new File(p[1]);
			IndexedFile to = new IndexedFile(out.isDirectory() ? new File(out, from.file.getName()) : out);
			to.setImage(from.image);
			to.records.addAll(from.records);
			to.records.sort(Comparator.comparing(r -> to.key(r, 0)));
			to.write();
			System.out.println(from.file + " -> " + to.file + ": " + to.records.size() + " records");
		}
		return 0;
	}

	/**
	 * "JUTIL -COMMAND NAME [args] [options]" for the 15 commands of the IDE's JUtilHandler.
	 */
	private static int jutil(List<String> a) throws Exception {
		String cmd = a.get(0).substring(1);
		List<String> pos = new ArrayList<>();
		Map<String, String> opt = new HashMap<>();
		for (String s : a.subList(1, a.size())) {
			int eq = s.indexOf('=');
			if (s.startsWith("-")) {
				opt.put(eq < 0 ? s : s.substring(0, eq), eq < 0 ? "" : s.substring(eq + 1));
			} else {
				pos.add(s);
			}
		}
		if (opt.containsKey("-e")) {
			System.out.println("The stand-in keeps records unencrypted; the encryption key is not used.");
		}
		if (cmd.equals("gen")) {
			// each line of the list: FILE,IMAGE
			int n = 0;
			for (String l : Files.readAllLines(new File(pos.get(0)).toPath())) {
				int comma = l.indexOf(',');
				IndexedFile f = IndexedFile.named(l.substring(0, Math.max(comma, 0)));
				if (comma > 0 && !f.file.exists()) {
					f.setImage(l.substring(comma + 1));
					f.write();
					System.out.println("Generated " + f.file);
					n++;
				}
			}
			System.out.println(n + " files generated from " + pos.get(0));
			return 0;
		}
		IndexedFile f = IndexedFile.named(pos.get(0));
		if (cmd.equals("makeimg") || cmd.equals("make")) {
			// make recreates an existing file, empty; makeimg leaves it alone
			if (f.file.exists() && cmd.equals("makeimg")) {
				System.err.println(f.file + " already exists");
				return 1;
			}
			f.setImage(cmd.equals("make") ? efdImage(pos.get(1)) : pos.get(1));
			f.write();
			System.out.println("Created " + f.file + ": " + f.info(false));
			return 0;
		}
		f.read();
		switch (cmd) {
		case "info":
			System.out.println(f.file + ": " + f.info(opt.containsKey("-x")));
			return 0;
		case "getimg":
			System.out.println(f.image);
			return 0;
		case "load":
		case "loadtext":
		case "loadr2":
			if (opt.containsKey("-n")) {
				f.records.clear();
			}
			int loaded = 0;
			int skipped = 0;
			List<String> in = readSequential(new File(pos.get(1)), cmd, opt.containsKey("-rs") ? Integer.parseInt(opt.get("-rs")) : f.maxSize);
			for (String r : in) {
				List<String> dup = f.duplicates(r);
				if (!dup.isEmpty() && opt.containsKey("-s")) {
					skipped++;
					continue;
				} else if (!dup.isEmpty() && !opt.containsKey("-r")) {
					System.err.println("Duplicate key in record " + (loaded + skipped + 1) + "; nothing loaded");
					return 1;
				}
				f.records.removeAll(dup);
				f.records.add(r);
				loaded++;
			}
			f.records.sort(Comparator.comparing(r -> f.key(r, 0)));
			f.write();
			System.out.println(loaded + " records loaded into " + f.file + (skipped > 0 ? ", " + skipped + " skipped" : ""));
			return 0;
		case "unload":
		case "unloadtext":
			int k = opt.containsKey("-k") ? Integer.parseInt(opt.get("-k")) - 1 : 0;
			List<String> out = new ArrayList<>(f.records);
			out.sort(Comparator.comparing(r -> f.key(r, k)));
			try (FileOutputStream os = new FileOutputStream(pos.get(1))) {
				for (String r : out) {
					os.write((cmd.equals("unload") ? f.pad(r) : r.stripTrailing() + System.lineSeparator()).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			System.out.println(out.size() + " records unloaded to " + pos.get(1));
			return 0;
		case "shrink":
			// the trailing blanks of the records are dropped; reading restores them
			long before = f.file.length();
			f.records.replaceAll(String::stripTrailing);
			f.write();
			System.out.println(f.file + ": " + before + " -> " + f.file.length() + " bytes");
			return 0;
		case "check":
			List<String> errors = f.check();
			errors.forEach(System.out::println);
			System.out.println(f.file + ": " + f.records.size() + " records, " + errors.size() + " errors");
			return errors.isEmpty() ? 0 : 1;
		case "rebuild":
			if (opt.containsKey("-efd")) {
				f.setImage(efdImage(opt.get("-efd")));
			}
			f.records.sort(Comparator.comparing(r -> f.key(r, 0)));
			List<String> kept = new ArrayList<>();
			for (String r : f.records) {
				if (new IndexedFile(f, kept).duplicates(r).isEmpty()) {
					kept.add(r);
				} else if (!opt.containsKey("-f")) {
					System.err.println("Duplicate key: " + r + "; file not rebuilt");
					return 1;
				}
			}
			System.out.println(f.file + " rebuilt: " + kept.size() + " records, " + (f.records.size() - kept.size()) + " duplicates removed");
			f.records.clear();
			f.records.addAll(kept);
			f.write();
			return 0;
		case "convert":
			IndexedFile c = new IndexedFile(new File(pos.get(1), f.file.getName()));
			c.setImage(f.image);
			c.records.addAll(f.records);
			c.write();
			System.out.println(f.file + " converted to " + c.file);
			return 0;
		}
		System.err.println("Unknown command -" + cmd);
		return 1;
	}

	/**
	 * The records of a sequential file: lines for loadtext, records preceded by a two-byte length
	 * for loadr2, records of recordSize bytes for load.
	 */
	private static List<String> readSequential(File seq, String cmd, int recordSize) throws IOException {
		if (cmd.equals("loadtext")) {
			return Files.readAllLines(seq.toPath(), StandardCharsets.ISO_8859_1);
		}
		List<String> l = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(seq))) {
			while (in.available() > 0) {
				byte[] b = in.readNBytes(cmd.equals("loadr2") ? in.readUnsignedShort() : recordSize);
				l.add(new String(b, StandardCharsets.ISO_8859_1));
			}
		}
		return l;
	}

	static String efdImage(String dictionary) throws Exception {
		Element root;
		try (InputStream in = new FileInputStream(dictionary)) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		NodeList keys = root.getElementsByTagName("key");
		int size = Integer.parseInt(root.getAttribute("recordSize"));
		StringBuilder sb = new StringBuilder(String.format("00,0000000,0000000,000,0,%010d,%010d,%03d,;", size, size, keys.getLength()));
		for (int i = 0; i < keys.getLength(); i++) {
			Element key = (Element) keys.item(i);
			NodeList segs = key.getElementsByTagName("segment");
			sb.append(String.format("%02d,%d", segs.getLength(), i > 0 && Boolean.parseBoolean(key.getAttribute("duplicates")) ? 1 : 0));
			for (int s = 0; s < segs.getLength(); s++) {
				Element seg = (Element) segs.item(s);
				sb.append(String.format(",%03d,%010d", Integer.parseInt(seg.getAttribute("size")), Integer.parseInt(seg.getAttribute("offset"))));
			}
		}
		return sb.toString();
	}

	/**
	 * A stand-in indexed file: its image, its keys and its records.
	 */
	static class IndexedFile {
		final File file;
		String image;
		int maxSize;
		/** per key, its segments as {size, offset} */
		int[][][] keys;
		boolean[] duplicates;
		final List<String> records;

		IndexedFile(File file) {
			this.file = file;
			records = new ArrayList<>();
		}

		/** The layout of other, with the given records. */
		IndexedFile(IndexedFile other, List<String> records) {
			file = other.file;
			setImage(other.image);
			this.records = records;
		}

		static IndexedFile named(String name) {
			return new IndexedFile(new File(name + ".dat"));
		}

		IndexedFile read() throws IOException {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
			setImage(lines.get(0));
			records.addAll(lines.subList(1, lines.size()));
			return this;
		}

		void write() throws IOException {
			List<String> lines = new ArrayList<>(records);
			lines.add(0, image);
			Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
		}

		void setImage(String image) {
			this.image = image;
			int p = image.indexOf(';');
			String[] head = image.substring(0, p).split(",");
			maxSize = Integer.parseInt(head[5]);
			keys = new int[Integer.parseInt(head[7])][][];
			duplicates = new boolean[keys.length];
			p++;
			for (int k = 0; k < keys.length; k++) {
				keys[k] = new int[Integer.parseInt(image.substring(p, p + 2))][];
				duplicates[k] = image.charAt(p + 3) == '1';
				p += 4;
				for (int s = 0; s < keys[k].length; s++, p += 15) {
					keys[k][s] = new int[] { Integer.parseInt(image.substring(p + 1, p + 4)), Integer.parseInt(image.substring(p + 5, p + 15)) };
				}
			}
		}

		String pad(String record) {
			return record.length() >= maxSize ? record : record + " ".repeat(maxSize - record.length());
		}

		String key(String record, int k) {
			StringBuilder sb = new StringBuilder();
			for (int[] seg : keys[k]) {
				sb.append(pad(record), seg[1], Math.min(seg[1] + seg[0], maxSize));
			}
			return sb.toString();
		}

		/** The records that share with record a key that allows no duplicates. */
		List<String> duplicates(String record) {
			List<String> l = new ArrayList<>();
			for (String r : records) {
				for (int k = 0; k < keys.length; k++) {
					if (!duplicates[k] && key(r, k).equals(key(record, k))) {
						l.add(r);
						break;
					}
				}
			}
			return l;
		}

		List<String> check() {
			List<String> errors = new ArrayList<>();
			List<Set<String>> seen = new ArrayList<>();
			for (int k = 0; k < keys.length; k++) {
				seen.add(new HashSet<>());
			}
			String last = null;
			for (int i = 0; i < records.size(); i++) {
				String r = records.get(i);
				if (r.length() > maxSize) {
					errors.add("Record " + (i + 1) + " is longer than " + maxSize);
				}
				if (last != null && key(r, 0).compareTo(last) < 0) {
					errors.add("Record " + (i + 1) + " is out of primary-key order");
				}
				last = key(r, 0);
				for (int k = 0; k < keys.length; k++) {
					if (!seen.get(k).add(key(r, k)) && !duplicates[k]) {
						errors.add("Record " + (i + 1) + " repeats key " + (k + 1) + " '" + key(r, k) + "'");
					}
				}
			}
			return errors;
		}

		String info(boolean extended) {
			StringBuilder sb = new StringBuilder(records.size() + " records, record size " + maxSize + ", " + keys.length + " keys");
			for (int k = 0; extended && k < keys.length; k++) {
				sb.append(System.lineSeparator()).append("Key ").append(k + 1).append(':');
				for (int[] seg : keys[k]) {
					sb.append(' ').append(seg[0]).append(" bytes at ").append(seg[1]);
				}
				sb.append(duplicates[k] ? ", duplicates allowed" : "");
			}
			return sb.toString();
		}
	}
}
