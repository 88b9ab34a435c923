/*
 * Pages template ids through TemplIdRemoteIteratorWebService, which sits on a stub parent made
 * from proxies. A ListIterator serves the pages. init hands out the first page, getNext and
 * getPrevious page on by iterator id, and close or a short forward-only page ends the iterator.
 * Each test shuts the service down in finally. The last test shows that shutting down
 * RemoteIteratorHandler directly closes the iterators it still holds.
 */
package de.bellero.ilm.ws.model.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.ilm.model.common.collection.RemoteIteratorHandler;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Paging through template IDs with the remote iterator web service: the first page comes with init, further pages with
 * getNext, and a forward-only iterator is closed and forgotten as soon as a page comes back short.
 */
class TemplIdRemoteIteratorPagingTest
{
	/**
	 * Proxy log service: any method that returns a Logger gets the "test" logger, and every other
	 * method returns null.
	 */
	static final LogService LOG = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
			(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);

	/** An iterator over a fixed list; a forward-only one refuses positioned and backward reads. */
	static class ListIterator implements RemoteIterator<List<UUID>>
	{
		final List<UUID> items;
		/**
		 * Index of the next element getNext hands out; getPrevious moves it back.
		 */
		int pos;
		final boolean forwardOnly;
		/**
		 * Set only by close, so the tests can see whether the service closed the iterator.
		 */
		boolean closed;

		ListIterator(List<UUID> items, boolean forwardOnly)
		{
			this.items = items;
			this.forwardOnly = forwardOnly;
		}

		public List<UUID> getNext(int count)
		{
			// The end is clamped to the list size, and an empty page comes back as null. With 5
			// items, pos 4 and count 2, the page is [4, 5) and pos becomes 5; the next call
			// returns null.
			List<UUID> ret = new ArrayList<>(items.subList(pos, Math.min(items.size(), pos + count)));
			pos += ret.size();
			return ret.isEmpty() ? null : ret;
		}

		public List<UUID> getNext(int count, int start)
		{
			// Positioned read: after it, pos is start plus the number of elements returned.
			pos = start;
			return getNext(count);
		}

		public List<UUID> getPrevious(int count)
		{
			// Returns the count elements before pos and moves pos back to their start, so a
			// following getNext reads them again. With pos 5 and count 3 the page is [2, 5) and
			// pos becomes 2.
			int from = Math.max(0, pos - count);
			List<UUID> ret = new ArrayList<>(items.subList(from, pos));
			pos = from;
			return ret.isEmpty() ? null : ret;
		}

		public List<UUID> getAll()
		{
			// Asking for Integer.MAX_VALUE - pos makes pos + count exactly Integer.MAX_VALUE, so
			// the sum in getNext cannot overflow.
			return getNext(Integer.MAX_VALUE - pos);
		}

		public boolean isSnapshot()
		{
			return true;
		}

		public boolean isForwardOnly()
		{
			return forwardOnly;
		}

		public long getRemainingAliveTime()
		{
			return 60000L;
		}

		public long keepAlive(long aliveTime)
		{
			return aliveTime;
		}

		public boolean closeOnTraversal()
		{
			return true;
		}

		public void close()
		{
			closed = true;
		}
	}

	/**
	 * Every method of the ServiceAccess proxy returns null, and the metadata gets no URIs. The
	 * parent is an empty anonymous subclass, needed only to construct the sub-resource service.
	 */
	static TemplIdRemoteIteratorWebService service() throws Exception
	{
		ServiceAccess access = (ServiceAccess) Proxy.newProxyInstance(ServiceAccess.class.getClassLoader(), new Class<?>[] { ServiceAccess.class },
				(proxy, method, args) -> null);
		ServiceMetaData smd = new ServiceMetaData(LOG, () -> null, new URI[0], new URL("http://localhost/"), access);
		AbstractSubResourceWebService<Object> parent = new AbstractSubResourceWebService<Object>(new Object(), smd)
		{
		};
		return new TemplIdRemoteIteratorWebService(parent);
	}

