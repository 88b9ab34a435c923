package de.bellero.adept2.model.common.systemdata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter of a view (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) whose
 * value may hold parameter references to be replaced by parameter values before use.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemDataConsumer
{
	/**
	 * @return the formatter that replaces the parameter references
	 */
	Class<? extends SystemDataFormatter> formatter() default BasicSystemDataFormatter.class;
}
