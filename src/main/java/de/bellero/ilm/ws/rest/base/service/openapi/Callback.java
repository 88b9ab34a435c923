package de.bellero.ilm.ws.rest.base.service.openapi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of an operation which carries the callback URL. The {@link OpenApiReader}
 * documents the paths of the interface {@link #iFace()} as callbacks of the operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface Callback {

	/**
	 * @return the runtime expression of the callback URL, e.g. <code>{$request.body#/callback}</code>
	 */
	String callbackUrlExpression();

	/**
	 * @return the REST interface the callback is called with
	 */
	Class<?> iFace();
}
