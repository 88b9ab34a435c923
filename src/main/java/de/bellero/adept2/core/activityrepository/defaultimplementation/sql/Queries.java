/*
 * Builds the sub-storages' SQL strings once, as static constants or small factory methods per
 * table, from a few shared templates. The templates cover released versions (latest or up to a
 * revision), one or all development versions in a branch, and the branch-wide update, release and
 * outdate statements. Table and column names are concatenated into the text, and state codes are
 * embedded as literals. Keys, filters, revisions and branch numbers stay parameters, so the caller
 * must bind them in exactly the order the placeholders appear. Each nested class fixes one table
 * and its key columns.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.model.common.State;

/**
 * The SQL of the sub-storages for identifiers, resources, activity template definitions,
 * parameters and parameter templates. The parameters of each statement are bound in the order in
 * which the sub-storages bind them.
 * <p>
 * A released version of an entity is a row with <code>branch</code> NULL and the number of the
 * revision that released it; the version in a revision is the released row of the highest
 * revision not above it. The development version in a branch is the row with that branch number
 * (its <code>revision</code> is the base revision of the branch), or else the version in the base
 * revision. UUIDs are stored in the column pairs <code>&lt;name&gt;_hi, &lt;name&gt;_lo</code>.
 */
final class Queries
{
	private Queries()
	{
	}

	/**
	 * The state codes are written into the SQL as literals, so release, outdate and the prodOnly
	 * variants bind no state parameter.
	 */
	private static final String IN_PRODUCTION = Byte.toString(State.IN_PRODUCTION.getCode());
	private static final String OUTDATED = Byte.toString(State.OUTDATED.getCode());

	/** @return "a.c1 = b.c1 AND a.c2 = b.c2 ..." */
	private static String same(String a, String b, String... columns)
	{
		StringBuilder sb = new StringBuilder();
		for (String c : columns)
		{
			if (sb.length() > 0)
				sb.append(" AND ");
			// Example: same("s", "t", "a", "b") gives "s.a = t.a AND s.b = t.b", with no
			// parameters.
			sb.append(a).append('.').append(c).append(" = ").append(b).append('.').append(c);
		}
		return sb.toString();
	}

	/** @return "a.c1 = ? AND a.c2 = ? ..." */
	private static String bound(String a, String... columns)
	{
		StringBuilder sb = new StringBuilder();
		for (String c : columns)
		{
			if (sb.length() > 0)
				sb.append(" AND ");
			// Example: bound("t", "id_hi", "id_lo") gives "t.id_hi = ? AND t.id_lo = ?", two
			// parameters.
			sb.append(a).append('.').append(c).append(" = ?");
		}
		return sb.toString();
	}

	/** binds: filter[, revision]; the rows of the latest (or of a given) released version of each entity */
	private static String released(String table, String[] key, String filter, boolean upToRevision, boolean prodOnly)
	{
		// The filter, if any, opens the WHERE clause, so its parameters are bound before the
		// revision. With prodOnly, the state test applies only to the outer row: an entity whose
		// highest released revision is not IN_PRODUCTION is left out, with no fallback to an older
		// production row.
		return "SELECT t.* FROM " + table + " t WHERE " + (filter == null ? "" : filter + " AND ") + "t.branch IS NULL"
				+ (prodOnly ? " AND t.state = " + IN_PRODUCTION : "") + " AND t.revision = (SELECT MAX(s.revision) FROM " + table
				+ " s WHERE s.branch IS NULL" + (upToRevision ? " AND s.revision <= ?" : "") + " AND " + same("s", "t", key) + ")";
	}

	/** binds: revision, filter */
	private static String releasedOfRevision(String table, String[] key, String filter)
	{
		// Here the filter follows the subquery, so the revision is bound first and the filter
		// parameters after it, the reverse of released().
		return "SELECT t.* FROM " + table + " t WHERE t.branch IS NULL AND t.revision = (SELECT MAX(s.revision) FROM " + table
				+ " s WHERE s.branch IS NULL AND s.revision <= ? AND " + same("s", "t", key) + ")" + (filter == null ? "" : " AND " + filter);
	}

	/** binds: key, key */
	private static String latestOne(String table, String[] key)
	{
		// The key appears once for the outer row and once for the subquery, so it is bound twice.
		return "SELECT t.* FROM " + table + " t WHERE " + bound("t", key) + " AND t.branch IS NULL AND t.revision = "
				+ "(SELECT MAX(s.revision) FROM " + table + " s WHERE " + bound("s", key) + " AND s.branch IS NULL)";
	}

