package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation container provides a set of one or multiple input and output parameters of a workflow operation.
 * <br>
 * It is not used if there is a matching method, but rather with a static or worklist service
 * call. In this case the signature of the actual method does not necessarily struct the signature
 * of the workflow operation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface VirtualParameters {

	/**
	 * Returns the input parameters of the workflow operation.
	 *
	 * @return the input parameters
	 */
	Parameter[] inputParameters();

	/**
	 * Returns the output parameters of the workflow operation.
	 *
	 * @return the output parameters
	 */
	Parameter[] outputParameters();

}
