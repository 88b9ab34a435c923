package de.bellero.adept2.ui.loadedinstancesview.view;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.ui.events.SelectedInstanceChangedEvent;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.loadedinstancesview.Activator;
import de.bellero.adept2.ui.loadedinstancesview.managers.LocalInstanceManager;
import de.bellero.adept2.ui.loadedinstancesview.models.InstanceData;
import de.bellero.adept2.ui.loadedinstancesview.models.TemplateData;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangeListener;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangedEvent;
import de.bellero.adept2.ui.loadedinstancesview.models.TreeObject;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * This view shows all templates loaded by the ExecutionManager and all their instances deployed in the ExecutionManager.
 * 
 */
@SuppressWarnings("deprecation")
public class LoadedInstancesView extends ViewPart implements ISelectionChangedListener, SelectedGUIElementChangedListener
{
    /**
     * The ID of the view.
     */
    public static final String ID = "de.bellero.adept2.ui.loadedinstancesview.view.LoadedInstancesView";
    
    /**
     * The logger
     */
    protected final Logger logger;
    
    TreeViewer viewer = null;
    /**
     * Set by a right mouse button press and cleared only after a selected instance node is
     * handled. It keeps the instance view from opening for that one selection.
     */
    boolean rightClick = false;
    
    /**
     * provides access to the locally loaded templates and instances
     */
    private LocalInstanceManager localInstanceManager = null;
    
    /**
     * flag checks who published the selection changed event
     */
    private boolean setFromOutside = false;
    
    /**
     * The ViewContentProvider provides the children of the data nodes.
     * 
     * <code>IContentProvider</code> is a highlevel interface in SWT/JFace to model the content of a viewer using the Model/View/Controller pattern.
     * 
     * @see org.eclipse.jface.viewers.ITreeContentProvider
     */
    static class ViewContentProvider implements ITreeContentProvider, TreeModelChangeListener
    {
        /**
         * The viewer to be used for refreshing the tree model.
         */
        private Viewer viewer = null;
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {
            // The content provider listens on every node of the current input. Moving it from the
            // old input to the new one keeps refreshes tied to the shown tree, and nodes added
            // later get it through addChild.
            viewer = v;
            if(oldInput != null)
                ((TreeObject<?, ?, ?>)oldInput).removeListenerIncludingSubtree(this);
            if(newInput != null)
                ((TreeObject<?, ?, ?>)newInput).addListenerIncludingSubtree(this);
        }
        
