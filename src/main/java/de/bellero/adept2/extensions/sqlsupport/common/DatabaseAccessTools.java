package de.bellero.adept2.extensions.sqlsupport.common;

import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.util.ArgChecks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static class that helps interacting with databases.
 */
public final class DatabaseAccessTools {

    /**
     * This pattern is able to find out if an SQL statement represents a stored
     * procedure call. Yet, it is not bulletproof and checks only if the given
     * String starts with a curly bracket, followed arbitrary whitespaces,
     * maybe following an IO-parameter which in turn must be followed by the equality
     * sign and maybe another whitespace before the keyword "call" occurs.
     */
    public static final Pattern STORED_PROCEDURE_CALL_PATTERN = Pattern.compile("^\\{(\\s*" + ParameterRefTools.IO_PARAMETER_REF_PATTERN.pattern() + "\\s*=)?\\s*call\\s*.*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Parses a {@link String} which is assumed to contain a valid SQL statement
     * to a given {@link List} of statements. Each statement needs to be separated
     * from the preceding and subsequent one by a semicolon. Empty lines are ignored
     * and also single-line comments (starting with '--'). The lines of a statement
     * are trimmed and joined by a single space.
     *
     * @param sqlStatement The string with sql statements to parse.
     * @param statements The list where the parsed statements should
     *          be added; if <tt>null</tt> a new list is created.
     *
     * @return <tt>statements</tt> or the new created list, containing the single
     *         parsed statements.
     */
    public static List<String> parseSQLStringToStatements(String sqlStatement, List<String> statements) {
        // The null check reports the argument under the name "sqlString".
        ArgChecks.notNull(sqlStatement, "sqlString");
        BufferedReader reader = new BufferedReader(new StringReader(sqlStatement));
        try {
            return parseSQLFromReaderToStatements(reader, statements);
        } catch (IOException ioEx) {
            throw new RuntimeException();
        }
    }

    /**
     * Parses the SQL read from the given {@link Reader} to a given {@link List}
     * of statements. Each statement needs to be separated from the preceding and
     * subsequent one by a semicolon. Empty lines are ignored and also single-line
     * comments (starting with '--').
     *
     * @param sqlReader The reader providing the sql statements to parse.
     * @param statements The list where the parsed statements should be added;
     *          if <tt>null</tt> a new list is created.
     *
     * @return <tt>statements</tt> or the new created list, containing the single
     *         parsed statements.
     * @throws IOException If reading from the reader fails.
     */
    private static List<String> parseSQLFromReaderToStatements(Reader sqlReader, List<String> statements) throws IOException {
        ArgChecks.notNull(sqlReader, "sqlReader");
        BufferedReader reader = new BufferedReader(sqlReader);

        // A caller's list is appended to, not cleared, and that same instance is returned.
        List<String> ret;
        if (statements == null) {
            ret = new ArrayList<String>();
        } else {
            ret = statements;
        }

        StringBuilder statementBuilder = new StringBuilder();
        String line;
        boolean firstLine = true;

        // Only whole-line comments are dropped. A trailing "-- x" after SQL on the same line stays
        // part of the statement. Lines are trimmed first, so indented comments are also
        // recognised.
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (!line.equals("") && !line.startsWith("--")) {
                if (!firstLine) {
                    /*
                     * In case of the statement consists of multiple lines, subsequent ones
                     * need to be started with a space.
                     * 
                     * e.g.: "SELECT col1, col2 " + "FROM table";
                     */
                    statementBuilder.append(" ");
                } else {
                    firstLine = false;
                }

                // Only a semicolon at the very end of a line ends a statement. "SELECT 1; SELECT
                // 2;" on one line becomes the single statement "SELECT 1; SELECT 2". A line
                // holding only ";" still adds an entry, which is empty if nothing was collected
                // before it. After a previous line it keeps the separator space, so "SELECT 1\n;"
                // yields "SELECT 1 ".
                if (line.endsWith(";")) {
                    // Cut off the semicolon.
                    line = line.substring(0, line.length() - 1);
                    // End of statement.
                    statementBuilder.append(line);
                    // Save that statement.
                    ret.add(statementBuilder.toString());
                    // new statement is about to be started
                    statementBuilder.setLength(0);
                    // Resetting here keeps the next statement's first line from getting a leading
                    // space.
                    firstLine = true;
                } else {
                    // Multiline statement
                    statementBuilder.append(line);
                }
            }
        }

        // A last statement without a closing semicolon is still kept. Empty or comment-only input
        // adds nothing and returns the list as it was.
        if (statementBuilder.length() > 0) {
            ret.add(statementBuilder.toString());
        }

        // Closing the buffered wrapper also closes the reader it wraps, so the reader cannot be
        // reused afterwards.
        reader.close();
        return ret;
    }

    /**
     * Checks if the given {@link String} s represents a stored
     * procedure call. The check is based upon the
     * {@link #STORED_PROCEDURE_CALL_PATTERN}, hence it may not work in
     * all cases.
     *
     * @param s A {@link String} to check; must not be <code>null</code>!
     * @return <code>true</code> if the given {@link String} would seem to
     *         represent a stored procedure call.
     */
    public static boolean isStoredProcedureCall(String s) {
        // matches() must cover the whole string, so leading whitespace before "{" gives false. The
        // final ".*" does not cross line breaks, so text after "call" that continues onto another
        // line also gives false.
        return STORED_PROCEDURE_CALL_PATTERN.matcher(s).matches();
    }

    private DatabaseAccessTools() {
        // private constructor to prevent instantiation
    }

}
