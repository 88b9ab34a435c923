package de.bellero.adept2.extensions.xorsupport.core.covercheck;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class can perform the coverage check on a list of predicates constructed
 * from topologically ordered input variables.
 * <p/>
 * It works as follows:
 * First, the check performs a well-defined range check to make sure all detail
 * predicates are compatible with the used expression and its data
 * type. Additionally, it checks if the used (input) variables can be
 * topologically sorted and if a variable constraint predicate is required
 * for the expression.
 * <p/>
 * In the second step, the data type of the expression is split into
 * "atomic" intervals, and the intervals covered by the detail predicates are
 * fit into them. Simultaneously, the IS NULL and variable constraint
 * predicates are collected.
 * <p/>
 * Third, all intervals not covered exactly once by the predicates are recorded;
 * similarly, if IS NULL and/or variable constraint are required, it is checked
 * whether they were performed exactly once.
 * <p/>
 * 
 * <p/> <b>The output format:</b>
 * The result of this coverage check method covers
 * <ol>
 * <li>errors that relate to the detail predicates, like invalid predicates
 * <li>errors that relate to the expression type, like invalid types
 * <li>data validation errors, like lower bounds that exceed an upper bound
 * <li>errors that relate to the coverage of the predicates, like an interval
 * that is not covered by any predicate
 * <li>errors concerning IS NULL and variable constraint checks
 * </ol>
 * <p/>
 * <b>Advanced note:</b>
 * If errors are found in step 1, the predicates are
 * possibly syntactically incorrect, such that step 2 and 3 cannot be performed
 * in a meaningful way. In this case, only the errors of step 1 are returned.
 */
public class CoverCheck {

