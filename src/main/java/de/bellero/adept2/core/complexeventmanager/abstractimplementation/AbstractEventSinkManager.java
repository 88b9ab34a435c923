/*
 * Keeps event listeners grouped by the event description they subscribed to, with a null key for
 * listeners that receive every event, and gives each listener its own queue built by the subclass
 * through createEventQueue. Each registration path ends in addEventListener, which warns about
 * consumed classes that have no registered source and then stores the queue. Deregistration shuts
 * that queue down and drops groups that become empty. getEventQueues is the read side: it collects
 * the queues of every group whose description matches an event, using the class manager it shares
 * with the source manager. Every access to the listener map synchronizes on the map itself.
 */
package de.bellero.adept2.core.complexeventmanager.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.complexeventmanager.EventQueue;
import de.bellero.adept2.core.complexeventmanager.EventSinkManager;
import de.bellero.adept2.core.complexeventmanager.defaultimplementation.DefaultEventClassManager;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventReference;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * This abstract event sink manager takes care of registering event listeners.
 * 
 */
public abstract class AbstractEventSinkManager
		extends AbstractADEPT2Service
		implements EventSinkManager
{
	/**
	 * Contains all registered listeners. Every event description (null for
	 * listeners registered for all events) maps to its listeners and their queues.
	 */
	protected Map<EventDescription, Map<EventListener, EventQueue>>	listeners;
	/**
	 * Shared with the source manager and the event manager; used here both to check whether a
	 * consumed class has a source and to match descriptions against events.
	 */
	protected final DefaultEventClassManager							eventClassManager;

	public AbstractEventSinkManager(Configuration configuration, Registry registry, EventManager eventManager, DefaultEventClassManager eventTypeManager)
	{
		super(configuration, registry, AbstractEventSinkManager.class);

		// Only the class manager is kept from the arguments; listener groups start empty and are
		// filled by addEventListener.
		this.eventClassManager = eventTypeManager;
		this.listeners = new HashMap<>();
	}

	@Override
	public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException
	{
		super.init(myURIs, globalURIs);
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
	public void registerEventListener(EventListener listener)
	{
		// A listener that also implements EventFilter acts as its own filter; any other listener
		// gets a null filter in createEventQueue.
		if (listener instanceof EventFilter) {
			addEventListener(null, listener, (EventFilter) listener);
		} else {
			addEventListener(null, listener, null);
		}
	}

	@Override
	public void registerEventListener(EventListener listener, EventFilter filter)
	{
		addEventListener(null, listener, filter);
	}

	protected void addEventListener(EventDescription eventDescription, EventListener listener, EventFilter filter)
	{
		// This check only logs, and registration goes ahead either way. The lookup uses the exact
		// class ID, so a source that produces only a subclass does not count.
		for (String eventType : listener.getConsumedEventClasses()) {
			if (!this.eventClassManager.isSourceRegistered(eventType))
				logger.warning(String.format("Got Listener (%1$s) for Event Type %2$s but no Source registered!", listener, eventType));
		}

		synchronized (listeners) {
			// Each call makes a fresh queue. The same listener can hold separate queues under
			// different descriptions, for example one under null and one under a specific
			// description.
			EventQueue queue = createEventQueue(listener, filter);

			Map<EventListener, EventQueue> map = listeners.get(eventDescription);
			if (map == null) {
				map = new HashMap<>(5);
				listeners.put(eventDescription, map);
			}
			// A second registration of the same listener under the same description replaces its
			// entry in this group.
			map.put(listener, queue);
		}
	}

	protected abstract EventQueue createEventQueue(EventListener listener, EventFilter filter);

	@Override
	public void deregisterEventListener(EventListener listener)
	{
		removeEventListener(null, listener);
	}

	protected void removeEventListener(EventDescription eventDescription, EventListener listener)
	{
		synchronized (listeners) {
			Map<EventListener, EventQueue> map = listeners.get(eventDescription);
			if (map != null) {
				// The removed queue is shut down so it stops delivering to the listener; a
				// listener that was never registered under this description changes nothing.
				EventQueue eventQueue = map.remove(listener);
				if (eventQueue != null)
					eventQueue.shutdown();

				// Empty groups are removed so getEventQueues never iterates over descriptions that
				// have no listeners.
				if (map.size() == 0) {
					listeners.remove(eventDescription);
				}
			}
		}
	}

	/**
	 * Every registered listener is associated with a Queue. Retrieves; for one event; all registered Queues.
	 * 
	 */
	public Set<EventQueue> getEventQueues(EventReference event)
	{
		// A new set is built on every call, so the caller owns it, and later registrations do not
		// change it.
		Set<EventQueue> queues = new HashSet<>();

		synchronized (listeners) {
			for (Map.Entry<EventDescription, Map<EventListener, EventQueue>> l : listeners.entrySet()) {

				// The null key holds the listeners registered for all events, so its queues are
				// added without any matching.
				if (l.getKey() == null)
					queues.addAll(l.getValue().values());
				else {
					EventDescription eventDescription = l.getKey();
					// The match requires that the event's class is the described class or a
					// descendant of it, and that every required attribute matcher accepts the
					// event's value.
					if (eventClassManager.isMatch(eventDescription, event)) {
						queues.addAll(l.getValue().values());
					}
				}
			}
			return queues;
		}
	}

	@Override
	public void deregisterFromEvent(EventListener listener, EventDescription event)
	{
		// Only the entry under this exact description is removed; a registration of the same
		// listener under null or under another description stays in place.
		removeEventListener(event, listener);
	}

	@Override
	public void registerForEvent(EventListener listener, EventDescription event)
	{
		if (listener instanceof EventFilter)
			addEventListener(event, listener, (EventFilter) listener);
		else
			addEventListener(event, listener, null);
	}
}
