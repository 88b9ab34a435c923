/*
 * Editor input that opens a repository template under a lock, or first derives a new child
 * template from it, and writes edits back. load fetches the template on its first call and caches
 * it in a Holder; later calls return the cache. doSave stores the template through the template
 * manager and shows a dialogue when storage checks fail, while unlock releases the lock and clears
 * the cache so the next load locks again. An optional TemplateChangeListener hears of lock changes
 * and completed saves, and every repository call uses the administration service's session token.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class RepositoryTemplateInput extends TemplateInput
{
    private final ProcessRepository repository;

    /**
     * Replaced by the derived child's ID after deriving, so later unlocks, tooltips and equality
     * refer to the child.
     */
    private UUID templateID;

    /**
     * Checked only on the first load; the derive branch and unlock both reset it to false.
     */
    private boolean deriveChildTemplate;
    
    /**
     * Cached holder; null means nothing has been loaded and no lock is held by this input.
     */
    private Holder template;

    /**
     * May be null; every notification checks for that first.
     */
    protected final TemplateChangeListener templateChangeListener;
    
    public interface TemplateChangeListener
    {
        void templateSaved(Template template);

        void templateLockChanged(Template template);
    }

// -------------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------------

    public RepositoryTemplateInput(ProcessRepository repository, UUID templateID,
            boolean deriveChildTemplate, TemplateChangeListener listener)
    {
        // Repository and template ID are required, while the listener may be null.
        ArgChecks.notNull(repository, "repository");
        ArgChecks.notNull(templateID, "templateID");

        this.repository = repository;
        this.templateID = templateID;
        this.deriveChildTemplate = deriveChildTemplate;
        this.templateChangeListener = listener;
    }

