/* Stand-in for the vendor's converter com.veltera.utility.Stream2Wrk (com.veltera.plugins.libraries). */
package com.veltera.utility;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * "Stream2Wrk TYPE INPUT -o OUTPUT [options]" writes a COBOL working-storage copy file that
 * describes a WSDL, XML, XSD or JSON stream. Every element, attribute or member becomes a data item:
 * a group when it has content, PIC S9 for a number, PIC X for text (as long as the sample value,
 * the XSD maxLength or length, or else -l=N, 256 by default), with OCCURS when it repeats. Options
 * read: -p PREFIX for the names below the root ("0" none, "1" the root's name), -d (numbers
 * repeated names), -sa SUFFIX (attribute names), -c with -sc SUFFIX (a count item before each
 * table), -nc (no comment lines), -r ROOT (the JSON root's name). The other options are accepted
 * and have no effect in the stand-in.
 */
public class Stream2Wrk {

	private static final Set<String> VALUED = Set.of("-o", "-p", "-r", "-sa", "-scp", "-sd", "-sc", "-se");

	/**
	 * A data item: its name, its sample value, its length when the input gives one, its children.
	 */
	static class Item {
		final String name;
		String value = "";
		boolean numeric;
		int length;
		int occurs = 1;
		final List<Item> children = new ArrayList<>();

		Item(String name) {
			this.name = name;
		}
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	public static int run(String[] args) throws Exception {
		String type = args[0];
		File input = new File(args[1]);
		Map<String, String> opt = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (VALUED.contains(args[i])) {
				opt.put(args[i], args[++i].replace("\"", ""));
			} else {
				opt.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
			}
		}
		String suffix = opt.getOrDefault("-sa", "");
		List<Item> roots = new ArrayList<>();
		if (type.equals("json")) {
			String base = input.getName().replaceFirst("\\.[^.]*$", "");
			roots.add(json(opt.getOrDefault("-r", base), new Json(Files.readString(input.toPath())).value()));
		} else {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(input);
			if (type.equals("xml")) {
				roots.add(xml(doc.getDocumentElement(), suffix));
			} else {
				// xsd and wsdl: the top-level elements of every schema
				NodeList schemas = doc.getElementsByTagNameNS("*", "schema");
				Map<String, Element> types = new HashMap<>();
				for (Element e : elements(doc.getDocumentElement(), "*")) {
					if (e.getLocalName().endsWith("Type") && e.hasAttribute("name")) {
						types.put(e.getAttribute("name"), e);
					}
				}
				for (int i = 0; i < schemas.getLength(); i++) {
					for (Node n = schemas.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element && "element".equals(n.getLocalName())) {
							roots.add(xsd((Element)n, ((Element)n).getAttribute("name"), types, suffix));
						}
					}
				}
			}
		}
		String p = opt.getOrDefault("-p", "0");
		int[] count = new int[1];
		try (PrintWriter w = new PrintWriter(opt.getOrDefault("-o", args[1].replaceFirst("\\.[^.]*$", "") + ".wrk"))) {
			if (!opt.containsKey("-nc")) {
				w.println("      * " + type.toUpperCase() + " " + input.getName());
			}
			for (Item root : roots) {
				write(w, root, 0, p.equals("0") ? "" : (p.equals("1") ? root.name : p) + "-", new HashMap<>(), opt, count);
			}
		}
		System.out.println(count[0] + " data items written from " + input);
		return roots.isEmpty() ? 1 : 0;
	}

	private static List<Element> elements(Element e, String localName) {
		List<Element> l = new ArrayList<>();
		NodeList nl = e.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++) {
			l.add((Element)nl.item(i));
		}
		return l;
	}

	/**
	 * Adds c to parent, or counts it as one more occurrence of the child with its name and merges
	 * its content into that child.
	 */
	private static void add(Item parent, Item c) {
		for (Item s : parent.children) {
			if (s.name.equals(c.name)) {
				s.occurs++;
				merge(s, c);
				return;
			}
		}
		parent.children.add(c);
	}

	private static void merge(Item s, Item c) {
		s.value = c.value.length() > s.value.length() ? c.value : s.value;
		s.numeric &= c.numeric;
		for (Item cc : c.children) {
			Item same = s.children.stream().filter(x -> x.name.equals(cc.name)).findFirst().orElse(null);
			if (same == null) {
				s.children.add(cc);
			} else {
				same.occurs = Math.max(same.occurs, cc.occurs);
				merge(same, cc);
			}
		}
	}

	private static Item xml(Element e, String suffix) {
		Item it = new Item(e.getLocalName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			if (!a.getName().startsWith("xmlns")) {
				Item c = new Item(a.getLocalName() + suffix);
				c.value = a.getValue();
				add(it, c);
			}
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				add(it, xml((Element)n, suffix));
			}
		}
		if (it.children.isEmpty()) {
			it.value = e.getTextContent().trim();
			it.numeric = it.value.matches("-?\\d+(\\.\\d+)?");
		}
		return it;
	}

	private static Item xsd(Element e, String name, Map<String, Element> types, String suffix) {
		Item it = new Item(name);
		String max = e.getAttribute("maxOccurs");
		it.occurs = max.matches("\\d+") ? Integer.parseInt(max) : Math.max(1, e.hasAttribute("minOccurs") ? Integer.parseInt(e.getAttribute("minOccurs")) : 1);
		String type = e.getAttribute("type").replaceFirst(".*:", "");
		Element declared = types.get(type);
		content(it, declared != null ? declared : e, types, suffix);
		for (Element facet : elements(declared != null ? declared : e, "*")) {
			if (facet.getLocalName().matches("maxLength|length|totalDigits")) {
				it.length = Integer.parseInt(facet.getAttribute("value"));
			} else if (facet.getLocalName().equals("restriction")) {
				type = facet.getAttribute("base").replaceFirst(".*:", "");
			}
		}
		it.numeric = it.children.isEmpty() && type.matches("(?i).*(int|long|short|byte|decimal|double|float).*");
		return it;
	}

	private static void content(Item it, Element e, Map<String, Element> types, String suffix) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element c = (Element)n;
				if (c.getLocalName().equals("element")) {
					it.children.add(xsd(c, c.getAttribute("name"), types, suffix));
				} else if (c.getLocalName().equals("attribute")) {
					it.children.add(xsd(c, c.getAttribute("name") + suffix, types, suffix));
				} else if (!c.getLocalName().equals("annotation")) {
					content(it, c, types, suffix);
				}
			}
		}
	}

	private static Item json(String name, Object v) {
		Item it = new Item(name);
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet()) {
				it.children.add(json((String)e.getKey(), e.getValue()));
			}
		} else if (v instanceof List) {
			List<?> l = (List<?>)v;
			Item first = json(name, l.isEmpty() ? "" : l.get(0));
			for (Object e : l) {
				merge(first, json(name, e));
			}
			first.occurs = Math.max(1, l.size());
			return first;
		} else {
			it.value = String.valueOf(v);
			it.numeric = v instanceof BigDecimal;
		}
		return it;
	}

	private static void write(PrintWriter w, Item it, int depth, String prefix, Map<String, Integer> used, Map<String, String> opt, int[] count) {
		String name = ((depth == 0 ? "" : prefix) + it.name).replaceAll("[^A-Za-z0-9-]", "-");
		int n = used.merge(name.toUpperCase(), 1, Integer::sum);
		if (n > 1 && opt.containsKey("-d")) {
			name += "-" + n;
		}
		String head = " ".repeat(7 + 3 * depth) + String.format("%02d ", depth == 0 ? 1 : 5 * depth);
		if (it.occurs > 1 && opt.containsKey("-c")) {
			w.println(head + name + opt.getOrDefault("-sc", "-count") + " PIC 9(" + String.valueOf(it.occurs).length() + ").");
		}
		String occurs = it.occurs > 1 ? " OCCURS " + it.occurs : "";
		count[0]++;
		if (!it.children.isEmpty()) {
			w.println(head + name + occurs + ".");
			for (Item c : it.children) {
				write(w, c, depth + 1, prefix, used, opt, count);
			}
		} else if (it.numeric) {
			int dot = it.value.indexOf('.');
			// 18 digits, the most a COBOL number holds, when neither a length nor a value is given
			int digits = it.length > 0 ? it.length : it.value.isEmpty() ? 18 : Math.max(1, (dot < 0 ? it.value : it.value.substring(0, dot)).replace("-", "").length());
			w.println(head + name + occurs + " PIC S9(" + digits + ")" + (dot < 0 ? "" : "V9(" + (it.value.length() - dot - 1) + ")") + ".");
		} else {
			String l = opt.getOrDefault("-l", "");
			int len = it.length > 0 ? it.length : it.value.length() > 0 ? it.value.length() : l.isEmpty() ? 256 : Integer.parseInt(l);
			w.println(head + name + occurs + " PIC X(" + len + ").");
		}
	}

	/**
	 * A JSON reader giving maps, lists, strings, BigDecimal numbers and the literals as text.
	 */
	private static class Json {
		private final String s;
		private int p;

		Json(String s) {
			this.s = s;
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(p))) {
				p++;
			}
			return s.charAt(p);
		}

		Object value() {
			char c = next();
			if (c == '{' || c == '[') {
				p++;
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				while (next() != (c == '{' ? '}' : ']')) {
					if (c == '{') {
						String k = (String)value();
						next();
						p++;
						m.put(k, value());
					} else {
						l.add(value());
					}
					if (next() == ',') {
						p++;
					}
				}
				p++;
				return c == '{' ? m : l;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (p++; s.charAt(p) != '"'; p++) {
					char ch = s.charAt(p);
					if (ch == '\\') {
						ch = s.charAt(++p);
						if (ch == 'u') {
							ch = (char)Integer.parseInt(s.substring(p + 1, p + 5), 16);
							p += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
					}
					sb.append(ch);
				}
				p++;
				return sb.toString();
			}
			int start = p;
			while (p < s.length() && ",]} \t\r\n".indexOf(s.charAt(p)) < 0) {
				p++;
			}
			String literal = s.substring(start, p);
			return literal.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?") ? new BigDecimal(literal) : literal;
		}
	}
}
