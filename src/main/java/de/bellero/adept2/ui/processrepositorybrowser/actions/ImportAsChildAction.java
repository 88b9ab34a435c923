/*
 * Imports a template file from disk as a new child of the selected released template. A file
 * dialog picks a .template file, which is parsed into a changeable template. The repository then
 * derives a new child of the selection. The imported template takes over the child's ID and user
 * attributes and is stored in its place, so the file content becomes the child. If validation does
 * not pass, the template is stored again and a warning is shown. The child is unlocked on every
 * path after derivation, and the view is refreshed at the end.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ImportAsChildAction extends AbstractTemplateProxyAction {

    /**
     * Starts as null and holds the directory of the last chosen file, so the next dialog opens
     * there. It is kept per action instance.
     */
    private String lastSelectedPath;


    @Override
    protected void selectionChanged(IAction action, TemplateProxy proxy) {
        // Deriving a child is offered only for a non-null proxy that is released and derivable.
        action.setEnabled(proxy != null && (proxy.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED) && proxy.isDerivable());
    }


    @Override
    @SuppressWarnings("deprecation")
    public void run(IAction action) {
        FileDialog fd = new FileDialog(this.view.getSite().getShell(), SWT.OPEN);
        fd.setFilterExtensions(new String[] {"*.template" });
        fd.setFilterNames(new String[] {"BelleRo Process Template (.template)" });
        fd.setFilterPath(this.lastSelectedPath);
        String fileString = fd.open();
        if (fileString != null) {
            File templateFile = new File(fileString);
            // The parent directory is remembered before parsing, so it is kept even if the import
            // then fails.
            this.lastSelectedPath = templateFile.getParent();

            AdministrationService admService = Activator.getDefault().getAdministrationService();

            ProcessModelFactory pmf = admService.getProcessModelFactory();
            // The factory must create changeable objects, because the parsed template is cast to
            // ChangeableTemplate below.
            pmf.setCreateChangeable(true);
            ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);

            ChangeableTemplate template;
            try {
                // Each parse failure is reported with its own message and returns before anything
                // in the repository is changed.
                template = (ChangeableTemplate)xmlImport.getTemplateFromFile(templateFile);
            }
            catch (VersionException e1) {
                String msg = "The XML file format version is not compatible.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
                return;
            }
            catch (XMLFormatException e1) {
                String msg = "The file does not fit to the XML format.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
                return;
            }
            catch (IOException e1) {
                String msg = "Could not read the file.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
                return;
            }

            ProcessTemplateManager templateManager = this.getRepository().getTemplateManager();
            try {
                SessionToken session = admService.getSessionToken();
                // Derivation creates the child on the server. The finally block below unlocks it
                // whether storing succeeds or throws.
                ChangeableTemplate newChild = templateManager.deriveNewChildTemplate(session, this.getSelection().getID());
                try {
                    // Taking over the child's ID makes the store below write the file content
                    // under the new child.
                    template.updateID(newChild.getID());
                    // Copies each user attribute of the derived child onto the imported template,
                    // overriding any value from the file with the same key.
                    for (Map.Entry<String, String> entry : newChild.getUserAttributes().entrySet()) {
                    	template.setUserAttributeValue(entry.getKey(), entry.getValue());
                    }
                    CheckReport report = templateManager.storeTemplate(session, template, true, null, null, new Locale[0]);

                    // Only OK and INFO count as passing. Any other result triggers a second store
                    // with false instead of true, and a warning with the report summary.
                    if ((report.getCheckResult() != CheckReport.ResultType.OK) && (report.getCheckResult() != CheckReport.ResultType.INFO)) {
                        templateManager.storeTemplate(session, template, false, null, null, new Locale[0]);
                        MessageBox mb = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OK | SWT.ICON_WARNING);
                        String msg = "Validation failed! Template %s imported as invalid.%n%nCheck Result: %s%n%n%s";
                        msg = String.format(msg, template.getID(), report.getCheckResult(), report.getReportSummary());
                        mb.setMessage(msg);
                        mb.open();
                    }
                }
                finally {
                    // Uses newChild's ID, which by now is also the imported template's ID.
                    templateManager.unlockTemplate(session, newChild.getID());
                }
            }
            catch (InvalidLicenceException ile) {
                String msg = "The current licence does not support the desired process type, that is, no other process type may be created and no child templates may be derived or stored.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ile);
            }
            catch (InvalidTemplateStateException e) {
                String msg =
                    "Could not derive a new child or check-in the new template. There is an invalid state for one of the templates. Does the parent allow for derivation?";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
            }
            catch (LockException e) {
                String msg = "Could not derive a new child or check-in the new template due to a LockException.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
            }

            // Refreshes the view for the selected template's process type after a store and after
            // each caught failure; a failed file parse has already returned.
            this.view.update(this.getSelection().getProcessType(), null);
        }
    }


}
