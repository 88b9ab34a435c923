package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.util.Tuple;

/**
 * A Path is a pair of two vertices. A Path is directed in which order they appear.
 * <p>
 * If the two vertices are the same element, the complete Path is -- apparently
 * -- the same element and therefore the same path. If both vertices are null,
 * of course it's also the same path.
 */
public class Path<N> extends Tuple<N, N> {

	private int cachedhashCode;

	/**
	 * Creates a new Path.
	 */
	public Path(N left, N right) {
		super(left, right);
		int PRIME = 211;

		// Computed once here, so the vertices' hash codes must not change while this path is used
		// as a key. Example: vertex hashes 2 and 5 give (211 * (1 ^ 2)) ^ 5 = 636.
		cachedhashCode = 1;
		cachedhashCode = cachedhashCode ^ (getFirst() != null ? getFirst().hashCode() : 0);
		cachedhashCode = (PRIME * cachedhashCode) ^ (getSecond() != null ? getSecond().hashCode() : 0);
	}

	/**
	 * @return the start vertex of this path
	 */
	public N getFrom() {
		return getFirst();
	}

	/**
	 * @return the end vertex of this path
	 */
	public N getTo() {
		return getSecond();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return cachedhashCode;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !(obj instanceof Path<?>)) {
			return false;
		}
		Path<?> other = (Path<?>) obj;
		// Vertices are compared by identity, so paths over equal but distinct vertex objects are
		// not equal.
		if (this.getFirst() == other.getFirst() && this.getSecond() == other.getSecond()) {
			return true;
		}

		return false;
	}

}
