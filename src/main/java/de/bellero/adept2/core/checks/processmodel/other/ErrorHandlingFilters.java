/*
 * Builds two filters for finding templates that can handle errors. The first requires every input
 * parameter of a template to be named after an ErrorHandlingParameter constant. The second
 * requires the template status to be usable at top level and instantiable. Both are built anew
 * from the given factory on each call, and a caller applies them together.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData.ErrorHandlingParameter;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;

/**
 * The filters selecting the templates that can handle the errors of other processes: the error
 * handling is started with the parameters of the error handling API, so a template can only handle
 * errors if its input parameters are among these, and it must be instantiable as top-level process.
 */
public final class ErrorHandlingFilters {

	/**
	 * Private, so the class is never instantiated and offers only its static methods.
	 */
	private ErrorHandlingFilters() {
	}

	/**
	 * @param ff The filter factory.
	 * @return The filter on templates whose input parameters are all parameters of the error handling
	 *         API.
	 */
	public static Filter getTemplateFilter(FilterFactory ff) {
		AttributeFactory af = ff.createAttributeFactory(Template.class);
		Attribute inputParameters = af.selectAttribute("getParameters", AccessType.READ);
		AttributeFactory paf = af.getCollectionElementAttributeFactory("getParameters");
		Attribute name = paf.selectAttribute("getName");
		ErrorHandlingParameter[] apiParameters = ErrorHandlingParameter.values();
		Filter[] names = new Filter[apiParameters.length];
		for (int i = 0; i < apiParameters.length; i++) {
			// One equality test per API parameter name, later joined into an OR. Example: with
			// three constants there are three comparisons, and a parameter passes if its name
			// equals any one of them.
			names[i] = ff.createComparisonFilter(name, ComparisonOperator.EQUALS, apiParameters[i].parameterName);
		}
		// Contains-only, so a single parameter with any other name excludes the template, while a
		// template may use just some of the API parameters.
		return ff.createContainsOnlyFilter(inputParameters, ff.createOrFilter(names));
	}

	/**
	 * @param ff The filter factory.
	 * @return The filter on the status of templates that are usable and instantiable as top-level
	 *         process.
	 */
	public static Filter getTemplateStatusFilter(FilterFactory ff) {
		AttributeFactory af = ff.createAttributeFactory(TemplateStatus.class);
		// Both conditions are joined by AND, so a template usable at top level but not
		// instantiable does not match.
		return ff.createAndFilter(ff.createComparisonFilter(af.selectAttribute("isTopLevelUsable"), ComparisonOperator.EQUALS, Boolean.TRUE),
				ff.createComparisonFilter(af.selectAttribute("isInstantiable", Boolean.FALSE), ComparisonOperator.EQUALS, Boolean.TRUE));
	}
}
