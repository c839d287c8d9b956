/* Stand-in for the vendor's debugger response parts (com.veltera.plugins.libraries, libs/veltera.jar). */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugLine;
import com.veltera.interfaces.debugger.IDebugParagraph;
import com.veltera.interfaces.debugger.IDebugParagraphExtension;
import com.veltera.interfaces.debugger.IParagraphObject;
import com.veltera.interfaces.debugger.IParagraphObjectExtension;
import com.veltera.interfaces.debugger.IParagraphObjectExtension2;
import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.interfaces.debugger.ITree;
import com.veltera.interfaces.debugger.ITreeNode;
import com.veltera.interfaces.debugger.IVarValue;
import com.veltera.interfaces.debugger.IWatch;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A part of what the debugged program sent (see DebugSession): a thread, a paragraph of its stack,
 * a variable with its items, a monitor, the debug information of a program with its lines and
 * paragraphs, or a variable value. It is handed out as whichever of these the response holds;
 * every getter reads its own key of the record.
 */
class Record implements IThreadObject, IParagraphObjectExtension, IParagraphObjectExtension2, ITree,
		IWatch, IDebugInfo, IDebugLine, IDebugParagraphExtension, IVarValue {

	private final Map<String, Object> map;
	private final Record root;

	Record(Map<String, Object> map, Record root) {
		this.map = map;
		this.root = root != null ? root : this;
	}

	Object get(String key) {
		return map.get(key);
	}

	private String s(String key) {
		return (String) map.get(key);
	}

	private int i(String key) {
		Object v = map.get(key);
		return v != null ? (Integer) v : 0;
	}

	private boolean b(String key) {
		return Boolean.TRUE.equals(map.get(key));
	}

	@SuppressWarnings("unchecked")
	Record[] list(String key) {
		List<Map<String, Object>> l = (List<Map<String, Object>>) map.get(key);
		Record[] r = new Record[l != null ? l.size() : 0];
		for (int n = 0; n < r.length; n++)
			r[n] = new Record(l.get(n), root);
		return r;
	}

	@SuppressWarnings("unchecked")
	private String[] strings(String key) {
		return ((List<String>) map.get(key)).toArray(new String[0]);
	}

	public int getId() {
		return i("id");
	}

	public String getName() {
		return s("name");
	}

	public IParagraphObject[] getParStack() {
		return list("stack");
	}

	public String getProgName() {
		return s("program");
	}

	public String getMethodName() {
		return s("method");
	}

	public String getFile() {
		return s("file");
	}

	public int getLine() {
		return i("line");
	}

	public boolean isDeclaratives() {
		return b("declaratives");
	}

	public int getParagraphNumber() {
		return i("number");
	}

	public String getEntryPointName() {
		return s("entry");
	}

	public String getVarName() {
		return s("name");
	}

	public String getVarValue() {
		return s("value");
	}

	public int getChildCount() {
		return getChildren().length;
	}

	public ITreeNode[] getChildren() {
		return list("children");
	}

	public ITreeNode getRoot() {
		return root;
	}

	public String getClassname() {
		return s("class");
	}

	public String getFullName() {
		return s("name");
	}

	public String getPropName() {
		return s("property");
	}

	public String getEnvProperty() {
		return s("env");
	}

	public String getValue() {
		return s("value");
	}

	public String getSourcefile() {
		return s("source");
	}

	public String[] getCopyfiles() {
		return strings("copies");
	}

	public String[] getFilenames() {
		return strings("files");
	}

	public String[] getCompilerOptions() {
		return strings("options");
	}

	public IDebugLine[] getLines() {
		return list("lines");
	}

	public IDebugParagraph[] getParagraphs() {
		return list("paragraphs");
	}

	public int getLineNumber() {
		return i("line");
	}

	public int getFileIndex() {
		return i("fileIndex");
	}

	public String getParagraphName() {
		return s("name");
	}

	public boolean isInDeclaratives() {
		return b("declaratives");
	}

	public boolean isSection() {
		return b("section");
	}

	public String getTextValue() {
		return s("text");
	}

	public int getType() {
		return i("type");
	}

	public int getOccurs() {
		return i("occurs");
	}

	/**
	 * The text's bytes, 16 to a line: "0000: 41 42 43 [ABC]".
	 */
	public String getHexDump() {
		byte[] bytes = getTextValue().getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder dump = new StringBuilder();
		for (int start = 0; start < bytes.length; start += 16) {
			dump.append(String.format("%04X:", start));
			int end = Math.min(start + 16, bytes.length);
			for (int n = start; n < end; n++)
				dump.append(String.format(" %02X", bytes[n]));
			dump.append(" [").append(getTextValue(), start, end).append("]\n");
		}
		return dump.toString();
	}
}
