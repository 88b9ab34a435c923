package de.bellero.adept2.util.objectpool.generic;

/**
 * What a {@link GenericObjectPool} does with a checked out object that it reclaims (because it has been
 * abandoned or its lease has expired).
 */
public enum ReclaimAction {
	/** Leave the object as it is. */
	NO_ACTION,
	/** Check the object in again (invalidating its wrapper). */
	RECLAIM_OBJECT,
	/** Destroy the object. */
	DESTROY_OBJECT,
	/** Remove the object from the pool without destroying it. */
	RELEASE_OBJECT,
	/** {@link #RECLAIM_OBJECT} if the pool wraps its objects, else {@link #DESTROY_OBJECT}. */
	RECLAIM_OR_DESTROY_OBJECT
}
