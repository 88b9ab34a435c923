/*
 * Event listener and filter that passes instance events to a ProcessExecutionManager. It decides
 * what counts as an instance event by looking up each event's class in the event manager's class
 * manager and testing whether its classification contains the instance event name. The filter
 * accepts only those events, and eventOccurred forwards them; any other event makes eventOccurred
 * throw. The consumed event class names are fixed when the object is constructed.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.complexeventmanager.EventClassManager;
import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ProcessExecutionManager;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.util.LoggerTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultTimeEventNotification implements EventListener, EventFilter
{
	protected Logger logger = LoggerTools.getLogger(this);
	private final Set<String> consumedEvents;

	private final EventClassManager eventClassManager;
	private final ProcessExecutionManager processExecutionManager;

	public DefaultTimeEventNotification(ProcessExecutionManager processExecutionManager, EventManager eventManager, String... consumedEvents)
	{
		this.processExecutionManager = processExecutionManager;
		// The varargs names are copied into a set, so duplicates collapse and later changes to the
		// caller's array have no effect.
		this.consumedEvents = new HashSet<String>(Arrays.asList(consumedEvents));
		this.eventClassManager = eventManager.getEventClassManager();
	}

	@Override
	public void eventOccurred(EventReference event)
	{
		// This is the same test as filter, so every event that passes the filter is forwarded.
		if (this.getEventClass(event).getClassification().contains("de.bellero.adept2.core.executionmanager.InstanceEvent"))
		{
			try
			{
				this.processExecutionManager.processEvent(event);
			} catch (Exception e)
			{
				// prevent the event manager from crashing
				logger.log(Level.SEVERE, "Exception while processing event!", e);
			}
		} else
		{
			String msg = String.format("Received Event which is not a InstanceEventReference (%s)", event);
			logger.severe(msg);
			// Non-instance events are thrown back to the event manager, whereas failures while
			// processing an event are only logged.
			throw new InternalServiceException(msg);
		}
	}

	private EventClass getEventClass(EventReference event)
	{
		EventClass eventClass = this.eventClassManager.getEventClass(event.getEventClassID());
		return eventClass;
	}

	@Override
	public boolean filter(EventReference event)
	{
		return this.getEventClass(event).getClassification().contains("de.bellero.adept2.core.executionmanager.InstanceEvent");
	}

	@Override
	public Set<String> getConsumedEventClasses()
	{
		// Returns an unmodifiable copy, so callers can change neither the set nor this object's
		// contents.
		return Collections.unmodifiableSet(new HashSet<String>(this.consumedEvents));
	}

}
