package de.bellero.adept2.base.communication.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An Method's Invocation is to respect the ADEPT2 core rules, i.e. Changes to
 * the paramters, i.e. Pre-/Post-Conditions are NOT allowed. Also, no Safety
 * copies are done on the parameter object (see ADEPT2 rules!)
 * <p>
 * By default, ALL methods are NOT respecting the ADEPT2 core (or any other)
 * rules and parameters are copied.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProxyFollow
{

}
