package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation provides a human readable description for a workflow operation method of an
 * activity implemented in Java intended for developers.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DeveloperDescription {

    /**
     * Returns the human readable developer description of the workflow operation.
     *
     * @return the developer description of the workflow operation
     */
    String value();

}
