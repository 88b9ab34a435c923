/*
 * Exports the selected template and its status to a ".template" file that the user picks. run asks
 * for a path, adds the extension if needed, and asks before overwriting an existing file. It then
 * locks and reads the template status, reads the template, and releases the lock through the
 * repository's template manager. Both objects are written to the file by the XML exporter, and
 * lock or write failures are reported through the status handler.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;

public class ExportAction extends AbstractTemplateProxyAction
{
   @Override
   protected void selectionChanged( IAction action, TemplateProxy selection )
   {
      // The action is enabled for any selected proxy, without looking at it.
      action.setEnabled(true);
   }

   public void run( IAction action )
   {
      // ask for target file
      FileDialog dialogue = new FileDialog(view.getSite().getShell());
      dialogue.setFilterExtensions(new String[]
         {
            "*.template"
         });
      dialogue.setFilterNames(new String[]
         {
            "BelleRo Process Template (.template)"
         });

      // A null result means the dialog was cancelled, and then nothing is exported.
      String fileString = dialogue.open();
      if (fileString != null)
      {
         // For example, "out" becomes "out.template", while "a.template" stays the same, so the
         // overwrite check sees the final name.
         if (!fileString.endsWith(".template"))
            fileString += ".template";
         File file = new File(fileString);

         if (file.exists())
         {
            final String title = "Overwrite File?";
            final String message = String.format("File '%s' exists, overwrite it?", file.getAbsoluteFile());
            MessageDialog messageDialog = new MessageDialog(view.getSite().getShell(),
                  title,
                  null,
                  message,
                  MessageDialog.QUESTION,
                  new String[]
                     {
                        IDialogConstants.YES_LABEL,
                        IDialogConstants.NO_LABEL
                     },
                  0);

            // Only button index 0 (Yes) continues, and any other result ends the export with the
            // file untouched.
            if (messageDialog.open() != 0)
               return;
         }

         TemplateStatus templateStatus;
         Template template;
         try
         {
            UUID templateId = getSelection().getID();
            SessionToken session = Activator.getDefault().getFullService().getSessionToken();
            // lock and get
            templateStatus = getRepository().getTemplateManager().getAndLockTemplateStatus(session, templateId);
            // The template is read while the status lock from the line above is still held.
            template = getRepository().getTemplateManager().getTemplate(session, templateId);
            // unlock
            getRepository().getTemplateManager().unlockTemplateStatus(session, templateId);
         }
         catch (LockException e)
         {
            // On a lock failure the error is reported and no file is written.
            String msg = "LockException while exporting!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
            return;
         }

         ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();
         Exception ex = null;
         try
         {
            // Template and status go into one file together.
            xmlExport.writeTemplateAndStatusToFile(template, templateStatus, file);
         }
         catch (IOException e)
         {
            ex = e;
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Failed exporting to file:", ex);
         }
         catch (XMLFormatException e)
         {
            ex = e;
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Failed exporting to file:", ex);
         }
      }
   }
}
