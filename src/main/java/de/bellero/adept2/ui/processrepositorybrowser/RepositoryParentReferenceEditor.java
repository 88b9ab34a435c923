/*
 * Shows, as a tree, which templates transitively reference the template named by a
 * RepositoryParentReferenceInput, and lets the user choose which process manager the tree queries.
 * init checks the input type and stores site and input, and createPartControl then reads that
 * input to build a header label, a tree backed by a ParentReferenceContentProvider over the
 * administration service's process repository, and a read-only combo of process managers. The
 * combo lists targets parsed from the "deploymentTargets" preference plus the local manager;
 * picking one passes its cluster and URI to the tree and refreshes it. Double-clicking a template
 * in the tree opens it for editing, and the editor itself never saves or reports itself dirty.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * Registers itself as a part listener, but every IPartListener callback below is empty, so part
 * events cause no action here.
 */
public class RepositoryParentReferenceEditor extends EditorPart implements IPartListener
{
    /**
     * Editor ID formed by appending ".RepositoryParentReferenceEditor" to the plug-in ID; it is
     * computed when the class is initialised, so Activator.getDefault() must already return the
     * running plug-in by then.
     */
    public final static String ID = Activator.getDefault().getPluginID() + ".RepositoryParentReferenceEditor";

    private Composite area;

    /** The tree for the contents */
    protected ParentReferenceTreeWidget tree;

    /**
     * Created in createPartControl over the repository and installed on the tree's viewer.
     */
    ParentReferenceContentProvider contentProvider;

    /**
     * The tree widget's column viewer cast to TreeViewer; the combo listener refreshes it and the
     * double-click listener reads its selection.
     */
    TreeViewer treeViewer;

    /**
     * Obtained in createPartControl; also used to build the template input opened on double-click.
     */
    private ProcessRepository repository;

    /**
     * All URIs of the local process manager joined with ", "; a selected target counts as local
     * only when its URI string equals this exactly.
     */
    private String localPm;

    public RepositoryParentReferenceEditor()
    {
       // Needs an active workbench window at construction time; getActiveWorkbenchWindow()
       // returning null would make this throw.
       PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().addPartListener(this);
    }

// ---------------------------------------------------------------------------------
// Methods
// ---------------------------------------------------------------------------------
    
    @Override
    public void partActivated(IWorkbenchPart part)
    {        
    }

    /**
     * Intentionally empty, like the other part callbacks.
     */
    @Override
    public void partBroughtToTop(IWorkbenchPart part)
    {
        
    }

    @Override
    public void partClosed(IWorkbenchPart part)
    {
       
    }

    @Override
    public void partDeactivated(IWorkbenchPart part)
    {
        
    }

    @Override
    public void partOpened(IWorkbenchPart part)
    {
       
    }

