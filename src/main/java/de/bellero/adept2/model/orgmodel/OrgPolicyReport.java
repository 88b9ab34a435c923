/*
 * Collects the findings of an org policy check as a list of entries, each with a result type, a
 * description and zero or more column ranges. The overall result is the most severe result type
 * added so far. Entries and ranges check their arguments when they are built, so every stored
 * entry has non-null fields and valid ranges. Range arrays are copied when stored and again when
 * read.
 */
package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.NullArgumentException;

import java.io.Serializable;
import java.util.ArrayList;

public class OrgPolicyReport implements Serializable {

	private static final long serialVersionUID = 8868756541241676037L;

	/**
	 * Declared in rising severity. addEntry compares ordinals, so reordering these constants
	 * changes which result counts as the overall one.
	 */
	public enum ResultType {
		OK,
		INFO,
		WARNING,
		ERROR
	}

	/**
	 * Starts at OK, so a report with no entries reports OK. addEntry can only raise it, never
	 * lower it.
	 */
	private ResultType overallResult = ResultType.OK;
	private ArrayList<Entry> entries = new ArrayList<Entry>();

	public OrgPolicyReport() {
	}

	public ResultType getOverallResult() {
		return overallResult;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Entry getEntryAt(int index) {
		return entries.get(index);
	}

	public Entry[] getEntries() {
		// Returns a new array, so changing it leaves the report's entries unchanged.
		return entries.toArray(new Entry[entries.size()]);
	}

	public void addEntry(Entry entry) {
		if (entry == null) {
			throw new NullArgumentException("The parameter 'entry' must not be null!");
		}
		entries.add(entry);
		// Only a strictly more severe result replaces the current one. For example, adding WARNING
		// (ordinal 2) and then INFO (ordinal 1) leaves WARNING.
		if (entry.getResultType().ordinal() > getOverallResult().ordinal()) {
			overallResult = entry.getResultType();
		}
	}

	/**
	 * A Range with a negative column, or with begin greater than end, throws before the entry is
	 * built, so nothing is added.
	 */
	public void addEntry(ResultType resultType, String description, int beginColumn, int endColumn) {
		Entry entry = new Entry(resultType, description, beginColumn, endColumn);
		addEntry(entry);
	}

	public void addEntry(ResultType resultType, String description, Range... ranges) {
		Entry entry = new Entry(resultType, description, ranges);
		addEntry(entry);
	}

	public static class Entry implements Serializable {

		private static final long serialVersionUID = 8411137190286604882L;

		private ResultType resultType;
		private String description;
		private Range[] ranges;

		public Entry(ResultType resultType, String description, int beginColumn, int endColumn) {
			this(resultType, description, new Range(beginColumn, endColumn));
		}

		/**
		 * An empty ranges array is allowed. toString then prints only the description.
		 */
		public Entry(ResultType resultType, String description, Range... ranges) {
			if (resultType == null) {
				throw new NullArgumentException("The parameter 'resultType' must not be null!");
			}
			if (description == null) {
				throw new NullArgumentException("The parameter 'description' must not be null!");
			}
			if (ranges == null) {
				throw new NullArgumentException("The parameter 'ranges' must not be null!");
			}
			for (Range range : ranges) {
				if (range == null) {
					throw new NullArgumentException("The array parameter 'ranges' must not contain null-values!");
				}
			}
			this.resultType = resultType;
			this.description = description;
			// Cloned so that later writes to the caller's array do not change the entry. getRanges
			// clones again on the way out.
			this.ranges = ranges.clone();
		}

		public ResultType getResultType() {
			return resultType;
		}

		public String getDescription() {
			return description;
		}

		public Range[] getRanges() {
			return ranges.clone();
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append(description);
			if (ranges.length > 0) {
				s.append(" (in column range(s) ");
				boolean first = true;
				for (Range range : ranges) {
					if (first) {
						first = false;
					} else {
						s.append(", ");
					}
					// Prints each range in half-open notation, so a range 3..7 appears as "[3-7)".
					// Range.toString writes the same range as "[3, 7)".
					s.append("[").append(range.getBeginColumn()).append("-").append(range.getEndColumn()).append(")");
				}
				s.append(")");
			}
			return s.toString();
		}
	}

	public static class Range implements Serializable {

		private static final long serialVersionUID = 3855628674125746963L;

		private final int beginColumn;
		private final int endColumn;

		/**
		 * A begin column equal to the end column is accepted and gives an empty range.
		 */
		public Range(int beginColumn, int endColumn) {
			if (beginColumn < 0) {
				throw new IllegalArgumentException("The parameter 'beginColumn' must not be negative!");
			}
			if (endColumn < 0) {
				throw new IllegalArgumentException("The parameter 'endColumn' must not be negative!");
			}
			if (beginColumn > endColumn) {
				throw new IllegalArgumentException(
						"The parameter 'beginColumn' must not be " + "greater than the parameter 'endColumn'!");
			}
			this.beginColumn = beginColumn;
			this.endColumn = endColumn;
		}

		public int getBeginColumn() {
			return beginColumn;
		}

		public int getEndColumn() {
			return endColumn;
		}

		@Override
		public String toString() {
			return new StringBuilder("[").append(beginColumn).append(", ").append(endColumn).append(")").toString();
		}
	}
}