	/** binds: key, key, revision, revision (the revision is bound twice by the sub-storages; both bound the version) */
	private static String revisionOne(String table, String[] key)
	{
		return "SELECT t.* FROM " + table + " t WHERE " + bound("t", key) + " AND t.branch IS NULL AND t.revision = "
				+ "(SELECT MAX(s.revision) FROM " + table + " s WHERE " + bound("s", key)
				+ " AND s.branch IS NULL AND s.revision <= ? AND s.revision <= ?)";
	}

	/** binds: key, key, branch, base revision, key, branch */
	private static String developmentOne(String table, String[] key, String except)
	{
		// Candidates are the entity's branch row and its released row at the highest revision not
		// above the base revision. The select after the caller's set operator removes every
		// released row whenever the entity has a row in the branch. So the branch row wins, and
		// the released row serves only as the fallback.
		return "SELECT t.* FROM " + table + " t WHERE " + bound("t", key) + " AND t.ID_ IN (SELECT s.ID_ FROM " + table + " s WHERE "
				+ bound("s", key) + " AND (s.branch = ? OR (s.branch IS NULL AND s.revision = (SELECT MAX(r.revision) FROM " + table
				+ " r WHERE r.branch IS NULL AND r.revision <= ? AND " + same("r", "s", key) + "))) " + except + " SELECT e.ID_ FROM "
				+ table + " e WHERE e.branch IS NULL AND EXISTS (SELECT 1 FROM " + table + " d WHERE " + bound("d", key)
				+ " AND d.branch = ?))";
	}

	/**
	 * binds: filter, branch, filter, base revision, branch[, excludedFilter]; the development
	 * versions of all entities (matching the filter on alias s) in a branch
	 */
	private static String developmentList(String table, String[] key, String except, String changedFilter, String releasedFilter,
			String excludedFilter)
	{
		// Same scheme for all entities: branch rows matching the changed filter, plus released
		// rows at the base revision matching the released filter, minus released rows of every
		// entity with a branch row (d tied to e by key). Bind order: changed-filter values,
		// branch, released-filter values, base revision, branch, excluded-filter values; a null
		// filter adds no parameters.
		return "SELECT t.* FROM " + table + " t WHERE t.ID_ IN (SELECT s.ID_ FROM " + table + " s WHERE ("
				+ (changedFilter == null ? "" : changedFilter + " AND ") + "s.branch = ?) OR (" + (releasedFilter == null ? "" : releasedFilter + " AND ")
				+ "s.branch IS NULL AND s.revision = (SELECT MAX(r.revision) FROM " + table
				+ " r WHERE r.branch IS NULL AND r.revision <= ? AND " + same("r", "s", key) + ")) " + except + " SELECT e.ID_ FROM " + table
				+ " e WHERE e.branch IS NULL AND EXISTS (SELECT 1 FROM " + table + " d WHERE d.branch = ? AND " + same("d", "e", key) + ")"
				+ (excludedFilter == null ? "" : " AND " + excludedFilter) + ")";
	}

	/** binds: key; marks the latest released version as outdated */
	private static String outdate(String table, String[] key)
	{
		// Unlike latestOne, the subquery is correlated to t by key, so the key is bound only once.
		return "UPDATE " + table + " SET state = " + OUTDATED + " WHERE ID_ IN (SELECT t.ID_ FROM " + table + " t WHERE " + bound("t", key)
				+ " AND t.branch IS NULL AND t.revision = (SELECT MAX(s.revision) FROM " + table + " s WHERE s.branch IS NULL AND "
				+ same("s", "t", key) + "))";
	}

	/** binds: new base revision, branch */
	private static String update(String table)
	{
		return "UPDATE " + table + " SET revision = ? WHERE branch = ?";
	}

	/** binds: new revision, branch */
	private static String release(String table)
	{
		// The state is embedded as IN_PRODUCTION, so only the new revision and the branch are
		// bound.
		return "UPDATE " + table + " SET revision = ?, branch = NULL, state = " + IN_PRODUCTION + " WHERE branch = ?";
	}

	// ---------------------------------------------------------------- identifiers

