package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

/**
 * Interface for simple slicing functions/interface selections.
 */
public interface SimpleSlicing extends Slicing {

}
