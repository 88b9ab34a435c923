/*
 * Checks that `MemoryResultSetHandling` splits one shared result set among several sharing
 * sources. Each source that consumes its window moves the handling on to the next rows. Every
 * source records into one shared list, so the order of that list shows which rows each source got
 * and in what sequence. With six rows, three sources and a window of two for each, every row
 * should arrive exactly once and in order.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetImpl;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A result set shared by several sources is handed out in windows: each source that consumes its window moves the
 * window on to the following rows.
 */
class MemoryResultSetHandlingTest
{
	/**
	 * The proxy answers every method call with the string "instance". Only methods whose return
	 * type accepts a String can be called on it without a `ClassCastException`.
	 */
	static final Registry REGISTRY = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
			(p, m, a) -> "instance");

	/** A source that consumes every window it gets and notes the rows of it. */
	static class Consumer extends SharingDBActEventSource
	{
		/**
		 * The ID is returned from `getID`, which is how the handling's per-source map finds this
		 * source's entry.
		 */
		final String id;
		/**
		 * The list is shared by all consumers, so it records rows in the order the windows were
		 * handed out.
		 */
		final List<Serializable> seen;

		Consumer(String id, List<Serializable> seen) throws Exception
		{
			// The source starts with an empty map configuration and the stub registry.
			super(ConfigurationTools.newMapConfiguration(null), null, REGISTRY);
			this.id = id;
			this.seen = seen;
		}

		@Override
		public String getID()
		{
			return this.id;
		}

		@Override
		public boolean handleEvent(Event event, boolean consumed)
		{
			// The cast relies on the handling sending `MemoryResultSetEvent`s. Only column 0
			// exists, the `ID` column, and each row of the window adds its value.
			MemoryResultSet rs = ((MemoryResultSetEvent) event).getResultSet();
			for (int r = 0; r < rs.getRowCount(); r++)
			{
				this.seen.add(rs.getValues(r)[0]);
			}
			// Returning true marks the window as consumed, which is what moves the following rows
			// on to the next source.
			return true;
		}
	}

	@Test
	void everySourceGetsTheRowsAfterTheWindowsConsumedBefore() throws Exception
	{
		MemoryResultSetImpl rs = new MemoryResultSetImpl(new String[] { "ID" }, new AdeptDataType[] { AdeptDataType.INTEGER });
		// The loop variable is a long, so the six values 0 to 5 are boxed as `Long`, matching the
		// `0L..5L` expected at the end.
		for (long row = 0; row < 6; row++)
		{
			rs.addValues(new Serializable[] { row });
		}
		List<Serializable> seen = new ArrayList<>();
		List<SharingDBActEventSource> sources = List.of(new Consumer("a", seen), new Consumer("b", seen), new Consumer("c", seen));
		// Every source ID maps to 2. Tracing the expectation: a gets rows 0 and 1, b gets 2 and 3,
		// c gets 4 and 5, which concatenate to 0 through 5. `call()` must also report true.
		assertTrue(new MemoryResultSetHandling(new ArrayList<>(List.of("key")), rs, sources, Map.of("a", 2, "b", 2, "c", 2), new URI[0],
				"DBMemoryResultSetEvent", "SharedDBSource", "source", "shared", "SELECT", java.util.logging.Logger.getLogger("test")).call());
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L), seen);
	}
}
