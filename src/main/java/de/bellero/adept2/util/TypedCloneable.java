package de.bellero.adept2.util;

/**
 * A {@link Cloneable} whose public {@link #clone()} returns its own type and throws no checked exception.
 *
 * @param <T> the type of the clones
 */
public interface TypedCloneable<T> extends Cloneable {

	/**
	 * @return a copy of this object
	 */
	T clone();
}
