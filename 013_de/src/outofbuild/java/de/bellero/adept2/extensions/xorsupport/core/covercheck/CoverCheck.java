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

public class CoverCheck {

	/**
	 * Internal interval.
	 * Need to store whether an interval border belongs to the interval.
	 * Needed helper for the coverage-check-algorithm.
	 *
	 */
	private static class InternalInterval {
		
		public AtomicElement leftBorder;
		public boolean isBorderIncluded;
		
		public List<Predicate> coveredBy;

		public InternalInterval(AtomicElement leftBorder, boolean isBorderIncluded) {
			this.leftBorder = leftBorder;
			this.isBorderIncluded = isBorderIncluded;
			
			coveredBy = new ArrayList<Predicate>();
		}
		
		/**
		 * Copies oldPredicates into this element's own list, so the new segment does not share
		 * coverage with the old one. A null newPredicate copies the coverage only.
		 */
		public InternalInterval(AtomicElement leftBorder, boolean isBorderIncluded, Predicate newPredicate, List<Predicate> oldPredicates) {
			this(leftBorder, isBorderIncluded);

			coveredBy.addAll(oldPredicates);
			if (newPredicate != null)
				coveredBy.add(newPredicate);
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			if (isBorderIncluded)
				s.append("[");
			else
				s.append("(");
			s.append(leftBorder);
			
			return s.toString();
		}
	}

