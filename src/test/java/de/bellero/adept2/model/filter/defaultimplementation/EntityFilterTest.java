/*
 * Builds attributes with DefaultAttributeFactory, which names a getter and its arguments, and
 * checks comparison, OR and NOT filters against agent entities made by agent. It also covers an
 * attribute reached through a collection, the refusal of a method the class lacks, and an
 * attribute without methods, which returns the object it is given.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Filters on org model entities: an attribute selected by its method and arguments, compared, combined.
 */
class EntityFilterTest
{
	/**
	 * A null name is stored with setNull, so the entity has the attribute but no value, the case a
	 * comparison must treat as missing.
	 */
	static Entity agent(long id, String userName)
	{
		Entity e = new Entity(EntityType.AGENT, id);
		if (userName == null)
			e.setNull("userName");
		else
			e.setString("userName", userName);
		return e;
	}

	@Test
	void comparisonsOnASelectedAttribute()
	{
		// selectAttribute takes the method name and then its arguments, so each entity is read
		// through getString("userName").
		Attribute name = new DefaultAttributeFactory(Entity.class).selectAttribute("getString", "userName");
		Attribute id = new DefaultAttributeFactory(Entity.class).selectAttribute("getInteger", "id");
		Entity meier = agent(5, "Meier");

		// LIKE: wildcards, whole value, any case; MATCHES: a regular expression over the whole value
		assertTrue(new DefaultComparisonFilter(ComparisonOperator.LIKE, name, "m?i*").matches(meier));
		// m?i* matches Meier, with ? for e and * for er, despite the lower-case m; mei fails
		// because it covers only part of the value, and the dot in M.i* is no wildcard.
		assertFalse(new DefaultComparisonFilter(ComparisonOperator.LIKE, name, "mei").matches(meier));
		assertFalse(new DefaultComparisonFilter(ComparisonOperator.LIKE, name, "M.i*").matches(meier));
		// MATCHES is case-sensitive here, so m.* misses the capital M.
		assertFalse(new DefaultComparisonFilter(ComparisonOperator.MATCHES, name, "m.*").matches(meier));
		assertTrue(new DefaultComparisonFilter(ComparisonOperator.GREATEREQUAL, id, 5L).matches(meier));
		assertFalse(new DefaultComparisonFilter(ComparisonOperator.LESS, id, 5L).matches(meier));
		// a missing value matches no comparison, not even NOTEQUALS
		assertFalse(new DefaultComparisonFilter(ComparisonOperator.NOTEQUALS, name, "x").matches(agent(6, null)));

		Filter meierOr7 = new OrFilter(new DefaultComparisonFilter(ComparisonOperator.EQUALS, name, "Meier"),
				new DefaultComparisonFilter(ComparisonOperator.EQUALS, id, 7L));
		// OR is met by its second filter alone: id 7 under another name.
		assertTrue(meierOr7.matches(agent(7, "Schmidt")));
		// Meier meets the OR through its name, so NOT of it fails.
		assertFalse(new NotFilter(meierOr7).matches(meier));
	}

	@Test
	void attributeBelowACollection()
	{
		// goDownCollection steps into the Map's keySet, and size is then called on that set,
		// giving 2 for two keys.
		Attribute size = new DefaultAttributeFactory(Map.class).goDownCollection("keySet").selectAttribute("size");
		assertEquals(2, size.getValue(Map.of("a", 1, "b", 2)));
	}

	@Test
	void unknownMethodIsRefused()
	{
		assertThrows(IllegalArgumentException.class, () -> new DefaultAttributeFactory(Entity.class).selectAttribute("getNothing"));
	}

	@Test
	void attributeWithoutMethodsIsTheOwner()
	{
		// With no methods the attribute returns what it is given, and its value type falls back to
		// Object.
		Attribute self = new DefaultAttribute(null, null, null);
		assertEquals("x", self.getValue("x"));
		assertEquals(Object.class, self.getValueType());
	}
}
