/*
 * Checks IncWorklistHandler.getNext when it is called without a count on a worklist registered
 * under an ID. The proxy worklist holds three items with its position at 1. One call should return
 * the remaining two items, mark the result closed and close the worklist. After that, a second
 * call with the same ID is rejected.
 */
package de.bellero.ilm.model.worklistmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Paging through a registered incremental worklist with the ILM handler.
 */
class IncWorklistHandlerTest
{
	/**
	 * All methods of this log service return null, except those returning a Logger, which get a
	 * plain logger.
	 */
	static final LogService LOG = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
			(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);

	@Test
	void nextWithoutCountTakesTheRestAndClosesTheWorklist()
	{
		List<de.bellero.adept2.model.worklistmodel.WorklistItem> items = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			items.add((de.bellero.adept2.model.worklistmodel.WorklistItem) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { de.bellero.adept2.model.worklistmodel.WorklistItem.class }, (p, m, a) -> null));
		boolean[] closed = { false };
		// Starting at position 1 means the first item counts as already delivered, so two of the
		// three items remain.
		int[] pos = { 1 };
		IncrementalWorklist<? extends de.bellero.adept2.model.worklistmodel.WorklistItem> wl = (IncrementalWorklist<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IncrementalWorklist.class }, (p, m, a) -> {
					switch (m.getName())
					{
						case "getNext":
							// Each getNext call hands out every item from the position onward and
							// moves the position to the end. A second call therefore finds an
							// empty sublist and answers null.
							List<?> ret = items.subList(pos[0], items.size());
							pos[0] = items.size();
							return ret.isEmpty() ? null : new ArrayList<>(ret);
						case "close":
							closed[0] = true;
							return null;
						case "getRemainingAliveTime":
							return 1000L;
						default:
							return null;
					}
				});
		UUID id = UUID.randomUUID();
		IncWorklistHandler<de.bellero.adept2.model.worklistmodel.WorklistItem, AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> handler
				= new IncWorklistHandler<>(w -> new AdministrativeWorklistItem(), InitialIncAdminWorklistData::new, IncAdminWorklistData::new, LOG)
				{
					{
						// The instance initializer of the anonymous subclass puts the worklist
						// into the handler's iterators map under the ID.
						this.iterators.put(id, wl);
					}
				};

		IncAdminWorklistData rest = handler.getNext(id, null, null);

		assertEquals(2, rest.awItems.size());
		assertTrue(rest.closed);
		assertTrue(closed[0], "the exhausted worklist is closed");
		// Once the worklist is closed, its ID is no longer accepted, even when a count is given.
		assertThrows(IllegalArgumentException.class, () -> handler.getNext(id, 1, null));
	}
}
