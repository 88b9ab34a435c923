package de.bellero.adept2.extensions.generatedforms2.view;

import java.util.Collection;

/**
 * Implementers hand out the consistency controls whose properties follow the form's validation
 * status.
 */
public interface ConsistencySWTObservable
{

    // ----------------------------------- INTERFACE METHODS -----------------------------------

    /**
     * Used to register for changes on an {@link ISWTObservable}.
     *
     * @return A collection of objects for observation by an {@link ISWTObservable}.
     */
    public Collection<ConsistencyControl<?>> getConsistencyObservables();

}
