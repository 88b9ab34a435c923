package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.Column;
import de.bellero.adept2.base.dbaccess.model.Constraint;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Class used to create various SQL statements.<br>
 * NOTE: The statements used for adding foreign keys could be different depending on the underlying
 * database system, which is why these methods require an {@link ExtendedConnection}.
 */
public final class StatementBuilder {

  // =============================================================================================
  // CREATE
  // =============================================================================================

  /**
   * Creates the CREATE TABLE statement which contains all columns of the given {@code table}
   * including the primary key, foreign keys and unique constraints.
   *
   * @param eCon
   *        The extended connection to use.
   * @param metaData
   *        The metadata of the database.
   * @param table
   *        The table to be created.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String createTable(
      ExtendedConnection eCon,
      DatabaseMetaData metaData,
      Table table) throws SQLException {

    // The shorter form always includes the primary key, foreign keys and unique constraints.
    return createTable(eCon, metaData, table, true);
  }

  /**
   * Creates the CREATE TABLE statement which contains all columns of the given {@code table} and
   * optionally the primary key, foreign keys and unique constraints.
   *
   * @param eCon
   *        The extended connection to use.
   * @param metaData
   *        The metadata of the database.
   * @param table
   *        The {@link Table} to be created.
   * @param includeConstraints
   *        {@code true} if the constraints of the table should be included in the statement.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String createTable(
      ExtendedConnection eCon,
      DatabaseMetaData metaData,
      Table table,
      boolean includeConstraints) throws SQLException {

    // This single flag governs quoting of the table name, all column names and referenced table
    // names in the statement.
    boolean quote = table.getQuoteIdentifiers();

    StringBuilder stmt = new StringBuilder();

    // CREATE TABLE <TABLE-NAME> (

    stmt.append("CREATE TABLE ");
    stmt.append(formatIdentifier(metaData, table.getName(), quote));
    stmt.append(" (");

    // <COLUMN-DECLARATION-LIST>
    // <PRIMARY-KEY-DECLARATION>
    // <FOREIGN-KEY-DECLARATION-LIST>
    // <UNIQUE-CONSTRAINT-DECLARATION-LIST>

    boolean first = true;

    // The table's iterator yields its columns in declaration order. An element that is not a
    // Column fails with a ClassCastException.
    Iterator<?> iterator = table.iterator();
    while (iterator.hasNext()) {
      Column col = (Column) iterator.next();
      if (first)
        first = false;
      else
        stmt.append(", ");

      // <COLUMN-DECLARATION>

      stmt.append(toColumnDeclaration(eCon, metaData, quote, col));
    }

    // Without constraints only the column list is emitted. The primary key, foreign keys and
    // unique constraints can then be added afterwards with addPrimaryKey, addForeignKeys and
    // addUniqueConstraints.
    if (includeConstraints) {
      PrimaryKey pk = table.getPrimaryKey();
      if (pk != null) {
        // Every constraint clause starts with a separator because it follows the column list
        // inside the same parentheses.
        stmt.append(", ");

        // [CONSTRAINT <CONSTRAINT-NAME>]
        // PRIMARY KEY (<LIST-OF-COLUMN-NAMES>)
        if (pk.getName() != null) {
          stmt.append("CONSTRAINT ");
          // The constraint name is appended as given. The quote flag of the table is not applied
          // to it here, while addPrimaryKey and addUniqueConstraint pass constraint names through
          // formatIdentifier.
          stmt.append(pk.getName());
          stmt.append(" ");
        }
        stmt.append("PRIMARY KEY (");
        stmt.append(StatementBuilder.toList(
            metaData,
            quote,
            pk.getColumns()));
        stmt.append(")");
      }

      // Inline foreign keys use the standard clause built here. The separate statements from
      // addForeignKeys are instead produced by the extended connection.
      for (ForeignKey fk : table.getForeignKeys()) {
        stmt.append(", ");

        // [CONSTRAINT <CONSTRAINT-NAME>]
        // FOREIGN KEY (<LIST-OF-COLUMN-NAMES>)
        // REFERENCES <TABLE-NAME>(<LIST-OF-COLUMN-NAMES>)
        // [ON UPDATE [CASCADE | SET NULL | NO ACTION | SET DEFAULT]]
        // [ON DELETE [CASCADE | SET NULL | NO ACTION | SET DEFAULT]]

        if (fk.getName() != null) {
          stmt.append("CONSTRAINT ");
          stmt.append(fk.getName());
          stmt.append(" ");
        }

        stmt.append("FOREIGN KEY (");
        stmt.append(StatementBuilder.toList(
            metaData,
            quote,
            fk.getColumns()));
        stmt.append(") REFERENCES ");
        // The referenced table is quoted with the same flag as the table being created.
        stmt.append(StatementBuilder.formatIdentifier(
            metaData,
            fk.getPkTable(),
            quote));
        stmt.append("(");
        stmt.append(StatementBuilder.toList(
            metaData,
            quote,
            fk.getPkColumns()));
        stmt.append(")");

        // ...[ON UPDATE [CASCADE | SET NULL | NO ACTION | SET DEFAULT]]
        if (fk.getUpdateRule() > Integer.MIN_VALUE
            && fk.getUpdateRule() != DatabaseMetaData.importedKeyRestrict
            && fk.getUpdateRule() != DatabaseMetaData.importedKeyNoAction) {

          // ON UPDATE is written only for a rule that is set and is neither RESTRICT nor NO
          // ACTION. Integer.MIN_VALUE counts as unset. For the skipped cases no clause appears, so
          // the database's own default behaviour applies.
          stmt.append(" ON UPDATE ");
          stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getUpdateRule()));
        }

        // ...[ON DELETE [CASCADE | SET NULL | NO ACTION | SET DEFAULT]]
        if (fk.getDeleteRule() > Integer.MIN_VALUE
            && fk.getDeleteRule() != DatabaseMetaData.importedKeyRestrict
            && fk.getDeleteRule() != DatabaseMetaData.importedKeyNoAction) {

          // ON DELETE follows the same filter as ON UPDATE. It must come after the ON UPDATE
          // clause to match the pattern in the comment above.
          stmt.append(" ON DELETE ");
          stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getDeleteRule()));
        }
      }

      for (UniqueConstraint uc : table.getUniqueConstraints()) {
        // [CONSTRAINT <CONSTRAINT-NAME>]
        // UNIQUE (<LIST-OF-COLUMN-NAMES>)

        stmt.append(", ");

        if (uc.getName() != null) {
          stmt.append("CONSTRAINT ");
          stmt.append(uc.getName());
          stmt.append(" ");
        }
        stmt.append("UNIQUE (");
        stmt.append(StatementBuilder.toList(
            metaData,
            quote,
            uc.getColumns()));
        stmt.append(")");
      }
    }

    // Closes the parenthesis opened after the table name, whether or not constraints were
    // included.
    stmt.append(")");

    return stmt.toString();
  }

  // =============================================================================================
  // ALTER TABLE: COLUMN
  // =============================================================================================

  /**
   * Creates and returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> ADD <COLUMN-DECLARATION>
   * </pre>
   *
   * @param eCon
   *        The extended connection to use.
   * @param metaData
   *        The metadata of the database.
   * @param tableName
   *        The name of the table to which the column has to be added.
   * @param column
   *        The column to be add.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String addColumn(
      ExtendedConnection eCon,
      DatabaseMetaData metaData,
      String tableName,
      Column column) throws SQLException {

    StringBuilder stmt = new StringBuilder();

    // ALTER TABLE <TABLE-NAME> ADD <COLUMN-DECLARATION>

    stmt.append("ALTER TABLE ");
    // Table and column are always formatted with quoting off, whatever the column or table would
    // otherwise request.
    stmt.append(StatementBuilder.formatIdentifier(metaData, tableName, false));
    stmt.append(" ADD ");
    stmt.append(StatementBuilder.toColumnDeclaration(eCon, metaData, false, column));

    return stmt.toString();
  }

  // =============================================================================================
  // ALTER TABLE: PRIMARY KEY
  // =============================================================================================

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME>
   * ADD [CONSTRAINT <CONSTRAINT-NAME>]
   * PRIMARY KEY (<LIST-OF-COLUMN-NAMES>)
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param pk
   *        The {@link PrimaryKey}.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String addPrimaryKey(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      PrimaryKey pk) throws SQLException {

    StringBuilder sql = new StringBuilder();

    // ALTER TABLE <TABLE-NAME>
    // ADD CONSTRAINT <CONSTRAINT-NAME>
    // PRIMARY KEY (<LIST-OF-COLUMN-NAMES>)
    sql.append("ALTER TABLE ");
    sql.append(formatIdentifier(metaData, pk.getTable(), quoteIdentifiers));
    sql.append(" ADD");

    // [CONSTRAINT <CONSTRAINT-NAME>]
    // PRIMARY KEY (<LIST-OF-COLUMN-NAMES>)

    if (pk.getName() != null) {
      sql.append(" CONSTRAINT ");
      // Unlike createTable, the constraint name here is formatted with the quote flag.
      sql.append(formatIdentifier(metaData, pk.getName(), quoteIdentifiers));
    }

    sql.append(" PRIMARY KEY (");
    sql.append(StatementBuilder.toList(
        metaData,
        quoteIdentifiers,
        pk.getColumns()));
    sql.append(")");

    return sql.toString();
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <PRIMARY-KEY-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param table
   *        The {@link Table}.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String dropPrimaryKey(
      DatabaseMetaData metaData,
      Table table) throws SQLException {

    // A table without a primary key is rejected before any SQL is built.
    if (table.getPrimaryKey() == null)
      throw new IllegalArgumentException("table doesn't have a primary key");

    return dropPrimaryKey(
        metaData,
        table.getQuoteIdentifiers(),
        table.getPrimaryKey());
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <PRIMARY-KEY-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param pk
   *        The primary key.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String dropPrimaryKey(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      PrimaryKey pk) throws SQLException {

    // A primary key is dropped like any other constraint, by its name on its own table.
    return dropConstraint(
        metaData,
        quoteIdentifiers,
        pk);
  }

  // =============================================================================================
  // ALTER TABLE: FOREIGN KEY
  // =============================================================================================

  /**
   * Returns the statements used to add the foreign keys of the given table to the database.
   *
   * @param con
   *        The {@link ExtendedConnection}.
   * @param table
   *        The {@link Table}.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   */
  public static String[] addForeignKeys(
      ExtendedConnection con,
      Table table) throws SQLException {

    return addForeignKeys(
        con,
        table.getQuoteIdentifiers(),
        table.getForeignKeys());
  }

