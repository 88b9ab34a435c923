package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A call of a method annotated with this annotation removes the server side proxy it is called on.
 * If the server side object is no longer registered, the call is ignored.
 *
 * @see ServerSideProxyAllow
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServerSideProxyRemove
{
}
