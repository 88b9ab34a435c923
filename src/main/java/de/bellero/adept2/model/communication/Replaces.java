package de.bellero.adept2.model.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method annotated with this annotation is called instead of the described method when the
 * described method is called on a proxy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Replaces
{
    /**
     * @return The description of the method that is replaced.
     */
    MethodDescription method();

    /**
     * @return Whether the replacing method is called on the local side ({@code true}) or on the
     *         remote side ({@code false}).
     */
    boolean localReplacement() default false;
}
