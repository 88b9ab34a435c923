/*
 * Exposes a remote runtime environment as a web-service sub-resource. Each call converts the ilm
 * session token (and any data context or reply) into the adept2 model, delegates to the wrapped
 * service, and converts results back. Every method turns the adept2 UnknownSessionException into
 * the ilm one. Replies go first to the MessageDemux shared with sibling services and reach the
 * wrapped service only when the demux rejects them. Data contexts are converted with a
 * RuntimeEnvironmentFactory that the constructor resolves once.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class RemoteRuntimeEnvironmentWebService
		extends
		AbstractSubResourceWebService<RemoteRuntimeEnvironment>
{
	/**
	 * Model factory used by every data-context conversion in this class; it is looked up once, so
	 * later calls all share the same instance.
	 */
	protected final RuntimeEnvironmentFactory	ref;
	/**
	 * Demultiplexer handed in by the parent; replyMessage asks it before the wrapped service.
	 */
	protected final MessageDemux				md;

	/**
	 * Throws ServiceNotKnownException when the superclass or the factory lookup throws it, so no
	 * instance exists without a factory.
	 */
	public RemoteRuntimeEnvironmentWebService(
			RemoteRuntimeEnvironment service,
			AbstractSubResourceWebService<?> parent,
			MessageDemux md) throws ServiceNotKnownException
	{
		super(service, parent);

		// The factory comes through the parent's service metadata, so the parent must already
		// carry its metadata when this sub-resource is built.
		ServiceAccess sa = parent.getServiceMetaData().getServiceAccess();
		this.ref = sa.getModelFactory("RuntimeEnvironmentFactory",
				RuntimeEnvironmentFactory.class);

		this.md = md;
	}

	/**
	 * Asks the wrapped service for the activity instance and converts it to the ilm model; a null
	 * from the service is returned as null instead of being converted.
	 */
	@Valid
	public ActivityInstance getLocalisedActivityInstance(
			@NotNull @Valid SessionToken session, @NotNull String sessionId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			// The ilm token is converted through the session factory on each call; this class
			// keeps no converted token between calls.
			de.bellero.adept2.model.execution.ActivityInstance ret = getService().getLocalisedActivityInstance(
					Transformation.fromIlm(getSessionFactory(), session), sessionId);

			return ObjectTools.transformNullSafe(ret, ai -> de.bellero.ilm.model.execution.Transformation.toIlm(ai,
					getLogger()));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			// The adept2 exception is passed in as the cause, so callers see the ilm type while
			// the original detail stays attached.
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Returns null, not an empty list, when the service gives null or an empty list; for example,
	 * an empty result reaches the caller as null.
	 */
	public List<@Valid ExecutionMessage> getUnrepliedRequests(
			@NotNull @Valid SessionToken session, @NotNull String sessionId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			List<ExecutionMessage> ret = null;

			List<de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage> list = getService().getUnrepliedRequests(
					Transformation.fromIlm(getSessionFactory(), session), sessionId);
			// The transformation is skipped for null and empty input, which is why ret stays null
			// in both cases.
			if (null != list && !list.isEmpty())
				ret = CollectionTools.transformList(list,
						de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation::toIlm);

			return ret;
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Returns true if either the local demux or the wrapped service accepted the reply, and false
	 * only when both declined.
	 */
	@NotNull
	public Boolean replyMessage(@NotNull @Valid SessionToken session,
			@NotNull @Valid ReplyMessage<?> reply) throws ParameterException,
			UnknownSessionException
	{
		try
		{
			// The ilm reply is offered to the demux unchanged; only if it reports false is the
			// reply converted and sent with the converted session to the wrapped service, whose
			// answer becomes the result. On the demux path the session token is not used.
			boolean ret = md.reply(reply);
			if (!ret)
			{
				ret = getService().replyMessage(
						Transformation.fromIlm(getSessionFactory(), session),
						de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.fromIlm(reply));
			}

			return ret;
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	public byte[] getApplicationState(@NotNull @Valid SessionToken session,
			@NotNull String sessionId, String savepointId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			return getService().getApplicationState(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					savepointId);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	public String getLastSavepoint(@NotNull @Valid SessionToken session,
			@NotNull String sessionId)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			return getService().getLastSavepoint(
					Transformation.fromIlm(getSessionFactory(), session), sessionId);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * The byte array is passed to the wrapped service as given, with no conversion or length check
	 * here.
	 */
	public void setApplicationState(@NotNull @Valid SessionToken session,
			@NotNull String sessionId, byte[] applicationState)
			throws ParameterException, UnknownSessionException
	{
		try
		{
			getService().setApplicationState(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					applicationState);
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Converts an optional data context and records a savepoint under the given name.
	 */
	public void setSavepoint(@NotNull @Valid SessionToken session,
			@NotNull String sessionId, @NotEmpty String savepoint,
			@Default("true") Boolean flush,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		// Mirrors the @Default("true") declaration, so a caller that omits flush makes the service
		// receive true; without this the unboxing below would throw NullPointerException.
		if (null == flush)
			flush = Boolean.TRUE;

		// The logger belongs to the adept2 DataContext class and is handed to the conversion; it
		// is fetched even when dataContext is null.
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			// A null dataContext is forwarded as null rather than converted; the same pattern
			// repeats in the lifecycle methods below.
			getService().setSavepoint(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					savepoint, flush.booleanValue(),
					ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Reports a suspended application, converting the optional data context the same way as
	 * setSavepoint.
	 */
	public void applicationSuspended(@NotNull @Valid SessionToken session,
			@NotNull String sessionId,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			getService().applicationSuspended(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Reports a reset of the application; the data context is optional and converted as in
	 * setSavepoint.
	 */
	public void applicationReset(@NotNull @Valid SessionToken session,
			@NotNull String sessionId,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			getService().applicationReset(Transformation.fromIlm(getSessionFactory(), session),
					sessionId, ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * savepoint is not constrained here and reaches the service unchanged, even when null.
	 */
	public void applicationResetTo(@NotNull @Valid SessionToken session,
			@NotNull String sessionId, String savepoint,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			getService().applicationResetTo(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					savepoint, ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Same conversion and exception handling as applicationReset, with no savepoint name supplied
	 * by the caller.
	 */
	public void applicationResetToPreviousSavepoint(
			@NotNull @Valid SessionToken session, @NotNull String sessionId,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			getService().applicationResetToPreviousSavepoint(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * Reports that the application closed, forwarding an optional converted data context.
	 */
	public void applicationClosed(@NotNull @Valid SessionToken session,
			@NotNull String sessionId,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			getService().applicationClosed(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					ObjectTools.transformNullSafe(dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}

	/**
	 * errorCode must be non-null because it is unboxed below; a null would throw
	 * NullPointerException before the service is called.
	 */
	public void applicationFailed(@NotNull @Valid SessionToken session,
			@NotNull String sessionId, @NotNull Long errorCode, String errorMsg,
			String state,
			@Valid de.bellero.ilm.model.runtimeenvironment.DataContext dataContext)
			throws ParameterException, UnknownSessionException
	{
		Logger lgr = getLogService().getClassSpecificJulLogger(
				de.bellero.adept2.model.runtimeenvironment.DataContext.class);

		try
		{
			// The service takes errorMsg and state before errorCode, so the argument order differs
			// from this method's own parameter list.
			getService().applicationFailed(
					Transformation.fromIlm(getSessionFactory(), session), sessionId,
					errorMsg, state, errorCode.longValue(), ObjectTools.transformNullSafe(
							dataContext,
							dc -> de.bellero.ilm.model.runtimeenvironment.Transformation.fromIlm(
									ref, dc, lgr)));
		}
		catch (de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
		{
			throw new UnknownSessionException(use);
		}
	}
}
