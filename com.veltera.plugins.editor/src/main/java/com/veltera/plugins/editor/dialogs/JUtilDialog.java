/*
 * Collects the options for one JUtil command in a JFace dialog and returns them through getters.
 * createDialogArea builds a different set of widgets for each JUtilManager.Type, and the controls
 * a type does not use stay null. okPressed checks the non-null controls in a fixed order, stops at
 * the first missing value, and copies the values into plain fields. For the GEN type, keys edited
 * in the nested KeyDialog are held in a list kept parallel to the visible key list, and on OK they
 * are encoded into the image string. Callers construct the dialog with a type, call openDialog,
 * and read the getters only when it returns true.
 */
package com.veltera.plugins.editor.dialogs;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.launch.externaltools.JUtilManager;
import com.veltera.plugins.editor.launch.externaltools.JUtilManager.Type;
import com.veltera.plugins.editor.util.PropertyEditListener;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the JUtil external tool
 */
public class JUtilDialog extends Dialog {

	/**
	 * Chooses which widgets createDialogArea builds and sets the title. It also steers okPressed:
	 * GEN makes the record length mandatory, and every type except GENSESSIONFILE has the
	 * extension stripped from the file name.
	 */
	private JUtilManager.Type type;
	private Button encryptionKeyBtn;
	private Button efdBtn; // EFD check button
	private Text encryptionKeyTxt;
	private Button extendedInfoBtn;
	private Button emptyFileBtn;
	private Button rewriteDuplBtn;
	private Button skipDuplBtn;
	private Button abortDuplBtn;
	private Button noaskRewriteBtn;
	private Button deleteDuplBtn;
	private Button recordLenBtn;
	private Text recordLenTxt;
	private Button keyIndexBtn;
	private Text keyIndexTxt;
	private Text imageStringTxt;
	private List keyList;
	/**
	 * Kept parallel to keyList: entry i holds the key shown as item i. The add, edit and remove
	 * handlers change both together, and entry 0 is always the primary key.
	 */
	private ArrayList<Key> keys = new ArrayList<Key>();
	private Button addKeyBtn;
	private Button removeKeyBtn;
	private Button editKeyBtn;
	private Button saveSessionBtn;
	private ResourceGroup jisamFileGroup;
	private ResourceGroup seqFileGroup;
	private ResourceGroup outDirGroup;
	private ResourceGroup outFileGroup;
	private ResourceGroup efdDictionaryFileGroup;

	/**
	 * The fields from here on are written only by okPressed. Window.close disposes the widgets, so
	 * the getters read these copies rather than the controls.
	 */
	private String jisamFile;
	private String seqFile;
	private String efdDictionary;
	private String outDir;
	private String outFile;
	private int recordLen;
	private int keyIndex;
	private boolean extFileInfo;
	private boolean emptyJIsamFile;
	private int duplicatesHandling;
	private boolean deleteDuplicates;
	private String imageString;
	private String encryptKey;
	private boolean noaskRewrite;

	/**
	 * Rejects the whole inserted text if any character is not a digit, so pasting "12a" inserts
	 * nothing. Deletions carry empty text and always pass. Because of this, the parseInt calls in
	 * okPressed only ever see digits or an empty string, and the empty case is checked first.
	 */
	private static final VerifyListener integerValidator = new VerifyListener() {
		public void verifyText(VerifyEvent event) {
			for (int i = 0; i < event.text.length() && event.doit; i++) {
				event.doit &= Character.isDigit(event.text.charAt(i));
			}
		}
	};

	public JUtilDialog(Shell parentShell, JUtilManager.Type type) {
		super(parentShell);
		this.type = type;
	}

