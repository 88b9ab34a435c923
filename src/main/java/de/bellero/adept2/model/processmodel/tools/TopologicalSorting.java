/*
 * Numbers a template's nodes in dependency order, walking out from the start node along control
 * edges. A node receives the next index only once all its control, sync and constraint
 * predecessors are numbered; until then it goes back to the end of the queue to wait.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class TopologicalSorting {

	public static Map<Integer, Integer> getTopologicalSorting(Template template) {

		Map<Integer, Integer> topo = new HashMap<Integer, Integer>();

		Queue<Integer> queue = new LinkedList<Integer>();

		queue.offer(template.getStartNode().getID());

		int topoID = 0;

		Set<Integer> processed = new HashSet<Integer>();

		while (!queue.isEmpty()) {

			int node = queue.poll();

			int[] pred = template.getPredByEdgeType(node, ProcessConstants.EdgeType.ET_CONTROL,
					ProcessConstants.EdgeType.ET_SYNC, ProcessConstants.EdgeType.ET_CONSTRAINT);

			boolean complete = true;

			for (int p : pred) {

				if (!processed.contains(p)) {

					complete = false;

					break;
				}

			}

			if (complete) {

				// Indices run 0, 1, 2 and so on in the order nodes become complete, so each map
				// value is unique.
				topo.put(node, topoID++);

				processed.add(node);

				int[] succs = template.getSuccByEdgeType(node, ProcessConstants.EdgeType.ET_CONTROL);

				for (int s : succs) {

					// This check keeps a join node from being queued twice when several branches
					// reach it.
					if (!queue.contains(s)) {

						queue.offer(s);

					}

				}

			} else {

				queue.offer(node);

			}

		}

		return topo;

	}

}
