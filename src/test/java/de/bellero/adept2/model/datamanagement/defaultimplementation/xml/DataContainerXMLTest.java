/*
 * Round-trips a persisted data container through its XML export, the string form of that document
 * and the import, and checks that instance, node, iteration, unsaved types and values, the
 * savepoint list and both session states come back equal.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultPersistedDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The unsaved data of an activity's data container written to XML (as the client keeps it across a restart) and read
 * back: types, values of every basic type, the savepoints with their session states and the current session state.
 */
class DataContainerXMLTest
{
	@Test
	void unsavedDataReadsBack() throws Exception
	{
		Map<String, AdeptDataType> types = new HashMap<>();
		Map<String, Serializable> values = new HashMap<>();
		types.put("s", AdeptDataType.STRING);
		// The angle brackets and the ampersand must come back unchanged after escaping and
		// parsing.
		values.put("s", "a <b> & c");
		types.put("n", AdeptDataType.INTEGER);
		values.put("n", -42L);
		types.put("f", AdeptDataType.FLOAT);
		values.put("f", 2.5d);
		types.put("d", AdeptDataType.DATE);
		values.put("d", new Date(1234567890123L));
		types.put("u", AdeptDataType.URI);
		values.put("u", URI.create("http://example.org/x?y=1"));
		types.put("b", AdeptDataType.BOOLEAN);
		values.put("b", Boolean.TRUE);
		// the savepoint "sp1" and a current session state after it
		byte[] spState = { 1, 2, 3, (byte) 0xff };
		byte[] state = { 9, 9 };
		Map<String, Map<String, Serializable>> spValues = new HashMap<>();
		// The copies keep the expected values and the savepoint data apart, so the asserts below
		// compare against what was built here.
		spValues.put("sp1", new HashMap<>(values));
		Map<String, byte[]> spStates = new HashMap<>();
		spStates.put("sp1", spState.clone());
		UUID instance = UUID.randomUUID();
		// Node ID 7 and iteration 2, as asserted after the round trip; the savepoint list names
		// sp1, whose values and state are in the two maps.
		DataContainer dc = new DefaultPersistedDataContainer(instance, 7, 2, types, values, state, Arrays.asList("sp1"), spValues,
				spStates, new HashMap<>(), null);

		// Writing to a string and parsing it again checks the serialized text, not only the DOM
		// the export built.
		Document doc = XMLHelperTools.getDocumentFromString(
				XMLHelperTools.getXMLStringForDocument(DataContainerXMLExport.getDocumentForDataContainer(dc)), null);
		DataContainer back = DataContainerXMLImport.getDataContainerFromDocument(doc, null);

		assertEquals(instance, back.getInstanceID());
		assertEquals(7, back.getNodeID());
		assertEquals(2, back.getNodeIteration());
		assertEquals(types, back.getUnsavedTypes());
		assertEquals(values, back.getUnsavedValues(null));
		assertEquals(Arrays.asList("sp1"), back.getSavepoints(null));
		// A savepoint name returns that savepoint's state; null as the name returns the current
		// state.
		assertArrayEquals(spState, back.restoreSessionState(null, "sp1"));
		assertArrayEquals(state, back.restoreSessionState(null, null));
	}
}