  /**
   * Returns the statements used to add the given foreign keys to the database.
   *
   * @param con
   *        The {@link ExtendedConnection}.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param fks
   *        Array of {@link ForeignKey}s.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   */
  public static String[] addForeignKeys(
      ExtendedConnection con,
      boolean quoteIdentifiers,
      ForeignKey... fks) throws SQLException {

    // One statement per foreign key, in the order given. An empty array yields an empty array, and
    // the SQL comes from the extended connection, so it may differ per database system.
    String[] stmts = new String[fks.length];
    for (int i = 0; i < fks.length; ++i)
      stmts[i] = con.getAddForeignKey(fks[i], quoteIdentifiers);

    return stmts;
  }

  /**
   * Returns the statements used to drop the foreign keys of the given table from the database.
   *
   * @param metaData
   *        The metadata of the database.
   * @param table
   *        The {@link Table}.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   */
  public static String[] dropForeignKeys(
      DatabaseMetaData metaData,
      Table table) throws SQLException {

    return dropForeignKeys(
        metaData,
        table.getQuoteIdentifiers(),
        table.getForeignKeys());
  }

  /**
   * Returns the statements used to drop the given foreign keys from the database.
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param fks
   *        Array of {@link ForeignKey}s.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   */
  public static String[] dropForeignKeys(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      ForeignKey... fks) throws SQLException {

    String[] stmts = new String[fks.length];
    // Output order matches input order, so statements and keys can be matched by index.
    for (int i = 0; i < fks.length; ++i)
      stmts[i] = dropForeignKey(
          metaData,
          quoteIdentifiers,
          fks[i]);
    return stmts;
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param fk
   *        The {@link ForeignKey}.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String dropForeignKey(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      ForeignKey fk) throws SQLException {

    StringBuilder stmt = new StringBuilder();

    stmt.append("ALTER TABLE ");
    stmt.append(formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
    stmt.append(" DROP CONSTRAINT ");
    stmt.append(formatIdentifier(metaData, fk.getName(), quoteIdentifiers));

    return stmt.toString();
  }

  // =============================================================================================
  // ALTER TABLE: UNIQUE CONSTRAINT
  // =============================================================================================

  /**
   * Returns an array of statements used to add the given unique constraints to the associated
   * tables.
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param ucs
   *        Array of {@link UniqueConstraint}s.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   * @see #addUniqueConstraint(DatabaseMetaData, boolean, UniqueConstraint)
   */
  public static String[] addUniqueConstraints(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      UniqueConstraint... ucs) throws SQLException {

    // Statements are returned in the same order as the given constraints. No constraints gives an
    // empty array.
    String[] sql = new String[ucs.length];
    for (int i = 0; i < ucs.length; ++i) {
      sql[i] = addUniqueConstraint(
          metaData,
          quoteIdentifiers,
          ucs[i]);
    }

    return sql;
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME>
   * ADD [CONSTRAINT <CONSTRAINT-NAME>]
   * UNIQUE (<LIST-OF-COLUMN-NAMES>)
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param uc
   *        The {@link UniqueConstraint}.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String addUniqueConstraint(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      UniqueConstraint uc) throws SQLException {

    StringBuilder sql = new StringBuilder();

    // ALTER TABLE <TABLE-NAME>
    // ADD [CONSTRAINT <CONSTRAINT-NAME>]
    // UNIQUE (<LIST-OF-COLUMN-NAMES>)

    sql.append("ALTER TABLE ");
    sql.append(formatIdentifier(metaData, uc.getTable(), quoteIdentifiers));
    sql.append(" ADD");

    // Without a name, the database chooses the constraint name itself.
    if (uc.getName() != null) {
      sql.append(" CONSTRAINT ");
      sql.append(formatIdentifier(metaData, uc.getName(), quoteIdentifiers));
    }

    sql.append(" UNIQUE (");
    sql.append(StatementBuilder.toList(
        metaData,
        quoteIdentifiers,
        uc.getColumns()));
    sql.append(")");

    return sql.toString();
  }

  // =============================================================================================
  // ALTER TABLE: CONSTRAINT
  // =============================================================================================

  /**
   * Returns an array of statements of the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param cs
   *        Array of {@link Constraint}s.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   *
   * @see #dropConstraint(DatabaseMetaData, boolean, Constraint)
   */
  public static String[] dropConstraints(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Constraint... cs) throws SQLException {

    String[] sql = new String[cs.length];
    // Each constraint, whatever its kind, yields one ALTER TABLE ... DROP CONSTRAINT statement in
    // input order.
    for (int i = 0; i < cs.length; i++)
      sql[i] = dropConstraint(
          metaData,
          quoteIdentifiers,
          cs[i]);

    return sql;
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param c
   *        The {@link Constraint}.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String dropConstraint(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Constraint c) throws SQLException {

    StringBuilder sql = new StringBuilder();

    // ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>

    sql.append("ALTER TABLE ");
    sql.append(formatIdentifier(metaData, c.getTable(), quoteIdentifiers));
    sql.append(" DROP CONSTRAINT ");
    sql.append(formatIdentifier(metaData, c.getName(), quoteIdentifiers));

    return sql.toString();
  }

  /**
   * Returns an array of statements of the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param tableName
   *        The name of the table.
   * @param constraintNames
   *        Array of the names of the constraints.
   * @return The SQL DDL statements.
   * @throws SQLException If an error occurs.
   * @see #dropConstraint(DatabaseMetaData, boolean, String, String)
   */
  public static String[] dropConstraints(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      String tableName,
      String... constraintNames) throws SQLException {

    String[] sql = new String[constraintNames.length];
    // Every constraint name is dropped from the same table. No names yield an empty array.
    for (int i = 0; i < constraintNames.length; i++)
      sql[i] = dropConstraint(
          metaData,
          quoteIdentifiers,
          tableName,
          constraintNames[i]);

    return sql;
  }

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param tableName
   *        The name of the table.
   * @param constraintName
   *        The name of the constraint.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String dropConstraint(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      String tableName,
      String constraintName) throws SQLException {

    StringBuilder sql = new StringBuilder();

    // ALTER TABLE <TABLE-NAME> DROP CONSTRAINT <CONSTRAINT-NAME>

    sql.append("ALTER TABLE ");
    sql.append(formatIdentifier(metaData, tableName, quoteIdentifiers));
    sql.append(" DROP CONSTRAINT ");
    sql.append(formatIdentifier(metaData, constraintName, quoteIdentifiers));

    return sql.toString();
  }

  // =============================================================================================
  // CREATE INDEX
  // =============================================================================================

  /**
   * Returns the statement with the following pattern:
   *
   * <pre>
   * CREATE [UNIQUE] INDEX <INDEX-NAME>
   * ON <TABLE-NAME> (<LIST-OF-COLUMN-NAMES>)
   * </pre>
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param i
   *        The index.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String createIndex(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Index i) throws SQLException {

    StringBuilder sql = new StringBuilder("CREATE ");

    // UNIQUE must precede INDEX in the statement.
    if (i.unique())
      sql.append("UNIQUE ");
    sql.append("INDEX ");
    sql.append(formatIdentifier(metaData, i.getName(), quoteIdentifiers));
    sql.append(" ON ");
    sql.append(formatIdentifier(metaData, i.getTable(), quoteIdentifiers));
    sql.append(" (");
    sql.append(StatementBuilder.toList(
        metaData,
        quoteIdentifiers,
        i.getColumnsAscending()));
    sql.append(")");

    return sql.toString();
  }

  public static String dropIndex(
      DatabaseName dbName,
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Index i) throws SQLException {

    // Delegates with the index's own table and name, so only the dbName decides the statement
    // form.
    return dropIndex(
        dbName,
        metaData,
        quoteIdentifiers,
        i.getTable(),
        i.getName());
  }

  public static String dropIndex(
      DatabaseName dbName,
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      String tableName,
      String indexName) throws SQLException {

    StringBuilder sql = new StringBuilder();

    // SQL Server and Azure need the table of the index: DROP INDEX <INDEX-NAME> ON <TABLE-NAME>
    if (DatabaseName.SQL_SERVER == dbName || DatabaseName.AZURE == dbName) {
      // SQL Server and Azure need the owning table, so the table name is appended after ON.
      sql.append("DROP INDEX ");
      sql.append(formatIdentifier(metaData, indexName, quoteIdentifiers));
      sql.append(" ON ");
      sql.append(formatIdentifier(metaData, tableName, quoteIdentifiers));
    } else {
      // For every other database the table name is not used at all. Only the index name is
      // written.
      sql.append("DROP INDEX ");
      sql.append(formatIdentifier(metaData, indexName, quoteIdentifiers));
    }

    return sql.toString();
  }

  // =============================================================================================
  // UPDATE RULE / DELETE RULE
  // =============================================================================================

  public static String getUpdateOrDeleteRuleKeyword(int updateOrDeleteRule) {
    // Maps the java.sql.DatabaseMetaData importedKey* constants to their SQL keywords. Any other
    // value, including the Integer.MIN_VALUE used as "unset" by createTable, throws an
    // IllegalArgumentException without a message. That is why callers filter before calling.
    switch (updateOrDeleteRule) {
    case DatabaseMetaData.importedKeyNoAction:
      return "NO ACTION";
    case DatabaseMetaData.importedKeyCascade:
      return "CASCADE";
    case DatabaseMetaData.importedKeySetNull:
      return "SET NULL";
    case DatabaseMetaData.importedKeySetDefault:
      return "SET DEFAULT";
    case DatabaseMetaData.importedKeyRestrict:
      return "RESTRICT";
    default:
      throw new IllegalArgumentException();
    }
  }

  // =============================================================================================
  // MISCELLANEOUS
  // =============================================================================================

  /**
   * The statement with the following pattern:
   *
   * <pre>
   * <COLUMN-NAME> <DATATYPE> [DEFAULT <DEFAULT-DATATYPE>] [NOT NULL]
   * </pre>
   *
   * @param eCon
   *        The extended connection.
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param column
   *        The column to be create.
   * @return The SQL DDL statement.
   * @throws SQLException If an error occurs.
   */
  public static String toColumnDeclaration(
      ExtendedConnection eCon,
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Column column) throws SQLException {

    StringBuilder stmt = new StringBuilder();

    // <COLUMN-NAME> <COLUMN-DATATYPE> [DEFAULT <DEFAULT-DATATYPE>] [NOT NULL]

    stmt.append(formatIdentifier(metaData, column.getName(), quoteIdentifiers));
    stmt.append(" ");

    // An explicit type declaration takes precedence. Only without one is the database-specific
    // type derived through the extended connection from type, size and scale.
    if (column.getTypeDeclaration() != null) {
      stmt.append(column.getTypeDeclaration());
    } else {
      stmt.append(eCon.getCorrespondingDBType(column.getType(), column.getSize(), column.getScale()));
    }

    if (column.getDefaultValue() != null) {
      stmt.append(" DEFAULT ");
      // The default value is inserted verbatim, so it must already be valid SQL, such as a quoted
      // string literal. For example, name AMOUNT, type declaration DECIMAL(10,2), default 0 and
      // not null yield "AMOUNT DECIMAL(10,2) DEFAULT 0 NOT NULL".
      stmt.append(column.getDefaultValue());
    }

    // NOT NULL is placed after DEFAULT, keeping the order shown in the pattern above.
    if (column.isNotNull()) {
      stmt.append(" NOT NULL");
    }

    return stmt.toString();
  }

  public static String formatIdentifier(
      DatabaseMetaData metaData,
      String identifier,
      boolean quote) throws SQLException {

    if (quote) {
      String quoteString = metaData.getIdentifierQuoteString();
      // JDBC reports a single space as the quote string when the database does not support
      // quoting. For example, with the quote string " the identifier ORDERS becomes "ORDERS". The
      // identifier itself is inserted unchanged.
      return new StringBuilder(String.valueOf(quoteString)).append(identifier).append(quoteString).toString();
    } else {
      // Without quoting, the identifier is returned exactly as passed in, so its case and
      // characters are left to the database's rules.
      return identifier;
    }
  }

  /**
   * Converts the given <code>columnNames</code> to a comma separated list.
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param columnNames
   *        The names of the columns.
   * @return A comma separated list from the given <code>columnNames</code>.
   * @throws SQLException If an error occurs.
   */
  public static String toList(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      String... columnNames) throws SQLException {

    // metaData is required even when quoting is off. An empty array yields an empty string, so
    // callers would write "()".
    ArgChecks.notNull(metaData, "metaData");
    ArgChecks.notNull(columnNames, "columnNames");

    StringBuilder list = new StringBuilder();

    boolean first = true;
    // The flag puts separators only between entries, so a single name yields no comma.
    for (String colName : columnNames) {
      if (first)
        first = false;
      else
        list.append(", ");

      list.append(formatIdentifier(metaData, colName, quoteIdentifiers));
    }

    return list.toString();
  }

  /**
   * Converts the given <code>columns</code> to a comma separated list.
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param columns
   *        The columns.
   * @return A comma separated list from the given <code>columns</code>.
   * @throws SQLException If an error occurs.
   */
  public static String toList(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Column... columns) throws SQLException {

    // Only the array is checked here; metaData is checked in the delegated call. A null element
    // fails when its name is read.
    ArgChecks.notNull(columns, "columns");

    String[] columnNames = new String[columns.length];
    for (int i = 0; i < columns.length; i++)
      columnNames[i] = columns[i].getName();

    return StatementBuilder.toList(
        metaData,
        quoteIdentifiers,
        columnNames);
  }

  /**
   * Converts the given <code>columns</code> to a comma separated list, appending
   * <code>ASC</code> or <code>DESC</code> if the sort order of a column is set.
   *
   * @param metaData
   *        The metadata of the database.
   * @param quoteIdentifiers
   *        Flag determining whether to quote the identifiers.
   * @param columns
   *        Pairs of column name and sort order (<code>true</code> for ascending,
   *        <code>false</code> for descending, <code>null</code> for none).
   * @return A comma separated list from the given <code>columns</code>.
   * @throws SQLException If an error occurs.
   */
  public static String toList(
      DatabaseMetaData metaData,
      boolean quoteIdentifiers,
      Pair<String, Boolean>... columns) throws SQLException {

    // For example, the pairs (A, true), (B, null), (C, false) unquoted give "A ASC, B, C DESC".
    ArgChecks.notNull(metaData, "metaData");
    ArgChecks.notNull(columns, "columns");

    final StringBuilder list = new StringBuilder();

    boolean first = true;

    for (Pair<String, Boolean> column : columns) {
      if (first)
        first = false;
      else
        list.append(", ");

      list.append(formatIdentifier(metaData, column.getFirst(), quoteIdentifiers));

      final Boolean asc = column.getSecond();
      // A null sort order adds no keyword, leaving the database's default ordering. The unboxing
      // below happens only after this null check.
      if (asc != null) {
        if (asc)
          list.append(" ASC");
        else
          list.append(" DESC");
      }
    }

    return list.toString();
  }

  // =============================================================================================
  // PRIVATE CONSTRUCTOR
  // =============================================================================================

  private StatementBuilder() {}

}
