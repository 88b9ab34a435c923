package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the configuration properties of a configurable class, i.e. of a
 * component implementation. The description is inherited along the class
 * hierarchy: each class describes only the properties it adds itself.
 * 
 * @see ConfigurationDescriptionTools
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationDescription
{
	/**
	 * @return The properties of the described class.
	 */
	Property[] properties() default {};

	/**
	 * @return The validator checking the configuration as a whole after all
	 *         properties have been checked individually. It needs a
	 *         constructor without arguments.
	 */
	Class<? extends ConfigurationValidator> validator() default ConfigurationValidator.class;
}
