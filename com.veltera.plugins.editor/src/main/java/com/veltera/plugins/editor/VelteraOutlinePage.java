/*
 * Shows the outline of the edited file as a tree of fragments and uses selections in that tree to
 * highlight source ranges in an editor. setInput stores a ProgramFragment, and update wraps it in
 * a RootObject that becomes the viewer input. MyContentProvider walks that tree, sorting children
 * when the outline-sort preference is on, and the label classes take the image and text from each
 * fragment. A tree selection reaches selectionChanged, which calls the static openDeclaration.
 * When the fragment names another file, openDeclaration opens or reuses an editor for it, copies
 * this outline's input and expansion into that editor's outline, highlights the range and replays
 * the selection there.
 */
package com.veltera.plugins.editor;

import com.veltera.plugins.editor.actions.SortAction;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProgramFragment;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorage;
import com.veltera.plugins.editor.util.editorinputs.IOFileStorageEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * <p>
 * L'area di delinea mostra un elenco di item riferiti al contenuto del file COBOL editato
 * nella parte principale di edit.
 * </p>
 */
public class VelteraOutlinePage extends ContentOutlinePage {

    /**
     * Editor principale associato al delineatore.
     */
    protected VelteraEditor editor;
    /**
     * Root fragment shown in the tree; it may be set before createControl, which then reapplies
     * it.
     */
    private ProgramFragment input;
    /**
     * Kept so the preference listener can switch its sort flag and refresh the tree.
     */
    private MyContentProvider contentProvider;
    /**
     * Held so dispose can unregister the same listener from the preference store; it stays null
     * until createControl runs.
     */
    private IPropertyChangeListener propchangelist;
    /**
     * Created once by addSortAction and cleared by removeSortAction, so the toolbar never gets a
     * second copy.
     */
    private SortAction sortAction;
    /**
     * When false, tree selections leave every editor untouched; openDeclaration turns it off
     * briefly while it sets a selection from code.
     */
    private boolean highlightEditorRange = true;
    /**
     * One-shot flag, consumed and reset by the next selection that gets through to
     * openDeclaration.
     */
    private boolean openNewEditor;
    
    /**
     * Inizializza il delineatore associato ad uno specifico editor COBOL VelteRa.
     * @param editor
     */
    public VelteraOutlinePage(VelteraEditor editor) {
        this.editor = editor;
    }
    
