/*
 * Gives the two-element pair type a second name; all state and behaviour come from Pair.
 */
package de.bellero.adept2.util;

import de.bellero.adept2.util.types.Pair;

/**
 * A tuple of two elements; a {@link Pair} under the name used by the time model.
 *
 * @param <A> the type of the first element
 * @param <B> the type of the second element
 */
public class Tuple<A, B> extends Pair<A, B> {

	/**
	 * Passes both elements unchanged to Pair.
	 */
	public Tuple(A first, B second) {
		super(first, second);
	}
}
