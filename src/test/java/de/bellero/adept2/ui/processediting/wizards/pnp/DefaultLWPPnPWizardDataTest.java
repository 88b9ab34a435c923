/*
 * Tests that DefaultLWPPnPWizardData refuses a UDT name that is not a list for both its input and
 * its output parameters. The wizard data is built from node wizard data over node 0 of an empty
 * template, plus a second empty template and the shared factory. Both parameters are
 * list-of-string user-defined parameters.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation.DefaultLWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation.DefaultNodePnPWizardData;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The wizard data of a variable parallel subprocess: a UDT name that is no list is refused and leaves the parameter
 * as it was.
 */
class DefaultLWPPnPWizardDataTest
{
	/**
	 * Builds a USERDEFINED parameter whose UDT name is the system list UDT of STRING, with no
	 * identifier set, the three flags false and the trailing arguments null.
	 */
	static ProcessModelParameter listParameter(String name)
	{
		return ChangeableTemplateTest.PMF.createProcessModelParameter(name, "", AdeptDataType.USERDEFINED,
				SystemDataConstants.getUdtNameListUdtOfSimpleType(AdeptDataType.STRING), ProcessConstants.IDENTIFIER_NOT_SET,
				false, false, false, null, null, null, null);
	}

	@Test
	void refusedUdtNameKeepsTheParameter()
	{
		ChangeableTemplate process = ChangeableTemplateTest.nullTemplate();
		DefaultNodePnPWizardData nodeData = new DefaultNodePnPWizardData(process, null, "node", "", process.getNode(0), false,
				new HashMap<>(), null);
		// The cast to LightWeightProcess picks the constructor overload for the null first
		// argument.
		DefaultLWPPnPWizardData data = new DefaultLWPPnPWizardData((LightWeightProcess) null,
				ChangeableTemplateTest.nullTemplate(), null, nodeData, ChangeableTemplateTest.PMF);
		ProcessModelParameter in = listParameter("in");
		ProcessModelParameter out = listParameter("out");
		data.setInputParameters(Collections.singleton(in));
		data.setOutputParameters(Collections.singleton(out));

		// The null result and the unchanged singleton set together show that the plain STRING name
		// was refused without replacing the parameter.
		assertNull(data.setUdtNameOfInputParameter("in", "STRING"));
		assertEquals(Collections.singleton(in), data.getInputParameters());
		assertNull(data.setUdtNameOfOutputParameter("out", "STRING"));
		assertEquals(Collections.singleton(out), data.getOutputParameters());
	}
}
