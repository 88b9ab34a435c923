/*
 * Replaces a repository template that is not released with the contents of a .template file picked
 * from the workspace. The run method first makes sure no editor holds the template. It then lets
 * the user pick a file in a tree dialog and parses it into a changeable template that takes the
 * selected template's ID. The template is stored under a lock that is released in a finally block.
 * Unless the user backs out earlier, the view is refreshed for the selection's process type
 * whether storing succeeds or fails.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;

import java.text.Collator;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ImportReplacementAction extends AbstractTemplateProxyAction {

  @Override
  protected void selectionChanged(IAction action, TemplateProxy currSelection) {
    // Enabled for any selected template whose build-time state is not RELEASED, so this action
    // never overwrites a released template.
    action.setEnabled(currSelection != null && currSelection.getBuildtimeState() != ProcessConstants.TemplateBuildtimeState.RELEASED);
  }

  @Override
  public void run(IAction action) {
    // check if the template is currently open in an editor
    IEditorInput actionInput = new RepositoryTemplateInput(getRepository(), getSelection().getID(), false, null);
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    IWorkbenchPage activePage = window.getActivePage();
    // findEditor looks up an open editor for this input; null means none is open for the template.
    IEditorPart editor = activePage.findEditor(actionInput);

    boolean alreadyLoaded = (editor != null);
    if (alreadyLoaded) {
      String title = "Template open";
      String msg = "The template editor needs to be closed in order to continue. Do you want to save and close the template?";
      boolean saveAndContinue = MessageDialog.openQuestion(window.getShell(), title, msg);
      if (!saveAndContinue) {
        return;
      }

      // With save set to true the editor is saved before closing; closeEditor returns false when
      // the editor stays open, for example when the user cancels the save, and the replace is then
      // abandoned.
      if (!activePage.closeEditor(editor, true)) {
        return;
      }
    }

    AdministrationService service = Activator.getDefault().getAdministrationService();
    Locale loc = service.getUsedLocale(service.getActiveAgent());
    // The collator follows the active agent's locale, so file names sort by that locale's rules
    // rather than by raw character codes.
    final Collator collator = Collator.getInstance(loc);

    ElementTreeSelectionDialog treeViewDialog;
    treeViewDialog = new ElementTreeSelectionDialog(view.getSite().getShell(), new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
    treeViewDialog.setTitle("Replace Template with...");
    treeViewDialog.setMessage("Select the template file to replace the selected template in the repository.");
    treeViewDialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
    treeViewDialog.setAllowMultiple(false);
    treeViewDialog.setDoubleClickSelects(true);
    treeViewDialog.setStatusLineAboveButtons(false);
    // Sort by filename
    treeViewDialog.setComparator(new ViewerComparator() {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        // Elements of different categories are ordered apart first; names are compared only within
        // one category.
        int cat1 = category(e1);
        int cat2 = category(e2);
        if (cat1 != cat2) {
          return cat1 - cat2;
        }
        // These casts hold because the filter below only lets IContainer and IFile elements
        // through, and both are IResource.
        IResource res1 = (IResource) e1;
        IResource res2 = (IResource) e2;
        return collator.compare(res1.getName(), res2.getName());
      }
    });
    // Filter all files which are not a template, and all ".*" containers
    treeViewDialog.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof IContainer) {
          IContainer container = (IContainer) element;
          // Containers whose names start with a dot, such as '.settings', are hidden; every other
          // folder stays visible so the user can browse into it.
          if (container.getName().startsWith(".")) {
            return false;
          }
          return true;
        } else if (element instanceof IFile) {
          IFile file = (IFile) element;
          // A file is kept only when its extension is 'template' in any letter case, so
          // 'a.TEMPLATE' passes; a file without an extension gives null, which equalsIgnoreCase
          // rejects.
          return "template".equalsIgnoreCase(file.getFileExtension());
        } else {
          return false;
        }
      }
    });
    // Do not accept containers
    treeViewDialog.setValidator(new ISelectionStatusValidator() {
      @Override
      public IStatus validate(Object[] selection) {
        // An OK status is returned only for exactly one selected file; selecting a folder or
        // nothing gives the error status, which keeps the dialog from accepting it.
        if (selection.length == 1 && selection[0] instanceof IFile) {
          return new Status(Status.OK, Activator.getDefault().getPluginID(), "");
        }
        String msg = "You must select a template.";
        return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg);
      }
    });

    treeViewDialog.open();
    // getFirstResult is null when the dialog was cancelled, which the check below handles.
    IFile templateFile = (IFile) treeViewDialog.getFirstResult();

    // If no template is selected, stop
    if (templateFile == null) {
      return;
    }

    try {
      ProcessModelFactory pmf = service.getProcessModelFactory();
      // Changeable creation makes the import produce a ChangeableTemplate, which the cast below
      // depends on.
      pmf.setCreateChangeable(true);

      ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
      ProcessTemplateManager templateManager = getRepository().getTemplateManager();
      SessionToken session = service.getSessionToken();
      UUID templateID = getSelection().getID();

      // getContents(true) forces the read even if the workspace copy is out of sync with the file
      // system.
      ChangeableTemplate template = (ChangeableTemplate) xmlImport.getTemplateFromStream(templateFile.getContents(true));
      // The imported template takes the selected template's ID, the same ID that is locked and
      // unlocked below.
      template.updateID(templateID);

      // The lock is taken before storing; the returned template is not used.
      templateManager.getAndLockTemplate(session, templateID);
      try {
        CheckReport report = templateManager.storeTemplate(session, template, true, null, null, new Locale[] {});

        // Any result other than OK or INFO opens a report dialogue whose message says the template
        // was imported as 'in construction'; the stored template is left in place.
        if ((report.getCheckResult() != CheckReport.ResultType.OK) && (report.getCheckResult() != CheckReport.ResultType.INFO)) {
          String msg = "Validation failed! Template '%s' (%s) imported as 'in construction'.";
          msg = String.format(msg, template.getName(), template.getID());
          new CheckReportDialogue(view.getViewSite().getShell(), report, msg, 8, report.getCheckResult()).open();
        }
      } finally {
        // Unlocking runs whether or not storing threw; a LockException from it is dropped, so it
        // neither replaces a pending exception nor reaches the outer handler.
        try {
          templateManager.unlockTemplate(session, templateID);
        } catch (LockException e) {
        }
      }
    } catch (Exception ex) {
      // A failure in parsing, locking or storing ends up here and is reported through StatusTools.
      String msg = "The template could not be successfully replaced!";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
    }
    // This refresh runs after success and after failure alike, but not when the user backed out
    // earlier.
    view.update(getSelection().getProcessType(), null);
  }

}