    /**
     * The listener is removed only if createControl registered it.
     */
    public void dispose() {
        if (propchangelist != null)
            VelteraEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propchangelist);
        super.dispose();
    }
    
    public TreeViewer getTreeViewer() {
        return super.getTreeViewer();
    }
    
    /**
     * An empty selection yields a null fragment, which makes openDeclaration reset the editor's
     * highlight range. The first element is cast to IsFragment, so every row in the tree must be a
     * fragment.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        super.selectionChanged(event);
        ISelection selection = event.getSelection();
        IsFragment fragment = null;
        if(!selection.isEmpty()) {
            fragment = (IsFragment)((IStructuredSelection)selection).getFirstElement();
        }
        selectionChanged(fragment, selection);
    }

    public void selectionChanged(IsFragment fragment, ISelection selection) {
        // Returning here also leaves openNewEditor set, so it still applies to the next selection
        // that gets through.
        if (!highlightEditorRange) return;
        openDeclaration(fragment, selection, editor, openNewEditor, true);
        // Reset after use, so only the first selection after setOpenNewEditor(true) forces a new
        // editor.
        openNewEditor = false;
    }
        
    /**
     * Highlights the fragment's range either in editor or in an editor opened for the fragment's
     * own file. The given selection is replayed in that other editor's outline; when it is null, a
     * path is built from the fragment's parents. openNew forces a fresh editor instead of reusing
     * one with the same input, and focus moves the keyboard focus to the target outline.
     */
    public static void openDeclaration(IsFragment fragment, ISelection selection, 
                                       VelteraEditor editor, boolean openNew, boolean focus) {
        if (fragment != null) {
            VelteraOutlinePage outlinePage = (VelteraOutlinePage)
                editor.getOutlinePage();
            VelteraEditor targetEditor = editor;
            // Switching to another file needs both a file name on the fragment and a project on
            // the source editor; otherwise the range is highlighted in editor itself.
            if (fragment.getFilename() != null && 
                editor.getProject() != null) {
                try {
                    // A workspace file is preferred and a plain file on disk is the fallback. If
                    // neither is found, no editor is opened and targetEditor stays editor.
                    IFile file = PluginUtilities.getFileForLocation(fragment.getFilename());
                    IEditorInput editorInput = null;
                    if (file != null) {
                        editorInput = new FileEditorInput(file);
                    } else {
                        File f = new File(fragment.getFilename());
                        if (f.exists()) {
                            IOFileStorage fileStorage = new IOFileStorage(f, false);
                            editorInput = new IOFileStorageEditorInput(fileStorage);
                        }
                    }
                    if (editorInput != null) {
                        // MATCH_NONE always opens a new editor; otherwise an open editor with the
                        // same input and editor ID is reused, which may be editor itself.
                        targetEditor = (VelteraEditor)editor.getEditorSite().getPage().
                            openEditor(editorInput, VelteraEditor.ID, true, 
                                       openNew ? IWorkbenchPage.MATCH_NONE : IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                        // The opened editor inherits the source project only when it has none of
                        // its own.
                        if (editor.getProject() != null && targetEditor.getProject() == null)
                            targetEditor.setProject(editor.getProject());
                        // The link back to the source editor, carrying the fragment's file index,
                        // is skipped when the reused editor is the source.
                        if (targetEditor != editor)
                            targetEditor.setMainProgramEditor(editor, fragment.getFileIndex());
                        VelteraOutlinePage newOutlinePage = (VelteraOutlinePage)targetEditor.getOutlinePage();
                        // The target outline gets the same program tree as the source, so the
                        // fragment can be found in it. The expansion state is copied only when the
                        // target control is live.
                        newOutlinePage.setInput(outlinePage.getInput());
                        if (newOutlinePage.getControl() != null &&
                            !newOutlinePage.getControl().isDisposed())
                            newOutlinePage.getTreeViewer().setExpandedElements(outlinePage.getTreeViewer().getExpandedElements());
                    }
                } catch (Exception e) {
                }
            }
            
            // A stored position is used directly; otherwise the range is computed from the
            // fragment's start and end lines.
            Position position = fragment.getPosition();
            try {
                if (position != null) {
                    targetEditor.highlight(position.getOffset(), position.getLength());
                } else {
                    try {
                        IDocument doc = targetEditor.getViewer().getDocument();
                        IRegion region = doc.getLineInformation(fragment.getStartLine());
                        // A negative end line is replaced by the document's last line. The
                        // highlight runs from the start of the start line to the end of the end
                        // line. For example, start offset 100 and an end line at offset 180 with
                        // length 20 give 180 + 20 - 100 = 100.
                        IRegion endRegion = doc.getLineInformation(fragment.getEndLine() >= 0 ? fragment.getEndLine() : doc.getNumberOfLines() - 1);
                        targetEditor.highlight(region.getOffset(), endRegion.getOffset() + endRegion.getLength() - region.getOffset());
                    } catch(Exception ex) {
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from highlighting the stored position clears the
                // highlight with -1, -1. Failures in the line-based branch are caught inside it
                // and leave the highlight unchanged.
                targetEditor.highlight(-1, -1);
            }
            
            VelteraOutlinePage targetOutlinePage = (VelteraOutlinePage)
                targetEditor.getOutlinePage();
            // Focus and selection are skipped when the target outline has no live control.
            if (targetOutlinePage.getControl() != null &&
                !targetOutlinePage.getControl().isDisposed()) {
                if (focus) targetOutlinePage.setFocus();
                if (targetEditor != editor) {
                	// Run later through asyncExec, once the current call stack has returned.
                	Display.getDefault().asyncExec(() -> {
                		ISelection sel = selection;
                		if (sel == null) {
                			List list = new ArrayList();
                			IsFragment frag = fragment;
                			// Parents are prepended, so fragment C with parent B and root A gives
                			// the path A, B, C.
                			while (frag != null) {
                				list.add(0, frag);
                				frag = frag.getParent();
                			}
                			sel = new TreeSelection(new TreePath(list.toArray()));
                		}
                		boolean highlightEditorRange = targetOutlinePage.getHighlightEditorRange();
                		// Highlighting is switched off while selecting so that the target page's
                		// own selectionChanged returns early instead of calling openDeclaration
                		// again. The previous value is restored afterwards.
                		targetOutlinePage.setHighlightEditorRange(false);
                		targetOutlinePage.getTreeViewer().setSelection(sel, true);
                		targetOutlinePage.setHighlightEditorRange(highlightEditorRange);
                	});
                }
            }
        } else {
            // A null fragment clears the highlight in the source editor only.
            editor.resetHighlightRange();
        }
    }
    
    /**
     * Crea un nuovo controllo
     * @param parent controllo genitore.
     */
    public void createControl(Composite parent) {
        // The base class creates the tree viewer; the providers are set before any input is given.
        super.createControl(parent);
        TreeViewer viewer= getTreeViewer();
        viewer.setContentProvider(contentProvider = new MyContentProvider());
        viewer.setLabelProvider(new MyDecoratingLabelProvider(new MyLabelProvider(),
                                                              new MyLabelDecorator()));
        // Only the outline-sort key is handled. Its new value is parsed from its string form, so
        // anything other than "true" (ignoring case) turns sorting off.
        VelteraEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propchangelist = 
            e -> {
                if (e.getProperty().equals("veltera.outlinesort.enabled")) {
                    contentProvider.sort = Boolean.parseBoolean(e.getNewValue().toString());
                    if (getTreeViewer() != null) getTreeViewer().refresh();
                }
            });

        // The page listens to its own tree, and these selections drive selectionChanged.
        viewer.addSelectionChangedListener(this);
        // Shows an input that was set before the viewer existed, when update could not yet display
        // it.
        setInput(input);
    }

    public boolean getHighlightEditorRange() {
        return highlightEditorRange;
    }

    public void setHighlightEditorRange(boolean highlightEditorRange) {
        this.highlightEditorRange = highlightEditorRange;
    }
    
    public ProgramFragment getInput() {
        return input;
    }
    
    /**
     * Only the toolbar gets a contribution; the menu and status line are left as they are.
     */
    public void makeContributions(IMenuManager menuManager, IToolBarManager toolBarManager, IStatusLineManager statusLineManager) {
        //Add action that toggles sort mode
        addSortAction(toolBarManager);
    }

    public void addSortAction(IToolBarManager toolbar) {
        if(sortAction == null) {
            sortAction = new SortAction();
            sortAction.setId("com.veltera.plugins.editor.actions.SortAction");            
            // The initial checked state mirrors the stored sort preference.
            sortAction.setChecked(VelteraEditorPlugin.getDefault().getPreferenceStore().
                                  getBoolean("veltera.outlinesort.enabled"));
            toolbar.add(sortAction);
        }
    }
    
    public void removeSortAction(IToolBarManager toolbar) {
        if(sortAction != null) {
            // Removed by its ID. Clearing the field lets addSortAction add it again later.
            toolbar.remove(sortAction.getId());
            sortAction = null;
        }
    }
    
    /**
     * Before createControl the value is only stored; update displays it once a viewer exists.
     */
    public void setInput(ProgramFragment input) {
        this.input = input;
        update();
    }
    
    /**
     * Wraps the input as the single top-level node. A null input gives null, which the content
     * provider treats as having no children.
     */
    protected IsFragment[] getRootNodes(IsFragment input) {
        if (input != null) {
            return new IsFragment[]{input};
        }
        return null;
    }
    
    /**
     * Rebuilds the viewer input from input. Nothing happens while no viewer exists or after its
     * control is disposed.
     */
    public void update() {
        TreeViewer viewer= getTreeViewer();
        if (viewer != null) {
            if (input != null) {
                Control control = viewer.getControl();
                if (control != null && !control.isDisposed()) {
                    // Redraw is suspended while the input is replaced, so the tree repaints once
                    // with the new content.
                    control.setRedraw(false);
                    // expansion depth depends on the fragment type
                    if (input.getType() == IsFragment.PROGRAM) {
                        viewer.setAutoExpandLevel(3);
                    } else if (input.getType() == IsFragment.CLASS) {
                        viewer.setAutoExpandLevel(5);
                    } else if (input.getType() == IsFragment.COPY_BOOK) {
                        viewer.setAutoExpandLevel(2);
                    }
                    // Fragment types not matched above keep whatever auto-expand level was set
                    // last.
                    viewer.setInput(new RootObject(getRootNodes(input)));
                    control.setRedraw(true);
                }
            } else {
                Control control = viewer.getControl();
                if (control != null && !control.isDisposed()) {
                    control.setRedraw(false);
                    // A root with no children empties the tree.
                    viewer.setInput(new RootObject(null));
                    control.setRedraw(true);
                }
            }
        }
    }

    public void setOpenNewEditor(boolean openNewEditor) {
        this.openNewEditor = openNewEditor;
    }

    /**
     * Supplies the tree structure: a RootObject at the top and fragments below it, with sorting
     * controlled by sort.
     */
    private static class MyContentProvider implements ITreeContentProvider {
        /**
         * Read from the preference store when the provider is created, then updated by the page's
         * preference listener.
         */
        boolean sort = VelteraEditorPlugin.getDefault().getPreferenceStore().
            getBoolean("veltera.outlinesort.enabled");
        
        public Object[] getChildren(Object parent) {
            if (parent instanceof RootObject) {
                RootObject rootObject = (RootObject)parent;
                if (rootObject.children != null) {
                    IsFragment[] children;
                    // The array is copied before sorting, so the RootObject keeps its original
                    // order and turning sorting off needs no rebuild. Sorting uses the fragments'
                    // natural ordering, and a single child is returned as is.
                    if (sort && rootObject.children.length > 1) {
                        children = new IsFragment[rootObject.children.length];
                        System.arraycopy(rootObject.children, 0, children, 0, children.length);
                        Arrays.sort(children);
                    } else children = rootObject.children;
                    return children;
                }
            } else if (parent instanceof IsFragment) return ((IsFragment) parent).getChildren(sort);
            // Also reached for a root whose children are null.
            return new Object[0];
        }
        
        public Object getParent(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).getParent();
            }
            return null;
        }
        
        public boolean hasChildren(Object element) {
            if (element instanceof RootObject) {
                return ((RootObject)element).children != null && 
                    ((RootObject)element).children.length > 0;
            } else if (element instanceof IsFragment) {
                return ((IsFragment)element).hasChildren();
            }
            return false;
        }
        
        /**
         * The top-level rows are the root's children, so the RootObject itself never appears as a
         * row.
         */
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }
        
        public void dispose() {}
        
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    }

    /**
     * Viewer input holding the top-level fragments; its array is null for an empty tree.
     */
    protected static class RootObject {
        IsFragment[] children;

        RootObject(IsFragment[] elements) {
            this.children = elements;
        }
    }

    /**
     * Takes the image and text from each fragment; any other element falls back to the default
     * LabelProvider behaviour.
     */
    private static class MyLabelProvider extends LabelProvider {
        public Image getImage(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).getImage();
            }
            return super.getImage(element);
        }
        
        public String getText(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).getText();
            }
            return super.getText(element);
        }
    }
    
    /**
     * Combines MyLabelProvider with MyLabelDecorator; the font and colour overrides only pass
     * through to the base class.
     */
    private static class MyDecoratingLabelProvider extends DecoratingLabelProvider {
        MyDecoratingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
            super(provider, decorator);
        }
        
        public Font getFont(Object element) {
            return super.getFont(element);
        }

        public Color getForeground(Object element) {
            return super.getForeground(element);
        }
    }
    
    /**
     * Identity decorator: image and text come back unchanged, and because isLabelProperty returns
     * false, no property change forces a relabel.
     */
    private static class MyLabelDecorator implements ILabelDecorator {
        public Image decorateImage(Image image, Object element) {
            return image;
        }
        
        public String decorateText(String text, Object element) {
            return text;
        }
        
        public void addListener(ILabelProviderListener listener) {}
        
        public void dispose() {}
        
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }
        
        public void removeListener(ILabelProviderListener listener) {}
    }

}
