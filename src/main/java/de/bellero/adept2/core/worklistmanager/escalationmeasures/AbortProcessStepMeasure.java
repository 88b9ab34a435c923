/*
 * Ends the work behind a worklist item whose deadline has passed. The activity reference type
 * decides the target: for ADEPT2 and LWP activity references the single activity is aborted, and
 * for a TLP instance reference the whole instance is stopped and aborted. Other reference types
 * are only logged. Both abort paths open their own session token via createSessionToken and look
 * up the ExecutionManager in the worklist manager's registry by the reference's URIs. They log a
 * missing service or an invalid state instead of rethrowing it.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.AbortProcessStepMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An escalation handling measure implementation for escalating worklist items by aborting the
 * respective activities.
 *
 */
public class AbortProcessStepMeasure extends AbstractEscalationHandling {
    /** id of this escalation measure */
    public static final String ID = "AbortProcessStepMeasure";

    /**
     * Constructor.
     *
     * @param config
     *            configuration of this escalation handler implementation
     * @param wlm
     *            the worklist manager
     * @throws SecurityTokenIntegrityException
     *             when the session can not be created.
     */
    public AbortProcessStepMeasure(final Configuration config, final AbstractWorklistManager wlm)
            throws SecurityTokenIntegrityException {
        // ID serves both as this handler's name and as the key of the plugin data read in
        // deadlineReached.
        super(config, wlm, ID);
    }

    /**
     * Constructor additionally taking the registry, which is not used.
     *
     * @param config
     *            configuration of this escalation handler implementation
     * @param wlm
     *            the worklist manager
     * @param registry
     *            registry of this ADEPT2 instance.
     * @throws SecurityTokenIntegrityException
     *             when the session can not be created.
     */
    public AbortProcessStepMeasure(final Configuration config, final AbstractWorklistManager wlm,
            final Registry registry) throws SecurityTokenIntegrityException {
        // The registry argument is ignored; the execution manager is later fetched through the
        // worklist manager's own registry.
        this(config, wlm);
    }

    @Override
    public void deadlineReached(final WorklistItem item, final String sar, final long deadline,
            final EscalationHandling.EscalationMeasures em, final SessionToken sessionToken,
            final PolicyResolution pr) {
        // The type string, not the Java class, selects the branch, and the casts below rely on it
        // matching the actual reference object.
        String actRefType = item.getActivityReference().getActivityReferenceType();
        if ("de.bellero.ADEPT2ActivityReference".equals(actRefType)
                || "de.bellero.LWPActivityReference".equals(actRefType))
        {
            // Both activity reference types are handled through the ADEPT2EBPReference view.
            ADEPT2EBPReference ref = (ADEPT2EBPReference) item.getActivityReference();
            // Plugin data is read only in this branch, because its started/suspended flag is the
            // only setting consulted.
            AbortProcessStepMeasureData data2 = ModelViewer
                    .createView(item.getPluginData(AbortProcessStepMeasure.ID).getPluginData(),
                            AbortProcessStepMeasureData.class);
            // Items already being worked on are aborted only when the plugin data allows it; items
            // in any other state go on to the abort call regardless of the flag.
            if ((WorklistConstants.WorklistItemState.STARTED == item.getState()
                    || WorklistConstants.WorklistItemState.SUSPENDED == item.getState())
                    && !data2.getAbortStartedItem()) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "The activity '%1$s' of worklist item '%2$s' is already started/suspended"
                            + " and abortion (by escalation) should not be applied in this case. Not aborting.";
                    msg = String.format(msg, ref, item);
                    logger.info(msg);
                }

                return;
            }
            if (logger.isLoggable(Level.FINE)) {
                String msg = "About to abort activity '%1$s' of worklist item '%2$s' by escalation.";
                msg = String.format(msg, ref, item);
                logger.fine(msg);
            }

            try {
                // A fresh token from createSessionToken is used instead of the sessionToken
                // argument, which this method never reads.
                SessionToken st = createSessionToken();
                // Throws ServiceNotKnownException when no execution manager is registered for the
                // reference's URIs; that case is logged below.
                ExecutionManager em2 = worklistManager.getRegistry().getService(st,
                        ref.getExecutionManagerURIs(), ExecutionManager.class);
                ActivityExecutionControl aec = em2.getActivityExecutionControl();
                // Aborts only the referenced activity with a fixed reason text; an activity whose
                // state does not permit aborting surfaces as InvalidActivityStateException.
                aec.abortActivity(st, ref, "Killed by escalation measure",
                        1400000L, true, true);
            } catch (ServiceNotKnownException snke) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Could not retrieve execution manager for aborting activity '%1$s'"
                            + " of worklist item '%2$s' by escalation. Cannot abort activity.";
                    msg = String.format(msg, ref, item);
                    logger.log(Level.WARNING, msg, snke);
                }
            } catch (InvalidActivityStateException iase) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Could not abort activity '%1$s' of worklist item '%2$s'"
                            + " by escalation due to the activity being in an invalid state.";
                    msg = String.format(msg, ref, item);
                    logger.log(Level.INFO, msg, iase);
                }
            }
        } else if ("de.bellero.TLPInstanceReference".equals(actRefType)) {
            // Unlike the activity branch, no plugin data is read and there is no started/suspended
            // check, so the instance is aborted whatever the item's state.
            TLPInstanceReference ref = (TLPInstanceReference) item.getActivityReference();
            if (logger.isLoggable(Level.FINE)) {
                String msg = "About to abort instance '%1$s' of worklist item '%2$s' by escalation.";
                msg = String.format(msg, ref, item);
                logger.fine(msg);
            }

            try {
                SessionToken st = createSessionToken();
                ExecutionManager em2 = worklistManager.getRegistry().getService(st,
                        ref.getExecutionManagerURIs(), ExecutionManager.class);
                // Stops and aborts the instance by its ID, with the same reason text and numeric
                // argument as the activity abort and null for the remaining parameter.
                em2.getInstanceControl().stopAndAbortInstance(st, ref.getInstanceID(), true,
                        "Killed by escalation measure", null, 1400000L);
            } catch (ServiceNotKnownException snke) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Could not retrieve execution manager for aborting instance '%1$s'"
                            + " of worklist item '%2$s' by escalation. Cannot abort activity.";
                    msg = String.format(msg, ref, item);
                    logger.log(Level.WARNING, msg, snke);
                }
            } catch (InvalidInstanceStateException iise) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Could not abort instance '%1$s' of worklist item '%2$s' by escalation due to the instance being in an invalid state.";
                    msg = String.format(msg, ref, item);
                    logger.log(Level.INFO, msg, iise);
                }
            }
        } else // unknown or unsupported activity reference type
        {
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "Unknown/unsupported activity reference type at worklist item '%1$s' encountered: '%2$s'.";
                msg = String.format(msg, item, actRefType);
                logger.warning(msg);
            }
        }

    }
}
