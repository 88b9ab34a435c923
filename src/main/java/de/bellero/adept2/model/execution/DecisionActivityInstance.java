/*
 * Exposes a decision activity's options by long decision ID, each with a label and a statement
 * text, the DecisionStatement objects under the same IDs, and the parameter that receives the
 * chosen ID.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;

/**
 * An activity instance that makes a decision: it writes one of its decision IDs to its decision parameter.
 */
public interface DecisionActivityInstance extends ActivityInstance
{
	public long[] getDecisionIDs();

	public String getDecisionLabel(long decisionID);

	public String getDecisionStatement(long decisionID);

	public ProcessModelParameter getDecisionParameter();

	public Map<Long, DecisionStatement> getDecisionStatements();
}
