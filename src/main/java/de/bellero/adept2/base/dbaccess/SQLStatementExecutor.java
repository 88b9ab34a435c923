package de.bellero.adept2.base.dbaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Java bean to execute a collection of SQL statements.
 * 
 */
public class SQLStatementExecutor {
    /**
     * The collection of SQL statements to be executed.
     */
    List<String> statements = new ArrayList<>();
    
    /**
     * The database connection used to execute the collection of SQL statements.
     */
    private ExtendedConnection connection;
    
    /**
     * Determines if the execution of the SQL statements should continue if an exception occurs.
     */
    private boolean continueOnException;
    
    /**
     * Indicates whether the execution of the SQL statements should use escape processing.
     */
    private boolean escapeProcessing;
    
    /**
     * Default constructor.
     * 
     */
    public SQLStatementExecutor() {
        // Defaults are no connection, continue on exception, and escape processing enabled. A
        // connection must be set before any execute method is called.
        this(null);
    }
    
    /**
     * Constructor.
     * 
     * @param con
     *            the database connection used to execute the SQL statements
     */
    public SQLStatementExecutor(ExtendedConnection con) {
        this(con, true);
    }
    
    /**
     * Constructor.
     * 
     * @param con
     *            the database connection used to execute the SQL statements
     * @param continueOnException
     *            if <code>true</code>, execution continues if an exception occurs, otherwise the
     *            first exception will be thrown (as SQLException)
     */
    public SQLStatementExecutor(ExtendedConnection con, boolean continueOnException) {
        this(con, continueOnException, true);
    }
    
    /**
     * Constructor.
     * 
     * @param con
     *            the database connection used to execute the SQL statements
     * @param continueOnException
     *            if <code>true</code>, execution continues if an exception occurs, otherwise the
     *            first exception will be thrown (as SQLException)
     * @param escapeProcessing
     *            if <code>true</code>, escape processing during statement execution is enabled
     */
    public SQLStatementExecutor(ExtendedConnection con, boolean continueOnException, boolean escapeProcessing) {
        this.connection = con;
        this.continueOnException = continueOnException;
        this.escapeProcessing = escapeProcessing;
    }
    
    /**
     * @return the connection
     */
    public ExtendedConnection getConnection() {
        return connection;
    }
    
    /**
     * @param connection
     *            the connection to set
     */
    public void setConnection(ExtendedConnection connection) {
        this.connection = connection;
    }
    
    /**
     * Returns true, if the execution of the SQL statements should continue if an exception occurs.
     * 
     * @return true, if execution should continue
     */
    public boolean getContinueOnException() {
        return continueOnException;
    }
    
    /**
     * Specifies whether execution of the SQL statements should continue or an exception should be
     * thrown if an exception occurs during SQL execution.
     * 
     * @param continueOnException
     *            If true, execution continues if an exception occurs during execution of an SQL
     *            statement. Otherwise the execution is terminated and the exception is thrown.
     */
    public void setContinueOnException(boolean continueOnException) {
        this.continueOnException = continueOnException;
    }
    
    /**
     * Returns true if processing of escape translatable SQL elements should be enabled during
     * execution of the SQL statements.
     * 
     * @return true, if processing of escape translatable SQL elements is enabled
     * 
     * @see SQLTools#processEscapes(ExtendedConnection, String, boolean)
     */
    public boolean getEscapeProcessing() {
        return escapeProcessing;
    }
    
    /**
     * Specifies whether processing of escape translatable SQL elements should be enabled during
     * execution of the SQL statements.
     * 
     * @param escapeProcessing
     *            If true, escape processing will be enabled during SQL statement execution.
     * 
     * @see SQLTools#processEscapes(ExtendedConnection, String, boolean)
     */
    public void setEscapeProcessing(boolean escapeProcessing) {
        this.escapeProcessing = escapeProcessing;
    }
    
    /**
     * Adds the SQL statements of a file (specified by its filename) to the current list of SQL
     * statements.
     * 
     * @param sqlScriptFile
     *            the file whose SQL statements are added to the current list of SQL statements
     * @throws IOException
     *             if an I/O error occurs
     */
    public void addStatements(String sqlScriptFile) throws IOException {
        // The file's parsed statements are appended after those already collected, in script
        // order.
        List<String> moreStatements = SQLTools.parseSQLScriptToStatements(new FileInputStream(sqlScriptFile), null);
        statements.addAll(moreStatements);
    }
    
