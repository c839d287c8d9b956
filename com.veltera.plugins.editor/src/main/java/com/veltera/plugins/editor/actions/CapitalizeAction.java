/*
 * Turns each line of text into title case for the editor's format-text command. A token that
 * starts with a letter gets an upper-case first character and a lower-case rest, and every other
 * token is lower-cased. formatText returns a new array of the same length, with one result for
 * each input line.
 */
package com.veltera.plugins.editor.actions;

import com.veltera.plugins.editor.IsresourceBundle;

import java.util.StringTokenizer;

import org.eclipse.ui.IEditorActionDelegate;

public class CapitalizeAction extends FormatTextAction 
             implements IEditorActionDelegate {

  public final static String DEFINITION_ID = "com.veltera.plugins.editor.commands.textCapitalize";
  public final static String ID = "com.veltera.plugins.editor.actions.CapitalizeAction";

	private final static String tokenSep = " .,;\n\r\t()_-/+*<>=\032";

  public CapitalizeAction() {
    super(IsresourceBundle.getString("capitalizeAction.label"),IsresourceBundle.getString("capitalizeAction.tooltip"),null);
    setActionDefinitionId(DEFINITION_ID);
    setId(ID);
  }
  protected String[] formatText(String str[]) {
    String ls[] = new String[str.length];
    for (int i = 0; i < str.length; i++) {
      // Separators come back as tokens (third argument true), so they are copied back in place.
      // For example, "hELLO-wORLD" splits into "hELLO", "-" and "wORLD", which become
      // "Hello-World".
      StringTokenizer tk = new StringTokenizer(str[i], tokenSep, true);
      StringBuffer sb = new StringBuffer();
      while (tk.hasMoreTokens()) {
        String token = tk.nextToken();
        // A token that starts with a digit, such as "9ABC", is lower-cased entirely to "9abc".
        if (token.length() > 0 && Character.isLetter(token.charAt(0))) {
          sb.append(Character.toUpperCase(token.charAt(0)));
          if (token.length() > 1)
            sb.append(token.substring(1).toLowerCase());
        } 
        else
          sb.append(token.toLowerCase());
      }
      ls[i] = sb.toString();
    }
    return ls;
  }

}
