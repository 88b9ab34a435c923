package de.bellero.adept2.base.communication.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Invocations to method in classes annotated with this annotation, are allowed
 * to FOLLOW ADEPT2 rules.
 * 
 * <p>
 * The semantic behaviour depends on the Annotation CALLBACK and the Interface
 * implementor. If CALLBACK is active, it overrules the class attribute from the
 * Interface, And if CALLBACK is Client and Object is Server, the networks sides
 * are switched.
 * </p>
 * 
 * @see ProxyCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyAllow
{

}
