/*
 * Editor input that checks out a process instance for changing, lets the editor commit it, and
 * releases it on dispose. load fetches a changeable copy through InstanceChanging and marks it
 * locked. doSave commits through changeInstance and shows the resulting report in a dialog.
 * dispose aborts the change while the lock is still held. Session, locale, lock flag, cached
 * instance and instance ID are shared mutable state, and the ID switches to the new instance ID
 * after each successful commit. The expected order is load, then any number of saves, then
 * dispose.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;

import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.PlatformUI;

public class InstanceChangingInput extends InstanceInput {

    /**
     * Not final: it is replaced by the new instance ID after each successful commit, which also
     * changes what equals and hashCode use.
     */
    private UUID instanceID;

    /**
     * Set by prepareForChanging and cleared only by abortChanges. A commit keeps it set, so a
     * later abort uses the new instance ID.
     */
    private boolean lockedForChanges;
    /**
     * Null until the first load; once it is set, getName prefers its name over instanceName.
     */
    private Instance cachedInstance;

    /**
     * Read once at construction and used as the display name until something is loaded.
     */
    private final String instanceName;

    /**
     * Cleared by abortChanges; prepareForChanging then takes a fresh session and locale from the
     * modelling client service.
     */
    private SessionToken session;
    private Locale locale;


    private final InstanceManager instanceManager;
    private final InstanceChanging instanceChanging;

    public InstanceChangingInput(SessionToken session, Locale locale, UUID instanceID, InstanceManager instanceManager,
        InstanceChanging instanceChanging) {
        ArgChecks.notNull(session, "sessios");
        ArgChecks.notNull(instanceID, "instanceID");
        ArgChecks.notNull(instanceManager, "instanceManager");
        ArgChecks.notNull(instanceChanging, "instanceChanging");

        this.instanceManager = instanceManager;
        this.instanceChanging = instanceChanging;

        this.session = session;
        this.locale = locale;

        // The name is fetched only here, through the instance manager; later renames show only
        // once cachedInstance is set.
        this.instanceName = instanceManager.getInstanceReference(session, instanceID).getName();
        this.instanceID = instanceID;
    }

    /**
     * Convenience constructor that takes the session, the active agent's locale, the instance
     * manager and the instance-changing service from the plugin Activator.
     */
    public InstanceChangingInput(UUID instanceID) {
        this(Activator.getDefault().getModellingClientService().getSessionToken(), //
            Activator.getDefault().getModellingClientService().getActiveAgent().getLocale(), //
            instanceID, //
            Activator.getDefault().getModellingClientService().getProcessManager().getInstanceManager(), //
            Activator.getDefault().getFullService().getInstanceChanging());
    }

    @Override
    public String getName() {
        if (cachedInstance != null) {
            return "Modifying " + cachedInstance.getName();
        } else {
            return "Modifying " + instanceName;
        }
    }

    @Override
    public String getToolTipText() {
        return getName();
    }

    @Override
    public Holder load() throws Exception {
        return prepareForChanging(instanceID);
    }

    @Override
    public boolean isSaveAllowed() {
        return true;
    }

    @Override
    public Holder doSave(Instance instance, IProgressMonitor monitor) throws Exception {
        return commitChanges((ChangeableInstance) instance);
    }

    @Override
    public void dispose() throws Exception {
        abortChanges();
    }

    /**
     * Reuses the current session unless abortChanges has cleared it. If getInstanceForChanging
     * throws, the lock flag and cache keep their old values.
     */
    public Holder prepareForChanging(UUID instanceID) throws InvalidInstanceStateException {
        if (session == null) {
            ModellingClientService mcService = Activator.getDefault().getModellingClientService();
            session = mcService.getSessionToken();
            locale = mcService.getActiveAgent().getLocale();
        }

        ChangeableInstance instance = instanceChanging.getInstanceForChanging(session, instanceID);
        lockedForChanges = true;
        cachedInstance = instance;

        return new Holder(instance);
    }

    private Holder commitChanges(ChangeableInstance instance) throws Exception {
        // Only the instance this input checked out may be committed. Since instanceID moves on
        // after each commit, the editor must save the instance from the last returned Holder.
        if (!instance.getID().equals(instanceID)) {
            throw new IllegalArgumentException("can't commit changes for an instance with a different instance ID!");
        }

        // Without a lock nothing is sent and the method returns null.
        if (lockedForChanges) {
            ChangeReport changeReport = instanceChanging.changeInstance(session, instance, new Locale[] {locale});
            UUID newInstanceID = changeReport.newInstanceID;

            // A null new ID means the change was not accepted. The report is shown as warnings,
            // and SilentException ends the save after the user has already seen the problems.
            if (newInstanceID == null) {
                String msg = "The instance changes could not be uploaded, because the instance contains errors:";
                (new CheckReportDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), //
                        changeReport, //
                        msg, //
                        8, //
                        CheckReport.ResultType.WARNING)).open();
                throw new SilentException();
            } else {
                String msg = "The instance changes were commited successfully!";
                (new CheckReportDialogue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), //
                        changeReport, //
                        msg, //
                        2, //
                        CheckReport.ResultType.INFO)).open();
            }

            // Both the ID and the cache move to the new instance, so later saves, getName and
            // abort all refer to it.
            instanceID = newInstanceID;
            cachedInstance = changeReport.newInstance;

            // Wraps changeReport.newInstance, so the editor continues with the new instance.
            return new Holder(changeReport.newInstance);
        }

        return null;
    }

    /**
     * Repeated calls, or a call without a prior load, do nothing because the flag is false.
     */
    private void abortChanges() {
        if (lockedForChanges) {
            instanceChanging.abortInstanceChanging(session, instanceID);
            lockedForChanges = false;
            session = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash rest only on the current instance ID, not on session or lock state.
        if (!(obj instanceof InstanceChangingInput)) {
            return false;
        }
        InstanceChangingInput otherInput = (InstanceChangingInput) obj;
        return instanceID.equals(otherInput.instanceID);
    }

    @Override
    public int hashCode() {
        return instanceID.hashCode();
    }

}
