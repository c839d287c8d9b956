/*
 * Loads icon files from the classpath and caches them as JFace image descriptors and SWT images,
 * and also builds composite icons with overlays. getID creates one descriptor per path on first
 * use and stores it in imageMap. getImage creates the Image from that descriptor on first request
 * and returns the same instance afterwards. The overlay variant caches its composed
 * DecorationOverlayIcon in the same map under a key made from the base path and each
 * overlay/quadrant pair. A second map holds images made from caller-supplied descriptors under
 * caller-chosen keys, and dispose releases the images in both maps, so images handed out earlier
 * must not be used after it.
 */
package com.veltera.plugins.editor.util;

import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

public class ImageProvider {
	/**
	 * The leading slash makes the lookup through ImageProvider.class start at the classpath root
	 * rather than this class's package.
	 */
	private final static String PREFIX = "/"; //$NON-NLS-1$

	/**
	 * Pairs a descriptor with the Image built from it; image stays null until someone first asks
	 * for it, so unused icons never allocate SWT resources.
	 */
	private static class MyImageDesc {
		ImageDescriptor descriptor;
		Image image;
	}

	/**
	 * Holds both plain entries keyed by path and composite entries keyed by strings such as
	 * "/prj.gif(/error_overlay.gif,3)".
	 */
	private HashMap<String, MyImageDesc> imageMap = new HashMap<String, MyImageDesc>();
	/**
	 * Keyed by whatever string the caller of getEditorReferenceImage passes, independent of the
	 * path keys above.
	 */
	private HashMap<String, Image> editorReferenceImageMap = new HashMap<String, Image>();

