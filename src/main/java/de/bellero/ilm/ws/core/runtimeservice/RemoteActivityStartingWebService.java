/*
 * Exposes a remote activity-starting service as a web sub-resource, converting ILM session tokens,
 * activity references, contexts and exceptions to and from their adept2 counterparts on every
 * call. startActivity and resumeActivity forward to the wrapped service. When a callback is given,
 * they also pass the demultiplexer's URIs as message listeners and register a wrapped callback
 * under the session id that the service returned. Batch context lookups merge successes and
 * per-activity failures into one list. That list is served through the remote-iterator sub-service
 * created here, which shutdown stops after the base shutdown.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageRespondingCallback;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.IncompleteSessionContext;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.SessionContextResponse;
import de.bellero.ilm.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.runtimeenvironment.ScRemoteIteratorWebService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class RemoteActivityStartingWebService extends AbstractSubResourceWebService<RemoteActivityStarting> {

	/**
	 * Iterator lifetime settings copied from the parent at construction; getSimpleSessionContexts
	 * hands both to every remote iterator it creates.
	 */
	protected final long REM_IT_INIT_ALIVE_TIME;
	protected final long REM_IT_ALIVE_TIME_EXTENSION;
	protected final ScRemoteIteratorWebService sriws;
	protected final ProcessModelFactory pmf;
	protected final MessageDemux md;
	/**
	 * Cached once from the demultiplexer; handed to the service as listener addresses only when a
	 * caller supplies a callback.
	 */
	protected final URI[] mdUris;
	/**
	 * Milliseconds a plain (non-responding) callback's reply is awaited before the dispatch is
	 * reported as timed out.
	 */
	protected final long dispatchTimeout;

	public RemoteActivityStartingWebService(RemoteActivityStarting service, RuntimeServiceWebService parent, MessageDemux md, long dispatchTimeout) throws ServiceNotKnownException {
		super(service, parent);
		this.REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
		this.REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
		// The iterator sub-service is created with this instance as its parent, and its lifecycle
		// is tied to this object's shutdown.
		this.sriws = new ScRemoteIteratorWebService(this);

		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
		// The process model factory is looked up by name once and reused to turn every ILM
		// activity reference into an adept2 reference.
		this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		this.md = md;
		this.mdUris = md.getUris();
		this.dispatchTimeout = dispatchTimeout;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// The sub-service is stopped after the base shutdown, so iterators it still holds end with
		// their parent.
		this.sriws.shutdown();
	}

	public ScRemoteIteratorWebService getScRemoteIteratorWebService() {
		return this.sriws;
	}

	@NotNull
	@Valid
	public SimpleSessionContext startActivity(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid EbpInstanceReference activity,
			@Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
			ExecutionMessageCallback callback)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {

		// A null mode falls back to PRODUCTION, the same value the @Default annotation declares.
		if (null == executionMode) {
			executionMode = ProcessConstants.ExecutionMode.PRODUCTION;
		}
		// With no callback this stays null, so the service gets no listener addresses and nothing
		// is registered with the demultiplexer.
		URI[] emListener = null;

		if (null != callback) {
			emListener = this.mdUris;
		}

		try {
			// The converted token is kept because both the listener registration and the wrapper's
			// later unregistration need the same token object.
			de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
			SimpleSessionContext ret = de.bellero.ilm.model.runtimeenvironment.Transformation
					.toIlm(this.getService().startActivity(
							st,
							de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity),
							executionMode,
							emListener), getLogger());

			// Registration follows the service call because the session id is known only from the
			// returned context.
			if (null != callback) {
				this.md.registerListener(st, ret.sessionId, wrap(st, callback));
			}

			return ret;
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	@NotNull
	@Valid
	public SimpleSessionContext resumeActivity(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid EbpInstanceReference activity,
			ExecutionMessageCallback callback)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {

		// Same flow as startActivity but without an execution mode, since the resumed activity
		// keeps its existing session.
		URI[] emListener = null;

		if (null != callback) {
			emListener = this.mdUris;
		}

		try {
			de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
			SimpleSessionContext ret = de.bellero.ilm.model.runtimeenvironment.Transformation
					.toIlm(this.getService().resumeActivity(
							st,
							de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity),
							emListener), getLogger());

			if (null != callback) {
				this.md.registerListener(st, ret.sessionId, wrap(st, callback));
			}

			return ret;
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	/**
	 * Picks one of two adapters by callback type, and both unregister themselves from the
	 * demultiplexer when execution ends. A responding callback returns its reply directly, so its
	 * timed dispatch always reports TRUE. A plain callback only receives a notification, and its
	 * reply must arrive separately through the demultiplexer.
	 */
	protected ExecutionMessageNotification wrap(final de.bellero.adept2.base.sessionmanagement.SessionToken st, final ExecutionMessageCallback callback) {
		ExecutionMessageNotification ret = null;

		if (callback instanceof ExecutionMessageRespondingCallback) {
			ret = new ExecutionMessageNotification() {
				@Override
				public ReplyMessage<?> dispatch(ExecutionMessage message) {
					return de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation
							.fromIlm(((ExecutionMessageRespondingCallback) callback)
									.dispatch(de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.toIlm(message)));
				}

				@Override
				public SerialisablePair<ReplyMessage<?>, Boolean> dispatchTimeout(ExecutionMessage message) {
					ReplyMessage<?> rm = de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation
							.fromIlm(((ExecutionMessageRespondingCallback) callback)
									.dispatch(de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.toIlm(message)));
					// No waiting happens here, so the flag is always TRUE even if the callback
					// returned null.
					return new SerialisablePair<>(rm, Boolean.TRUE);
				}

				@Override
				public void executionTerminated(String sessionId) {
					// Removes exactly this notification object, registered under the captured
					// token and the terminated session's id.
					RemoteActivityStartingWebService.this.md.unregisterListener(st, sessionId, this);
				}
			};
		} else {
			ret = new ExecutionMessageNotification() {
				@Override
				public ReplyMessage<?> dispatch(ExecutionMessage message) {
					// Delegates to the timed variant and drops the flag, so a timed-out reply
					// comes back as null.
					return this.dispatchTimeout(message).getFirst();
				}

				@Override
				public SerialisablePair<ReplyMessage<?>, Boolean> dispatchTimeout(ExecutionMessage message) {
					// The future is registered under the session and message id before the
					// callback is notified, so it already exists when the reply is delivered.
					Future<de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage<?>> f = RemoteActivityStartingWebService.this.md
							.registerNotification(message.getSessionID(), message.getMessageID());

					callback.notify(de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.toIlm(message));

					ReplyMessage<?> first = null;
					Boolean second;

					// Waits at most dispatchTimeout ms. For example, with 5000, a reply after 3000
					// ms yields (reply, TRUE), and no reply by 5000 ms yields (null, FALSE).
					try {
						first = de.bellero.ilm.model.runtimeenvironment.messages.execution.Transformation.fromIlm(
								f.get(RemoteActivityStartingWebService.this.dispatchTimeout, TimeUnit.MILLISECONDS));
						second = Boolean.TRUE;
					} catch (InterruptedException ie) {
						String msg = "Interrupted while waiting for the reply to message '%s' of session '%s'.";
						msg = String.format(msg, Long.valueOf(message.getMessageID()), message.getSessionID());
						// Interruption is not swallowed here but turned into an
						// InternalServiceException that names the message and session.
						throw new InternalServiceException(msg, ie);
					} catch (ExecutionException ee) {
						String msg = "An exception occurred while replying to message '%s' of session '%s'. The stack is from the replying thread.";
						msg = String.format(msg, Long.valueOf(message.getMessageID()), message.getSessionID());
						// The cause is unwrapped so the reported stack is the one from the thread
						// that produced the reply.
						throw new InternalServiceException(msg, ee.getCause());
					} catch (TimeoutException te) {

						Logger logger = RemoteActivityStartingWebService.this.getLogger();

						// A timeout is not an error here; it is logged only when INFO is enabled,
						// and the check avoids building the message otherwise.
						if (logger.isLoggable(Level.INFO)) {
							String msg = "The timeout of %,d elapsed while waiting for the reply to message '%s' of session '%s'.";
							msg = String.format(msg, Long.valueOf(RemoteActivityStartingWebService.this.dispatchTimeout), Long.valueOf(message.getMessageID()), message.getSessionID());
							logger.log(Level.INFO, msg, te);
						}

						// first stays null in this branch, so the pair reports a missing reply
						// with a FALSE flag.
						second = Boolean.FALSE;
					}

					return new SerialisablePair<>(first, second);
				}

				@Override
				public void executionTerminated(String sessionId) {
					RemoteActivityStartingWebService.this.md.unregisterListener(st, sessionId, this);
				}
			};
		}

		return ret;
	}

	@NotNull
	@Valid
	public IncompleteSessionContext getSimpleSessionContext(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity, @Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
		// Same defaulting and exception translation as startActivity, but it returns an incomplete
		// context and registers no listener.
		if (null == executionMode) {
			executionMode = ProcessConstants.ExecutionMode.PRODUCTION;
		}

		try {
			return de.bellero.ilm.model.runtimeenvironment.Transformation
					.toIlmInc(this.getService().getSimpleSessionContext(
							Transformation.fromIlm(getSessionFactory(), session),
							de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity),
							executionMode), getLogger());
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}

	}

	/**
	 * Looks up contexts for many activities in one service call and returns an iterator handle
	 * over the merged responses. For example, with three activities where two succeed and one
	 * fails, the list holds two context responses and one exception response, provided none of the
	 * values are null.
	 */
	@Valid
	public ScInitialRemoteIteratorData getSimpleSessionContexts(
			@NotNull @Valid SessionToken session,
			@NotEmpty Collection<@Valid EbpInstanceReference> activities,
			@Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
			@Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {

		if (null == executionMode) {
			executionMode = ProcessConstants.ExecutionMode.PRODUCTION;
		}
		@SuppressWarnings("null")
		Collection<EBPInstanceReference> jActs = CollectionTools
				.transformColl(
						activities,
						a -> de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, a));

		Pair<Map<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> pair = this
				.getService()
						.getSimpleSessionContexts(Transformation.fromIlm(getSessionFactory(), session), jActs, executionMode);

		// Capacity is the sum of both map sizes, the most entries the two loops can add.
		Collection<SessionContextResponse> list = new ArrayList<>(pair.getFirst().size() + pair.getSecond().size());
		IncompleteSessionContext isc;
		SessionContextResponse scr;
		IlmException ie;

		for (Map.Entry<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext> entry : pair.getFirst().entrySet()) {
			// A null context converts to null and is skipped, so that activity gets no response
			// entry.
			isc = ObjectTools.transformNullSafe(entry.getValue(), sc -> de.bellero.ilm.model.runtimeenvironment.Transformation.toIlmInc(sc, getLogger()));

			if (null != isc) {
				scr = new SessionContextResponse();
				// Keys are converted back to ILM references so callers can match each response to
				// the activity they asked for.
				scr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				scr.context = isc;

				list.add(scr);
			}
		}

		for (Map.Entry<EBPInstanceReference, Throwable> entry : pair.getSecond().entrySet()) {
			// Failures are converted to IlmException, and a null throwable is skipped in the same
			// way as a null context.
			ie = ObjectTools.transformNullSafe(entry.getValue(), t -> de.bellero.ilm.util.Transformation.toIlm(t));

			if (null != ie) {
				scr = new SessionContextResponse();
				scr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				scr.exception = ie;

				list.add(scr);
			}
		}

		@SuppressWarnings("null")
		RemoteIterator<List<SessionContextResponse>> ri = new MemoryBasedCopyingRemoteIterator<>(list, this.REM_IT_INIT_ALIVE_TIME, this.REM_IT_ALIVE_TIME_EXTENSION, getLogger());

		// The sub-service registers the iterator and builds the initial data from it, receiving
		// count, which must be positive when given.
		return this.sriws.init(ri, count);
	}
}
