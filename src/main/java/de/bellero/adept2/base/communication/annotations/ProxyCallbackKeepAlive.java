package de.bellero.adept2.base.communication.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This method can be used on keeping callback alive
 * </p>
 * 
 * <p>
 * <b>Caution:</b>This annotation can only be placed on methods(!)
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProxyCallbackKeepAlive
{

}
