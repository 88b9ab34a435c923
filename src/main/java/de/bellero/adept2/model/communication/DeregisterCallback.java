package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method annotated with DeregisterCallback revokes the export of its callback parameter, which
 * has been registered by an earlier call of a method annotated with {@link RegisterCallback}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DeregisterCallback
{
}
