/*
 * Builds and owns the class, source and sink managers, drives their lifecycle, and sits between
 * them at runtime: source queues call propagateEvent, which asks the sink manager for matching
 * queues and enqueues the event on each one. The constructor only stores the configuration. The
 * sub-managers and the shared model factory are created in init, so the getters return null until
 * init has run. start, shutdown and emergencyShutdown forward to the sub-managers in the order
 * class, source, sink.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventClassManager;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSinkManager;
import de.bellero.adept2.core.complexeventmanager.EventSourceManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSinkManager;
import de.bellero.adept2.core.complexeventmanager.abstractimplementation.AbstractEventSourceManager;
import de.bellero.adept2.model.eventmodel.EventModelFactory;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.eventmodel.defaultimplementation.DefaultEventModelFactory;

import java.net.URI;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * 
 * This is the default implementation of the event manager which passes the `real` work on to the assigned default event
 * source-/sink-/class-manager.
 */
public class DefaultEventManager
		extends AbstractADEPT2Service
		implements EventManager
{
	/**
	 * These fields stay null until init assigns them.
	 */
	protected AbstractEventSourceManager	eventSourceManager;
	protected AbstractEventSinkManager		eventSinkManager;
	protected DefaultEventClassManager		eventClassManager;
	protected final Configuration			configuration;
	protected DefaultEventModelFactory		eventModelFactory;

	public DefaultEventManager(Configuration configuration, Registry registry)
	{
		// Declares no startup or runtime service dependencies.
		this(configuration, registry, new String[] {}, new String[] {});
	}

	public DefaultEventManager(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices)
	{
		super(configuration, registry, startupRequiredServices, runtimeRequiredServices, DefaultEventManager.class);
		this.configuration = configuration;
		logger.log(Level.INFO, "Event Manager initialized");
	}

	@Override
	public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException
	{
		super.init(myURIs, globalURIs);

		// The factory must exist first, because the class manager's constructor reads it through
		// getEventModelFactory.
		this.eventModelFactory = new DefaultEventModelFactory();
		// The class manager is built before the source and sink managers because both take it as a
		// constructor argument and share it.
		this.eventClassManager = new DefaultEventClassManager(this.configuration, this.registry, this);
		this.eventSourceManager = new DefaultEventSourceManager(this.configuration, this.registry, this, eventClassManager);
		this.eventSinkManager = new DefaultEventSinkManager(this.configuration, this.registry, this, eventClassManager);

		this.eventClassManager.init(myURIs, globalURIs);
		this.eventSourceManager.init(myURIs, globalURIs);
		this.eventSinkManager.init(myURIs, globalURIs);
	}

	@Override
	public void start() throws AbortServiceException
	{
		// The base service starts before the sub-managers, so their start runs only if this start
		// does not throw.
		super.start();

		eventClassManager.start();
		eventSourceManager.start();
		eventSinkManager.start();
	}

	public void shutdown()
	{
		// This manager signals its own shutdown before the sub-managers stop, and the base
		// shutdown runs last.
		signalShutdown(false);
		eventClassManager.shutdown();
		eventSourceManager.shutdown();
		eventSinkManager.shutdown();
		super.shutdown(false);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		if (emergency)
		{
			emergencyShutdown();
		}
		else
		{
			shutdown();
		}
	}

	public void emergencyShutdown()
	{
		signalShutdown(true);
		eventClassManager.emergencyShutdown();
		eventSourceManager.emergencyShutdown();
		eventSinkManager.emergencyShutdown();
		super.shutdown(true);
	}

	public void propagateEvent(EventReference event)
	{
		logger.log(Level.INFO, String.format("Event Received (%s))", event));
		// The queue set is computed once per event, so listeners registered after this lookup do
		// not receive this event.
		Set<EventQueue> queues = eventSinkManager.getEventQueues(event);

		// The format arguments are swapped on purpose: the event number comes first and the ID
		// second, giving number@id.
		logger.fine(String.format("Distributing Event %2$d@%1$s to Event Queues", event.getEventID(), event.getEventNumber()));
		for (EventQueue queue : queues) {
			queue.queueEvent(event);
		}

		logger.fine(String.format("Finished distributing Event %2$d@%1$s to Event Queues", event.getEventID(), event.getEventNumber()));
	}

	@Override
	public EventSourceManager getEventSourceManager()
	{
		return this.eventSourceManager;
	}

	@Override
	public EventSinkManager getEventSinkManager()
	{
		return this.eventSinkManager;
	}

	@Override
	public EventClassManager getEventClassManager()
	{
		return eventClassManager;
	}

	public EventModelFactory getEventModelFactory()
	{
		return eventModelFactory;
	}
}
