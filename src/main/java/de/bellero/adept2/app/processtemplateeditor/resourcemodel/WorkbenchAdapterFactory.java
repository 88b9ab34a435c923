/*
 * Answers the adapter manager's requests for IWorkbenchAdapter only. The workspace gets one
 * adapter and every IResource another; both are stateless and held by the factory. Viewers walk
 * the tree from the workspace to its projects and on through the members of each container. Labels
 * come from resource names, and icons from the workbench's shared images and editor registry.
 */
package de.bellero.adept2.app.processtemplateeditor.resourcemodel;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapts the workspace and its resources (root, projects, folders, files) to
 * {@link IWorkbenchAdapter}, so that viewers with workbench content and label providers can show
 * them in this application.
 */
public class WorkbenchAdapterFactory implements IAdapterFactory {

  /**
   * One shared empty result, so no array is made for each leaf or failure.
   */
  private static final Object[] NO_CHILDREN = new Object[0];

  /** Adapter for the workspace itself; its children are the projects. */
  private final IWorkbenchAdapter workspaceAdapter = new IWorkbenchAdapter() {

    @Override
    public Object[] getChildren(Object o) {
      // Lists all projects, open or closed; closed ones appear in the tree but have no children.
      return ((IWorkspace) o).getRoot().getProjects();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      // The workspace node has no icon and no parent, which makes it the top of the tree.
      return null;
    }

    @Override
    public String getLabel(Object o) {
      return "Workspace";
    }

    @Override
    public Object getParent(Object o) {
      return null;
    }
  };

  /** Adapter for the workspace root, projects, folders and files. */
  private final IWorkbenchAdapter resourceAdapter = new IWorkbenchAdapter() {

    @Override
    public Object[] getChildren(Object o) {
      // Closed projects and missing containers have no members to show.
      if (o instanceof IContainer && ((IContainer) o).isAccessible()) {
        try {
          // A CoreException while reading members shows the container as empty instead of failing
          // the viewer.
          return ((IContainer) o).members();
        } catch (CoreException e) {
          return NO_CHILDREN;
        }
      }
      // Files, and anything else that is not an accessible container, are leaves.
      return NO_CHILDREN;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      // getAdapter hands this adapter out only for IResource objects, so the cast holds for every
      // object adapted through it.
      IResource resource = (IResource) object;
      switch (resource.getType()) {
        case IResource.PROJECT:
          // Open and closed projects get different icons; e.g. a closed project shows
          // IMG_OBJ_PROJECT_CLOSED.
          return shared(((IProject) resource).isOpen() ? IDE.SharedImages.IMG_OBJ_PROJECT
              : IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED);
        case IResource.FOLDER:
          return shared(ISharedImages.IMG_OBJ_FOLDER);
        case IResource.FILE:
          // The editor registry knows the icons of the file types by their names.
          return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(resource.getName());
        default:
          // The workspace root falls here and gets no icon.
          return null;
      }
    }

    @Override
    public String getLabel(Object o) {
      return ((IResource) o).getName();
    }

    @Override
    public Object getParent(Object o) {
      // A project's parent is the workspace root, and the root's parent is null, which ends an
      // upward walk.
      return ((IResource) o).getParent();
    }
  };

  private static ImageDescriptor shared(String key) {
    return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(key);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
    // An identity check: only the exact type named in getAdapterList is served.
    if (adapterType != IWorkbenchAdapter.class) {
      return null;
    }
    if (adaptableObject instanceof IWorkspace) {
      return (T) workspaceAdapter;
    }
    if (adaptableObject instanceof IResource) {
      return (T) resourceAdapter;
    }
    // Any other object gets null, which leaves the adapter manager free to try other factories.
    return null;
  }

  @Override
  public Class<?>[] getAdapterList() {
    return new Class<?>[] { IWorkbenchAdapter.class };
  }
}
