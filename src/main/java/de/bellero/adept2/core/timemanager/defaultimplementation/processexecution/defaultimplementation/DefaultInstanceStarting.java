/*
 * Reacts to two lifecycle events of a process instance, its creation and its start, by building
 * and updating the instance's time model under locks. On creation, instanceCreated locks the
 * instance's time model status, checks the template's start and completion validity periods
 * against the creation time, creates and locks a new instance time model, stores the creation time
 * and, if the status still allows it, propagates temporal constraints before persisting and
 * unlocking. On start, instanceStarted locks the status and then the existing model, stores the
 * start time, propagates constraints if allowed, rechecks the validity periods against the start
 * time and then notifies the worklist access. The shared ChangeableTimeModelStatus carries
 * decisions between steps: checks may lower its update status, and later steps compare ordinals to
 * skip work. init must run before either event, since it supplies the time model operations and
 * the exception handling strategy.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTemplateTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.WorklistAccess;
import de.bellero.adept2.core.timemanager.defaultimplementation.escalation.EscalationManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.TemporalExceptionHandling;
import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.defaultimplementation.SysErrTemporalExceptionHandling;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.TimeModelStatus.TimeModelState;
import de.bellero.adept2.model.timemodel.TimeModelStatus.TimeModelUpdateStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;
import java.util.logging.Level;

/**
 * Default implementation of the time manager's instance starting functionality,
 * i.e., the handling of process instance creation and start.<br>
 * Takes the template's time model and the instance creation and start times
 * into account when deploying a new instance's time model.
 */