// -------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------

    @Override
    public String getName()
    {
        // After loading the name is process type and version, e.g. "Order v3"; before that it is
        // "Process Repository " plus the template UUID.
        if (this.template != null)
        {
            Template template = this.template.template; 
            return template.getProcessType() + " v" + template.getVersion();
        }
        return "Process Repository " + this.templateID.toString();
    }
    
    @Override
    public String getToolTipText()
    {
        return "Process Repository > " + this.templateID.toString();
    }
    
    @Override
    public Holder load()
      throws InvalidTemplateStateException, LockException, InvalidLicenceException, Exception
    {
        try
        {
            // Only the first call contacts the repository; afterwards the cached holder is
            // returned unchanged.
            if (this.template == null)
            {
                // lock template
                SessionToken session =
                        Activator.getDefault().getAdministrationService().getSessionToken();

                ChangeableTemplate template;
                if (deriveChildTemplate)
                {
                    // Deriving creates a new template; its ID replaces the source ID and the flag
                    // is cleared so later loads and unlocks use the child.
                    template = this.repository.getTemplateManager()
                            .deriveNewChildTemplate(session, this.templateID);
                    templateID = template.getID();
                    deriveChildTemplate = false;
                    // The new child is validated straight away, with an empty locale array.
                    repository.getTemplateManager().validateTemplate(session, template.getID(),
                        new Locale[0]);
                }
                else
                {
                    // Opening an existing template takes the lock in the same call that fetches
                    // it.
                    template =
                            this.repository.getTemplateManager().getAndLockTemplate(session,
                                this.templateID);
                }
                
                if (this.templateChangeListener != null)
                {
                    // The listener hears of the new lock both for a derived child and for a locked
                    // template.
                    this.templateChangeListener.templateLockChanged(template);
                }

                // create internal data objects
                this.template = new Holder(template, null);
            }
            return this.template;
        }
        catch (LockException ex)
        {
            // The lock failure becomes a plain Exception with a message for the user, naming the
            // lock owner when it is a QualifiedAgent.
            String msg;
            if (ex.getLockOwner() instanceof QualifiedAgent)
            {
                QualifiedAgent agent = (QualifiedAgent) ex.getLockOwner();
                
                // Still true here when deriving itself failed, which selects the derive wording.
                if (deriveChildTemplate)
                    msg = "The new child template could not be derived because the source template is currently locked by user '%s'.";
                else
                    msg = "Could not lock the template in order to open it. It is currently locked by user '%s'.";
                msg = String.format(msg, agent.getAgentUserName());
            }
            else
            {
                if (deriveChildTemplate)
                    msg = "The new child template could not be derived because the source template is currently locked by someone else.";
                else
                    msg = "Could not lock the template in order to open it. It is currently locked by someone else.";
            }
            // The LockException is kept as the cause.
            throw new Exception(msg, ex);
        }
    }
    
    @Override
    public boolean isSaveAllowed()
    {
        // Repository templates are always saveable through this input.
        return true;
    }

    @Override
    public Holder doSave(Template template, TemplateStatus templateStatus, IProgressMonitor monitor)
      throws Exception
    {
        // save template
        SessionToken session =
               Activator.getDefault().getAdministrationService().getSessionToken();
        // No history document or structural delta layer is passed to the store calls.
        Document history = null;
        TemplateDeltaLayer structuralChanges = null;
        
        // The template is stored with the flag true; only if that report is a failure is it stored
        // a second time with the flag false.
        CheckReport report = repository.getTemplateManager().storeTemplate(session, template, true,
            history, structuralChanges, new Locale[0]);
        
        if (report.isFailure())
        {
            repository.getTemplateManager().storeTemplate(session, template, false, history,
                structuralChanges, new Locale[0]);
            
            // show Dialog
            List<? extends CheckReport.ReportEntry> prStorageCheckResults =
                    report.getEntriesForCheckID("Process Repository Storage Checks");
            if (prStorageCheckResults != null)
            {
                for (CheckReport.ReportEntry reportEntry : prStorageCheckResults)
                {
                    // The first FAILURE entry opens the dialogue and ends the loop, so it is shown
                    // at most once per save.
                    if (reportEntry.getReportEntryType() == CheckReport.ResultType.FAILURE)
                    {
                        String msg = "Validation failed! Template '%s' saved as 'in construction'.";
                        msg = String.format(msg, template.getName(), template.getID());

                        final CheckReportDialogue CheckReportDialogue =
                                new CheckReportDialogue(Display.getCurrent().getActiveShell(),
                                        report, msg, SWT.ICON_WARNING, report.getCheckResult());
                        CheckReportDialogue.open();
                        break;
                    }
                }
            }
        }
        
        if (this.templateChangeListener != null)
        {
            // The listener is told of the save whether or not the checks failed.
            this.templateChangeListener.templateSaved(template);
        }
        
        // Returns the cached holder, not a fresh one; RepositoryTemplateEditor calls load itself
        // after saving.
        return this.template;
    }
    

    @Override
    public boolean equals(Object obj)
    {
        // Two inputs are equal when they name the same template and agree on deriving; Eclipse
        // compares inputs this way when looking for an already open editor.
        if (!(obj instanceof RepositoryTemplateInput) || obj == null)
        {
            return false;
        }

        RepositoryTemplateInput other = (RepositoryTemplateInput) obj;

        // compare templateID
        if (!this.templateID.equals(other.templateID)
                || this.deriveChildTemplate != other.deriveChildTemplate)
        {
            return false;
        }

        return true;
    }
    
    public void unlock()
    {
        // Never loaded means no lock was taken, so there is nothing to release.
        if (this.template == null)
        {
            // never loaded, hence not locked
            return;
        }
        
        SessionToken session =
                Activator.getDefault().getAdministrationService().getSessionToken();

        try
        {
            // Unlocks by the current ID, which is the child's after a derive.
            repository.getTemplateManager().unlockTemplate(session, this.templateID);
            if (this.templateChangeListener != null)
            {
                this.templateChangeListener.templateLockChanged(this.template.template);
            }
        }
        catch (LockException e)
        {
            // A failed unlock is only logged at INFO; the cache is cleared below anyway.
            String message = "Could not unlock template while dismissing changes.";
            LoggerTools.getLogger(this)
            .log(Level.INFO, message, e);
        }
        // Clearing both fields means the next load locks the template again instead of deriving.
        this.template = null;
        this.deriveChildTemplate = false;
    }

    /**
     * Releases the lock on the template.
     */
    public void dispose() throws InvalidTemplateStateException
    {
        unlock();
    }
}
