/*
 * Turns each log record into one line of semicolon-separated fields and announces the column names
 * once through getHead. format writes the six standard fields, then either the thirteen fields of
 * a DebugLogger.LogContext or as many empty fields, then the message and an optional stack trace.
 * Every field passes through append, which quotes it where needed and closes it with the
 * separator.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.service.DebugLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records as lines of semicolon separated values, for evaluating debug logs in a spreadsheet. The columns
 * are: time, level, thread, logger, source class, source method, then the log context of the {@link DebugLogger}
 * (service class, instance, session, child session, top-level agent, agent, context, template, base template,
 * embedded template, instance, EBP instance reference, milliseconds spent in the context; empty without context),
 * then the message and the exception. Values with a separator, quote or line break are quoted.
 */
public class CSVFormatter extends Formatter {

    private static final String SEPARATOR = ";";

    /**
     * Must equal the number of fields the context branch of format appends (thirteen), or the
     * columns after it would shift against the header.
     */
    private static final int CONTEXT_COLUMNS = 13;

    private final String header;

    public CSVFormatter() {
        // 21 column names: 6 standard ones, 13 context ones, message and exception.
        header = "Time;Level;Thread;Logger;SourceClass;SourceMethod;Service;Instance;Session;ChildSession;TopLevelAgent;Agent;Context;"
                + "Template;BaseTemplate;EmbeddedTemplate;ProcessInstance;EBPInstance;Millis;Message;Exception" + System.lineSeparator();
    }

    @Override
    public String getHead(java.util.logging.Handler h) {
        return header;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder(256);
        // SimpleDateFormat is not thread-safe, so a new one is made per record instead of sharing
        // a field.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        append(line, time.format(new Date(record.getMillis())));
        append(line, record.getLevel().getName());
        append(line, record.getLongThreadID());
        append(line, record.getLoggerName());
        append(line, record.getSourceClassName());
        append(line, record.getSourceMethodName());

        Object[] params = record.getParameters();
        // Context columns are filled only when the record has exactly one parameter and it is a
        // LogContext; any other parameters leave them empty.
        if (params != null && params.length == 1 && params[0] instanceof DebugLogger.LogContext) {
            DebugLogger.LogContext ctx = (DebugLogger.LogContext) params[0];
            append(line, ctx.serviceClass);
            append(line, ctx.instanceName);
            // Both session columns stay empty when the context has no session, instead of failing
            // on null.
            append(line, ctx.getSession() == null ? null : ctx.getSession().getSessionID());
            append(line, ctx.getSession() == null ? null : ctx.getSession().getChildSessionID());
            append(line, ctx.getTopLevelAgent());
            append(line, ctx.getAgent());
            append(line, ctx.getContextString());
            append(line, ctx.getTemplID());
            append(line, ctx.getBaseTemplID());
            append(line, ctx.getEmbdTemplID());
            append(line, ctx.getInstID());
            append(line, ctx.getEbpIR());
            // Formatted with three decimals and a dot, independent of the default locale, e.g.
            // 12.5 becomes 12.500.
            append(line, String.format(Locale.ENGLISH, "%.3f", ctx.getElapsedMillis()));
        } else {
            for (int i = 0; i < CONTEXT_COLUMNS; i++) {
                // Empty fields are only separators, which keeps later columns aligned.
                line.append(SEPARATOR);
            }
        }

        // formatMessage applies the record's parameters and resource bundle to the raw message.
        append(line, formatMessage(record));
        // The exception is the last column, so it gets no trailing separator; without one the line
        // ends in the separator after the message.
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                record.getThrown().printStackTrace(pw);
            }
            // A stack trace spans several lines, so quote always wraps it in quotes and keeps the
            // record in one CSV field.
            line.append(quote(sw.toString()));
        }
        return line.append(System.lineSeparator()).toString();
    }

    /**
     * A null value becomes an empty field, but the separator is still written.
     */
    private static void append(StringBuilder line, Object value) {
        if (value != null) {
            line.append(quote(value.toString()));
        }
        line.append(SEPARATOR);
    }

    private static String quote(String value) {
        // A value is quoted only if it holds a separator, quote or line break; inner quotes are
        // doubled, so a"b;c becomes "a""b;c".
        if (value.contains(SEPARATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
