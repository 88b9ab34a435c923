/*
 * Builds the root web service for the runtime service and, in its constructor, wires four
 * sub-resource services plus a remote-iterator service. The constructor reads iterator lifetimes
 * and a dispatch timeout from the service configuration. One MessageDemux wrapping the local
 * execution message notifier is shared by the activity-starting and runtime-environment
 * sub-services. logoffAndTerminateActivities copies the returned state map into pairs and hands
 * them out through a memory-based remote iterator. shutdown stops the root first, then each child.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.runtimeservice.MessageDemux;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import org.apache.commons.configuration2.Configuration;

public class RuntimeServiceWebService
		extends
		AbstractRootResourceWebService<RuntimeService>
{
	/**
	 * Configuration key for the initial iterator lifetime; it is read without a default, so the
	 * setting has to be present.
	 */
	public static final String	CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME	= "RemItInitAliveTime";
	protected final long		REM_IT_INIT_ALIVE_TIME;
	/**
	 * Key for the lifetime extension; if absent the initial lifetime is reused, e.g. an initial
	 * value of 60000 also gives an extension of 60000.
	 */
	public static final String	CONF_REM_IT_ALIVE_TIME_EXTENSION		= "RemItAliveTimeExtension";
	protected final long		REM_IT_ALIVE_TIME_EXTENSION;

	protected final NsRemoteIteratorWebService		nriws;
	private final RemoteExecutionControlManagerWebService			ecm;
	private final RemoteActivityStartingWebService	as;
	private final RemoteRuntimeEnvironmentWebService	re;
	private final RemoteProgressMonitorWebService			pm;

	public RuntimeServiceWebService(RuntimeService service, ServiceMetaData smd) throws ServiceNotKnownException
	{
		super(service, smd);

		// The session token derived from the metadata's URIs is used only to read configuration
		// and look up the notifier.
		SessionToken session = smd.get().getSessionToken(smd.getUris());
		Configuration rsConf = service.getConfiguration(session);
		REM_IT_INIT_ALIVE_TIME = rsConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
		REM_IT_ALIVE_TIME_EXTENSION = rsConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION,
				REM_IT_INIT_ALIVE_TIME);

		this.nriws = new NsRemoteIteratorWebService(this);

		// The looked-up listener is cast to LocalExecutionMessageNotifier, so a service of another
		// class under that name makes construction fail with ClassCastException.
		LocalExecutionMessageNotifier lemn = (LocalExecutionMessageNotifier) smd.getServiceAccess().getServiceOfType(
				session, "ExecutionMessageListener", ExecutionMessageListener.class);
		MessageDemux md = new MessageDemux(lemn);

		this.ecm = new RemoteExecutionControlManagerWebService(
				getService().getExecutionControlManager(), this);

		// Stays 30000 whenever parsing DispatchCallbackTimeout yields null; otherwise the parsed
		// value replaces it.
		long timeout = 30000;
		String stringTo = service.getConfigurationValue(session, "DispatchCallbackTimeout");
		Long parsedTo = ConfigurationTools.parseInteger(stringTo);
		if (null != parsedTo)
		{
			timeout = parsedTo.longValue();
		}
		this.as = new RemoteActivityStartingWebService(getService().getRemoteActivityStarting(), this, md, timeout);

		this.re = new RemoteRuntimeEnvironmentWebService(getService().getRuntimeEnvironment(),
				this, md);

		this.pm = new RemoteProgressMonitorWebService(getService().getProgressMonitor(), this);
	}

	@Override
	public void shutdown()
	{
		// Children are shut down after the root, in the order they were created.
		super.shutdown();

		this.nriws.shutdown();
		this.ecm.shutdown();
		this.as.shutdown();
		this.re.shutdown();
		this.pm.shutdown();
	}

	public NsRemoteIteratorWebService getNsRemoteIteratorWebService()
	{
		return this.nriws;
	}

	/**
	 * Terminates the session's activities and returns the first part of the resulting node states
	 * through a remote iterator.
	 */
	@Valid
	public NsInitialRemoteIteratorData logoffAndTerminateActivities(
			@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
			@Default("false") Boolean forceTerm,
			@Positive Integer count) throws ParameterException, DataSourceException,
			DataConsistencyException
	{
		// Mirrors @Default("false"), so an omitted flag means no forced termination and the
		// unboxing below cannot fail.
		if (null == forceTerm)
			forceTerm = Boolean.FALSE;

		Map<EBPInstanceReference, ProcessConstants.NodeState> ret = getService().logoffAndTerminateActivities(
				Transformation.fromIlm(getSessionFactory(), session), null,
				forceTerm.booleanValue());
		// Each map entry becomes one pair, so the list has the same size as the map and follows
		// its iteration order.
		Collection<Pair<EBPInstanceReference, ProcessConstants.NodeState>> list = new ArrayList<>(ret.size());
		for (Map.Entry<EBPInstanceReference, ProcessConstants.NodeState> entry : ret.entrySet())
		{
			list.add(new Pair<EBPInstanceReference, ProcessConstants.NodeState>(entry.getKey(), entry.getValue()));
		}

		// The iterator starts with REM_IT_INIT_ALIVE_TIME and is extended by
		// REM_IT_ALIVE_TIME_EXTENSION.
		RemoteIterator<List<Pair<EBPInstanceReference, ProcessConstants.NodeState>>> ri = new MemoryBasedCopyingRemoteIterator<>(
				list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());

		// count may be null; it is passed to init together with the iterator, whose data is
		// returned to the caller.
		return this.nriws.init(ri, count);
	}

	/**
	 * Returns the sub-service built in the constructor; every call yields the same instance.
	 */
	@NotNull
	public RemoteExecutionControlManagerWebService getExecutionControlManager()
	{
		return this.ecm;
	}

	@NotNull
	public RemoteActivityStartingWebService getActivityStarting()
	{
		return this.as;
	}

	@NotNull
	public RemoteRuntimeEnvironmentWebService getRuntimeEnvironment()
	{
		return this.re;
	}

	@NotNull
	public RemoteProgressMonitorWebService getProgressMonitor()
	{
		return this.pm;
	}
}
