package de.bellero.adept2.extensions.generatedforms2.view;

/**
 * A form with enhanced consistency checks.
 */
public interface ConsistentGeneratedSWTForm extends GeneratedSWTForm, ConsistencySWTObservable
{

    // interface that does not need further methods.

}
