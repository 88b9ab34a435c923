/*
 * Builds a one-node template whose node name carries a reference and whose system read parameters
 * are given, then runs ConsumerVariableCheck and asserts on its result. A parameter matches only
 * if both its name and its data type fit, as the failing STRING case shows.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A node's name, description, staff assignment rule and group name may refer to system data (%i:orderID%); each
 * reference needs a system parameter of the node of that name and type that reads the value.
 */
class ConsumerVariableCheckTest
{
	/** start -> x -> end, where x has the given name and the given system read parameters. */
	static ChangeableTemplate template(String name, ProcessModelParameter... systemReads)
	{
		// Only the SYSTEM_READ access type is present. With no parameters the set is empty rather
		// than absent, and singletonMap makes the map unmodifiable.
		Map<AccessType, Set<ProcessModelParameter>> system = Collections.singletonMap(AccessType.SYSTEM_READ,
				new HashSet<>(Arrays.asList(systemReads)));
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// The access map is passed into node creation, and the ID the template assigns is read
		// back.
		int x = t.addNode(ChangeableTemplateTest.PMF.createNode(Integer.MIN_VALUE, name, "", "", null, false, null, null, null, null, system,
				null, null, null)).getID();
		t.addEdge(0, x, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(x, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	static ProcessModelParameter param(String name, AdeptDataType type)
	{
		// This helper passes IDENTIFIER_NOT_SET where the activity test's param helper passes
		// null.
		return ChangeableTemplateTest.PMF.createProcessModelParameter(name, "", type, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false,
				false, null, null, null, null);
	}

	static boolean check(ChangeableTemplate t, CheckReport r)
	{
		// A new check is created with the shared factory for every call.
		return new ConsumerVariableCheck(ChangeableTemplateTest.PMF).performCheck(t, new NodeRelations(t), r);
	}

	@Test
	void referenceInANodeNameNeedsASystemParameter()
	{
		// The first and last cases pass null as the report and look only at the boolean result.
		assertTrue(check(template("Order %i:orderID%", param("orderID", AdeptDataType.INTEGER)), null));

		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		// A reference with no parameter at all writes exactly one entry.
		assertFalse(check(template("Order %i:orderID%"), r), "no parameter");
		assertEquals(1, r.getEntriesForCheckID("Consumer Variable check").size());
		// The name matches, but STRING is not accepted for the i form, which the passing case
		// pairs with INTEGER.
		assertFalse(check(template("Order %i:orderID%", param("orderID", AdeptDataType.STRING)), null), "another type");
	}
}
