/*
 * Maps the invoked command id to a JUtilManager.Type and opens a dialog specialised for that type.
 * On confirmation it copies the shared values (type, encryption key, file) onto the manager, then
 * the values specific to the type, and starts the manager. The same type decides both what the
 * dialog shows and which dialog getters are read, so a new type needs both a matching id branch
 * and a switch case. REBUILD can still be abandoned after the dialog, through a confirmation
 * prompt.
 */
package com.veltera.plugins.editor.handlers;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.dialogs.JUtilDialog;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.JUtilManager;
import com.veltera.plugins.editor.launch.externaltools.JUtilManager.Type;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class JUtilHandler extends AbstractHandler {
		
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Stays null when the command id matches none of the branches below.
		Type type = null;
		// Each branch compares the full command id string. For example, an id ending in
		// .jutil.gensession selects GENSESSIONFILE, whose name differs from the id suffix.
		if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.info")) {
			type = Type.INFO;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.load")) {
			type = Type.LOAD;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.unload")) {
			type = Type.UNLOAD;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.loadtext")) {
			type = Type.LOADTEXT;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.unloadtext")) {
			type = Type.UNLOADTEXT;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.loadr2")) {
			type = Type.LOADR2;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.shrink")) {
			type = Type.SHRINK;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.check")) {
			type = Type.CHECK;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.rebuild")) {
			type = Type.REBUILD;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.getimg")) {
			type = Type.GETIMG;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.makeimg")) {
			type = Type.MAKEIMG;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.gen")) {
			type = Type.GEN;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.gensession")) {
			type = Type.GENSESSIONFILE;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.convert")) {
			type = Type.CONVERT;
		} else if (event.getCommand().getId().equals("com.veltera.plugins.editor.commands.utilities.jutil.make")) {
			type = Type.MAKE;
		}
		final Shell shell = HandlerUtil.getActiveWorkbenchWindow(event).getShell();
		final JUtilDialog dialog = new JUtilDialog(shell, type);
		if (dialog.openDialog()) {
			final JUtilManager manager = ExternalToolManager.getInstance(JUtilManager.class);
			manager.setType(type);
			manager.setEncryptionKey(dialog.getEncryptionKey());
			manager.setFileName(dialog.getJisamFile());
			// The values set just above apply to every type; each case adds only what that
			// operation reads from its dialog.
			switch (type) {
			case INFO:
				manager.setExtendedInfo(dialog.isExtFileInfo());
				break;
			case LOAD:
			// There is no break here. LOAD and LOADTEXT set the record length and then fall
			// through into LOADR2, so all three also set the sequential file, the empty-file flag
			// and duplicate handling. Only LOADR2 skips the record length.
			case LOADTEXT:
				manager.setSequentialFileRecordLength(dialog.getRecordLen());
			case LOADR2:
				manager.setSequentialFileName(dialog.getSeqFile());
				manager.setEmptyJIsamFile(dialog.isEmptyJIsamFile());
				manager.setDuplicatedRecordHandling(dialog.getDuplicatesHandling());
				break;
			case MAKE:
				manager.setEfdDictionary(dialog.getEfdDictionary());
				break;
			case UNLOAD:
			case UNLOADTEXT:
				manager.setSequentialFileName(dialog.getSeqFile());
				manager.setKeyIndex(dialog.getKeyIndex());
				break;
			case REBUILD:
				// The confirmation is skipped when the dialog's no-ask option is set. Declining
				// returns before start, after the type, key and file have already been set on the
				// manager.
				if (!dialog.isNoAskRewrite()) {
					final boolean ok = MessageDialog.openConfirm(
							shell, type.toString(), IsresourceBundle.getString("jutil_rebuild_confirm_msg"));
					if (!ok) 
						return null;
				}
				manager.setDeleteDuplicatedRecord(dialog.isDeleteDuplicates());
				manager.setEfdDictionary(dialog.getEfdDictionary());
				break;
			case MAKEIMG:
				manager.setImageString(dialog.getImageString());
				break;
			case CONVERT:
				manager.setOutputDirectory(dialog.getOutDir());
				break;
			case GENSESSIONFILE:
				// The session-file command is launched as GEN, overriding the type set above, but
				// unlike the GEN case it passes no image string or output file.
				manager.setType(Type.GEN);
				break;
			case GEN:
				manager.setImageString(dialog.getImageString());
				manager.setOutputFile(dialog.getOutFile());
				break;
			default:
				break;
			}
			manager.start();
		}
		return null;
	}
			
}