	/**
	 * Checks the conditions in an expression with respect to their coverage of the underlying dataType.
	 *
	 * @param ex	The expression to be checked.
	 * @return	the list of coverage errors.
	 */
	@SuppressWarnings("unchecked")
	public static List<CoverageError> checkCoverage(Expression ex) {
		
		List<CoverageError> result = new ArrayList<CoverageError>();
		
		// 1. Check the predicates for consistency.
		// Variable and Constant pos have to be checked as well as +/- infinity bounds.
		// Variable Topology Check.
		if (!arePredicatesConsistent(ex, result)) {
			return result;
		}
		
		// If the expression is consistent, the variable order has to be global and acyclic.
		BranchTreeManager.VariableOrderResult orderResult = ex.getTreeManager().calculateGlobalVariableOrdering();
		if (!orderResult.success) {
			result.add(new CoverageError(null, null, CoverageErrorType.CYCLIC_VARIABLE_ORDERING));
		}
		
		/* Two border-items obligatory:
		 * +/- infinity. */
		CoverableDataType dataType = ex.getDataType();
		// The variable constraint is only checked if the data type supports
		// CONSTRAINT_NOT_SATISFIED for this expression type and the variable order has more than
		// one position.
		boolean checkVarConstraint = ((Set<PredicateType>) dataType.getSupportedPredicateMap().get(ex.getType())).contains(PredicateType.CONSTRAINT_NOT_SATISFIED) && (ex.getVariableOrder().size() > 1);
		
		List<Predicate> varConstraintCoveringPredicates = new ArrayList<Predicate>();
		List<Predicate> nullCoveringPredicates = new ArrayList<Predicate>();
		
		// Sorted border list. The closing element at the maximum only terminates the last segment,
		// and its coverage is never reported. Example: after adding [3,5) the list is [min, [3,
		// [5, (max, which gives the segments [min,3) uncovered, [3,5) covered once, and [5,max]
		// uncovered.
		List<InternalInterval> coveredIntervals = new LinkedList<InternalInterval>();
		coveredIntervals.add(new InternalInterval(dataType.getMinValue(), true));
		coveredIntervals.add(new InternalInterval(dataType.getMaxValue(), false));
		
		Comparator<Object> comp = dataType.getComparator();
		// IS_NULL and CONSTRAINT_NOT_SATISFIED are counted separately and never enter the interval
		// list.
		for (Predicate pred: ex.getPredicates()) {
			if (pred.getType() == PredicateType.IS_NULL) {
				nullCoveringPredicates.add(pred);
			}
			else if (pred.getType() == PredicateType.CONSTRAINT_NOT_SATISFIED) {
				varConstraintCoveringPredicates.add(pred);
			}
			else {
				Interval[] intervals = pred.getCoveredIntervals();
				for (Interval intvl: intervals) {
					
					ListIterator<InternalInterval> iter = coveredIntervals.listIterator();
					InternalInterval I_j = iter.next();
					
					AtomicElement intvl_lowerBound = intvl.getLowerBound();
					AtomicElement intvl_upperBound = intvl.getUpperBound();
					
					AtomicElement lowerBound = intvl_lowerBound;
					boolean intvl_lowerBoundIncluded = intvl.isLowerBoundIncluded();
					
					// Walks consecutive pairs until the interval's upper bound is placed. Interval
					// bounds have to lie within the data type's min and max, or iter.next() runs
					// past the end of the list.
					do {
						InternalInterval I_j1 = iter.next();
						
						// Compare I_j with lowerBound.
						int lbComp = comp.compare(I_j.leftBorder.getValue(), lowerBound.getValue());
						// Compare I_(J+1) with lowerBound.
						int comp2 = comp.compare(I_j1.leftBorder.getValue(), lowerBound.getValue());
						
						// If I_J.leftBorder <= intvl.lowerBound
							// and I_(j+1).leftBorder > intvl.lowerBound:
						if ((lbComp <= 0)
								&& ((comp2 > 0)
										|| ((comp2 == 0) && (intvl_lowerBoundIncluded && !I_j1.isBorderIncluded)))) {

							// Repositions the cursor between I_j and I_j1 with I_j as the last
							// returned element. A following set() then replaces I_j, and add()
							// inserts directly after it.
							iter.previous();
							iter.previous();
							iter.next();
							
							// Insert [lowerBound, (...] to close the tentative new interval.
							if ((lbComp < 0)||
									((lbComp == 0)&&(!intvl_lowerBoundIncluded && I_j.isBorderIncluded))) {
								iter.add(new InternalInterval(lowerBound, intvl_lowerBoundIncluded,
										pred, I_j.coveredBy));
							}
							else if ((lbComp == 0)&&(intvl_lowerBoundIncluded == I_j.isBorderIncluded)){

								// Same border and inclusion, so I_j is replaced by a copy covered
								// by pred as well. I_j itself still holds the old coverage for the
								// upper-bound insert.
								iter.set(new InternalInterval(lowerBound, I_j.isBorderIncluded,
										pred, I_j.coveredBy));
							}
							else {
								assert(false);
							}
							
							// Check I_j+1 with upperBound.
							// = compare 'upperBound, ]' with 'I_(j+1), ]'
							int ubComp = comp.compare(I_j1.leftBorder.getValue(), intvl_upperBound.getValue());
							// The upper end of I_j's segment is included exactly when I_j1's
							// border is not.
							boolean I_j_upperBoundIncluded = !(I_j1.isBorderIncluded);
									
							// If needed, insert [upperBound, ) and continue with the next interval.
							if (((ubComp > 0)
									||((ubComp == 0) && (I_j_upperBoundIncluded && !intvl.isUpperBoundIncluded())))) {
								// Coverage after the upper bound reverts to the coverage I_j had
								// before pred.
								iter.add(new InternalInterval(intvl_upperBound, !intvl.isUpperBoundIncluded(), null, I_j.coveredBy));
								break;
							}
							
							// Upper bound matches the border of I_(j+1).
							else if ((ubComp == 0) && (I_j_upperBoundIncluded == intvl.isUpperBoundIncluded())){
								break;
							}
							
							// Open left border required to fulfill the given interval.
							else {
								// ubComp == 0 and I_j_upperBoundIncluded != intvl.isUpperBoundIncluded()
								// OR 'upperBound, )' and 'I_j1, ]' do NOT match.
								lowerBound = I_j1.leftBorder;
								intvl_lowerBoundIncluded = I_j1.isBorderIncluded;
							}
							// Moves the cursor past I_j1, so the next loop step pairs I_j1 with
							// its successor.
							iter.next();
						}
						I_j = I_j1;
					} while (true);
				}
			}
		}
		
		// Report segments that are not covered or covered more than once.
		ListIterator<InternalInterval> li = coveredIntervals.listIterator();
		InternalInterval ii = li.next();
		while (li.hasNext()) {
			InternalInterval ii_next = li.next();
			
			int coverSize = ii.coveredBy.size();
			if (coverSize != 1) {
				// A segment that makeInterval cannot represent (null result) is not reported.
				Interval covered = dataType.makeInterval(ii.leftBorder, ii_next.leftBorder, ii.isBorderIncluded, !ii_next.isBorderIncluded);
				if (covered != null) {
					if (coverSize == 0) {
						result.add(new CoverageError(covered, null, CoverageErrorType.INTERVAL_NOT_COVERED));
					}
					else if (coverSize > 1) {
						result.add(new CoverageError(covered, ii.coveredBy.toArray(new Predicate[coverSize]), CoverageErrorType.INTERVAL_COVERED_TWICE));
					}
				}
			}
			ii = ii_next;
		}
		
		// NULL only relevant, if the underlying expression can be NULL.
		boolean exprCanBeNull = ex.getLeftHandSide().canBeNull();
		if (exprCanBeNull) {
			// Covered 0x or >1x.
			if (nullCoveringPredicates.size() == 0) {
				result.add(new CoverageError(null, null, CoverageErrorType.NULL_NOT_COVERED));
			}
			else if (nullCoveringPredicates.size() > 1) {
				result.add(new CoverageError(null, nullCoveringPredicates.toArray(
								new Predicate[nullCoveringPredicates.size()]),
							CoverageErrorType.NULL_COVERED_TWICE));
			}
		}
		// Trying to cover NULL while NULL cannot even occur.
		else if (nullCoveringPredicates.size() > 0) {
			result.add(new CoverageError(null, nullCoveringPredicates.toArray(new Predicate[nullCoveringPredicates.size()]),
					CoverageErrorType.NULL_CHECK_NOT_NECESSARY));
		}
		
		// Variable constraint. Variable Order must have at least 2 positions.
		if (checkVarConstraint) {
			// Covered 0x or >1x.
			if (varConstraintCoveringPredicates.size() == 0) {
				result.add(new CoverageError(null, null, CoverageErrorType.VARCONSTRAINT_NOT_COVERED));
			}
			else if (varConstraintCoveringPredicates.size() > 1) {
				result.add(new CoverageError(null, varConstraintCoveringPredicates.toArray(
								new Predicate[varConstraintCoveringPredicates.size()]),
							CoverageErrorType.VARCONSTRAINT_COVERED_TWICE));
			}
		}
		// Trying to cover the variable constraint while it is not checked.
		else {
			if (varConstraintCoveringPredicates.size() > 0) {
			result.add(new CoverageError(null, varConstraintCoveringPredicates.toArray(new Predicate[varConstraintCoveringPredicates.size()]),
					CoverageErrorType.VARCONSTRAINT_NOT_NECESSARY));
		}
		}

		return result;
	}
	
