/*
 * Tree view of workspace projects, folders and files in which source files expand into their
 * parsed program fragments, and projects with the velteRa nature gain a velteRa library node and a
 * Java library node. The content provider hides dot-named resources and project-level screen and
 * FD folders. It also applies a per-folder name and error filter read from a persistent property.
 * The label provider picks plugin images by file kind, folder role and problem markers, and falls
 * back to the workbench label provider. Opening a selection sends service fragments to the service
 * editor and copy fragments to the copy handler, and sends files to the velteRa editor or the
 * view's default action depending on registered editors and folder location.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.VelteraReconcilingEngine;
import com.veltera.plugins.editor.handlers.OpenCopyHandler;
import com.veltera.plugins.editor.util.CopyFragment;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.VelteraLibrary;
import com.veltera.plugins.editor.util.JavaLibrary;
import com.veltera.plugins.editor.util.PluginUtilities;
import org.eclipse.ui.views.navigator.ResourceComparator;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.FileEditorInput;

/**
 * View showing the workspace resources together with the program structure
 * of source files.
 */
public class FileView extends AbstractVelteraView {
    public static final String ID = "com.veltera.plugins.editor.views.VelteraFileView";

    /**
     * @see AbstractVelteraView#initResourceComparator()
     */
    @Override
    protected void initResourceComparator() {
        // The superclass sets up its comparator first, so that its sort criteria can be carried
        // over into the replacement comparator.
        super.initResourceComparator();
        ResourceComparator orig = super.getComparator();
        // When the superclass left no comparator, criteria 1 (ResourceComparator.NAME) is used.
        setComparator(new MyComparator(orig != null ? orig.getCriteria() : 1));
    }
    
    /**
     * True only for files in projects with the velteRa nature that sit at any depth under the
     * source folder or one of the copy folders.
     */
    private static boolean canOpenWithVelteraEditor(IFile file)
		throws CoreException {
		IProject project = file.getProject();
		// Files in projects without the nature are rejected before any folder lookup.
		if (project == null
			|| project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") == null) {
			return false;
		}
		IContainer sourceFolder = PluginUtilities.getSourceFolder(project);
        IContainer folder = file.getParent();
        // Walks the file's ancestors upward; the loop ends at the project, which is not an
        // IFolder, so only real folders are compared and a source folder equal to the project
        // itself never matches.
        while (folder instanceof IFolder) {
            if (folder.equals(sourceFolder)) {
                return true;
            }
            folder = folder.getParent();
        }
		// Copy folders depend on the project's current setting mode, so they are resolved only
		// after the source-folder walk fails.
		String settingMode = PluginUtilities.getCurrentSettingMode(project);
		IContainer[] copyFolders = PluginUtilities.getCopyFolders(project, settingMode);
		// Each copy folder restarts the ancestor walk from the file's parent, so a file at depth d
		// with c copy folders costs up to c times d comparisons.
		for (int i = 0; i < copyFolders.length; i++) {
            folder = file.getParent();
            while (folder instanceof IFolder) {
    			if (folder.equals(copyFolders[i])) {
    				return true;
    			}
                folder = folder.getParent();
            }
		}
		return false;
    }
    
    /**
     * Parses the file through the reconciling engine and binds the file to the root fragment, so
     * later handlers can recover it through getFile; any exception is logged and becomes null,
     * which callers treat as no tree.
     */
    private static IsFragment createVelteraTree(IFile file)
    		throws CoreException {
        try {
    		IsFragment program = VelteraReconcilingEngine.getProgramTree(file);
    		if (program != null) {
    			program.setFile(file);
    		}
	    	return program;
        } catch (Exception e) {
            PluginUtilities.log(e);
            return null;
        }
    }
    
