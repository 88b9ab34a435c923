/*
 * Carries an activity's data context from the server to a remote execution environment and back,
 * with two toIlm/fromIlm passes. The server context is built with four typed inputs (one of them
 * null) and three declared outputs. The remote side reads the inputs, stores two outputs and
 * ignores the third. The second pass then has to deliver the stored values and the ignore mark to
 * the server side.
 */
package de.bellero.ilm.model.runtimeenvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultRuntimeEnvironmentFactory;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The data context of an activity executed by a remote (REST) execution environment: the inputs reach the
 * environment, the outputs it stores or ignores come back to the server as such.
 */
class DataContextTransferTest
{
	static final Logger LOG = Logger.getLogger("test");
	/**
	 * One factory builds the context on both sides and is passed to each fromIlm.
	 */
	static final DefaultRuntimeEnvironmentFactory REF = new DefaultRuntimeEnvironmentFactory();

	@Test
	void inputsGoOutAndStoredOrIgnoredOutputsComeBack() throws Exception
	{
		// The map is copied into a HashMap because Map.of rejects null values, and "note" must be
		// put with null afterwards. The customer value holds a comma and quotes, which must arrive
		// unchanged.
		Map<String, Serializable> in = new HashMap<>(Map.of("amount", 42L, "customer", "Meier, \"Bonn\"", "due", new Date(1_600_000_000_000L)));
		in.put("note", null);
		SerialisableDataContext server = REF.createSerialisableDataContext(true,
				Map.of("amount", AdeptDataType.INTEGER, "customer", AdeptDataType.STRING, "due", AdeptDataType.DATE, "note", AdeptDataType.STRING),
				in, Map.of("approved", AdeptDataType.BOOLEAN, "link", AdeptDataType.URI, "comment", AdeptDataType.STRING), null, null, null,
				null, LOG);

		// toIlm followed by fromIlm stands for one transfer between the two sides.
		SerialisableDataContext remote = Transformation.fromIlm(REF, Transformation.toIlm(server, LOG), LOG);
		assertEquals(42L, remote.retrieveIntegerParameterValue("amount"));
		assertEquals("Meier, \"Bonn\"", remote.retrieveStringParameterValue("customer"));
		assertEquals(new Date(1_600_000_000_000L), remote.retrieveDateParameterValue("due"));
		// A null input arrives as null, not as an empty string.
		assertTrue(remote.isNull("note"));

		remote.storeBooleanParameterValue("approved", true);
		remote.storeURIParameterValue("link", URI.create("http://example.org/doc?id=7"));
		// "comment" is declared as an output but gets no value, only the ignore mark.
		remote.ignoreValue("comment");

		SerialisableDataContext back = Transformation.fromIlm(REF, Transformation.toIlm(remote, LOG), LOG);
		assertTrue(back.storedBooleanParameterValue("approved"));
		assertEquals(URI.create("http://example.org/doc?id=7"), back.storedURIParameterValue("link"));
		// A stored output does not count as ignored.
		assertFalse(back.ignoredValue("link"));
		assertTrue(back.ignoredValue("comment"));
	}
}
