/*
 * Capitalizes each word of every line handed over by the shared formatting base class, returning a
 * new array of the same length in which each word starts upper case and continues lower case.
 */
package com.veltera.plugins.editor.handlers;

import java.util.StringTokenizer;

public class TextCapitalizeHandler extends FormatTextHandler {
    private static final String tokenSep=" .,;\n\r\t()_-/+*<>=\032";

    protected String[] formatText(String[] text) {
    	String[] ret = new String[text.length];
    	for (int i = 0; i < text.length; i++) {
    		// Delimiters come back as tokens too, so spacing and punctuation survive; for example
    		// "hELLO world" yields "Hello", " ", "World".
    		StringTokenizer st=new StringTokenizer(text[i],tokenSep,true);
    		StringBuilder sb=new StringBuilder();
    		while(st.hasMoreTokens()){
    			String s=st.nextToken();
    			if(s.length()>0 && Character.isLetter(s.charAt(0))){
    				sb.append(Character.toUpperCase(s.charAt(0)));
    				if(s.length()>1)
    					sb.append(s.substring(1).toLowerCase());
    			} else
    				sb.append(s.toLowerCase());
    		}
    		ret[i] = sb.toString();
        }
    	return ret;
    }
}
