/*
 * Runs one template through engine, transfer form, engine and transfer form again. It takes the
 * xor block fixture and converts it with toIlm, then fills in data elements, data edges and in and
 * out parameters by hand. It rebuilds an engine template with fromIlm, checks that template
 * through its getters, and converts it back with toIlm. The hand-set values are checked twice:
 * once on the engine side and once on the returned transfer objects.
 */
package de.bellero.ilm.model.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Data elements, data edges and template parameters given by a client are built into the template and handed back
 * unchanged; unset flags and missing parts stay null on the way out.
 */
class TemplateDataTransferTest
{
	@Test
	void dataElementsEdgesAndParametersRoundTrip()
	{
		// The supervisor agent is set on the engine template before conversion, so the transfer
		// template carries one into fromIlm further down.
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		t.setSupervisorAgent(QualifiedAgent.create(7L, "boss", 8L, "chief"));
		Template ilm = Transformation.toIlm(t);
		// the plain block carries neither data nor parameters
		assertNull(ilm.dataElements);
		assertNull(ilm.dataEdges);
		assertNull(ilm.inParams);
		assertNull(ilm.outParams);

		// amount sets only publicDe and note sets only virtual. The flag left unset on each
		// element is later checked to come back null rather than false.
		DataElement amount = new DataElement();
		amount.id = 5;
		amount.name = "amount";
		amount.desc = "sum to pay";
		amount.type = AdeptDataType.INTEGER;
		amount.identifierId = UUID.randomUUID();
		amount.publicDe = Boolean.TRUE;
		DataElement note = new DataElement();
		note.id = 6;
		note.name = "note";
		note.desc = "";
		note.type = AdeptDataType.STRING;
		note.identifierId = UUID.randomUUID();
		note.virtual = Boolean.TRUE;
		// A LinkedHashMap keeps the insertion order 5, 6, and the key order of the returned map is
		// compared against that order.
		ilm.dataElements = new LinkedHashMap<>();
		ilm.dataElements.put(5, amount);
		ilm.dataElements.put(6, note);

		// Both edges point at data element 5 and differ in node (3 or 4), access type, connector
		// and optional flag. The loops below tell the two edges apart by node id alone.
		StructuralDataEdge write = new StructuralDataEdge();
		write.accessType = AccessType.WRITE;
		write.optional = Boolean.FALSE;
		write.nodeId = 3;
		write.connId = 1;
		write.dataElementId = 5;
		StructuralDataEdge read = new StructuralDataEdge();
		read.accessType = AccessType.READ;
		read.optional = Boolean.TRUE;
		read.nodeId = 4;
		read.connId = 2;
		read.dataElementId = 5;
		ilm.dataEdges = new ArrayList<>(List.of(write, read));

		// Parameter maps are keyed by the parameter name. Only the in parameter gets a default
		// value, "anon".
		ProcessModelParameter in = new ProcessModelParameter();
		in.name = "customer";
		in.type = AdeptDataType.STRING;
		in.desc = "who orders";
		in.identifierId = UUID.randomUUID();
		in.optional = Boolean.TRUE;
		in.virtual = Boolean.FALSE;
		in.failure = Boolean.FALSE;
		in.defaultValue = "anon";
		ilm.inParams = new LinkedHashMap<>();
		ilm.inParams.put(in.name, in);
		ProcessModelParameter out = new ProcessModelParameter();
		out.name = "approved";
		out.type = AdeptDataType.BOOLEAN;
		out.desc = "";
		out.identifierId = UUID.randomUUID();
		out.optional = Boolean.FALSE;
		out.virtual = Boolean.FALSE;
		out.failure = Boolean.FALSE;
		ilm.outParams = new LinkedHashMap<>();
		ilm.outParams.put(out.name, out);

		// fromIlm needs the process model factory from the fixture class to build the engine
		// template out of the transfer objects.
		de.bellero.adept2.model.processmodel.Template built = Transformation.fromIlm(ChangeableTemplateTest.PMF, ilm);
		assertEquals(2, built.getDataElements().size());
		de.bellero.adept2.model.processmodel.DataElement builtAmount = built.getDataElement(5);
		assertEquals("amount", builtAmount.getName());
		assertEquals(AdeptDataType.INTEGER, builtAmount.getDataType());
		assertTrue(builtAmount.isPublic());
		// amount.virtual was left null and reads as false in the engine template.
		assertFalse(builtAmount.isVirtual());
		assertTrue(built.getDataElement(6).isVirtual());
		// In parameters come out as READ parameters and out parameters as WRITE parameters, one of
		// each here.
		assertEquals(1, built.getParameters(AccessType.READ).size());
		assertEquals("approved", built.getParameters(AccessType.WRITE).iterator().next().getName());
		de.bellero.adept2.model.processmodel.ProcessModelParameter builtIn = built.getParameters(AccessType.READ).iterator().next();
		assertEquals("customer", builtIn.getName());
		assertTrue(builtIn.isOptional());
		assertEquals("anon", builtIn.getDefaultValue());
		assertEquals(2, built.getDataEdgeStructure().size());
		// The edge order is not assumed; every expected value is derived from the node id. Node 3
		// expects WRITE, connector 1 and not optional; node 4 expects READ, connector 2 and
		// optional.
		for (StructuredDataEdge e : built.getDataEdgeStructure())
		{
			assertEquals(5, e.getDataElementID());
			assertEquals(e.getNodeID() == 3 ? AccessType.WRITE : AccessType.READ, e.getDataEdgeType());
			assertEquals(e.getNodeID() == 4, e.getDataEdge().isOptional());
			assertEquals(e.getNodeID() == 3 ? 1 : 2, e.getConnectorID());
		}

		// Second conversion: the engine template goes back to transfer objects, and these must
		// match what was set by hand.
		Template back = Transformation.toIlm(built);
		assertEquals(new ArrayList<>(List.of(5, 6)), new ArrayList<>(back.dataElements.keySet()));
		DataElement backAmount = back.dataElements.get(5);
		assertEquals(amount.identifierId, backAmount.identifierId);
		assertEquals("sum to pay", backAmount.desc);
		assertEquals(Boolean.TRUE, backAmount.publicDe);
		// The engine's false for a virtual flag that was never set goes out as null, not
		// Boolean.FALSE.
		assertNull(backAmount.virtual);
		assertEquals(Boolean.TRUE, back.dataElements.get(6).virtual);
		assertNull(back.dataElements.get(6).publicDe);
		assertEquals(List.of("customer"), new ArrayList<>(back.inParams.keySet()));
		ProcessModelParameter backIn = back.inParams.get("customer");
		assertEquals(in.identifierId, backIn.identifierId);
		assertEquals("who orders", backIn.desc);
		assertEquals(Boolean.TRUE, backIn.optional);
		assertEquals("anon", backIn.defaultValue);
		// conf was never set on the parameter and stays null after both conversions.
		assertNull(backIn.conf);
		assertEquals(List.of("approved"), new ArrayList<>(back.outParams.keySet()));
		assertEquals(AdeptDataType.BOOLEAN, back.outParams.get("approved").type);
		assertEquals(2, back.dataEdges.size());
		// Node ids are gathered and sorted, so the final check proves both edges are present
		// without depending on their order.
		List<Integer> nodes = new ArrayList<>();
		for (StructuralDataEdge e : back.dataEdges)
		{
			nodes.add(e.nodeId);
			assertEquals(e.nodeId == 3 ? AccessType.WRITE : AccessType.READ, e.accessType);
			assertEquals(e.nodeId == 3 ? 1 : 2, e.connId);
			assertEquals(e.nodeId == 4, e.optional);
		}
		Collections.sort(nodes);
		assertEquals(List.of(3, 4), nodes);
	}
}
