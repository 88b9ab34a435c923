package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The default implementation of {@link RemoteActivityStarting}. 
 * 
 */
public class DefaultRemoteActivityStarting extends AbstractSubService<AbstractADEPT2Service> implements RemoteActivityStarting {
	private final Registry registry;

	private final SessionFactory sessionFactory;

	/**
	 * The pending start/resume requests (activity and requesting agent) mapped
	 * to their result, i.e. either the session context or the throwable that
	 * occurred. A value of null denotes that no result has been signalled yet.
	 * Entries are removed together with the ones in {@link #notifications}.
	 * 
	 * @see ClientQA#equals(Object) for details on client identification
	 */
	protected Map<Pair<EBPInstanceReference, ClientQA>, Pair<SimpleSessionContext, Throwable>> sessionContexts;

	/**
	 * The pending start/resume requests (activity and requesting agent) mapped
	 * to the {@link ExecutionMessageNotification} resolved for the request.
	 * Entries are removed together with the ones in {@link #sessionContexts}.
	 * 
	 * @see ClientQA#equals(Object) for details on client identification
	 */
	protected Map<Pair<EBPInstanceReference, ClientQA>, ExecutionMessageNotification> notifications;

	/**
	 * The factory to create data contexts and simple session contexts.
	 */
	protected RuntimeEnvironmentFactory rteFactory;

	/**
	 * Creates a new {@link DefaultRemoteActivityStarting} for the given
	 * parameters.
	 * 
	 * @param service
	 *            For delegating thread handling and such to the respective
	 *            service.
	 * @param registry
	 *            the registry
	 * @param sessionFactory
	 *            a session factory
	 */
	public DefaultRemoteActivityStarting(AbstractADEPT2Service service, Registry registry, SessionFactory sessionFactory) {
		super(service);
		this.registry = registry;
		this.sessionFactory = sessionFactory;

		// must ensure atomicity of querying sessionContexts and modifying
		// notifications
		this.sessionContexts = Collections.synchronizedMap(new HashMap<Pair<EBPInstanceReference, ClientQA>, Pair<SimpleSessionContext, Throwable>>());
		// This map is a plain HashMap. Every access to it must hold the sessionContexts lock, so
		// that a check on one map and the update of the other happen atomically.
		this.notifications = new HashMap<Pair<EBPInstanceReference, ClientQA>, ExecutionMessageNotification>();
	}

	/**
	 * Sets the runtime environment factory to use.
	 * 
	 * @param rtef
	 *            the factory
	 */
	public void init(RuntimeEnvironmentFactory rtef) {
		this.rteFactory = rtef;
	}