    /**
     * Adds the SQL statements of the given file to the current list of SQL statements.
     * 
     * @param sqlScriptFile
     *            the file whose SQL statements are added to the current list of SQL statements
     * @throws IOException
     *             if an I/O error occurs
     */
    public void addStatements(File sqlScriptFile) throws IOException {
        List<String> moreStatements = SQLTools.parseSQLScriptToStatements(new FileInputStream(sqlScriptFile), null);
        statements.addAll(moreStatements);
    }
    
    /**
     * Adds to the current list of SQL statements the statements provided by the input stream that
     * contains a complete SQL script.
     * 
     * @param sqlScriptInputStream
     *            the stream containing the SQL script whose SQL statements are added to the current
     *            list of SQL statements
     * @throws IOException
     *             if an I/O error occurs.
     * 
     * @see SQLTools#parseSQLScriptToStatements(InputStream, String)
     */
    public void addStatements(InputStream sqlScriptInputStream) throws IOException {
        List<String> moreStatements = SQLTools.parseSQLScriptToStatements(sqlScriptInputStream, null);
        statements.addAll(moreStatements);
    }
    
    /**
     * Adds the specified SQL statements to the current list of SQL statements.
     * 
     * @param statements
     *            the statements to append to the current list of SQL statements
     */
    public void addStatements(String... statements) {
        // Entries are appended in the given order, including null elements. A null array throws
        // NullPointerException.
        for (String statement : statements) {
            this.statements.add(statement);
        }
    }
    
    /**
     * Returns the current list of SQL statements.
     * 
     * @return the statements to be executed.
     */
    public List<String> getStatements() {
        // Returns the live list, not a copy. Changes made through it affect the next execution.
        return statements;
    }
    
    /**
     * Executes all specified statements.
     * 
     * @throws SQLException
     *             if the specified SQL statements could not be executed.
     * @see SQLStatementExecutor#SQLStatementExecutor(ExtendedConnection)
     * @see SQLStatementExecutor#getContinueOnException()
     */
    public void execute() throws SQLException {
        // check state
        if (connection == null) {
            // A missing connection is a usage error, so it surfaces as IllegalStateException
            // rather than SQLException.
            throw new IllegalStateException("An ExtendedConnection must be specified first!");
        }
        
        // process escapes (if requested)
        if (escapeProcessing) {
            // All escapes are processed before any statement is executed. The same
            // continueOnException setting applies to both steps.
            SQLTools.processEscapes(connection, statements, continueOnException);
        }
        
        // execute statements
        SQLTools.executeSQLStatements(connection, statements, continueOnException);
    }
    
    /**
     * Executes all specified statements.
     * 
     * @param listener
     *            The listener who gets informed about the current state of the sql update. The
     *            listener may be used to report the progress to the user.
     * @throws SQLException
     *             if the specified SQL statements could not be executed.
     * @see SQLStatementExecutor#SQLStatementExecutor(ExtendedConnection)
     * @see SQLStatementExecutor#getContinueOnException()
     * @see SQLTools.ProgressListener
     */
    public void execute(SQLTools.ProgressListener listener) throws SQLException {
        // check state
        if (connection == null) {
            throw new IllegalStateException("An ExtendedConnection must be specified first!");
        }
        
        // process escapes (if requested)
        if (escapeProcessing) {
            SQLTools.processEscapes(connection, statements, continueOnException);
        }
        
        // execute statements
        SQLTools.executeSQLStatements(connection, statements, continueOnException, listener);
    }
    
    /**
     * Executes all specified statements.
     * 
     * @return if true, the statements were executed successfully.
     * @see SQLTools#executeSQLStatementsQuietly(java.sql.Connection, List, boolean)
     */
    public boolean executeQuietly() {
        // check state
        if (connection == null) {
            // Even the quiet variant throws when no connection is set. Only execution failures are
            // reported through the return value.
            throw new IllegalStateException("An ExtendedConnection must be specified first!");
        }
        
        // process escapes (if requested); a failure counts as unsuccessful execution
        if (escapeProcessing) {
            try {
                SQLTools.processEscapes(connection, statements, continueOnException);
            } catch (SQLException sqle) {
                return false;
            }
        }
        
        // execute statements
        boolean successful = SQLTools.executeSQLStatementsQuietly(connection, statements, continueOnException);
        return successful;
    }
}
