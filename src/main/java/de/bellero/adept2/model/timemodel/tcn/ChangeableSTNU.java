package de.bellero.adept2.model.timemodel.tcn;

/**
 * An STNU which allows changes of its constraints and time points.
 *
 * @param <N> The type of the used time points.
 * @param <V> The type of values of the used network.
 * @param <E> The type of the used constraints.
 */
public interface ChangeableSTNU<N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>> extends STNU<N, V, E>,
		ChangeableTCN<N, E> {
	// This ensures the correct javadoc in all classes implementing this interface

	/**
	 * Changes an existing contingent edge. Old and new edge must start and end in the same vertices. It is not allowed
	 * to change a controllable edge into a contingent one and vice versa.
	 *
	 * @param edge
	 *            The edge which shall replace an existing one.
	 * @return Returns the replaced edge.
	 * @throws IllegalArgumentException
	 *             If the given edge does not exist. The same is the case, if the old one is an contingent edge but the
	 *             new one is controllable (or the other way round).
	 */
	LabeledEdge updateContingentConstraint(LabeledEdge edge);

	/**
	 * Transforms the contingent dependencies of an ChangeableSTNU into conditional controllable dependencies. After the
	 * transformation this net is identical to {@link CSTN}.
	 */
	void setControllable();

}
