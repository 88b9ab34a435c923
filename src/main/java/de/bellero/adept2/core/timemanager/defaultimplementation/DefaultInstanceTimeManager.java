/*
 * Instance-level time service that hands nearly every read, lock and update to an
 * InstanceTimeModelStorage. The read methods of InstanceTimeManager log a DataSourceException and
 * return null, while the lock and update methods let it pass to the caller. Building an instance
 * time model combines the template time model from DefaultTemplateTimeManager, the instance from
 * the process manager and the stored time context, then runs the configured time model checks and
 * stores the result under a lock only if the report is no worse than a warning. The storage's
 * locks follow a get-and-lock, update, unlock order, and init must run before any method that
 * needs the process manager.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheck;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckRunner;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.timemanager.InstanceTimeManager;
import de.bellero.adept2.core.timemanager.TimePrediction;
import de.bellero.adept2.core.timemanager.storage.InstanceTimeModelStorage;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;

public class DefaultInstanceTimeManager extends AbstractSubService implements InstanceTimeManager
{
	private final InstanceTimeModelStorage instanceTimeModelStorage;
	private final DefaultTimeManager timeManager;

	private final DefaultTemplateTimeManager templateTimeManager;
	private final TimeModelFactory timeModelFactory;

	/**
	 * Null until init runs, so getInstance and createAndLockInstanceTimeModel depend on init
	 * having been called.
	 */
	private ProcessManager processManager;

	public DefaultInstanceTimeManager(DefaultTimeManager timeManager, TimeModelFactory timeModelFactory,
			DefaultTemplateTimeManager templateTimeManager, InstanceTimeModelStorage instanceTimeModelStorage)
	{
		super(timeManager);
		this.timeManager = timeManager;
		this.instanceTimeModelStorage = instanceTimeModelStorage;
		this.timeModelFactory = timeModelFactory;
		this.templateTimeManager = templateTimeManager;
	}

	@Override
	public void init() throws AbortServiceException
	{
		processManager = timeManager.getProcessManager();
	}

	@Override
	public InstanceTimeContext getInstanceTimeContext(SessionToken sessionToken, UUID instanceID)
	{
		try
		{
			// The read takes no lock; a data source failure ends up as null, just like a missing
			// context, so callers cannot tell the two apart.
			InstanceTimeContext instanceTimeData = instanceTimeModelStorage.getInstanceTimeContextReadonly(instanceID);
			return instanceTimeData;
		} catch (DataSourceException e)
		{
			logger.log(Level.SEVERE, "DataSourceException", e);
			return null;
		}
	}

	@Override
	public TimePrediction getTimePrediction(SessionToken sessionToken, UUID instanceID)
	{

		return null;
	}

	/**
	 * Runs every configured time model check through one TimeModelCheckRunner, adds the findings
	 * to report and returns the runner's verdict.
	 */
	private boolean checkTimeModel(SessionToken session, TimeModel timeModel, CheckReport report)
	{
		boolean ret = true;
		TimeModelCheck[] checks = timeManager.getTimeModelChecks(session);
		TimeModelCheck allChecks = new TimeModelCheckRunner(false, checks);
		ret &= allChecks.performCheck(timeModel, report);

		return ret;
	}

	/**
	 * Returns the underlying instance time model storage.
	 * 
	 * @return the instance time model storage
	 */
	public InstanceTimeModelStorage getStorage()
	{
		return instanceTimeModelStorage;
	}

	public void updateTimeModelStatus(SessionToken session, TimeModelStatus status) throws LockException
	{
		// The comparison uses enum declaration order, so NO_UPDATE itself and any constant
		// declared before it take this branch and require a stored time model for the instance.
		if (status.getTimeModelUpdateStatus().ordinal() <= TimeModelStatus.TimeModelUpdateStatus.NO_UPDATE.ordinal())
		{
			try
			{
				if (!instanceTimeModelStorage.hasTimeModelForInstance(status.getInstanceID()))
				{
					throw new IllegalStateException(
							String.format("Time Model Update for instance '%1$s' may only be enabled in case there is a valid time model available", status.getInstanceID()));
				}
			} catch (DataSourceException e)
			{
				// If the storage lookup fails, the exception is the same as for a missing model,
				// and the DataSourceException is not attached as its cause.
				throw new IllegalStateException(
						String.format("Time Model Update for instance '%1$s' may only be enabled in case there is a valid time model available", status.getInstanceID()));
			}
		}

		try
		{
			instanceTimeModelStorage.updateTimeModelStatus(session, status);
		} catch (DataSourceException e)
		{
			// A storage write failure is only logged, so the caller gets no signal, whereas a
			// LockException from the storage does reach the caller.
			logger.log(Level.SEVERE, "DataSourceException", e);
		}
	}

	/**
	 * Returns null on a data source failure, so callers must check for null before they use or
	 * unlock the status.
	 */
	public ChangeableTimeModelStatus getAndLockTimeModelStatus(SessionToken session, UUID instanceID)
	{
		try
		{
			return instanceTimeModelStorage.getAndLockTimeModelStatus(session, instanceID);
		} catch (DataSourceException e)
		{
			logger.log(Level.SEVERE, "DataSourceException", e);
			return null;
		}
	}

	/**
	 * Releases the status lock taken by getAndLockTimeModelStatus for the same session and
	 * instance.
	 */
	public void unlockTimeModelStatus(SessionToken session, UUID instanceID) throws LockException
	{
		instanceTimeModelStorage.unlockTimeModelStatus(session, instanceID);
	}

	@Override
	public TimeModelStatus getTimeModelStatusReadonly(UUID instanceID)
	{
		try
		{
			return instanceTimeModelStorage.getTimeModelStatusReadonly(instanceID);
		} catch (DataSourceException e)
		{
			logger.log(Level.SEVERE, "DataSourceException", e);
			return null;
		}
	}

	/**
	 * Unlike getInstanceTimeContext, this passes DataSourceException through; the lock it takes is
	 * released with unlockInstanceTimeContext.
	 */
	public UpdateableInstanceTimeContext getAndLockInstanceTimeContext(SessionToken session, UUID instanceID) throws DataSourceException
	{
		return instanceTimeModelStorage.getAndLockInstanceTimeContext(session, instanceID);
	}

	public void updateInstanceTimeContext(SessionToken session, InstanceTimeContext timeData) throws LockException, DataSourceException
	{
		instanceTimeModelStorage.updateInstanceTimeContext(session, timeData);

	}

	public void unlockInstanceTimeContext(SessionToken session, UUID instanceID) throws LockException
	{
		instanceTimeModelStorage.unlockInstanceTimeContext(session, instanceID);
	}

	/**
	 * Creates and locks a new context; as with getAndLockInstanceTimeContext, the caller updates
	 * it and then releases it with unlockInstanceTimeContext.
	 */
	public UpdateableInstanceTimeContext createAndLockInstanceTimeContext(SessionToken session, UUID instanceID) throws DataSourceException
	{
		return instanceTimeModelStorage.createAndLockInstanceTimeContext(session, instanceID);
	}

	private Instance getInstance(SessionToken parentSession, UUID instanceID)
	{
		// The instance lookup runs in a sub-session derived from the caller's session by the time
		// manager.
		SessionToken session = subSession(parentSession);
		Instance instance = processManager.getInstanceManager().getInstance(session, instanceID);
		return instance;
	}

	private SessionToken subSession(SessionToken parentSession)
	{
		return timeManager.subSession(parentSession);
	}

	/**
	 * Returns the built model whether or not it was stored: with no template model, a FAILURE
	 * entry is added and null is returned; if the checks fail, the model comes back unstored and
	 * unlocked. After a successful store the instance's time model lock is still held, and the
	 * caller must release it with unlockTimeModel.
	 */
	public UpdateableInstanceTimeModel createAndLockInstanceTimeModel(SessionToken session, UUID templateID, UUID instanceID, CheckReport checkReport)
			throws DataSourceException
	{
		UpdateableInstanceTimeModel timeModel = null;
		// The template time manager may build and store the template time model on demand if it is
		// not stored yet.
		TemplateTimeModel templateTimeModel = templateTimeManager.getTimeModel(session, templateID);

		if (templateTimeModel != null)
		{
			Instance instance = getInstance(session, instanceID);
			InstanceTimeContext timeContext = instanceTimeModelStorage.getInstanceTimeContextReadonly(instanceID);
			// The factory result is cast, so it must be an UpdateableInstanceTimeModel or a
			// ClassCastException follows.
			timeModel = (UpdateableInstanceTimeModel) timeModelFactory.createTimeModelForInstance(instance, timeContext, templateTimeModel);
			checkTimeModel(session, timeModel, checkReport);

			// This reads the whole report, including entries added before this call: a report
			// holding only WARNING entries leads to a store, while any FAILURE entry, even an
			// earlier one, skips it.
			if (checkReport.getCheckResult().ordinal() <= CheckReport.ResultType.WARNING.ordinal())
			{
				// The lock is taken before the write and is released in this method only if the write fails.
				instanceTimeModelStorage.lockInstanceTimeModel(session, instanceID);
				try
				{
					instanceTimeModelStorage.updateInstanceTimeModel(session, instanceID, timeModel);

				} catch (DataSourceException e)
				{
					// Store failures release the lock and are passed on to the caller.
					logger.log(Level.SEVERE, "DataSourceException", e);
					// The lock is released before rethrowing, so a failed write does not leave the
					// instance's time model locked.
					releaseInstanceTimeModelLock(session, instanceID);
					throw e;
				} catch (LockException e)
				{
					logger.log(Level.SEVERE, "LockException", e);
					releaseInstanceTimeModelLock(session, instanceID);
					// The LockException is wrapped so the method only declares
					// DataSourceException.
					throw new DataSourceException(e);
				}
			}
		} else
		{
			// The empty URI array means the entry refers to no process element.
			checkReport.addReportEntry("General", CheckReport.ResultType.FAILURE, "No template time model available!", new URI[] {});
		}
		return timeModel;
	}

	/**
	 * An unlock failure is logged only as a warning, so it cannot replace the exception that
	 * triggered the release.
	 */
	private void releaseInstanceTimeModelLock(SessionToken session, UUID instanceID)
	{
		try
		{
			instanceTimeModelStorage.unlockInstanceTimeModel(session, instanceID);
		} catch (LockException e)
		{
			logger.log(Level.WARNING, "LockException", e);
		}
	}

	/**
	 * Releases the lock left by createAndLockInstanceTimeModel or getAndLockTimeModel.
	 */
	public void unlockTimeModel(SessionToken session, UUID instanceID) throws LockException
	{
		instanceTimeModelStorage.unlockInstanceTimeModel(session, instanceID);
	}

	public UpdateableInstanceTimeModel getAndLockTimeModel(SessionToken session, UUID instanceID) throws DataSourceException
	{
		return instanceTimeModelStorage.getAndLockInstanceTimeModel(session, instanceID);
	}

	@Override
	public InstanceTimeModel getInstanceTimeModelReadonly(SessionToken session, UUID instanceID) throws DataSourceException
	{
		// The session is not used; the storage read takes no lock.
		return instanceTimeModelStorage.getInstanceTimeModelReadonly(instanceID);
	}

	public void updateTimeModel(SessionToken session, UpdateableInstanceTimeModel timeModel)
	{

	}
}