    /**
     * @see AbstractVelteraView#handleOpen(org.eclipse.jface.viewers.ISelection)
     */
    @Override
    protected void handleOpen(ISelection selection) {
	    // An empty selection yields a null first element and falls through to the default action
	    // at the end.
	    StructuredSelection structuredSelection =
	    	(StructuredSelection)selection;
	    Object element;
		if (structuredSelection != null
				&& (element = structuredSelection.getFirstElement()) != null) {
		    IFile file = null;
		    if (element instanceof IsFragment) {
		        IsFragment fragment = (IsFragment)element;
		        file = fragment.getFile();
		        // Service parts are checked before copy fragments, so a fragment that is both
		        // opens in the service editor; fragments of any other kind open nothing.
		        if (fragment.isServicePart()) {
			        openWithEditor(file, "com.veltera.plugins.editor.ServiceEditor");
		        } else if (fragment instanceof CopyFragment) {
			    	OpenCopyHandler.openCopy((CopyFragment)fragment, getViewSite().getPage());
		        }
		    } else if (element instanceof IFile) {
		        // Errors while resolving or opening an editor are logged, and nothing opens.
		        try {
			        file = (IFile)element;
				    // The editor registered for the file name wins first; only the velteRa editor
				    // is opened directly here.
				    IEditorDescriptor editorDesc =
				    	IDE.getEditorDescriptor(file.getName());
				    if (editorDesc != null
				    	&& editorDesc.getId().equals(VelteraEditor.ID)) {
				        openWithVelteraEditor(file);
				    } else {
	                    // The per-file lookup is used next; a plain default text editor means no
	                    // specific editor, so the velteRa editor is tried for files under source
	                    // or copy folders.
	                    editorDesc = IDE.getEditorDescriptor(file);
	                    if (editorDesc != null
	                    	&& !editorDesc.getId().equals(
	                    			"org.eclipse.ui.DefaultTextEditor")) {
	                        getActionGroup().runDefaultAction(
	                        		structuredSelection);
	                    } else if (canOpenWithVelteraEditor(file)) {
	                        openWithVelteraEditor(file);
	                    } else {
	                        getActionGroup().runDefaultAction(
	                        		structuredSelection);
	                    }
                	}
		        } catch (Exception e) {
		            PluginUtilities.log(e);
		        }
		    }
		} else {
            /* Force the execution of the default action. */
            getActionGroup().runDefaultAction(structuredSelection);
		}
    }

    private void openWithVelteraEditor(IFile file) {
    	openWithEditor(file, VelteraEditor.ID);
    }