	/**
	 * Collects all predicates that fail the type and bound checks and reports them together as one
	 * INVALID_PREDICATES error. A null expression or an unsupported expression type fails
	 * immediately.
	 */
	@SuppressWarnings("unchecked")
	protected static boolean arePredicatesConsistent(Expression ex, List<CoverageError> resultList) {
		
		// No expression given.
		if (ex == null) {
			resultList.add(new CoverageError(null, null, CoverageErrorType.INVALID_EXPRESSION_TYPE));
			return false;
		}
		
		CoverableDataType dataType = ex.getDataType();
		Comparator<Object> comp = dataType.getComparator();
		ExpressionType eType = ex.getType();
		
		// Expression type not supported by the data type.
		if (!dataType.getSupportedExpressionTypes().contains(eType)) {
			resultList.add(new CoverageError(null, null, CoverageErrorType.INVALID_EXPRESSION_TYPE));
			return false;
		}
		
		Set<PredicateType> supportedPreds = (Set<PredicateType>) dataType.getSupportedPredicateMap().get(eType);
		List<Predicate> invalidPreds = new ArrayList<Predicate>();
		
		for (Predicate pred: ex.getPredicates()) {
			PredicateType predType = pred.getType();
			
			// General Check: Supported Predicate Type.
			if (!supportedPreds.contains(predType)) {
				invalidPreds.add(pred);
				continue;
			}
			
			AtomicElement lBound = pred.getLowerBound();
			AtomicElement uBound = pred.getUpperBound();
			
			if (!eType.isConstantComparison()) {
				// Variable Check necessary.
				if (predType.getNumberOfConstants() >= 1) {
					// Pos.1: must not be NULL.
					if (lBound == null) {
						invalidPreds.add(pred);
						continue;
					}
					else if (!((lBound instanceof Variable)||(lBound.equals(dataType.getMinValue())))) {
						invalidPreds.add(pred);
						continue;
					}
					else
						// DataTypes compatible.
						if (!dataType.isDataTypeCompatible(lBound.getDataType())) {
							invalidPreds.add(pred);
							continue;
						}
				}
				if (predType.getNumberOfConstants() >= 2) {
					// Pos.2: must not be NULL.
					if (uBound == null) {
						invalidPreds.add(pred);
						continue;
					}
					else if (!((uBound instanceof Variable)||(uBound.equals(dataType.getMaxValue())))) {
						invalidPreds.add(pred);
						continue;
					}
					else
						// DataTypes compatible.
						if (!dataType.isDataTypeCompatible(uBound.getDataType())) {
							invalidPreds.add(pred);
							continue;
						}
				}
				
				switch(predType) {
				case IN_INTERVAL:
				case NOTIN_INTERVAL:
					// Topological Constraints.
					// A bound at the data type's min or max imposes no variable ordering.
					if (!((lBound instanceof Variable) && (uBound instanceof Variable))) {
						break;
					}
					Variable lowerVar = (Variable) lBound;
					Variable upperVar = (Variable) uBound;
					// If both bounds have the same variable, both bounds must be included in the interval.
					if (lowerVar.getName().equals(upperVar.getName())) {
						if (!(pred.isLowerBoundIncluded() && pred.isUpperBoundIncluded())) {
							invalidPreds.add(pred);
							continue;
						}
					}
					// If not, the variable on the left position must be in the same block or in a block with lower position.
					else {
						// Use topological positions for this.
						if (lowerVar.getTopologicalPosition() > upperVar.getTopologicalPosition()) {
							// Returns at once, so invalid predicates collected so far are not
							// reported.
							resultList.add(new CoverageError(null, null, CoverageErrorType.INVALID_VARIABLE_POS));
							return false;
						}
					}
					break;
				default:
					// No further checks necessary.
					break;
				}
			}
			else {
				// Constant Check necessary.
				if (predType.getNumberOfConstants() >= 1) {
					// Pos.1: valid.
					if ((lBound == null)||(!(lBound instanceof Constant))) {
						invalidPreds.add(pred);
						continue;
					}
					else
						// DataTypes compatible.
						if (!dataType.isDataTypeCompatible(lBound.getDataType())) {
							invalidPreds.add(pred);
							continue;
						}
				}
				if (predType.getNumberOfConstants() >= 2) {
					// Pos.2: valid.
					if ((uBound == null)||(!(uBound instanceof Constant))) {
						invalidPreds.add(pred);
						continue;
					}
					else
						// DataTypes compatible.
						if (!dataType.isDataTypeCompatible(uBound.getDataType())) {
							invalidPreds.add(pred);
							continue;
						}
				}
				
				switch(predType) {
				case IN_INTERVAL:
				case NOTIN_INTERVAL:
					// The value on the left position must be equal or lower than the right position.
					// If both bounds have the same value, both bounds must be included in the interval.
					int compRes = comp.compare(lBound.getValue(), uBound.getValue());
					// Example: a lower bound of 4 and an upper bound of 4 are only valid as [4,4].
					if ((compRes > 0)
							||((compRes == 0)
									&&(!(pred.isLowerBoundIncluded() && pred.isUpperBoundIncluded())))) {
						invalidPreds.add(pred);
						continue;
					}
					break;
				default:
					String msg = String.format("Unused predicate type '%s'!", predType);
					LoggerTools.getLogger(CoverCheck.class).finer(msg);
					break;
				}
			}
			
			
		}

		
		if (invalidPreds.size() > 0) {
			resultList.add(new CoverageError(null, invalidPreds.toArray(new Predicate[invalidPreds.size()]),
					CoverageErrorType.INVALID_PREDICATES));
			return false;

		}
	
		return true;
	}
}
