/*
 * Configures the workbench for the editor application. It supplies the window advisor and the
 * initial perspective, and declares a set of shared images. Before startup it registers one
 * adapter factory for the workspace resource types. Before shutdown it saves the workspace, and
 * after shutdown it terminates the platform through the activator. Each shutdown step catches and
 * logs its own failure, so the steps that follow it still run and the shutdown sequence is not cut
 * short.
 */
package de.bellero.adept2.app.processtemplateeditor;

import de.bellero.adept2.app.processtemplateeditor.perspectives.EditorPerspective;
import de.bellero.adept2.app.processtemplateeditor.resourcemodel.WorkbenchAdapterFactory;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;

import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;

/**
 * The workbench advisor.
 *
 */
public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor {

  /**
   * IMG_PROBLEM_CATEGORY = "IMG_ETOOL_PROBLEM_CATEGORY"
   */
  public static final String IMG_PROBLEM_CATEGORY = "IMG_ETOOL_PROBLEM_CATEGORY";

  /**
   * IMG_ERROR_IMAGE = "IMG_OBJS_ERROR_PATH"
   */
  public static final String IMG_ERROR_IMAGE = "IMG_OBJS_ERROR_PATH";

  /**
   * IMG_WARNING_IMAGE = "IMG_OBJS_WARNING_PATH"
   */
  public static final String IMG_WARNING_IMAGE = "IMG_OBJS_WARNING_PATH";

  /**
   * IMG_INFO_IMAGE = "IMG_OBJS_INFO_PATH"
   */
  public static final String IMG_INFO_IMAGE = "IMG_OBJS_INFO_PATH";

  @Override
  public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
      IWorkbenchWindowConfigurer configurer) {
    return new ApplicationWorkbenchWindowAdvisor(configurer);
  }

  @Override
  public String getInitialWindowPerspectiveId() {
    return EditorPerspective.ID;
  }

  @Override
  public void initialize(IWorkbenchConfigurer cfg) {
    // The save-as banner image is taken from the IDE bundle's icon set and declared as a shared
    // image under the key IMG_DLGBAN_SAVEAS_DLG.
    Bundle ideBundle = Platform.getBundle("org.eclipse.ui.ide");
    URL url = ideBundle.getEntry("/icons/full/wizban/saveas_wiz.png");
    ImageDescriptor desc = ImageDescriptor.createFromURL(url);
    cfg.declareImage("IMG_DLGBAN_SAVEAS_DLG", desc, true);
    // Save-and-restore makes the workbench persist its window and perspective layout between
    // sessions.
    cfg.setSaveAndRestore(true);

    // The images are declared before the superclass initialization runs.
    configureWorkbenchImages(cfg);
    super.initialize(cfg);
  }

  /**
   * configures the workbench images.
   * 
   * @param cfg The workbench configuration
   */
  private void configureWorkbenchImages(IWorkbenchConfigurer cfg) {
    // The final true marks each descriptor as shared, so the workbench keeps one image per key;
    // the paths are resolved through the Misc image provider.
    cfg.declareImage(IMG_PROBLEM_CATEGORY,
        Misc.getDescriptor("/images/misc/problem_category.gif"), true);
    cfg.declareImage(IMG_ERROR_IMAGE, Misc.getDescriptor("/images/misc/error_tsk.gif"),
        true);
    cfg.declareImage(IMG_WARNING_IMAGE,
        Misc.getDescriptor("/images/misc/warning_tsk.gif"), true);
    cfg.declareImage(IMG_INFO_IMAGE,
        Misc.getDescriptor("/images/misc/info_tsk.gif"), true);
  }

  @Override
  public void preStartup() {
    // The adapters are registered ahead of the superclass step, so they are already in place for
    // anything that step starts.
    registerAdapters();
    super.preStartup();
  }

  @Override
  public boolean preShutdown() {
    boolean result;
    try {
      // The workspace is fully saved without a progress monitor. A CoreException is only logged,
      // and the finally block still obtains the superclass decision, whose value becomes the
      // return value that can veto shutdown.
      ResourcesPlugin.getWorkspace().save(true, null);
    } catch (CoreException e) {
      logger.log(Level.WARNING, "Unable to save workspace state", e);
    } finally {
      result = super.preShutdown();
    }
    return result;
  }

  @Override
  public void postShutdown() {
    try {
      super.postShutdown();
    } catch (RuntimeException x) {
      String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
      logger.log(Level.WARNING, msg, x);
    }

    // This step has its own try block, so a RuntimeException from the superclass shutdown cannot
    // prevent the platform from being terminated.
    try {
      Activator.getDefault().terminatePlatform();
    } catch (RuntimeException x) {
      String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
      logger.log(Level.WARNING, msg, x);
    }
  }

  /**
   * One WorkbenchAdapterFactory instance is registered for five types: workspace, root, project,
   * folder and file. Adapter requests on any of these go through it.
   */
  private void registerAdapters() {
    IAdapterManager manager = Platform.getAdapterManager();
    IAdapterFactory factory = new WorkbenchAdapterFactory();

    manager.registerAdapters(factory, IWorkspace.class);
    manager.registerAdapters(factory, IWorkspaceRoot.class);
    manager.registerAdapters(factory, IProject.class);
    manager.registerAdapters(factory, IFolder.class);
    manager.registerAdapters(factory, IFile.class);
  }

  @Override
  protected String getPluginID() {
    // The plugin ID is delegated to the activator.
    return Activator.getDefault().getPluginID();
  }
}
