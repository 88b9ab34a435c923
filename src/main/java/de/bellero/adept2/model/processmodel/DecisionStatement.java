/*
 * Describes one decision by a long ID, a label and a statement text; DecStatementComparator orders
 * decisions by that ID.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;

/**
 * A decision of a {@link DecisionActivity}.
 */
public interface DecisionStatement extends PluginDataContainer, UserAttributeContainer, Serializable {

	long getDecisionID();

	String getDecisionLabel();

	String getDecisionStatement();
}
