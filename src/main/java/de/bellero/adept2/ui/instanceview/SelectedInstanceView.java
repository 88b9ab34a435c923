package de.bellero.adept2.ui.instanceview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * View for displaying a selected instance.
 *
 *
 */
public class SelectedInstanceView extends InstanceView {

    //@formatter:off
    /**
     * ID used by the RCP platform to keep track of this view.
     */
    public static final String ID = Activator.getDefault().getPluginID()+".SelectedInstanceView";
    //@formatter:on

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Kept so dispose removes exactly the listener registered in init. It stays null if init never
     * got that far.
     */
    private ISelectionListener selectionListener;

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite)
     */
    @Override
    public void init(IViewSite site) throws PartInitException {
        // The superclass stores the site first, and getSite below depends on it.
        super.init(site);

        // get the selection service
        ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();

        // get access to the administration service and the execution manager
        final AdministrationService ads = Activator.getDefault().getAdministrationService();
        // The listener below captures both service references, so they stay fixed for the lifetime
        // of the view.
        final ExecutionManager em = ads.getExecutionManager();

        // store the uris of the selected execution manager
        setExecutionManagerURIs(em.getURIs());

        // register selection listener
        this.selectionListener = new ISelectionListener() {

            // Only the first element of a structured selection is used. Anything that is not an
            // InstanceReference leaves the shown instance unchanged.
            @Override
            public void selectionChanged(IWorkbenchPart part, ISelection selection) {
                // first check if we can handle the selection
                if (!(selection instanceof IStructuredSelection))
                    return;

                IStructuredSelection ssel = (IStructuredSelection) selection;
                Object obj = ssel.getFirstElement();
                if (!(obj instanceof InstanceReference))
                    return;

                InstanceReference instRef = (InstanceReference) obj;

                // get instance id from the reference
                // reload its instance with all data (not just instance reference)
                // reload instance into view
                SessionToken session = ads.getSessionToken();
                // The process manager is looked up per instance ID, and the full instance is
                // fetched again on every post-selection event.
                final Instance instance = ads.getProcessManager(instRef.getID()).getInstanceManager()
                    .getInstance(session, instRef.getID());
                setInstance(instance);
            }
        };

        // register ourselves as selection listener for post-selection events
        selectionService.addPostSelectionListener(this.selectionListener);

    }

    /**
     *
     *
     * @see org.eclipse.ui.part.ViewPart#dispose()
     */
    @Override
    public void dispose() {
        // unregister from the selection service
        if (this.selectionListener != null) {
            // Removal happens before super.dispose, so the window's selection service no longer
            // calls into a disposed view.
            ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
            selectionService.removePostSelectionListener(this.selectionListener);
        }

        super.dispose();
    }

}
