/*
 * Evaluator that does no work: the left-hand side is always null and the decision ID always 0,
 * whatever variables it holds.
 */
package de.bellero.adept2.extensions.xorsupport.core.codegen;

import java.util.Map;

public class PredicateEvaluationStub extends BytecodePredicateEvaluator {

	public PredicateEvaluationStub(Map<String, Object> varSet) {
		super(varSet);
	}

	@Override
	public Object[] evaluateLeftHandSide() {
		return null;
	}

	@Override
	public int evaluateDecisionID(Object[] lhsResult) {
		return 0;
	}
}
