/*
 * Lets the user pick a .template file and parses it against the template schema. It imports the
 * file as a template together with its status and stores it through the template manager. It then
 * reports the check result in a dialog and refreshes the owning view. init captures the view,
 * which selectionChanged uses to enable the action and run needs at its end, so run relies on init
 * having received a TemplateManagerView. A parse failure is logged and shown as an error status,
 * while a runtime failure during storing is reported and then rethrown.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLConstants;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.templatemanagerview.TemplateManagerView;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

/**
 * Adds a template from a file to the template storage.
 * 
 */
public class AddTemplateAction implements IViewActionDelegate {

  /**
   * Each instance gets its own logger from LoggerTools.
   */
  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Set by init. It is null when the action is hosted by any other view type, and in that case
   * selectionChanged keeps the action disabled.
   */
  private TemplateManagerView view;

  /**
   * Report ID for template checks
   */
  public final static String CHECK_REPORT_ID = "Template Storage Checks";

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  @Override
  public void run(IAction action) {
    // The session token, model factory and process manager all come from this one administration
    // service.
    AdministrationService service = Activator.getDefault().getAdministrationService();

    SessionToken session = service.getSessionToken();
    File file = getTemplateFile();
    // A null file means the dialog returned no file name, so nothing is imported.
    if (file == null) {
      return;
    }

    ProcessModelFactory factory = service.getProcessModelFactory();
    factory.setCreateChangeable(false); // import the template as non-changeable
    ProcessModelXMLImport importer = new ProcessModelXMLImport(factory);

    Exception ex = null;
    Document doc = null;
    Template template = null;
    try {
      // The document is validated against the TEMPLATE schema while it is read. An
      // XMLFormatException or an IOException leaves doc or template null and is kept in ex for the
      // report below.
      doc = XMLHelperTools.getDocumentFromFile(file,
          ProcessModelXMLHelperTools.getSchemaForSchemaType(ProcessModelXMLConstants.SchemaType.TEMPLATE), null);
      template = importer.getTemplateFromDocument(doc);
    } catch (XMLFormatException xfe) {
      ex = xfe;
    } catch (IOException ioe) {
      ex = ioe;
    }

    // This also catches an importer that returns null without throwing. In that case ex stays
    // null, and the message ends in "null".
    if ((doc == null) || (template == null)) {
      String message = String.format("Couldn't load the template from '%1$s': %2$s",
          file.toString(), ex);
      logger.log(Level.SEVERE, message, ex);
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, ex);
      return;
    }

    TemplateStatus status;
    try {
      // Any IllegalArgumentException in this block, including the one for a missing status
      // element, replaces the status with a default status for the template's ID.
      status = importer.getTemplateStatusFromDocument(doc);
      if (status == null) {
        throw new IllegalArgumentException("The template document did not contain a status element.");
      }

      // failsafe: Is this template an automatic process?
      Node startNode = template.getStartNode();
      // Only the first control-edge successor of the start node is inspected. If that node has
      // auto-start enabled, the template is marked as not usable as a subprocess.
      int[] rawSuccessors = template.getSuccByEdgeType(startNode.getID(),
          new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
      Node secondNode = template.getNode(rawSuccessors[0]);
      if (secondNode.isAutoStartEnabled()) {
        status.setSubprocessUsage(ProcessConstants.TemplateUsage.NO_SUBPROCESS);
      }
    } catch (IllegalArgumentException x) {
      status = factory.createDefaultTemplateStatus(template.getID());
    }

    ProcessManager pm = service.getProcessManager();
    TemplateManager tm = pm.getTemplateManager();

    try {
      // An empty locale array is passed with the template and its status.
      CheckReport cr = tm.storeNewTemplate(session, template, status, new Locale[0]);
      String message;
      CheckReport.ResultType resultType = cr.getCheckResult();
      // Whether the template counts as stored is decided by ProcessManagerTools.templatesStored,
      // not by resultType. resultType only selects how the dialog presents the report.
      if (ProcessManagerTools.templatesStored(cr, pm)) {
        message = "The template was uploaded successfully!";
        List<? extends CheckReport.ReportEntry> impExpCheckResults = cr
            .getEntriesForCheckID(CHECK_REPORT_ID);
        // Of the entries with CHECK_REPORT_ID, the first one of type INFO or OK decides the
        // dialog. INFO shows that entry's own message with a warning icon, and OK shows the
        // success message with an information icon. If no entry has either type, no dialog opens.
        if (!impExpCheckResults.isEmpty()) {
          for (CheckReport.ReportEntry re : impExpCheckResults) {
            if (re.getCheckID().equals(CHECK_REPORT_ID)
                && re.getReportEntryType().equals(CheckReport.ResultType.INFO)) {
              CheckReportDialogue crd = new CheckReportDialogue(new Shell(), cr,
                  re.getMessage(), SWT.ICON_WARNING, resultType);
              crd.open();
              break;
            }
            if (re.getCheckID().equals(CHECK_REPORT_ID)
                && re.getReportEntryType().equals(CheckReport.ResultType.OK)) {
              CheckReportDialogue crd = new CheckReportDialogue(new Shell(), cr, message,
                  SWT.ICON_INFORMATION, resultType);
              crd.open();
              break;
            }
          }
        } else {
          // When the report has no entries for this check ID, the generic success dialog is shown.
          CheckReportDialogue crd = new CheckReportDialogue(new Shell(), cr, message,
              SWT.ICON_INFORMATION, resultType);
          crd.open();
        }
      } else {
        // When the template was not stored, the report is shown with a warning icon so the user
        // sees the errors.
        message = "The template could not be uploaded, because it contains errors:";
        CheckReportDialogue crd = new CheckReportDialogue(new Shell(), cr, message,
            SWT.ICON_WARNING, resultType);
        crd.open();
      }
    } catch (RuntimeException rte) {
      String message = "An exception ocurred while trying to add the template!";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, rte);
      // Because the exception is rethrown after it is reported, the view refresh below is skipped.
      throw rte;
    }

    // Here view is non-null, since selectionChanged only enables the action when init captured a
    // TemplateManagerView.
    view.updateInput();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
   * org.eclipse.jface.viewers.ISelection)
   */
  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // The action is enabled only while a TemplateManagerView is attached; the selection itself is
    // ignored.
    action.setEnabled(view != null);
  }

  /**
   * Shows only *.template files. A dialog that returns an empty file name yields null. Otherwise
   * the filter path and the name are joined, for example "/data" and "a.template" give
   * "/data/a.template".
   */
  private File getTemplateFile() {
    FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getShell(), SWT.OPEN);
    dialog.setText("Choose Template file");

    String[] extensions = new String[] { "*.template" };
    dialog.setFilterExtensions(extensions);

    dialog.open();

    String filename = dialog.getFileName();
    if ("".equals(filename)) {
      return null;
    } else {
      return new File(dialog.getFilterPath() + File.separator + filename);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
   */
  @Override
  public void init(IViewPart view) {
    // Any other view type resets the field to null, so a reused delegate does not keep an earlier
    // view.
    if (view instanceof TemplateManagerView) {
      this.view = (TemplateManagerView) view;
    } else {
      this.view = null;
    }
  }
}
