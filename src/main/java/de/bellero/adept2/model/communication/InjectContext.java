package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the server side, the calling context (the remote identifier of the caller) is injected into
 * the parameters of a method annotated with this annotation before it is invoked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InjectContext
{
}
