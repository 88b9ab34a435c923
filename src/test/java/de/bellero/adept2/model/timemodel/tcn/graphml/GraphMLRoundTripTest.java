/*
 * Saves TCNs with GraphMLExport and reads them back with GraphMLImport, both built on one shared
 * DefaultTimeModelOperations, and checks what the loaded network holds. The first test saves an
 * observation time point o with a control edge o -> s and a labeled edge s -> t whose two values
 * depend on o's outcome. It then finds the loaded edges by the type of their source and checks the
 * flags, values, shared points and label bindings. The second test reads a contingent link from
 * GraphML text and checks its lower and upper case edges twice, once as read and once after a
 * further save and load.
 */
package de.bellero.adept2.model.timemodel.tcn.graphml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The CSTNU editor saves a TCN with the GraphML export and loads it with the GraphML import: what is loaded is the
 * saved network, with its observation, labeled values and contingent links.
 */
class GraphMLRoundTripTest
{
	/**
	 * One instance serves every export and import in this class.
	 */
	static final DefaultTimeModelOperations OPS = new DefaultTimeModelOperations();

	/**
	 * The export's InputStream feeds the import directly, so the round trip needs no file.
	 */
	static TCN<LabeledTimePoint, LabeledEdge> saveAndLoad(TCN<LabeledTimePoint, LabeledEdge> tcn) throws Exception
	{
		return new GraphMLImport(OPS).getTCNFromStream(new GraphMLExport(OPS).getInputStreamForTCN(tcn));
	}

	static DefaultLabeledValue value(Proposition label, long seconds)
	{
		return new DefaultLabeledValue(label, new DefaultTimeDistance(seconds, 0, 0, 0, 0));
	}

	@Test
	void observationAndLabeledValuesAreLoadedAsSaved() throws Exception
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		DefaultObservationTimePoint obs = new DefaultObservationTimePoint(ni, "o", Proposition.EMPTY_PROPOSITION, new long[] { 0, 1 },
				new int[] { 0, 1 });
		LabeledTimePoint s = new DefaultLabeledNode(ni, "s", Proposition.EMPTY_PROPOSITION);
		LabeledTimePoint t = new DefaultLabeledNode(ni, "t", Proposition.EMPTY_PROPOSITION);
		// yes and no are one-letter labels for outcome 0 and outcome 1 of obs.
		Proposition yes = new Proposition(Arrays.asList(obs.getEdgeCodeMapping().get(0L)));
		Proposition no = new Proposition(Arrays.asList(obs.getEdgeCodeMapping().get(1L)));
		// The first boolean is what isControlEdge reports after loading: true here, and false on s
		// -> t.
		LabeledEdge os = new DefaultLabeledEdge(obs, s, new DefaultLabeledValueSet(value(Proposition.EMPTY_PROPOSITION, 10)), true, false,
				FlowDirection.FORWARD);
		LabeledEdge st = new DefaultLabeledEdge(s, t, new DefaultLabeledValueSet(Arrays.asList(value(yes, 20), value(no, 5))), false, false,
				FlowDirection.UNKOWN);
		TCN<LabeledTimePoint, LabeledEdge> loaded = saveAndLoad(
				new DefaultCSTNU(Arrays.asList(obs, s, t), Arrays.asList(os, st), Arrays.asList(obs.getChoiceVariable())));

