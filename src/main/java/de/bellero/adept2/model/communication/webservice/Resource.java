package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or interface as web service resource; its operations are grouped under the given
 * name.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Resource {

	/**
	 * @return The name of the resource, used as tag of its operations.
	 */
	public String value();

	/**
	 * @return The description of the resource.
	 */
	public String description() default "";

	/**
	 * @return Whether the header data of the operations are declared explicitly as parameters. If
	 *         {@code false}, the description of each operation is extended by the header data.
	 */
	public boolean explicitHeaderParameters() default false;
}
