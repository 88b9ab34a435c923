/*
 * Marker interface adding no members to LabeledValue.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.LabeledValue;

public interface RestrictableContingentLabeledValue extends LabeledValue
{
}
