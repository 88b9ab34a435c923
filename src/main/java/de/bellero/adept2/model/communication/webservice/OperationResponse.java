/*
 * Repeatable annotation that declares one response of a web service operation, so several uses on
 * one method are collected into an OperationResponses container. The value lists the classes
 * returned, statusCode defaults to 200, and the nested DefaultResponsePlaceholder class can be put
 * in that list.
 */
package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a response of a web service operation: the status code and the classes (usually
 * exceptions) that are returned with this status code.
 */
@Repeatable(OperationResponses.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationResponse {

	/**
	 * Placeholder for the default (success) response type of the operation; it is replaced with the
	 * schema of the operation's return type.
	 */
	public static final class DefaultResponsePlaceholder {
		/**
		 * The private constructor means no instance can be created outside the class, so it can
		 * only be used as a class literal, for example inside value.
		 */
		private DefaultResponsePlaceholder() {
		}
	}

	/**
	 * @return The (HTTP) status code of the response. The default is 200 (OK).
	 */
	public int statusCode() default 200;

	/**
	 * @return The classes returned with this status code.
	 */
	public Class<?>[] value();

	/**
	 * @return The description of the response.
	 */
	public String description() default "";

	/**
	 * @return Whether this response replaces the default success response of the operation.
	 */
	public boolean replacesDefault() default false;

	/**
	 * @return Whether the response may be returned as plain text, too.
	 */
	public boolean allowPlainText() default false;
}
