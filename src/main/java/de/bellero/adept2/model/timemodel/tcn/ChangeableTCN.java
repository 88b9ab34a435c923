package de.bellero.adept2.model.timemodel.tcn;

import java.util.Collection;

/**
 * A TCN which allows changes of its constraints and time points.
 *
 * @param <N> The type of the used time points.
 * @param <E> The type of the used constraints.
 */
public interface ChangeableTCN<N extends TCNTimePoint, E extends TCNEdge<N, ?>> extends TCN<N, E> {

	/******* METHODS *******/

	/**
	 * Returns a Collection of all modified edges of this ChangeableTCN.
	 * @return  Collection of all modified edges
	 */
	Collection<E> getChanges();

	/**
	 * Changes an existing edge. Old and new edge must start and end in the same vertices. It is not allowed to change a
	 * contingent edge into a controllable one and vice versa.
	 *
	 * @param edge
	 *            The edge which shall replace an existing one.
	 * @return Returns the replaced edge.
	 * @throws IllegalArgumentException
	 *             If the given edge does not exist. The same is the case, if the old one is an contingent edge but the
	 *             new one is controllable (or the other way round).
	 */
	E updateConstraint(E edge) throws IllegalArgumentException;

	/**
	 * Performs a consistency check and sets the consistence of the network to false iff the underlying net became inconsistent during changes.
	 */
	void setConsistent();

	/**
	 * Inserts a new reference time point. It will be connected intermediately by following edges after this
	 * TemporalNetwork has been consistified.<br>
	 * The time point's position in the timetable arrays is assumed to be placed after calling this method.
	 *
	 * @param name
	 *            the new reference time point to be added.
	 * @return the ConnectionPointTO element in this TemporalNetwork that refers to the inserted reference time point,
	 *         ie. time.
	 * @throws IllegalArgumentException
	 *             if the time point to be inserted already is a member of this STN or is already abstracted to another
	 *             time point and therefore already is mapped to such another.
	 */
	N insertTimePoint(N name);

	/**
	 * Removes an existing reference time point and all connecting edges. As no further edge manipulations are done to
	 * patch a broken chain the user has to ensure subsequently that this STN is either consistent or correct.<br>
	 * The time point's position in the timetable arrays is assumed to be removed after calling the method.
	 *
	 * @param name
	 *            the reference time point to be removed.
	 * @see #setConsistent
	 */
	void removeTimePoint(N name);

}
