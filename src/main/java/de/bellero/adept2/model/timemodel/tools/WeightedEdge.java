/*
 * Edge carrying its source and target vertices and a weight of type W.
 */
package de.bellero.adept2.model.timemodel.tools;

public interface WeightedEdge<V, W> {

	V getSource();

	V getTarget();

	W getWeight();
}
