/*
 * Immutable result of parsing a polling statement. It holds the SQL text with one ${conditions}
 * placeholder per condition element, the matching Condition objects in the same order, and all
 * key-column parameter references. PollingStatementBuilder pairs the i-th placeholder with the
 * i-th condition, so the two counts must agree.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.model.common.paramref.ParameterRef;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A polling statement as read by {@link PollingSQLParser}: the SQL with every
 * ${conditions: ...} element replaced by ${conditions}, the conditions in the order of those
 * elements, and the distinct parameters that the key columns reference, in the order found.
 */
class PollingSQL {

	/**
	 * One ${conditions: ...} element: the key columns with their values (a parameter reference
	 * or an SQL string) and the optional conditional expression.
	 */
	static class Condition {
		private final Map<String, String> keyColumns;
		private final String conditionString;

		Condition(Map<String, String> keyColumns, String conditionString) {
			// The map is wrapped in a read-only view, not copied, so the caller must not change it
			// afterwards. Its iteration order decides the order of the key columns in the built
			// SQL.
			this.keyColumns = Collections.unmodifiableMap(keyColumns);
			this.conditionString = conditionString;
		}

		/**
		 * @return column name to value, never <code>null</code>
		 */
		public Map<String, String> getKeyColumns() {
			return keyColumns;
		}

		/**
		 * @return the conditional expression, <code>null</code> if the element has none
		 */
		public String getConditionString() {
			return conditionString;
		}
	}

	private final String sql;
	private final List<Condition> conditions;
	private final List<ParameterRef> allKeyColumnParamRefs;

	PollingSQL(String sql, List<Condition> conditions, List<ParameterRef> allKeyColumnParamRefs) {
		this.sql = sql;
		// Both lists are read-only views over the lists passed in, not copies.
		this.conditions = Collections.unmodifiableList(conditions);
		this.allKeyColumnParamRefs = Collections.unmodifiableList(allKeyColumnParamRefs);
	}

	/**
	 * @return the SQL with a ${conditions} placeholder for each condition element
	 */
	public String getSQL() {
		return sql;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public List<ParameterRef> getAllKeyColumnParamRefs() {
		return allKeyColumnParamRefs;
	}
}
