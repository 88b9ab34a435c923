package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * <p>
 * This class generates a multi-table <code>SELECT</code> statement from a set of {@link Table}s.
 * 
 * <p>
 * The <code>ComplexSelectGenerator</code> has to be initialized with a master table. If more than one table shall be queried, the other tables need
 * to have <code>JOIN</code> clauses to the master table (or some other table that has a <code>JOIN</code> clause to the master table) specified.
 * 
 * <p>
 * The <code>SELECT</code> statement is created as follows:
 * <ol>
 * <li>If more than one table is to be accessed, the <code>WHERE</code> expressions of each joined table are brace-wrapped and joined together using
 * <code>AND</code>
 * </ol>
 *
 */
public class ComplexSelectGenerator {

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * List of table objects to append to the query. The first element is the master table.
   */
  private List<Table> tables = new ArrayList<Table>();

  /**
   * <p>
   * Class for storing information about an expression for the <code>WHERE</code> clause of an SQL <code>SELECT</code> statement.
   * </p>
   * 
   * <p>
   * Conditions have three types: at first, type conditions may compare SQL columns with static values or columns of other tables. Furthermore, expressions of
   * <code>WHERE</code> statements may be joined via binary operators (AND, OR) and brace-wrapped (in this case, the sub-expression is referred to as SQL
   * expression <code>other</code>).
   * 
   */
  public static class WhereStatement {
    /**
     * The source table containing the first specified column.
     */
    private Table sourceTable;

    /**
     * Specified source column of the <code>WHERE</code> expression.
     */
    private String sourceField;

    /**
     * Specified SQL comparation operator to compare this expression`s <code>sourceField</code> to the second one`s.
     */
    private String comparator;

    /**
     * The source table containing the second specified column. This may be null if there is no second column (and the static value <code>?</code> should be
     * used).
     */
    private Table destinationTable = null;

    /**
     * The second specified column to compare the <code>sourceField</code> to. This may be null if there is no second column (and the static value <code>?</code>
     * should be used instead).
     */
    private String destinationField = null;

    /**
     * Other sub-<code>WHERE</code> statement to be used for brace-wrapping the <code>WHERE</code> expression (only valid if <code>type</code> has value
     * {@link #TYPE_WHERE}).
     */
    private WhereStatement where = null;

    /**
     * Other <code>WHERE</code> statement joined with this expression via <code>OR</code>.
     */
    private WhereStatement oredWith = null;

    /**
     * Other <code>WHERE</code> statement joined with this expression via <code>AND</code>.
     */
    private WhereStatement andedWith = null;

    /**
     * Type constant of type conditions - comparing columns to columns.
     */
    private static final int TYPE_TABLE = 1;

    /**
     * Type constant of type conditions - comparing columns with static values.
     */
    private static final int TYPE_ATOMIC = 2;

    /**
     * Type constant of type conditions - brace-wrapping expression.
     */
    private static final int TYPE_WHERE = 3;

    /**
     * Set to one type constant. The type of this expression defines which attributes are valid.
     */
    private final int type;

    /**
     * Expression constructor for column-to-column conditions.
     *
     * @param sourceTable the source table from which <code>sourceField</code> is taken from
     * @param sourceField the column name to use
     * @param comparator comparator to be used (e.g. <code>=</code> or <code>!=</code>)
     * @param destinationTable the destination table from which <code>destinationField</code> is taken from
     * @param destinationField the columns name to compare with
     */
    public WhereStatement(Table sourceTable, String sourceField, String comparator, Table destinationTable, String destinationField) {
      this.sourceTable = sourceTable;
      this.sourceField = sourceField;
      this.comparator = comparator;
      this.destinationTable = destinationTable;
      this.destinationField = destinationField;
      this.type = TYPE_TABLE;
    }

