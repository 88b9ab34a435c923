package de.bellero.adept2.base.communication.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Invocations to method in classes annotated with this annotation, are
 * registered at (Un-)Registrations Method at CommunicationService. In addition
 * it changes the semantic meaning of classes, by switching serve side to
 * Client, and Client side to Server.
 * 
 * <p>
 * <b>Caution:</b> This annotation can only be placed on Interfaces (!)
 * </p>
 * 
 * <p>
 * The semantic behaviour depends on the Annotation CALLBACK and the Interface
 * implementor. If CALLBACK is active, it overrules the class attribute from the
 * Interface, And if CALLBACK is Client and Object is Server, the networks sides
 * are switched.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyCallback
{
    /**
     * A Callback is either a one shot Callback, i.e. it will be deregistered
     * after its first invocation, or continuous, i.e. it will be available
     * until someone explicitly deregisters it.
     * 
     * @return Returns, whether this callback is a one-shot.
     */
    boolean oneShot();
}
