/*
 * Typed view of a template's localisation options. Its one attribute holds the supported locales
 * as an array of language tags such as "en" or "de-DE", read and written through the annotated
 * pair.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "LocalisationOptions" of a template.
 */
public interface LocalisationOptionsData {

	public static final String ID = "LocalisationOptions";

	/**
	 * @return the locales (as language tags) the template is translated to
	 */
	@Attribute(name = "SupportedLocales")
	public String[] getSupportedLocales();

	@AttributeSetter("SupportedLocales")
	public void setSupportedLocales(String[] value);
}