	/**
	 * Validates in this order: encryption key, JIsam file, sequential file, output directory, EFD
	 * dictionary, session file, record length, key index, image string. It then copies the check
	 * boxes and radios. Each step is guarded by ok, so only the first problem is reported. The
	 * dialog stays open until every step passes.
	 */
	public void okPressed() {
		boolean ok = true;
		// Reset first so that an unchecked box yields an empty key rather than a value left from
		// an earlier run.
		encryptKey = "";
		if (encryptionKeyBtn.getSelection()) {
			if (encryptionKeyTxt.getText().length() == 0) {
				showErrorMessage(IsresourceBundle.getString("set_lbl") + " " + IsresourceBundle.getString("encrypt_key_lbl"));
				ok = false;
			} else {
				encryptKey = encryptionKeyTxt.getText();
			}
		}
		// Every branch of createDialogArea assigns jisamFileGroup, so this check applies to all
		// types.
		ok = ok && jisamFileGroup.validate();
		if (ok) {
			jisamFile = jisamFileGroup.getValue();
			int extPos = -1;
			// Cuts from the last dot. For example, "data/cust.dat" becomes "data/cust", while a
			// name without a dot is kept whole.
			if (type != Type.GENSESSIONFILE && (extPos = jisamFile.lastIndexOf('.')) >= 0) {
				jisamFile = jisamFile.substring( 0, extPos );
			}
		}
		if (ok && seqFileGroup != null) {
			ok = seqFileGroup.validate();
			if (ok) {
				seqFile = seqFileGroup.getValue();
			}
		}
		if (ok && outDirGroup != null) {
			ok = outDirGroup.validate();
			if (ok) {
				outDir = outDirGroup.getValue();
			}
		}
		// MAKE has no efdBtn, so the dictionary is always required there. REBUILD requires it only
		// when its check box is ticked.
		if (ok && efdDictionaryFileGroup != null && (efdBtn == null || efdBtn.getSelection())) {
			ok = efdDictionaryFileGroup.validate();
			if (ok) {
				efdDictionary = efdDictionaryFileGroup.getValue();
			}
		}
		// saveSessionBtn exists only for GEN. The session file is read only when that box is
		// ticked, because outFileGroup is disabled otherwise.
		if (ok && saveSessionBtn != null && saveSessionBtn.getSelection()) {
			ok = outFileGroup.validate();
			if (ok) {
				outFile = outFileGroup.getValue();
			}
		}
		if (ok) {
			// For GEN the record length has a plain label and no check box, so it is mandatory.
			// For the load types it is used only when recordLenBtn is ticked.
			if (type == Type.GEN) {
				if (recordLenTxt.getText().length() == 0) {
					showErrorMessage(IsresourceBundle.getString("set_lbl") + " " + IsresourceBundle.getString("max_record_size_lbl"));
					ok = false;
				} else {
					recordLen = Integer.parseInt( recordLenTxt.getText() );
				}
			} else {
				if (recordLenTxt != null && recordLenBtn.getSelection()) {
					if (recordLenTxt.getText().length() == 0) {
						showErrorMessage(IsresourceBundle.getString("set_lbl") + " " + IsresourceBundle.getString("record_len_lbl"));
						ok = false;
					} else {
						recordLen = Integer.parseInt( recordLenTxt.getText() );
					}
				}
			}
		}
		if (ok && keyIndexTxt != null && keyIndexBtn.getSelection()) {
			if (keyIndexTxt.getText().length() == 0) {
				showErrorMessage(IsresourceBundle.getString("set_lbl") + " " + IsresourceBundle.getString("key_index_lbl"));
				ok = false;
			} else {
				keyIndex = Integer.parseInt( keyIndexTxt.getText() );
			}
		}
		// imageStringTxt exists only for MAKEIMG. For GEN, imageString is built from the keys
		// further down instead.
		if (ok && imageStringTxt != null) {
			if (imageStringTxt.getText().length() == 0) {
				showErrorMessage(IsresourceBundle.getString("set_lbl") + " " + IsresourceBundle.getString("image_string_lbl"));
				ok = false;
			} else {
				imageString = imageStringTxt.getText();
			}
		}
		if (ok && noaskRewriteBtn != null) {
			noaskRewrite = noaskRewriteBtn.getSelection();
		}
		if (ok && extendedInfoBtn != null) {
			extFileInfo = extendedInfoBtn.getSelection();
		}
		if (ok && deleteDuplBtn != null) {
			deleteDuplicates = deleteDuplBtn.getSelection();
		}
		if (ok && emptyFileBtn != null) {
			emptyJIsamFile = emptyFileBtn.getSelection();
		}
		if (ok && abortDuplBtn != null) {
			// 0 = abort, 1 = rewrite, 2 = skip
			if (abortDuplBtn.getSelection()) {
				duplicatesHandling = 0;
			} else if (rewriteDuplBtn.getSelection()) {
				duplicatesHandling = 1;
			} else {
				duplicatesHandling = 2;
			}
		}
		// keyList exists only for GEN, and at least one key (the primary) is required before
		// anything is encoded.
		if (ok && keyList != null) {
			if (keyList.getItemCount() == 0) {
				showErrorMessage(IsresourceBundle.getString("jutil_add_key_msg"));
				ok = false;
			} else {
				StringBuilder sb = new StringBuilder();
				// header, record sizes and key count, then each key with its segments
				sb.append("00,0000000,0000000,000,0,");
				// Pads to ten digits. With recordLen 256, s is "256" and "0000000000".substring(3)
				// adds seven zeros, giving "0000000256". The same value is written twice, in two
				// consecutive fields.
				String s = recordLen + "";
				if (s.length()<10) {
					sb.append( "0000000000".substring( s.length() ) );
				}
				sb.append( s ).append( ',' );
				if (s.length()<10) {
					sb.append( "0000000000".substring( s.length() ) );
				}
				sb.append( s ).append( ',' );
				// The key count is padded to three digits, so 2 keys give "002", followed by ",;".
				s = keys.size() + "";
				if (s.length()<3) {
					sb.append( "000".substring( s.length() ) );
				}
				sb.append( s ).append( ',' ).append( ';' );
				for (Key key : keys) {
					// The segment count takes two digits, so 3 segments give "03".
					if (key.segments.length < 10) {
						sb.append( '0' );
					}
					sb.append( key.segments.length );
					sb.append( ',' );
					// The duplicates flag is forced to 0 for the primary key, whatever
					// allowDuplicates holds.
					if (key.primaryKey || !key.allowDuplicates) {
						sb.append( '0' );					
					} else {
						sb.append( '1' );
					}
					for (int i = 0; i < key.segments.length; i++) {
						sb.append( ',' );
						// Each segment adds size padded to three digits and offset padded to ten.
						// A key with one segment of size 8 at offset 0 and no duplicates encodes
						// as "01,0,008,0000000000".
						s = key.segments[i][0] + "";
						if (s.length()<3) {
							sb.append( "000".substring( s.length() ) );
						}
						sb.append( s ).append( ',' );
						s = key.segments[i][1] + "";
						if (s.length()<10) {
							sb.append( "0000000000".substring( s.length() ) );
						}
						sb.append( s );
					}
				}
				imageString = sb.toString();
			}
		}
		// Closing happens only through super.okPressed, so any failed check leaves the dialog open
		// with the user's input intact.
		if (ok) {
			super.okPressed();
		}
	}

