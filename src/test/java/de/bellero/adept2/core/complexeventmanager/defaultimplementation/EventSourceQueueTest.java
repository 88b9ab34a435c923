/*
 * A source with the single event class ORDER publishes into a DefaultEventQueue, which runs on its
 * own thread and passes accepted events to a listener that collects them in a blocking queue. The
 * queue must be set on the source before publishing. The prefilter decides which of the published
 * events get through. Shutdown and join sit in finally, so the worker thread ends even when an
 * assertion fails.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.core.complexeventmanager.EventFilter;
import de.bellero.adept2.core.complexeventmanager.EventListener;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.eventmodel.defaultimplementation.DefaultEventModelFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * An event source raises events of its event classes into a queue whose own thread hands the events its filter
 * accepts to the listener; events that don't fit their class or come from another source are refused.
 */
class EventSourceQueueTest
{
	/**
	 * One factory shared by the event class and every source in both tests.
	 */
	static final DefaultEventModelFactory EMF = new DefaultEventModelFactory();

	/**
	 * Declares two attributes: amount of type Number and customer of type String. createEvent
	 * checks attribute maps against these, as the second test shows.
	 */
	static final EventClass ORDER = EMF.createEventClass("order", "Order", "", List.of(), Map.of("amount", Number.class, "customer", String.class));

	@Test
	void acceptedEventsOfTheSourceReachTheListener() throws Exception
	{
		BlockingQueue<EventReference> received = new LinkedBlockingQueue<>();
		EventListener listener = new EventListener()
		{
			@Override
			public void eventOccurred(EventReference event)
			{
				received.add(event);
			}

			@Override
			public Set<String> getConsumedEventClasses()
			{
				return Set.of("order");
			}
		};
		// The queue is a Runnable; the thread below runs its delivery loop.
		DefaultEventQueue queue = new DefaultEventQueue(listener);
		DefaultEventSource source = new DefaultEventSource("erp", Set.of(ORDER), EMF);
		source.setEventQueue(queue);
		// Passes only orders whose amount exceeds 100. Order o-1 with 50 is dropped; o-2 with 500
		// gets through.
		source.setPreFilter(new EventFilter()
		{
			@Override
			public boolean filter(EventReference event)
			{
				// The cast holds because ORDER declares amount as Number and createEvent refuses
				// other types.
				return ((Number) event.getAttribute("amount")).intValue() > 100;
			}

			@Override
			public Set<String> getConsumedEventClasses()
			{
				return Set.of("order");
			}
		});
		Thread worker = new Thread(queue);
		worker.start();
		try
		{
			source.publishEvent(source.createEvent("order", "o-1", 1000L, Map.of("amount", 50, "customer", "Meier")));
			source.publishEvent(source.createEvent("order", "o-2", 2000L, Map.of("amount", 500, "customer", "Schulz")));

			// Delivery happens on the worker thread, so the test waits up to 60 seconds for the
			// first event instead of reading at once.
			EventReference event = received.poll(60, TimeUnit.SECONDS);
			assertEquals("o-2", event.getEventID());
			assertEquals("erp", event.getSourceID());
			assertEquals("Schulz", event.getAttribute("customer"));
			// A further 200 ms with nothing arriving shows the filtered order o-1 never reached
			// the listener.
			assertNull(received.poll(200, TimeUnit.MILLISECONDS));
		}
		finally
		{
			queue.shutdown();
			worker.join(60000);
		}
		// shutdown must have ended the queue's loop within the join's 60 seconds.
		assertEquals(false, worker.isAlive());
	}

	@Test
	void eventsNotFittingTheirClassOrSourceAreRefused()
	{
		DefaultEventSource source = new DefaultEventSource("erp", Set.of(ORDER), EMF);
		// A queue with no listener is enough here, because every call below is refused before
		// anything is delivered.
		source.setEventQueue(new DefaultEventQueue(null));
		// invoice is not among the source's event classes.
		assertThrows(IllegalArgumentException.class, () -> source.createEvent("invoice", "i-1", 0L, Map.of()));
		// customer is missing, although ORDER declares it.
		assertThrows(IllegalArgumentException.class, () -> source.createEvent("order", "o-1", 0L, Map.of("amount", 5)));
		// amount is a String where ORDER declares Number.
		assertThrows(IllegalArgumentException.class, () -> source.createEvent("order", "o-1", 0L, Map.of("amount", "5", "customer", "x")));
		// This event is valid, but it comes from a second source with the ID crm.
		EventReference foreign = new DefaultEventSource("crm", Set.of(ORDER), EMF).createEvent("order", "o-1", 0L,
				Map.of("amount", 5, "customer", "x"));
		// Publishing another source's event at this source is refused.
		assertThrows(IllegalArgumentException.class, () -> source.publishEvent(foreign));
	}
}