    /**
     * Nothing to write back: the editor only displays references, and isDirty always answers
     * false.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        
    }

    @Override
    public void doSaveAs()
    {
        
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // Rejecting other inputs here is what makes the unchecked cast in getEditorInput below
        // hold.
        if (!(input instanceof RepositoryParentReferenceInput))
        {
            // Thrown as an unchecked exception rather than a PartInitException, so it is not
            // declared by the throws clause.
            throw new RuntimeException(
                    "This editor may only be used with the " + "Repository Parent Reference Input");
        }

        // Site and input must be set before createPartControl runs, because it reads
        // getEditorInput() and getSite().
        super.setSite(site);
        super.setInput(input);
    }

    @Override
    public boolean isDirty()
    {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }
    
    @Override
    public void createPartControl(Composite parent)
    {
        // Controls
        area = new Composite(parent, SWT.NONE);
        // Single-column grid; controls are stacked top to bottom in creation order: header, tree,
        // separator, process manager row.
        GridLayoutFactory.fillDefaults().applyTo(area);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(area);
        
        // Uses the covariant getEditorInput, so no cast is needed here.
        RepositoryParentReferenceInput input = getEditorInput();
        UUID templateID = input.getTemplate().getID();
        
        // Prepare Tree
        AdministrationService service = Activator.getDefault().getAdministrationService();
        // Same repository is used for the tree contents and for templates opened by double-click.
        repository = service.getProcessRepository();
            
        // Create Controls
        Label headerLabel = new Label(area, SWT.NONE);
        GridDataFactory.fillDefaults().applyTo(headerLabel);
             
        // Tree Viewer
        tree = new ParentReferenceTreeWidget(area, SWT.NONE);
        // Only the tree grabs vertical space, so it takes whatever height the header and combo row
        // leave.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tree.getControl());
        
        contentProvider = new ParentReferenceContentProvider(repository);
        // Assumes ParentReferenceTreeWidget is backed by a TreeViewer; any other viewer type fails
        // this cast.
        treeViewer = (TreeViewer)tree.getColumnViewer();
        // Level 2 means the top-level items start expanded so their direct children are visible;
        // deeper levels stay collapsed.
        treeViewer.setAutoExpandLevel(2);
        // The content provider must be installed before setInput, since the viewer asks it for
        // elements when the input is set.
        tree.getColumnViewer().setContentProvider(contentProvider);
        
        // The whole editor input is the tree input; the content provider derives the referencing
        // templates from it.
        tree.setInput(input);
        
        // setup bindings
        getSite().setSelectionProvider(treeViewer);

        // set labels
        String msg = "The process '%s' transitively referenced from:";
        // The header shows the template's UUID, for example "The process '<uuid>' transitively
        // referenced from:".
        headerLabel.setText(String.format(msg, templateID));
        
        // Horizontal separator between the tree and the process manager row.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(new Label(area, SWT.HORIZONTAL
            | SWT.SEPARATOR));
        Composite processManager = new Composite(area, SWT.NONE);
        // Two columns: the "Process Manager" label and the combo that fills the rest of the row.
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(processManager);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(processManager);
        
        // -- call target process manager -----------------------------------------

        //Combo --------------------------------------------------------------------
        Label label = new Label(processManager, SWT.NONE);
        label.setText("Process Manager");
        // READ_ONLY limits the choice to the listed entries; free text cannot be typed.
        ComboViewer pmCombo = new ComboViewer(processManager, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(pmCombo.getControl());

        pmCombo.setContentProvider(new ArrayContentProvider());
        // An absent preference yields the preference store's default string, which
        // parsePrefDeploymentTargets then turns into the entry list.
        String pmsString = Activator.getDefault().getPreferenceStore()
            .getString("deploymentTargets");
        List<String> pmPrefs = Arrays.asList(DeployTools.parsePrefDeploymentTargets(pmsString));
        
        // LinkedHashMap keeps preference order for the combo, with the local entry appended last;
        // the extra capacity slot is for that entry.
        Map<String, Pair<String, String>> pmMap = new LinkedHashMap<String, Pair<String, String>>(pmPrefs.size()+1);
        if (!pmPrefs.isEmpty())
        {
            for (String pm : pmPrefs)
            {
                // Each entry splits into name, cluster and URI at indices 0, 1 and 2; a repeated
                // name overwrites the earlier pair but keeps its original position.
                String[] parsed = DeployTools.parseEntry(pm);
                // name --> cluster, URI 
                pmMap.put(parsed[0], new Pair<String, String>(parsed[1], parsed[2]));
            }
        }
        // keySet is a live view, so the local entry added a few lines below also appears in it and
        // in the combo.
        Collection<String> pmNames = pmMap.keySet();
        
        // get local PM
        ProcessManager pm = service.getProcessManager();
        // For example URIs a and b give the string "a, b", which becomes the local entry's URI.
        localPm = StringTools.join(", ", pm.getURIs());
        // The name is derived from "Local Process Manager" against the names already in the map;
        // the local entry is stored and preselected under it.
        String locPmName = FileTools.getUniqueFileName("Local Process Manager", pmNames);
        // The local entry pairs the administration service's cluster name with the joined local
        // URIs.
        pmMap.put(locPmName, new Pair<String, String>(service.getClusterName(), localPm));
        
        // Prepare Label provider to show both, the name and URI 
        pmCombo.setLabelProvider(new LabelProvider()
        {
            // Labels read "name (URI)", e.g. "Local Process Manager (a, b)"; a name without a map
            // entry shows alone and a non-String element gives null.
            @Override
            public String getText(Object element)
            {
                String ret = null;
                if (element instanceof String)
                {
                    ret = (String)element;
                    Pair<String, String> pmPair = pmMap.get(ret);
                    if (pmPair != null)
                    {
                        ret = String.format("%1$s (%2$s)", ret, pmPair.getSecond());
                    }
                }
                return ret;
            }
        });
        
        pmCombo.setInput(pmNames);
        // Showing as many rows as entries lets the whole list drop down without scrolling.
        pmCombo.getCombo().setVisibleItemCount(pmNames.size());
        // Preselects the local manager, so the tree's first target is whatever it uses before any
        // combo change.
        pmCombo.setSelection(new StructuredSelection(locPmName));
        
        // Captured once here, so a failed switch always reverts the combo to the local entry, not
        // to the previously chosen target.
        final IStructuredSelection oldSel = (IStructuredSelection)pmCombo.getSelection();
        pmCombo.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // read URI out of selected item
                String targetUri = null;
                // The combo is read-only with a String input, so the first element is one of the
                // map keys.
                String sel = (String)event.getStructuredSelection().getFirstElement();
                // The element is looked up by name; an unknown name is ignored and the tree keeps
                // its current target.
                Pair<String, String> target = pmMap.get(sel);
                if (target != null)
                {
                    targetUri = target.getSecond();
                    try
                    {
                        // Passes the cluster, the URI and whether that URI is the local manager's,
                        // then the refresh re-reads the contents for the new target.
                        tree.setTargetProcessManager(target.getFirst(), targetUri, localPm.equals(targetUri));
                        
                        // trigger refresh
                        treeViewer.refresh();
                    }
                    catch (ServiceNotKnownException | URISyntaxException | AbortTransactionException e)
                    {
                        // show error message to user
                        pmCombo.setSelection(oldSel);
                        
                        // create default message if none available
                        Throwable t = e;
                        // The message is taken from the cause when there is one, otherwise from
                        // the exception itself; t starts as the caught exception.
                        String message = null;
                        if (t.getCause() != null)
                        {
                            t = t.getCause();
                        }
                        if (t != null)
                        {
                            message = t.getMessage();
                        }
                        
                        // Falls back to a generated text when neither exception carries a message,
                        // filled in with the target URI and cluster.
                        if (message == null)
                        {
                            message = "An exception occurred when updating the parent reference view for remote process manager '%1$s' in cluster '%2$s'.";
                            message = String.format(message, targetUri, target.getFirst());
                        }
                        
                        // show error dialog
                        WhiteErrorDialogue.openError(getSite().getShell(),
                            "Updating parent reference view failed", message, t);
                    }
                }
            }
        });
        
        // Double-click opens the selected template for editing.
        treeViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            @Override
            public void doubleClick(DoubleClickEvent event)
            {
                // Get the active workbench page.
                Object sel = ((ITreeSelection)treeViewer.getSelection()).getFirstElement();
                // Resolved at click time, so it is whichever page is active then.
                IWorkbenchPage actPage =
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                // Only template nodes react; other tree elements are ignored.
                if (sel instanceof TemplateProxy)
                {
                    // findView returns null when the browser view is not open on the page, which
                    // the instanceof check below also covers.
                    IViewPart view = actPage.findView(ProcessRepositoryBrowserView.ID);
                    TemplateProxy proxy = (TemplateProxy)sel;
                    // Prefers the repository browser view's own opening logic, passing false as
                    // its flag.
                    if (view instanceof ProcessRepositoryBrowserView)
                    {
                        ((ProcessRepositoryBrowserView)view).openTemplateProxyEditor(proxy,
                            false);
                    }
                    else
                    {
                        try
                        {
                            // New input with deriveChildTemplate false and no change listener, so
                            // the existing template is opened and locked rather than a child
                            // derived from it.
                            RepositoryTemplateInput inputTemp =
                                    new RepositoryTemplateInput(repository, proxy.getID(),
                                            false, null);
                            actPage.openEditor(inputTemp, RepositoryTemplateEditor.ID);
                        }
                        catch (PartInitException ex)
                        {
                            String msg =
                                    "Error while trying to open the template in the editor!";
                            // Failures are reported through the status handling under this
                            // plug-in's ID instead of propagating out of the listener.
                            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg,
                                ex);
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public RepositoryParentReferenceInput getEditorInput()
    {
        // Safe because init refuses any other input type.
        return (RepositoryParentReferenceInput) super.getEditorInput();
    }

    /**
     * Left empty, so focus is not moved to the tree when the editor is activated.
     */
    @Override
    public void setFocus()
    {

    }
}
