/*
 * Validates a template in construction in the repository and shows the outcome in a message box.
 * The check uses the active agent's locale. Results of OK or INFO count as success, and every
 * other result counts as failure. After success or a LockException the view is refreshed for the
 * template; after a failed validation the method returns before the refresh.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;

import java.util.Locale;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ValidateTemplateAction extends AbstractTemplateProxyAction {

  @Override
  protected void selectionChanged(IAction action, TemplateProxy currSelection) {
    if (currSelection != null && currSelection.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.IN_CONSTRUCTION) {
      action.setEnabled(true);
    } else {
      action.setEnabled(false);
    }
  }

  @Override
  public void run(IAction action) {
    AdministrationService admService = Activator.getDefault().getAdministrationService();
    SessionToken session = admService.getSessionToken();
    try {
      // A one-element locale array holding the active agent's locale is passed to the validation.
      Locale locale = admService.getActiveAgent().getLocale();
      CheckReport report = getRepository().getTemplateManager().validateTemplate(session, getSelection().getID(), new Locale[] { locale });
      if (report.getCheckResult() != CheckReport.ResultType.OK && report.getCheckResult() != CheckReport.ResultType.INFO) {
        MessageBox msg = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
        // The summary is appended directly after the result with no separator between them.
        msg.setMessage("Validation failed! Result: " + report.getCheckResult() + report.getReportSummary());
        msg.open();
        // This return skips the view refresh at the end, so a failed validation leaves the view
        // unchanged.
        return;
      } else {
        MessageBox msg = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_INFORMATION | SWT.OK);
        // An OK result shows only the result, while INFO also shows the report summary.
        if (report.getCheckResult() == CheckReport.ResultType.OK) {
          msg.setMessage("Validation successful. Result: " + report.getCheckResult());
        } else {
          msg.setMessage("Validation successful. Result: " + report.getCheckResult() + report.getReportSummary());
        }
        msg.open();
      }
    } catch (LockException e) {
      String message = "LockException while validating the template!";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
    }

    view.update(getSelection().getProcessType(), getSelection().getID());
  }

}
