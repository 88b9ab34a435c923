/*
 * Directed edge value that joins a source vertex to a target vertex and carries a weight. Two
 * edges are equal only when source, target and weight all match, so an edge and its reverse are
 * different edges. All three parts may be null, and equals, hashCode and toString accept that.
 */
package de.bellero.adept2.model.timemodel.tools;

import java.util.Objects;

/**
 * Immutable implementation of {@link WeightedEdge}.
 *
 * @param <V>
 *          the type of the vertices
 * @param <W>
 *          the type of the weight
 */
public class DefaultWeightedEdge<V, W> implements WeightedEdge<V, W> {

	private final V source;
	private final V target;
	private final W weight;

	public DefaultWeightedEdge(V source, V target, W weight) {
		this.source = source;
		this.target = target;
		this.weight = weight;
	}

	@Override
	public V getSource() {
		return source;
	}

	@Override
	public V getTarget() {
		return target;
	}

	@Override
	public W getWeight() {
		return weight;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DefaultWeightedEdge<?, ?> other = (DefaultWeightedEdge<?, ?>) obj;
		return Objects.equals(source, other.source) && Objects.equals(target, other.target) && Objects.equals(weight, other.weight);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, target, weight);
	}

	@Override
	public String toString() {
		// An edge prints in the form source --weight--> target, for example a --5--> b.
		return source + " --" + weight + "--> " + target;
	}
}
