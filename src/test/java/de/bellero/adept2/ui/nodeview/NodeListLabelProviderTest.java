/*
 * Builds process model nodes with DefaultProcessModelFactory and reads each column as
 * NodeListLabelProvider(property).getText(node) gives it, so every cell comes from one provider
 * for one property key. node fixes ID 7, the description and the group, and varies the name, the
 * "sar" string and the executable business process. The processes cover a forked and a plain
 * reference to one template ID, an embedded process of a changeable template, both of those
 * wrapped in variable parallelism, and none at all.
 */
package de.bellero.adept2.ui.nodeview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The node view's property columns: node properties, the kind of executable business process (a forking reference,
 * an embedded process, both wrapped by variable parallelism), what it executes, and empty cells for properties the
 * process does not have.
 */
class NodeListLabelProviderTest
{
	/**
	 * Shared factory for nodes and processes.
	 */
	static final DefaultProcessModelFactory PMF = new DefaultProcessModelFactory(null);

	static Node node(String name, String sar, ExecutableBusinessProcess ebp)
	{
		// Fixed ID 7, so the id column of every node reads "7".
		return PMF.createNode(7, name, "desc", sar, ebp, true, null, "group", null, null, null, null, null, null);
	}

	static String text(String property, Node node)
	{
		// A new provider per call; the property key picks the column.
		return new NodeListLabelProvider(property).getText(node);
	}

	@Test
	void columnsShowNodeAndProcessKind()
	{
		UUID templateId = UUID.fromString("00000000-0000-0000-0000-00000000000a");
		// The boolean true makes this the forked reference, and ref below passes false and shows
		// as REFERENCED; the control properties true, false, true appear in the ecp column as
		// suspensible, resettable, closable in that order.
		ReferencedProcess fork = PMF.createReferencedProcess(templateId, true, null, null,
				new ExecutionControlProperties(true, false, true), null, null, null, null);
		ExecutionControlProperties none = new ExecutionControlProperties(false, false, false);
		ReferencedProcess ref = PMF.createReferencedProcess(templateId, false, null, null, none, null, null, null, null);
		DefaultProcessModelFactory changeable = new DefaultProcessModelFactory(null);
		// A second factory set to create changeable templates, so the null template can be cast to
		// ChangeableTemplate and given a name.
		changeable.setCreateChangeable(true);
		ChangeableTemplate sub = (ChangeableTemplate) changeable.createNullTemplate(null);
		sub.setName("Approval");
		// The embedded process gets the template together with its ID.
		ExecutableBusinessProcess embedded = PMF.createEmbeddedProcess(sub, null, sub.getID(), null, null, none, null, null);

		Node forked = node("Check", null, fork);
		assertEquals("7", text("id", forked));
		assertEquals("Check", text("name", forked));
		// A null "sar" value shows as an empty string, not "null".
		assertEquals("", text("sar", forked), "no rule, empty cell");
		assertEquals("true", text("autoStart", forked));
		assertEquals("FORKED", text("ebp", forked));
		assertEquals("REFERENCED", text("ebp", node("n", null, ref)));
		// For a reference, ecName shows the template ID; for an embedded process, it shows the
		// template's name.
		assertEquals(templateId.toString(), text("ecName", forked));
		assertEquals("suspensible: true, resettable: false, closable: true", text("ecp", forked));
		// activity properties stay empty for a process that is no activity
		assertEquals("", text("opName", forked));

		Node emb = node("Sub", "Role(id=1)", embedded);
		assertEquals("Role(id=1)", text("sar", emb));
		assertEquals("EMBEDDED", text("ebp", emb));
		assertEquals("Approval", text("ecName", emb));

		Node varparFork = node("v", null, PMF.createVariableParallelismEBP(fork, null, null, null, none, null, null, null, null));
		// Variable parallelism puts "VARPAR " before the inner kind, and ecName reads through to
		// the wrapped process.
		assertEquals("VARPAR FORKED", text("ebp", varparFork));
		assertEquals(templateId.toString(), text("ecName", varparFork));
		Node varparEmb = node("w", null, PMF.createVariableParallelismEBP(
				PMF.createEmbeddedProcess(sub, null, sub.getID(), null, null, none, null, null), null, null, null, none, null, null, null, null));
		assertEquals("VARPAR EMBEDDED", text("ebp", varparEmb));

		// A node without a process shows "NULL" in the ebp column.
		assertEquals("NULL", text("ebp", node("empty", null, null)));
		// An unknown property key gives an empty cell rather than an error.
		assertEquals("", text("unknownProperty", forked));
	}
}
