/*
 * Collects static JDBC helpers shared by the data access code. Resources are closed quietly in
 * reverse order. Write sequences pair turnOffAutoCommit with restoreAutoCommit on success and with
 * rollbackLogged and the returned Boolean on failure; because restoreAutoCommit returns null,
 * assigning its result to the connection variable turns a later rollback into a no-op. Dates and
 * times all go through one UTC zone, for calendars and escape formats alike. Driver specific
 * exceptions are rebuilt as java.sql classes by walking their cause and next-exception chains.
 */
package de.bellero.adept2.base.dbaccess;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for JDBC: closing resources quietly, transaction handling, UTC calendars and JDBC escape formats for dates
 * and times, and the generalisation of driver specific exceptions.
 * <p>
 * Points in time are stored in UTC: statements bind and read them with {@link #createUTCCalendar()}, and
 * {@link #toString(Timestamp)} formats them in UTC as well.
 */
public final class JDBCTools {

    /**
     * Shared by the calendars and the formatters, so that binding and formatting agree on one
     * zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private JDBCTools() {
    }

    /**
     * @return A new calendar in the time zone UTC, for binding and reading dates and times.
     */
    public static Calendar createUTCCalendar() {
        // A new instance on each call because Calendar is mutable and not thread safe; the fixed
        // locale keeps the result independent of the default locale.
        return Calendar.getInstance(UTC, Locale.ENGLISH);
    }

    /**
     * Closes the result set; failures are ignored.
     *
     * @return Always <tt>null</tt>, to clear the variable of the caller.
     */
    public static <T extends ResultSet> T close(T rs) {
        closeQuietly(rs);
        return null;
    }

    /**
     * Closes the statement; failures are ignored.
     *
     * @return Always <tt>null</tt>, to clear the variable of the caller.
     */
    public static <T extends Statement> T close(T stmt) {
        closeQuietly(stmt);
        return null;
    }

    /**
     * Closes the connection; failures are ignored.
     *
     * @return Always <tt>null</tt>, to clear the variable of the caller.
     */
    public static <T extends Connection> T close(T con) {
        closeQuietly(con);
        return null;
    }

    /**
     * Closes the given resources from the last to the first (so that <tt>closeQuietly(con, stmt, rs)</tt> closes the
     * result set first), ignoring <tt>null</tt> and every failure.
     */
    public static void closeQuietly(AutoCloseable... closeables) {
        // A null array, as from closeQuietly((AutoCloseable[]) null), counts as nothing to close.
        if (closeables == null) {
            return;
        }
        // Walking backwards closes dependants before what they depend on; each close has its own
        // try, so one failure doesn't stop the others.
        for (int i = closeables.length - 1; i >= 0; i--) {
            if (closeables[i] != null) {
                try {
                    closeables[i].close();
                } catch (Exception ex) {
                    // ignored on purpose
                }
            }
        }
    }

    /**
     * Rolls back the current transaction of the connection, if it is open and not in auto-commit mode; failures are
     * ignored.
     */
    public static void rollbackQuietly(Connection con) {
        try {
            rollback(con);
        } catch (SQLException ex) {
            // ignored on purpose
        }
    }

    /**
     * Rolls back the current transaction of the connection, if it is open and not in auto-commit mode; failures are
     * logged as warning.
     */
    public static void rollbackLogged(Logger logger, Connection con) {
        try {
            rollback(con);
        } catch (SQLException ex) {
            log(logger, "Rolling back the transaction failed.", ex);
        }
    }

    /**
     * Undoes {@link #turnOffAutoCommit(Connection)} after a failure: where auto-commit was on before, the transaction
     * is rolled back and auto-commit is turned on again. A <tt>null</tt> connection (one that
     * {@link #restoreAutoCommit(Connection, Boolean)} has already handed back) is left alone. Failures are logged.
     */
    public static void rollbackLogged(Logger logger, Connection con, Boolean previousAutoCommit) {
        // With previous false or null the transaction belongs to the caller and is left for the
        // caller to end.
        if (con == null || !Boolean.TRUE.equals(previousAutoCommit)) {
            return;
        }
        try {
            // Skipped for a closed connection, on which both rollback and setAutoCommit would
            // throw.
            if (!con.isClosed()) {
                try {
                    con.rollback();
                } finally {
                    // In finally, so auto-commit comes back even when the rollback throws; if both
                    // throw, the exception from setAutoCommit replaces the rollback's and is the
                    // one logged.
                    con.setAutoCommit(true);
                }
            }
        } catch (SQLException ex) {
            log(logger, "Rolling back the transaction and restoring auto-commit failed.", ex);
        }
    }

    /**
     * Turns auto-commit off, so that the following statements run in one transaction.
     *
     * @return The auto-commit mode before, to hand to {@link #restoreAutoCommit(Connection, Boolean)} and
     *         {@link #rollbackLogged(Logger, Connection, Boolean)}.
     */
    public static Boolean turnOffAutoCommit(Connection con) throws SQLException {
        boolean previous = con.getAutoCommit();
        // Switches only when auto-commit was on; an open transaction of the caller is left as it
        // is and false is returned, which later makes restore and rollback do nothing.
        if (previous) {
            con.setAutoCommit(false);
        }
        // Boxed, so a variable set to null before this call also makes both partner methods do
        // nothing if this call itself throws.
        return previous;
    }

    /**
     * Ends what {@link #turnOffAutoCommit(Connection)} began: where auto-commit was on before, it is turned on again,
     * which commits the transaction. A transaction of the caller (auto-commit was off) stays open.
     *
     * @return Always <tt>null</tt>, so that a following {@link #rollbackLogged(Logger, Connection, Boolean)} does
     *         nothing.
     */
    public static <T extends Connection> T restoreAutoCommit(T con, Boolean previousAutoCommit) throws SQLException {
        // Turning auto-commit back on in the middle of a transaction commits it, as JDBC
        // specifies; a failing commit surfaces as the SQLException of this call.
        if (con != null && Boolean.TRUE.equals(previousAutoCommit)) {
            con.setAutoCommit(true);
        }
        return null;
    }

    /**
     * Turns a driver specific exception into one of the classes of <tt>java.sql</tt> with the same message, SQL state,
     * vendor code and stack trace, so that it can be handed to clients that don't have the driver. Chained exceptions
     * and causes are generalised alike. The original is logged with level FINE where a logger is given.
     */
    public static SQLException generalise(SQLException ex, Logger logger) {
        if (ex == null) {
            return null;
        }
        // Only a driver class at the top is logged; a general exception with a driver class
        // further down its chain is rebuilt without logging.
        if (logger != null && logger.isLoggable(Level.FINE) && !isGeneral(ex)) {
            logger.log(Level.FINE, "Generalising a driver specific SQL exception.", ex);
        }
        return generalise(ex);
    }

    /**
     * Like {@link #generalise(SQLException, Logger)} for the exception thrown by <tt>setClientInfo</tt>.
     */
    public static SQLClientInfoException generaliseSQLClientInfoException(SQLClientInfoException ex, Logger logger) {
        // && binds tighter than ||: the exception comes back unchanged when it is null, or when
        // its class is exactly SQLClientInfoException and its whole chain is general; every
        // subclass is rebuilt.
        if (ex == null || ex.getClass() == SQLClientInfoException.class && isGeneralChain(ex)) {
            return ex;
        }
        if (logger != null && logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Generalising a driver specific SQL exception.", ex);
        }
        // Built here instead of through generalise, because the failed properties exist only on
        // this class and its constructor takes the cause directly.
        SQLClientInfoException ret = new SQLClientInfoException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode(),
                ex.getFailedProperties(), generaliseCause(ex.getCause()));
        ret.setStackTrace(ex.getStackTrace());
        if (ex.getNextException() != null) {
            ret.setNextException(generalise(ex.getNextException()));
        }
        return ret;
    }

    /**
     * @return The date in the JDBC escape format <tt>yyyy-mm-dd</tt> (UTC).
     */
    public static String toString(Date date) {
        return format("yyyy-MM-dd", date);
    }

    /**
     * @return The time in the JDBC escape format <tt>hh:mm:ss</tt> (UTC).
     */
    public static String toString(Time time) {
        return format("HH:mm:ss", time);
    }

    /**
     * @return The timestamp in the JDBC escape format <tt>yyyy-mm-dd hh:mm:ss.fffffffff</tt> (UTC), with trailing zeros
     *         of the fraction dropped (at least one digit stays).
     */
    public static String toString(Timestamp timestamp) {
        // Example: 120000000 nanoseconds print as the nine digits 120000000, lose their trailing
        // zeros to 12 and give .12; zero nanoseconds strip to an empty string and give .0.
        String nanos = String.format("%09d", timestamp.getNanos()).replaceFirst("0+$", "");
        return format("yyyy-MM-dd HH:mm:ss", timestamp) + "." + (nanos.isEmpty() ? "0" : nanos);
    }

    /**
     * @return A copy of the timestamp cut to whole milliseconds, the precision that all supported databases store.
     */
    public static Timestamp trim(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        Timestamp ret = new Timestamp(timestamp.getTime());
        // The copy keeps getTime, milliseconds included; setNanos then replaces the fraction, e.g.
        // 123456789 / 1000000 * 1000000 = 123000000 by integer division.
        ret.setNanos(timestamp.getNanos() / 1000000 * 1000000);
        return ret;
    }

    private static String format(String pattern, java.util.Date date) {
        // A new formatter per call, because SimpleDateFormat is not thread safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    private static void rollback(Connection con) throws SQLException {
        // Each check avoids a call that JDBC rejects: rollback throws on a closed connection and
        // in auto-commit mode.
        if (con != null && !con.isClosed() && !con.getAutoCommit()) {
            con.rollback();
        }
    }

    /**
     * Without a logger the warning goes to a logger named after this class, so failures still
     * reach a log.
     */
    private static void log(Logger logger, String msg, Throwable ex) {
        (logger != null ? logger : Logger.getLogger(JDBCTools.class.getName())).log(Level.WARNING, msg, ex);
    }

    private static boolean isGeneral(Throwable ex) {
        return isGeneral(ex.getClass());
    }

    /**
     * Classes of the JDK and of this product are known to every client.
     */
    private static boolean isGeneral(Class<?> cls) {
        // Only the name prefix counts, so classes in javax packages or third-party libraries count
        // as driver specific.
        return cls.getName().startsWith("java.") || cls.getName().startsWith("de.bellero.");
    }

    private static boolean isGeneralChain(SQLException ex) {
        // Follows the cause chain; the t.getCause() == t test stops at an exception that names
        // itself as its cause.
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (!isGeneral(t)) {
                return false;
            }
        }
        // Then recurses along the next-exception chain, checking the causes of every linked
        // exception as well.
        return ex.getNextException() == null || isGeneralChain(ex.getNextException());
    }

    private static SQLException generalise(SQLException ex) {
        if (isGeneralChain(ex)) {
            return ex;
        }
        // The nearest class of java.sql keeps the kind of the failure (timeout, constraint violation, ...).
        Class<?> cls = ex.getClass();
        // Walks up from the driver class to the first java class; e.g. a driver subclass of
        // SQLTimeoutException becomes SQLTimeoutException, and SQLException ends the walk in any
        // case.
        while (!cls.getName().startsWith("java.") && cls != SQLException.class) {
            cls = cls.getSuperclass();
        }
        SQLException ret;
        try {
            // Looked up reflectively so that the rebuilt exception keeps the class found above.
            Constructor<?> c = cls.getConstructor(String.class, String.class, int.class);
            ret = (SQLException) c.newInstance(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Used where that class has no (String, String, int) constructor, as with
            // SQLClientInfoException, or where creating the instance fails.
            ret = new SQLException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        }
        // The stack trace is copied so that the rebuilt exception still points at the place where
        // the driver failed.
        ret.setStackTrace(ex.getStackTrace());
        Throwable cause = generaliseCause(ex.getCause());
        if (cause != null) {
            // initCause works only once and only where no cause is set; the constructors above set
            // none, and a null cause is skipped.
            ret.initCause(cause);
        }
        if (ex.getNextException() != null) {
            // The recursion rebuilds each linked exception in turn.
            ret.setNextException(generalise(ex.getNextException()));
        }
        return ret;
    }

    private static Throwable generaliseCause(Throwable cause) {
        if (cause == null) {
            return null;
        } else if (cause instanceof SQLException) {
            return generalise((SQLException) cause);
        } else if (isGeneral(cause)) {
            return cause;
        }
        // A foreign non-SQL cause becomes a plain Exception whose message keeps the class name: a
        // cause of class x.y.Err with message lost becomes x.y.Err: lost, and its own causes are
        // treated alike.
        Exception ret = new Exception(cause.getClass().getName() + ": " + cause.getMessage(), generaliseCause(cause.getCause()));
        ret.setStackTrace(cause.getStackTrace());
        return ret;
    }
}
