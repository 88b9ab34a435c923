/*
 * Converts org model entities and entity types to the ILM transfer objects and back. The
 * conversion is checked against a fixed attribute metadata of five agent attributes. The ILM
 * entity keeps every attribute as text in allAttrs, and keeps typed values in separate maps that
 * stay null when nothing of their kind is set. The tests cover an explicit null, an attribute of
 * data type NULL, keys that are absent, and an attribute missing from the metadata, which is
 * rejected.
 */
package de.bellero.ilm.model.orgmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.DataType;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Org model entities on their way to the ILM transfer objects and back.
 */
class OrgEntityTransferTest
{
	static final de.bellero.adept2.model.orgmodel.EntityType AG = de.bellero.adept2.model.orgmodel.EntityType.AGENT;

	/**
	 * The remaining constructor arguments are fixed at 0, false, null and null for every element
	 * in these tests.
	 */
	static AttributeMetaData.MetaDataElement md(String name, DataType dt)
	{
		return new AttributeMetaData.MetaDataElement(AG, name, dt, 0, false, null, null);
	}

	/**
	 * The metadata declares id, userName, weight, since and locale. Only these names can be
	 * carried, as the last test shows with "nickname".
	 */
	static final AttributeMetaData AMD = new AttributeMetaData(md("id", DataType.INTEGER),
		md("userName", DataType.STRING), md("weight", DataType.FLOAT), md("since", DataType.TIMESTAMP),
		md("locale", DataType.STRING));

	@Test
	void everyEntityTypeMapsByName()
	{
		// Every value of the enum maps to an ILM type and back to itself, so the two enums must
		// keep matching names.
		for (de.bellero.adept2.model.orgmodel.EntityType t : de.bellero.adept2.model.orgmodel.EntityType.values())
		{
			assertEquals(t, Transformation.fromIlm(Transformation.toIlm(t)));
		}
	}

	@Test
	void typedValuesAndTheirStringFormsSurviveTheRoundTrip() throws Exception
	{
		de.bellero.adept2.model.orgmodel.Entity e = new de.bellero.adept2.model.orgmodel.Entity(AG, 7L);
		e.setString("userName", "anna");
		e.setFloat("weight", 1.5);
		e.setDate("since", new Date(1_600_000_000_123L));
		// setNull marks locale as explicitly null, which is different from never setting it.
		e.setNull("locale");

		Entity ilm = Transformation.toIlm(e, AMD);
		assertEquals(EntityType.AGENT, ilm.type);
		assertEquals(7L, ilm.id);
		// The id is written twice: as the text "7" in allAttrs and as the Long 7 in intAttrs.
		assertEquals("7", ilm.allAttrs.get("id"));
		assertEquals(7L, ilm.intAttrs.get("id"));
		assertEquals("1.5", ilm.allAttrs.get("weight"));
		// The date's text form is the ISO-8601 instant in UTC, keeping the milliseconds.
		assertEquals("2020-09-13T12:26:40.123Z", ilm.allAttrs.get("since"));
		// The key is present with a null value, which is how an explicit null is told apart from
		// an unset attribute.
		assertTrue(ilm.allAttrs.containsKey("locale"));
		assertNull(ilm.allAttrs.get("locale"));

		de.bellero.adept2.model.orgmodel.Entity back = Transformation.fromIlm(ilm, AMD);
		assertEquals(AG, back.getType());
		assertEquals(7L, back.getInteger("id"));
		assertEquals("anna", back.getString("userName"));
		assertEquals(1.5, back.getFloat("weight"));
		assertEquals(new Date(1_600_000_000_123L), back.getDate("since"));
		assertTrue(back.isNull("locale"));
	}

	@Test
	void stringOnlyEntityWritesNoTypedMaps() throws Exception
	{
		// This entity has no id, so the id attribute is not set at all.
		de.bellero.adept2.model.orgmodel.Entity e = new de.bellero.adept2.model.orgmodel.Entity(AG);
		e.setString("userName", "bob");
		// fillEntity fills the object it is given and returns it.
		TransientEntity t = Transformation.fillEntity(e, AMD, new TransientEntity());
		// Only userName is set, so allAttrs holds one entry and the typed maps stay null rather
		// than empty.
		assertEquals(Map.of("userName", "bob"), t.allAttrs);
		assertNull(t.intAttrs);
		assertNull(t.floatAttrs);
		assertNull(t.dateAttrs);
	}

	@Test
	void nullTypedAttributeSurvivesTheRoundTrip() throws Exception
	{
		// "unused" has data type NULL and is absent from allAttrs below.
		AttributeMetaData amd = new AttributeMetaData(md("userName", DataType.STRING), md("unused", DataType.NULL));
		TransientEntity t = new TransientEntity();
		t.type = EntityType.AGENT;
		t.allAttrs = new HashMap<>(Map.of("userName", "dora"));
		// Even though the map lacks the key, the NULL-typed attribute comes back as explicitly
		// null.
		de.bellero.adept2.model.orgmodel.Entity e = Transformation.fromIlm(t, amd);
		assertTrue(e.isNull("unused"));

		TransientEntity back = Transformation.fillEntity(e, amd, new TransientEntity());
		assertEquals("dora", back.allAttrs.get("userName"));
		// On the way out the NULL-typed attribute is written as a key with a null value.
		assertTrue(back.allAttrs.containsKey("unused"));
		assertNull(back.allAttrs.get("unused"));
	}

	@Test
	void missingKeysStayUnsetAndUnknownAttributesAreRejected()
	{
		TransientEntity t = new TransientEntity();
		t.type = EntityType.AGENT;
		t.allAttrs = new HashMap<>(Map.of("userName", "c"));
		t.dateAttrs = new HashMap<>();
		// "since" is only in the typed date map, as 5 ms after the epoch, yet it is read back as
		// Date(5). This shows fromIlm reads the date map.
		t.dateAttrs.put("since", Instant.ofEpochMilli(5));
		de.bellero.adept2.model.orgmodel.Entity back = Transformation.fromIlm(t, AMD);
		assertEquals("c", back.getString("userName"));
		assertEquals(new Date(5), back.getDate("since"));
		// Attributes that are in neither map stay unset on the entity rather than becoming null.
		assertFalse(back.containsAttribute("weight"));
		assertFalse(back.containsAttribute("id"));

		de.bellero.adept2.model.orgmodel.Entity e = new de.bellero.adept2.model.orgmodel.Entity(AG, 1L);
		// "nickname" is not in the metadata, so toIlm throws OrgModelException.
		e.setString("nickname", "x");
		assertThrows(OrgModelException.class, () -> Transformation.toIlm(e, AMD));
	}
}