		assertEquals(2, loaded.getEdges().size());
		// Loaded points are new objects, so each edge is told apart by whether its source is an
		// observation time point, not by identity with obs.
		LabeledEdge fromObservation = null, labeled = null;
		for (LabeledEdge e : loaded.getEdges())
		{
			if (e.getSourceNode() instanceof DefaultObservationTimePoint)
				fromObservation = e;
			else
				labeled = e;
		}
		assertNotNull(fromObservation);
		assertTrue(fromObservation.isControlEdge());
		assertEquals(10, single(fromObservation).getValue().toSeconds());
		// One object as target of o -> s and source of s -> t shows that the import shares one
		// loaded s between both edges.
		assertSame(fromObservation.getTargetNode(), labeled.getSourceNode());
		assertTrue(!labeled.isControlEdge());
		// the plain letter is the observation's true outcome, the negated letter its false outcome
		Map<Integer, Long> byOutcome = new HashMap<>();
		// Each value's label holds a single binding, and its outcome is mapped to its seconds, so
		// the order in which the values are loaded does not matter.
		for (LabeledValue v : labeled.getValue().getLabeledValues())
		{
			ObservationBinding binding = ((Proposition) v.getLabel()).getObservations().iterator().next();
			// The binding's variable must lead back to the loaded observation point, not to the
			// saved obs.
			assertSame(fromObservation.getSourceNode(), binding.getVariable().getDecisionTimePoint());
			byOutcome.put(binding.getValue(), v.getValue().toSeconds());
		}
		// Outcome 0 (yes) kept its 20 seconds and outcome 1 (no) kept its 5.
		assertEquals(Map.of(0, 20L, 1, 5L), byOutcome);
	}

	/** A contingent link A => B as the GraphML files hold it, and a normal edge B -> C after it. */
	static final String CONTINGENT_LINK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns/graphml\">"
			+ "<key id=\"Type\" for=\"edge\"/><key id=\"Value\" for=\"edge\"/><key id=\"Label\" for=\"node\"/>"
			+ "<graph edgedefault=\"directed\"><node id=\"A\"/><node id=\"B\"/><node id=\"C\"/>"
			+ "<edge source=\"A\" target=\"B\"><data key=\"Type\">contingent</data><data key=\"Value\">10</data></edge>"
			+ "<edge source=\"B\" target=\"A\"><data key=\"Type\">contingent</data><data key=\"Value\">-3</data></edge>"
			+ "<edge source=\"B\" target=\"C\"><data key=\"Type\">normal</data><data key=\"Value\">7</data></edge>"
			+ "</graph></graphml>";

	@Test
	void contingentLinkKeepsItsDirectionWhenSavedAndLoaded() throws Exception
	{
		// The text is turned into UTF-8 bytes, the encoding its XML declaration names.
		InputStream file = new ByteArrayInputStream(CONTINGENT_LINK.getBytes(StandardCharsets.UTF_8));
		TCN<LabeledTimePoint, LabeledEdge> read = new GraphMLImport(OPS).getTCNFromStream(file);
		// Checking both the file as read and the result of saving and loading it means the import
		// and the export must each keep the direction.
		assertContingentLinkToSourceOfNormalEdge(read);
		assertContingentLinkToSourceOfNormalEdge(saveAndLoad(read));
	}

	/** The lower case edge runs from the activation to the contingent time point, the upper case edge back. */
	static void assertContingentLinkToSourceOfNormalEdge(TCN<LabeledTimePoint, LabeledEdge> tcn)
	{
		// The single edge that is not contingent is B -> C, and the contingent edges are split by
		// the case of their single value.
		LabeledEdge normal = null, lower = null, upper = null;
		for (LabeledEdge e : tcn.getEdges())
		{
			if (!e.isContingent())
				normal = e;
			else if (((ContingentLabeledValue) single(e)).getCase() == ConstraintCase.LOWERCASE)
				lower = e;
			else
				upper = e;
		}
		// B -> C carries 7, and its source B is the contingent time point of the link A => B.
		assertEquals(7, single(normal).getValue().toSeconds());
		LabeledTimePoint contingent = normal.getSourceNode();
		// From the text: A -> B with 10 is the lower case edge ending at B, and B -> A with -3 is
		// the upper case edge starting at B.
		assertSame(contingent, lower.getTargetNode(), "lower case edge ends at the contingent time point");
		assertSame(contingent, upper.getSourceNode(), "upper case edge starts at the contingent time point");
		assertEquals(10, single(lower).getValue().toSeconds());
		assertEquals(-3, single(upper).getValue().toSeconds());
	}

	/**
	 * Asserts that the edge holds exactly one labeled value and returns it, so a second value
	 * fails the test instead of being ignored.
	 */
	static LabeledValue single(LabeledEdge e)
	{
		assertEquals(1, e.getValue().getLabeledValues().size());
		return e.getValue().getLabeledValues().iterator().next();
	}
}