        /*
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose()
        {
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object parent)
        {
            // The root node itself is not shown; its children form the top level.
            return getChildren(parent);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
         */
        public Object getParent(Object child)
        {
            if(child instanceof TreeObject)
                return ((TreeObject<?, ?, ?>)child).getParent();
            return null;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
         */
        public Object[] getChildren(Object parent)
        {
            // Leaves answer an empty array, never null.
            return hasChildren(parent) ? ((TreeObject<?, ?, ?>)parent).getChildren() : new Object[0];
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
         */
        public boolean hasChildren(Object parent)
        {
            // Every element and input must be a TreeObject; anything else fails with
            // ClassCastException.
            return ((TreeObject<?, ?, ?>)parent).hasChildren();
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangeListener#modelChanged(de.bellero.adept2.ui.loadedinstancesview.models.TreeModelChangedEvent)
         */
        public void modelChanged(TreeModelChangedEvent treeModelChangedEvent)
        {
            ((TreeViewer)viewer).refresh(treeModelChangedEvent.getSource(), true);
        }
    }
    
    /**
     * The ViewLabelProvider handles the definition of the label and image of the data node.
     * 
     * <code>LabelProvider</code> provides a view of an element simply by producing image and label for an element.
     * 
     * @see org.eclipse.jface.viewers.LabelProvider
     */
    static class ViewLabelProvider extends LabelProvider
    {
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        @Override
        public String getText(Object obj)
        {
            // Resolves to the node data's toString.
            return obj.toString();
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
         */
        @Override
        public Image getImage(Object obj)
        {
            // The icon depends only on the data type. Nodes holding neither template nor instance
            // data get no image.
            @SuppressWarnings("unchecked")
            TreeObject<Object, Object, Object> treeObject = (TreeObject<Object, Object, Object>)obj;
            Object data = treeObject.getData();
            
            if(data instanceof TemplateData)
                return Activator.getDefault().getImage(Misc.class, "/images/misc/template.gif");
            else if(data instanceof InstanceData)
                return Activator.getDefault().getImage(Misc.class, "/images/misc/instance.gif");
            
            return null;
        }
    }
    
    /**
     * The default constructor.
     * 
     * @noreference instantiated by the extension registry
     */
    public LoadedInstancesView()
    {
        logger = LoggerTools.getLogger(this);
        localInstanceManager = LocalInstanceManager.getInstanceManager();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    public void createPartControl(Composite parent)
    {
        // Several nodes can be selected, but selection handling looks only at the first one.
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());
        
        // The model must exist before setInput, which hands it to inputChanged and attaches the
        // refresh listener to the whole tree.
        initModel();
        
        viewer.setInput(model);
        viewer.setAutoExpandLevel(1);
        
        // The viewer publishes its selection to the workbench, and this view reacts to it as well.
        getSite().setSelectionProvider(viewer);
        viewer.addSelectionChangedListener(this);
        
        // listen to right mouse clicks, so a right click does not open the instance view
        viewer.getTree().addMouseListener(new MouseAdapter()
        {
            public void mouseDown(MouseEvent e)
            {
                // Button 3 is the right mouse button. The flag has to be set before the selection
                // event of the same click reaches selectionChanged.
                if(e.button == 3)
                    rightClick = true;
            }
        });
        
        // Delivers selections made in other views; removed again in dispose.
        Activator.getDefault().getAdministrationService().addGUIListener(this);
        
        // get all actions declared by extension point "menuaction" and put them in the view menu and toolbar
        IConfigurationElement[] menuActionConfigurationElements = Platform.getExtensionRegistry().getConfigurationElementsFor(
                "de.bellero.adept2.ui.loadedinstancesview.menuaction");
        
        // An action that cannot be created is logged and skipped. Each created action may go into
        // both the view menu and the toolbar, and a missing attribute parses as false.
        for(IConfigurationElement element : menuActionConfigurationElements)
        {
            IAction action = null;
            
            try
            {
                action = (IAction)element.createExecutableExtension("class");
            }
            catch(CoreException e)
            {
                logger.log(Level.INFO, "Unable to instantiate menu extension " + element.getName(), e);
                
                // no chance of adding this action
                continue;
            }
            
            // if showInViewMenu attribute is set add menuaction to view menu
            if(Boolean.parseBoolean(element.getAttribute("showInViewMenu")))
                getViewSite().getActionBars().getMenuManager().add(action);
            
            // if showInToolBar attribute is set add menuaction to toolbar
            if(Boolean.parseBoolean(element.getAttribute("showInToolBar")))
                getViewSite().getActionBars().getToolBarManager().add(action);
        }
        
        // The menu is registered under this id with the viewer as selection provider, so
        // extensions can contribute entries. They land in the "additions" group added below.
        MenuManager instanceMenuManager = new MenuManager("LIVContextMenu", "LIVContextMenu");
        getSite().registerContextMenu("LIVContextMenu", instanceMenuManager, viewer);
        Control control = viewer.getControl();
        Menu menu = instanceMenuManager.createContextMenu(control);
        control.setMenu(menu);
        
        // group for contributions to the context menu
        instanceMenuManager.add(new Separator("additions"));
    }
    
    /**
     * Root of the shown tree: its data is the execution manager, and its children hold template
     * data.
     */
    TreeObject<ExecutionManager, String, TemplateData> model = null;
    
    /**
     * gets the tree of the loaded templates and instances
     */
    private void initModel()
    {
        model = localInstanceManager.getLoadedInstancesTree();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPart#setFocus()
     */
    public void setFocus()
    {
        viewer.getControl().setFocus();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    @SuppressWarnings("unchecked")
    public void selectionChanged(SelectionChangedEvent event)
    {
        // Selections set from outside are not forwarded, so an event received from the
        // administration service is not sent back to it and no view is opened for it. Empty or
        // unstructured selections are ignored.
        if(!setFromOutside && !event.getSelection().isEmpty() && event.getSelection() instanceof IStructuredSelection)
        {
            IStructuredSelection iStructuredSelection = (IStructuredSelection)event.getSelection();
            
            // Only the first element counts when several nodes are selected.
            Object selectedObject = iStructuredSelection.getFirstElement();
            
            // we can only handle selections of instance nodes
            if(((TreeObject<?, ?, ?>)selectedObject).getData() instanceof InstanceData)
            {
                TreeObject<InstanceData, TemplateData, TemplateData> selectedInstanceNode = (TreeObject<InstanceData, TemplateData, TemplateData>)selectedObject;
                InstanceData instanceData = selectedInstanceNode.getData();
                
                // notify
                Activator.getDefault().getAdministrationService()
                        .guiSelectionChanged(new SelectedInstanceChangedEvent(instanceData.getId(), this));
                
                // A right click only publishes the selection, so the context menu can open without
                // opening the instance view.
                if(!rightClick)
                {
                    // Only open new View if there exists no View already!
                    IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    
                    // The instance view uses the instance UUID as secondary id, and a view already
                    // open for it is left as is.
                    IViewReference viewReference = workbenchPage.findViewReference("de.bellero.adept2.ui.instanceview.InstanceView", instanceData.getId().toString());
                    if(viewReference == null)
                    {
                        Instance instance = localInstanceManager.getInstanceForLoadedInstanceID(instanceData.getId());
                        localInstanceManager.showViewForInstance(instance);
                    }
                }
                
                rightClick = false;
            }
            
        }
        
        // Cleared after every selection event, so the flag only covers the event raised by the
        // next setSelection.
        setFromOutside = false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.part.ViewPart#dispose()
     */
    @Override
    public void dispose()
    {
        // Unregisters the listener added in createPartControl so the service no longer calls a
        // disposed view.
        Activator.getDefault().getAdministrationService().removeGUIListener(this);
        
        super.dispose();
    }
    
    /**
     * Sets the selection to the TreeObject-node representing the instance with the parameter instanceID. 
     * If the node does not exist, it will be loaded from the InstanceManager.
     * 
     * @param instanceID UUID of the InstanceReference
     */
    protected void setSelection(UUID instanceID)
    {
        // try to get TreeObject from localInstanceManager
        TreeObject<InstanceData, TemplateData, TemplateData> newInstanceNode = localInstanceManager.getTreeObjectForInstance(instanceID);
        
        // in this case, the InstanceReference is not loaded locally
        // -> get it from the InstanceManager!
        if(newInstanceNode == null)
        {
            // A node missing locally is fetched from the process manager with this session and
            // added to the local manager. The lookup is then repeated.
            AdministrationService admService = Activator.getDefault().getAdministrationService();
            
            // get instance from procman
            InstanceManager instMgr = admService.getProcessManager().getInstanceManager();
            SessionToken sessionToken = admService.getSessionToken();
            InstanceReference instanceReference = instMgr.getInstanceReference(sessionToken, instanceID);
            
            // add to local manager
            localInstanceManager.addInstanceRef(instanceReference);
            
            // get the treeobject again
            newInstanceNode = localInstanceManager.getTreeObjectForInstance(instanceID);
        }
        
        // set the selection to the specified instance
        final ISelection checkedItemsSelection = new StructuredSelection(newInstanceNode);
        // true reveals the node, expanding and scrolling to it. This raises selectionChanged with
        // setFromOutside still set.
        viewer.setSelection(checkedItemsSelection, true);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.core.client.SelectedGUIElementChangedListener#guiSelectionChanged(de.bellero.adept2.core.client.SelectedGUIElementChangedEvent)
     */
    public void guiSelectionChanged(SelectedGUIElementChangedEvent event)
    {
        if(event instanceof SelectedInstanceChangedEvent)
        {
            SelectedInstanceChangedEvent siceE = (SelectedInstanceChangedEvent)event;
            
            // so we don't get ourselves again..
            if(siceE.getSource() != this)
            {
                // Set before the selection changes, so the resulting selectionChanged call neither
                // publishes it back nor opens a view.
                setFromOutside = true;
                final UUID instanceID = siceE.getInstanceID();
                // syncExec runs the update on the widget's UI thread and blocks the caller until
                // it finishes, since the tree may only be changed on that thread.
                viewer.getTree().getDisplay().syncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSelection(instanceID);
                    }
                });
            }
        }
        
        if(event instanceof SelectedEBPChangedEvent)
        {
            SelectedEBPChangedEvent seceE = (SelectedEBPChangedEvent)event;
            
            // Own events are skipped to avoid a loop, and events without an element carry no
            // instance to select.
            if(seceE.getSource() == this || seceE.getElement() == null)
                return; // so we don't get ourselves again..
            
            setFromOutside = true;
            
            final UUID instanceID = seceE.getElement().getInstanceID();
            viewer.getTree().getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    setSelection(instanceID);
                }
            });
        }
    }
}
