/*
 * Base for predicate evaluators: keeps the variable map passed at construction and looks values up
 * by name for subclasses, which supply the two evaluation steps.
 */
package de.bellero.adept2.extensions.xorsupport.core.codegen;

import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;

import java.util.Map;

/**
 * Abstract superclass of predicate evaluators, providing a common constructor
 * and a getVariable helper method.
 */
public abstract class BytecodePredicateEvaluator implements PredicateEvaluator {
	protected static final String THE_REQUIRED_INPUT_PARAMETER_DOES_NOT_EXIST = "The required input parameter \"%s\" does not exist.";
	protected Map<String, Object> variables;

	public BytecodePredicateEvaluator(Map<String, Object> varSet) {
		variables = varSet;
	}

	/**
	 * Uses containsKey, so a name mapped to null returns null. A name that is absent throws an
	 * ApplicationEnvironmentException with code -401000.
	 */
	public Object getVariable(String var) {
		if (variables.containsKey(var)) {
			return variables.get(var);
		}
		throw new ApplicationEnvironmentException(String.format(THE_REQUIRED_INPUT_PARAMETER_DOES_NOT_EXIST, var),
				-401000L);
	}

	@Override
	public abstract Object[] evaluateLeftHandSide();

	@Override
	public abstract int evaluateDecisionID(Object[] lhsResult);
}
