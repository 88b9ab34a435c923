/*
 * Turns attribute maps, sent as a JSON-style map or as form fields, into the model Entity with
 * this package's Transformation.fromRest, and back into the REST Entity with toRest, checking the
 * typed views that the model entity keeps. The model class is always written fully qualified,
 * because the unqualified Entity is the REST one.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.ilm.model.orgmodel.EntityType;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;

/**
 * Org model entities as REST clients send them (JSON map or form fields) and receive them.
 */
class RestEntityTransferTest
{
	@Test
	void jsonMapGetsTypedViewsAndComesBackWithTypedValues()
	{
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("userName", "anna");
		attrs.put("weight", 2.5);
		attrs.put("since", "2020-09-13T14:26:40+02:00");
		attrs.put("locale", null);

		de.bellero.ilm.model.orgmodel.Entity e = Transformation.fromRest(7L, EntityType.AGENT, attrs);
		assertEquals(7L, e.id);
		assertEquals(EntityType.AGENT, e.type);
		assertEquals("2.5", e.allAttrs.get("weight"));
		// The string view keeps 2.5 as written, while the integer view holds 2, with the fraction
		// dropped.
		assertEquals(2L, e.intAttrs.get("weight"));
		// The +02:00 offset is turned into UTC: 14:26:40 local time is 12:26:40Z.
		assertEquals(Instant.parse("2020-09-13T12:26:40Z"), e.dateAttrs.get("since"));
		// Only values that parse as dates appear in the date view.
		assertFalse(e.dateAttrs.containsKey("userName"));

		Entity r = Transformation.toRest(e);
		assertEquals(7L, r.id);
		assertEquals(EntityType.AGENT, r.type);
		// Back in REST form the number stays 2.5 and the date comes as an ISO string in UTC.
		assertEquals(2.5, r.attrs.get("weight"));
		assertEquals("2020-09-13T12:26:40Z", r.attrs.get("since"));
		assertEquals("anna", r.attrs.get("userName"));
		// The cast picks the overload for the model entity; null in gives null out.
		assertNull(Transformation.toRest((de.bellero.ilm.model.orgmodel.Entity) null));
	}

	@Test
	void formFieldsUseTheFirstValueAndKeepTheEntityType()
	{
		MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
		form.put("userName", List.of("bob", "ignored"));
		form.add("age", "3");
		form.add("weight", "3.5");
		// A time without an offset is read as UTC.
		form.add("since", "2021-01-02T03:04:05");

		de.bellero.ilm.model.orgmodel.Entity e = Transformation.fromRest(EntityType.ORG_UNIT, form);
		// the path's entity type must reach the entity, as for the JSON variant; the service
		// converts the entity by its own type
		assertEquals(EntityType.ORG_UNIT, e.type);
		assertEquals("bob", e.allAttrs.get("userName"));
		assertEquals(3L, e.intAttrs.get("age"));
		assertEquals(3.5, e.floatAttrs.get("weight"));
		// Unlike the JSON value 2.5 above, the form's 3.5 gets a float view but no integer one.
		assertFalse(e.intAttrs.containsKey("weight"));
		assertEquals(Instant.parse("2021-01-02T03:04:05Z"), e.dateAttrs.get("since"));
		assertEquals(9L, Transformation.fromRest(9L, EntityType.ROLE, form).id);
	}
}