	static final class IdentifierQuery
	{
		private static final String T = "AR_Identifiers";
		/**
		 * Entities are identified by a UUID held in the id_hi/id_lo column pair.
		 */
		private static final String[] KEY = { "id_hi", "id_lo" };

		static final String getLatestIdentifiers = released(T, KEY, null, false, false);
		/**
		 * Keeps an identifier only if its latest released row is IN_PRODUCTION.
		 */
		static final String getLatestIdentifiers_prodOnly = released(T, KEY, null, false, true);
		static final String getLatestIdentifier = latestOne(T, KEY);
		/**
		 * All released rows of one identifier in ascending revision order; branch rows are
		 * excluded.
		 */
		static final String getIdentifierRevisionHistory = "SELECT * FROM " + T + " WHERE id_hi = ? AND id_lo = ? AND branch IS NULL ORDER BY revision";
		static final String getIdentifiersOfRevision = releasedOfRevision(T, KEY, null);
		static final String getIdentifierRevision = revisionOne(T, KEY);
		/**
		 * Only the rows the branch itself holds, without released fallbacks.
		 */
		static final String getDevelopmentIdentifiers_changedOnly = "SELECT * FROM " + T + " WHERE branch = ?";
		/**
		 * Matches the branch row by UUID pair and branch, and also rewrites the revision and
		 * branch columns from bound values.
		 */
		static final String storeDevelopmentIdentifier_update = "UPDATE " + T + " SET name = ?, description = ?, revision = ?, branch = ?, "
				+ "state = ?, pluginData = ?, userAttributes = ? WHERE id_hi = ? AND id_lo = ? AND branch = ?";
		/**
		 * ID_ is bound last, after the UUID pair.
		 */
		static final String storeDevelopmentIdentifier_insert = "INSERT INTO " + T + " (name, description, revision, branch, state, "
				+ "pluginData, userAttributes, id_hi, id_lo, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		static final String revertDevelopmentIdentifier = "DELETE FROM " + T + " WHERE branch = ? AND id_hi = ? AND id_lo = ?";
		static final String updateDevelopmentIdentifiers = update(T);
		static final String releaseDevelopmentIdentifiers = release(T);
		static final String outdateIdentifier = outdate(T, KEY);
		/**
		 * A count above zero means the identifier has its own row in the branch.
		 */
		static final String identifierChangedInBranch = "SELECT COUNT(*) FROM " + T + " WHERE id_hi = ? AND id_lo = ? AND branch = ?";

		/** binds: branch, base revision, branch */
		static String getDevelopmentIdentifiers(String except)
		{
			// No filters are given, so only branch, base revision and branch are bound.
			return developmentList(T, KEY, except, null, null, null);
		}

		/** binds: id, id, branch, base revision, id, branch */
		static String getDevelopmentIdentifier(String except)
		{
			return developmentOne(T, KEY, except);
		}

		private IdentifierQuery()
		{
		}
	}

	// ---------------------------------------------------------------- resources

	static final class ResourceQuery
	{
		private static final String T = "AR_Resources";
		private static final String[] KEY = { "id_hi", "id_lo" };

		static final String getLatestResources = released(T, KEY, null, false, false);
		static final String getLatestResources_prodOnly = released(T, KEY, null, false, true);
		static final String getLatestResource = latestOne(T, KEY);
		static final String getResourceRevisionHistory = "SELECT * FROM " + T + " WHERE id_hi = ? AND id_lo = ? AND branch IS NULL ORDER BY revision";
		static final String getResourcesOfRevision = releasedOfRevision(T, KEY, null);
		static final String getResourceRevision = revisionOne(T, KEY);
		static final String getDevelopmentResources_changedOnly = "SELECT * FROM " + T + " WHERE branch = ?";
		static final String storeDevelopmentResource_update = "UPDATE " + T + " SET name = ?, description = ?, revision = ?, branch = ?, "
				+ "state = ?, pluginData = ?, userAttributes = ? WHERE id_hi = ? AND id_lo = ? AND branch = ?";
		/**
		 * Writes the data column on its own, with the row matched the same way as in the update
		 * above.
		 */
		static final String storeDevelopmentResource_updateData = "UPDATE " + T + " SET data = ? WHERE id_hi = ? AND id_lo = ? AND branch = ?";
		static final String storeDevelopmentResource_insert = "INSERT INTO " + T + " (name, description, revision, branch, state, "
				+ "pluginData, userAttributes, id_hi, id_lo, data, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		static final String revertDevelopmentResource = "DELETE FROM " + T + " WHERE branch = ? AND id_hi = ? AND id_lo = ?";
		static final String updateDevelopmentResources = update(T);
		static final String releaseDevelopmentResources = release(T);
		static final String outdateResource = outdate(T, KEY);
		static final String resourceChangedInBranch = "SELECT COUNT(*) FROM " + T + " WHERE id_hi = ? AND id_lo = ? AND branch = ?";

