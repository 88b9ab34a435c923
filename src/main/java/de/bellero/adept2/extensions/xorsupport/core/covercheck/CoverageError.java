package de.bellero.adept2.extensions.xorsupport.core.covercheck;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;

/**
 * Class that minimally describes an error in the coverage check
 * ({@link CoverCheck#checkCoverage(de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression)}).
 * Coverage errors can occur on various "stages" of the coverage check, as
 * outlined in the docs of {@link CoverCheck}.
 * <p/> The error optionally links to an {@link Interval} and/or the
 * {@link Predicate detail predicates} related to the error (for example, if
 * interval I with [a,b) is covered by predicates P1,P2, then the error
 * references I and P1,P2).
 */
public class CoverageError {

	protected Interval affectedInterval;
	protected Predicate[] affectedPredicates;
	protected CoverageErrorType errorType;

	/**
	 * Creates a new CoverageError, which (possibly) relates to a given
	 * {@link Interval} and an array of predicates, and can automatically
	 * generate an error message.<br>
	 * <br>
	 * The <code>type</code> attribute, indicating the error type, is
	 * mandatory.
	 * 
	 * @param affectedInterval
	 * an Interval which relates to this error; if it comprises a single
	 * value, the interval error types are turned into the corresponding value
	 * error types.<br>
	 * The argument may be <code>null</code> if it is not relevant for the
	 * error.
	 * @param affectedPredicates
	 * an array of detail predicates which "affect" this error.<br>
	 * The argument may be <code>null</code> if it is not relevant for the
	 * error.
	 * @param type
	 * the type of the error
	 */
	public CoverageError(Interval affectedInterval, Predicate[] affectedPredicates,
			CoverageErrorType type) {
		this.affectedInterval = affectedInterval;
		if (affectedPredicates != null) {
			// The array is cloned here and in getAffectedPredicates, so the caller's array and
			// this error never share changes.
			this.affectedPredicates = affectedPredicates.clone();
		}
		this.errorType = type;
		
		// Messages for values must differ from the ones for intervals
		if (affectedInterval != null && affectedInterval.getLowerBound().getValue().equals(affectedInterval.getUpperBound().getValue())) {
			if (type == CoverageErrorType.INTERVAL_NOT_COVERED) {
				this.errorType = CoverageErrorType.VALUE_NOT_COVERED;
			} else if (type == CoverageErrorType.INTERVAL_COVERED_TWICE) {
				this.errorType = CoverageErrorType.VALUE_COVERED_TWICE;
			}
		}
	}

	/**
	 * Returns the optionally set interval which relates to this error.<br>
	 * <br>
	 * May return <code>null</code> if the error does not relate to an
	 * interval.
	 * 
	 * @return the interval related to this error or <code>null</code>
	 */
	public Interval getAffectedInterval() {
		return this.affectedInterval;
	}

	/**
	 * Returns the error type of this error, to be able to use further logic
	 * (like presenting varying error messages).<br>
	 * <br>
	 * To get a human-readable error description (English), the method
	 * {@link #getErrorMessage()} is more appropriate.
	 * 
	 * @return the error type
	 */
	public CoverageErrorType getErrorType() {
		return errorType;
	}

	/**
	 * Returns a copy of the predicate(s) which affect(s) this error.
	 * 
	 * @return an array of predicates or <code>null</code>
	 */
	public Predicate [] getAffectedPredicates() {
		Predicate [] ret = null;
		if (affectedPredicates != null) {
			ret = affectedPredicates.clone();
		}
		return ret;
	}

	/**
	 * Returns an error message that suits the {@link #getErrorType() errorType}
	 * and involved intervals.
	 * 
	 * @return an error message for the user
	 */
	public String getErrorMessage() {
		// The interval is format argument 1 and the predicate count is argument 2. For example,
		// INTERVAL_COVERED_TWICE with two predicates reads "Interval ... covered by 2 predicates".
		// A null predicate array counts as 0.
		return String.format(errorType.getMessage(), affectedInterval, affectedPredicates == null ? 0 : affectedPredicates.length);
	}

	/**
	 * Returns the error message of this error as a String.
	 * 
	 * @see #getErrorMessage()
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getErrorMessage();
	}
}
