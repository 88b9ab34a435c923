package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to set the GUI context to use for a workflow operation method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GUIContext {

    /**
     * Returns the ID of the GUI context to use for the workflow operation.
     *
     * @return the ID of the GUI context
     */
    String value();

}
