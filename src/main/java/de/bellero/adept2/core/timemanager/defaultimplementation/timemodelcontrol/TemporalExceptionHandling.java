package de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol;

import de.bellero.adept2.model.timemodel.InconsistencyException;

/**
 * Strategy for reacting to temporal inconsistencies in a time model.
 */
public interface TemporalExceptionHandling {
    /**
     * Take appropriate action to handle an {@link InconsistencyException}
     * 
     * @param e the exception
     */
    public abstract void handleInconsistency(InconsistencyException e);
}
