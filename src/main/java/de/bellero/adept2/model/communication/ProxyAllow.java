package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Invocations to methods of interfaces annotated with this annotation may be proxied by the
 * communication, that is called remotely.
 *
 * @see ProxyCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyAllow
{
}
