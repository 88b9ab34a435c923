package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContext;
import de.bellero.ilm.model.execution.ExecutionContextResponse;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.execution.EcRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Service-specific web service class for the core activity starting service.
 */
public class ActivityStartingWebService extends AbstractSubResourceWebService<ActivityStarting>
{
	// remote iterator settings
	/**
	 * Time that Remote Iterators stay on the server when they are created.
	 */
	protected final long REM_IT_INIT_ALIVE_TIME;
	/**
	 * Time that Remote Iterators stay on the server when they are used.
	 */
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/** Web service wrapper for remote iterators of qualified agent lists */
	protected final QaRemoteIteratorWebService qriws;

	/** Web service wrapper for remote iterators of execution context lists */
	protected final EcRemoteIteratorWebService eriws;

	/**
	 * Turns ILM activity references into core references for every call. It is set once in the
	 * constructor from the parent's service access.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * Constructor
	 * requests required models and
	 * creates the web service wrappers for remote iterators.
	 *
	 * @throws ServiceNotKnownException if a model is not known
	 */
	public ActivityStartingWebService(ActivityStarting service, ExecutionManagerWebService parent) throws ServiceNotKnownException
	{
		this(service, parent, parent.REM_IT_INIT_ALIVE_TIME, parent.REM_IT_ALIVE_TIME_EXTENSION);
	}

	protected ActivityStartingWebService(ActivityStarting service, AbstractSubResourceWebService<?> parent,
			long remItInitAliveTime, long remItAliveTimeExtension) throws ServiceNotKnownException
	{
		// The wrappers are built after the alive times are copied and receive this service as
		// their owner. pmf is assigned only after they are built.
		super(service, parent);
		// Lifetimes are taken from the parent rather than configured here; getExecutionContexts
		// uses them for its in-memory iterator.
		this.REM_IT_INIT_ALIVE_TIME = remItInitAliveTime;
		this.REM_IT_ALIVE_TIME_EXTENSION = remItAliveTimeExtension;
		this.eriws = new EcRemoteIteratorWebService(this);
		this.qriws = new QaRemoteIteratorWebService(this);

    // The lookup throws ServiceNotKnownException when the process model factory is not known,
    // which aborts construction.
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}


	/**
	 * Shutdown the web service: parent shutdown, shutdown remote iterator wrapper.
	 */
	@Override
	public void shutdown()
	{
		// The parent is shut down first, then both iterator wrappers, which hold the iterators
		// this service handed out.
		super.shutdown();
		this.eriws.shutdown();
		this.qriws.shutdown();
	}


	/**
	 * Exposes the wrapper holding the iterators created by getEnquiryRecipients, so follow-up
	 * iterator calls can reach them.
	 */
	public QaRemoteIteratorWebService getQaRemoteIteratorWebService()
	{
		return qriws;
	}


	/**
	 * Exposes the wrapper holding the iterators created by getExecutionContexts.
	 */
	public EcRemoteIteratorWebService getEcRemoteIteratorWebService()
	{
		return eriws;
	}


