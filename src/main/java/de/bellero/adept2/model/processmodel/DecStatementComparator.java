/*
 * Orders decision statements by their long decision ID and offers a helper that returns a sorted
 * copy.
 */
package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts decision statements by ascending decision ID.
 */
public class DecStatementComparator implements Comparator<DecisionStatement>, Serializable {

	private static final long serialVersionUID = -4207455311418170953L;

	@Override
	public int compare(DecisionStatement o1, DecisionStatement o2) {
		// Long.compare avoids the overflow that subtracting two long IDs can cause; equal IDs give
		// 0.
		return Long.compare(o1.getDecisionID(), o2.getDecisionID());
	}

	/**
	 * @param statements the statements to sort (not changed)
	 * @return a new list holding the statements sorted by decision ID
	 */
	public static <T extends DecisionStatement> List<T> getSortedDecisionStatements(Collection<T> statements) {
		List<T> ret = new ArrayList<>(statements);
		// List.sort is stable, so statements with equal decision IDs keep the order of the given
		// collection.
		ret.sort(new DecStatementComparator());
		return ret;
	}
}