    /**
     * Expression constructor for column-to-column conditions. The source column taken from the master table.
     *
     * @param sourceField the column name to use
     * @param comparator comparator to be used (e.g. <code>=</code> or <code>!=</code>)
     * @param destinationTable the destination table from which <code>destinationField</code> is taken from
     * @param destinationField the columns name to compare with
     */
    public WhereStatement(String sourceField, String comparator, Table destinationTable, String destinationField) {
      // Without a source table, the column is resolved against the alias of the table whose
      // statement list holds this expression, which is not always the master table.
      this.sourceTable = null;
      this.sourceField = sourceField;
      this.comparator = comparator;
      this.destinationTable = destinationTable;
      this.destinationField = destinationField;
      this.type = TYPE_TABLE;
    }

    /**
     * Expression constructor for column-to-static-value conditions.
     *
     * @param sourceTable the source table from which <code>sourceField</code> is taken from
     * @param sourceField the column name to use
     * @param comparator comparator to be used (e.g. <code>=</code> or <code>!=</code>)
     */
    public WhereStatement(Table sourceTable, String sourceField, String comparator) {
      this.sourceTable = sourceTable;
      this.sourceField = sourceField;
      this.comparator = comparator;
      // destinationTable and destinationField stay null, and a ? placeholder follows the
      // comparator.
      this.type = TYPE_ATOMIC;
    }

    /**
     * Expression constructor for column-to-static-value conditions. The source column is taken from the master table.
     *
     * @param sourceField the column name to use
     * @param comparator comparator to be used (e.g. <code>=</code> or <code>!=</code>)
     */
    public WhereStatement(String sourceField, String comparator) {
      this.sourceTable = null;
      this.sourceField = sourceField;
      this.comparator = comparator;
      this.type = TYPE_ATOMIC;
    }

    /**
     * Expression constructor for constructing a 'WHERE' expression that just refers to another <code>WhereStatement</code> for brace-wrapping.
     *
     * @param reference the <code>WhereStatement</code> to which this <code>WhereStatement</code> refers to
     */
    public WhereStatement(WhereStatement reference) {
      // Only where and type are set. The source, comparator and destination fields stay null and
      // are not read for this type.
      this.where = reference;
      this.type = TYPE_WHERE;
    }

    /**
     * The <code>WHERE</code> expression to be appended with <code>OR</code>.
     *
     * @param stmt the <code>WHERE</code> expression to be appended with OR
     */
    public void orWith(WhereStatement stmt) {
      // Replaces any previous OR partner. A chain is built by calling orWith or andWith on its
      // last element.
      this.oredWith = stmt;
    }

    /**
     * The <code>WHERE</code> expression to be appended with <code>AND</code>.
     *
     * @param stmt the <code>WHERE</code> expression to be appended with AND
     */
    public void andWith(WhereStatement stmt) {
      // Replaces any previous AND partner. It is not rendered when an OR partner is also set.
      this.andedWith = stmt;
    }

    /**
     * The source table.
     *
     * @return the source table
     */
    public Table getSourceTable() {
      return sourceTable;
    }

    /**
     * The column name of the source table.
     *
     * @return the column name of the source table
     */
    public String getSourceField() {
      return sourceField;
    }

    /**
     * The comparator.
     *
     * @return the comparator of this <code>WHERE</code> expression
     */
    public String getComparator() {
      return comparator;
    }

    /**
     * The destination table.
     *
     * @return the destination table
     */
    public Table getDestinationTable() {
      return destinationTable;
    }

    /**
     * The column name of the destination table.
     *
     * @return the column name of the destination table
     */
    public String getDestinationField() {
      return destinationField;
    }

    /**
     * The <code>WHERE</code> statement which this <code>WHERE</code> expressions is to be appended with <code>OR</code>.
     *
     * @return the <code>WHERE</code> statement which this <code>WHERE</code> expressions is to be appended <code>OR</code>
     */
    public WhereStatement getOredWith() {
      return oredWith;
    }

    /**
     * The type of this expression.
     *
     * @return the type of this expression
     */
    public int getType() {
      return type;
    }

    /**
     * The <code>WHERE</code> statement which this <code>WHERE</code> expressions is to be appended with <code>AND</code>.
     *
     * @return the <code>WHERE</code> statement which this <code>WHERE</code> expressions is to be appended <code>AND</code>
     */
    public WhereStatement getAndedWith() {
      return andedWith;
    }

