package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to specify identifier IDs for method parameters corresponding to
 * activity parameters used in ADEPT<sub>2</sub> processes.
 */
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IdentifierID {

	/**
	 * Returns the identifier ID to associate with the value.
	 * 
	 * @return the identifier ID
	 */
	long value();
}
