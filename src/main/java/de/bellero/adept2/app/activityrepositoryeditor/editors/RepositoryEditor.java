/*
 * Base form editor for one repository entity, edited on a branch or, when the branch is null,
 * read-only. Saving takes two calls: startSave makes every form page save and then validates each
 * RepositoryPage, and endSave clears the dirty flag, refreshes the repository browser view and
 * calls saveDone on each RepositoryPage. The service getters all go through the plug-in
 * activator's activity manager service. The static helpers find the browser view in a workbench
 * page and restyle table items and text fields to show inherited or read-only state.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.RepositoryPage;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.types.Pair;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Abstract editor for activity repositories.
 *
 * @param <T>
 *          The type of the repository entity to edit.
 */
public abstract class RepositoryEditor<T>
extends FormEditor
{
  /**
   * Reported by isDirty; change it only through setDirty so the workbench is told of the change.
   */
  private boolean dirty = false;

  /**
   * Null means the entity is shown read-only (see isReadOnly); set once in init.
   */
  private Long branch;

  protected T entity;

  protected RepositoryEditor()
  {

  }

  /**
   * Subclasses call this from their own init. FormEditor.init runs first so site and input are
   * registered, and the tab title is the input's name, e.g. an input that appends " [RO]" for a
   * null branch.
   */
  protected void init(IEditorSite site, IEditorInput input, T entity, Long branch)
  throws PartInitException
  {
    super.init(site, input);
    setPartName(input.getName());

    this.entity = entity;
    this.branch = branch;
  }

  @Override
  public boolean isDirty()
  {
    return dirty;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
    // Without PROP_DIRTY the workbench would not query isDirty again, so save actions and the
    // dirty marker would go stale.
    firePropertyChange(IEditorPart.PROP_DIRTY);
  }

  /**
   * Non-IFormPage entries in pages are skipped; a RepositoryPage is validated only after its own
   * doSave. The dirty flag is left as it is; endSave clears it.
   */
  public void startSave(IProgressMonitor monitor)
  {
    for (Object page : pages)
    {
      if (page instanceof IFormPage)
      {
        ((IFormPage)page).doSave(monitor);

        if (page instanceof RepositoryPage)
        {
          ((RepositoryPage)page).validate();
        }
        else
        {
          // Nothing
        }
      }
      else
      {
        // Nothing
      }
    }
  }

  /**
   * The flag is cleared before the browser refresh and the saveDone calls; with no browser view
   * open only the pages are notified.
   */
  public void endSave()
  {
    setDirty(false);
    RepositoryBrowser browser = getRepositoryBrowser();

    if (browser != null)
    {
      browser.refreshFromRepository();
    }
    else
    {
      // Nothing
    }

    for (Object page : pages)
    {
      if (page instanceof RepositoryPage)
      {
        ((RepositoryPage)page).saveDone();
      }
      else
      {
        // Nothing
      }
    }
  }

  @Override
  public void doSaveAs()
  {

  }

  @Override
  public boolean isSaveAsAllowed()
  {
    return false;
  }

  public Long getBranch()
  {
    return branch;
  }

  /**
   * True exactly when no branch was given, e.g. branch 7 gives false and null gives true.
   */
  public boolean isReadOnly()
  {
    if (branch == null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public T getEntity()
  {
    return entity;
  }

  /**
   * Each getter asks the activator's default instance again on every call; nothing is cached in
   * the editor.
   */
  public SessionToken createSessionToken()
  {
    return Activator.getDefault().getActivityManagerService().getSessionToken();
  }

  public ActivityModelFactory getActivityModelFactory()
  {
    return Activator.getDefault().getActivityManagerService().getActivityModelFactory();
  }

  public FilterFactory getFilterFactory()
  {
    return Activator.getDefault().getActivityManagerService().getFilterFactory();
  }

  public ActivityRepository getActivityRepository()
  {
    return Activator.getDefault().getActivityManagerService().getActivityRepository();
  }

  public OrgModelManager getOrgModelManager()
  {
    return Activator.getDefault().getActivityManagerService().getOrgModelManager();
  }

  /**
   * Null when there is no active page or no RepositoryBrowser among its views.
   */
  public Long getRevision()
  {
    Long ret = null;
    RepositoryBrowser browser = getRepositoryBrowser();

    if (browser != null)
    {
      ret = browser.getWorkingRevision();
    }
    else
    {
      // Nothing
    }

    return ret;
  }

  /**
   * Searches the active workbench window's active page; the first view that is a RepositoryBrowser
   * wins.
   */
  static RepositoryBrowser getRepositoryBrowser()
  {
    if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() == null)
    {
      return null;
    }
    else
    {
      // Nothing
    }

    IViewReference[] viewRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();

    for (IViewReference viewRef : viewRefs)
    {
      // getView(true) restores views not yet created, so the search can create the browser view.
      IViewPart view = viewRef.getView(true);

      if (view != null
       && view instanceof RepositoryBrowser)
      {
        return (RepositoryBrowser)view;
      }
      else
      {
        // Nothing
      }
    }

    return null;
  }

  /**
   * Same search as above, but in the given window rather than the active one.
   */
  public static RepositoryBrowser getRepositoryBrowser(IWorkbenchWindow window)
  {
    if (window.getActivePage() == null)
    {
      return null;
    }
    else
    {
      // Nothing
    }

    IViewReference[] viewRefs = window.getActivePage().getViewReferences();

    for (IViewReference viewRef : viewRefs)
    {
      IViewPart view = viewRef.getView(true);

      if (view != null
       && view instanceof RepositoryBrowser)
      {
        return (RepositoryBrowser)view;
      }
      else
      {
        // Nothing
      }
    }

    return null;
  }

  /**
   * Returns the old and new fonts; the new Font is made here and set on the item, so the caller
   * holds the only handle for disposing it. Setting ITALIC on BOLD gives BOLD|ITALIC; clearing it
   * from BOLD|ITALIC leaves BOLD.
   */
  public static Pair<Font, Font> setFontInherited(TableItem ti, boolean inherited)
  {
    Font oldFont = ti.getFont();
    FontData[] f = oldFont.getFontData();

    for (FontData fd : f)
    {
      if (inherited)
      {
        fd.setStyle(fd.getStyle() | SWT.ITALIC);
      }
      else
      {
        fd.setStyle(fd.getStyle() & ~SWT.ITALIC);
      }
    }

    Font newFont = new Font(oldFont.getDevice(), f);
    ti.setFont(newFont);

    if (inherited)
    {
      // Inherited rows are dark gray; null puts back the default foreground.
      ti.setForeground(ti.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
    }
    else
    {
      ti.setForeground(null);
    }

    return Pair.pair(oldFont, newFont);
  }

  /**
   * Read-only fields get the widget light-shadow background instead of white, so their state shows
   * at a glance.
   */
  public static void setChangeable(Text text, boolean changeable)
  {
    text.setEditable(changeable);

    Color colour;

    if (changeable)
    {
      colour = text.getDisplay().getSystemColor(SWT.COLOR_WHITE);
    }
    else
    {
      colour = text.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
    }

    text.setBackground(colour);
  }
}
