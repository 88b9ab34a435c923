/*
 * Runs the example web form component through the shared execution-environment test helper. The
 * HTML context answers with a reply whose fields are answer set to yes and Signal set to Close.
 * The test checks that the run is reported as closed and that the string output parameter answer
 * holds the value of that field.
 */
package examples.browser;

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
 * The example web form: a reply closing the form writes the field of each output parameter to that parameter.
 */
class WebFormComponentTest
{
	@Test
	void closingTheFormWritesTheFieldOfTheOutputParameter() throws Exception
	{
		// The first map holds the form fields of the reply, and the other maps and trailing
		// arguments stay empty or null.
		HTTPReply reply = new HTTPReply(Map.of("answer", "yes", "Signal", "Close"), Map.of(), Map.of(), Map.of(), null, null, null);
		HTMLContext gui = GenericExeExecutionEnvironmentTest.htmlContext(reply, null);
		AtomicBoolean closed = new AtomicBoolean();
		// The helper builds the component from the constructor reference and runs the show
		// operation of the named class, with an empty map and a single string output parameter
		// named answer that has no value. It sets the closed flag that the test reads afterwards.
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(WebFormComponent::new, "examples.browser.WebForm", "show", conf(),
				Map.of(), List.of(param("answer", AdeptDataType.STRING, null)), closed, gui);
		assertTrue(closed.get());
		assertEquals("yes", dc.storedStringParameterValue("answer"));
	}
}
