/*
 * Marker for an instance time model of the adaptive runtime; it adds no methods.
 */
package de.bellero.adept2.model.timemodel.adaptiveruntimemodel;

import de.bellero.adept2.model.timemodel.InstanceTimeModel;

public interface AdaptiveInstanceTimeModel extends InstanceTimeModel {

}