    /**
     * The open is posted with asyncExec, so it runs later on the UI thread after the current event
     * finishes; MATCH_INPUT | MATCH_ID reuses an editor already open on the same file with the
     * same editor id, and true activates it.
     */
    private void openWithEditor(final IFile file, final String editorId) {
	    Display.getDefault().asyncExec(() -> {
	    try {
	        getViewSite().getPage().openEditor(new FileEditorInput(file), editorId, true,
	        		IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
	    } catch (PartInitException e) {
	        PluginUtilities.log(e);
	    }
	    });
    }
    
    /**
     * Returns null for non-adaptable elements and whenever the element offers no adapter of that
     * type.
     */
    protected VelteraWorkbenchAdapter getVelteraWorkbenchAdapter(Object element) {
        VelteraWorkbenchAdapter adapter = null;
        
        if (element instanceof IAdaptable) {
            adapter =
            	((IAdaptable)element).getAdapter(VelteraWorkbenchAdapter.class);
        }
        return adapter;
    }
    
	@Override
	protected WorkbenchContentProvider createContentProvider() {
		return new MyContentProvider();
    }
	
	@Override
	protected ILabelProvider createLabelProvider(TreeViewer treeViewer) {
        return new MyLabelProvider();
	}
		//---------------------------------------------------------------------
    private class MyContentProvider extends WorkbenchContentProvider {
        /**
         * Looks only at problem markers on the resource itself (DEPTH_ZERO, subtypes included), so
         * a folder counts only for its own markers; a marker without a severity reads as -1 and
         * never counts, and a failed lookup yields false.
         */
        private boolean hasErrorMarkers(IResource resource) {
            boolean hasErrors = false;
           try {
               IMarker[] markers = resource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
               for (int i = 0 ; i < markers.length ; i++) {
                   int severity = markers[i].getAttribute(IMarker.SEVERITY, -1);
                   if (severity == IMarker.SEVERITY_ERROR) {
                       hasErrors = true;
                       break;
                   }
               }
           } catch (CoreException ce) {
           }
           return hasErrors;
        }

        /**
         * Lists a container's members minus the hidden ones; a failing members() call yields an
         * empty array.
         */
        private Object[] getChildren(IContainer container) {
            ArrayList<Object> members = new ArrayList<Object>();
            Object[] children;
			try {
				children = container.members();
			} catch (CoreException e) {
				return new Object[0];
			}
			// Only folders carry a filter: the persistent property is parsed and each * becomes .*
			// while other regex characters pass unchanged; with matchCase off the pattern and
			// names are both lowercased, so ABC* becomes abc.* and matches Abcd.src.
			String regexpSearch = null;
			ViewElementsFilter filter = null;
			if (container instanceof IFolder) {
	            String pers = PluginUtilities.getResourcePersistentProperty(
	            		container, "veltera.filter.folder");
	            if (pers != null) {
	                filter = new ViewElementsFilter(pers);
	                regexpSearch = filter.filterString.replace("*", ".*");
	                if (!filter.matchCase) {
	                    regexpSearch = regexpSearch.toLowerCase();
	                }
	            }
			}
            for (int i = 0; i < children.length; i++) {
            		IResource child = (IResource)children[i];
            		boolean display = true;
            		String name = child.getName();
                    if (name.startsWith(".")) {
                    	/* Don't show files/folders that start with '.'! */
                    	display = false;
                    } else if (child instanceof IFolder
                    		&& container instanceof IProject) {
                        // screen and FD folders are hidden at project level
                        if (PluginUtilities.isScreenFolder((IFolder)child)
                        		|| PluginUtilities.isFDFolder((IFolder)child)) {
                            display = false;
                        }
                    } else if (filter != null) {
                        if (!filter.matchCase) {
                            name = name.toLowerCase();
                        }
                        // A child passes when, if showWithErrors is set, it has its own error
                        // marker, and its whole name matches the pattern (String.matches needs a
                        // full match) or the pattern is empty; with abc.* and showWithErrors,
                        // abc.src stays only with an error marker.
                        display = !(filter.showWithErrors && !hasErrorMarkers(child))
                                && (regexpSearch.length() == 0 || name.matches(regexpSearch));
                    }
                    if (display) {
                    	members.add(child);
                    }
            }
            
            return members.toArray();
        }        
        public Object[] getChildren(Object parentElement) {
            // The workspace root lists every project unfiltered, so closed or dot-named projects
            // still appear.
            if (parentElement instanceof IWorkspaceRoot) {
    		    return ((IWorkspaceRoot)parentElement).getProjects();
    	    }
            if (parentElement instanceof IsFragment) {
                return ((IsFragment)parentElement).getChildren();
            }
            if (parentElement instanceof IFolder) {
                // The cast selects the private overload that applies the hiding rules and the
                // folder filter.
                return getChildren((IContainer)parentElement);
            }
            if (parentElement instanceof IProject) {
                IProject project = (IProject)parentElement;
				boolean velteraProject;
				// A failed nature lookup, as on a closed project, makes the project be treated as
				// a plain one.
				try {
					velteraProject = 
						project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null;
				} catch (CoreException e1) {
					velteraProject = false;
				}
				if (velteraProject) {
                    // The static type IProject makes this call resolve to the IContainer overload
                    // rather than recursing here; at project level no folder filter applies.
                    Object[] prjElements = getChildren(project);
                    // velteRa projects get two extra nodes after their resources, the velteRa
                    // library then the Java library.
                    Object[] elements = new Object[prjElements.length + 2];
                    elements[elements.length - 2] =
                            new VelteraLibrary(parentElement, project);
                    elements[elements.length - 1] =
                            new JavaLibrary(parentElement, project);
                    // With three visible resources the array has five slots: resources at 0 to 2,
                    // velteRa library at 3 and Java library at 4; the copy fills the front after
                    // the tail slots are set.
                    System.arraycopy(prjElements, 0, elements, 0, prjElements.length);
                    return elements;
                } else {
                    return getChildren(project);
                }
            }
            if (parentElement instanceof IFile) {
            	IFile file = (IFile)parentElement;
            	try {
                    // Only source files expand, into a single program root; non-source files,
                    // parse failures and lookup errors give no children.
                    if (PluginUtilities.isSourceFile(file)) {
                        IsFragment program = createVelteraTree(file);
                        if (program != null) {
                            return new Object[] {program};
                        }
                    }
                } catch (CoreException e) {
                }
                return new Object[0];
            }
            // Everything else falls back to the workbench content provider.
            return super.getChildren(parentElement);
        }
        
        public Object getParent(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).getParent();
            }
            if (element instanceof VelteraLibrary) {
                // Library nodes report the element they were created under, which getChildren sets
                // to the project.
                return ((VelteraLibrary)element).parent;
            }
            if (element instanceof JavaLibrary) {
                return ((JavaLibrary)element).parent;
            }
            return super.getParent(element);
        }
        