	/**
	 * KeyDialog calls this too, so the message box is always parented to this outer dialog's
	 * shell.
	 */
	private void showErrorMessage(String msg) {
		MessageBox dialog = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		dialog.setText(IsresourceBundle.getString("error_lbl"));
		dialog.setMessage(msg);
		dialog.open();
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Appends the enum constant's name to the localized tool label.
		newShell.setText( IsresourceBundle.getString("jutil_lbl") + " " + type );
	}

	/**
	 * Override createButton in order to change the default label to "Run".
	 * @param parent the parent composite
	 * @param id the id of the button (see <code>IDialogConstants.*_ID</code> constants for valid ids)
	 * @param label the label from the button
	 * @param defaultButton <code>true</code> if the button is to be the default button, and <code>false</code> otherwise
	 * @return the newly-created button
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Only the OK button is relabeled. Cancel keeps its default text, and openDialog still
		// compares against OK_ID.
		if (id == IDialogConstants.OK_ID) {
			button.setText(IsresourceBundle.getString("run_lbl"));
		}
		return button;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// The encryption key row is added for every type. The switch then adds the controls for
		// the selected type.
		Composite comp = (Composite) super.createDialogArea(parent);
		comp.setLayout(new GridLayout());
		Composite gr = new Composite(comp, SWT.NONE);
		gr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gr.setLayout(gl);
		encryptionKeyBtn = new Button(gr, SWT.CHECK);
		encryptionKeyBtn.setText(IsresourceBundle.getString("encrypt_key_lbl") + ":");
		encryptionKeyTxt = new Text(gr, SWT.BORDER);
		encryptionKeyTxt.setEnabled(false);
		// The text starts disabled and follows the check box, which matches okPressed reading it
		// only when the box is ticked.
		encryptionKeyBtn.addSelectionListener(new EnableStateListener(encryptionKeyTxt));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		encryptionKeyTxt.setLayoutData(gd);
		// resource group kinds: 0 = file, 1 = file (alternate mode), 2 = directory
		switch (type) {
		case INFO:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			extendedInfoBtn = new Button(comp, SWT.CHECK);
			extendedInfoBtn.setText(IsresourceBundle.getString("ext_info_lbl"));
			break;
		case LOAD:
		case LOADTEXT:
		case LOADR2:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			// LOAD reads a binary sequential file. LOADTEXT and LOADR2 use the line-sequential
			// label.
			seqFileGroup = new ResourceGroup(0, null).createClientArea(comp, IsresourceBundle.getString(type == Type.LOAD ? "binary_seq_filename_lbl" : "line_seq_filename_lbl"));
			createEmptyFileArea(comp);
			createDuplRecordHandlingArea(comp);
			// LOADR2 gets no record length area, so recordLenTxt stays null and okPressed skips
			// the length.
			if (type != Type.LOADR2) {
				createRecordLengthArea(comp, IsresourceBundle.getString("record_len_lbl"), true);
			}
			break;
		case UNLOAD:
		case UNLOADTEXT:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			seqFileGroup = new ResourceGroup(1, null).createClientArea(comp, IsresourceBundle.getString(type == Type.UNLOAD ? "binary_seq_filename_lbl" : "line_seq_filename_lbl"));
			createKeyIndexArea(comp);
			break;
		case MAKE:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			efdDictionaryFileGroup = new ResourceGroup(0, "xml").createClientArea(comp, IsresourceBundle.getString("efd_dictionary_lbl"));
			break;
		case SHRINK:
		case CHECK:
		case GETIMG:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			break;
		case REBUILD:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			efdBtn = new Button(comp, SWT.CHECK);
			efdBtn.setText("[-efd=]");
			efdDictionaryFileGroup = new ResourceGroup(0, "xml").createClientArea(comp, IsresourceBundle.getString("efd_dictionary_lbl"));
			efdDictionaryFileGroup.setEnabled(false);
			// The dictionary group starts disabled and follows the check box, matching okPressed
			// validating it only when the box is ticked.
			efdBtn.addSelectionListener(widgetSelectedAdapter(e -> efdDictionaryFileGroup.setEnabled(efdBtn.getSelection())));
			noaskRewriteBtn = new Button(comp, SWT.CHECK);
			noaskRewriteBtn.setText(IsresourceBundle.getString("dont_ask_rewrite_lbl"));
			deleteDuplBtn = new Button(comp, SWT.CHECK);
			deleteDuplBtn.setText(IsresourceBundle.getString("delete_dupl_rec_lbl"));
			break;
		case MAKEIMG:
			jisamFileGroup = new ResourceGroup(1, null).createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			Composite c = new Composite(comp, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gl = new GridLayout();
			gl.numColumns = 2;
			c.setLayout(gl);
			c.setLayoutData(gd);
			Label lbl = new Label(c, SWT.NONE);
			lbl.setText(IsresourceBundle.getString("image_string_lbl"));
			imageStringTxt = new Text(c, SWT.BORDER);
			// This text is the only input for the image string. okPressed rejects it when empty.
			imageStringTxt.setLayoutData(gd);
			break;
		case CONVERT:
			jisamFileGroup = new ResourceGroup(0, "dat").createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			outDirGroup = new ResourceGroup(2, null).createClientArea(comp, IsresourceBundle.getString("out_dir_lbl"));
			break;
		case GENSESSIONFILE:
			jisamFileGroup = new ResourceGroup(0, null).createClientArea(comp, IsresourceBundle.getString("session_filename_lbl"));
			break;
		case GEN:
			jisamFileGroup = new ResourceGroup(1, null).createClientArea(comp, IsresourceBundle.getString("jisam_filename_lbl"));
			// Passing false builds a label instead of a check box, so the record length field is
			// always enabled for GEN.
			createRecordLengthArea(comp, IsresourceBundle.getString("max_record_size_lbl"), false);
			// keys
			Group grp = new Group(comp, SWT.NONE);
			grp.setText(IsresourceBundle.getString("keys_lbl"));
			gl = new GridLayout();
			gl.numColumns = 2;
			grp.setLayout(gl);
			keyList = new List(grp, SWT.BORDER | SWT.SINGLE);
			gd = new GridData();
			gd.widthHint = 200;
			gd.heightHint = 150;
			// The list spans three rows so that the add, edit and remove buttons stack in the
			// second column beside it.
			gd.verticalSpan = 3;
			keyList.setLayoutData(gd);
			addKeyBtn = new Button(grp, SWT.PUSH);
			addKeyBtn.setText( IsresourceBundle.getString("add_lbl") );
			gd = new GridData();
			gd.widthHint = 80;
			gd.verticalAlignment = SWT.TOP;
			addKeyBtn.setLayoutData(gd);
			editKeyBtn = new Button(grp, SWT.PUSH);
			editKeyBtn.setText( IsresourceBundle.getString("edit_lbl") );
			// All three buttons share one GridData, so they get the same width and top alignment.
			editKeyBtn.setLayoutData(gd);
			removeKeyBtn = new Button(grp, SWT.PUSH);
			removeKeyBtn.setText( IsresourceBundle.getString("remove_lbl") );
			removeKeyBtn.setLayoutData(gd);
			saveSessionBtn = new Button(comp, SWT.CHECK);
			saveSessionBtn.setText( IsresourceBundle.getString("save_session_lbl") );
			// The session file group starts disabled and follows the check box. okPressed
			// validates it only when the box is ticked.
			saveSessionBtn.addSelectionListener(widgetSelectedAdapter( e -> outFileGroup.setEnabled(saveSessionBtn.getSelection()) ));
			outFileGroup = new ResourceGroup(1, null).createClientArea(comp, IsresourceBundle.getString("session_filename_lbl"));
			outFileGroup.setEnabled(false);
			// The first key added becomes the primary key, and later ones are labeled "alternate
			// N", where N is the current list size. keys and keyList grow only when the key dialog
			// returns a result.
			addKeyBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				Key key = new Key();
				key.primaryKey = keyList.getItemCount() == 0;
				String s = keyList.getItemCount() == 0 ? IsresourceBundle.getString("primary_key_lbl") : IsresourceBundle.getString("alternate_key_lbl") + " " + keyList.getItemCount();
				KeyDialog keyDlg = new KeyDialog(getShell(), s, key);
				keyDlg.open();
				// Return stays null when the key dialog is cancelled or closed, so nothing is
				// added in that case.
				if (keyDlg.Return != null) {
					keys.add( keyDlg.Return );
					keyList.add( s );
				}
			}));
			// Does nothing without a selection. Otherwise the stored key is reopened in the key
			// dialog with its existing segments.
			editKeyBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				int i = keyList.getSelectionIndex();
				if (i < 0) {
					return;
				}
				Key key = keys.get(i);
				String s = i == 0 ? IsresourceBundle.getString("primary_key_lbl") : IsresourceBundle.getString("alternate_key_lbl") + " " + i;
				KeyDialog keyDlg = new KeyDialog(getShell(), s, key);
				keyDlg.open();
				if (keyDlg.Return != null) {
					// Replaces the entry with the new Key built by KeyDialog. The label is
					// unchanged because the key keeps its position.
					keys.set(i, keyDlg.Return);
				}
			}));
			removeKeyBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				int i = keyList.getSelectionIndex();
				if (i < 0) {
					return;
				}
				keys.remove(i);
				keyList.remove(i);
				// When the primary key is removed, the next key is promoted and its duplicates
				// flag is cleared. This keeps entry 0 primary.
				if (i == 0 && keys.size() > 0) {
					Key key = keys.get(0);
					key.primaryKey = true;
					key.allowDuplicates = false;
				}
				// Relabels from the removed position onward. For example, removing item 0 from
				// [primary, alternate 1, alternate 2] leaves [primary, alternate 1].
				for (int j = i; j < keyList.getItemCount(); j++) {
					String s = j == 0 ? IsresourceBundle.getString("primary_key_lbl") : IsresourceBundle.getString("alternate_key_lbl") + " " + j;
					keyList.setItem(j, s);
				}
			}));
			break;
		}
		return comp;
	}

	private void createEmptyFileArea(Composite comp) {
		this.emptyFileBtn = new Button(comp, SWT.CHECK);
		this.emptyFileBtn.setText(IsresourceBundle.getString("empty_jisam_file_lbl"));
	}

  /**
   * The three radios share one group, so exactly one can be selected. okPressed maps abort,
   * rewrite and skip to 0, 1 and 2.
   */
  private void createDuplRecordHandlingArea(Composite comp) {
	  Group grp = new Group(comp, SWT.NONE);
	  grp.setText(IsresourceBundle.getString("dupl_record_handling_lbl"));
	  GridLayout gl = new GridLayout();
	  gl.numColumns = 3;
  	grp.setLayout( gl );

  	abortDuplBtn = new Button(grp, SWT.RADIO);
  	abortDuplBtn.setText( IsresourceBundle.getString("abort_lbl") );

  	rewriteDuplBtn = new Button(grp, SWT.RADIO);
  	rewriteDuplBtn.setText( IsresourceBundle.getString("rewrite_record_lbl") );

  	skipDuplBtn = new Button(grp, SWT.RADIO);
  	skipDuplBtn.setText( IsresourceBundle.getString("skip_record_lbl") );

  	// Abort is preselected, so a fresh dialog yields duplicatesHandling 0.
  	abortDuplBtn.setSelection( true );  	
  }

