/*
 * Shows the remote servers held by RemoteServerManager as a flat list in a tree viewer, with
 * commands to add, remove, show, modify and reconnect servers in the toolbar and in a context
 * menu. The content provider hands out a cached servers array whenever it is asked about the
 * private RemoteServerList root marker. Each selection change runs updateActions, which recomputes
 * three boolean fields and then calls update() on the toolbar items; their overridden isEnabled
 * methods read those fields. refresh() re-reads the manager and resets the input, and saveState
 * hands persistence to the manager.
 */
package com.veltera.plugins.editor.views;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.server.RemoteServer;
import com.veltera.plugins.editor.server.RemoteServerManager;

import java.util.Collections;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.IServiceLocator;

public class RemoteServersView extends ViewPart {
    public static final String ID = "com.veltera.editor.views.RemoteServers";
    /**
     * Snapshot taken when the view is constructed; the content provider returns this same array,
     * so servers added or removed in the manager stay hidden until refresh() reassigns it.
     */
    private RemoteServer[] servers = RemoteServerManager.getInstance().getServers();
    private TreeViewer viewer;
    /**
     * These three flags are written only by updateActions and read only by the isEnabled overrides
     * of the toolbar items.
     */
    private boolean hasSelection;
    private boolean canReconnect;
    private boolean isConnected;
    private CommandContributionItem removeItem;
    private CommandContributionItem showItem;
    private CommandContributionItem modifyItem;
    private CommandContributionItem reconnectItem;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout());

        // The marker carries no data; getChildren tells the root apart from server elements by
        // checking its type with instanceof.
        RemoteServerList input = new RemoteServerList();
        viewer = new TreeViewer(parent, SWT.BORDER);
        viewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public boolean hasChildren(Object element) {
                // Server elements make getChildren return null, so they are always leaves. The
                // root has children only when the servers array is non-empty.
                Object[] children = getChildren(element);
                return children != null && children.length > 0;
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof RemoteServer) {
                    // A server's parent is whatever input is currently set, which matches the
                    // two-level shape built by getChildren.
                    return viewer.getInput();
                }
                return null;
            }

            @Override
            public Object[] getElements(Object inputElement) {
                // The top-level items are the servers themselves, so the marker root never appears
                // as a row.
                return getChildren(inputElement);
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof RemoteServerList) {
                    return servers;
                }
                return null;
            }
        });
        viewer.setLabelProvider(new ILabelProvider() {

            @Override
            public void removeListener(ILabelProviderListener listener) {
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return true;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void addListener(ILabelProviderListener listener) {
            }

            @Override
            public String getText(Object element) {
                // Row text is the element's own toString.
                return element.toString();
            }

            @Override
            public Image getImage(Object element) {
                if (element instanceof RemoteServer) {
                    RemoteServer server = (RemoteServer) element;
                    // The icon follows the live connection state. For example, a connected server
                    // gets "/isserver.png" and a disconnected one gets "/isserverdown.png"; any
                    // element that is not a server gets no image.
                    return VelteraEditorPlugin.getDefault().getImageProvider().getImage(
                            server.isConnected() ? "/isserver.png" : "/isserverdown.png");
                }
                return null;
            }
        });
        viewer.setInput(input);

        IServiceLocator serviceLocator = getViewSite().getActionBars().getServiceLocator();
        // Each parameter binds a command id to an icon as a push item. The same parameter objects
        // feed both the toolbar and the context menu, and each use wraps them in a new
        // CommandContributionItem.
        CommandContributionItemParameter newParam = new CommandContributionItemParameter(serviceLocator,
                null,
                "com.veltera.plugins.editor.commands.newRemoteServer",
                Collections.emptyMap(),
                VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/add_item.gif"),
                null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null, false);
        CommandContributionItemParameter removeParam = new CommandContributionItemParameter(serviceLocator,
                null,
                "com.veltera.plugins.editor.commands.removeRemoteServer",
                Collections.emptyMap(),
                VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/remove.gif"),
                null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null, false);
        CommandContributionItemParameter showParam = new CommandContributionItemParameter(serviceLocator,
                null,
                "com.veltera.plugins.editor.commands.showRemoteServerProperties",
                Collections.emptyMap(),
                VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/show_props.gif"),
                null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null, false);
        final CommandContributionItemParameter modifyParam = new CommandContributionItemParameter(serviceLocator,
                null,
                "com.veltera.plugins.editor.commands.modifyRemoteServerProperties",
                Collections.emptyMap(),
                VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/edit.gif"),
                null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null, false);
        CommandContributionItemParameter reconnectParam = new CommandContributionItemParameter(serviceLocator,
                null,
                "com.veltera.plugins.editor.commands.reconnectRemoteServer",
                Collections.emptyMap(),
                VelteraEditorPlugin.getDefault().getImageProvider().getDescriptor("/connect.gif"),
                null, null, null, null, null, CommandContributionItem.STYLE_PUSH, null, false);

        IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
        // The new-server item does not override isEnabled, so its enablement comes from
        // CommandContributionItem itself rather than from this view's flags.
        toolbar.add(new CommandContributionItem(newParam));
        // The item is kept in a field so that updateActions can call update() on it. Its anonymous
        // subclass ties enablement to whether anything is selected.
        toolbar.add(removeItem = new CommandContributionItem(removeParam) {

            @Override
            public boolean isEnabled() {
                return hasSelection;
            }
        });
        // Show and modify share one condition: the first selected server must be ok and connected.
        toolbar.add(showItem = new CommandContributionItem(showParam) {

            @Override
            public boolean isEnabled() {
                return isConnected;
            }
        });
        toolbar.add(modifyItem = new CommandContributionItem(modifyParam) {

            @Override
            public boolean isEnabled() {
                return isConnected;
            }
        });
        toolbar.add(reconnectItem = new CommandContributionItem(reconnectParam) {

            @Override
            public boolean isEnabled() {
                return canReconnect;
            }
        });
        // Toolbar enablement is recomputed on every selection change.
        viewer.addSelectionChangedListener(
                event -> updateActions(event.getSelection()));

        final MenuManager menuMgr = new MenuManager("#PopUp"); //$NON-NLS-1$
        // Because the manager keeps its items between showings, the listener disposes and removes
        // them itself before rebuilding, so each showing starts empty.
        menuMgr.setRemoveAllWhenShown(false);
        menuMgr.addMenuListener(new IMenuListener() {

            @Override
            public void menuAboutToShow(IMenuManager manager) {
                for (IContributionItem item : manager.getItems()) {
                    item.dispose();
                }
                manager.removeAll();
                IStructuredSelection selection = viewer.getStructuredSelection();
                // With zero selected rows or several selected rows, the menu stays empty.
                if (selection.size() != 1) {
                    return;
                }
                // The cast holds because the content provider only ever yields RemoteServer
                // elements.
                RemoteServer remoteServer = (RemoteServer) selection.getFirstElement();
                manager.add(new CommandContributionItem(newParam));
                manager.add(new CommandContributionItem(removeParam));
                manager.add(new Separator());
                manager.add(new CommandContributionItem(showParam));
                manager.add(new CommandContributionItem(modifyParam));
                // The reconnect entry follows the same rule as canReconnect in updateActions.
                if (remoteServer.isOk() && !remoteServer.isConnected()) {
                    manager.add(new Separator());
                    manager.add(new CommandContributionItem(reconnectParam));
                }
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }

    public void refresh() {
        // Replaces the cached array that the content provider returns.
        servers = RemoteServerManager.getInstance().getServers();
        ISelection currSelection = viewer.getSelection();
        // A fresh RemoteServerList marker is set as input so the viewer rebuilds its tree from the
        // updated servers array. The toolbar state is then recomputed from the selection that
        // remains after the rebuild.
        viewer.setInput(new RemoteServerList());
        updateActions(viewer.getSelection());
    }

    private void updateActions(ISelection selection) {
        // Only the first selected element decides the other two flags, even when several rows are
        // selected.
        hasSelection = !selection.isEmpty();
        if (hasSelection) {
            RemoteServer remoteServer = (RemoteServer) ((IStructuredSelection) selection).getFirstElement();
            // For example, a server with isOk true and isConnected false gives canReconnect true
            // and isConnected false. That enables reconnect and disables show and modify. When
            // isOk is false, both flags are false.
            canReconnect = remoteServer.isOk() && !remoteServer.isConnected();
            isConnected = remoteServer.isOk() && remoteServer.isConnected();
        } else {
            canReconnect = false;
            isConnected = false;
        }
        // update() makes each item query isEnabled again; without these calls the toolbar would
        // keep showing the previous enablement.
        removeItem.update();
        showItem.update();
        modifyItem.update();
        reconnectItem.update();
    }

    @Override
    public void setFocus() {
        // Focus goes straight to the underlying tree control.
        viewer.getTree().setFocus();
    }

    @Override
    public void saveState(IMemento memento) {
        // The memento is ignored, and the server list is saved through the manager instead.
        RemoteServerManager.getInstance().save();
    }

    public IStructuredSelection getSelection() {
        // Gives callers outside the view the viewer's current selection as a structured selection.
        return viewer.getStructuredSelection();
    }

    /**
     * Holds no state; refresh() sets a new instance as the input.
     */
    private static class RemoteServerList {
    }
}
