package de.bellero.adept2.model.processmodel;

import java.util.Map;

/**
 * An activity that decides which branch of an XOR split is taken. Each decision is mapped to the edge code of a
 * branch.
 */
public interface DecisionActivity extends Activity {

	long[] getDecisionIDs();

	String getDecisionLabel(long decisionID);

	DecisionStatement getDecisionStatement(long decisionID);

	/**
	 * @return the output parameter that holds the decision
	 */
	ProcessModelParameter getDecisionParameter();

	Map<Long, DecisionStatement> getDecisionStatements();

	/**
	 * @param edgeCode the edge code of a branch
	 * @return the decisions mapped to the edge code
	 */
	long[] getDecisionID(long edgeCode);

	/**
	 * @param decisionID a decision
	 * @return the edge code the decision is mapped to
	 */
	long getEdgeCode(long decisionID);
}