	/**
	 * The method called by users of this class which performs the coverage
	 * check on an Expression.<br>
	 * The return value contains detailed information as required by the format
	 * outlined in the class header description.
	 * 
	 * @param ex
	 * the expression which should be checked for interval coverage
	 * @return a list with CoverageError objects, with a size of 0 if everything
	 *         is fine
	 */
	public static List<CoverageError> checkCoverage(Expression ex) {

		// WELL-DEFINED RANGE CHECK
		// Check the expression type and internal validity of the predicates
		// to be sure we can now perform a coverage check on them
		List<CoverageError> result = new ArrayList<CoverageError>();
		// Step 1 runs first because it also handles a null expression. The later steps dereference
		// ex and its bounds and cannot work on inconsistent predicates.
		if (!arePredicatesConsistent(ex, result)) {
			return result;
		}
		Set<PredicateType> supportedPreds;
		BranchTreeManager.VariableOrderResult orderResult;
		// Check the global ordering of used variables
		orderResult = ex.getTreeManager().calculateGlobalVariableOrdering();
		// A cyclic ordering is reported, but the coverage computation still continues.
		if (!orderResult.success) {
			result.add(new CoverageError(null, null, CoverageErrorType.CYCLIC_VARIABLE_ORDERING));
		}

		// Check if the composed expression requires the VARIABLE CONSTRAINT check
		CoverableDataType dataType = ex.getDataType();
		boolean checkVarConstraint;

		supportedPreds = dataType.getSupportedPredicateMap().get(ex.getType());
		// A variable constraint predicate is demanded only if the data type supports it for this
		// expression type and the expression uses at least two variables.
		checkVarConstraint = supportedPreds.contains(PredicateType.CONSTRAINT_NOT_SATISFIED)
				&& ex.getVariableOrder().size() > 1;

		// SPLIT UP THE DATA TYPE INTERVAL
		List<Predicate> varConstraintCoveringPredicates = new ArrayList<Predicate>();
		List<Predicate> nullCoveringPredicates = new ArrayList<Predicate>();

		// Each element is the left border of an atomic interval reaching up to
		// the next element's border; a linked list allows cheap insertion while
		// iterating.
		List<InternalInterval> coveredIntervals = new LinkedList<InternalInterval>();
		// Invariant: element i describes the slice from its border up to element i+1's border, and
		// that right end is included exactly when the next element's isBorderIncluded is false.
		// The two sentinels start as one uncovered slice [min, max]. The last element only closes
		// the slice before it.
		coveredIntervals.add(new InternalInterval(dataType.getMinValue(), true));
		coveredIntervals.add(new InternalInterval(dataType.getMaxValue(), false));

		Comparator<Object> comp = dataType.getComparator();

		// Process the coverage requests
		for (Predicate pred : ex.getPredicates()) {
			// Process NULL coverage requests
			// They do not increase the coverage of an interval, but
			// record the predicate for error detection
			if (pred.getType() == PredicateType.IS_NULL) {
				// IS_NULL and constraint predicates cover no interval. They are only collected
				// here and checked for "exactly once" after the loop.
				nullCoveringPredicates.add(pred);
				continue;
			}
			// Process variable constraint requests. Semantics of NULL and
			// variable constraint coverage are identical (but need no further
			// processing).
			if (pred.getType() == PredicateType.CONSTRAINT_NOT_SATISFIED) {
				varConstraintCoveringPredicates.add(pred);
				continue;
			}

			// Process an interval coverage request
			for (Interval intvl : pred.getCoveredIntervals()) {
				// Every search starts again from the head, because earlier requests may have
				// inserted borders.
				ListIterator<InternalInterval> iter = coveredIntervals.listIterator();
				InternalInterval I_j = iter.next();

				AtomicElement lowerBound = intvl.getLowerBound();
				AtomicElement upperBound = intvl.getUpperBound();
				boolean intvl_lowerBoundIncluded = intvl.isLowerBoundIncluded();

				// Start iterating over all cover intervals
				while (true) {
					InternalInterval I_j1 = iter.next();

					// Perform the data type comparisons
					int lbComp = comp.compare(I_j.leftBorder.getValue(), lowerBound.getValue());
					int comp2 = comp.compare(I_j1.leftBorder.getValue(), lowerBound.getValue());
					// Lower bound not within the interval starting at I_j?
					// Then move on to the next interval
					if (lbComp > 0 || comp2 < 0
							|| (comp2 == 0 && (!intvl_lowerBoundIncluded || I_j1.isBorderIncluded))) {
						// Advance while the lower bound lies at or beyond the next border. At an
						// equal value the bound belongs to the next slice if that border is
						// included or the bound itself is open.
						I_j = I_j1;
						continue;
					}

					// The lower bound lies within the interval starting at I_j:
					// move the iterator back to I_j to split or replace it
					iter.previous();
					iter.previous();
					iter.next();
					// Example on 0..10 with pred [3,5]: the slice [0 keeps its empty coverage, and
					// a new border [3 gets the old coverage plus pred.
					if (lbComp < 0
							|| (lbComp == 0 && !intvl_lowerBoundIncluded && I_j.isBorderIncluded)) {
						// Split up the interval
						iter.add(new InternalInterval(lowerBound, intvl_lowerBoundIncluded, pred,
								I_j.coveredBy));
					} else if (lbComp == 0 && intvl_lowerBoundIncluded != I_j.isBorderIncluded) {
						// Cannot happen.
						assert (false);
					} else {
						// (equals case -> fix I_j's border/covered_by)
						iter.set(new InternalInterval(lowerBound, I_j.isBorderIncluded, pred,
								I_j.coveredBy));
					}

					// Additionally, fix an existing interval end or add one
					InternalInterval currSlice = I_j;
					// currSlice still holds the coverage from before pred was added, so a closing
					// border can restore it after the upper bound.
					I_j = I_j1;
					int ubComp = comp.compare(I_j.leftBorder.getValue(), upperBound
							.getValue());
					// The current slice includes the value of I_j's border only if that border is
					// excluded from I_j.
					boolean I_j_upperBoundIncluded = !I_j.isBorderIncluded;
					// The request ends inside the slice, so a closing border is inserted before
					// I_j. Example continued: adding (5 with no predicates leaves [0,3) uncovered,
					// [3,5] covered by pred and (5,10] uncovered.
					if (ubComp > 0
							|| (ubComp == 0 && I_j_upperBoundIncluded && !intvl
									.isUpperBoundIncluded())) {
						iter.add(new InternalInterval(upperBound, !intvl.isUpperBoundIncluded(),
								null, currSlice.coveredBy));
						break;
					}

					// The slice ends exactly where the request ends, including bound inclusion, so
					// nothing has to be split.
					if (ubComp == 0 && I_j_upperBoundIncluded == intvl.isUpperBoundIncluded()) {
						// End of this request reached at upperBound
						// No interval in I_j to be modified
						break;
					}

					// Continue with the remainder of the interval starting at the
					// next border
					lowerBound = I_j.leftBorder;
					// The request reaches past this border, so it continues from there. On the
					// next pass lbComp is 0, and set() adds pred to that slice.
					intvl_lowerBoundIncluded = I_j.isBorderIncluded;
					iter.next();
				}
			}
		}

		// Collect the coverage result on each atomic interval; each one has
		// to be covered exactly once
		ListIterator<InternalInterval> li = coveredIntervals.listIterator();
		InternalInterval ii = li.next();
		while (li.hasNext()) {
			InternalInterval ii_next = li.next();
			// Slices covered exactly once are correct. The loop stops before the closing sentinel,
			// whose coverage is never evaluated.
			int coverSize = ii.coveredBy.size();
			if (coverSize == 1) {
				ii = ii_next;
				continue;
			}

			// Throw out empty intervals
			Interval covered = dataType.makeInterval(ii.leftBorder, ii_next.leftBorder,
					ii.isBorderIncluded, !ii_next.isBorderIncluded);
			if (covered == null) {
				ii = ii_next;
				continue;
			}

			if (coverSize == 0) {
				result.add(new CoverageError(covered, null, CoverageErrorType.INTERVAL_NOT_COVERED));
			} else if (coverSize > 1) {
				result.add(new CoverageError(covered, ii.coveredBy.toArray(new Predicate[coverSize]),
						CoverageErrorType.INTERVAL_COVERED_TWICE));
			}

			ii = ii_next;
		}

		// Error message generation for IS_NULL and variable constraint
		// checks.
		boolean exprCanBeNull = ex.getLeftHandSide().canBeNull();

		// Test whether a null predicate was required
		if (exprCanBeNull) {
			// If the left-hand side can be null, exactly one IS_NULL predicate is required.
			// Otherwise any IS_NULL predicate is reported as unnecessary.
			if (nullCoveringPredicates.size() == 0) {
				result.add(new CoverageError(null, null, CoverageErrorType.NULL_NOT_COVERED));
			} else if (nullCoveringPredicates.size() > 1) {
				result
						.add(new CoverageError(null, nullCoveringPredicates
								.toArray(new Predicate[nullCoveringPredicates.size()]),
								CoverageErrorType.NULL_COVERED_TWICE));
			}
		} else if (nullCoveringPredicates.size() > 0) {
			result.add(new CoverageError(null, nullCoveringPredicates
					.toArray(new Predicate[nullCoveringPredicates.size()]),
					CoverageErrorType.NULL_CHECK_NOT_NECESSARY));
		}

		// The same exactly-once rule applies to the variable constraint predicate.
		if (checkVarConstraint) {
			// Check was necessary
			if (varConstraintCoveringPredicates.size() == 0) {
				result.add(new CoverageError(null, null,
						CoverageErrorType.VARCONSTRAINT_NOT_COVERED));
			} else if (varConstraintCoveringPredicates.size() > 1) {
				result.add(new CoverageError(null, varConstraintCoveringPredicates
						.toArray(new Predicate[varConstraintCoveringPredicates.size()]),
						CoverageErrorType.VARCONSTRAINT_COVERED_TWICE));
			}
		} else if (varConstraintCoveringPredicates.size() > 0) {
			// Check was performed but not really necessary
			result.add(new CoverageError(null, varConstraintCoveringPredicates
					.toArray(new Predicate[varConstraintCoveringPredicates.size()]),
					CoverageErrorType.VARCONSTRAINT_NOT_NECESSARY));
		}
		// An empty result means every slice, the null value when possible and the variable
		// constraint when required were each covered exactly once.
		return result;
	}

