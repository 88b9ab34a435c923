package de.bellero.adept2.model.common.systemdata;

import java.io.Serializable;
import java.util.Map;
import java.util.Locale;

/**
 * Replaces the parameter references of a string (see
 * {@link de.bellero.adept2.model.common.paramref.ParameterRefTools}) by the values of the
 * parameters.
 */
public interface SystemDataFormatter
{
	/**
	 * Formats locale neutral.
	 *
	 * @param parameterisedString
	 *          the string holding parameter references
	 * @param parameterValues
	 *          the values of the parameters by their name
	 * @return the string with the references replaced
	 */
	public String format(String parameterisedString, Map<String, Serializable> parameterValues);

	/**
	 * Formats for the given locale.
	 *
	 * @param parameterisedString
	 *          the string holding parameter references
	 * @param parameterValues
	 *          the values of the parameters by their name
	 * @param locale
	 *          the locale, <code>null</code> for the default locale
	 * @return the string with the references replaced
	 */
	public String format(String parameterisedString, Map<String, Serializable> parameterValues, Locale locale);
}
