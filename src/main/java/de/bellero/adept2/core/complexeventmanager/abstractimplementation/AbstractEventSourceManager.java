/*
 * Registers event sources by ID and gives each one a queue, built by the subclass, whose consumer
 * hands every event to the event manager for delivery to sink queues. Registering a source also
 * records it in the class manager under each class it produces, which is what the sink manager
 * checks when it warns about listeners without sources. Deregistering undoes both steps.
 * createEventSource checks each produced class ID against the class manager before it builds a
 * DefaultEventSource.
 */
package de.bellero.adept2.core.complexeventmanager.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSource;
import de.bellero.adept2.core.complexeventmanager.EventSourceConfiguration;
import de.bellero.adept2.core.complexeventmanager.EventSourceManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventClassManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventSource;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventSourceConfiguration;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This abstract event source manager takes care of registering event sources.
 * 
 */
public abstract class AbstractEventSourceManager
		extends AbstractADEPT2Service
		implements EventSourceManager
{

	/**
	 * Contains all event sources.
	 */
	protected Map<String, EventQueue>		eventSources	= new HashMap<String, EventQueue>();
	/**
	 * Receives every event raised from a source queue and supplies the model factory that new
	 * sources are built with.
	 */
	private final DefaultEventManager		defaultEventManager;
	protected DefaultEventClassManager		eventClassManager;

	public AbstractEventSourceManager(Configuration configuration, Registry registry, DefaultEventManager defaultEventManager, DefaultEventClassManager eventTypeManager)
	{
		// The empty arrays declare no startup or runtime service dependencies.
		super(configuration, registry, new String[] {}, new String[] {}, AbstractEventSourceManager.class);

		this.defaultEventManager = defaultEventManager;
		this.eventClassManager = eventTypeManager;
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
		super.shutdown(true);
	}

	public void shutdown()
	{
		signalShutdown(false);
		super.shutdown(false);
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		signalStart();
	}

	@Override
	public EventSource createEventSource(String name, EventSourceConfiguration configuration)
	{
		// An unknown class ID stops creation with IllegalArgumentException before any source is
		// built; for example, with produced classes A and B where only A is known, the call throws
		// on B.
		Set<EventClass> clz = new HashSet<>();
		for (String eventClassID : configuration.getProducedEventClasses()) {
			if (!eventClassManager.isEventClassKnown(eventClassID)) {
				throw new IllegalArgumentException(String.format("EventSourceConfiguration invalid! EventType %s not known to EventTypeManager!", eventClassID));
			}
			clz.add(eventClassManager.getEventClass(eventClassID));
		}

		return new DefaultEventSource(name, clz, defaultEventManager.getEventModelFactory());
	}

	@Override
	public void deregisterEventSource(EventSource source)
	{
		boolean success;
		synchronized (eventSources) {
			// The map removal and the queue shutdown happen together under the lock. The class
			// manager is updated only when the ID was actually registered, so deregistering an
			// unknown source does nothing.
			EventQueue queue = eventSources.remove(source.getID());
			success = queue != null;

			if (queue != null)
				queue.shutdown();
		}

		if (success)
			eventClassManager.removeSource(source);
	}

	@Override
	public void registerEventSource(EventSource source)
	{
		logger.log(Level.INFO, String.format("Event Source %1$s registered!", source.getID()));

		boolean success;
		synchronized (eventSources) {

			// The consumer attached to the source's queue. It declares no consumed classes and
			// forwards each dequeued event to raiseEvent.
			EventListener listener = new EventListener()
			{

				@Override
				public Set<String> getConsumedEventClasses()
				{
					return null;
				}

				@Override
				public void eventOccurred(EventReference event)
				{
					raiseEvent(event);
				}
			};

			EventQueue eventQueue = createEventQueue(listener);
			// Registering an ID that is already present replaces its queue and shuts the old one
			// down. In that case success is false, so the class manager is not told about the
			// source a second time.
			EventQueue oldQueue = eventSources.put(source.getID(), eventQueue);
			success = oldQueue == null;
			if (oldQueue != null)
				oldQueue.shutdown();

			// Hands the new queue to the source while the lock is still held, so the queue the
			// source holds is the same one stored in the map.
			source.setEventQueue(eventQueue);
		}

		if (success)
			eventClassManager.addSource(source);
	}

	protected abstract EventQueue createEventQueue(EventListener listener);

	/**
	 * Runs through the listener of each source queue. It passes the event to the event manager,
	 * which looks up the matching sink queues.
	 */
	protected void raiseEvent(EventReference event)
	{
		if (!eventSources.containsKey(event.getSourceID())) {
			logger.severe(String.format("Event Source %1$s not registered dropping Event!", event.getSourceID()));
		}
		defaultEventManager.propagateEvent(event);
	}

	@Override
	public EventSourceConfiguration createEventSourceConfiguration(String... eventClasses)
	{
		// A plain holder for the listed class IDs; they are validated only later, in
		// createEventSource.
		return new DefaultEventSourceConfiguration(eventClasses);
	}

}
