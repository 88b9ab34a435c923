/*
 * Declares what a translate action asks of its host: the template, a localised process-model
 * class, plugin data with its container, and the default locales.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

public interface TranslateActionCallback {

	public ChangeableTemplate getTemplate();

	public Class<?> getLocalisedProcessModelClass();

	public PluginDataContainer getPluginDataContainer();

	public Collection<PluginData> getPluginData();

	public Set<Locale> getDefaultLocales();

}
