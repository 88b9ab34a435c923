package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the default value of a web service parameter that is used if the parameter is omitted.
 * The value may contain placeholders in curly braces (for example
 * <code>{iteratorDefaultCount}</code>) that are replaced with the configured values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD })
public @interface Default {

	/**
	 * @return The default value as string.
	 */
	public String value();
}