	/**
	 * @see RemoteActivityStarting#startActivity(SessionToken,
	 *      EBPInstanceReference,
	 *      de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode,
	 *      URI[])
	 */
	@Override
	public SimpleSessionContext startActivity(
		SessionToken session,
		EBPInstanceReference activity,
		ProcessConstants.ExecutionMode executionMode, URI[] exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException {
		// Every sessionActive call is paired with a sessionFinished call in a finally block, even
		// when starting throws.
		super.sessionActive(session);
		try {
			return this.startOrResumeActivity(session, activity, executionMode, exeMsgListener);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * @see RemoteActivityStarting#resumeActivity(SessionToken,
	 *      EBPInstanceReference, URI[])
	 */
	@Override
	public SimpleSessionContext resumeActivity(
		SessionToken session,
		EBPInstanceReference activity,
		URI[] exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException {
		super.sessionActive(session);
		try {
			// A null execution mode is how startOrResumeActivity selects resuming instead of
			// starting.
			return this.startOrResumeActivity(session, activity, null, exeMsgListener);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * @see RemoteActivityStarting#getSimpleSessionContext(SessionToken,
	 *      EBPInstanceReference,
	 *      de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode)
	 */
	@Override
	public SimpleSessionContext getSimpleSessionContext(
		SessionToken session,
		EBPInstanceReference activity,
		ProcessConstants.ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException {
		ArgChecks.notNull(activity, "activity");

		super.sessionActive(session);
		try {
			// As in startOrResumeActivity, the caller's activity reference is modified to carry
			// this service's URIs.
			activity.setRuntimeManagerURIs(this.getURIs());
			ActivityStarting activityStarting = this.registry.getService(
				session,
				activity.getExecutionManagerURIs(),
				ExecutionManager.class).getActivityStarting();
			ExecutionContext execContext = activityStarting.getExecutionContext(session, activity);
			ActivityInstance actInst = (ActivityInstance) execContext.getEBPInstance();
			SerialisableDataContext dataContext = this.rteFactory.createSerialisableDataContext(
				session,
				execContext.getDataContainer(),
				actInst);

			SimpleSessionContext ret = this.rteFactory.createSimpleSessionContext(
				null,
				activity,
				dataContext,
				actInst,
				executionMode,
				execContext.getCurrentEnquiry(),
				execContext.getRepliedEnquiry(),
				null);

			return ret;
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not get simple session context for activity '%s' since the required services could not be " + "retrieved. Ignoring request. Check the configuration.";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, snke);
		} catch (NoSuchParameterException nspe) {
			String msg = "Could not create the data context for activity '%s' since not all parameter of the activity " + "instance are in the data container. This seems to be an implementation problem.";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, nspe);
		} catch (InvalidDataTypeException idte) {
			String msg = "Could not create the data context for activity '%s' since the data types of the parameter of the " + "activity instance differ from the ones in the data container. This seems to be an implementation problem.";
			msg = String.format(msg, activity);
			throw new InternalServiceException(msg, idte);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * @see RemoteActivityStarting#getSimpleSessionContexts(SessionToken,
	 *      Collection,
	 *      de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode)
	 */
	@Override
	public Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> getSimpleSessionContexts(
		SessionToken session,
		Collection<EBPInstanceReference> activities,
		ProcessConstants.ExecutionMode executionMode) {
		// An empty collection is rejected by ArgChecks before the session is marked active.
		ArgChecks.notEmpty(activities, "activities");

		super.sessionActive(session);
		try {

			Map<EBPInstanceReference, SimpleSessionContext> ret1 = new HashMap<EBPInstanceReference, SimpleSessionContext>(activities.size());
			Map<EBPInstanceReference, Throwable> ret2 = new HashMap<EBPInstanceReference, Throwable>(activities.size());
			for (EBPInstanceReference activity : activities) {
				try {
					// Each activity gets its own child session and its own try block, so one
					// failure does not stop the others.
					SessionToken subSession = this.sessionFactory.getChildSession(session, this.getURIs());
					ret1.put(activity, this.getSimpleSessionContext(subSession, activity, executionMode));
				} catch (Throwable t) {
					// Only VirtualMachineError escapes. Every other throwable, including other
					// errors, is recorded against its activity.
					if (t instanceof VirtualMachineError) {
						throw (VirtualMachineError) t;
					}
					ret2.put(activity, t);
				}
			}

			return Pair.pair(ret1, ret2);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Signals the successful start/resume of the given activity for the
	 * corresponding request of
	 * {@link #startOrResumeActivity(SessionToken, EBPInstanceReference, ProcessConstants.ExecutionMode, URI[])}.
	 * The request must have been made at this service.
	 * 
	 * @param activity
	 *            The activity that has been started/resumed
	 * @param qa
	 *            The qualified agent that requested the start/resume
	 * @param sessionContext
	 *            the simple session context
	 * @return The {@link ExecutionMessageNotification} registered for the
	 *         request. Can be null, if none has been set.
	 */
	ExecutionMessageNotification signalActivation(EBPInstanceReference activity, ClientQA qa, SimpleSessionContext sessionContext) {
		ExecutionMessageNotification ret = null;
		Pair<EBPInstanceReference, ClientQA> request = new Pair<EBPInstanceReference, ClientQA>(activity, qa);
		Pair<SimpleSessionContext, Throwable> context = new Pair<SimpleSessionContext, Throwable>(sessionContext, null);
		synchronized (this.sessionContexts) {
			// Only a request registered by startOrResumeActivity on this instance can be
			// signalled. Any other request fails instead of creating a new entry.
			if (!this.sessionContexts.containsKey(request)) {
				String msg = "Starting or resuming activtiy '%s' cannot be signalled in this runtime service (%s) since there " + "is no corresponding start/resume request. The request probably got to the wrong runtime service.";
				msg = String.format(msg, activity, Arrays.toString(this.getURIs()));
				throw new InternalServiceException(msg);
			}
			this.sessionContexts.put(request, context);
			// The notification is handed to the caller and removed here, so it is delivered at
			// most once per request.
			ret = this.notifications.remove(request);
		}

		return ret;
	}

	/**
	 * If there is a request relating to the given <code>activity</code> initialised by the agent <code>qa</code>, the
	 * <code>throwable</code> is stored as its result. Else, the <code>throwable</code> is logged.
	 * 
	 * @param activity
	 *            The activity that failed to start/resume
	 * @param qa
	 *            The qualified agent that requested the start/resume
	 * @param throwable
	 *            the {@link Throwable} that occured.
	 */
	void signalFailing(EBPInstanceReference activity, ClientQA qa, Throwable throwable) {
		Pair<EBPInstanceReference, ClientQA> request = new Pair<EBPInstanceReference, ClientQA>(activity, qa);
		Pair<SimpleSessionContext, Throwable> context = new Pair<SimpleSessionContext, Throwable>(null, throwable);
		synchronized (this.sessionContexts) {
			// Unlike signalActivation, an unknown request here does not throw; the throwable is
			// only logged.
			if (this.sessionContexts.containsKey(request)) {
				this.sessionContexts.put(request, context);
			} else {
				String msg = "Starting or resuming activtiy '%s' in this runtime service (%s) failed. Since there " + "is no corresponding start/resume request, no caller can be notified. " + "However, the execution manager willfail the activtiy automatically with the following " + "exception.";
				msg = String.format(msg, activity, Arrays.toString(this.getURIs()));
				this.logger.log(Level.WARNING, msg, throwable);
			}
		}
	}

	/**
	 * Starts or resumes the given activity at the execution manager and
	 * returns the session context signalled for this request.
	 * 
	 * @param session
	 *            The session for the request
	 * @param activity
	 *            The activity that shall be started/resumed
	 * @param executionMode
	 *            the execution mode; null to resume the activity
	 * @param exeMsgListener
	 *            The URIs of the {@link ExecutionMessageListener} to use; may
	 *            be null.
	 * @return The simple session context signalled for the request.
	 * @throws InvalidActivityStateException
	 *             if the activity is not in an appropriate state or is
	 *             currently being started/resumed by the same agent.
	 * @throws InvalidInstanceStateException
	 *             if the state of the instance is weakly consistent and thus
	 *             contains illegal states.
	 * @throws ServiceAccessControlException
	 *             if the session token fails the verification.
	 */
	protected SimpleSessionContext startOrResumeActivity(
		SessionToken session,
		EBPInstanceReference activity,
		ProcessConstants.ExecutionMode executionMode,
		java.net.URI[] exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException {
		// Check input
		if (!activity.getType().isActivity()) {
			String msg = "Cannot %s the activity '%s' since it is not appropriate for being executed by a " + "runtime service. Aborting.";
			msg = String.format(msg, executionMode != null ? "start" : "resume", activity);

			throw new IllegalArgumentException(msg);
		}

		// Resolve the activity starting and the execution message listener
		// before registering the request.
		ExecutionMessageNotification exeMsgNot = null;

		boolean successful = false;

		ActivityStarting activityStarting;
		try {
			activityStarting = this.registry.getService(
				session,
				activity.getExecutionManagerURIs(),
				ExecutionManager.class).getActivityStarting();
			if (exeMsgListener != null) {
				// resolve the listener with a session of this service
				SessionToken privSession = this.sessionFactory.getSessionToken(this.getURIs());
				exeMsgNot = this.resolveExecutionMessageListenerByURI(privSession, exeMsgListener);
			}
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not %s activity '%s' since the required services could not be retrieved. " + "Ignoring start. Check the configuration.";
			msg = String.format(msg, executionMode != null ? "start" : "resume", activity);

			throw new InternalServiceException(msg, snke);
		}

		// 1. extract qualified agent and set runtime URIs into the instance
		QualifiedAgent qa;
		// The runtime manager URIs of this service are written into the caller's reference before
		// it is passed to the execution manager.
		activity.setRuntimeManagerURIs(this.getURIs());
		try {
			qa = this.sessionFactory.checkAndGetTopLevelAgent(session);
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for starting/resuming the activity '%s' failed the " + "verification! The user is not authenticated properly at the corresponding " + "security manager.";
			msg = String.format(msg, activity);
			throw new ServiceAccessControlException(msg, stie);
		}
		Pair<EBPInstanceReference, ClientQA> request = new Pair<EBPInstanceReference, ClientQA>(activity, new ClientQA(qa));

		// 2. create the entries in notifications and sessionContexts
		synchronized (this.sessionContexts) {
			// A second request for the same activity and agent is rejected while the first one is
			// still registered. Agents are compared via ClientQA equality.
			if (this.notifications.containsKey(request)) {
				String msg = "The activity '%s' is currently being started/resumed by the agent '%s'. This cannot be " + "done twice.";
				msg = String.format(msg, activity, qa);
				throw new InvalidActivityStateException(msg);
			}
			// A null value marks a request that is pending without a result yet. This is why the
			// signal methods test with containsKey rather than get.
			this.sessionContexts.put(request, null);
			if (exeMsgNot != null) {
				// removed in the finally block below if starting/resuming fails
				this.notifications.put(request, exeMsgNot);
			}
		}

		// 3. start/resume the actual activity outside the synchronized block
		try {
			if (executionMode != null) {
				activityStarting.startActivity(session, activity, executionMode);
			} else {
				activityStarting.resumeActivity(session, activity);
			}

			// 4. the started/resumed activity calls
			// DefaultRemoteActivityStarting.signalActivation(EBPInstanceReference,
			// ClientQA, SimpleSessionContext) or
			// DefaultRemoteActivityStarting.signalFailing(EBPInstanceReference,
			// ClientQA, Throwable) which both set the associated value in
			// sessionContexts.
			Pair<SimpleSessionContext, Throwable> context;
			// Both entries are removed under one lock. After a successful signal the notification
			// is usually gone already, so its removal is then a no-op.
			synchronized (this.sessionContexts) {
				this.notifications.remove(request);
				context = this.sessionContexts.remove(request);
			}

			// A failure signalled through signalFailing is rethrown here. The finally block then
			// still runs, so both entries are gone either way.
			if (context.getSecond() != null) {
				String msg = "There was a problem starting/resuming the activity. See attached exception.";
				throw new InternalServiceException(msg, context.getSecond());
			}

			SimpleSessionContext ret = context.getFirst();
			successful = true;
			return ret;
		} catch (AgentUnknownException aue) {
			String msg = "%s failed since the activity '%s' is delegated to the wrong runtime manager. This " + "is a programming error since this runtime manager has been set to execute the activity.";
			msg = String.format(msg, executionMode != null ? "Starting" : "Resuming", activity);

			throw new InternalServiceException(msg, aue);
		} finally {
			// Every exit other than a normal return removes the request. A later attempt by the
			// same agent is therefore not rejected as a duplicate.
			if (!successful) {
				synchronized (this.sessionContexts) {
					this.sessionContexts.remove(request);
					this.notifications.remove(request);
				}
			}
		}
	}

	/**
	 * Resolves the {@link ExecutionMessageListener} at the given URIs and
	 * returns its {@link ExecutionMessageNotification}.
	 * 
	 * @param session
	 *            The session to use for resolving the corresponding service
	 * @param stateListener
	 *            the URIs of the service to resolve
	 * @return the {@link ExecutionMessageNotification} of the resolved listener.
	 * @throws ServiceNotKnownException
	 *             if the service could not be resolved.
	 */
	protected ExecutionMessageNotification resolveExecutionMessageListenerByURI(SessionToken session, URI[] stateListener) throws ServiceNotKnownException {
		ExecutionMessageListener listener = this.registry.getService(session, stateListener, ExecutionMessageListener.class);
		return listener.getExecutionMessageNotification();
	}
}
