/*
 * Lets remote clients report the progress of the task running in a runtime session. Each method
 * converts the caller's ilm session token and passes the session id on. It also translates the
 * core UnknownSessionException into its ilm counterpart.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service for a {@link RemoteProgressMonitor}: remote clients report the progress of the task
 * of the activity executed in a session.
 */
public class RemoteProgressMonitorWebService extends AbstractSubResourceWebService<RemoteProgressMonitor>
{
	/**
	 * No factories are needed, since only session tokens and plain values are converted.
	 */
	public RemoteProgressMonitorWebService(RemoteProgressMonitor service, AbstractSubResourceWebService<?> parent)
	{
		super(service, parent);
	}

	/**
	 * @param overallWorkUnits the number of work units of the task, null if unknown
	 */
	public void beginTask(@NotNull @Valid SessionToken session, @NotNull String sessionId,
			@Positive Integer overallWorkUnits) throws ParameterException, UnknownSessionException
	{
		try
		{
			// Null selects the core overload without a total; a value such as 10 is unboxed and
			// passed as 10 work units, and @Positive rules out 0 and negative totals.
			if (null == overallWorkUnits)
				getService().beginTask(Transformation.fromIlm(getSessionFactory(), session), sessionId);
			else
				getService().beginTask(Transformation.fromIlm(getSessionFactory(), session), sessionId,
						overallWorkUnits.intValue());
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			// The core exception is wrapped so clients see the ilm type declared by the method.
			throw new UnknownSessionException(use);
		}
	}

	public void progress(@NotNull @Valid SessionToken session, @NotNull String sessionId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			// Reports progress with no amount; how far it moves is left to the core monitor.
			getService().progress(Transformation.fromIlm(getSessionFactory(), session), sessionId);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	public void endTask(@NotNull @Valid SessionToken session, @NotNull String sessionId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			getService().endTask(Transformation.fromIlm(getSessionFactory(), session), sessionId);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	public void setTaskState(@NotNull @Valid SessionToken session, @NotNull String sessionId,
			@NotNull TaskState taskState) throws ParameterException, UnknownSessionException
	{
		try
		{
			// The core TaskState type is used directly in the signature, so it is passed without
			// conversion.
			getService().setTaskState(Transformation.fromIlm(getSessionFactory(), session), sessionId, taskState);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}
}
