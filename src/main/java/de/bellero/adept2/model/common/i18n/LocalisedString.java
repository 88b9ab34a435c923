package de.bellero.adept2.model.common.i18n;

import java.util.Locale;

/**
 * An object that can be represented as string in a given locale, for example as argument of a
 * localised message.
 */
public interface LocalisedString
{
	/**
	 * @param locFac
	 *          the factory to create localised views of model objects, may be <code>null</code>
	 * @param loc
	 *          the locale, may be <code>null</code> for the non-localised form
	 * @return the localised representation of this object
	 */
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc);
}
