package de.bellero.adept2.extensions.xorsupport.core.runtime;

import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluator;
import de.bellero.adept2.model.common.Configuration;

import java.util.Map;

/**
 * Creates the evaluator that DecisionExecutionEnvironment runs. That class always uses the
 * bytecode-based implementation.
 */
public interface PredicateEvaluatorFactory
{
	/**
	 * Returns an evaluator that uses the given configuration to evaluate the decision ID.
	 * 
	 * @param config_ the configuration of the decision activity
	 * @param variables_ a map that contains the values of all read parameters of the decision activity
	 * @return an evaluator that can be used to evaluate the decision ID of an activity
	 */
	public PredicateEvaluator createEvaluator( Configuration config_, Map<String, Object> variables_ );
}
