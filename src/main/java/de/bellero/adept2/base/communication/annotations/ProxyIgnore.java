package de.bellero.adept2.base.communication.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An Method's Invocation could be ignored, i.e. no Invocation is done to the
 * Service Object. DEFAULT is switched off, i.e. Invocation ALWAYS performed
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProxyIgnore
{

}