	public static final String FIND_OBJ_IMAGE = PREFIX + "findinobject.png"; //$NON-NLS-1$
	public static final String VELTERA16x16_IMAGE = PREFIX + "veltera16x16.png";
	public static final String WD216x16_IMAGE = PREFIX + "wd2.png";
	public static final String CLASSPATH_IMAGE = PREFIX + "classpath.gif"; //$NON-NLS-1$
	public static final String GEN_PROJECT_IMAGE = PREFIX + "gen_project.gif"; //$NON-NLS-1$
	public static final String FOLDER_IMAGE = PREFIX + "folder.gif"; //$NON-NLS-1$
	public static final String JAR_IMAGE = PREFIX + "jar.gif"; //$NON-NLS-1$
	public static final String OPTION_IMAGE = PREFIX + "option.gif"; //$NON-NLS-1$
	public static final String BREAKPOINTS_IMAGE = PREFIX + "breakpoints.gif"; //$NON-NLS-1$
	public static final String NEW_MONITOR_IMAGE = PREFIX + "newmonitor.png"; //$NON-NLS-1$
	/**
	 * Cache keys are the path strings, so this constant and NEW_MONITOR_IMAGE share one cached
	 * Image.
	 */
	public static final String MONITORS_IMAGE = PREFIX + "newmonitor.png"; //$NON-NLS-1$
	public static final String OPEN_COPY_IMAGE = PREFIX + "opencopy.gif"; //$NON-NLS-1$
	public static final String PROGRAM_IMAGE = PREFIX + "program.gif"; //$NON-NLS-1$
	public static final String OO_PROGRAM_IMAGE = PREFIX + "ooprogram.png"; //$NON-NLS-1$
	public static final String FACTORY_PART_IMAGE = PREFIX + "fact_obj.gif"; //$NON-NLS-1$
	/**
	 * Same path as FACTORY_PART_IMAGE, so both names return the same cached Image.
	 */
	public static final String OBJECT_PART_IMAGE = PREFIX + "fact_obj.gif"; //$NON-NLS-1$
	public static final String METHOD_IMAGE = PREFIX + "method.gif"; //$NON-NLS-1$
	public static final String PARAGRAPH_IMAGE = PREFIX + "paragraph.gif"; //$NON-NLS-1$
	public static final String PUBLIC_METHOD_IMAGE = PREFIX + "public_method.gif"; //$NON-NLS-1$
	public static final String PUBLIC_CONSTR_IMAGE = PREFIX + "public_constr.gif"; //$NON-NLS-1$
	public static final String PUBLIC_FIELD_IMAGE = PREFIX + "public_field.gif"; //$NON-NLS-1$
	public static final String STATEMENT_IMAGE = PREFIX + "statement.gif"; //$NON-NLS-1$
	public static final String VARIABLE_IMAGE = PREFIX + "var.gif"; //$NON-NLS-1$
	public static final String VARIABLE_77_IMAGE = PREFIX + "var77.gif"; //$NON-NLS-1$
	public static final String VARIABLE_78_IMAGE = PREFIX + "var78.gif"; //$NON-NLS-1$
	public static final String VARIABLE_88_IMAGE = PREFIX + "var88.gif"; //$NON-NLS-1$
	public static final String VAR_GRP_IMAGE = PREFIX + "vargrp.gif"; //$NON-NLS-1$
	public static final String COPY_IMAGE = PREFIX + "copy.gif"; //$NON-NLS-1$
	public static final String COPYLIST_IMAGE = PREFIX + "copylist.png"; //$NON-NLS-1$
	public static final String SOURCE_FOLDER_IMAGE = PREFIX + "sourcefolder.gif"; //$NON-NLS-1$
	public static final String OUTPUT_FOLDER_IMAGE = PREFIX + "outputfolder.gif"; //$NON-NLS-1$
	public static final String COPY_FOLDER_IMAGE = PREFIX + "copyfolder.gif"; //$NON-NLS-1$
	public static final String LIST_FOLDER_IMAGE = PREFIX + "listfolder.gif"; //$NON-NLS-1$
	public static final String ERR_FOLDER_IMAGE = PREFIX + "errfolder.png"; //$NON-NLS-1$
	public static final String WARN_FOLDER_IMAGE = PREFIX + "warnfolder.png"; //$NON-NLS-1$
	public static final String PROJECT_IMAGE = PREFIX + "prj.gif"; //$NON-NLS-1$
	public static final String PROJECT_CLOSED_IMAGE = PREFIX + "prj_close.gif"; //$NON-NLS-1$
	public static final String LISTFILE_IMAGE = PREFIX + "list.gif"; //$NON-NLS-1$
	public static final String ERRFILE_IMAGE = PREFIX + "err.gif"; //$NON-NLS-1$
	public static final String ERROR_OBJ_IMAGE = PREFIX + "error_obj.gif"; //$NON-NLS-1$
	public static final String WARNING_OBJ_IMAGE = PREFIX + "warning_obj.gif"; //$NON-NLS-1$
	public static final String XMLFILE_IMAGE = PREFIX + "xml.gif"; //$NON-NLS-1$
	public static final String SOURCEFILE_IMAGE = PREFIX + "source.gif"; //$NON-NLS-1$
	public static final String COBOL_SEC_IMAGE = PREFIX + "cobolsec.gif"; //$NON-NLS-1$
	public static final String ENTRY_PNT_IMAGE = PREFIX + "entrypnt.gif"; //$NON-NLS-1$
	public static final String ENTRY_PNT_LIST_IMAGE = PREFIX + "entry-points.png"; //$NON-NLS-1$
	public static final String BREAKPOINT_IMAGE = PREFIX + "breakpoint.gif"; //$NON-NLS-1$
	public static final String MONITOR_IMAGE = PREFIX + "monitor.gif"; //$NON-NLS-1$
	public static final String ERROR_OVR_IMAGE = PREFIX + "error_overlay.gif"; //$NON-NLS-1$
	public static final String FAILED_OVR_IMAGE = PREFIX + "failed_overlay.gif"; //$NON-NLS-1$
	public static final String SUCCESS_OVR_IMAGE = PREFIX + "success_overlay.gif"; //$NON-NLS-1$
	public static final String WARNING_OVR_IMAGE = PREFIX + "warning_overlay.gif"; //$NON-NLS-1$
	public static final String FILTER_OVR_IMAGE = PREFIX + "filter_overlay.png"; //$NON-NLS-1$
	public static final String TEST_IMAGE = PREFIX + "test.gif";
	public static final String STATIC_FIELD_IMAGE = PREFIX + "static_field.png"; //$NON-NLS-1$
	public static final String STATIC_METHOD_IMAGE = PREFIX + "static_method.png"; //$NON-NLS-1$
	public static final String TOGGLE_COMMENT_IMAGE = PREFIX + "togglecomment.png"; //$NON-NLS-1$
	public static final String ADD_COMMENT_IMAGE = PREFIX + "addcomment.png"; //$NON-NLS-1$
	public static final String REMOVE_COMMENT_IMAGE = PREFIX + "removecomment.png"; //$NON-NLS-1$
	public static final String FILE_OBJ_IMAGE = PREFIX + "file_obj.gif"; //$NON-NLS-1$
	public static final String CHANGE_IMAGE = PREFIX + "change.gif"; //$NON-NLS-1$
	public static final String ADD_REMOVE_MODE_IMAGE = PREFIX + "addremovemode.gif"; //$NON-NLS-1$
	public static final String INCLUDE_IMAGE = PREFIX + "include.gif"; //$NON-NLS-1$
	public static final String EXCLUDE_IMAGE = PREFIX + "exclude.gif"; //$NON-NLS-1$
	public static final String SERVICE_BRIDGE_IMAGE = PREFIX + "service_bridge.png"; //$NON-NLS-1$
	public static final String REST_IMAGE = PREFIX + "rest.png"; //$NON-NLS-1$
	public static final String SOAP_IMAGE = PREFIX + "soap.png"; //$NON-NLS-1$
	public static final String BMP_IMAGE = PREFIX + "img.png"; //$NON-NLS-1$
	public static final String GREENBAR_IMAGE = PREFIX + "greenbar.png"; //$NON-NLS-1$
	public static final String REDBAR_IMAGE = PREFIX + "redbar.png"; //$NON-NLS-1$
	public static final String EXPANDED_IMAGE = PREFIX + "expanded.gif"; //$NON-NLS-1$
	public static final String COLLAPSED_IMAGE = PREFIX + "collapsed.gif"; //$NON-NLS-1$
	public static final String SESSION_IMAGE = PREFIX + "session.png"; //$NON-NLS-1$
	public static final String IMPORT_IMAGE = PREFIX + "import.png"; //$NON-NLS-1$
	public static final String EXPORT_IMAGE = PREFIX + "export.png"; //$NON-NLS-1$
	public static final String REMOTE_SERVER_IMAGE = PREFIX + "isserver.png"; //$NON-NLS-1$
	public static final String REMOTE_SERVER_DOWN_IMAGE = PREFIX + "isserverdown.png"; //$NON-NLS-1$
	public static final String ADD_ITEM_IMAGE = PREFIX + "add_item.gif"; //$NON-NLS-1$
	public static final String REMOVE_IMAGE = PREFIX + "remove.gif"; //$NON-NLS-1$
	public static final String SHOW_PROPS_IMAGE = PREFIX + "show_props.gif"; //$NON-NLS-1$
	public static final String EDIT_IMAGE = PREFIX + "edit.gif"; //$NON-NLS-1$
	public static final String CONNECT_IMAGE = PREFIX + "connect.gif"; //$NON-NLS-1$
	public static final String FILE_LIST_IMAGE = PREFIX + "file_list.gif"; //$NON-NLS-1$
	public static final String ISLIBRARY_IMAGE = PREFIX + "islibrary.png";
	public static final String JLIBRARY_IMAGE = PREFIX + "jlibrary.gif";
	public static final String SERVICE_IMAGE = PREFIX + "service.png";
	public static final String DELETE_IMAGE = PREFIX + "delete.gif";

