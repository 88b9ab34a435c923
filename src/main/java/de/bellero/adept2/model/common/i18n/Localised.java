package de.bellero.adept2.model.common.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose result is translatable. The value is the key of the translation in the
 * localisation plug-in data of the object, see {@link LocalisationResolver}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Localised
{
	/**
	 * @return the translation key
	 */
	String value();
}
