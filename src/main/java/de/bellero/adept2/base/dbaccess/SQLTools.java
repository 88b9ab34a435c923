package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.CloseablePair;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SQLTools
{

    private static final boolean        consoleMessages                     = false;

    protected static final Logger       logger                              = LoggerTools.getLogger(SQLTools.class);

    public static final String          JOIN_NULL_VARCHAR                   = "'§$&\\~#'";
    public static final int             JOIN_NULL_INTEGER                   = 111111111;

    /**
     * Matches {type NAME}, {type NAME(size)} and {type NAME(size,scale)}, with no blanks allowed
     * inside the parentheses and the keyword case-insensitive. Group 1 is the name, groups 2 and 3
     * are size and scale.
     */
    private static final Pattern        DATATYPE_ESCAPE_SYNTAX_PATTERN      = Pattern.compile(
                                                                                    "\\{type\\s+(\\w*?)(?:\\((\\d+)(?:,(\\d+))?\\))?\\}",
                                                                                    Pattern.CASE_INSENSITIVE);
    /**
     * Matches {createSeq "name"}, optionally followed by start=n and then inc=m; inc is only
     * recognised after start. Here and in the patterns below, names consist of word characters in
     * double quotes.
     */
    private static final Pattern        CREATE_SEQUENCE_PATTERN             = Pattern.compile(
                                                                                    "\\{createSeq\\s+\\\"(\\w*?)\\\"(?:\\s+start=(\\d+)(?:\\s+inc=(\\d+))?)?\\}",
                                                                                    Pattern.CASE_INSENSITIVE);
    private static final Pattern        DROP_SEQUENCE_PATTERN               = Pattern.compile("\\{dropSeq\\s+\\\"(\\w*?)\\\"\\}",
                                                                                    Pattern.CASE_INSENSITIVE);
    private static final Pattern        NEXT_ID_PATTERN                     = Pattern.compile("\\{nextID\\s+\\\"(\\w*?)\\\"\\}",
                                                                                    Pattern.CASE_INSENSITIVE);

    private static final Pattern        DROP_SCHEMA_VERSION_PATTERN         = Pattern.compile(
                                                                                    "\\{dropSchemaVersion\\s+\\\"(\\w*?)\\\"\\}",
                                                                                    Pattern.CASE_INSENSITIVE);
    private static final Pattern        SCHEMA_NAME_PATTERN                 = Pattern.compile(
                                                                                    "\\{schemaQualified\\s+\\\"(\\w*?)\\\"\\}",
                                                                                    Pattern.CASE_INSENSITIVE);

    /**
     * Lets the caller parse all SQL statements from an SQL script file into a given list. Identical to
     * {@link #parseSQLScriptToStatements(InputStream, List)} other than that this method accepts a file path.
     *
     * @param sqlScriptFile
     *        a path to the SQL script file
     * @param statements
     *        the list where to add the parsed statements or {@code null} if a new list is to be returned
     * @return the given {@code statements} list or a new list if {@code statements} is {@code null}
     * @throws IOException
     *         if there was an error accesing the file
     */
    public static List<String> parseSQLScriptToStatements(String sqlScriptFile, List<String> statements)
        throws IOException
    {
        ArgChecks.notNull(sqlScriptFile, "sqlScriptFile");

        InputStream is = new FileInputStream(sqlScriptFile);

        List<String> ret;
        try
        {
            ret = parseSQLScriptToStatements(is, statements);
        }
        finally
        {
            is.close();
        }

        return ret;
    }

    /**
     * Lets the caller parse all SQL statements from an SQL script file into a given list. The statements are cleaned from
     * comments (lines beginning with --). Statement delimiter is a semicolon ";".
     *
     * @param sqlScriptStream
     *        an InputStream whose contents represent a SQL script file
     * @param statements
     *        the list where to add the parsed statements or {@code null} if a new list is to be returned
     * @return a list containing all SQL statements that were inside the script
     * @throws IOException
     *         if there was an error reading the input stream
     */
    public static List<String> parseSQLScriptToStatements(InputStream sqlScriptStream, List<String> statements)
        throws IOException
    {
        ArgChecks.notNull(sqlScriptStream, "sqlScriptStream");

        // The script is decoded as UTF-8 regardless of the platform default. Closing the reader in
        // the finally block also closes sqlScriptStream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(sqlScriptStream, "UTF-8"));

        List<String> ret;
        try
        {
            ret = parseSQLFromReaderToStatements(reader, statements);
        }
        finally
        {
            reader.close();
        }

        return ret;
    }

    /**
     * Lets the caller parse all SQL statements from an SQL-String into a given list. SqlStatements are split with the
     * semicolon-delimiter ";". Comments (lines beginning with --) and empty lines are skipped.
     *
     * @param sqlString
     *        a String which contains one or more sql statements
     * @param statements
     *        the list where to add the parsed statements or {@code null} if a new list is to be returned
     * @return a list containing all SQL statements that were inside the string
     * @throws IOException
     *         if there was an error reading the input stream
     */
    public static List<String> parseSQLStringToStatements(String sqlString, List<String> statements) throws IOException
    {
        ArgChecks.notNull(sqlString, "sqlString");
        BufferedReader reader = new BufferedReader(new StringReader(sqlString));

        return parseSQLFromReaderToStatements(reader, statements);
    }

    private static List<String> parseSQLFromReaderToStatements(Reader sqlReader, List<String> origStatements)
        throws IOException
    {
        List<String> statements = origStatements;
        ArgChecks.notNull(sqlReader, "sqlReader");

        BufferedReader reader = new BufferedReader(sqlReader);

        // With a given list, the parsed statements are appended after its existing entries and the
        // same list is returned.
        if (statements == null)
            statements = new ArrayList<String>();

        String line;
        StringBuilder statementBuilder = new StringBuilder();

        boolean firstLine = true;
        // take out empty lines and comments
        while ((line = reader.readLine()) != null)
        {
            // Each line is trimmed. Blank lines and lines starting with "--" are dropped whole,
            // while "--" later in a line is kept. A statement ends only at a line whose last
            // character is ';', so a semicolon mid-line, or one followed by a trailing comment,
            // does not split. Lines of one statement are joined by a single space. Example: the
            // lines "SELECT a" and "FROM t;" yield "SELECT a FROM t".
            line = line.trim();
            if (line.equals("") || line.startsWith("--"))
                continue;

            if (!firstLine)
                statementBuilder.append(" ");
            else
                firstLine = false;

            if (line.endsWith(";"))
            {
                // A line holding only ';' closes the pending statement. If nothing is pending, it
                // adds an empty string as a statement.
                line = line.substring(0, line.length() - 1); // strip semicolon

                statementBuilder.append(line);
                statements.add(statementBuilder.toString());
                statementBuilder.setLength(0);
                firstLine = true;
            }
            else
                statementBuilder.append(line);
        }
        if (statementBuilder.length() > 0) // in case of missing semicolon in last line
            statements.add(statementBuilder.toString());

        // Closing the wrapper also closes sqlReader, and for the stream variants the caller's
        // stream.
        reader.close();

        return statements;
    }

    /**
     * Executes the given SQL statements like {@link #executeSQLStatements(ExtendedConnection, List, boolean)}, but
     * logs a failure instead of throwing it.
     *
     * @return Whether all statements were executed without an exception.
     */
    public static boolean executeSQLStatementsQuietly(ExtendedConnection connection, List<String> statements,
        boolean continueOnException)
    {
        try
        {
            executeSQLStatements(connection, statements, continueOnException);
            return true;
        }
        catch (SQLException ex)
        {
            logger.log(Level.WARNING, "Executing the SQL statements failed.", ex);
            return false;
        }
    }

    /**
     * Executes the given SQL statements on the given connection.
     *
     * @param statements
     *        a list of SQL statements to execute
     * @param continueOnException
     *        whether or not the parser should continue upon an exception; if the parser continues, then the first
     *        exception thrown during statement execution will be thrown after the last statement.
     * @throws SQLException
     *         if a database error occurs, if no connection is open, or if the parameter {@code continueOnException} is
     *         {@code false} and one of the {@code statements} causes an exception upon execution
     */
    public static void executeSQLStatements(ExtendedConnection connection, List<String> statements,
        boolean continueOnException) throws SQLException
    {
        executeSQLStatements(connection, statements, continueOnException, (ProgressListener) null);
    }

    /**
     * Executes the given SQL statements on the given connection.
     *
     * @param statements
     *        a list of SQL statements to execute
     * @param continueOnException
     *        whether or not the parser should continue upon an exception; if the parser continues, then the first
     *        exception thrown during statement execution will be thrown after the last statement.
     * @param escapeProcessing
     *        whether the escapes in the statements are to be processed before execution
     * @throws SQLException
     *         if a database error occurs, if no connection is open, or if the parameter {@code continueOnException} is
     *         {@code false} and one of the {@code statements} causes an exception upon execution
     */
    public static void executeSQLStatements(ExtendedConnection connection, List<String> statements,
        boolean continueOnException, boolean escapeProcessing) throws SQLException
    {
        // The escapes are processed in the caller's list, so the passed statements are changed
        // after this call.
        if (escapeProcessing)
            processEscapes(connection, statements, continueOnException);

        executeSQLStatements(connection, statements, continueOnException, (ProgressListener) null);
    }

    /**
     * Executes the given SQL statements on the given connection.
     *
     * @param statements
     *        a list of SQL statements to execute
     * @param continueOnException
     *        whether or not the parser should continue upon an exception; if the parser continues, then the first
     *        exception thrown during statement execution will be thrown after the last statement.
     * @param listener
     *        accept notifications as the statements are being executed. Can be {@code null}.
     * @throws SQLException
     *         if a database error occurs, if no connection is open, or if the parameter {@code continueOnException} is
     *         {@code false} and one of the {@code statements} causes an exception upon execution
     */
    public static void executeSQLStatements(ExtendedConnection connection, List<String> statements,
        boolean continueOnException, ProgressListener listener) throws SQLException
    {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(statements, "statements");

        try (IoTools.Quiet<Statement> quietStatement = IoTools.quiet(logger, connection.createStatement()))
        {
            Statement statement = quietStatement.getWrapped();
            SQLException firstException = null;

            // On PostgreSQL a failed statement aborts the surrounding transaction. With
            // continueOnException the loop therefore rolls back (unless auto-commit is on),
            // records the index in failed and starts again at index 0. Each restart runs every
            // statement not yet in failed again, including those that had already succeeded before
            // the failure. The loop ends after a full pass with no new failure, so n failing
            // statements mean at most n + 1 passes. On other databases a failure just moves on to
            // the next index.
            int i = 0;
            Collection<Integer> failed = new HashSet<Integer>();
            boolean redo;
            do
            {
                redo = false;
                for (i = 0; statements.size() > i; i++)
                {
                    if (failed.contains(i))
                        // skip statements that already failed
                        continue;

                    String stmt = statements.get(i);
                    try
                    {
                        // execute statement
                        String msg = new StringBuilder("[SQLTools] executing: ").append(stmt).toString();
                        logger.fine(msg);
                        if (listener != null)
                            listener.executing(stmt, i, statements.size());

                        // process the escapes that need the concrete database at runtime
                        stmt = processRuntimeEscapes(connection, stmt);

                        // A null result means the escape was carried out through the connection
                        // itself. Nothing is sent to the database, and the listener receives null
                        // as the statement.
                        if (stmt != null)
                            statement.executeUpdate(stmt);

                        if (listener != null)
                            listener.executed(stmt, i, statements.size(), null);
                    }
                    catch (SQLException e)
                    {
                        String msg = "[SQLTools] the following exception has been ignored: ";
                        logger.log(Level.FINE, new StringBuilder(msg).append(e.getMessage()).toString(), e);

                        if (listener != null)
                            listener.executed(stmt, i, statements.size(), e);

                        // Without continueOnException the first failure propagates at once. Later
                        // statements are not run and nothing is rolled back here.
                        if (!continueOnException)
                            throw e;

                        // setNextException appends to the end of the chain, so every failure is
                        // reachable from the exception thrown after the last statement, in the
                        // order the failures occurred.
                        if (firstException == null)
                            firstException = e;
                        else
                            firstException.setNextException(e);

                        if (DatabaseName.POSTGRES == connection.getDatabaseName())
                        {
                            // in PostgreSQL: roll back, skip the failed statement from now on and restart
                            if (!connection.getAutoCommit())
                                connection.rollback();

                            if (logger.isLoggable(Level.INFO))
                            {
                                msg = "[SQLTools] The statement '%s' could not be executed on PostgreSQL and will be skipped.";
                                logger.info(String.format(msg, stmt));
                            }

                            failed.add(i);
                            redo = true;
                            break; // restart from the beginning
                        }
                    }
                }
            }
            while (i < statements.size() || redo);

            if (firstException != null)
                throw firstException;
        }
        finally
        {
            // done is called even when an exception leaves the method, but not when the argument
            // checks above fail.
            if (listener != null)
                listener.done();
        }
    }

    /**
     * Works the same as {@link #processEscapes(ExtendedConnection, List, boolean)} for one statement.
     *
     * @param connection
     *        a connection to the database the statement is processed for
     * @param statement
     *        the statement to escape process
     * @return the statement with escapes processed
     * @throws SQLException
     */
    public static String processEscapes(ExtendedConnection connection, String statement) throws SQLException
    {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(statement, "statement");

        // The list variant edits in place, so the statement is wrapped in a one-element list and
        // read back from index 0.
        List<String> statements = new ArrayList<String>();
        statements.add(statement);

        // this method works on lists to avoid extra String->StringBuilder->String conversions (properly rather complex
        // statements). we can abandon the
        // tiny overhead of List+ArrayList that way
        processEscapes(connection, statements, false);

        return statements.get(0);
    }

    /**
     * Parses the data types of any data type escapes encountered on any of the given {@code statements} and replaces
     * all constant escapes like <code>{true}</code>, <code>{false}</code> with their database-related representation
     * (derived from {@code ExtendedConnection.formatValue}).
     * <p>
     * This is done by finding the data type escapes using a regular expression, translating their types and replacing
     * them with the database-related type name.
     * </p>
     * The following data type escapes can be present in the {@code statements}:
     * <ul>
     * <li><code>{type BOOLEAN}</code>
     * <li><code>{type BIT}</code>
     * <li><code>{type TINYINT}</code>
     * <li><code>{type SMALLINT}</code>
     * <li><code>{type INTEGER}</code>
     * <li><code>{type BIGINT}</code>
     * <li><code>{type REAL}</code>
     * <li><code>{type DOUBLE}</code>
     * <li><code>{type FLOAT}</code>
     * <li><code>{type NUMERIC}</code>
     * <li><code>{type DECIMAL}</code>
     * <li><code>{type CHAR}</code>
     * <li><code>{type VARCHAR}</code>
     * <li><code>{type LONGVARCHAR}</code>
     * <li><code>{type CLOB}</code>
     * <li><code>{type NCHAR}</code>
     * <li><code>{type NVARCHAR}</code>
     * <li><code>{type LONGNVARCHAR}</code>
     * <li><code>{type NCLOB}</code>
     * <li><code>{type SQLXML}</code>
     * <li><code>{type BINARY}</code>
     * <li><code>{type VARBINARY}</code>
     * <li><code>{type LONGVARBINARY}</code>
     * <li><code>{type BLOB}</code>
     * <li><code>{type DATE}</code>
     * <li><code>{type TIME}</code>
     * <li><code>{type TIMESTAMP}</code>
     * </ul>
     * Note, that the size and scale arguments (<code>{type NAME(size,scale)}</code>) are optional.
     * <p>
     * NOTE: It is possible that some of the statements are null-valued; those values will not be replaced.
     * </p>
     * NOTE: If an unknown data type was encountered, the escape will remain untouched and a message is logged.
     *
     * @param connection
     *        a connection to the database the statements are processed for
     * @param statements
     *        a list of statements with datatype-escapes, which should be processed
     * @param continueOnException
     *        whether or not to continue if an exception occurs; currently not used
     */
    public static void processEscapes(ExtendedConnection connection, List<String> statements, boolean continueOnException)
        throws SQLException
    {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(statements, "statements");

        // Computed once per call. The {true} and {false} replacement is plain, case-sensitive
        // text, unlike the case-insensitive regex escapes.
        String trueString = connection.formatValue(Boolean.TRUE, Types.BOOLEAN);
        String falseString = connection.formatValue(Boolean.FALSE, Types.BOOLEAN);

        // replace constant escapes
        int s = statements.size();
        for (int i = 0; i < s; i++)
        {
            String statement = statements.get(i);
            if (statement == null)
                continue;

            // TODO use more efficient means of replacing
            statement = statement.replace("{true}", trueString);
            statement = statement.replace("{false}", falseString);
            statements.set(i, statement);
        }

        // Constants are replaced first, then data types, then static escapes. All steps edit the
        // caller's list in place, so it must support set, and each step skips null entries.
        processDataTypeEscapes(connection, statements);

        processStaticEscapes(connection, statements);
    }

    private static void processDataTypeEscapes(ExtendedConnection connection, List<String> statements)
    {
        if (connection == null)
            throw new NullArgumentException("The parameter 'connection' must not be null!");

        if (statements == null)
            throw new NullArgumentException("The parameter 'statements' must not be null!");

        // reuse same matcher for all statements (matcher.reset) to avoid creating many new objects
        Matcher matcher = DATATYPE_ESCAPE_SYNTAX_PATTERN.matcher("");
        // reuse same StringBuilder for all statements to avoid creating many new objects
        StringBuilder stmtBuilder = new StringBuilder();

        int s = statements.size();
        for (int i = 0; i < s; i++)
        {
            String statement = statements.get(i);
            if (statement == null)
            {
                logger.log(Level.FINE, "[SQLTools] ignoring a null-value in the list of statements.");
                continue;
            }

            String processedStmt = processDataTypeEscapes(connection, statement, matcher, stmtBuilder);
            // Only changed statements are written back; the overload returns the very same string
            // when no escape was found.
            if (!processedStmt.equals(statement))
            {
                statements.set(i, processedStmt);
            }
        }
    }

    /**
     * Replaces the data type escapes encountered in the given {@code statement} with the database-related type names.
     * <p>
     * This is done by finding the data type escapes using a regular expression, translating their types and replacing
     * them with the database-related type name.
     * </p>
     * The following data type escapes can be present in the {@code statement}:
     * <ul>
     * <li><code>{type BOOLEAN}</code>
     * <li><code>{type BIT}</code>
     * <li><code>{type TINYINT}</code>
     * <li><code>{type SMALLINT}</code>
     * <li><code>{type INTEGER}</code>
     * <li><code>{type BIGINT}</code>
     * <li><code>{type REAL}</code>
     * <li><code>{type DOUBLE}</code>
     * <li><code>{type FLOAT}</code>
     * <li><code>{type NUMERIC}</code>
     * <li><code>{type DECIMAL}</code>
     * <li><code>{type CHAR}</code>
     * <li><code>{type VARCHAR}</code>
     * <li><code>{type LONGVARCHAR}</code>
     * <li><code>{type CLOB}</code>
     * <li><code>{type NCHAR}</code>
     * <li><code>{type NVARCHAR}</code>
     * <li><code>{type LONGNVARCHAR}</code>
     * <li><code>{type NCLOB}</code>
     * <li><code>{type SQLXML}</code>
     * <li><code>{type BINARY}</code>
     * <li><code>{type VARBINARY}</code>
     * <li><code>{type LONGVARBINARY}</code>
     * <li><code>{type BLOB}</code>
     * <li><code>{type DATE}</code>
     * <li><code>{type TIME}</code>
     * <li><code>{type TIMESTAMP}</code>
     * </ul>
     * Note, that the size and scale arguments (<code>{type NAME(size,scale)}</code>) are optional.
     * <p>
     * NOTE: If an unknown data type was encountered, the escape will remain untouched and a message is logged.
     * </p>
     *
     * @param connection
     *        a connection to the database the statement is processed for
     * @param statement
     *        the statement to process
     * @param dataTypeEscapeSyntaxMatcher
     *        a matcher for the data type escape syntax which is reset to the supplied statement or {@code null} to
     *        create a new one
     * @param stmtBuilder
     *        a StringBuilder for building the modified statement, will be overwritten; may be {@code null}
     * @return the statement with datatypes processed
     */
    private static String processDataTypeEscapes(ExtendedConnection connection, String statement,
        Matcher dataTypeEscapeSyntaxMatcher, StringBuilder stmtBuilder)
    {
        String ret;

        if (connection == null)
            throw new IllegalArgumentException("The parameter 'connection' must not be null!");

        if (statement == null)
            throw new IllegalArgumentException("The parameter 'statement' must not be null!");

        // reuse same matcher for same parser to avoid initialization overhead (via reset)
        if (dataTypeEscapeSyntaxMatcher == null)
            dataTypeEscapeSyntaxMatcher = DATATYPE_ESCAPE_SYNTAX_PATTERN.matcher(statement);
        else
            dataTypeEscapeSyntaxMatcher.reset(statement);

        int offset = 0;
        boolean dataTypeEscapeEncountered = false;
        while (dataTypeEscapeSyntaxMatcher.find())
        {
            int jdbcTypeCode;

            String type = dataTypeEscapeSyntaxMatcher.group(1);

            // find JDBC type
            if (type.equalsIgnoreCase("BOOLEAN"))
            {
                jdbcTypeCode = Types.BOOLEAN;
            }
            else if (type.equalsIgnoreCase("BIT"))
            {
                jdbcTypeCode = Types.BIT;
            }
            else if (type.equalsIgnoreCase("TINYINT"))
            {
                jdbcTypeCode = Types.TINYINT;
            }
            else if (type.equalsIgnoreCase("SMALLINT"))
            {
                jdbcTypeCode = Types.SMALLINT;
            }
            else if (type.equalsIgnoreCase("INTEGER"))
            {
                jdbcTypeCode = Types.INTEGER;
            }
            else if (type.equalsIgnoreCase("BIGINT"))
            {
                jdbcTypeCode = Types.BIGINT;
            }
            else if (type.equalsIgnoreCase("REAL"))
            {
                jdbcTypeCode = Types.REAL;
            }
            else if (type.equalsIgnoreCase("DOUBLE"))
            {
                jdbcTypeCode = Types.DOUBLE;
            }
            else if (type.equalsIgnoreCase("FLOAT"))
            {
                jdbcTypeCode = Types.FLOAT;
            }
            else if (type.equalsIgnoreCase("NUMERIC"))
            {
                jdbcTypeCode = Types.NUMERIC;
            }
            else if (type.equalsIgnoreCase("DECIMAL"))
            {
                jdbcTypeCode = Types.DECIMAL;
            }
            else if (type.equalsIgnoreCase("CHAR"))
            {
                jdbcTypeCode = Types.CHAR;
            }
            else if (type.equalsIgnoreCase("VARCHAR"))
            {
                jdbcTypeCode = Types.VARCHAR;
            }
            else if (type.equalsIgnoreCase("LONGVARCHAR"))
            {
                jdbcTypeCode = Types.LONGVARCHAR;
            }
            else if (type.equalsIgnoreCase("CLOB"))
            {
                jdbcTypeCode = Types.CLOB;
            }
            else if (type.equalsIgnoreCase("NCHAR"))
            {
                jdbcTypeCode = Types.NCHAR;
            }
            else if (type.equalsIgnoreCase("NVARCHAR"))
            {
                jdbcTypeCode = Types.NVARCHAR;
            }
            else if (type.equalsIgnoreCase("LONGNVARCHAR"))
            {
                jdbcTypeCode = Types.LONGNVARCHAR;
            }
            else if (type.equalsIgnoreCase("NCLOB"))
            {
                jdbcTypeCode = Types.NCLOB;
            }
            else if (type.equalsIgnoreCase("SQLXML"))
            {
                jdbcTypeCode = Types.SQLXML;
            }
            else if (type.equalsIgnoreCase("BINARY"))
            {
                jdbcTypeCode = Types.BINARY;
            }
            else if (type.equalsIgnoreCase("VARBINARY"))
            {
                jdbcTypeCode = Types.VARBINARY;
            }
            else if (type.equalsIgnoreCase("LONGVARBINARY"))
            {
                jdbcTypeCode = Types.LONGVARBINARY;
            }
            else if (type.equalsIgnoreCase("BLOB"))
            {
                jdbcTypeCode = Types.BLOB;
            }
            else if (type.equalsIgnoreCase("DATE"))
            {
                jdbcTypeCode = Types.DATE;
            }
            else if (type.equalsIgnoreCase("TIME"))
            {
                jdbcTypeCode = Types.TIME;
            }
            else if (type.equalsIgnoreCase("TIMESTAMP"))
            {
                jdbcTypeCode = Types.TIMESTAMP;
            }
            else
            {
                String msg = "[SQLTools] unknown JDBC type '%s' encountered in statement '%s'! The data type escape is left untouched.";
                msg = String.format(msg, type, statement);

                logger.log(Level.FINE, msg);

                // An unknown name leaves the escape text in place and does not change offset,
                // since nothing was replaced. An empty name such as "{type }" also matches the
                // pattern and ends up here.
                continue;
            }

            // determine precisions
            int size;
            // -1 marks an absent size or scale for getCorrespondingDBType. Digits beyond the int
            // range make Integer.parseInt throw NumberFormatException.
            if (dataTypeEscapeSyntaxMatcher.group(2) == null)
            {
                size = -1;
            }
            else
            {
                size = Integer.parseInt(dataTypeEscapeSyntaxMatcher.group(2));
            }
            int scale;
            if (dataTypeEscapeSyntaxMatcher.group(3) == null)
            {
                scale = -1;
            }
            else
            {
                scale = Integer.parseInt(dataTypeEscapeSyntaxMatcher.group(3));
            }

            String dbType = connection.getCorrespondingDBType(jdbcTypeCode, size, scale);

            // StringBuilder is created lazily here if we have an escape in the statement
            if (!dataTypeEscapeEncountered)
            {
                if (stmtBuilder == null)
                    stmtBuilder = new StringBuilder(statement);
                else
                {
                    stmtBuilder.setLength(0);
                    stmtBuilder.append(statement);
                }
            }

            // The matcher scans the unmodified statement while replacements go into stmtBuilder,
            // so each match position is shifted by offset, the sum of all length changes so far.
            // Example: replacing "{type INTEGER}" (14 characters) by a 3-character type name sets
            // offset to -11, so a later match starting at 40 is replaced at 29 in the builder.
            stmtBuilder.replace(offset + dataTypeEscapeSyntaxMatcher.start(), offset + dataTypeEscapeSyntaxMatcher.end(),
                dbType);
            dataTypeEscapeEncountered = true;

            int oldLength = dataTypeEscapeSyntaxMatcher.end() - dataTypeEscapeSyntaxMatcher.start();
            int newLength = dbType.length();
            offset += (newLength - oldLength);
        }

        if (dataTypeEscapeEncountered)
        {
            ret = stmtBuilder.toString();
        }
        else
        {
            ret = statement;
        }

        return ret;
    }

    private static void processStaticEscapes(ExtendedConnection connection, List<String> statements)
        throws SQLException
    {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(statements, "statements");

        int s = statements.size();
        for (int i = 0; i < s; i++)
        {
            String statement = statements.get(i);
            if (statement == null)
            {
                logger.log(Level.FINE, "[SQLTools] ignoring a null-value in the list of statements.");
                continue;
            }

            String processedStmt = processStaticEscapes(connection, statement);

            // The result is written back even when unchanged.
            statements.set(i, processedStmt);
        }
    }

    private static String processStaticEscapes(ExtendedConnection connection, String statement) throws SQLException
    {
        ArgChecks.notNull(connection, "connection");
        ArgChecks.notNull(statement, "statement");

        String keyword = connection.getDropForeignKeyConstraintKeyword();
        // {df} is replaced everywhere by the connection's keyword before any schema names are
        // qualified.
        StringBuilder ret = new StringBuilder(statement.replace("{df}", keyword));

        int offset = 0;
        Matcher schemaName = SCHEMA_NAME_PATTERN.matcher(ret);
        String nameScheme = connection.getSchema();
        if (nameScheme == null)
            nameScheme = "%s";
        else
            nameScheme = String.format("%s.%%s", nameScheme);

        // find(offset) resets the matcher and scans the StringBuilder as it is now, so it sees the
        // text after earlier replacements. Continuing after the inserted name keeps that name from
        // being scanned again. Example: with schema "APP", '{schemaQualified "T"}' becomes
        // 'APP.T'; without a schema it becomes 'T'.
        while (schemaName.find(offset))
        {
            String tName = schemaName.group(1);
            String qualName = String.format(nameScheme, tName);

            ret.replace(schemaName.start(), schemaName.end(), qualName);

            offset = schemaName.start() + qualName.length();
        }

        return ret.toString();
    }

    // is executed right before jdbc-statement.executeUpdate(String)
    private static String processRuntimeEscapes(ExtendedConnection connection, String statement) throws SQLException
    {
        String ret;

        if (connection == null)
            throw new IllegalArgumentException("The parameter 'connection' must not be null!");

        if (statement == null)
            throw new IllegalArgumentException("The parameter 'statement' must not be null!");

        // Only one kind of runtime escape is handled per statement, tested in this order:
        // dropSchemaVersion, nextID, createSeq, dropSeq. dropSchemaVersion, createSeq and dropSeq
        // are carried out through the connection and yield null, so any other text in the same
        // statement is never executed.
        Matcher dropSchemaVersion = DROP_SCHEMA_VERSION_PATTERN.matcher(statement);
        if (dropSchemaVersion.find())
        {
            String serviceName = dropSchemaVersion.group(1);

            connection.dropSchemaVersion(serviceName);

            ret = null;
        }
        else if (NEXT_ID_PATTERN.matcher(statement).find())
        {
            StringBuffer stmtBuffer = new StringBuffer();
            Matcher nextID = NEXT_ID_PATTERN.matcher(statement);

            // Only the first nextID escape is replaced; appendTail copies the rest, including any
            // further nextID escapes, unchanged. Example: 'INSERT INTO T VALUES ({nextID "S"}, 5)'
            // with nextID returning 42 becomes 'INSERT INTO T VALUES (42, 5)'.
            nextID.find();
            String seqName = nextID.group(1);

            // find next ID for the correct database and set in the statement
            long id = connection.nextID(seqName);

            nextID.appendReplacement(stmtBuffer, Long.toString(id));
            nextID.appendTail(stmtBuffer);

            ret = stmtBuffer.toString();
        }

        else
        {
            Matcher createSequence = CREATE_SEQUENCE_PATTERN.matcher(statement);

            if (createSequence.find())
            {
                String seqName = createSequence.group(1);

                // start and inc default to 1. A literal beyond the long range makes Long.parseLong
                // throw NumberFormatException, which is not an SQLException and so is not
                // collected by the continueOnException handling.
                long start;
                if (createSequence.group(2) == null)
                    start = 1L;
                else
                    start = Long.parseLong(createSequence.group(2));

                long inc;
                if (createSequence.group(3) == null)
                    inc = 1L;
                else
                    inc = Long.parseLong(createSequence.group(3));

                connection.createSequence(seqName, start, inc);

                ret = null;
            }
            else
            {
                Matcher dropSequence = DROP_SEQUENCE_PATTERN.matcher(statement);

                if (dropSequence.find())
                {
                    String seqName = dropSequence.group(1);

                    connection.dropSequence(seqName);

                    ret = null;
                }
                else
                {
                    ret = statement;
                }
            }
        }

        return ret;
    }

    /**
     * Directly runs an SQL script file and executes all statements in it by passing them to the SQL server. The first
     * {@link SQLException} that is thrown by any of the statements stops the script processing. Escapes are processed.
     *
     * @param sqlScriptFile
     *        a path to the SQL script file
     * @throws SQLException
     *         if there was an error executing anything of the script
     * @throws IOException
     *         if the given file was not found or there was an error reading the file
     */
    public static void runSQLScript(ExtendedConnection connection, String sqlScriptFile) throws SQLException,
        IOException
    {
        InputStream is = new FileInputStream(sqlScriptFile);

        try
        {
            runSQLScript(connection, is);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Directly runs an SQL script and executes all statements in it by passing them to the SQL server. The first
     * {@link SQLException} that is thrown by any of the statements stops the script processing. Escapes are processed.
     *
     * @param sqlScriptStream
     *        an InputStream whose contents represent a SQL script file
     * @throws SQLException
     *         if there was an error executing anything of the script
     * @throws IOException
     *         if there was some error reading from the given {@link InputStream}
     */
    public static void runSQLScript(ExtendedConnection connection, InputStream sqlScriptStream) throws SQLException,
        IOException
    {
        // By default execution stops at the first failure and escapes are processed.
        runSQLScript(connection, sqlScriptStream, false, true);
    }

    /**
     * Directly runs an SQL script file and executes all statements in it by passing them to the SQL server. Escapes are
     * processed.
     *
     * @param sqlScriptFile
     *        a path to the SQL script file
     * @param continueOnException
     *        whether or not to continue after a statement caused an exception; if so, the first exception is thrown
     *        after the last statement
     * @throws SQLException
     *         if there was an error executing anything of the script
     * @throws IOException
     *         if the given file was not found or there was an error reading the file
     */
    public static void runSQLScript(ExtendedConnection connection, String sqlScriptFile, boolean continueOnException)
        throws SQLException, IOException
    {
        InputStream is = new FileInputStream(sqlScriptFile);

        try
        {
            runSQLScript(connection, is, continueOnException);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Directly runs an SQL script and executes all statements in it by passing them to the SQL server. Escapes are
     * processed.
     *
     * @param sqlScriptStream
     *        an InputStream whose contents represent a SQL script file
     * @param continueOnException
     *        whether or not to continue after a statement caused an exception; if so, the first exception is thrown
     *        after the last statement
     * @throws SQLException
     *         if there was an error executing anything of the script
     * @throws IOException
     *         if there was some error reading from the given {@link InputStream}
     */
    public static void runSQLScript(ExtendedConnection connection, InputStream sqlScriptStream,
        boolean continueOnException) throws SQLException, IOException
    {
        runSQLScript(connection, sqlScriptStream, continueOnException, true);
    }

    /**
     * Identical to {@link #runSQLScript(ExtendedConnection, String, boolean)} other than that this script accepts a
     * boolean indicating whether the escapes shall be processed. In fact, if the parameter {@code processEscapes} is
     * {@link Boolean#TRUE}, this method is basically the same as
     *
     * <pre>
     * List&lt;String&gt; statements = parseSQLScriptToStatements(sqlScriptFile, null);
     * processEscapes(connection, statements, continueOnException);
     * executeSQLStatements(connection, statements, continueOnException);
     * </pre>
     *
     * @param connection
     *        a connection to the database the statements are executed on
     * @param sqlScriptFile
     *        file which contains statements
     * @param continueOnException
     *        whether or not to continue after a statement caused an exception
     * @param processEscapes
     *        if escapes in the SQL scripts should be processed or not
     * @throws IOException
     * @throws SQLException
     */
    public static void runSQLScript(ExtendedConnection connection, String sqlScriptFile, boolean continueOnException,
        boolean processEscapes) throws IOException, SQLException
    {
        InputStream is = new FileInputStream(sqlScriptFile);

        try
        {
            runSQLScript(connection, is, continueOnException, processEscapes);
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Identical to {@link #runSQLScript(ExtendedConnection, String, boolean)} other than that this method accepts a
     * string instead of a file and a boolean indicating whether the escapes shall be processed. In fact, if the
     * parameter {@code escapeProcessing} is {@link Boolean#TRUE}, this method is basically the same as
     *
     * <pre>
     * List&lt;String&gt; statements = parseSQLStringToStatements(sqlStatement, null);
     * processEscapes(connection, statements, continueOnException);
     * executeSQLStatements(connection, statements, continueOnException);
     * </pre>
     *
     * @param connection
     *        a connection to the database the statements are executed on
     * @param sqlStatement
     *        a String which contains statements that are going to be processed
     * @param continueOnException
     *        whether or not to continue after a statement caused an exception
     * @param escapeProcessing
     *        if escapes in the SQL statements should be processed or not
     * @throws IOException
     * @throws SQLException
     */
    public static void runSQLString(ExtendedConnection connection, String sqlStatement, boolean continueOnException,
        boolean escapeProcessing) throws IOException, SQLException
    {
        if (connection == null)
            throw new NullArgumentException("The parameter 'connection' must not be null!");

        List<String> statements;

        StringReader sReader = new StringReader(sqlStatement);

        try
        {
            statements = parseSQLFromReaderToStatements(sReader, null);
        }
        finally
        {
            sReader.close();
        }

        if (escapeProcessing)
            processEscapes(connection, statements, continueOnException);

        executeSQLStatements(connection, statements, continueOnException);
    }

    /**
     * Identical to {@link #runSQLScript(ExtendedConnection, InputStream, boolean)} other than that this method accepts
     * a boolean indicating whether the escapes shall be processed. In fact, if the parameter {@code escapeProcessing} is
     * {@link Boolean#TRUE}, this method is basically the same as
     *
     * <pre>
     * List&lt;String&gt; statements = parseSQLScriptToStatements(sqlScriptStream, null);
     * processEscapes(connection, statements, continueOnException);
     * executeSQLStatements(connection, statements, continueOnException);
     * </pre>
     *
     * @param connection
     *        a connection to the database the statements are executed on
     * @param sqlScriptStream
     *        an InputStream whose contents represent a SQL script file
     * @param continueOnException
     *        whether or not to continue after a statement caused an exception
     * @param escapeProcessing
     *        if escapes in the SQL scripts should be processed or not
     * @throws IOException
     * @throws SQLException
     */
    public static void runSQLScript(ExtendedConnection connection, InputStream sqlScriptStream,
        boolean continueOnException, boolean escapeProcessing) throws IOException, SQLException
    {
        if (connection == null)
            throw new NullArgumentException("The parameter 'connection' must not be null!");

        // parseSQLScriptToStatements closes sqlScriptStream after reading it.
        List<String> statements = parseSQLScriptToStatements(sqlScriptStream, null);

        if (escapeProcessing)
            processEscapes(connection, statements, continueOnException);

        executeSQLStatements(connection, statements, continueOnException);
    }

    /**
     * Reads a string from a given result set at a given position; SQL null is returned as empty string.
     *
     * @param rs
     *        the result set to read from
     * @param index
     *        index of the column in the row, that shall be read
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid index
     */
    public static String getString(ResultSet rs, int index) throws SQLException
    {
        return getString(rs, index, "");
    }

    /**
     * Reads a string from a given result set at a given column name; SQL null is returned as empty string.
     *
     * @param rs
     *        the result set to read from
     * @param columnLabel
     *        name of the column, that shall be read
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid name
     */
    public static String getString(ResultSet rs, String columnLabel) throws SQLException
    {
        return getString(rs, columnLabel, "");
    }

    /**
     * Reads a string from a given result set at a given position. Null values are replaced by the given
     * {@code nullRepl}.
     *
     * @param rs
     *        the result set to read from
     * @param index
     *        index of the column, that shall be read
     * @param nullRepl
     *        the string which is returned instead of null
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid index
     */
    public static String getString(ResultSet rs, int index, String nullRepl) throws SQLException
    {
        String res;
        res = rs.getString(index);
        // wasNull refers to the column just read, so it must directly follow getString.
        if (res == null || rs.wasNull())
            res = nullRepl;
        return res;
    }

    /**
     * Reads a string from a given result set at a given column name. Null values are replaced by the given
     * {@code nullRepl}.
     *
     * @param rs
     *        the result set to read from
     * @param columnLabel
     *        name of the column, that shall be read
     * @param nullRepl
     *        the string which is returned instead of null
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid name
     */
    public static String getString(ResultSet rs, String columnLabel, String nullRepl) throws SQLException
    {
        String res;
        res = rs.getString(columnLabel);
        if (res == null || rs.wasNull())
            res = nullRepl;
        return res;
    }

    /**
     * This function is used to write an ETLEscape string by using <code>PreparedStatements</code>. Null strings are
     * mapped to database null. Empty strings will </br>
     * be mapped to single empty spaces, which will be mapped to the empty string by the reading function.
     *
     * @param ps
     *        the prepared statement to write to
     * @param paramIndex
     *        index of the column in the statement, that shall be written
     * @param str
     *        the string that is to be written in the column
     * @throws SQLException
     *         when into ps is an invalid index
     */
    public static void writeEmptyEscapedString(PreparedStatement ps, int paramIndex, String str) throws SQLException
    {
        writeEmptyEscapedString(ps, paramIndex, str, " ");
    }

    /**
     * This function is used to write an ETLEscape string by using <code>PreparedStatements</code>. Null strings are
     * mapped to database null. Empty strings will be mapped to the given {@code emptyRepl}, which will be mapped to the
     * empty string by the reading function.
     *
     * @param ps
     *        the prepared statement to write to
     * @param paramIndex
     *        index of the column in the statement, that shall be written
     * @param str
     *        the string that is to be written in the column
     * @param emptyRepl
     *        the string to write instead of an empty string
     * @throws SQLException
     *         when into ps is an invalid index
     */
    public static void writeEmptyEscapedString(PreparedStatement ps, int paramIndex, String str, String emptyRepl)
        throws SQLException
    {
        // null is bound as SQL NULL typed LONGVARCHAR.
        if (str == null)
            ps.setNull(paramIndex, Types.LONGVARCHAR);
        else
        {
            if (str.isEmpty())
                str = emptyRepl;
            ps.setString(paramIndex, str);
        }
    }

    /**
     * This function is used to read an ETLEscape string by using <code>ResultSets</code>. Null strings are mapped to
     * database null. Empty strings (which are saved as single empty spaces) will be mapped to empty strings.
     *
     * @param rs
     *        the result set to read from
     * @param columnLabel
     *        name of the column, that shall be read
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid name
     */
    public static String readEmptyEscapedString(ResultSet rs, String columnLabel) throws SQLException
    {
        return readEmptyEscapedString(rs, columnLabel, " ");
    }

    /**
     * This function is used to read an ETLEscape string by using <code>ResultSets</code>. Null strings are mapped to
     * database null. Empty strings (which are saved as {@code emptyRepl}) will be mapped to empty strings.
     *
     * @param rs
     *        the result set to read from
     * @param columnLabel
     *        name of the column, that shall be read
     * @param emptyRepl
     *        the string that represents an empty string in the database
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid name
     */
    public static String readEmptyEscapedString(ResultSet rs, String columnLabel, String emptyRepl) throws SQLException
    {
        return _readEmptyEscapedString(rs, rs.getString(columnLabel), emptyRepl);
    }

    /**
     * This function is used to read an ETLEscape string by using <code>ResultSets</code>. Null strings are mapped to
     * database null. Empty strings (which are saved as single empty spaces) will be mapped to empty strings.
     *
     * @param rs
     *        the result set to read from
     * @param columnIndex
     *        index of the column in the row, that shall be read
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid index
     */
    public static String readEmptyEscapedString(ResultSet rs, int columnIndex) throws SQLException
    {
        return readEmptyEscapedString(rs, columnIndex, " ");
    }

    /**
     * This function is used to read an ETLEscape string by using <code>ResultSets</code>. Null strings are mapped to
     * database null. Empty strings (which are saved as {@code nullRepl}) will be mapped to empty strings.
     *
     * @param rs
     *        the result set to read from
     * @param columnIndex
     *        index of the column in the row, that shall be read
     * @param nullRepl
     *        the string that represents an empty string in the database
     * @return the string that was read
     * @throws SQLException
     *         when into rs is an invalid index
     */
    public static String readEmptyEscapedString(ResultSet rs, int columnIndex, String nullRepl) throws SQLException
    {
        return _readEmptyEscapedString(rs, rs.getString(columnIndex), nullRepl);
    }

    private static String _readEmptyEscapedString(ResultSet rs, String res, String emptyRepl) throws SQLException
    {
        // wasNull refers to the getString call made in the caller's argument list, so no other
        // column may be read in between. A stored value equal to emptyRepl always reads back as
        // "". Because a written string that already equals emptyRepl is stored unchanged, it
        // cannot be told apart from an empty string.
        if (rs.wasNull())
            res = null;
        else if (res.equals(emptyRepl)) // the empty replacement is read as empty string
            res = "";
        return res;
    }

    /**
     * Generates a prepared statements with a where clause, which can test on null-values without loosing the
     * performance of hitting the prepared statement cache. the statement works only for one where-Constraints. if there
     * is a second constraint with equality it must be add after this part. Example call:
     * getPreparedRespNulls("Select * FROM Student WHERE %s",studentID); can have the return-value "Select * FROM
     * Student WHERE studentID = ?" or "Select * FROM Student WHERE studentID IS NULL".
     *
     * @param sql
     *        , the prepared statement string
     * @param column
     *        , the column to hold the tested value
     * @param value
     *        , which is possibly null
     * @return a finished prepared statement
     */
    public static String getPreparedRespNulls(String sql, String column, String value)
    {
        return getPreparedRespNulls(sql, column, "=", true, value);
    }

    /**
     * Generates a prepared statements with a where clause, which can test on null-values without loosing the
     * performance of hitting the prepared statement cache. the statement works only for one where-constraint. if there
     * is a second constraint with equality it must be add after this part. Example call:
     * getPreparedRespNulls("Select * FROM Student WHERE %s" ,studentID); can have the return-value 'Select * FROM
     * Student WHERE studentID = ?' or 'Select * FROM Student WHERE studentID IS NULL'.
     *
     * @param sql
     *        the prepared statement string
     * @param column
     *        the column to hold the tested value
     * @param comparator
     *        the comparing operator between column and value
     * @param nullEquality
     *        if the condition for the null-value is equality with possibly null item: please set false if
     *        inequality ("is not null") with possibly null item is needed.
     * @param value
     *        the value in the column, which is possibly null
     * @return a finished prepared statement
     */
    public static String getPreparedRespNulls(String sql, String column, String comparator, boolean nullEquality, String value)
    {
        final String compTmpl = "%s %s ?";
        final String isNullTmpl = "%s IS NULL";
        final String isNotNullTmpl = "%s IS NOT NULL";
        String repl;

        // A null value produces no '?', so the caller must bind parameters only for non-null
        // values, and every later parameter index moves down by one per null. comparator is
        // ignored for null values. sql is a format string, so a literal '%' in it must be written
        // "%%".
        if (value != null)
            repl = String.format(compTmpl, column, comparator);
        else
        {
            if (nullEquality)
                repl = String.format(isNullTmpl, column);
            else
                repl = String.format(isNotNullTmpl, column);
        }

        return String.format(sql, repl);
    }

    /**
     * Generates a prepared statements with a where clause, which can test on null-values without loosing the
     * performance of hitting the prepared statement cache. Example call:
     * getPreparedRespNulls("Select * FROM Student WHERE %s AND %s",{'studentID','Age'},{null,10}); can have the
     * return-value 'Select * FROM Student WHERE studentID IS NULL AND Age = ?' or 'Select * FROM Student WHERE studentID
     * IS NULL AND Age IS NULL
     *
     * @param sql
     *        the prepared statement string
     * @param colNames
     *        the array containing the columns to hold the tested values in the pos
     * @param values
     *        the equivalent possibly null values, which was consign and should dealt with
     * @return a finished prepared statement
     */
    public static String getPreparedRespNulls(String sql, String[] colNames, String[] values)
    {
        ArgChecks.arrayLength(values, colNames.length, "values");
        // Every column compares with "=", and null values become IS NULL.
        boolean[] equals = new boolean[colNames.length];
        String[] comps = new String[colNames.length];
        for (int i = 0; colNames.length > i; i++)
        {
            equals[i] = true;
            comps[i] = "=";
        }
        return getPreparedRespNulls(sql, colNames, comps, equals, values);
    }

    /**
     * Generates a prepared statements with a where clause, which can test on null-values without loosing the
     * performance of hitting the prepared statement cache. Example call:
     * getPreparedRespNulls("Select * FROM Student WHERE %s AND %s" , {'studentID','Age'},{'=','='},{true,false},{null,10});
     * can have the return-value 'Select * FROM Student WHERE studentID IS NULL AND Age = ?' if nullEquality[0] is true
     * or 'Select * FROM Student WHERE studentID IS NOT NULL AND Age = ?' if nullEquality[0] is false.
     *
     * @param sql
     *        the prepared statement string
     * @param colNames
     *        the array containing the columns to hold the tested values in the pos
     * @param comps
     *        the array of comparator between values in the array columns and possibly in the array of values
     * @param nullEquality
     *        the array holds true in position i if the condition for the null-value is equality with possibly null iten
     *        or false if the condition is inequality for the possibly null in.
     * @param values
     *        the array of the equivalent possibly null values, which was consign and should dealt with
     * @return a finished prepared statement
     */
    public static String getPreparedRespNulls(String sql, String[] colNames, String[] comps, boolean[] nullEquality,
        String[] values)
    {
        ArgChecks.noNulls(colNames, "colNames");
        ArgChecks.arrayLength(comps, colNames.length, "comps");
        ArgChecks.noNulls(comps, "comps");
        ArgChecks.arrayLength(nullEquality, colNames.length, "equals");
        ArgChecks.arrayLength(values, colNames.length, "values");

        final String compTmpl = "%s %s ?";
        final String isNullTmpl = "%s IS NULL";
        final String isNotNullTmpl = "%s IS NOT NULL";

        String[] repls = new String[colNames.length];
        for (int i = 0; values.length > i; i++)
        {
            String value = values[i];
            if (value != null)
                repls[i] = String.format(compTmpl, colNames[i], comps[i]);
            else
            {
                if (nullEquality[i])
                    repls[i] = String.format(isNullTmpl, colNames[i]);
                else
                    repls[i] = String.format(isNotNullTmpl, colNames[i]);
            }
        }

        // sql needs one %s per column, in array order. Example: columns {"studentID", "Age"} with
        // values {null, "10"} and nullEquality {true, true} yield "studentID IS NULL AND Age = ?",
        // which has a single parameter.
        return String.format(sql, repls);
    }

    /**
     * Prepares a statement for a query based on a UUIDs array. It has to contain a string format %s which will be
     * substituted with the id condition. Beware: The set of IDs may be though to large for a single query. Therefore the
     * number of IDs taken is adapted based on the length of the string. Thus the method may return before all IDs show
     * up. The start and end indexes determine from which position to start and up to which (not inclusive) he is allowed
     * to run.
     *
     * @param statement
     *        string of the statement to prepare
     * @param highColumnName
     *        the name of the high ID column of the table
     * @param lowColumnName
     *        the name of the low ID column of the table
     * @param ids
     *        the IDs for which to create the condition
     * @param startIndex
     *        first index of IDs to use for the query
     * @return a pair of Statement and an integer. The statement is string is prepared with as many parameters as
     *         remaining IDs may be assigned The integer reports the index of the first not processed ID from the ids
     *         array.
     * @throws SQLException
     */
    public static Pair<PreparedStatement, Integer> prepareIdInStatement(ExtendedConnection con, String statement,
        String highColumnName, String lowColumnName, UUID[] ids, int startIndex, int endIndex) throws SQLException
    {
        return prepareIdInStatement(con, statement, 0, highColumnName, lowColumnName, ids, startIndex, endIndex);
    }

    /**
     * Prepares a statement for a query based on a UUIDs array. It has to contain a string format %s which will be
     * substituted with the id condition. Beware: The set of IDs may be though to large for a single query. Therefore the
     * number of IDs taken is adapted based on the length of the string. Thus the method may return before all IDs show
     * up. The start and end indexes determine from which position to start and up to which (not inclusive) he is allowed
     * to run.
     *
     * @param statement
     *        string of the statement to prepare
     * @param last
     *        the number of parameters in the statement preceding the ID condition
     * @param highColumnName
     *        the name of the high ID column of the table
     * @param lowColumnName
     *        the name of the low ID column of the table
     * @param ids
     *        the IDs for which to create the condition
     * @param startIndex
     *        first index of IDs to use for the query
     * @return a pair of Statement and an integer. The statement is string is prepared with as many parameters as
     *         remaining IDs may be assigned The integer reports the index of the first not processed ID from the ids
     *         array.
     * @throws SQLException
     */
    public static Pair<PreparedStatement, Integer> prepareIdInStatement(ExtendedConnection con, String statement,
        int last, String highColumnName, String lowColumnName, UUID[] ids, int startIndex, int endIndex)
        throws SQLException
    {
        ArgChecks.noNulls(ids, "ids");
        if (startIndex >= ids.length)
        {
            String msg = "Cannot have a start index %,d refering to the end or after the end of the ID array.";
            throw new IllegalArgumentException(String.format(msg, startIndex));
        }

        PreparedStatement ret;

        // the length of the statement, as far as we can get ids onto it
        int remainingLength = con.getMaxStatementLength() - statement.length() - 2; // -2 for %s extension of string
        // the id condition as string always looks the same, we only need to know the fixed length values
        int idLength = highColumnName.length() + lowColumnName.length() + 51; // length of condition, % s, 19+19 digits,
        // 5 chars
        // (1+1) and OR
        int remainingIDs = Math.min(Math.min(remainingLength / idLength, ids.length - startIndex), endIndex - startIndex);

        // build condition
        String stmtStr = String.format("%s=? AND %s=?", highColumnName, lowColumnName);
        // IDs are joined by " OR ". AND binds tighter than OR, so a template that combines %s with
        // other conditions has to put the %s in parentheses itself.
        String complCond = StringTools.repeat(stmtStr, " OR ", remainingIDs);
        stmtStr = String.format(statement, complCond);
        ret = con.prepareStatement(stmtStr);
        // fill statement
        int i;
        for (i = 0; i < remainingIDs; i++)
        {
            // Each UUID occupies two parameters after the first last ones: the most significant 64
            // bits at last + 2i + 1 and the least significant at last + 2i + 2. Example: with last
            // = 1 the first UUID goes to 2 and 3, the second to 4 and 5.
            ret.setLong(last + 2 * i + 1, ids[startIndex + i].getMostSignificantBits());
            ret.setLong(last + 2 * (i + 1), ids[startIndex + i].getLeastSignificantBits());
        }

        // The returned index is the first ID not included. If the budget fits no ID, it equals
        // startIndex, so a caller looping until it reaches endIndex would not advance.
        return new Pair<PreparedStatement, Integer>(ret, i + startIndex);
    }

    /**
     * Prepares a statement for a query based on a UUIDs array. It has to contain a string format %s which will be
     * substituted with the id condition. Beware: The set of IDs may be though to large for a single query. Therefore the
     * number of IDs taken is adapted based on the length of the string. Thus the method may return before all IDs show
     * up. The start and end indexes determine from which position to start and up to which (not inclusive) he is allowed
     * to run.
     *
     * @param statement
     *        string of the statement to prepare
     * @param highColumnName
     *        the name of the high ID column of the table
     * @param lowColumnName
     *        the name of the low ID column of the table
     * @param ids
     *        the IDs for which to create the condition
     * @param startIndex
     *        first index of IDs to use for the query
     * @param maxStringLength
     *        the maximum length the statement-String may have
     * @return a pair of String and an integer. The string prepared with as many parameters as remaining IDs may be
     *         assigned The integer reports the index of the first not processed ID from the ids array.
     */
    public static Pair<String, Integer> prepareIdInStatementString(String statement, String highColumnName,
        String lowColumnName, UUID[] ids, int startIndex, int endIndex, int maxStringLength)
    {
        ArgChecks.noNulls(ids, "ids");
        if (startIndex >= ids.length)
        {
            String msg = "Cannot have a start index %,d refering to the end or after the end of the ID array.";
            throw new IllegalArgumentException(String.format(msg, startIndex));
        }

        String ret;

        final int remainingLength = maxStringLength - statement.length() - 2; // -2 for %s extension of string
        // 51 leaves room for '=' twice, " AND " and " OR " (11 characters) plus two signed long
        // literals of up to 20 characters each.
        final int idLength = highColumnName.length() + lowColumnName.length() + 51; // length of condition, % s, 19+19
        // digits, 5 chars (1+1) and OR
        final int remainingIDs = Math.min(Math.min(remainingLength / idLength, ids.length - startIndex), endIndex
            - startIndex);

        // build condition
        ret = String.format("%s=%%s AND %s=%%s", highColumnName, lowColumnName);
        final String complCond = StringTools.repeat(ret, " OR ", remainingIDs);
        // The statement goes through String.format twice: here to insert the chain with %s
        // placeholders, and again below to fill in the values. A literal '%' in statement must
        // therefore be written "%%%%" to survive both.
        ret = String.format(statement, complCond);

        final Long values[] = new Long[2 * remainingIDs];
        // fill statement
        int i;
        for (i = 0; i < remainingIDs; i++)
        {
            values[2 * i] = ids[startIndex + i].getMostSignificantBits();
            values[2 * i + 1] = ids[startIndex + i].getLeastSignificantBits();
        }
        // The IDs are inlined as signed decimal longs in the SQL text rather than bound as
        // parameters.
        ret = String.format(ret, (Object[]) values);

        return new Pair<String, Integer>(ret, i + startIndex);
    }

    public static Document loadXmlFromDb(Schema schema, ExtendedConnection conn, ResultSet rs, int colIdx)
        throws SQLException, XMLFormatException, IOException
    {
        Document ret = null;
        // Read in XML from the result set
        if (rs.next())
        {
            SQLXML sqlxml = null;
            try (CloseablePair<Reader, SQLXML> pair = getStream(conn, rs, colIdx))
            {
                sqlxml = pair.getSecond();

                // wasNull refers to the read inside getStream. The reader may be null in that
                // case, so it is not parsed.
                if (!rs.wasNull())
                    ret = XMLHelperTools.getDocumentFromSource(new InputSource(pair.getFirst()), schema, null, true);
            }
            finally
            {
                // Freed after the try block, whether or not parsing succeeded.
                if (sqlxml != null)
                {
                    sqlxml.free();
                }
            }
        }
        return ret;
    }

    private static CloseablePair<Reader, SQLXML> getStream(ExtendedConnection conn, ResultSet rs, int colIdx)
        throws SQLException
    {
        SQLXML sqlxml = null;
        Reader r;
        // The second element is null when the connection does not support SQLXML or the value is
        // SQL NULL.
        if (conn.supportsSqlXml())
        {
            sqlxml = rs.getSQLXML(colIdx);
            // SQL NULL yields no SQLXML object
            if (sqlxml != null)
                r = sqlxml.getCharacterStream();
            else
                r = null;
        }
        else
            r = rs.getCharacterStream(colIdx);
        return new CloseablePair<>(r, sqlxml);
    }

    public static int updateXmlInDb(Document doc, ExtendedConnection conn, PreparedStatement stmt, int idx)
        throws SQLException, IOException
    {
        int ret;
        SQLXML sqlXml = null;
        try
        {
            if (doc == null)
            {
                int sqlType;
                // SQL NULL is typed SQLXML or CLOB depending on whether the connection supports
                // SQLXML.
                if (conn.supportsSqlXml())
                    sqlType = Types.SQLXML;
                else
                    sqlType = Types.CLOB;

                stmt.setNull(idx, sqlType);
                ret = stmt.executeUpdate();
            }
            else if (conn.supportsSqlXml())
            {
                // create SQL-XML
                sqlXml = conn.createSQLXML();
                try (Writer w = sqlXml.setCharacterStream())
                {
                    XMLHelperTools.writeDocumentToWriter(doc, w, true, "UTF-16");

                    w.flush();

                    stmt.setSQLXML(idx, sqlXml);
                    ret = stmt.executeUpdate();
                }
            }
            else
            {
                // Without SQLXML support the whole document is buffered in memory as characters
                // and bound as a character stream.
                try (CharArrayWriter w = new CharArrayWriter())
                {
                    XMLHelperTools.writeDocumentToWriter(doc, w, true, "UTF-16");

                    w.flush();
                    try (Reader cr = new CharArrayReader(w.toCharArray()))
                    {
                        stmt.setCharacterStream(idx, cr);
                        ret = stmt.executeUpdate();
                    }
                }
            }
        }
        finally
        {
            // Freed only after executeUpdate, since the statement reads the value during
            // execution.
            if (sqlXml != null)
            {
                sqlXml.free();
            }
        }
        return ret;
    }

    public static Closeable updateXmlInDb(Document doc, ExtendedConnection conn, ResultSet rs, int idx)
        throws SQLException, IOException
    {
        // Only the column on the current row is set; the caller still has to call updateRow or
        // insertRow. The returned Closeable frees the SQLXML or closes the character reader and
        // belongs to the caller, who closes it after the row update. It is null for a null
        // document.
        Closeable ret;
        if (doc == null)
        {
            rs.updateNull(idx);
            ret = null;
        }
        else if (conn.supportsSqlXml())
        {
            // create SQL-XML
            SQLXML sqlXml = conn.createSQLXML();
            ret = new Closeable()
            {
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        sqlXml.free();
                    }
                    catch (SQLException sqle)
                    {
                        throw new IOException(sqle);
                    }
                }
            };
            try (Writer w = sqlXml.setCharacterStream())
            {
                XMLHelperTools.writeDocumentToWriter(doc, w, true, "UTF-16");

                w.flush();

                rs.updateSQLXML(idx, sqlXml);
            }
        }
        else
        {
            try (CharArrayWriter w = new CharArrayWriter())
            {
                XMLHelperTools.writeDocumentToWriter(doc, w, true, "UTF-16");

                w.flush();
                Reader cr = new CharArrayReader(w.toCharArray());
                ret = cr;
                rs.updateCharacterStream(idx, cr);
            }
        }
        return ret;
    }

    /**
     * Receives the callbacks from executeSQLStatements. executing and executed come in pairs per
     * attempt, and done comes once at the end, also on failure.
     */
    public static interface ProgressListener
    {

        /**
         * Called whenever a SQL statement is about to be executed.
         *
         * @param statement
         *        the SQL statement about to get executed
         * @param statementIndex
         *        the index of {@code statement} in the {@code statements} list
         * @param statementCount
         *        the number of statements in the {@code statements} list
         */
        void executing(String statement, int statementIndex, int statementCount);

        /**
         * Called whenever a SQL statement has been executed.
         *
         * @param statement
         *        the SQL statement that has just been executed
         * @param statementIndex
         *        the index of {@code statement} in the {@code statements} list
         * @param statementCount
         *        the number of statements in the {@code statements} list
         * @param e
         *        the exception that was caused during the execution of {@code statement} or {@code null} if successful
         */
        void executed(String statement, int statementIndex, int statementCount, SQLException e);

        /**
         * Called when processing of the statements is done successfully or aborted.
         */
        void done();
    }

}
