package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interfaces annotated with this annotation are callbacks: objects implementing them are exported
 * by the calling side when passed to a method annotated with {@link RegisterCallback}, and called
 * back by the other side.
 * <p>
 * <b>Caution:</b> This annotation can only be placed on interfaces.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyCallback
{
}
