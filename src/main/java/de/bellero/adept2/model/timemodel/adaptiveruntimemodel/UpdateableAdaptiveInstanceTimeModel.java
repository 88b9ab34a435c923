/*
 * Combines the adaptive marker with the writable instance time model and declares nothing of its
 * own.
 */
package de.bellero.adept2.model.timemodel.adaptiveruntimemodel;

import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;

public interface UpdateableAdaptiveInstanceTimeModel extends AdaptiveInstanceTimeModel, UpdateableInstanceTimeModel {
	
}
