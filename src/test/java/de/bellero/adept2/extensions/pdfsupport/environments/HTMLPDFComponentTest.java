/*
 * Tests the PDF review component through the shared run helper, using a form context that submits
 * at once. The reply presses Confirm and fills only the string field, so the user-defined output
 * receives nothing. The test checks that the close was reported, that the remark was stored, and
 * that the other output was marked ignored.
 */
package de.bellero.adept2.extensions.pdfsupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The PDF review form: Confirm writes the submitted fields to the output parameters of the same name.
 */
class HTMLPDFComponentTest
{
	/** A mandatory user-defined output without a submitted file is left ignored, the other fields are still stored. */
	@Test
	void confirmWithoutValueForMandatoryUserDefinedOutputStoresTheOtherFields() throws Exception
	{
		// The action field carries Confirm, and remark matches the name of the string output; the
		// file maps are empty, so no scan is submitted.
		HTTPReply reply = new HTTPReply(Map.of("action", "Confirm", "remark", "looks fine"), Map.of(), Map.of(), Map.of(), null, null,
				null);
		// A null page holder, since this test does not inspect the rendered page.
		HTMLContext gui = GenericExeExecutionEnvironmentTest.htmlContext(reply, null);
		AtomicBoolean closed = new AtomicBoolean();
		// An empty configuration and no inputs; the outputs are one string and one user-defined
		// parameter.
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(HTMLPDFComponent::new, "de.bellero.pdf.HTMLPDF", "review", conf(),
				Map.of(), List.of(param("remark", AdeptDataType.STRING, null), param("scan", AdeptDataType.USERDEFINED, null)), closed, gui);
		assertTrue(closed.get());
		assertEquals("looks fine", dc.storedStringParameterValue("remark"));
		// The missing mandatory value is marked ignored instead of stopping the other fields from
		// being stored.
		assertTrue(dc.ignoredValue("scan"));
	}
}
