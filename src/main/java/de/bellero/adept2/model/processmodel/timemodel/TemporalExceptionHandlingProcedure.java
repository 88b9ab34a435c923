package de.bellero.adept2.model.processmodel.timemodel;

/**
 * Additional information about the handling procedure of temporal exceptions.
 */
public interface TemporalExceptionHandlingProcedure {

}
