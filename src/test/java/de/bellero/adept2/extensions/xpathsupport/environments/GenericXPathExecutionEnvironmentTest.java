/*
 * Drives GenericXPathExecutionEnvironment on a fixed two-book document and checks the typed values
 * written to the outputs. run is the shared harness other environment tests use. It fills a
 * SettableDataContext, builds an activity instance and a proxy runtime environment answering only
 * logging, instance lookup and close. It then inits and runs the environment on the calling thread
 * and returns the context. evaluate fixes the component, the non-namespace-aware mode and the
 * document input and asserts the activity closed.
 */
package de.bellero.adept2.extensions.xpathsupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultSessionContext;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The XPath activity run on a small document: each output parameter receives the value its expression selects,
 * converted to the parameter's type.
 */
public class GenericXPathExecutionEnvironmentTest
{
	/**
	 * Two books with prices 12.5 and 8; the expected sum, count and price filters below are
	 * computed from these.
	 */
	static final String BOOKS = "<shelf><book id=\"1\"><title>Faust</title><price>12.5</price></book>"
			+ "<book id=\"2\"><title>Woyzeck</title><price>8</price></book></shelf>";

	/** The execution environment as the runtime starts it, with the input value in the session's data context. */
	public static SettableDataContext run(Function<ActivityInstance, ExecutionEnvironment> env, String component,
			String operation, ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Serializable> in, List<ProcessModelParameter> out,
			AtomicBoolean closed)
	{
		SettableDataContext dc = new SettableDataContext();
		// Inputs and outputs must be registered before run, because the environment reads and
		// writes through this context.
		in.forEach(dc::addInputParameter);
		out.forEach(dc::addOutputParameter);
		// The activity instance carries the configuration and the parameter sets; the component
		// name fills several name fields alike.
		ActivityInstance ai = new DefaultActivityInstance(UUID.randomUUID(), null, null, "template", "instance", component, operation, "default",
				component, component, "", component, null, null, null, "NullContext", new ExecutionControlProperties(false, false, false),
				false, null, null, conf, in.keySet(), out,
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
		// Any runtime call besides the three handled names throws UnsupportedOperationException,
		// so an environment using more of the runtime fails the test loudly.
		RuntimeEnvironment rte = (RuntimeEnvironment) Proxy.newProxyInstance(RuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { RuntimeEnvironment.class }, (p, m, a) -> {
					switch (m.getName())
					{
						case "getLogger":
							return Logger.getLogger(component);
						case "getLocalisedActivityInstance":
							return ai;
						case "applicationClosed":
							// Records the close for the caller's assertion; the proxy returns null
							// as for a void method.
							closed.set(true);
							return null;
						default:
							throw new UnsupportedOperationException(m.getName());
					}
				});
		ExecutionEnvironment ee = env.apply(ai);
		// The session context carries the data context and the proxy runtime in PRODUCTION mode;
		// run executes synchronously, so dc holds the outputs once it returns.
		ee.init(new DefaultSessionContext(null, "session", null, dc, null, rte, null, ExecutionMode.PRODUCTION, null, null,
				Thread.currentThread()));
		ee.run();
		return dc;
	}

	static SettableDataContext evaluate(ProcessModelParameter... out)
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = run(GenericXPathExecutionEnvironment::new, "de.bellero.xml.XPath", "evaluate", conf("namespaceAware", "false"),
				Map.of(param("xml", AdeptDataType.STRING, null), BOOKS), List.of(out), closed);
		assertTrue(closed.get());
		return dc;
	}

	/**
	 * An output whose configuration holds only its XPath expression.
	 */
	static ProcessModelParameter out(String name, AdeptDataType type, String expression)
	{
		return param(name, type, conf("expression", expression));
	}

	@Test
	void writesTheSelectedValuesInTheOutputTypes() throws Exception
	{
		// Title of book 2 is "Woyzeck"; count(//book) = 2; sum 12.5 + 8 = 20.5. The book priced 8
		// makes the "cheap" node set non-empty, giving true, and no price above 100 leaves "rare"
		// empty, giving false.
		SettableDataContext dc = evaluate(out("title", AdeptDataType.STRING, "/shelf/book[@id='2']/title"),
				out("count", AdeptDataType.INTEGER, "count(//book)"), out("total", AdeptDataType.FLOAT, "sum(//price)"),
				out("cheap", AdeptDataType.BOOLEAN, "//book[price < 10]"), out("rare", AdeptDataType.BOOLEAN, "//book[price > 100]"));
		assertEquals("Woyzeck", dc.storedStringParameterValue("title"));
		assertEquals(2, dc.storedIntegerParameterValue("count"));
		assertEquals(20.5, dc.storedFloatParameterValue("total"));
		assertTrue(dc.storedBooleanParameterValue("cheap"));
		assertFalse(dc.storedBooleanParameterValue("rare"));
	}

	@Test
	void optionalOutputOfACountIsWritten() throws Exception
	{
		// Built through the factory instead of param so the parameter flags can be set
		// individually; the value must still be written.
		ProcessModelParameter count = ChangeableTemplateTest.PMF.createProcessModelParameter("count", "", AdeptDataType.INTEGER, null, null,
				true, false, false, null, conf("expression", "count(//book)"), null, null);
		assertEquals(2, evaluate(count).storedIntegerParameterValue("count"));
	}

	@Test
	void numberOutputOfNonNumericTextFailsTheActivity()
	{
		// //title selects the text "Faust", which is not a number, so the INTEGER conversion fails
		// the activity and the closed assertion is never reached.
		assertThrows(ApplicationFailedException.class, () -> evaluate(out("count", AdeptDataType.INTEGER, "//title")));
	}
}
