package de.bellero.adept2.extensions.xorsupport.core.covercheck;

/**
 * Specifies how the coverage error happened (about the cause of the error).
 *
 */
public enum CoverageErrorType {
	/*
	 * Coverage errors
	 */
	
	/**
	 * Intervals not covered at all
	 */
	INTERVAL_NOT_COVERED("Interval %s not covered"), 
	
	/**
	 * Intervals covered more than once
	 */
	INTERVAL_COVERED_TWICE("Interval %s covered by %s predicates"), 
	
	/**
	 * Single values not covered at all
	 */
	VALUE_NOT_COVERED("Value %s not covered"), 
	
	/**
	 * Single values covered more than once
	 */
	VALUE_COVERED_TWICE("Value %s covered by %s predicates"),

	/**
	 * Valid NULL value exists but not used
	 */
	NULL_NOT_COVERED("NULL value not covered"), 
	
	/**
	 * Valid NULL value exists but used more than once
	 */
	NULL_COVERED_TWICE("NULL value covered by %2$s predicates"),

	/**
	 * No valid NULL value but used IS_NULL predicates
	 */
	NULL_CHECK_NOT_NECESSARY("The NULL value is checked for by %s predicate(s) but the expression can not be null."),

	/**
	 * Expression requires a variable order check but we have none
	 */
	VARCONSTRAINT_NOT_COVERED("No predicate to check for an invalid variable order."), 

	
	/**
	 * Expression requires a variable order check but has more than one
	 */
	VARCONSTRAINT_COVERED_TWICE("%2$s predicates check for an invalid variable order."), 
	
	
	/**
	 * Expression does not require variable checks but we have at least one
	 */
	VARCONSTRAINT_NOT_NECESSARY("%2$s predicate(s) check for an invalid variable order, but this predicate will never get chosen because there are less than 2 variables."), 

	
	/*
	 * Consistency errors
	 */
	
	/**
	 * Using invalid predicates (unsupported type, missing or incompatible
	 * bounds, lower bound exceeding upper bound)
	 */
	INVALID_PREDICATES("%2$s predicates are invalid."), 
	
	/**
	 * Using an invalid expression type
	 */
	INVALID_EXPRESSION_TYPE("Invalid expression type."), 
	
	/**
	 * Usage of interval predicates whose lower bound variable is placed after
	 * the upper bound variable in the topological order.
	 */
	INVALID_VARIABLE_POS("Cannot infer relative variable sizes from the current set of predicates."), 
	
	/**
	 * Input variables cannot be sorted topologically
	 */
	CYCLIC_VARIABLE_ORDERING("Variables cannot be sorted topologically.");

	
	/**
	 * This is a String.format pattern filled by CoverageError#getErrorMessage. Argument 1 is the
	 * affected interval and argument 2 the predicate count, so messages that name no interval use
	 * %2$s to reach the count.
	 */
	private String message;

	/**
	 * CoverageError turns INTERVAL_NOT_COVERED and INTERVAL_COVERED_TWICE into their VALUE_*
	 * counterparts for single-value intervals, so these pairs belong together.
	 */
	CoverageErrorType(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
