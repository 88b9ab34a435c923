/*
 * Turns a parsed polling statement into JDBC statements that poll for many data contexts in a
 * single query. The constructor splits the SQL at the placeholders, builds one template per
 * condition and derives the batch size from the limits. prepareStatement repeats each template
 * once per data context, prepares the text on the connection and binds the values by position.
 * Only one statement is held at a time: each prepareStatement call and each close() close the
 * previous statement.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds the statements that poll for a batch of sharing sources at once. Each ${conditions}
 * placeholder of the parsed SQL becomes the disjunction of the condition for every data context
 * of the batch, e.g. <code>((KEY = ? AND (STATE = ?)) OR (KEY = ? AND (STATE = ?)))</code>, whose
 * parameters are bound with the values of the respective data context. A condition with a single
 * key column whose value is a single parameter reference and without a conditional expression
 * becomes <code>KEY IN (?, ?)</code>. The batch size ({@link #getMaxEvents()}) keeps the
 * statements within the given limits. A statement stays open until the next one is prepared or
 * the builder is closed.
 */
class PollingStatementBuilder {

	/** A condition prepared for one data context: the SQL fragment and its parameters in order. */
	private static class ConditionTemplate {
		final String fragment;
		/**
		 * References in the order of the '?' marks in fragment, which is also the order in which
		 * they are bound.
		 */
		final List<ParameterRef> params;
		/** Column for the IN form, <code>null</code> for the disjunction form. */
		final String inColumn;

		ConditionTemplate(String fragment, List<ParameterRef> params, String inColumn) {
			this.fragment = fragment;
			this.params = params;
			this.inColumn = inColumn;
		}
	}

	private static final String PLACEHOLDER = "${conditions}";

	/**
	 * Not owned by the builder: close() only closes the statement, never the connection.
	 */
	private final Connection connection;
	private final Logger logger;
	private final List<String> sqlParts;
	private final List<ConditionTemplate> templates;
	private final int maxEvents;
	private PreparedStatement statement;

	/**
	 * @param sql the parsed polling statement
	 * @param connection the connection to prepare the statements with
	 * @param maxStatementLength the maximum length of a statement, 0 or less for no limit
	 * @param maxParameterCount the maximum number of parameters of a statement, 0 or less for no limit
	 * @param maxInOperatorParameterCount the maximum number of parameters of an IN operator, 0 or less for no limit
	 * @param logger the logger for the binding of values
	 */
	PollingStatementBuilder(PollingSQL sql, Connection connection, int maxStatementLength, int maxParameterCount,
			int maxInOperatorParameterCount, Logger logger) {
		this.connection = connection;
		this.logger = logger;

		// n placeholders give n + 1 parts. For example, 'SELECT * FROM T WHERE ${conditions} ORDER
		// BY K' gives 'SELECT * FROM T WHERE ' and ' ORDER BY K'. Condition i is placed between
		// part i and part i + 1.
		this.sqlParts = new ArrayList<>();
		String rest = sql.getSQL();
		int pos;
		while ((pos = rest.indexOf(PLACEHOLDER)) >= 0) {
			this.sqlParts.add(rest.substring(0, pos));
			rest = rest.substring(pos + PLACEHOLDER.length());
		}
		this.sqlParts.add(rest);

		this.templates = new ArrayList<>();
		int paramsPerEvent = 0;
		int lengthPerEvent = 0;
		boolean hasInOperator = false;
		for (PollingSQL.Condition condition : sql.getConditions()) {
			ConditionTemplate template = createTemplate(condition);
			this.templates.add(template);
			paramsPerEvent += template.params.size();
			// fragment plus separator (" OR " or ", ")
			lengthPerEvent += template.fragment.length() + 4;
			hasInOperator |= template.inColumn != null;
		}

		// Counts the text that does not grow with the batch: the SQL parts, plus the parentheses
		// or the IN wrapper of each condition. Every event is charged a 4-character separator,
		// although one event fewer needs one and ', ' has only 2 characters. So the estimated
		// length is never below that of the built statement.
		int fixedLength = 0;
		for (int i = 0; i < this.sqlParts.size(); i++) {
			fixedLength += this.sqlParts.get(i).length();
		}
		for (ConditionTemplate template : this.templates) {
			fixedLength += template.inColumn != null ? template.inColumn.length() + 6 : 2;
		}

		// Worked case: limits of 1000 parameters and 4000 characters, with 3 parameters and 50
		// characters per event and 100 fixed characters, give min(1000 / 3, (4000 - 100) / 50) =
		// min(333, 78) = 78 events. A limit of 0 or less is skipped.
		int max = Integer.MAX_VALUE;
		if (maxParameterCount > 0 && paramsPerEvent > 0) {
			max = Math.min(max, maxParameterCount / paramsPerEvent);
		}
		// An IN list gets one '?' per data context, so its length equals the batch size.
		if (maxInOperatorParameterCount > 0 && hasInOperator) {
			max = Math.min(max, maxInOperatorParameterCount);
		}
		if (maxStatementLength > 0 && lengthPerEvent > 0) {
			// The result can be zero or negative when the fixed text alone already exceeds the
			// limit.
			max = Math.min(max, (maxStatementLength - fixedLength) / lengthPerEvent);
		}
		// One data context per statement is always allowed, even when that statement breaks a
		// limit.
		this.maxEvents = Math.max(1, max);
	}

