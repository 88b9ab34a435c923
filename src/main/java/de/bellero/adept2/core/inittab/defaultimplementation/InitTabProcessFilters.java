/*
 * Builds two Filters with a given FilterFactory for choosing init tab templates. getTemplateFilter
 * negates a contains-any test over a template's parameters. getTemplateStatusFilter requires two
 * TemplateStatus attributes to equal true.
 */
package de.bellero.adept2.core.inittab.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;

/**
 * The filters selecting the templates that can be used in the init tab: the processes of the init
 * tab are started without input data, so a template must have no input parameters, and it must be
 * instantiable as top-level process.
 */
public final class InitTabProcessFilters {

	/**
	 * Holder of static methods only, so it is never instantiated.
	 */
	private InitTabProcessFilters() {
	}

	/**
	 * @param ff The filter factory.
	 * @return The filter on templates without input parameters.
	 */
	public static Filter getTemplateFilter(FilterFactory ff) {
		AttributeFactory af = ff.createAttributeFactory(Template.class);
		Attribute inputParameters = af.selectAttribute("getParameters", AccessType.READ);
		// Element attribute factory of the parameter collection, so the name can be tested on each
		// parameter.
		AttributeFactory paf = af.getCollectionElementAttributeFactory("getParameters");
		Attribute name = paf.selectAttribute("getName");
		// A template passes only when none of its parameters matches the null filter on its name,
		// so a template without parameters always passes.
		return ff.createNotFilter(ff.createContainsAnyFilter(inputParameters, ff.createNullFilter(false, name)));
	}

	/**
	 * @param ff The filter factory.
	 * @return The filter on template states that allow the instantiation as top-level process.
	 */
	public static Filter getTemplateStatusFilter(FilterFactory ff) {
		AttributeFactory af = ff.createAttributeFactory(TemplateStatus.class);
		// Both comparisons must hold: the status must be usable at top level and instantiable.
		return ff.createAndFilter(ff.createComparisonFilter(af.selectAttribute("isTopLevelUsable"), ComparisonOperator.EQUALS, Boolean.TRUE),
				ff.createComparisonFilter(af.selectAttribute("isInstantiable", Boolean.FALSE), ComparisonOperator.EQUALS, Boolean.TRUE));
	}
}
