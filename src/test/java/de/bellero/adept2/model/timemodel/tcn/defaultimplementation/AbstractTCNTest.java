/*
 * Builds a CSTNU from 130 plain time points with one edge from the point with ID 128 to the point
 * with ID 1, removes the point with ID 130, inserts a new point, and then checks that the edge
 * from 128 to 1 can still be found.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractTCNTest
{
	@Test
	void insertedTimePointDoesNotTakeAnIdInUseAbove127()
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		List<LabeledTimePoint> nodes = new ArrayList<>();
		// the time base has ID 0, so these get the IDs 1 to 130
		for (int i = 1; i <= 130; i++)
			nodes.add(new DefaultLabeledNode(ni, "n" + i, Proposition.EMPTY_PROPOSITION));
		// Index 127 holds the point with ID 128, the first ID above 127, and nodes.get(0) holds ID
		// 1.
		LabeledTimePoint n128 = nodes.get(127);
		LabeledEdge edge = new DefaultLabeledEdge(n128, nodes.get(0), new DefaultLabeledValueSet(
				new DefaultLabeledValue(Proposition.EMPTY_PROPOSITION, new DefaultTimeDistance(5, 0, 0, 0, 0))));
		DefaultCSTNU tcn = new DefaultCSTNU(nodes, Arrays.asList(edge), Collections.emptyList());

		// Removing the point with ID 130 happens before the insert, so the insert runs on a
		// network whose highest IDs are in use up to 129.
		tcn.removeTimePoint(nodes.get(129));
		tcn.insertTimePoint(new DefaultLabeledNode(ni, "new", Proposition.EMPTY_PROPOSITION));

		// The lookup goes through the same source and target objects, so it finds the edge only if
		// ID 128 still belongs to n128 after the insert.
		assertNotNull(tcn.getEdge(n128, nodes.get(0)));
	}
}