	private static ConditionTemplate createTemplate(PollingSQL.Condition condition) {
		Map<String, String> keyColumns = condition.getKeyColumns();
		String conditionString = condition.getConditionString();

		// The IN form is used only for a single key column with no conditional expression whose
		// value parses as one parameter reference. Every other case falls through to the general
		// form.
		if (keyColumns.size() == 1 && conditionString == null) {
			Map.Entry<String, String> keyColumn = keyColumns.entrySet().iterator().next();
			ParameterRef whole = ParameterRefTools.parseParameterReference(keyColumn.getValue(), null);
			if (whole != null) {
				return new ConditionTemplate("?", Collections.singletonList(whole), keyColumn.getKey());
			}
		}

		// General form, e.g. '(KEY = ? AND CODE = 'A' AND (STATE = ?))': the key columns in map
		// order joined by AND, then the conditional expression in its own parentheses.
		List<ParameterRef> params = new ArrayList<>();
		StringBuilder fragment = new StringBuilder("(");
		boolean first = true;
		for (Map.Entry<String, String> keyColumn : keyColumns.entrySet()) {
			if (!first) {
				fragment.append(" AND ");
			}
			first = false;
			fragment.append(keyColumn.getKey()).append(" = ").append(replaceReferences(keyColumn.getValue(), params));
		}
		if (conditionString != null) {
			if (!first) {
				fragment.append(" AND ");
			}
			first = false;
			fragment.append('(').append(replaceReferences(conditionString, params)).append(')');
		}
		if (first) {
			// neither key columns nor a condition: matches every row
			fragment.append("1 = 1");
		}
		fragment.append(')');
		return new ConditionTemplate(fragment.toString(), params, null);
	}

	/** Replaces the parameter references by "?" and adds them to <code>params</code> in order. */
	private static String replaceReferences(String s, List<ParameterRef> params) {
		// params must receive the references in the same order in which the '?' marks replace
		// them, because prepareStatement binds by position.
		Collections.addAll(params, ParameterRefTools.listParameterReferences(s, null));
		ParameterRefReplacer replacer = ParameterRefTools.getReplacer(s, null);
		while (replacer.findNext()) {
			replacer.replaceWith("?");
		}
		return replacer.getProcessedString();
	}

	/**
	 * @return the maximum number of data contexts that one statement can poll for
	 */
	public int getMaxEvents() {
		return maxEvents;
	}

