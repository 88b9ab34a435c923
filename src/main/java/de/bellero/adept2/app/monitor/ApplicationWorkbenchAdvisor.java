package de.bellero.adept2.app.monitor;

import de.bellero.adept2.app.monitor.perspectives.Perspective;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;

import java.util.logging.Level;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The advisor is provided with the opportunity to configure the workbench before
 * it is actually fully initialized.
 */
public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor {

    // the symbolic names for our images:
    // category of problems
    public static final String IMG_PROBLEM_CATEGORY = "IMG_ETOOL_PROBLEM_CATEGORY";
    // error images
    public static final String IMG_ERROR_IMAGE = "IMG_OBJS_ERROR_PATH";
    public static final String IMG_WARNING_IMAGE = "IMG_OBJS_WARNING_PATH";
    public static final String IMG_INFO_IMAGE = "IMG_OBJS_INFO_PATH";

    @Override
    protected String getPluginID() {
        return Activator.getDefault().getPluginID();
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return Perspective.ID;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {

        // allow view layout persistence, etc.
        configurer.setSaveAndRestore(true);

        // declare the images before initialising the super class
        configureWorkbenchImages(configurer);

        super.initialize(configurer);
    }

    /**
     * Declares the images for problems (category, error, warning and info) in the
     * specified workbench configuration.
     *
     * @param configurer the configuration where the images should be declared.
     */
    private void configureWorkbenchImages(IWorkbenchConfigurer configurer) {
        // Each icon is declared as a shared image under its symbolic name. The symbolic names are
        // the constants above.
        configurer.declareImage(IMG_PROBLEM_CATEGORY, Misc.getDescriptor("/images/misc/problem_category.gif"), true);
        configurer.declareImage(IMG_ERROR_IMAGE, Misc.getDescriptor("/images/misc/error_tsk.gif"), true);
        configurer.declareImage(IMG_WARNING_IMAGE, Misc.getDescriptor("/images/misc/warning_tsk.gif"), true);
        configurer.declareImage(IMG_INFO_IMAGE, Misc.getDescriptor("/images/misc/info_tsk.gif"), true);
    }

    @Override
    public boolean preShutdown() {
        // Relies on an active workbench window with an active page when shutdown starts; neither
        // is checked here.
        IWorkbenchPage page = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Every open view with this exact ID is hidden before the superclass decides on shutdown.
        // If the view's ID changes, the match fails silently and the view stays open.
        for (IViewReference view : page.getViewReferences()) {
            if (view.getId().equals("de.bellero.adept2.ui.instanceview.InstanceView")) {
                page.hideView(view);
            }
        }
        return super.preShutdown();
    }

    @Override
    public void postShutdown() {
        // Each shutdown step has its own guard, so a failure in the advisor's shutdown does not
        // keep the platform from being terminated. Failures in either step are only logged.
        try {
            super.postShutdown();
        } catch (RuntimeException e) {
            String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }

        try {
            Activator.getDefault().terminatePlatform();
        } catch (RuntimeException e) {
            String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }
    }
}
