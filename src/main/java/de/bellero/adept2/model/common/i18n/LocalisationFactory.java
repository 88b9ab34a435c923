package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.model.common.PluginDataContainer;

import java.util.Locale;

/**
 * Creates localised views of model objects.
 */
public interface LocalisationFactory
{
	/**
	 * Creates a view of the target that answers the calls of {@link Localised} methods in the given
	 * locale.
	 *
	 * @param clazz
	 *          the interface of the view
	 * @param target
	 *          the object to localise
	 * @param locale
	 *          the locale
	 * @return the localised view or the target itself if there is nothing to localise
	 */
	public <T extends PluginDataContainer> T createLocalisedView(Class<T> clazz, T target, Locale locale);
}