	/**
	 * Prepares the statement polling for the given data contexts, at most {@link #getMaxEvents()},
	 * and binds their values. The statement prepared before is closed.
	 *
	 * @throws SQLException if preparing the statement or binding a value fails
	 * @throws NoSuchParameterException if a data context lacks a referenced parameter
	 * @throws InvalidDataTypeException if a parameter is not of the type its reference names
	 */
	public PreparedStatement prepareStatement(List<? extends DataContext> data)
			throws SQLException, NoSuchParameterException, InvalidDataTypeException {
		// An empty batch would leave a condition with no fragments, e.g. 'WHERE ()'. A batch
		// larger than maxEvents could break the limits that the batch size was derived from.
		if (data.isEmpty() || data.size() > maxEvents) {
			throw new IllegalArgumentException(String.format("Between 1 and %d data contexts expected, got %d.", maxEvents,
					data.size()));
		}
		// With two contexts, a disjunction template F gives part 0 + '(F OR F)' + part 1. An IN
		// template on KEY gives part 0 + '(KEY IN (?, ?))' + part 1.
		StringBuilder sql = new StringBuilder(sqlParts.get(0));
		for (int i = 0; i < templates.size(); i++) {
			ConditionTemplate template = templates.get(i);
			String separator = template.inColumn != null ? ", " : " OR ";
			sql.append('(');
			if (template.inColumn != null) {
				sql.append(template.inColumn).append(" IN (");
			}
			for (int j = 0; j < data.size(); j++) {
				if (j > 0) {
					sql.append(separator);
				}
				sql.append(template.fragment);
			}
			if (template.inColumn != null) {
				sql.append(')');
			}
			sql.append(')');
			sql.append(sqlParts.get(i + 1));
		}

		// Closing first keeps at most one statement open; if close() fails, no new statement is
		// prepared.
		close();
		statement = connection.prepareStatement(sql.toString());
		ParameterMetaData metaData;
		try {
			metaData = statement.getParameterMetaData();
		} catch (SQLException e) {
			// not supported by every DBMS
			metaData = null;
		}
		// JDBC indexes start at 1. The loops run over template, then context, then reference,
		// which is the order in which the SQL text above placed the '?' marks.
		int index = 1;
		for (ConditionTemplate template : templates) {
			for (DataContext dataContext : data) {
				for (ParameterRef param : template.params) {
					// The check runs first, so a missing or mistyped parameter throws before
					// anything is bound for it.
					checkValue(param, dataContext);
					DatabaseComponentHelpers.setInputParam(param, dataContext, statement, metaData, index++, logger);
				}
			}
		}
		return statement;
	}

	/**
	 * Reads the referenced value with the getter of its type, so that a missing parameter or one of
	 * another type fails instead of being bound as NULL.
	 */
	private static void checkValue(ParameterRef param, DataContext dataContext)
			throws NoSuchParameterException, InvalidDataTypeException {
		String name = param.getName();
		// A null value is not type-checked here; it goes on to binding.
		if (dataContext.isNull(name)) {
			return;
		}
		// The retrieved value is discarded; only the exception thrown by a retrieve method
		// matters.
		switch (param.getDataType()) {
		case INTEGER:
			dataContext.retrieveIntegerParameterValue(name);
			break;
		case FLOAT:
			dataContext.retrieveFloatParameterValue(name);
			break;
		case STRING:
			dataContext.retrieveStringParameterValue(name);
			break;
		case BOOLEAN:
			dataContext.retrieveBooleanParameterValue(name);
			break;
		case DATE:
			dataContext.retrieveDateParameterValue(name);
			break;
		case URI:
			dataContext.retrieveURIParameterValue(name);
			break;
		case USERDEFINED:
			dataContext.retrieveUDTParameterValue(name);
			break;
		default:
			throw new AssertionError(param.getDataType() + " not supported/implemented");
		}
	}

	/**
	 * Closes the statement prepared last.
	 *
	 * @throws SQLException if closing fails
	 */
	public void close() throws SQLException {
		if (statement != null) {
			// The field is cleared before closing, so a close that throws is not attempted again
			// by a later call.
			PreparedStatement toClose = statement;
			statement = null;
			toClose.close();
		}
	}
}
