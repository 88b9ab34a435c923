package de.bellero.adept2.model.timemodel.tcn;

/**
 * A ChangeableSTN is identical to the STN except that new constraints may be added, old
 * ones removed and time points inserted and deleted.
 * 
 * Although diagnose is encouraged to use basic cubic (rather than n log n) algorithms, 
 * it is required to update the distances incrementally. Failure to do so might diminish
 * the power of an otherwise implementation of this interface and might result in 
 * ill-performance.
 * <p>
 * @see		STN
 */
public interface ChangeableSTN<N extends TCNTimePoint, E extends TCNEdge<N, ?>> extends STN<N, E>, ChangeableTCN<N, E> {
	// This ensures the correct javadoc in all classes implementing this interface
	/**
	 * Checks the consistency of the net (see [Dechter91][Dechter et al 91]) and changes the <code>
	 * consistent</code> state of the STN referencing to <code>true</code>, if the STN is consistent and
	 * referencing to <code>false</code> else.<pre>
	 *
	 * After calling this method, both <code>isConsistent</code> and <code>isFVersion</code>
	 * will not do any further computation and instantly return the computed value.</pre>
	 *
	 * @see STN
	 * @see ChangeableTCN#setConsistent
	 */
	@Override
	public void setConsistent();
}