	static List<UUID> ids(int n)
	{
		List<UUID> ret = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			ret.add(UUID.randomUUID());
		}
		return ret;
	}

	/**
	 * Five ids in pages of two, forward only. The pages are [0, 2) and [2, 4), then [4, 5). That
	 * last page holds one element, fewer than the two asked for, so the iterator is closed and its
	 * id is dropped. A further getNext with that id then throws IllegalArgumentException.
	 */
	@Test
	void pagesFollowEachOtherAndShortPageCloses() throws Exception
	{
		TemplIdRemoteIteratorWebService ws = service();
		try
		{
			List<UUID> ids = ids(5);
			ListIterator it = new ListIterator(ids, true);

			TemplIdInitialRemoteIteratorData first = ws.init(it, 2);
			assertEquals(ids.subList(0, 2), first.getContentAbstract());
			assertFalse(first.closed);
			assertTrue(first.snapshot);
			assertTrue(first.forwardOnly);
			UUID id = first.iteratorId;
			assertNotNull(id);

			// A null start continues from where the last page ended.
			TemplIdRemoteIteratorData second = ws.getNext(id, 2, null);
			assertEquals(ids.subList(2, 4), second.templIds);
			assertFalse(second.closed);
			assertEquals(id, second.iteratorId);
			assertFalse(it.closed);

			TemplIdRemoteIteratorData last = ws.getNext(id, 2, null);
			assertEquals(ids.subList(4, 5), last.templIds);
			assertTrue(last.closed);
			assertNull(last.iteratorId);
			assertEquals(0L, last.remAliveTime);
			assertTrue(it.closed);
			assertThrows(IllegalArgumentException.class, () -> ws.getNext(id, 2, null));
		}
		finally
		{
			ws.shutdown();
		}
	}

	@Test
	void firstPageHoldingAllClosesAtOnceAndRandomAccessPaging() throws Exception
	{
		TemplIdRemoteIteratorWebService ws = service();
		try
		{
			List<UUID> ids = ids(3);
			ListIterator it = new ListIterator(ids, true);
			// A page size of 10 over 3 ids returns everything on the first page, which is short,
			// so init closes the iterator at once and hands out no id.
			TemplIdInitialRemoteIteratorData all = ws.init(it, 10);
			assertEquals(ids, all.getContentAbstract());
			assertTrue(all.closed);
			assertNull(all.iteratorId);
			assertEquals(0L, all.remAliveTime);
			assertTrue(it.closed);

			// a random-access iterator whose first page takes exactly all is closed after probing for one more
			ListIterator exact = new ListIterator(ids, false);
			TemplIdInitialRemoteIteratorData whole = ws.init(exact, 3);
			assertEquals(ids, whole.templIds);
			assertTrue(whole.closed);
			assertNull(whole.iteratorId);
			assertTrue(exact.closed);

			List<UUID> more = ids(6);
			ListIterator it2 = new ListIterator(more, false);
			// Trace over six ids: init gives [0, 1), getNext(2, 3) gives [3, 5), and
			// getPrevious(3) gives [2, 5) with the position back at 2. getNext(10) then gives [2,
			// 6), a further getNext gives null, and getPrevious(1) gives [5, 6).
			TemplIdInitialRemoteIteratorData first = ws.init(it2, 1);
			assertEquals(more.subList(0, 1), first.templIds);
			assertFalse(first.closed);
			assertFalse(first.forwardOnly);
			UUID id = first.iteratorId;
			// start is the index of the first element fetched
			assertEquals(more.subList(3, 5), ws.getNext(id, 2, 3).templIds);
			assertEquals(more.subList(2, 5), ws.getPrevious(id, 3).templIds);
			// a random-access iterator stays open at its end, so that the client can still page back; it closes on request
			TemplIdRemoteIteratorData rest = ws.getNext(id, 10, null);
			assertEquals(more.subList(2, 6), rest.templIds);
			assertFalse(rest.closed);
			TemplIdRemoteIteratorData empty = ws.getNext(id, 10, null);
			assertNull(empty.templIds);
			assertEquals(id, empty.iteratorId);
			assertFalse(empty.closed);
			assertEquals(more.subList(5, 6), ws.getPrevious(id, 1).templIds);
			assertFalse(it2.closed);
			// After close the id is unknown, so every later call with it throws
			// IllegalArgumentException.
			ws.close(id);
			assertTrue(it2.closed);
			assertThrows(IllegalArgumentException.class, () -> ws.getPrevious(id, 1));
		}
		finally
		{
			ws.shutdown();
		}
	}

	@Test
	void handlerShutdownClosesIteratorsStillOpen() throws Exception
	{
		// The handler is built directly from the two data constructors and the log service,
		// without any web service around it.
		RemoteIteratorHandler<UUID, TemplIdInitialRemoteIteratorData, TemplIdRemoteIteratorData> handler =
				new RemoteIteratorHandler<>(TemplIdInitialRemoteIteratorData::new, TemplIdRemoteIteratorData::new, LOG);
		ListIterator it = new ListIterator(ids(5), true);
		assertFalse(handler.init(it, 2).closed);
		assertFalse(it.closed);
		handler.shutdown();
		assertTrue(it.closed);
	}
}
