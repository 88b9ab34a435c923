package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation provides a human readable description for a workflow operation method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {

    /**
     * Returns the human readable description of the workflow operation.
     *
     * @return the description of the workflow operation
     */
    String value();

}