	/**
	 * Method which encapsulates the step 1 in the checkCoverage routine.
	 * For each predicate of the expression, the validity is tested; for
	 * interval predicates the bounds are checked in addition.
	 * 
	 * @param expr
	 * the expression whose predicates are checked
	 * @param resultList
	 * the list to which the found errors are added
	 * @return whether the predicates are consistent
	 */
	protected static boolean arePredicatesConsistent(Expression expr,
			List<CoverageError> resultList) {
		// Check expression type and validity
		if (expr == null) {
			resultList.add(new CoverageError(null, null, CoverageErrorType.INVALID_EXPRESSION_TYPE));
			return false;
		}

		CoverableDataType dataType = expr.getDataType();
		@SuppressWarnings("unchecked")
		Comparator<Object> comp = dataType.getComparator();

		ExpressionType eType = expr.getType();
		if (!dataType.getSupportedExpressionTypes().contains(eType)) {
			resultList.add(new CoverageError(null, null, CoverageErrorType.INVALID_EXPRESSION_TYPE));
			// An unsupported expression type stops at once, because the supported predicate set
			// below is looked up by that type.
			return false;
		}

		Set<PredicateType> supportedPreds = dataType.getSupportedPredicateMap().get(eType);

		// Test for validity of the predicate bounds for each type
		List<Predicate> invalidPreds = new ArrayList<Predicate>();
		for (Predicate pred : expr.getPredicates()) {
			PredicateType predType = pred.getType();
			// Invalid predicates are collected instead of returned one by one, so a single error
			// can list all of them.
			if (!supportedPreds.contains(predType)) {
				// Unsupported Predicate Type
				invalidPreds.add(pred);
				continue;
			}
			AtomicElement lBound = pred.getLowerBound();
			AtomicElement uBound = pred.getUpperBound();
			// Constant comparisons need as many Constant bounds of a compatible data type as the
			// predicate type declares constants.
			if (eType.isConstantComparison()) {
				if (predType.getNumberOfConstants() >= 1) {
					if (lBound == null || !(lBound instanceof Constant)) {
						invalidPreds.add(pred);
						continue;
					}
					if (!dataType.isDataTypeCompatible(lBound.getDataType())) {
						invalidPreds.add(pred);
						continue;
					}
				}
				if (predType.getNumberOfConstants() >= 2) {
					// If the second bound is missing, the number of constants
					// of the predicate type doesn't hold and the predicate is
					// marked invalid
					if (uBound == null || !(uBound instanceof Constant)) {
						invalidPreds.add(pred);
						continue;
					}
					if (!dataType.isDataTypeCompatible(uBound.getDataType())) {
						invalidPreds.add(pred);
						continue;
					}
				}

				switch (predType) {
				case IN_INTERVAL:
				case NOTIN_INTERVAL:
					// Rejects empty or reversed intervals such as 5..3, (3,3] or [3,3). For equal
					// bounds only [3,3] passes.
					int compRes = comp.compare(lBound.getValue(), uBound.getValue());
					if (compRes > 0 || (compRes == 0 && (!pred.isLowerBoundIncluded() || !pred
							.isUpperBoundIncluded()))) {
						// Invalid interval from lb to ub, so nothing more to
						// test.
						invalidPreds.add(pred);
						continue;
					}
					break;

				default:
					String msg = String.format("Unused predicate type '%s'!", predType);
					LoggerTools.getLogger(CoverCheck.class).finer(msg);
				}
				
				// Constant comparisons skip the variable-bound checks below.
				continue;
			}
			
			
			// NON CONSTANTS

			// Check that the required bounds exist, so that the interval
			// checks below do not trip over unset bounds
			if (predType.getNumberOfConstants() >= 1) {
				if (lBound == null) {
					invalidPreds.add(pred);
					continue;
				}
				// A lower bound must be a Variable or equal the data type's minimum. Below, an
				// upper bound must be a Variable or equal the maximum.
				if (!(lBound instanceof Variable)
						&& !lBound.equals(dataType.getMinValue())) {
					invalidPreds.add(pred);
					continue;
				}

				// Further vars check
				if (!dataType.isDataTypeCompatible(lBound.getDataType())) {
					invalidPreds.add(pred);
					continue;
				}
			}
			if (predType.getNumberOfConstants() >= 2) {
				// If the second bound is missing, the number of constants
				// of the predicate type doesn't hold and the predicate is
				// marked invalid
				if (uBound == null) {
					invalidPreds.add(pred);
					continue;
				}
				if (!(uBound instanceof Variable)
						&& !uBound.equals(dataType.getMaxValue())) {
					invalidPreds.add(pred);
					continue;
				}

				// Further vars check
				if (!dataType.isDataTypeCompatible(uBound.getDataType())) {
					invalidPreds.add(pred);
					continue;
				}
			}

			switch (predType) {
			case IN_INTERVAL:
			case NOTIN_INTERVAL:
				// Shared by the IN_INTERVAL and NOTIN_INTERVAL cases
				// A bound at the data type's min or max imposes no variable ordering.
				if (!(lBound instanceof Variable) || !(uBound instanceof Variable)) {
					break;
				}
				Variable lowerVar = (Variable) lBound;
				Variable upperVar = (Variable) uBound;
				// With the same variable on both sides only the closed interval [x,x] is accepted.
				// Any open side makes it empty.
				if (lowerVar.getName().equals(upperVar.getName())) {
					if (pred.isLowerBoundIncluded() && pred.isUpperBoundIncluded()) {
						break;
					} else {
						invalidPreds.add(pred);
						continue;
					}
				} else if (lowerVar.getTopologicalPosition() > upperVar
						.getTopologicalPosition()) {
					// Returns immediately, so invalid predicates gathered so far are not reported
					// in this case.
					resultList.add(new CoverageError(null, null,
							CoverageErrorType.INVALID_VARIABLE_POS));
					return false;
				}

				break;

			default:
				break;
			}
		}

		// All invalid predicates are reported together in a single INVALID_PREDICATES error.
		if (invalidPreds.size() > 0) {
			resultList.add(new CoverageError(null, invalidPreds
					.toArray(new Predicate[invalidPreds.size()]),
					CoverageErrorType.INVALID_PREDICATES));
			return false;
		}
		return true;
	}

