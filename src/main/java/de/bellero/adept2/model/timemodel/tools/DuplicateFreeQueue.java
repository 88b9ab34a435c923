package de.bellero.adept2.model.timemodel.tools;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Queue;

/**
 * A Queue implementation backed by a {@link LinkedHashSet}, hence it never contains an element twice. Elements are
 * removed in insertion order.
 * 
 * @param <P>
 *            the type of the queued elements
 */
public class DuplicateFreeQueue<P> extends LinkedHashSet<P> implements Queue<P> {

	private static final long serialVersionUID = 1L;


	public DuplicateFreeQueue() {
		super();
	}

	public DuplicateFreeQueue(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public P element() {
		// Throws NoSuchElementException on an empty queue, as does remove.
		return iterator().next();
	}

	@Override
	public boolean offer(P o) {
		add(o);
		return true;
	}

	@Override
	public P peek() {
		if (isEmpty()) {
			return null;
		}
		return element();
	}

	@Override
	public P poll() {
		if (isEmpty()) {
			return null;
		}
		return remove();
	}

	@Override
	public P remove() {
		Iterator<P> iterator = iterator();
		P next = iterator.next();
		iterator.remove();
		return next;
	}
}