public class DefaultInstanceStarting extends AbstractSubService
        implements InstanceStarting {

    /**
     * Source of the TemporalTemplate whose validity periods and process duration are checked when
     * an instance is created and started.
     */
    protected final DefaultTemplateTimeManager templateTimeManager;
    /**
     * Creates, reads, locks, stores and unlocks instance time models and their status records; the
     * locks taken through it in this class are released through it in finally blocks.
     */
    protected final DefaultInstanceTimeManager instanceTimeManager;
    /**
     * Compares and adds timestamps, calendar elements and durations; stays null until init runs,
     * so both event methods require init to have been called first.
     */
    protected TimeModelOperations timeModelTools;
    protected EscalationManager escalationManager;
    protected final TimeModelFactory timeModelFactory;
    /**
     * Strategy handed to TimeManagerTools.updateTimeModel for temporal exceptions found during
     * constraint propagation; assigned in init.
     */
    protected TemporalExceptionHandling temporalExceptionHandling;
    /**
     * Owning time manager; supplies the child sessions used for locking and the worklist access
     * notified after a start.
     */
    protected final DefaultTimeManager timeManager;

    public DefaultInstanceStarting(DefaultTimeManager service,
            TimeModelFactory timeModelFactory,
            DefaultTemplateTimeManager templateAccess,
            DefaultInstanceTimeManager instanceAccess,
            EscalationManager escalationManager) {
        super(service);
        // Lets the logger record every level, including the entering trace in instanceCreated.
        logger.setLevel(Level.ALL);
        timeManager = service;
        this.timeModelFactory = timeModelFactory;
        this.templateTimeManager = templateAccess;
        this.instanceTimeManager = instanceAccess;
        this.escalationManager = escalationManager;
    }

    @Override
    public void init() throws AbortServiceException {
        // Parent initialization runs before the two fields below are assigned.
        super.init();
        timeModelTools = timeModelFactory.getTimeModelOperations();
        temporalExceptionHandling = new SysErrTemporalExceptionHandling();
    }

    /* Process Instance Creation and Initialization */

    /**
     * Invoked after an instance has been created.
     * 
     * @param parentSession
     *            Session token for the thread.
     * @param templateID
     *            The base PMT's ID.
     * @param instanceID
     *            The instance that's been created.
     * @param creationTimeStamp
     *            The time the instance was created.
     */
    @Override
    public void instanceCreated(SessionToken parentSession, UUID templateID,
            UUID instanceID, long creationTimeStamp) {
        /*
         * A) Setup, SessionToken & Status
         */
        logger.entering(
                logger.getName(),
                "instanceCreated(SessionToken,UUID,UUID,long)");
        // tracing
        System.out.println("instanceCreated(" + instanceID + ")");

        // A child session of the caller's session owns the status lock; the status update and the
        // unlock in the finally block use this same session.
        SessionToken session = subSession(parentSession);
        // session ownership exists until status is unlocked
        ChangeableTimeModelStatus status = instanceTimeManager
                .getAndLockTimeModelStatus(session, instanceID);
        /*
         * B) Create & Persist Instance TimeModel
         */
        try {
            // session ownership exists until time model is unlocked
            SessionToken childSession = subSession(session);
            // The model is created in a further child session so its lock is held apart from the
            // status lock; the status object passed in may be lowered to NO_CALCULATION or set to
            // INVALID and DISABLED along the way.
            instantiateTimeModel(childSession, templateID, instanceID,
                    creationTimeStamp, status);
            /*
             * C) Augment Instance TimeModel
             */
            if (status.getTimeModelUpdateStatus()
                    .ordinal() < TimeModelUpdateStatus.NO_UPDATE.ordinal()) {
                // Runs only while the update status ranks below NO_UPDATE after creation; all
                // ordinal comparisons in this class rely on the enum's declaration order, where
                // earlier constants allow more processing.
                initializeInstanceExecution(childSession, instanceID,
                        status);
            }
        } catch (RuntimeException e) {
            // A runtime failure is printed and rethrown, but the finally block still persists the
            // status as far as it got and releases the status lock.
            e.printStackTrace();
            throw e;
        } finally {
            // The nested finally releases the status lock even if storing the status fails; a
            // LockException from either call is only logged, so it does not replace an exception
            // already propagating from the try block.
            try {
                try {
                    instanceTimeManager.updateTimeModelStatus(session,
                            status);
                } finally {
                    instanceTimeManager.unlockTimeModelStatus(session,
                            instanceID);
                }
            } catch (LockException e1) {
                logger.log(Level.SEVERE, "LockException", e1);
            }
        }
    }

    /**
     * Each step derives its own session from the time manager, so locks taken at different levels
     * stay tied to distinct session tokens.
     */
    private SessionToken subSession(SessionToken parentSession) {
        return timeManager.subSession(parentSession);
    }

    /**
     * Resets the status, checks validity periods at creation, creates and locks the model, stores
     * the creation time and propagates constraints. The lock taken inside createTimeModel is
     * released at the end of this method, not by the caller.
     */
    private void instantiateTimeModel(SessionToken parentSession,
            UUID templateID, UUID instanceID, long creationTimeStamp,
            ChangeableTimeModelStatus status) {
        // tracing
        System.out.println("instantiateTimeModel(" + instanceID + ")");

        SessionToken session = subSession(parentSession);

        UpdateableInstanceTimeModel timeModel = null;
        // Each new instance starts from ENABLED with an unknown state; the validity check and
        // model creation below lower it from this starting point.
        status.setTimeModelUpdateStatus(TimeModelUpdateStatus.ENABLED, null);
        status.setTimeModelStatus(TimeModelState.UNKOWN);

        // verify process instance creation time
        handleValidityPeriodAtProcessCreate(subSession(parentSession),
                templateID, creationTimeStamp, status);

        // aborts if a preceeding method decided to deactivate
        // the preceeding check / temporal constraint propagation
        if (status.getTimeModelUpdateStatus().ordinal() < TimeModelUpdateStatus.DISABLED
                .ordinal()) {
            // Reached unless an earlier step already disabled processing; the model comes back
            // locked under this session, or null after a DataSourceException.
            timeModel = createTimeModel(session, templateID, instanceID,
                    status);
        }

        // time model was successfully created and persisted
        if (timeModel != null) {
            // tracing
            System.out.println("Time Model for instance " + instanceID
                    + " successfully created.");
            // update temporal constraints, handling exceptions according to
            // defined strategy
            try {
                // The inner try makes sure the model lock is released under the session that
                // created it, whatever the update status turns out to be.
                try {
                    // Checked again because createTimeModel may disable processing while still
                    // returning a model, for instance when its check report is worse than WARNING;
                    // then only the unlock below runs.
                    if (status.getTimeModelUpdateStatus()
                            .ordinal() < TimeModelUpdateStatus.DISABLED
                                    .ordinal()) {

                        // instance creation time
                        timeModel.setInstanceCreationTime(creationTimeStamp);
                        // store update
                        instanceTimeManager.updateTimeModel(session,
                                timeModel);

                        // update violated constraints, propagate exceptions
                        if (status.getTimeModelUpdateStatus()
                                .ordinal() < TimeModelUpdateStatus.NO_CALCULATION
                                        .ordinal()) {

                            updateConstraints(session,
                                    timeModel, 0);

                            // update temporal constraints
                            boolean stateChanged = TimeManagerTools
                                    .updateTimeModel(session,
                                            timeModelFactory, timeModel,
                                            status,
                                            temporalExceptionHandling);

                            // optional stored status update
                            if (stateChanged) {
                                // The status is written with the same session that created and
                                // locked the model here, and the model is stored again afterwards
                                // so the propagated constraints are persisted.
                                instanceTimeManager
                                        .updateTimeModelStatus(session,
                                                status);
                            }

                            // store updated time model
                            instanceTimeManager.updateTimeModel(session,
                                    timeModel);

                            // tracing
                            System.out.println("Time Model for instance "
                                    + instanceID
                                    + " successfully initialized.");
                        }
                    }
                } finally {
                    // Released even when propagation throws; a LockException here is logged and
                    // not rethrown, so instanceCreated still goes on to store and unlock the
                    // status.
                    instanceTimeManager.unlockTimeModel(session,
                            instanceID);
                }
            } catch (LockException e) {
                logger.log(Level.SEVERE, "Lock Exception", e);
            }
        } else {
            // A null model is expected together with INVALID state and DISABLED updates, as set
            // when createTimeModel catches a DataSourceException; these asserts are evaluated only
            // when assertions are enabled.
            assert (status.getTimeModelStatus()
                    .equals(TimeModelState.INVALID));
            assert (status.getTimeModelUpdateStatus()
                    .equals(TimeModelUpdateStatus.DISABLED));

        }
    }

    /**
     * Compares the template's validity periods with the creation time and lowers the update status
     * to NO_CALCULATION for each violation; it does not stop the creation itself. Both checks of
     * one period can fire, each passing its own message.
     */
    private void handleValidityPeriodAtProcessCreate(SessionToken session,
            UUID templateID, long creationTimeStamp,
            ChangeableTimeModelStatus currentStatus) {

        // The template is read in a session separate from the one that later locks the model.
        TemporalTemplate template = templateTimeManager
                .getTemplate(session, templateID);

        // check validity at process start
        ValidityPeriod validityPeriod = template.getStartValidityPeriod();
        // Without a start validity period creation is accepted at any time. Example: a period
        // opening at 10 with creation at 5 gives compare > 0 and lowers the status; creation at 12
        // passes.
        if (validityPeriod != null) {
            // instance may not start now
            if (timeModelTools.compare(validityPeriod.getValidFrom(),
                    creationTimeStamp) > 0) {
                // tracing
                String msg = String.format(
                        "Template '%1$s' not valid until %2$s!",
                        templateID, validityPeriod.getValidFrom());
                logger.severe(msg);
                // disable time model verification
                TimeManagerTools.downgradeUpdateStatus(currentStatus,
                        TimeModelUpdateStatus.NO_CALCULATION, msg);
            }
            // instance may not start any longer
            if (timeModelTools.compare(validityPeriod.getValidUntil(),
                    creationTimeStamp) < 0) {
                // tracing
                String msg = String.format(
                        "Template '%1$s' only valid until %2$s!",
                        templateID, validityPeriod.getValidUntil());
                logger.severe(msg);
                // disable time model verification
                TimeManagerTools.downgradeUpdateStatus(currentStatus,
                        TimeModelUpdateStatus.NO_CALCULATION, msg);
            }
        }

        // check validity at process completion
        validityPeriod = template.getCompletionValidityPeriod();
        // The completion checks need both a completion validity period and a process duration; if
        // either is null they are skipped.
        if (validityPeriod != null) {
            ProcessDuration processDuration = template.getProcessDuration();
            if (processDuration != null) {
                // instance may not have reached its end now!
                CalendarElement earliestProcessEnd = timeModelTools.add(
                        creationTimeStamp,
                        processDuration.getMinimumDuration());
                // The earliest end is creation plus the minimum duration. Example: created at 0
                // with a minimum of 3 gives 3; a completion window opening at 5 compares greater,
                // so the instance could finish too early.
                if (timeModelTools.compare(validityPeriod.getValidFrom(),
                        earliestProcessEnd) > 0) {
                    // tracing
                    String message = String.format(
                            "Template '%1$s' may not be completed before %2$s!",
                            templateID, validityPeriod.getValidFrom());
                    logger.severe(message);
                    // downgrade time model usage
                    TimeManagerTools.downgradeUpdateStatus(currentStatus,
                            TimeModelUpdateStatus.NO_CALCULATION,
                            message);
                }
                // instance may not have ended now!
                CalendarElement latestProcessEnd = timeModelTools.add(
                        creationTimeStamp,
                        processDuration.getMaximumDuration());
                // The latest end is creation plus the maximum duration. Example: created at 0 with
                // a maximum of 8 gives 8; a window closing at 6 compares less, so the instance
                // could finish too late.
                if (timeModelTools.compare(validityPeriod.getValidUntil(),
                        latestProcessEnd) < 0) {
                    // tracing
                    String message = String.format(
                            "Template '%1$s' may not be completed after %2$s!",
                            templateID, validityPeriod.getValidUntil());
                    logger.severe(message);
                    // downgrade time model usage
                    TimeManagerTools.downgradeUpdateStatus(currentStatus,
                            TimeModelUpdateStatus.NO_CALCULATION,
                            message);
                }
            }
        }

    }

    /**
     * Creates the instance model from the template, already locked, and evaluates the check report
     * filled during creation. Returns null after a DataSourceException; a returned model is locked
     * and the caller has to unlock it.
     */
    private UpdateableInstanceTimeModel createTimeModel(SessionToken session,
            UUID templateID, UUID instanceID,
            ChangeableTimeModelStatus status) {
        UpdateableInstanceTimeModel timeModel = null;

        // The report is evaluated below even when creation threw, so its result can still mark the
        // status invalid.
        CheckReport checkReport = new CheckReport(getURIs()[0]);
        try {
            // create instance time model in a locked state to ensure
            // concurrency control
            timeModel = instanceTimeManager
                    .createAndLockInstanceTimeModel(session, templateID,
                            instanceID, checkReport);
        } catch (DataSourceException e) {
            logger.log(Level.SEVERE,
                    "DataSourceException while trying to create Instance Time Model",
                    e);
            // no time model can be stored, disable further processing
            TimeManagerTools.updateStatus(status, TimeModelState.INVALID,
                    TimeModelUpdateStatus.DISABLED,
                    "Unable to create Instance Time Model due to a DataSourceException!");
            // no flag needs to be set; 'null' timeModel is returned
        }

        // only process results worse than warnings
        if (checkReport.getCheckResult()
                .ordinal() > CheckReport.ResultType.WARNING.ordinal()) {
            // Results ranked above WARNING mark the model INVALID and disable updates even though
            // a model may already have been created and locked; warnings and better results leave
            // the status alone.
            String msg = String.format(
                    "Invalid Time Specification of Process Template %1$s! Reason:\n %2$s",
                    templateID, checkReport.getReportSummary());
            logger.warning(msg);
            // invalid time specification, disable further processing
            TimeManagerTools.updateStatus(status, TimeModelState.INVALID,
                    TimeModelUpdateStatus.DISABLED, msg);
        }

        return timeModel;
    }

    /**
     * Reads the freshly created model read-only and runs the start time, validity period and
     * runtime model steps in that order; a DataSourceException ends the method after logging and
     * leaves the status unchanged.
     */
    private void initializeInstanceExecution(SessionToken parentSession,
            UUID instanceID, ChangeableTimeModelStatus status) {
        SessionToken session = subSession(parentSession);

        // The caller's NO_UPDATE guard is repeated so the method does nothing for a status at or
        // beyond NO_UPDATE whoever calls it.
        if (status.getTimeModelUpdateStatus()
                .ordinal() < TimeModelUpdateStatus.NO_UPDATE.ordinal()) {
            InstanceTimeModel timeModel;
            try {
                timeModel = instanceTimeManager
                        .getInstanceTimeModelReadonly(session, instanceID);
            } catch (DataSourceException e) {
                logger.log(Level.SEVERE, "DataSourceException", e);
                return;
            }
            // handle potential alignment of instance and process start
            handleInstanceStartTime(timeModel);
            // evaluate validity period
            evaluateAndHandleValidityPeriod(timeModel);
            // initialize process execution information for later reference
            initializeRuntimeModel(timeModel);
        }
    }

    private void initializeRuntimeModel(InstanceTimeModel timeModel) {
    }

    private void evaluateAndHandleValidityPeriod(
            InstanceTimeModel timeModel) {
    }

    private void handleInstanceStartTime(InstanceTimeModel timeModel) {
        // the start time frame is retrieved but not used yet
        timeModel.getInstanceStartTimeframe();
    }

    private void updateConstraints(SessionToken session,
            UpdateableInstanceTimeModel timeModel,
            int processInstantiationEvent) {
    }

    /**
     * Invoked after an instance has been started; updates the instance's
     * time model accordingly.
     * 
     * @param session
     *            Session token for the thread.
     * @param instanceID
     *            The instance that's been started.
     * @param startTimeStamp
     *            The start time.
     */
    @Override
    public void instanceStarted(SessionToken session, UUID instanceID,
            long startTimeStamp) {
        // Locks are taken status first, then model, and released in reverse order by the nested
        // finally blocks below.
        System.out.println(String.format(
                "Instance (%1$s) Started @ %2$d -> Updating Time Model",
                instanceID, startTimeStamp));

        // process start
        try {

            // session ownership exists until status is unlocked
            ChangeableTimeModelStatus status = instanceTimeManager
                    .getAndLockTimeModelStatus(session, instanceID);

            System.out.println(String.format("Instance locked (%1$s)",
                    instanceID, startTimeStamp));

            // update process start time and constraints accordingly
            try {
                // aborts if time model is disabled
                if (status.getTimeModelUpdateStatus()
                        .ordinal() < TimeModelUpdateStatus.DISABLED
                                .ordinal()) {
                    // The model lock is taken in a child session, so model writes use childSession
                    // while status writes use the session that holds the status lock.
                    SessionToken childSession = subSession(session);
                    // LockException and DataSourceException raised inside this block are only
                    // logged; the status is still unlocked and the worklist still notified.
                    try {
                        // session ownership exists until time model is
                        // unlocked
                        UpdateableInstanceTimeModel timeModel = instanceTimeManager
                                .getAndLockTimeModel(childSession,
                                        instanceID);
                        // The start time is stored before propagation so it is kept even if the
                        // propagation step fails.
                        try {
                            // process start time
                            timeModel.setInstanceStartTime(startTimeStamp);
                            // update ...
                            instanceTimeManager.updateTimeModel(
                                    childSession, timeModel);

                            // update temporal constraints, handling exceptions
                            // according to defined strategy
                            if (status.getTimeModelUpdateStatus()
                                    .ordinal() < TimeModelUpdateStatus.NO_CALCULATION
                                            .ordinal()) {
                                // tracing
                                System.out
                                        .println(String.format(
                                                "Updating Time Model of Instance (%1$s) @ %2$d",
                                                instanceID, startTimeStamp));
                                // update temporal constraints ...
                                boolean stateChanged = TimeManagerTools
                                        .updateTimeModel(session,
                                                timeModelFactory, timeModel,
                                                status,
                                                temporalExceptionHandling);
                                // optional stored status update
                                if (stateChanged) {
                                    // The status is stored with the outer session, which holds the
                                    // status lock.
                                    instanceTimeManager
                                            .updateTimeModelStatus(session,
                                                    status);
                                }
                                // store updated time model
                                instanceTimeManager.updateTimeModel(
                                        childSession, timeModel);
                            }

                            // check actual process start time
                            handleValidityPeriodAtProcessStart(
                                    childSession, instanceID,
                                    startTimeStamp, status);
                        } finally {
                            // The validity recheck just above runs after propagation, so a
                            // violation found there lowers the stored status for later events but
                            // does not undo the propagation already done; the model is unlocked
                            // afterwards.
                            instanceTimeManager.unlockTimeModel(
                                    childSession, instanceID);
                        }
                    } catch (LockException e) {
                        logger.log(Level.SEVERE, "Lock Exception", e);
                    } catch (DataSourceException e) {
                        logger.log(Level.SEVERE, "Data Source Exception", e);
                    }
                }
            } finally {
                // The status lock is released even on failure, after the model lock has already
                // been released in the inner finally.
                instanceTimeManager.unlockTimeModelStatus(session,
                        instanceID);
            }

            // handle process duration
            if (status.getTimeModelUpdateStatus()
                    .ordinal() <= TimeModelUpdateStatus.NO_UPDATE
                            .ordinal()) {
                // Decided from the in-memory status after unlocking, so it reflects any downgrade
                // made by the validity recheck; unlike the other checks this comparison also
                // admits NO_UPDATE itself.
                SessionToken childSession = subSession(session);
                handleProcessDuration(childSession, instanceID,
                        startTimeStamp);
            }

            // tell worklist manager about update
            WorklistAccess notification = timeManager.getWorklistAccess();
            // Reached unless a LockException escaped from locking or unlocking the status.
            notification.timeModelUpdated(session, instanceID);

        } catch (LockException e) {
            // A failure to lock or unlock the status is rethrown unchecked, so the worklist is not
            // notified in that case.
            logger.log(Level.SEVERE, "Lock Exception", e);
            throw new RuntimeException(e);
        }
    }

    private void handleProcessDuration(SessionToken session,
            UUID instanceID, long startTimeStamp) {
    }

    /**
     * Repeats the creation-time checks against the actual start time passed in as
     * creationTimeStamp, using the instance model's duration interval instead of the template's;
     * each violation lowers the status to NO_CALCULATION and persists it at once, logging warnings
     * instead of severe entries.
     */
    private void handleValidityPeriodAtProcessStart(SessionToken session,
            UUID instanceID, long creationTimeStamp,
            ChangeableTimeModelStatus currentStatus)
            throws LockException, DataSourceException {

        InstanceTimeModel instanceTimeModel = instanceTimeManager
                .getInstanceTimeModelReadonly(session, instanceID);
        // The template is found through the base template ID stored in the instance model, since
        // this path receives only the instance ID.
        UUID templateID = instanceTimeModel.getBaseTemplateID();
        TemporalTemplate template = templateTimeManager
                .getTemplate(session, templateID);

        // check validity at process start
        ValidityPeriod validityPeriod = template.getStartValidityPeriod();
        if (validityPeriod != null) {
            // instance may not start now
            if (timeModelTools.compare(validityPeriod.getValidFrom(),
                    creationTimeStamp) > 0) {
                // tracing
                String msg = String.format(
                        "Instance '%1$s' not valid until %2$s!",
                        instanceID, validityPeriod.getValidFrom());
                logger.warning(msg);
                // disable time model verification
                TimeManagerTools.downgradeUpdateStatus(currentStatus,
                        TimeModelUpdateStatus.NO_CALCULATION, msg);
                // store probably updated time model update status
                instanceTimeManager.updateTimeModelStatus(session,
                        currentStatus);
            }
            // instance may not start any longer
            if (timeModelTools.compare(validityPeriod.getValidUntil(),
                    creationTimeStamp) < 0) {
                // tracing
                String msg = String.format(
                        "Instance '%1$s' only valid until %2$s!",
                        instanceID, validityPeriod.getValidUntil());
                logger.warning(msg);
                // disable time model usage
                TimeManagerTools.downgradeUpdateStatus(currentStatus,
                        TimeModelUpdateStatus.NO_CALCULATION, msg);
                // store probably updated time model update status
                instanceTimeManager.updateTimeModelStatus(session,
                        currentStatus);
            }
        }

        // check validity at process completion
        validityPeriod = template.getCompletionValidityPeriod();
        if (validityPeriod != null) {
            // The duration comes from a second read-only read of the instance model; a null
            // interval skips both completion checks.
            Interval<TimeDistance> processDuration = getProcessInstanceDuration(
                    session, instanceID);
            if (processDuration != null) {
                // instance may not have reached its end now!
                CalendarElement earliestProcessEnd = timeModelTools.add(
                        creationTimeStamp, processDuration.getMinValue());
                // Example: started at 4 with a minimum duration of 2 gives an earliest end of 6; a
                // completion window opening at 7 compares greater and lowers the status.
                if (timeModelTools.compare(validityPeriod.getValidFrom(),
                        earliestProcessEnd) > 0) {
                    // tracing
                    String message = String.format(
                            "Template '%1$s' may not be completed before %2$s!",
                            instanceID, validityPeriod.getValidFrom());
                    logger.warning(message);
                    // disable time model usage
                    TimeManagerTools.downgradeUpdateStatus(currentStatus,
                            TimeModelUpdateStatus.NO_CALCULATION,
                            message);
                    // store probably updated time model update status
                    instanceTimeManager.updateTimeModelStatus(session,
                            currentStatus);
                }
                // instance may not have ended now!
                CalendarElement latestProcessEnd = timeModelTools.add(
                        creationTimeStamp, processDuration.getMaxValue());
                // Example: started at 4 with a maximum duration of 10 gives a latest end of 14; a
                // window closing at 12 compares less, so completion could fall too late.
                if (timeModelTools.compare(validityPeriod.getValidUntil(),
                        latestProcessEnd) < 0) {
                    // tracing
                    String message = String.format(
                            "Template '%1$s' may not be completed after %2$s!",
                            instanceID, validityPeriod.getValidUntil());
                    logger.warning(message);
                    // disable time model usage
                    TimeManagerTools.downgradeUpdateStatus(currentStatus,
                            TimeModelUpdateStatus.NO_CALCULATION,
                            message);
                    // store probably updated time model update status
                    instanceTimeManager.updateTimeModelStatus(session,
                            currentStatus);
                }
            }
        }
    }

    /**
     * Returns the interval exactly as held by the read-only model; the caller treats null as
     * having no duration and skips its checks.
     */
    private Interval<TimeDistance> getProcessInstanceDuration(
            SessionToken session, UUID instanceID)
            throws DataSourceException {
        InstanceTimeModel timeModel = instanceTimeManager
                .getInstanceTimeModelReadonly(session, instanceID);
        return timeModel.getInstanceDuration();
    }

}
