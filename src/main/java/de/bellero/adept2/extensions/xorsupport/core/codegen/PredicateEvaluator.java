/*
 * The left-hand side result array is what gets passed to evaluateDecisionID.
 */
package de.bellero.adept2.extensions.xorsupport.core.codegen;

public interface PredicateEvaluator {
	public Object[] evaluateLeftHandSide();
	
	public int evaluateDecisionID(Object[] lhsResult);
}
