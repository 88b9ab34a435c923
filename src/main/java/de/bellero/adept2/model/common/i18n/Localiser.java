package de.bellero.adept2.model.common.i18n;

import java.util.Locale;

/**
 * Implemented by localised views of model objects, see {@link LocalisationFactory}.
 */
public interface Localiser
{
	/**
	 * @return the locale of the localised view
	 */
	public Locale getLocale();
}