	/**
	 * With check true (the load types), the length field starts disabled and is enabled by
	 * recordLenBtn. With check false (GEN), a plain label is used and the field is always
	 * editable.
	 */
	private void createRecordLengthArea(Composite comp, String labelTxt, boolean check) {
		Composite c = new Composite(comp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		c.setLayout(layout);
		if (check) {
			recordLenBtn = new Button(c, SWT.CHECK);
			recordLenBtn.setText(labelTxt);
		} else {
			new Label(c, SWT.NONE).setText(labelTxt);
		}
		recordLenTxt = new Text(c, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 100;
		recordLenTxt.setLayoutData(gd);
		recordLenTxt.addVerifyListener(integerValidator);
		if (check) {
			recordLenTxt.setEnabled(false);
			recordLenBtn.addSelectionListener(new EnableStateListener(recordLenTxt));
		}
	}

	/**
	 * The key index field starts disabled and is enabled by its check box. It accepts digits only,
	 * through integerValidator.
	 */
	private void createKeyIndexArea(Composite comp) {
		Composite c = new Composite(comp, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		c.setLayout(layout);
		keyIndexBtn = new Button(c, SWT.CHECK);
		keyIndexBtn.setText(IsresourceBundle.getString("key_index_lbl"));
		keyIndexTxt = new Text(c, SWT.BORDER);
		keyIndexTxt.setEnabled(false);
		GridData gd = new GridData();
		gd.widthHint = 50;
		keyIndexTxt.setLayoutData(gd);
		keyIndexTxt.addVerifyListener(integerValidator);
		keyIndexBtn.addSelectionListener(new EnableStateListener(keyIndexTxt));
	}

	/**
	 * Keeps a text field's enabled state equal to the selection of the check box that fired the
	 * event. It is attached only to check buttons.
	 */
	private static class EnableStateListener extends SelectionAdapter {
		final Text txt;
		EnableStateListener(Text txt) {
			this.txt = txt;
		}
		public void widgetSelected(SelectionEvent e) {
			Button btn = (Button)e.widget;
			txt.setEnabled( btn.getSelection() );
		}
	}

	/**
	 * The getters return the values copied by okPressed. Before a successful OK they hold the
	 * field defaults: null, 0 or false.
	 */
	public String getJisamFile() { return jisamFile; }

	public String getSeqFile() { return seqFile; }

	public String getOutDir() { return outDir; }

	public String getOutFile() { return outFile; }

	public int getRecordLen() { return recordLen; }

	public int getKeyIndex() { return keyIndex; }

	public boolean isExtFileInfo() { return extFileInfo; }

	public boolean isEmptyJIsamFile() { return emptyJIsamFile; }

	public int getDuplicatesHandling() { return duplicatesHandling; }

	public boolean isDeleteDuplicates() { return deleteDuplicates; }

	public String getImageString() { return imageString; }

	public String getEncryptionKey() { return encryptKey; }

	public boolean isNoAskRewrite() { return noaskRewrite; }

	public String getEfdDictionary() { return efdDictionary; }

	/**
	 * One index key: its duplicates flag, whether it is the primary key, and one row per segment.
	 */
	private static class Key {
		boolean allowDuplicates;
		boolean primaryKey;
		int[][] segments; // [i][0] contiene size, [i][1] contiene offset
	}

	/**
	 * Edits the segments of a single key in a two-column table. The outer add and edit handlers
	 * read the result from Return after open() returns.
	 */
	private class KeyDialog extends Dialog {
		String title;
		Key key;
		/**
		 * Set only by a successful okPressed, so it stays null on cancel.
		 */
		Key Return;
		Button duplAllowedBtn;
		Button addSegBtn;
		Button removeSegBtn;
		Table segmentTable;
		TableEditor segmentTableEditor;

		KeyDialog(Shell parentShell, String title, Key key) {
			super(parentShell);
			this.title = title;
			this.key = key;
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText( title );
		}

		/**
		 * Requires at least one segment. It then builds a new Key instead of changing the one
		 * passed in.
		 */
		public void okPressed() {
			if (segmentTable.getItemCount() == 0) {
				showErrorMessage(IsresourceBundle.getString("jutil_add_segment_msg"));
				return;
			}
			Return = new Key();
			Return.primaryKey = key.primaryKey;
			// The primary key has no duplicates check box, so it always gets false.
			Return.allowDuplicates = duplAllowedBtn == null ? false : duplAllowedBtn.getSelection();
			// The table has two columns, so each row becomes a size and offset pair. Cells only
			// ever hold text that parsed as an integer.
			Return.segments = new int[segmentTable.getItemCount()][segmentTable.getColumnCount()];
			for (int i = 0; i < segmentTable.getItemCount(); i++) {
				for (int j = 0; j < segmentTable.getColumnCount(); j++) {
					Return.segments[i][j] = Integer.parseInt( segmentTable.getItem(i).getText(j) );
				}
			}
			super.okPressed();
		}

		protected Control createDialogArea(Composite parent) {
			Composite comp = (Composite) super.createDialogArea(parent);
			comp.setLayout(new GridLayout());
			// Only alternate keys can allow duplicates, so the check box is created only for them.
			if (!key.primaryKey) {
				duplAllowedBtn = new Button(comp, SWT.CHECK);
				duplAllowedBtn.setText(IsresourceBundle.getString("dupl_allowed_lbl"));
				duplAllowedBtn.setSelection(key.allowDuplicates);
			}
			Group grp = new Group(comp, SWT.NONE);
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			grp.setLayout(gl);
			segmentTable = new Table (grp, SWT.BORDER | SWT.SINGLE);
			segmentTable.setLinesVisible(true);
			segmentTable.setHeaderVisible(true);
			TableColumn sizeCol = new TableColumn(segmentTable, SWT.NONE);
			sizeCol.setWidth(100);
			sizeCol.setText(IsresourceBundle.getString("size_lbl"));
			TableColumn offsetCol = new TableColumn(segmentTable, SWT.NONE);
			offsetCol.setWidth(100);
			offsetCol.setText(IsresourceBundle.getString("offset_lbl"));
			GridData gd = new GridData();
			gd.heightHint = 200;
			gd.verticalSpan = 2;
			segmentTable.setLayoutData(gd);
			// When an existing key is edited, its segments prefill the table. A new key has null
			// segments, so the table starts empty.
			if (key.segments != null) {
				for (int i = 0; i < key.segments.length; i++) {
					TableItem item = new TableItem (segmentTable, SWT.NONE);
					for (int j = 0; j < key.segments[i].length; j++) {
						item.setText(j, Integer.toString( key.segments[i][j] ));
					}
				}
			}
			addSegBtn = new Button(grp, SWT.PUSH);
			addSegBtn.setText( IsresourceBundle.getString("add_lbl") );
			gd = new GridData();
			gd.widthHint = 80;
			gd.verticalAlignment = SWT.TOP;
			addSegBtn.setLayoutData(gd);
			removeSegBtn = new Button(grp, SWT.PUSH);
			removeSegBtn.setText( IsresourceBundle.getString("remove_lbl") );
			removeSegBtn.setLayoutData(gd);

			segmentTableEditor = new TableEditor (segmentTable);
			segmentTableEditor.horizontalAlignment = SWT.LEFT;
			segmentTableEditor.grabHorizontal = true;
			segmentTableEditor.minimumWidth = 50;
			// Finds the cell under the mouse by testing every row and column bounds, and opens an
			// editor on the first match.
			segmentTable.addMouseListener(PropertyEditListener.mouseEdit(e -> {
				Control old = segmentTableEditor.getEditor();
				// Disposes any editor still open, so only one text editor exists at a time.
				if (old != null && !old.isDisposed()) old.dispose(); 
				TableItem item = null;
				int col = -1;
				// Identify the selected row and column
				rows:
				for (int i = 0; i < segmentTable.getItemCount (); i++) {
					for (int j = 0; j < segmentTable.getColumnCount (); j++) {
						if (segmentTable.getItem (i).getBounds (j).contains (e.x, e.y)) {
							item = segmentTable.getItem (i);
							col = j;
							break rows;
						}
					}
				}
				if (item != null) {
					setEditor(item, col);
				}
			}));
			addSegBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				// Caps the table at 16 segments. New rows start as size 0 and offset 0.
				if (segmentTable.getItemCount() < 16) {
					TableItem item = new TableItem (segmentTable, SWT.NONE);
					item.setText(new String[] {"0", "0"});	
				}
			}));
			removeSegBtn.addSelectionListener(widgetSelectedAdapter(e -> {
				if (segmentTable.getSelectionIndex() >= 0) {
					// Disposing the TableItem removes that row from the table.
					segmentTable.getItem( segmentTable.getSelectionIndex() ).dispose();
				}				
			}));
			return comp;
		}

		/**
		 * Places a Text over the cell and closes it on focus loss, Return or Escape. Each edit is
		 * written back to the cell as it is typed.
		 */
		private void setEditor(final TableItem item, final int column) {
			final Text textEditor = new Text (segmentTable, SWT.NONE);
			textEditor.setText(item.getText(column));
			Listener textListener = e -> {
				switch (e.type) {
				case SWT.FocusOut: textEditor.dispose(); break;
				case SWT.Traverse:
					switch (e.detail) {
					case SWT.TRAVERSE_RETURN: 
					// Setting doit to false stops the traversal, so Return or Escape closes only
					// the cell editor and not the key dialog.
					case SWT.TRAVERSE_ESCAPE: textEditor.dispose(); e.doit = false;
					}
					break;
				case SWT.Modify:
					// The cell is updated only when the whole text parses. Typing "12" then "x"
					// leaves "12" in the cell, and Escape does not undo edits already written.
					String s = ((Text)segmentTableEditor.getEditor()).getText();
					try {
						Integer.parseInt( s );
						segmentTableEditor.getItem().setText(column, s);
					} catch (NumberFormatException nfe) {						
					}
					break;
				}
			};
			textEditor.addListener (SWT.FocusOut, textListener);
			textEditor.addListener (SWT.Traverse, textListener);
			textEditor.addListener (SWT.Modify, textListener);
			textEditor.selectAll ();
			textEditor.setFocus ();
			segmentTableEditor.setEditor(textEditor, item, column);
		}
	}

	/**
	 * Opens this dialog.
	 * 
	 * @return true if the dialog was closed with the OK (Run) button,
	 * false otherwise
	 */
	public boolean openDialog() {
		// Blocks until the dialog closes, because JFace dialogs are modal and block on open by
		// default.
		int status = open();
		return status == IDialogConstants.OK_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#create()
	 */
	public void create() {
		super.create();
		// Runs after super.create has built the dialog area, so jisamFileGroup is set for every
		// type and the file field gets the initial focus.
		jisamFileGroup.setFocus();
	}

}
