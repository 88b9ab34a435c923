/*
 * Exports a template built by ChangeableTemplateTest to an XML stream, imports it with the shared
 * factory and compares the ID, the name, the edge structure and, node by node, the derived block
 * data; a second test writes a variable parallelism EBP element on its own and counts its input
 * parameters.
 */
package de.bellero.adept2.model.processmodel.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * A template written to XML and read back keeps its nodes, edges and block structure.
 */
class TemplateXMLTest
{
	@Test
	void exportedTemplateReadsBackWithItsStructure() throws Exception
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// Name and supervisor are set before the block is added; only the name is compared after
		// the import.
		t.setName("block");
		t.setSupervisorAgent(QualifiedAgent.create(7, "owner", 8, "position"));
		int[] ids = ChangeableTemplateTest.andBlock(t);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is copied into memory and closed before the import reads the bytes.
		try (InputStream in = new ProcessModelXMLExport().getInputStreamForTemplate(t, false))
		{
			in.transferTo(bytes);
		}
		Template back = new ProcessModelXMLImport(ChangeableTemplateTest.PMF).getTemplateFromStream(new ByteArrayInputStream(bytes.toByteArray()));

		assertEquals(t.getID(), back.getID());
		assertEquals("block", back.getName());
		// Equal edge structures mean every edge came back; the loop then compares what the
		// template derives for each node.
		assertEquals(t.getEdgeStructure(), back.getEdgeStructure());
		for (int id : ids)
		{
			assertEquals(t.getNodeType(id), back.getNodeType(id));
			assertEquals(t.getNodeTopologicalID(id), back.getNodeTopologicalID(id));
			assertEquals(t.getNodeBranchID(id), back.getNodeBranchID(id));
			assertEquals(t.getNodeSplitNodeID(id), back.getNodeSplitNodeID(id));
			assertEquals(t.getNodeCorrespondingBlockNodeID(id), back.getNodeCorrespondingBlockNodeID(id));
		}
		// The first control successor of a must still be the join.
		assertEquals(ids[3], back.getSuccByEdgeType(ids[1], EdgeType.ET_CONTROL)[0]);
	}

	@Test
	void varParEBPWritesInputParametersThatAreNotIndexed() throws Exception
	{
		// The parameter, the referenced process and the EBP use the same execution control
		// properties; the EBP's input set holds only "in".
		ExecutionControlProperties ecp = new ExecutionControlProperties(true, true, true);
		ProcessModelParameter in = ChangeableTemplateTest.PMF.createProcessModelParameter("in", "", AdeptDataType.STRING, null, UUID.randomUUID(), false,
				false, false, null, null, null, null);
		LightWeightProcess lwp = ChangeableTemplateTest.PMF.createReferencedProcess(UUID.randomUUID(), false, null, null, ecp, Set.of(),
				Set.of(), null, null);
		VariableParallelismEBP ebp = ChangeableTemplateTest.PMF.createVariableParallelismEBP(lwp, Set.of(), null, null, ecp, Set.of(in),
				Set.of(), null, null);

		// The element is built on an empty document, so any inputParameter found must come from
		// this EBP.
		org.w3c.dom.Element e = ProcessModelXMLExportTools.createVarParEBPElement(
				DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), ebp);
		// The namespace wildcard counts the element whatever namespace the export gives it; a
		// second copy would make the count 2.
		assertEquals(1, e.getElementsByTagNameNS("*", "inputParameter").getLength());
	}
}
