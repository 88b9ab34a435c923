/*
 * Runs a Dijkstra-style pass over a ChangeableCSTN from a source time point. A TreeSet ordered by
 * tentative distance serves as the priority queue and is seeded with the source at zero distance.
 * Each dequeued time point is marked processed, then all the network's time points are scanned,
 * skipping those already processed.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Dijkstra for Contingent Networks...
 *
 */
public class DijkstraSSSP {

	/**
	 * Pairs a time point with its tentative distance. compareTo orders by distance, but returns 0
	 * when both refer to the same time point object.
	 */
	public class SetElement implements Comparable<SetElement>{
		LabeledTimePoint timePoint;
		TimeDistance value;
		public SetElement(LabeledTimePoint timePoint, TimeDistance value) {
			this.timePoint = timePoint;
			this.value = value;
		}
		@Override
		public int compareTo(SetElement o) {
			if (this.timePoint == o.timePoint) {
				return 0;
			}
			return this.value.compareTo(o.value);
		}
		@Override
		public int hashCode() {
			return timePoint.hashCode();
		}
	}



	public void propagate(ChangeableCSTN cstn, LabeledTimePoint source) {
		SortedSet<SetElement> queue = new TreeSet<>();
		queue.add(new SetElement(source, DefaultTimeDistance.ZERO_TIME_DISTANCE));
		Set<LabeledTimePoint> processed = new HashSet<>();
		while(!queue.isEmpty()) {
			// first() yields the element with the smallest distance.
			SetElement current = queue.first();
			queue.remove(current);
			processed.add(current.timePoint);
			// Every time point of the network is visited here, not just those adjacent to the
			// current one.
			for (LabeledTimePoint neighbour :  cstn.getTimePoints()) {
				if (processed.contains(neighbour)) {
					continue;
				}

			}
		}
	}
}