	/**
	 * The returned Image is owned by this provider: callers must not dispose it, and repeated
	 * calls with the same path return the same instance until dispose runs.
	 */
	public Image getImage(String image) {
		final MyImageDesc id = getID(image);
		if (id.image == null) {
			id.image = id.descriptor.createImage();
		}
		return id.image;
	}

	/**
	 * Returns a cached image of baseImage decorated with overlayImages[i] placed at quadrants[i];
	 * if either array is null or empty, or their lengths differ, it falls back to the plain base
	 * image.
	 */
	public Image getImage(String baseImage, String[] overlayImages, int[] quadrants) {
		if (overlayImages == null || overlayImages.length == 0 || quadrants == null || quadrants.length == 0
				|| overlayImages.length != quadrants.length) {
			return getImage(baseImage);
		}
		Image image = null;
		// The key keeps the order of the pairs, so the same overlays given in a different order
		// produce a separate cached image.
		StringBuilder key = new StringBuilder(baseImage);
		for (int i = 0; i < overlayImages.length; i++) {
			key.append('(').append(overlayImages[i]).append(',').append(quadrants[i]).append(')');
		}
		MyImageDesc id = imageMap.get(key.toString());
		// A cache hit may still lack an Image after dispose has cleared and the map was refilled,
		// so the image is created lazily here too.
		if (id != null) {
			if (id.image == null) {
				id.image = id.descriptor.createImage();
			}
			image = id.image;
		} else {
			// The base goes through the plain cache, so it is created once and shared with plain
			// getImage callers.
			Image base = getImage(baseImage);
			if (base != null) {
				ImageDescriptor[] cells = new ImageDescriptor[overlayImages.length];
				boolean ok = true;
				// Stops at the first overlay whose descriptor is null; in that case nothing is
				// composed or cached and the method returns null.
				for (int i = 0; i < overlayImages.length && ok; i++) {
					ok = ((cells[i] = getDescriptor(overlayImages[i])) != null);
				}
				if (ok) {
					// Five slots, indexed by quadrant value 0 to 4, are the overlay array
					// DecorationOverlayIcon takes; unused slots stay null and get no decoration.
					ImageDescriptor[] quadImages = new ImageDescriptor[5];
					for (int i = 0; i < quadrants.length; i++) {
						// out-of-range quadrants are ignored
						if (quadrants[i] < 0 || quadrants[i] >= quadImages.length) {
							continue;
						}
						// If two pairs name the same quadrant, the later one wins; for quadrants
						// {3, 3} only the second overlay is drawn.
						quadImages[quadrants[i]] = cells[i];
					}
					id = new MyImageDesc();
					id.descriptor = new DecorationOverlayIcon(base, quadImages);
					// Unlike plain entries, the composite Image is created immediately, since it
					// is needed for this return value.
					id.image = id.descriptor.createImage();
					image = id.image;
					imageMap.put(key.toString(), id);
				}
			}
		}
		return image;
	}

