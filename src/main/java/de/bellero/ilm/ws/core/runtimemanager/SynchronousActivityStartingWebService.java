/*
 * Offers the activity starting web operations of the execution manager for a runtime manager's
 * synchronous activity starting. The inherited web service works against an ActivityStarting, so
 * the nested Delegate wraps the synchronous service and forwards every call with the same
 * arguments, results and exceptions. The remote iterator alive times are taken from the runtime
 * manager's web service, which must have set them before this constructor runs.
 */
package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.ws.core.executionmanager.ActivityStartingWebService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Web service for the {@link SynchronousActivityStarting} of a RuntimeManager. It offers the same
 * operations as the {@link ActivityStartingWebService} of the ExecutionManager; the calls are
 * delegated to the synchronous activity starting, which declares them alike.
 */
public class SynchronousActivityStartingWebService extends ActivityStartingWebService
{
	/**
	 * @param service the synchronous activity starting of the runtime manager
	 * @param parent the web service of the runtime manager, giving the remote iterator settings
	 * @throws ServiceNotKnownException if the process model factory is not known
	 */
	public SynchronousActivityStartingWebService(SynchronousActivityStarting service, RuntimeManagerWebService parent)
			throws ServiceNotKnownException
	{
		// The parent's alive time fields are read here directly, so the superclass uses the same
		// iterator timing as the runtime manager service.
		super(new Delegate(service), parent, parent.REM_IT_INIT_ALIVE_TIME, parent.REM_IT_ALIVE_TIME_EXTENSION);
	}

	/**
	 * Hands the calls of the {@link ActivityStarting} interface on to a
	 * {@link SynchronousActivityStarting}.
	 */
	protected static class Delegate implements ActivityStarting
	{
		/**
		 * The target of every forwarded call; set once and never replaced.
		 */
		protected final SynchronousActivityStarting sas;

		protected Delegate(SynchronousActivityStarting sas)
		{
			this.sas = sas;
		}

		@Override
		public void selectActivity(SessionToken token, EBPInstanceReference actiref)
				throws InvalidActivityStateException, InvalidInstanceStateException
		{
			// Plain forwarding with no conversion, checking or catching, so exceptions of the
			// synchronous service reach the superclass unchanged.
			sas.selectActivity(token, actiref);
		}

		@Override
		public void deselectActivity(SessionToken token, EBPInstanceReference actiref)
				throws InvalidActivityStateException, InvalidInstanceStateException
		{
			sas.deselectActivity(token, actiref);
		}

		@Override
		public void startActivity(SessionToken token, EBPInstanceReference actiref, ProcessConstants.ExecutionMode mode)
				throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException
		{
			// The execution mode is passed on as given; AgentUnknownException comes through as
			// declared.
			sas.startActivity(token, actiref, mode);
		}

		@Override
		public void resumeActivity(SessionToken token, EBPInstanceReference actiref)
				throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException
		{
			sas.resumeActivity(token, actiref);
		}

		@Override
		public Set<QualifiedAgent> getEnquiryRecipients(SessionToken token, EBPInstanceReference actiref)
		{
			// The returned set is the one the synchronous service gives; no copy is made here.
			return sas.getEnquiryRecipients(token, actiref);
		}

		@Override
		public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken token,
				EBPInstanceReference actiref)
		{
			// The iterator object of the synchronous service is returned as is, for the superclass
			// to serve remotely.
			return sas.getEnquiryRecipientsIterator(token, actiref);
		}

		@Override
		public void enquireActivity(SessionToken token, EBPInstanceReference actiref, Set<QualifiedAgent> to,
				String message) throws InvalidActivityStateException, InvalidInstanceStateException
		{
			// Recipients and message are forwarded unchanged; nothing here filters or checks the
			// recipient set.
			sas.enquireActivity(token, actiref, to, message);
		}

		@Override
		public void replyEnquiry(SessionToken token, EBPInstanceReference actiref, String message)
				throws InvalidActivityStateException, InvalidInstanceStateException
		{
			sas.replyEnquiry(token, actiref, message);
		}

		@Override
		public ExecutionContext getExecutionContext(SessionToken token, EBPInstanceReference actiref)
				throws InvalidActivityStateException, InvalidInstanceStateException
		{
			return sas.getExecutionContext(token, actiref);
		}

		@Override
		public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
				SessionToken token, Collection<EBPInstanceReference> actirefs)
		{
			// The pair of per-reference contexts and per-reference throwables is handed back
			// exactly as the synchronous service built it.
			return sas.getExecutionContexts(token, actirefs);
		}
	}
}
