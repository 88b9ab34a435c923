package de.bellero.adept2.model.communication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a method by its declaring class, name and parameter types. Used by {@link Replaces}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MethodDescription
{
    /**
     * @return The class or interface that declares the method.
     */
    Class<?> cls();

    /**
     * @return The name of the method.
     */
    String method();

    /**
     * @return The parameter types of the method.
     */
    Class<?>[] parameters() default {};
}
