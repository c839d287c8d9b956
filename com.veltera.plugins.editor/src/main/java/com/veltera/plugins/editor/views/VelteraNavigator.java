/*
 * A navigator view that shows workspace resources and, under each source file, a parsed tree of
 * program fragments. MyContentProvider builds that tree from an open editor's outline or through
 * the reconciling engine, and MyLabelProvider picks icons by file extension, folder role and
 * project nature. handleOpen sends fragments to the VelteraEditor with a highlight, routes files
 * by their registered editor, and passes other elements to a VelteraNavigatorAdapter obtained from
 * the element before falling back to the default action. The part listener is registered in
 * createPartControl and removed in dispose, and between those calls it keeps the visible flag
 * current.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraOutlinePage;
import com.veltera.plugins.editor.VelteraReconcilingEngine;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProgramFragment;
import com.veltera.plugins.editor.util.SwtWorker;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.navigator.ResourceNavigator;
import org.osgi.framework.Bundle;

public class VelteraNavigator extends ResourceNavigator implements IVelteraNavigator
{

    /**
     * Null until createPartControl runs and reset to null in dispose; the null check in
     * addPartListener stops a second listener from being registered.
     */
    private IPartListener2 partListener;
    /**
     * Written only by the part listener's partHidden and partVisible callbacks, so it stays false
     * until the first partVisible event for this view.
     */
    private boolean visible;

    public VelteraNavigator() {
		/* Start the ScreenPainter plugin if it is installed */
		Bundle b = Platform.getBundle("com.veltera.plugins.screenpainter.VelteraScreenPainter");
		if(b != null) {
			try {
				// Any exception from starting the bundle is swallowed, so the navigator is still
				// built when that bundle fails to start.
				b.start();
			} catch (Exception e) {}
		}
    }

    protected void initLabelProvider(TreeViewer viewer) {
        // Wrapping MyLabelProvider in the workbench decorator lets label decorations be applied on
        // top of its text and images.
        viewer.setLabelProvider(new DecoratingLabelProvider(new MyLabelProvider(), getPlugin().getWorkbench().getDecoratorManager().getLabelDecorator()));
    }
    public void refresh(final IResource resource) {
        // The cast selects the Object overload; without it, overload resolution picks this method
        // again and the call recurses forever.
        refresh((Object)resource);
    }

    private void addPartListener() {
    	if(partListener == null) {
    		partListener = new IPartListener2() {
				public void partActivated(IWorkbenchPartReference partRef) {}
				public void partBroughtToTop(IWorkbenchPartReference partRef) {}
				public void partClosed(IWorkbenchPartReference partRef) {}
				public void partDeactivated(IWorkbenchPartReference partRef) {}
				public void partInputChanged(IWorkbenchPartReference partRef) {}
				public void partOpened(IWorkbenchPartReference partRef) {}
				public void partHidden(IWorkbenchPartReference partRef) {
					// The page notifies the listener for every part, so only events whose part is
					// this view change the flag; getPart(false) does not restore a part just to
					// compare it.
					if(partRef.getPart(false) == VelteraNavigator.this) {
						visible = false;
					}
				}
				public void partVisible(IWorkbenchPartReference partRef) {
					if(partRef.getPart(false) == VelteraNavigator.this) {
						visible = true;
					}
				}
    		};
    		// The listener is attached to the page that hosts this view, and the same page is used
    		// again to detach it.
    		getSite().getPage().addPartListener(partListener);
    	}
    }
	
    @Override
	public void createPartControl(Composite parent) {
    	// The listener goes on before the controls are built, so visibility events from the page
    	// are caught from the start.
    	addPartListener();
		super.createPartControl(parent);
	}

	@Override
	public void dispose() {
    	removePartListener();
		super.dispose();
	}

	private void removePartListener() {
    	if(partListener != null) {
    		// Detaching before super.dispose keeps the page from calling back into a disposed
    		// view.
    		getSite().getPage().removePartListener(partListener);
        	partListener = null;
    	}
    }

    public void refresh (final Object resource) {
        // asyncExec lets any thread request a refresh; the viewer work runs later on the display
        // thread.
        getViewSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Refreshing can collapse nodes, so the expanded elements are saved first and
				// restored afterwards to keep the tree's open state.
				Object[] expandedElements = getTreeViewer().getExpandedElements();
				getTreeViewer().refresh(resource);
				getTreeViewer().setExpandedElements(expandedElements);
			}
        });
    }

    protected void initContentProvider(TreeViewer viewer) {
        viewer.setContentProvider(new MyContentProvider());
    }

    /**
     * True when the file's registered editor is the VelteraEditor. It is also true when there is
     * no editor or only the default text editor, the project has the velteRa nature, and the file
     * lies under the source folder or a copy folder of the current setting mode. The ancestor walk
     * stops at the first container that is not a folder, so a file directly in the project root
     * never matches.
     */
    private static boolean canOpenWithVelteraEditor(IFile file)throws CoreException{
		IEditorDescriptor desc = IDE.getEditorDescriptor(file);
		if(desc!=null){
			if(desc.getId().equals(VelteraEditor.ID)) {
				return true;
			}
		}
		if(desc == null || desc.getId().equals("org.eclipse.ui.DefaultTextEditor")) {
			IProject project = file.getProject();
			if(project != null && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
				IContainer sourceFolder = PluginUtilities.getSourceFolder(project);
				IContainer par = file.getParent();
				while(par instanceof IFolder) {
					if(par.equals(sourceFolder)) {
						return true;
					}
					par = par.getParent();
				}
				// Copy folders depend on the project's current setting mode; each copy folder gets
				// its own ancestor walk, which starts again from the file's parent.
				IContainer[] copyFolders = PluginUtilities.getCopyFolders(project, PluginUtilities.getCurrentSettingMode(project));
				for(int i = 0; i < copyFolders.length; i++) {
					IContainer copyFolder = copyFolders[i];
					par = file.getParent();
					while(par instanceof IFolder) {
						if(par.equals(copyFolder)) {
							return true;
						}
						par = par.getParent();
					}
				}
			}
		}
		
		return false;
	}
    
    /**
     * Reuses the input of an open editor's outline page, so the navigator and the outline show the
     * same tree; otherwise the file is parsed by the reconciling engine and the file is attached
     * to the result. A parse failure is logged and gives null, which getChildren treats as no
     * fragment tree.
     */
    private static IsFragment createVelteraTree(final IFile file) throws CoreException {
    	VelteraEditor editor = findEditor(file.getFullPath().toString());
    	IsFragment velteraTree = null;
    	if(editor != null && editor.getOutlinePage() != null) {
    		velteraTree = ((VelteraOutlinePage)editor.getOutlinePage()).getInput();
    	} else {
    		try {
    			velteraTree = VelteraReconcilingEngine.getProgramTree(file);
    			velteraTree.setFile(file);
			} catch (Exception e) {
				PluginUtilities.log(e);
				return null;
			}
    	}
    	return velteraTree;
    }
	
    protected void handleOpen(ISelection selection) {
        StructuredSelection structuredSelection = ( StructuredSelection )selection;
        // A null selection casts to null, so the default action is run with a null selection.
        if( structuredSelection == null ) {
        	getActionGroup().runDefaultAction(structuredSelection);
        	return;
        }
        Object obj = structuredSelection.getFirstElement();
        if( obj == null ) {
        	getActionGroup().runDefaultAction(structuredSelection);
        	return;
        }
    	if(obj instanceof IsFragment) {
    		IsFragment f = ( IsFragment )obj;
    		IFile file = f.getFile();
    		// A fragment without a file or project opens nothing.
    		if(file == null || file.getProject() == null)return;
    		
    		// A fragment that names its own file, made relative to the project, is opened from
    		// that file when it exists in the same project; otherwise the fragment's file is used.
    		if(f.getFilename() != null) {
    			IFile fileFromProj = file.getProject().getFile(PluginUtilities.makeRelative(f.getFilename(), file.getProject()));
    			if(fileFromProj.exists()) {
    				file = fileFromProj;
    			}
    		}
    		
    		VelteraEditor editor;
    		try {
				// The editor is opened by explicit ID and the returned part is cast to
				// VelteraEditor; an opening failure is logged and nothing is highlighted.
				editor = ( VelteraEditor )getViewSite().getPage().openEditor( new FileEditorInput( file ), VelteraEditor.ID  );
			} catch ( PartInitException e ) {
				PluginUtilities.log(e);
				return;
			}
    		Position pos = f.getPosition();
    		// A stored position is preferred, and a range the editor rejects with
    		// IllegalArgumentException clears the highlight.
    		if(pos != null) {
    			try {
    				editor.setHighlightRange(pos.getOffset(), pos.getLength(), true);
    			} catch(IllegalArgumentException e) {
    				editor.resetHighlightRange();
    			}
    		} else {
    			try {
        			IDocument doc = editor.getViewer().getDocument();
        			IRegion region1 = doc.getLineInformation(f.getStartLine());
        			// A negative end line means the range runs to the document's last line. An
        			// unknown line leaves the highlight unchanged.
        			IRegion region2 = doc.getLineInformation(f.getEndLine() >= 0 ? f.getEndLine() : doc.getNumberOfLines() - 1);
        			editor.setHighlightRange(region1.getOffset(), region2.getOffset() + region2.getLength() - region1.getOffset(), true);
    			} catch(BadLocationException e) {}
    		}
    		// Walks up the parents to the first fragment that reports itself as root.
    		IsFragment root = null;
    		IsFragment tmp = f;
    		while(root == null && tmp != null) {
    			if(tmp.isRoot()) {
    				root = tmp;
    			}
    			tmp = tmp.getParent();
    		}
    		// Only a ProgramFragment root replaces the outline's input, so the outline shows the
    		// tree that holds the opened fragment; any other root, or none, leaves the outline
    		// unchanged.
    		if(root instanceof ProgramFragment) {
    			((VelteraOutlinePage)editor.getOutlinePage()).setInput((ProgramFragment)root);
    		}
    	} else if( obj instanceof IFile ) {
    		try {
    			final IFile file = (IFile)obj;
    			IEditorDescriptor desc = IDE.getEditorDescriptor(file);
				// Files whose registered editor is the default text editor, but which sit in an
				// velteRa source or copy folder, are opened in the VelteraEditor instead. All
				// other files use the default open action.
				if(desc != null && !desc.getId().equals(VelteraEditor.ID)) {
	    			if(desc.getId().equals("org.eclipse.ui.DefaultTextEditor") && canOpenWithVelteraEditor(file)) {
	    				// The editor is opened with the VelteraEditor ID inside an SwtWorker, and
	    				// a PartInitException is only logged.
	    				new SwtWorker( false ) {
	    					public void launch() {
	    						try {
	    							IDE.openEditor(getViewSite().getPage(), new FileEditorInput(file), VelteraEditor.ID, true);
								} catch (PartInitException e) {
									PluginUtilities.log( e );
								}
	    					}
	    				}.start();
	    			} else {
	    				getActionGroup().runDefaultAction(structuredSelection);
	    			}
    			} else {
    				getActionGroup().runDefaultAction(structuredSelection);
    			}
			} catch (Exception e) {
			}
    	} else {
            if(structuredSelection != null && structuredSelection.getFirstElement() != null) {
            	// An adapter whose handleOpen returns true has taken care of the open, and the
            	// default action is skipped; with no adapter, or a false result, the default
            	// action runs.
            	VelteraNavigatorAdapter adapter = getVelteraNavigatorAdapter(structuredSelection.getFirstElement());
            	if(adapter != null) {
            		if(adapter.handleOpen(new OpenEvent(getViewer(), structuredSelection), structuredSelection)) {
            			return;
            		}
            	}
            }
    		getActionGroup().runDefaultAction(structuredSelection);
    	}
    }

    protected void handleOpen(final OpenEvent event) {
        // Open events go through the selection-based handleOpen, so both paths share one dispatch.
        handleOpen(event.getSelection());
    }

    private static VelteraWorkbenchAdapter getVelteraWorkbenchAdapter(Object element) {
    	VelteraWorkbenchAdapter adapter = null;
    	// Gives null for an element that is not IAdaptable or that has no adapter of this type.
    	if (element instanceof IAdaptable) {
    		adapter = ((IAdaptable) element).getAdapter(VelteraWorkbenchAdapter.class);
    	}
    	return adapter;
    }

    private static VelteraNavigatorAdapter getVelteraNavigatorAdapter(Object element) {
    	VelteraNavigatorAdapter adapter = null;
    	// Same lookup as above for the navigator adapter, with the same null result when there is
    	// none.
    	if (element instanceof IAdaptable) {
    		adapter = ((IAdaptable) element).getAdapter(VelteraNavigatorAdapter.class);
    	}
    	return adapter;
    }

	@Override
	protected void fillContextMenu(IMenuManager manager) {
		// The standard entries are added first, and the adapter of the first selected element then
		// adds its own entries.
		super.fillContextMenu(manager);
		IStructuredSelection sel = ( IStructuredSelection )getViewer().getSelection();
		if(sel != null && sel.getFirstElement() != null) {
        	VelteraNavigatorAdapter adapter = getVelteraNavigatorAdapter(sel.getFirstElement());
        	if(adapter != null) {
        		adapter.fillContextMenu(manager, sel);
        	}
        }
	}

	@Override
	protected void handleKeyPressed(KeyEvent event) {
		IStructuredSelection sel = ( IStructuredSelection )getViewer().getSelection();
		if(sel != null && sel.getFirstElement() != null) {
        	VelteraNavigatorAdapter adapter = getVelteraNavigatorAdapter(sel.getFirstElement());
        	// When the adapter handles the key, doit is set to false and the superclass handler is
        	// skipped, so the key is not processed twice.
        	if(adapter != null && adapter.handleKeyPressed(event, sel)) {
        		event.doit = false;
        		return;
        	}
        }
		super.handleKeyPressed(event);
	}

	/**
	 * Returns the first VelteraEditor whose input file has the given full path, or null. The
	 * one-element array lets the anonymous worker hand its result back. getEditor(false) does not
	 * restore editors, so an unrestored editor counts as not open.
	 */
	private static VelteraEditor findEditor(final String filename) {
		final VelteraEditor[] result = new VelteraEditor[1];
		new SwtWorker(true) {
			public void launch() {
				// Only the active window's active page is searched, so an editor on any other page
				// or window is not found.
				IEditorReference[] eds = VelteraEditorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
				if(eds != null) {
					for(int j = 0; j < eds.length; j++) {
						IEditorPart ed;
						IFile edFile;
						// Inputs that do not adapt to IFile are skipped, and paths are compared as
						// full workspace path strings.
						if((ed = eds[j].getEditor(false)) instanceof VelteraEditor && (edFile = ed.getEditorInput().getAdapter(IFile.class)) != null
								&& edFile.getFullPath().toString().equals(filename)) {
							result[0] = (VelteraEditor)ed;
							return;
						}
					}
				}
			}
		}.start();
		return result[0];
	}

	public boolean isVisible() {
		// Reflects the last partVisible or partHidden event seen for this view.
		return visible;
	}

	/**
	 * Fragments supply their own children, source files get a single root fragment, adaptable
	 * elements use their VelteraWorkbenchAdapter, and everything else goes to the workbench
	 * provider.
	 */
	private static class MyContentProvider extends WorkbenchContentProvider {

		public Object[] getChildren(Object element) {
			if(element instanceof IsFragment) {
				return ((IsFragment)element).getChildren();
			}
            if(element instanceof IFile) {
                IFile file = (IFile)element;
                try {
        			// Each call builds or fetches the tree again through createVelteraTree; a
        			// CoreException or a null tree falls through to the adapter and the workbench
        			// provider.
        			if(PluginUtilities.isSourceFile(file)){
		                IsFragment velteraTree = createVelteraTree(file);
		                if(velteraTree != null) {
		                    return new Object [] {velteraTree};
		                }
        			}
                } catch (CoreException e) {}
            }
            VelteraWorkbenchAdapter adapter = getVelteraWorkbenchAdapter(element);
            if(adapter != null) {
            	return adapter.getChildren();
            }
            return super.getChildren(element);
		}
		
		public Object getParent(Object element) {
			// A fragment's parent comes from the fragment itself and not from the resource tree.
			if(element instanceof IsFragment) {
				return ((IsFragment)element).getParent();
			}
			VelteraWorkbenchAdapter adapter = getVelteraWorkbenchAdapter(element);
			if(adapter != null) {
				return adapter.getParent();
			}
			return super.getParent(element);
		}
		
		public boolean hasChildren(Object element) {
			if(element instanceof IsFragment) {
				return ((IsFragment)element).hasChildren();
			}
			// Every source file reports children without being parsed, so the expander shows even
			// when the tree later can't be built and getChildren falls through.
			if(element instanceof IFile && PluginUtilities.isSourceFile((IFile)element)) {
				return true;
			}
			VelteraWorkbenchAdapter adapter = getVelteraWorkbenchAdapter(element);
			if(adapter != null) {
				return adapter.hasChildren();
			}
			return super.hasChildren(element);
		}
		
        public Object[] getElements(Object element) {
        	// The viewer's input is expanded the same way as any other parent.
        	return getChildren(element);
        }
		
	}

	/**
	 * Text comes from the fragment, then the adapter, then the nested workbench provider.
	 */
	private static class MyLabelProvider extends LabelProvider {
		private WorkbenchLabelProvider nested;
		
		{
			// Each label provider makes its own nested workbench provider and uses it for elements
			// it does not label itself.
			nested = new WorkbenchLabelProvider();
		}
		
		public String getText(Object element) {
			if(element instanceof IsFragment) {
				return ((IsFragment)element).getText();
			}
			VelteraWorkbenchAdapter adapter = getVelteraWorkbenchAdapter(element);
			if(adapter != null) {
				return adapter.getLabel();
			}
			return nested.getText(element);
		}
		
		public Image getImage(Object element) {
			if(element instanceof IFile) {
				IFile file = (IFile)element;
				String ext = file.getFileExtension();
				// Copy files are checked first, so a copy file keeps the copy icon whatever its
				// extension; ext is null for a file without an extension, which each extension
				// test guards against.
				if(PluginUtilities.isCopyFile(file, ext)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/copy.gif");
				} else if(ext != null && ext.equalsIgnoreCase("list")) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/list.gif");
				} else if(ext != null && ext.equalsIgnoreCase("err")) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/err.gif");
				} else if(ext != null && ext.equalsIgnoreCase("xml")) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/xml.gif");
				} else if(PluginUtilities.isSourceFile(file)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/source.gif");
				}
			} else if(element instanceof IFolder) {
				// Folder roles are tested in order and the first match wins; a folder with no role
				// falls through to the adapter or the nested provider.
				if(PluginUtilities.isSourceFolder((IFolder)element)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/sourcefolder.gif");
				} else if(PluginUtilities.isCopyFolder((IFolder)element)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/copyfolder.gif");
				} else if(PluginUtilities.isOutputFolder((IFolder)element)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/outputfolder.gif");
				} else if(PluginUtilities.isListFolder((IFolder)element)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/listfolder.gif");
				} else if(PluginUtilities.isErrFolder((IFolder)element)) {
					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/errfolder.gif");
				}
			} else if(element instanceof IProject) {
				try {
					IProject project = (IProject)element;
					// A closed project is skipped because asking a closed project for a nature
					// throws CoreException; a failure here is logged and the default icon is used.
					if(project.isOpen() && project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
						return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif");
					}
				} catch (CoreException e) {
					PluginUtilities.log(e);
				}
			} else if(element instanceof IsFragment) {
				// Reached only for fragments, because the resource branches above take every file,
				// folder and project first.
				return ((IsFragment)element).getImage();
			}
			VelteraWorkbenchAdapter adapter = getVelteraWorkbenchAdapter(element);
			if(adapter != null) {
				return adapter.getImage();
			}
			return nested.getImage(element);
		}
	}

}
