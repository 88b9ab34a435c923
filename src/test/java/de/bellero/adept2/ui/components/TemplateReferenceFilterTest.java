/*
 * Rebuilds three filters of the template lists with DefaultFilterFactory and applies them to one
 * template reference and one template status. The quick search is one LIKE comparison per selected
 * attribute, joined by OR and wrapped as a viewer filter. The subprocess filter negates an
 * equality on the usage. The monitor's search joins equalities on two status getters with AND.
 */
package de.bellero.adept2.ui.components;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.filter.defaultimplementation.DefaultFilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemplateReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemplateStatus;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The filters of the template lists read the template reference's attributes: the quick search of
 * {@link TemplateReferenceListUIComponent} (id, name, description, process type and, through the supervisor agent,
 * his user and org position name), the template manager view's "Subprocess Usable" filter and the monitor's template
 * status search.
 */
class TemplateReferenceFilterTest
{
	@Test
	void theTemplateListsFilterTemplateReferencesByTheirAttributes()
	{
		FilterFactory filterFac = new DefaultFilterFactory();
		// the attributes as TemplateQuickSearchProvider selects them
		List<Attribute> attributes = new ArrayList<>();
		// The attribute factory resolves getter names against TemplateReference; each
		// selectAttribute gives an attribute that reads that getter.
		AttributeFactory af = filterFac.createAttributeFactory(TemplateReference.class);
		attributes.add(af.selectAttribute("getID"));
		attributes.add(af.selectAttribute("getName"));
		attributes.add(af.selectAttribute("getDescription"));
		attributes.add(af.selectAttribute("getProcessType"));
		// The next two attributes read from the QualifiedAgent that getSupervisorAgent returns,
		// not from the reference itself.
		af.goDownAndCast("getSupervisorAgent", QualifiedAgent.class);
		attributes.add(af.selectAttribute("getAgentUserName"));
		attributes.add(af.selectAttribute("getOrgPositionName"));
		// Returns the factory to the level of the reference.
		af.goUp();

		TemplateReference order = new DefaultTemplateReference(UUID.randomUUID(), "purchase", "1", "order", "orders goods",
				QualifiedAgent.create(1, "meier", 5, "buyer"), null, null, null, null, null, true, TemplateUsage.AS_COPY,
				TemplateBuildtimeState.RELEASED, false, false, false, true, true, false, false, false, false);
		// "ORD" appears in upper case in none of the values, so this also shows that the LIKE
		// comparison ignores case. The last two texts are found only through the supervisor agent.
		for (String search : new String[] { "ORD", "goods", "purch", "meie", "buyer" })
		{
			// Viewer and parent are passed as null; only the element is needed for the decision
			// here.
			assertTrue(quickSearch(filterFac, attributes, search).select(null, null, order), search);
		}
		// A text found in none of the attributes gives false, so the OR filter does not select
		// everything.
		assertFalse(quickSearch(filterFac, attributes, "schulze").select(null, null, order));

		// TemplateManagerView's filter of the templates usable as subprocess
		Filter subprocess = filterFac.createNotFilter(filterFac.createComparisonFilter(
				filterFac.createAttributeFactory(TemplateReference.class).selectAttribute("getUsageAsSubprocess"),
				ComparisonOperator.EQUALS, TemplateUsage.NO_SUBPROCESS));
		// The reference's usage is AS_COPY, not NO_SUBPROCESS, so the negated equality holds.
		assertTrue(subprocess.matches(order));

		// the monitor's template search: outdated as top level process, instantiable as subprocess
		AttributeFactory afTplStat = filterFac.createAttributeFactory(TemplateStatus.class);
		// Built RELEASED and AS_COPY for the reference's ID; its booleans and nulls set the values
		// the getters below read.
		TemplateStatus status = new DefaultTemplateStatus(order.getID(), TemplateBuildtimeState.RELEASED, TemplateUsage.AS_COPY, true,
				false, null, true, null, false, null, false, null, true, null, false, null, false, null, false, null, false, null, null);
		// The second argument of selectAttribute picks between two readings of one getter:
		// isInstantiable read with true gives true here, and read with false it gives false in the
		// next assertion.
		assertTrue(filterFac.createAndFilter(
				filterFac.createComparisonFilter(afTplStat.selectAttribute("isOutdated", false), ComparisonOperator.EQUALS, true),
				filterFac.createComparisonFilter(afTplStat.selectAttribute("isInstantiable", true), ComparisonOperator.EQUALS, true))
				.matches(status));
		assertFalse(filterFac.createComparisonFilter(afTplStat.selectAttribute("isInstantiable", false), ComparisonOperator.EQUALS, true)
				.matches(status));
	}

	/** The viewer filter of the quick search as TemplateQuickSearchProvider.getFilter builds it */
	private static AdeptFilterWrapper quickSearch(FilterFactory filterFac, List<Attribute> attributes, String search)
	{
		// One comparison per attribute, for example the search "goods" gives the pattern
		// "*goods*", so any attribute that contains the text lets the OR filter select the
		// element.
		List<Filter> filters = new ArrayList<>();
		for (Attribute attribute : attributes)
		{
			filters.add(filterFac.createComparisonFilter(attribute, ComparisonOperator.LIKE, "*" + search + "*"));
		}
		// The OR filter is wrapped in AdeptFilterWrapper, the viewer filter whose select the test
		// calls.
		return new AdeptFilterWrapper(filterFac.createOrFilter(filters.toArray(new Filter[0])));
	}
}