		/** binds: branch, base revision, branch */
		static String getDevelopmentResources(String except)
		{
			return developmentList(T, KEY, except, null, null, null);
		}

		/** binds: id, id, branch, base revision, id, branch */
		static String getDevelopmentResource(String except)
		{
			return developmentOne(T, KEY, except);
		}

		private ResourceQuery()
		{
		}
	}

	// ---------------------------------------------------------------- activity template definitions

	static final class ATDQuery
	{
		private static final String T = "AR_ATDs";
		/**
		 * An ATD is keyed by component name, operation name and its own name; id_hi/id_lo is a
		 * separate UUID column pair.
		 */
		private static final String[] KEY = { "ecName", "opName", "name" };
		private static final String COLUMNS = "ID_, ecName, opName, configurationSetName, id_hi, id_lo, name, description, devDescription, "
				+ "revision, branch, state, implementationClass, classPath, classLoaderUsage, sysCompSignature, guiContextID, "
				+ "executionControlProperties, supportsViewOnly, supportsTestExecution, iconID_hi, iconID_lo, licence, "
				+ "configurationDescription, configuration, testConfiguration, parameterChangePolicy, staffAssignmentRule, pluginData, "
				+ "userAttributes";

		/**
		 * Matches the UUID pair across all rows, released and branch alike, newest revision first.
		 */
		static final String getATDReference = "SELECT * FROM " + T + " WHERE id_hi = ? AND id_lo = ? ORDER BY revision DESC";
		static final String getLatestATDsOfOperation = released(T, KEY, "t.ecName = ? AND t.opName = ?", false, false);
		static final String getLatestATDsOfOperation_prodOnly = released(T, KEY, "t.ecName = ? AND t.opName = ?", false, true);
		static final String getLatestATDsOfCS = released(T, KEY, "t.configurationSetName = ?", false, false);
		static final String getLatestATDsOfCS_prodOnly = released(T, KEY, "t.configurationSetName = ?", false, true);
		static final String getLatestATDReference = latestOne(T, KEY);
		/**
		 * Built by latestOne on the same key as getLatestATDReference, so both hold the same SQL.
		 */
		static final String getLatestATD = latestOne(T, KEY);
		static final String getATDRevisionHistory = "SELECT * FROM " + T + " WHERE ecName = ? AND opName = ? AND name = ? AND branch IS NULL "
				+ "ORDER BY revision";
		static final String getATDsOfOperationRevision = releasedOfRevision(T, KEY, "t.ecName = ? AND t.opName = ?");
		static final String getATDsOfCSRevision = releasedOfRevision(T, KEY, "t.configurationSetName = ?");
		static final String getATDRevision = revisionOne(T, KEY);
		static final String getDevelopmentATDsOfOperation_changedOnly = "SELECT * FROM " + T + " WHERE branch = ? AND ecName = ? AND opName = ?";
		static final String getDevelopmentATDsOfCS_changedOnly = "SELECT * FROM " + T + " WHERE branch = ? AND configurationSetName = ?";
		static final String getChangedDevelopmentATDs = "SELECT * FROM " + T + " WHERE branch = ?";
		/**
		 * Each comma in COLUMNS becomes " = ?,", and the trailing " = ?" covers the last column.
		 * This gives "ID_ = ?, ecName = ?, ..., userAttributes = ?" with 30 parameters, then the
		 * row's ID_ as the 31st; ID_ itself is also set. It relies on no column name containing a
		 * comma.
		 */
		static final String storeDevelopmentATD_update = "UPDATE " + T + " SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE ID_ = ?";
		/**
		 * 30 placeholders, one per entry of COLUMNS, bound in COLUMNS order.
		 */
		static final String storeDevelopmentATD_insert = "INSERT INTO " + T + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		static final String revertDevelopmentATD = "DELETE FROM " + T + " WHERE branch = ? AND ecName = ? AND opName = ? AND name = ?";
		static final String updateDevelopmentATDs = update(T);
		static final String releaseDevelopmentATDs = release(T);
		static final String outdateATD = outdate(T, KEY);
		/**
		 * Yields the ID_ of the ATD's own branch row, and no row if the branch holds none.
		 */
		static final String atdIdInBranch = "SELECT ID_ FROM " + T + " WHERE ecName = ? AND opName = ? AND name = ? AND branch = ?";