	/**
	 * <p>Selects an offered {@link Activity} to bring it into the selected state.
	 * <br>This is usually triggered by an end user from an end user list.
	 * <br><b><em>Do not</em></b> call this operation if you want to work on a selected {@code Activity}.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to be selected
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the offered state.</li>
	 *			<li>Provided session does not have the privilege to select the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.
	 * @throws WrongAgentException
	 * 			if the activity state does not match with the execution mode or if the activity state is wrong.
	 *
	 */
	public void selectActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		try
		{
			// Core exceptions are rethrown as their ILM counterparts of the same name; any other
			// exception, including ParameterException, passes through unchanged. The methods below
			// repeat this mapping.
			getService().selectActivity(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act));
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
	}


	/**
	 * <p>Deselects an {@link Activity} which has been previously selected.
	 * <br>Resets the activity state from selected to offered, but does not execute it.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to be deselected
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the selected state.</li>
	 *			<li>Provided session does not have the privilege to deselect the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.
	 * @throws WrongAgentException
	 * 			if the activity state does not match with the execution mode or if the activity state is wrong.
	 *
	 */
	public void deselectActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		try
		{
			getService().deselectActivity(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act));
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
	}


	/**
	 * <p>Starts an {@link Activity} by setting its state to "running" resp. "suspended".</p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to be started
	 * @param em the {@code ExecutionMode} of the activity
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the selected or suspended state.</li>
	 *			<li>Provided session does not have the privilege to run (=&gt; start or resume) the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if:
	 *			<ul>
	 *			<li>the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.</li>
	 *			<li>the process instance is in the running state and the activity in the suspended state.</li>
	 *			</ul>
	 * @throws WrongAgentException
	 * 			if the provided {@code ExecutionMode} does not match with the BelleRo Server's execution mode.
	 * @throws AgentUnknownException
	 * 			if activity was enquired and there is no enquiring state correlator for the given activity.
	 *
	 */
	public void startActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@Default("PRODUCTION") ProcessConstants.ExecutionMode em)
					throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
					WrongAgentException, AgentUnknownException
	{
		// A null mode is replaced with PRODUCTION, the same value as the @Default, so the core
		// service never receives null.
		if (em == null) em = ProcessConstants.ExecutionMode.PRODUCTION;

		try
		{
			// Unlike select and deselect, this also maps AgentUnknownException, raised for an
			// enquired activity without an enquiring state correlator.
			getService().startActivity(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					em);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
		catch (de.bellero.adept2.model.execution.AgentUnknownException aue)
		{
			throw new AgentUnknownException(aue);
		}
	}


	/**
	 * <p>Resumes an enquired {@link Activity} by setting its state to "running" resp. "suspended".
	 * Can be used if the enquired activity has been forwarded to other agents.
	 * </p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to be resumed
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the enquired state.</li>
	 *			<li>Provided session does not have the privilege to resume (=&gt; run = start or resume) the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if:
	 *			<ul>
	 *			<li>the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.</li>
	 *			<li>the process instance is in the running state and the activity in the suspended state.</li>
	 *			</ul>
	 * @throws WrongAgentException
	 * 			if the provided {@code ExecutionMode} does not match with the BelleRo Server's execution mode.
	 * @throws AgentUnknownException
	 * 			if activity was enquired and there is no enquiring state correlator for the given activity.
	 *
	 */
	public void resumeActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException,
			AgentUnknownException
	{
		try
		{
			// Takes no execution mode, unlike startActivity.
			getService().resumeActivity(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act));
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
		catch (de.bellero.adept2.model.execution.AgentUnknownException aue)
		{
			throw new AgentUnknownException(aue);
		}
	}


	/**
	 * <p>Delivers a remote iterator for a list of agents for enquiry messages.</p>
	 *
	 * @param session the session token
	 * @param act reference to the activity to be enquired
	 *
	 * @param count the requested number of list elements to be delivered with the init call. If not positive, an initial
	 *              list may be omitted and the remote iterator does not return any elements before the first call to
	 *              {@link de.bellero.ilm.model.common.RemoteIterator#getNext(int)}!
	 *
	 * @return the remote iterator for the enquiry recipient list
	 *
	 * @throws de.bellero.ilm.util.ParameterException
	 * 			if the provided {@code ProcessInstance} is <b>null</b> or could not be found inside the provided session.
	 * @throws DataSourceException
	 * 			generic exception if the remote iterator cannot be generated properly
	 * @throws de.bellero.ilm.model.common.DataConsistencyException
	 * 			if the remote iterator cannot be generated properly
	 */
	@Valid
	public QaInitialRemoteIteratorData getEnquiryRecipients(@NotNull @Valid SessionToken session,
			@NotNull @Valid EbpInstanceReference act, @Positive Integer count)
					throws ParameterException, DataSourceException, DataConsistencyException
	{
		// The core service builds the recipient iterator. Nothing is caught here, so its failures
		// propagate as thrown.
		RemoteIterator<List<QualifiedAgent>> ri = getService().getEnquiryRecipientsIterator(
				Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act));

		// A null count passes @Positive validation. A positive count requests that many agents
		// with this call; otherwise none are delivered before the first getNext.
		return this.qriws.init(ri, count);
	}


	/**
	 * <p>Enquires an {@link Activity} by setting its state to "enquired".</p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to be started
	 * @param recipients the enquiry recipients
	 * @param question a message for the enquired agent
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the selected or running state.</li>
	 *			<li>Provided session does not have the privilege to enquire the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.
	 * @throws WrongAgentException
	 * 			if the execution mode does not match the current server mode or if the activity state is wrong.
	 *
	 */
	public void enquireActivity(
			@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotEmpty Collection<de.bellero.ilm.base.sessionmanagement.@Valid QualifiedAgent> recipients, String question)
					throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
					WrongAgentException
	{
		try
		{
			// Each recipient is converted to its core form, and @NotEmpty requires at least one.
			// The question carries no constraint and is passed as given.
			getService().enquireActivity(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act),
					CollectionTools.transformColl(recipients, Transformation::fromIlm), question);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
	}


	/**
	 * <p>Attaches the reply to an enquired {@link Activity}.
	 * The activity itself is then reset to the "offered" or "selected" state.</p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} to reply to
	 * @param reply the reply of the enquired agent
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the "enquired" state.</li>
	 *			<li>Provided session does not have the privilege to reply to the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.
	 * @throws WrongAgentException
	 * 			if the execution mode does not match the current server mode or if the activity state is wrong.
	 *
	 */
	public void replyEnquiry(
			@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, String reply)
					throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
					WrongAgentException
	{
		try
		{
			// The reply carries no constraint and is passed as given, null included.
			getService().replyEnquiry(
					Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act), reply);
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
	}


	/**
	 * <p>Returns the {@link ExecutionContext} for the given activity.</p>
	 *
	 * @param session the session token
	 * @param act reference to the {@code Activity} the corresponding execution context is needed for
	 *
	 * @return the execution context for the given activity; not <b>null</b>
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidActivityStateException
	 * 			if:
	 *			<ul>
	 *			<li>Activity is not in the "selected" or "running" state.</li>
	 *			<li>Provided session does not have the privilege to get the execution context of the activity.</li>
	 *			</ul>
	 * @throws InvalidInstanceStateException
	 * 			if the process instance that the activity belongs to is not in the offered, selected, running, or
	 *			suspended state.
	 * @throws WrongAgentException
	 * 			if the execution mode does not match the current server mode.
	 * @throws InvalidDataContainerException
	 * 			if the input data container could not be transformed.
	 *
	 */
	@NotNull
	@Valid
	public ExecutionContext getExecutionContext(
			@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
					throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException,
					WrongAgentException, InvalidDataContainerException
	{
		// The session is converted once and reused for both the core call and the conversion of
		// the result, so both work with the same core token.
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);
		try
		{
			// The core context is converted back with the same session and this service's logger.
			// Per the method contract, an input data container that cannot be transformed leads to
			// InvalidDataContainerException.
			return de.bellero.ilm.model.execution.Transformation.toIlm(
					st, getService().getExecutionContext(st,
							de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, act)),
					getLogger());
		}
		catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
		{
			throw new InvalidActivityStateException(iase);
		}
		catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
		{
			throw new InvalidInstanceStateException(iise);
		}
		catch (de.bellero.adept2.model.execution.WrongAgentException wae)
		{
			throw new WrongAgentException(wae);
		}
	}


	/**
	 * <p>Gets a remote iterator for a collection of execution context transfer objects, for the given activities.
	 * If some activities are in an invalid state, no exception is thrown.
	 * </p>
	 *
	 * @param session the session token
	 * @param acts the collection of activities; must not be <b>null</b>
	 * @param count the requested number of list elements to be delivered with the init call. If not positive, an initial
	 *              list may be omitted and the remote iterator does not return any elements before the first call to
	 *              {@link de.bellero.ilm.model.common.RemoteIterator#getNext(int)}!
	 *
	 * @return the initial remote iterator data containing the remote iterator for a map that assigns all activities (or
	 * 			just a subset for huge collections) to their corresponding execution contexts
	 *
	 * @throws ParameterException
	 * 			if the provided activity is <b>null</b> or could not be found inside the provided session
	 * @throws InvalidDataContainerException
	 * 			if the input data containers could not be transformed
	 * @throws DataSourceException
	 * 			in case of any error during the remote iterator generation
	 * @throws DataConsistencyException
	 * 			in case of any error during the remote iterator generation
	 *
	 */
	@Valid
	public EcInitialRemoteIteratorData getExecutionContexts(@NotNull @Valid SessionToken session,
			@NotEmpty Collection<@Valid EbpInstanceReference> acts, @Positive Integer count)
					throws ParameterException, InvalidDataContainerException, DataSourceException, DataConsistencyException
	{
		// Converted once and reused for the core call and for each context conversion below.
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);

		// @NotEmpty guarantees at least one reference, and each one is converted with pmf before
		// the core lookup.
		Collection<EBPInstanceReference> jActs =
				CollectionTools.transformColl(acts, a -> de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, a));
		// The first map holds activities whose context was found and the second those that failed.
		// An activity in an invalid state lands in the second map instead of aborting the whole
		// request.
		Pair<Map<EBPInstanceReference, de.bellero.adept2.model.execution.ExecutionContext>, Map<EBPInstanceReference, Throwable>> pair =
				getService().getExecutionContexts(st, jActs);

		// Sized for the sum of both maps: 3 contexts and 2 failures give a capacity of 5. This is
		// an upper bound, because entries without a context or an exception are dropped below.
		Collection<ExecutionContextResponse> list = new ArrayList<>(pair.getFirst().size() + pair.getSecond().size());
		// Entries with a null context are skipped, so such an activity gets a response only if it
		// also appears in the failure map.
		for (Map.Entry<EBPInstanceReference, de.bellero.adept2.model.execution.ExecutionContext> entry : pair.getFirst().entrySet())
			if (entry.getValue() != null)
			{
				ExecutionContextResponse ecr = new ExecutionContextResponse();
				ecr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				ecr.context = de.bellero.ilm.model.execution.Transformation.toIlm(st, entry.getValue(), getLogger());
				list.add(ecr);
			}
		for (Map.Entry<EBPInstanceReference, Throwable> entry : pair.getSecond().entrySet())
		{
			// Each failure is turned into an ILM exception. An entry whose result is null is
			// dropped, so the client sees no response for that activity.
			IlmException ie = ObjectTools.transformNullSafe(entry.getValue(),
					t -> de.bellero.ilm.util.Transformation.toIlm(t));
			if (ie != null)
			{
				ExecutionContextResponse ecr = new ExecutionContextResponse();
				ecr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				ecr.exception = ie;
				list.add(ecr);
			}
		}

		// All responses are held in memory, successes first and then failures, each group in map
		// iteration order. The iterator stays alive REM_IT_INIT_ALIVE_TIME after creation and is
		// extended by REM_IT_ALIVE_TIME_EXTENSION on use; both values come from the parent.
		RemoteIterator<List<ExecutionContextResponse>> ri =
				new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());

		// Registers the iterator with the execution context wrapper. A null count passes @Positive
		// validation; with a positive count the first elements come back with this call, otherwise
		// none arrive before the first getNext.
		return this.eriws.init(ri, count);
	}
}