        public boolean hasChildren(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).hasChildren();
            }
            if (element instanceof IFile) {
                // Every source file reports children before any parse, so expanding one whose
                // parse fails shows an empty node.
                if (PluginUtilities.isSourceFile((IFile)element)) {
                    return true;
                }
            }
            return super.hasChildren(element);
        }
        
        public Object[] getElements(Object element) {
            // Top-level elements follow the same rules as children, so a workspace-root input
            // lists all projects.
            return getChildren(element);
        }
    }

    private class MyLabelProvider extends LabelProvider {
        /**
         * Supplies text and images for everything without a plugin-specific one.
         */
        private WorkbenchLabelProvider nested = new WorkbenchLabelProvider();
        @Override
		public String getText(Object element) {
            if (element instanceof IsFragment) {
                return ((IsFragment)element).getText();
            }
            if (element instanceof VelteraLibrary) {
                return ((VelteraLibrary)element).getText();
            }
            if (element instanceof JavaLibrary) {
                return ((JavaLibrary)element).getText();
            }
            return nested.getText(element);
        }
        @Override
		public Image getImage(Object element) {
            if (element instanceof IFile) {
                IFile file = (IFile)element;
                String extension = file.getFileExtension();
                // Checks run in order and the first match wins, so copy files get the copy icon
                // before the list, xml and source checks.
                if (PluginUtilities.isCopyFile(file, extension)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/copy.gif"); //$NON-NLS-1$
                }
				if (extension != null && extension.equalsIgnoreCase("list")) { //$NON-NLS-1$
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/list.gif"); //$NON-NLS-1$
				}
				if (extension != null && extension.equalsIgnoreCase("xml")) { //$NON-NLS-1$
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/xml.gif"); //$NON-NLS-1$
				}
                if (PluginUtilities.isSourceFile(file)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/source.gif"); //$NON-NLS-1$
                }
	            return nested.getImage(element);
			}
			if (element instanceof IFolder) {
                // Folder roles are tested in the order source, copy, output, list, error, and a
                // folder matching several gets the first.
                if (PluginUtilities.isSourceFolder((IFolder)element)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/sourcefolder.gif"); //$NON-NLS-1$
                }
                if (PluginUtilities.isCopyFolder((IFolder)element)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/copyfolder.gif"); //$NON-NLS-1$
                }
    			if (PluginUtilities.isOutputFolder((IFolder)element)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/outputfolder.gif"); //$NON-NLS-1$
    			}
    			if (PluginUtilities.isListFolder((IFolder)element)) {
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/listfolder.gif"); //$NON-NLS-1$
    			}
    			if (PluginUtilities.isErrFolder((IFolder)element)) {
    			    // This icon reflects problem markers anywhere in the project (DEPTH_INFINITE),
    			    // not only in this folder; one warning plus one error gives errfolder,
    			    // warnings alone give warnfolder, and info-only markers or a failed lookup
    			    // give folder.
    			    IProject project = ((IFolder)element).getProject();
    			    String image = "/folder.gif";
					if (project != null) {
	                    IMarker[] markers = null;
						try {
							markers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
	                    } catch (CoreException ce) {
	                    }
	                    if (markers != null && markers.length > 0) {
	                        // Iterate over the markers
	                        boolean hasWarnings = false;
	                        for (IMarker m : markers) { 
	                            // Markers without a severity count as info and are ignored.
	                            switch (m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO)) { 
                                case IMarker.SEVERITY_ERROR: {
                                    image = "/errfolder.png";
                                    break;
                                }
                                case IMarker.SEVERITY_WARNING: {
                                    hasWarnings = true;
                                    break;
                                }
                                }
                            }
	                        // Reference comparison holds here because image still refers to the
	                        // same string literal unless an error marker replaced it.
	                        if (image == "/folder.gif" && hasWarnings) {
	                            image = "/warnfolder.png";
	                        }
	                    }
    			    }
    				return VelteraEditorPlugin.getDefault().getImageProvider().getImage(image);
    			}
	            return nested.getImage(element);
			}
			if (element instanceof IProject) {
				try {
					IProject project = (IProject)element;
					// isOpen is tested first because getNature throws on closed projects; closed
					// or non-velteRa projects get the workbench image, and a lookup failure is
					// logged and yields no image.
					if (project.isOpen() 
							&& project.getNature("com.veltera.plugins.editor.VelteraEditor.VelteraNature") != null) {
    					return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/prj.gif"); //$NON-NLS-1$
					}
		            return nested.getImage(element);
				} catch (CoreException ce) {
	                PluginUtilities.log(ce);
	                return null;
				}
			}
			if (element instanceof IsFragment) {
				return ((IsFragment)element).getImage();
			}
			if (element instanceof VelteraLibrary) {
				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/islibrary.png");
			}
			if (element instanceof JavaLibrary) {
				return VelteraEditorPlugin.getDefault().getImageProvider().getImage("/jlibrary.gif");
			}
            return nested.getImage(element);
        }
    }
    

    /**
     * Category ranks for sorting: Java library 5, velteRa library 4, resources 2, fragments and
     * anything else 0.
     */
    private static class MyComparator extends ResourceComparator {
        MyComparator(int criteria) {
            super(criteria);
        }
        @Override
		protected int classComparison(Object element) {
            if (element instanceof JavaLibrary) {
                return 5;
            }
            if (element instanceof VelteraLibrary) {
                return 4;
            }
            if (element instanceof IResource) {
                return 2;
            }
            return 0;
        }
    }
}
