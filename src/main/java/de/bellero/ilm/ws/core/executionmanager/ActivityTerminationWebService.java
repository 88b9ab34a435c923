package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.datamanagement.Transformation;
import de.bellero.ilm.model.datamanagement.WritingDataContainer;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.SneakyThrows;

/**
 * Service-specific web service class for the core activity terminating service.
 */
public class ActivityTerminationWebService extends AbstractSubResourceWebService<ActivityTermination>
{
	/**
	 * Turns ILM activity references into core references. It is set once in the constructor.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * Constructor
	 * requests required models.
	 *
	 * @throws ServiceNotKnownException if a model is not known
	 */
	public ActivityTerminationWebService(ActivityTermination service, AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException
	{
		// Any sub-resource web service can act as parent. The process model factory comes from its
		// service access, and the lookup throws ServiceNotKnownException if the factory is not
		// known.
		super(service, parent);
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}


	/**
	 * <p>Called when an {@link de.bellero.ilm.model.processmodel.Activity} has successfully completed. The data
	 * container (can be a write protected container) to identify the exit state and for process instance relevant
	 * data.
	 * </p><p>
	 * If the server is in primary mode, the activity must be in "running" state.
	 * If the server is in backup mode, the activity must be in "offered" state
	 * and the {@code FinishedBackupRecordingEnumeration} must be either CONTINUOUS_RECORDING or JUST_FINISHED_RECORDING.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param dc the data container for the completed activity
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided.
	 * @throws InvalidActivityStateException
	 * 			<ul>
	 * 				<li>If the server is in primary mode and the activity is not in the "running" state.</li>
	 * 				<li>If the server is in backup mode and the activity is not in the "offered" state.</li>
	 * 				<li>If the server is in backup mode but the recording state is not a backup record state.</li>
	 *			</ul>
	 */
	@SneakyThrows
	public void activityFinished(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotNull @Valid WritingDataContainer dc)
			throws ParameterException, InvalidActivityStateException
	{
		// The logger of DataContainer, not of this class, is handed to both the conversion and
		// IoTools.quiet.
		Logger lgr = getLogService().getClassSpecificJulLogger(DataContainer.class);
		// The try-with-resources closes the converted container once the core call returns or
		// throws. Its catch also covers exceptions from the conversion in the resource header and
		// from closing. Only InvalidActivityStateException is translated; anything else passes
		// through unchanged, checked exceptions included through @SneakyThrows.
		try (IoTools.Quiet<DataContainer> q = IoTools.quiet(lgr, Transformation.fromIlm(dc, lgr)))
		{
			// The core call receives the wrapped container, which stays open until the call
			// returns or throws.
			getService().activityFinished(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					q.getWrapped());
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Called when an {@link de.bellero.ilm.model.processmodel.Activity} has successfully completed till a
	 * savepoint. The activity is suspended and can be resumed at a later time. The data container (can be a write
	 * protected container) to identify the exit state and for process instance relevant data. Both,
	 * {@link #activityFinished} as well as {@link #activityReset} must be allowed to be called although the activity is
	 * in "suspended" state instead of "running" state.
	 * </p><p>
	 * If the server is in primary mode, the activity must be in "running" state.
	 * If the server is in backup mode, the activity must be in "offered" state
	 * and the {@code FinishedBackupRecordingEnumeration} must be either CONTINUOUS_RECORDING or JUST_FINISHED_RECORDING.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param dc the data container for the completed activity
	 * @param sp the name of the savepoint up to which the activity has worked
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided.
	 * @throws InvalidActivityStateException
	 * 			<ul>
	 * 				<li>If the server is in primary mode and the activity is not in the "running" state.</li>
	 * 				<li>If the server is in backup mode and the activity is not in the "offered" state.</li>
	 * 				<li>If the server is in backup mode but the recording state is not a backup record state.</li>
	 *			</ul>
	 *
	 * @see #activityFinished
	 */
	@SneakyThrows
	public void activitySuspended(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotNull @Valid WritingDataContainer dc, @Size(min = 1) String sp)
			throws ParameterException, InvalidActivityStateException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(DataContainer.class);
		// Same container handling as activityFinished. The @Size constraint rejects an empty
		// savepoint name but lets null through.
		try (IoTools.Quiet<DataContainer> q = IoTools.quiet(lgr, Transformation.fromIlm(dc, lgr)))
		{
			getService().activitySuspended(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					q.getWrapped(), sp);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Resets activity execution data without having rolled forward.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided.
	 * @throws InvalidActivityStateException
	 * 			thrown when the activity is not in "running" state.
	 */
	public void activityReset(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException
	{
		try
		{
			// No data container is involved here, so nothing needs closing. Without @SneakyThrows,
			// only the declared checked exceptions can leave this method.
			getService().activityReset(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act));
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Resets activity execution data without having rolled forward.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param sp the name of the savepoint up to which the activity has to undo work
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided.
	 * @throws InvalidActivityStateException
	 * 			thrown when the activity is not in "running" state.
	 */
	public void activityResetTo(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, String sp)
			throws ParameterException, InvalidActivityStateException
	{
		try
		{
			// Unlike activitySuspended, the savepoint name carries no constraint here and is
			// passed as given.
			getService().activityResetTo(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act), sp);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Called when an activity has failed.
	 * </p><p>
	 * If the server is in primary mode, the activity must be in "running" state.
	 * If the server is in backup mode, the activity must be in "offered" state
	 * and the {@code FinishedBackupRecordingEnumeration} must be either CONTINUOUS_RECORDING or JUST_FINISHED_RECORDING.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param errorCode the error code
	 * @param errorMsg the error details (optional)
	 * @param state the state the activity has failed from
	 * @param dc the data container for the failed activity
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided
	 * @throws InvalidActivityStateException
	 * 			<ul>
	 * 				<li>If the server is in primary mode and the activity is not in the "running" state.</li>
	 * 				<li>If the server is in backup mode and the activity is not in the "offered" state.</li>
	 * 				<li>If the server is in backup mode but the recording state is not a backup record state.</li>
	 *			</ul>
	 */
	@SneakyThrows
	public void activityFailed(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotNull Long errorCode, String errorMsg, String state, @NotNull @Valid WritingDataContainer dc)
			throws ParameterException, InvalidActivityStateException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(DataContainer.class);
		// Same container handling as activityFinished. errorMsg and state carry no constraint and
		// may be null.
		try (IoTools.Quiet<DataContainer> q = IoTools.quiet(lgr, Transformation.fromIlm(dc, lgr)))
		{
			// The core call takes the message, the state and then the error code, which differs
			// from the order of this method's parameters. Keep the two matched when either
			// signature changes.
			getService().activityFailed(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					q.getWrapped(), errorMsg, state, errorCode);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Called to notify the Execution Manager about a savepoint record.
	 * </p><p>
	 * If the server is in primary mode, the activity must be in "running" or "suspended" state.
	 * If the server is in backup mode, the activity must be in "offered" state
	 * and the {@code FinishedBackupRecordingEnumeration} must be either CONTINUOUS_RECORDING or JUST_FINISHED_RECORDING.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param dc the data container
	 * @param sp the name of the savepoint
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided
	 * @throws InvalidActivityStateException
	 * 			<ul>
	 * 				<li>If the server is in primary mode and the activity is not in the "running" state.</li>
	 * 				<li>If the server is in backup mode and the activity is not in the "offered" state.</li>
	 * 				<li>If the server is in backup mode but the recording state is not a backup record state.</li>
	 *			</ul>
	 */
	@SneakyThrows
	public void flushSavepoint(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotNull @Valid WritingDataContainer dc, @Size(min = 1) String sp)
			throws ParameterException, InvalidActivityStateException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(DataContainer.class);
		// Same container handling as activityFinished. The savepoint name must not be empty when
		// given, but may be null.
		try (IoTools.Quiet<DataContainer> q = IoTools.quiet(lgr, Transformation.fromIlm(dc, lgr)))
		{
			getService().flushSavepoint(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					q.getWrapped(), sp);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}


	/**
	 * <p>Replaces or inserts a data container in the data store. Will be executed automatically by the flushSavepoint
	 * function when a savepoint on a running activity is set partially or completely.
	 * </p><p>
	 * The container must have some data fields. Otherwise an "invalid argument" exception is thrown.
	 * The activity must be in the "running" state.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the activity
	 * @param dc the data container for the activity
	 *
	 * @throws ParameterException
	 * 			when <b>null</b> or inconsistent parameters are provided
	 * @throws InvalidActivityStateException
	 * 			May be thrown to indicate the activity is not in the "running" state
	 */
	@SneakyThrows
	public void flushDataContainer(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotNull @Valid WritingDataContainer dc)
			throws ParameterException, InvalidActivityStateException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(DataContainer.class);
		// Same container handling as activityFinished.
		try (IoTools.Quiet<DataContainer> q = IoTools.quiet(lgr, Transformation.fromIlm(dc, lgr)))
		{
			getService().flushDataContainer(
					de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					q.getWrapped());
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
	}
}
