package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tools.DirectedGraph;
import de.bellero.adept2.model.timemodel.tools.Operand;
import de.bellero.adept2.model.timemodel.tools.WeightedEdge;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses the Bellman-Ford algorithm for finding shortest distances from a starting node to other nodes in a graph.
 */
public class BellmanFord<V> {
    /**
     * ZERO is the additive identity. Adding returns the other operand unchanged, and comparing
     * returns the negated sign of the other, so ZERO is below any positive operand.
     */
    Operand ZERO = new Operand() {

        @Override
        public int compareTo(Operand o) {
            return -o.sign();
        }

        @Override
        public Operand add(Operand a) {
            return a;
        }

        @Override
        public int sign() {
            return 0;
        }
    };

    /*
     * Given a weight edge graph, find the minimum distances to all the other nodes from the start node
     */
    public Map<V, Operand> run(DirectedGraph<V, WeightedEdge<V, Operand>> graph, V start) {
        Map<V, Operand> distances = new HashMap<V, Operand>();
        // Only the start has a known distance. A vertex absent from the map is treated as
        // unreachable.
        distances.put(start, ZERO);

        // This makes |V| full passes, and every pass checks all vertex pairs, giving O(V^3) edge
        // lookups.
        for (int i = 0; i < graph.getVertices().size(); i++) {
            for (V v1 : graph.getVertices()) {
                Operand distV1 = distances.get(v1);
                if (distV1 == null) {
                    // infinity, so no updates
                    continue;
                }

                for (V v2 : graph.getVertices()) {
                    WeightedEdge<V, Operand> weight = graph.getEdge(v1, v2);
                    if (weight == null) {
                        continue;
                    }

                    Operand distV2 = distances.get(v2);
                    Operand newDist = distV1.add(weight.getWeight());
                    // A null sum counts as no path. Only a strictly shorter distance replaces the
                    // stored one.
                    if (newDist != null && (distV2 == null || newDist.compareTo(distV2) < 0)) {
                        distances.put(v2, newDist);
                    }
                }
            }
        }

        return distances;
    }
}
