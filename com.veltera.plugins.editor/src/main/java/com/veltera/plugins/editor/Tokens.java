/*
 * Builds fixed COBOL word tables once, at class load, and exposes each as an unmodifiable
 * collection. The tables are: closing words mapped to the verb they belong to, verbs that open a
 * block, GUI words copied from GuiWords, and statement and keyword sets split from one pass over
 * CobolToken. getLevelNumber separately filters a data-item level number.
 */
package com.veltera.plugins.editor;

import com.veltera.compiler.CobolToken;
import com.veltera.compiler.GuiWords;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Tokens {

	// end tokens
	public static final Map<String,String> endTokens;
	static {
		// Keys are the closing words and values are the verbs they pair with; ELSE also maps to
		// IF, so a lookup on ELSE yields IF just as END-IF does.
		Map<String,String> aMap = new HashMap<>();
		aMap.put("END-ACCEPT","ACCEPT");
		aMap.put("END-ADD","ADD");
		aMap.put("END-CALL","CALL");
		aMap.put("END-CHAIN","CHAIN");
		aMap.put("END-COMPUTE","COMPUTE");
		aMap.put("END-DELETE","DELETE");
		aMap.put("END-DISPLAY","DISPLAY");
		aMap.put("END-DIVIDE","DIVIDE");
		aMap.put("END-EVALUATE","EVALUATE");
		aMap.put("END-EXEC","EXEC");
		aMap.put("END-IF","IF");		
		aMap.put("ELSE","IF");
		aMap.put("END-INVOKE","INVOKE");
		aMap.put("END-MODIFY","MODIFY");
		aMap.put("END-MOVE","MOVE");
		aMap.put("END-MULTIPLY","MULTIPLY");
		aMap.put("END-PERFORM","PERFORM");
		aMap.put("END-READ","READ");
		aMap.put("END-RECEIVE","RECEIVE");
		aMap.put("END-RETURN","RETURN");
		aMap.put("END-REWRITE","REWRITE");
		aMap.put("END-SEARCH","SEARCH");
		aMap.put("END-START","START");
		aMap.put("END-STRING","STRING");
		aMap.put("END-SUBTRACT","SUBTRACT");
		aMap.put("END-SYNCHRONIZED","SYNCHRONIZED");
		aMap.put("END-TRY","TRY");
		aMap.put("END-UNSTRING","UNSTRING");
		aMap.put("END-WAIT","WAIT");
		aMap.put("END-WRITE","WRITE");
		aMap.put("END-XML","XML");
		endTokens = Collections.unmodifiableMap(aMap);	
	}

	// open tokens
	public static final Set<String> openTokens;
	static {
		Set<String> aSet = new HashSet<>();
		aSet.add("EVALUATE");
		aSet.add("EXEC");
		aSet.add("IF");
		aSet.add("PERFORM");
		aSet.add("SEARCH");
		aSet.add("START");
		aSet.add("SYNCHRONIZED");
		aSet.add("TRY");
		openTokens = Collections.unmodifiableSet(aSet);
	}

	// guiwords
	public static final Set<String> guiwords;
	static {
		Set<String> aSet = new HashSet<>();
		for (String guiWord : GuiWords.guiWords) {
			aSet.add(guiWord);
		}
		guiwords = Collections.unmodifiableSet(aSet);
	}

	// normal tokens
	public static final Set<String> statements;
	static {
		Set<String> aSet = new HashSet<>();
		Set<String> kSet = new HashSet<>();
		// tokDesc and isStat are read as parallel arrays: each description goes to statements when
		// its flag is set and to keywords otherwise.
		for (int i = 0; i < CobolToken.tokDesc.length; i++) {
			if (CobolToken.isStat[i]) {
				aSet.add(CobolToken.tokDesc[i]);
			} else {
				kSet.add(CobolToken.tokDesc[i]);
			}
		}
		aSet.add("::");
		aSet.add(":>"); 
		statements = Collections.unmodifiableSet(aSet);
		// keywords is assigned here, ahead of its declaration below, because the same loop fills
		// both sets.
		keywords = Collections.unmodifiableSet(kSet);
	}
	public static final Set<String> keywords;

	/**
	 * Returns the number only when it is a valid level (1 to 49, 66, 77, 78 or 88), otherwise 0.
	 * For example, "05" gives 5 and "50" gives 0, while non-numeric or null text also gives 0
	 * through the caught NumberFormatException.
	 */
	public static int getLevelNumber(String number) {
		try {
			int i = Integer.parseInt(number);
			return !(i >= 1 && i <= 49 || i == 66 || i == 77 || i == 78 || i == 88) ? 0 : i;
		} catch (NumberFormatException x) {
		}
		return 0;
	}

}
