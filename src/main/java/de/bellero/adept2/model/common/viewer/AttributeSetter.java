package de.bellero.adept2.model.common.viewer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter of a view interface (see {@link ModelViewer}). The value is the name of the
 * attribute, which must have a getter marked by {@link Attribute} of the same name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AttributeSetter
{
	/**
	 * @return the name of the attribute
	 */
	String value();
}