    /**
     * The <code>WHERE</code> statement used for brace-wrapping.
     *
     * @return the <code>WHERE</code> statement used for brace-wrapping
     */
    public WhereStatement getWhere() {
      return where;
    }

  }

  /**
   * Creates a <code>WHERE</code> expression for each given column of the master table with <code>=</code> comparator.
   *
   * @param fields column names of the master table to create <code>WHERE</code> expressions for
   * @return <code>WHERE</code> expressions for the given columns of the master table
   */
  public static WhereStatement[] generateWhereStatementEquals(String[] fields) {
    // Each expression has no source table, so the column resolves to the table it is added to. On
    // the master table, {"a","b"} renders as (t0.a=?) and (t0.b=?). An empty array gives an empty
    // result.
    WhereStatement[] res = new WhereStatement[fields.length];
    for (int i = 0; i < fields.length; ++i) {
      res[i] = new WhereStatement(fields[i], "=");
    }
    return res;
  }

  /**
   * Helper class for holding information about an SQL table.
   * 
   */
  public static class Table {

    /**
     * Table name to be queried.
     */
    private String tableName;

    /**
     * <code>JOIN</code> clause for specifying the relation of this table with another one. May be on of the following types: <code>JOIN</code>,
     * <code>INNER JOIN</code>, <code>OUTER JOIN</code>, <code>LEFT JOIN</code>, ... If this table is the master table, leave the join statement
     * <code>null</code>. Otherwise this field is mandatory.
     */
    private String joinStatement = null;

    /**
     * Additional WHERE statements of this table. For a joined table these form the <code>ON</code> clause, for the master table the <code>WHERE</code>
     * clause.
     */
    private List<WhereStatement> whereStatements;

    /**
     * Fields (column names, element)to be taken from the table.
     */
    private List<String> fields;

    /**
     * The index of this table in all query operations (used as table index).
     */
    private int indexInStatement;

    /**
     * Construct a table objects with the given table name and fields to be taken from it.
     *
     * @param tableName the table name to be queried
     * @param fields string array of field names to be retrieved
     */
    public Table(String tableName, String[] fields) {
      // The field array is copied into a new list, so later changes to the array do not affect the
      // table.
      this.tableName = tableName;
      this.whereStatements = new ArrayList<>();
      this.fields = new ArrayList<>();
      for (String field : fields) {
        this.fields.add(field);
      }
    }

    /**
     * Construct a table objects with the given table name and fields to be taken from it.
     *
     * @param tableName the table name to be queried
     * @param fields string array of field name to be retrieved
     * @param wherestmt one or more <code>WHERE</code> expressions of the given table.
     */
    public Table(String tableName, String[] fields, WhereStatement... wherestmt) {
      this(tableName, fields);
      this.addWhereStatements(wherestmt);
    }

    /**
     * Construct a table objects with the given table name and fields to be taken from it. The created table is assumed to be used as JOIN.
     *
     * @param joinStatement the join statement, e.g. <code>JOIN</code>, <code>LEFT JOIN</code>, <code>t.a=b.c</code>. Is added before the table name.
     * @param tableName the table name to be queried
     * @param fields string array of field name to be retrieved
     * @param wherestmt one or more <code>WHERE</code> expressions of the given table.
     */
    public Table(String joinStatement, String tableName, String[] fields, WhereStatement... wherestmt) {
      // A non-null join statement is what addJoinedTables requires of every table after the
      // master.
      this(tableName, fields, wherestmt);
      this.joinStatement = joinStatement;
    }

    /**
     * Add additional <code>WHERE</code> statement to the table.
     *
     * @param where the <code>WHERE</code> expressions to be appended.
     */
    public void addWhereStatements(WhereStatement... where) {
      for (WhereStatement stmt : where) {
        whereStatements.add(stmt);
      }
    }

    /**
     * The table name of this table.
     *
     * @return the table name
     */
    public String getTableName() {
      return tableName;
    }

    /**
     * The <code>JOIN</code> clause in front of the table statement.
     *
     * @return the clause
     */
    public String getJoinStatement() {
      return joinStatement;
    }

