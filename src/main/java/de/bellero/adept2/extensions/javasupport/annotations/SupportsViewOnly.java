package de.bellero.adept2.extensions.javasupport.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows to flag a workflow operation as supporting an execution in view only mode.
 * <br>
 * It is the developer's responsibility to check at runtime that the view only flag is set,
 * otherwise it is indicated by {@link Description} and {@link DeveloperDescription}, if the
 * workflow operation supports and requires such a mode explicitly.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportsViewOnly {

}
