/*
 * Immutable snapshot of pool counts that a pool hands to its listeners. The constructor only
 * stores the four values, and the getters and toString only read them, so later changes in the
 * pool never show in an existing instance.
 */
package de.bellero.adept2.util.objectpool.generic;

/**
 * Snapshot of the state of a {@link GenericObjectPool}, handed to its {@link ObjectPoolListener}.
 */
public class PoolStats {

	protected final int availableSlots;
	protected final int maxObjectCount;
	protected final int availableObjectCount;
	protected final int objectCount;

	/**
	 * @param availableSlots how many more objects may be checked out
	 * @param maxObjectCount the maximum number of objects
	 * @param availableObjectCount the number of pooled objects not checked out
	 * @param objectCount the number of pooled objects
	 */
	public PoolStats(int availableSlots, int maxObjectCount, int availableObjectCount, int objectCount) {
		this.availableSlots = availableSlots;
		this.maxObjectCount = maxObjectCount;
		this.availableObjectCount = availableObjectCount;
		this.objectCount = objectCount;
	}

	public int getAvailableSlots() {
		return availableSlots;
	}

	public int getMaxObjectCount() {
		return maxObjectCount;
	}

	public int getAvailableObjectCount() {
		return availableObjectCount;
	}

	public int getObjectCount() {
		return objectCount;
	}

	@Override
	public String toString() {
		// With availableSlots 3, maxObjectCount 10, availableObjectCount 2 and objectCount 5 this
		// yields "5 objects (2 available), 3 of at most 10 slots free". The argument order here
		// differs from the constructor's.
		return String.format("%d objects (%d available), %d of at most %d slots free", objectCount, availableObjectCount,
				availableSlots, maxObjectCount);
	}
}