	/**
	 * Internal datatype needed to perform the coverage check: the left border
	 * of an atomic interval together with the predicates covering it.
	 */
	private static class InternalInterval {
		public AtomicElement leftBorder;
		/**
		 * True if the border value belongs to this slice. The preceding slice then ends just
		 * before it.
		 */
		public boolean isBorderIncluded;
		public List<Predicate> coveredBy;

		public InternalInterval(AtomicElement leftBorder, boolean isBorderIncluded) {
			this.leftBorder = leftBorder;
			this.isBorderIncluded = isBorderIncluded;
			this.coveredBy = new ArrayList<Predicate>();
		}

		public InternalInterval(AtomicElement leftBorder, boolean isBorderIncluded,
				Predicate newPredicate, List<Predicate> oldPredicates) {
			this(leftBorder, isBorderIncluded);
			// Copies the old coverage list instead of sharing it, so adding a predicate here
			// leaves the neighbouring slice unchanged. A null newPredicate creates a closing
			// border that resumes the earlier coverage.
			coveredBy.addAll(oldPredicates);
			if (newPredicate != null) {
				coveredBy.add(newPredicate);
			}
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			// Prints only the border, for example "[3" or "(5".
			if (isBorderIncluded) {
				s.append("[");
			} else {
				s.append("(");
			}
			s.append(leftBorder);
			return s.toString();
		}
	}
}
