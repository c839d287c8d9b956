package com.veltera.plugins.editor.debug;

import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.plugins.editor.VelteraDoubleClickSelector;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraInformationControl;
import com.veltera.plugins.editor.util.VarDecl;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;

/**
 * While the current debug target is suspended, shows the value of the variable under the mouse,
 * as "NAME = VALUE" from the debugger's "display" command. A selection is displayed as it is; a
 * single word only when the editor declares it as a variable.
 */
public class DisplayVariableTextHover {

	private final VelteraEditor editor;

	public DisplayVariableTextHover(VelteraEditor editor) {
		this.editor = editor;
	}

	/**
	 * Returns null without a region, a suspended target, a variable, or a value the debugger
	 * accepts.
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {
		VelteraDebugTarget target = VelteraDebugTarget.getCurrent();
		if (hoverRegion == null || target == null || !target.isSuspended()) {
			return null;
		}
		String varname;
		try {
			if (hoverRegion.getLength() > 0) {
				varname = viewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength());
			} else {
				int[] pos = VelteraDoubleClickSelector.matchWord(viewer, hoverRegion.getOffset());
				if (pos == null || pos[1] == 0) {
					return null;
				}
				varname = viewer.getDocument().get(pos[0], pos[1]);
				if (!(editor.findSelectedFragment(varname.trim(), pos[0]) instanceof VarDecl)) {
					return null;
				}
			}
		} catch (BadLocationException e) {
			return null;
		}
		IDebugResponse resp = target.processCommand("display " + varname.trim());
		if (resp == null || resp.getReturnCode() != 0) {
			return null;
		}
		return VelteraInformationControl.STANDARD_TEXT_HEADER + resp.getVarName() + " = "
				+ resp.getVarValue();
	}

}
