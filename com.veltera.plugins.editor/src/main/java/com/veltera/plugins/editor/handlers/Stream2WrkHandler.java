/*
 * Eclipse command handler behind four conversion commands (WSDL, XML, XSD, JSON to wrk). It maps
 * the command id to a conversion type and opens a dialog for that type. It then reads every option
 * back from the dialog. If the input is non-null, it copies the options onto a Stream2WrkManager
 * from ExternalToolManager and starts it.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.dialogs.Stream2WrkDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.Stream2WrkManager;
import com.veltera.plugins.editor.launch.externaltools.Stream2WrkManager.Type;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class Stream2WrkHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// If the command id matches none of the four ids, type stays null and that null is still
		// passed to the dialog and the manager.
		Type type = null;
		if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.wsdl2wrk")) {
			type = Type.WSDL;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.xml2wrk")) {
			type = Type.XML;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.xsd2wrk")) {
			type = Type.XSD;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.json2wrk")) {
			type = Type.JSON;
		}
		Stream2WrkDialog dialog = new Stream2WrkDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell(), type);
		// The options are read from the dialog after open returns, even on cancel, but they are
		// only used when input is non-null.
		dialog.open();
		String input = dialog.getInput();
		String output = dialog.getOutput();
		boolean disambiguateFlag = dialog.getDisambiguateFlag();
		boolean ignoreUnboundedFlag = dialog.getIgnoreUnboundedFlag();
		boolean notGenerateCommentFlag = dialog.getNotGenerateCommentFlag();
		boolean generateCountFlag = dialog.getGenerateCountFlag();
		boolean generateEnumFlag = dialog.getGenerateEnumFlag();
		String length = dialog.getLength();
		String attributeSuffix = dialog.getAttributeSuffix();
		String enumerationSuffix = dialog.getEnumerationSuffix();
		String capacitySuffix = dialog.getCapacitySuffix();
		String countSuffix = dialog.getCountSuffix();
		String dataSuffix = dialog.getDataSuffix();
		String prefix = dialog.getPrefix();
		boolean v11Version = dialog.getV11Version();
		String rootName = dialog.getRootName();
		// a null input means the dialog was cancelled
		if (input != null) {
			// Every setter below runs before start, so the run uses this dialog's values,
			// including the type chosen from the command id.
			Stream2WrkManager instance = ExternalToolManager.getInstance(Stream2WrkManager.class);
			instance.setInput(input);
			instance.setOutput(output);
			instance.setDisambiguateFlag(disambiguateFlag);
			instance.setIgnoreUnboundedFlag(ignoreUnboundedFlag);
			instance.setNotGenerateCommentFlag(notGenerateCommentFlag);
			instance.setGenerateCount(generateCountFlag);
			instance.setGenerateEnum(generateEnumFlag);
			instance.setLength(length);
			instance.setAttributeSuffix(attributeSuffix);
			instance.setEnumerationSuffix(enumerationSuffix);
			instance.setDataSuffix(dataSuffix);
			instance.setCapacitySuffix(capacitySuffix);
			instance.setCountSuffix(countSuffix);
			instance.setPrefix(prefix);
			instance.setV11(v11Version);
			instance.setType(type);
			instance.setRootName(rootName);
			instance.start();
		}
		// The handler returns null whether or not the tool was started.
		return null;
	}

}