    /**
     * The list of <code>WHERE</code> expressions of the table.
     *
     * @return the table`s <code>WHERE</code> expressions
     */
    public List<WhereStatement> getWhereStatements() {
      return whereStatements;
    }

    /**
     * List of column names that have to be taken from the table.
     *
     * @return the table`s fields to be queried
     */
    public List<String> getFields() {
      return fields;
    }

    /**
     * The index of this table n the <code>SELECT</code> statement (used as table index).
     *
     * @return the index of this table
     */
    public int getIndexInStatement() {
      return indexInStatement;
    }

    /**
     * setter method for the index if this table.
     *
     * @param indexInStatement the table index
     */
    void setIndexInStatement(int indexInStatement) {
      // The index must equal the table's position in the generator's list, because aliases are
      // derived from that position.
      this.indexInStatement = indexInStatement;
    }

  }

  /**
   * Constructor for single-table <code>SELECT</code> statement groups.
   *
   * @param table the table to be queried
   */
  public ComplexSelectGenerator(Table table) {
    // The master table always gets index 0 and therefore alias t0.
    this.tables.add(table);
    table.setIndexInStatement(0);
  }

  /**
   * Constructor for multi-table <code>SELECT</code> statement groups.
   *
   * @param tables the table to be queried. The first table is used as master table, the others must have a <code>JOIN</code> clause.
   */
  public ComplexSelectGenerator(Table... tables) {
    // Requires at least one table; an empty array throws ArrayIndexOutOfBoundsException here. A
    // single argument resolves to the one-table constructor instead.
    this(tables[0]);
    Table[] tab = new Table[tables.length - 1];
    for (int i = 1; i < tables.length; ++i) {
      tab[i - 1] = tables[i];
    }
    this.addJoinedTables(tab);
  }

  /**
   * Add more tables to be queried.
   *
   * @param tables the tables to be queried. Each table has to have a <code>JOIN</code> clause.
   */
  public void addJoinedTables(Table... tables) {
    for (Table tab : tables) {
      if (tab.getJoinStatement() == null) {
        String msg = "Tables have to have JOIN clauses specified!";
        this.logger.severe(msg);
        throw new IllegalArgumentException(msg);
      }
      // The index is taken before adding, so it equals the list position and matches alias
      // t<index> in toString. A table added to several generators keeps the index set last.
      tab.setIndexInStatement(this.tables.size());
      this.tables.add(tab);
    }
  }

  /**
   * Converts a given <code>WhereStatement</code> SQL expression to the corresponding <code>WHERE</code> SQL statement value.
   *
   * @param res the string builder to append the <code>SELECT</code> statement to
   * @param stmt the <code>WHERE</code> statement to attach to <code>res</code>
   * @param srcTable the index of the table to be used as source table. If there is another table specified in <code>stmt</code>, this table will be used
   * @param tableAlias map containing the index-to-table-name mappings.
   */
  private void addWhereStatementString(StringBuilder res, WhereStatement stmt, int srcTable, Map<Integer, String> tableAlias) {
    // Each expression, including its OR/AND tail, is wrapped in parentheses, so chains nest. For
    // example, x ORed with y, and y ANDed with z, gives (t0.x=? OR (t0.y=? AND (t0.z=?))).
    res.append("(");
    if (stmt.getType() == WhereStatement.TYPE_WHERE) {
      // A wrapper renders its inner expression in its own parentheses, giving a doubled pair such
      // as ((t0.x=?)). srcTable is passed on unchanged.
      this.addWhereStatementString(res, stmt.getWhere(), srcTable, tableAlias);
    } else {
      if (stmt.getSourceTable() != null) {
        int srcTableIndex = stmt.getSourceTable().getIndexInStatement();
        res.append(tableAlias.get(srcTableIndex));
      } else {
        // No source table, so the alias of the table that owns the expression is used.
        res.append(tableAlias.get(srcTable));
      }
      res.append(".");
      res.append(stmt.getSourceField());
      // The comparator is inserted without surrounding spaces, e.g. t1.a=t0.x. Word operators
      // therefore have to carry their own spaces.
      res.append(stmt.getComparator());
      if (stmt.getType() == WhereStatement.TYPE_ATOMIC) {
        res.append("?");
      } else if (stmt.getType() == WhereStatement.TYPE_TABLE) {
        // The destination table must already be added to this generator so that its index maps to
        // an alias.
        int destTableIndex = stmt.getDestinationTable().getIndexInStatement();
        res.append(tableAlias.get(destTableIndex));
        res.append(".");
        res.append(stmt.getDestinationField());
      }
    }
    if (stmt.getOredWith() != null) {
      res.append(" OR ");
      this.addWhereStatementString(res, stmt.getOredWith(), srcTable, tableAlias);
    } else if (stmt.getAndedWith() != null) {
      res.append(" AND ");
      this.addWhereStatementString(res, stmt.getAndedWith(), srcTable, tableAlias);
    }
    res.append(")");
  }