		/** binds: ecName, opName, branch, ecName, opName, base revision, branch, ecName, opName */
		static String getDevelopmentATDsOfOperation(String except)
		{
			// All three filters repeat the component and operation names, so the names are bound
			// three times in all.
			return developmentList(T, KEY, except, "s.ecName = ? AND s.opName = ?", "s.ecName = ? AND s.opName = ?",
					"e.ecName = ? AND e.opName = ?");
		}

		/** binds: csName, branch, csName, base revision, branch, csName */
		static String getDevelopmentATDsOfCS(String except)
		{
			return developmentList(T, KEY, except, "s.configurationSetName = ?", "s.configurationSetName = ?", "e.configurationSetName = ?");
		}

		/** binds: names, names, branch, base revision, names, branch */
		static String getDevelopmentATD(String except)
		{
			return developmentOne(T, KEY, except);
		}

		private ATDQuery()
		{
		}
	}

	// ---------------------------------------------------------------- parameters

	static final class ParameterQuery
	{
		private static final String T = "AR_Parameters";

		/** binds: the ID of the referencing row */
		static String RETRIEVE(String refColumn)
		{
			// refColumn is concatenated as a column name, so it must be a column name and not a
			// value.
			return "SELECT * FROM " + T + " WHERE " + refColumn + " = ?";
		}

		/** binds: the ID of the referencing row */
		static String DELETE(String refColumn)
		{
			return "DELETE FROM " + T + " WHERE " + refColumn + " = ?";
		}

		/** binds: the ID of the referencing row, then the columns as written by the sub-storages, then ID_ */
		static String CREATE(String refColumn)
		{
			// 19 placeholders: the reference, the 17 data columns in the listed order, then ID_.
			return "INSERT INTO " + T + " (" + refColumn + ", accessType, name, removed, description, devDescription, dataType, udtName, "
					+ "identifierID_hi, identifierID_lo, isOptional, isVirtual, isFailure, defaultValue, configurationDescription, "
					+ "configuration, pluginData, userAttributes, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		private ParameterQuery()
		{
		}
	}

	static final class ParameterTemplateQuery
	{
		private static final String T = "AR_ParameterTemplates";

		private static String where(String[] refColumns)
		{
			// Example: {"atdID"} gives "atdID = ?", and {"a", "b"} gives "a = ? AND b = ?".
			return String.join(" = ? AND ", refColumns) + " = ?";
		}

		/** binds: the values of the reference columns */
		static String RETRIEVE(String[] refColumns)
		{
			return "SELECT * FROM " + T + " WHERE " + where(refColumns);
		}

		/** binds: the values of the reference columns; the optional reference columns must be NULL */
		static String RETRIEVE(String[] refColumns, String[] optionalNullColumns)
		{
			// Example: refColumns {"atdID"} and optional {"x"} give "... WHERE atdID = ? AND x IS
			// NULL"; the null tests add no parameters.
			return RETRIEVE(refColumns) + " AND " + String.join(" IS NULL AND ", optionalNullColumns) + " IS NULL";
		}

		/** binds: the values of the reference columns */
		static String DELETE(String[] refColumns)
		{
			return "DELETE FROM " + T + " WHERE " + where(refColumns);
		}

		/** binds: the values of the reference columns, templateName, the columns as written by the sub-storages, then ID_ */
		static String CREATE(String[] refColumns)
		{
			StringBuilder values = new StringBuilder();
			// One placeholder per reference column, placed before the 19 fixed ones for
			// templateName through ID_.
			for (int i = 0; refColumns.length > i; i++)
				values.append("?, ");
			return "INSERT INTO " + T + " (" + String.join(", ", refColumns) + ", templateName, removed, templateDescription, accessType, "
					+ "name, description, dataType, udtName, identifierID_hi, identifierID_lo, isOptional, isVirtual, isFailure, "
					+ "defaultValue, configurationDescription, configuration, pluginData, userAttributes, ID_) VALUES (" + values
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		private ParameterTemplateQuery()
		{
		}
	}
}
