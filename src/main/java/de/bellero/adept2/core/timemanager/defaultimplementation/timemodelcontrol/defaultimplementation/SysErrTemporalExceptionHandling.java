package de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.defaultimplementation;

import de.bellero.adept2.core.timemanager.defaultimplementation.timemodelcontrol.TemporalExceptionHandling;
import de.bellero.adept2.model.timemodel.InconsistencyException;

/**
 * A basic implementation of {@link TemporalExceptionHandling}, which writes an
 * {@link InconsistencyException} to the {@link System#err standard error
 * stream}.
 */
public class SysErrTemporalExceptionHandling implements
        TemporalExceptionHandling {

    @Override
    public void handleInconsistency(InconsistencyException e) {
        // println uses the exception's toString, so only its class and message are written, not
        // its stack trace or cause.
        System.err.println(e);
    }

}
