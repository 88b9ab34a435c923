/*
 * Turns ILM instance selections into process model filters with Transformation.fromIlm and runs
 * them against proxy instances. A selection may nest a template selection, and an OR of selections
 * may include a boolean test of the modified flag. Both the AND-like combination within a
 * selection and the OR across selections are checked. An empty selection gives null, and a string
 * operator the conversion does not support is refused.
 */
package de.bellero.ilm.model.processmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Client-facing instance queries: an ILM instance filter, with its template sub-filter, turned into
 * a process model filter and applied to instances.
 * <p>
 * Needs the {@code Instance} and {@code Template} getters to carry {@code @UseInFilter}, and
 * {@code selectAttribute("getNodeState", 0)} to find {@code getNodeState(int)}.
 */
class ProcessFilterTransferTest
{
	/** An instance or template that answers the named getters only. */
	static <T> T model(Class<T> type, Map<String, Object> values)
	{
		// Every method call on the proxy returns the map value for the method's name. Any other
		// name gives null, which makes a method with a primitive return type throw
		// NullPointerException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(p, m, a) -> values.get(m.getName())));
	}

	static de.bellero.adept2.model.processmodel.Instance instance(String name, boolean modified, String version)
	{
		// The template is a proxy too, answering getVersion and getName, and it is returned by the
		// instance's getTemplate.
		de.bellero.adept2.model.processmodel.Template t = model(de.bellero.adept2.model.processmodel.Template.class,
			Map.of("getVersion", version, "getName", "Loan"));
		return model(de.bellero.adept2.model.processmodel.Instance.class,
			Map.of("getName", name, "isModified", modified, "getTemplate", t));
	}

	static StringFilter like(String pattern)
	{
		// With the pattern "Loan-*", "Loan-1" matches and "Credit-1" does not, as the first test
		// shows.
		StringFilter.StringLike sl = new StringFilter.StringLike();
		sl.like = pattern;
		return sl;
	}

	static StringFilter eq(String value)
	{
		StringFilter.StringEq se = new StringFilter.StringEq();
		se.eq = value;
		return se;
	}

	@Test
	void selectionCombinesInstanceAndTemplateConditions()
	{
		InstanceFilter.InstanceSelection is = new InstanceFilter.InstanceSelection();
		is.name = like("Loan-*");
		TemplateFilter.TemplateSelection ts = new TemplateFilter.TemplateSelection();
		ts.version = eq("2");
		// The template selection hangs inside the instance selection, so a match needs both the
		// instance name and the template version to agree.
		is.template = ts;

		// The filter reads the values through the getters of the proxy instance passed to matches.
		Filter f = Transformation.fromIlm(new DefaultFilterFactory(), is);
		assertTrue(f.matches(instance("Loan-1", false, "2")));
		assertFalse(f.matches(instance("Loan-1", false, "1")), "the template's version is checked");
		assertFalse(f.matches(instance("Credit-1", false, "2")), "the instance's name is checked");
	}

	@Test
	void orOfSelectionsAndModifiedFlag()
	{
		InstanceFilter.InstanceSelection named = new InstanceFilter.InstanceSelection();
		named.name = eq("A");
		InstanceFilter.InstanceSelection changed = new InstanceFilter.InstanceSelection();
		BooleanFilter.BooleanEq yes = new BooleanFilter.BooleanEq();
		// Boolean.TRUE makes the selection match instances whose isModified returns true.
		yes.eq = Boolean.TRUE;
		changed.modified = yes;
		InstanceFilter.OrInstFilter or = new InstanceFilter.OrInstFilter();
		// Either selection is enough: "A" matches by name and "B" by its modified flag.
		or.or = List.of(named, changed);

		Filter f = Transformation.fromIlm(new DefaultFilterFactory(), or);
		assertTrue(f.matches(instance("A", false, "1")));
		assertTrue(f.matches(instance("B", true, "1")));
		// "B", not modified, meets neither condition.
		assertFalse(f.matches(instance("B", false, "1")));
	}

	@Test
	void emptySelectionIsNoRestrictionAndUnsupportedOperatorIsRefused()
	{
		// A selection with no condition set yields null rather than a filter.
		assertNull(Transformation.fromIlm(new DefaultFilterFactory(), new InstanceFilter.InstanceSelection()));

		InstanceFilter.InstanceSelection is = new InstanceFilter.InstanceSelection();
		// The StringiEq operator is left without a value; for name it is refused with
		// IllegalArgumentException.
		is.name = new StringFilter.StringiEq();
		assertThrows(IllegalArgumentException.class, () -> Transformation.fromIlm(new DefaultFilterFactory(), is));
	}
}