	/**
	 * Entries whose Image was never created have nothing to release and are skipped. Because both
	 * maps are cleared, later calls rebuild descriptors and images from scratch, so the provider
	 * can be used again afterwards.
	 */
	public void dispose() {
		for (MyImageDesc id : imageMap.values()) {
			if (id.image != null) {
				id.image.dispose();
			}
		}
		imageMap.clear();
		for (Image image : editorReferenceImageMap.values()) {
			image.dispose();
		}
		editorReferenceImageMap.clear();
	}

	/**
	 * Creates and caches only the descriptor, not an Image, so calling it adds nothing that
	 * dispose must release.
	 */
	public ImageDescriptor getDescriptor(String image) {
		return getID(image).descriptor;
	}

	/**
	 * Each path gets exactly one MyImageDesc; the first lookup creates the descriptor and stores
	 * it, so later getImage and getDescriptor calls share it.
	 */
	private MyImageDesc getID(String image) {
		MyImageDesc id = imageMap.get(image);
		if (id == null) {
			id = new MyImageDesc();
			id.descriptor = ImageDescriptor.createFromFile(ImageProvider.class, image);
			imageMap.put(image, id);
		}
		return id;
	}

	/**
	 * Looks up by key only: the descriptor is used just when the key is new, so a different
	 * descriptor passed later under the same key still returns the first image. The image stays
	 * owned here and is released by dispose.
	 */
	public Image getEditorReferenceImage(ImageDescriptor id, String key) {
		Image image = editorReferenceImageMap.get(key);
		if (image == null) {
			image = id.createImage();
			editorReferenceImageMap.put(key, image);
		}
		return image;
	}
}