  /**
   * Converts this multi-table <code>SELECT</code>-Group to an SQL SELECT-statement.
   */
  @Override
  public String toString() {
    if (this.tables.size() == 0) {
      String msg = "No tables specified we could SELECT from!";
      this.logger.severe(msg);
      throw new RuntimeException(msg);
    }
    StringBuilder res = new StringBuilder();

    res.append("SELECT ");
    Map<Integer, String> tableAlias = new HashMap<Integer, String>();
    boolean first = true;
    for (int i = 0; i < tables.size(); ++i) {
      // Aliases are t followed by the list position: t0 for the master table, then t1, t2 and so
      // on for joined tables in the order they were added.
      tableAlias.put(i, new StringBuilder("t").append(i).toString());
      // Columns are listed table by table in list order, so result-set column positions follow
      // that order.
      for (String field : tables.get(i).getFields()) {
        if (!first) {
          res.append(", ");
        }
        first = false;
        res.append(tableAlias.get(i));
        res.append(".");
        res.append(field);
      }
    }
    // Example: master A {x} and B {y} joined via JOIN with expression (a, =, A, x) give SELECT
    // t0.x, t1.y FROM A t0 JOIN B t1 ON (t1.a=t0.x).
    Table table = tables.get(0);
    res.append(" FROM ");
    res.append(table.getTableName());
    res.append(" ");
    res.append(tableAlias.get(0));

    for (int tableNumber = 1; tableNumber < tables.size(); tableNumber++) {
      table = tables.get(tableNumber);
      res.append(" ");
      res.append(table.getJoinStatement());
      res.append(" ");
      res.append(table.getTableName());
      res.append(" ");
      res.append(tableAlias.get(tableNumber));
      // A joined table without expressions gets no ON clause, and its join statement is emitted as
      // given.
      if (table.getWhereStatements().size() > 0) {
        res.append(" ON ");
      } else {
        continue;
      }
      // The expressions of a joined table are AND-combined into its ON clause and resolved against
      // its own alias.
      for (int whereStatementNumber = 0; whereStatementNumber < table.getWhereStatements().size(); whereStatementNumber++) {
        if (whereStatementNumber > 0) {
          res.append(" AND ");
        }
        WhereStatement stmt = table.getWhereStatements().get(whereStatementNumber);
        this.addWhereStatementString(res, stmt, tableNumber, tableAlias);
      }
    }
    // Only the master table's expressions form the WHERE clause. Without them, the statement ends
    // after the joins.
    table = tables.get(0);
    if (table.getWhereStatements().size() > 0) {
      res.append(" WHERE ");
    } else {
      return res.toString();
    }

    for (int whereStatementNumber = 0; whereStatementNumber < table.getWhereStatements().size(); whereStatementNumber++) {
      if (whereStatementNumber > 0) {
        res.append(" AND ");
      }
      WhereStatement stmt = table.getWhereStatements().get(whereStatementNumber);
      // Placeholders are numbered in text order, so all ? of the joined tables' ON clauses come
      // before the WHERE ? of the master table.
      this.addWhereStatementString(res, stmt, 0, tableAlias);
    }

    return res.toString();
  }

}
