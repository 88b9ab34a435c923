package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Return values whose type is annotated with this annotation stay on the server side; the client
 * receives a proxy calling them remotely.
 *
 * @see ServerSideProxy
 * @see ServerSideProxyRemove
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerSideProxyAllow
{
}
