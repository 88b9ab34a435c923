package de.bellero.adept2.model.processmodel.timemodel;

/**
 * Marker interface for update triggers.
 */
public interface UpdateTrigger {

}
