package de.bellero.adept2.ui.loggerview;

import de.bellero.adept2.ui.loggerview.views.LoggerView;
import de.bellero.adept2.ui.loggerview.views.LoggerViewLabelProvider;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects java.util.logging records from the root logger and hands them to the view in batches:
 * after one second, or at once when more than 50 are queued.
 */
public class LoggerViewHandler extends Handler {

	/**
	 * Delay in milliseconds before a scheduled flush runs.
	 */
	private static final int updateInterval = 1000;

	private LoggerView view;

	/**
	 * Applies only while no view is attached. Shrinking then keeps QUEUE_SIZE - 1 records, e.g.
	 * 499.
	 */
	private static final int QUEUE_SIZE = 500;
	private List<LogRecord> recordQueue = new ArrayList<LogRecord>(50);

	// simple taskExecutor ...
	protected final LoggingScheduledThreadPoolExecutor executor;

	// timer task scheduled after a new event.
	// This task waits "updateInterval" for other events, before the view will be refreshed.  
	protected Future<?> pendingFlusher;

	public LoggerViewHandler() {
		LogManager manager = LogManager.getLogManager();
		// Lowers the root logger to INFO for the whole VM, so FINE and below are dropped before
		// reaching this handler.
		manager.getLogger("").setLevel(Level.INFO);
		this.setLevel(Level.ALL);
		this.setFilter(null);
		this.executor =
		ExecutorTools.createScheduledExecutor(1, "LoggerViewTimer", LoggerTools.getLogger(this), true);
		synchronized (this.recordQueue) {
			this.pendingFlusher = null;
			Logger rootLogger = Logger.getLogger("");
			rootLogger.addHandler(this);
		}
	}

	/**
	 * Caller must hold the recordQueue lock. At most one flush is pending, and records arriving
	 * meanwhile ride along with it.
	 */
	private void activateFlusher() {
		if (this.pendingFlusher == null) {
			pendingFlusher = this.executor.schedule(new Runnable() {
				@Override
				public void run() {
					flush();
				}
			}, updateInterval, TimeUnit.MILLISECONDS, true, false);
		}
	}

	/**
	 * Clearing the future lets the next publish schedule a new timer. Without a view it stays set,
	 * so no timed flush runs again until a view is attached.
	 */
	private void deactivateFlusher() {
		if (this.pendingFlusher != null) {
			this.pendingFlusher.cancel(false);
			this.pendingFlusher = null;
		}
	}

	// the java.util.logging handler's publish method
	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		// Forces LogRecord to infer the calling class now, on the logging thread, before the
		// record is read elsewhere.
		record.getSourceClassName();

		synchronized (recordQueue) {
			recordQueue.add(record);

			if (recordQueue.size() > 50) {
				flush();
			} else {
				// only schedule a flush request. Do this inside the synchronized block!
				this.activateFlusher();
			}
		}
	}

	// pushes logs to the view
	@Override
	public void flush() {
		synchronized (recordQueue) {

			if (recordQueue.size() > 0) {
				if (view == null) {

					//shrink the recordQueue
					int index = 0;
					// Drops the oldest records that are not exactly WARNING or SEVERE. If only
					// those two levels are left from index onward, the oldest record is dropped
					// instead.
					while (recordQueue.size() >= QUEUE_SIZE) {

						Level level = recordQueue.get(index).getLevel();
						if (level.equals(Level.WARNING) || level.equals(Level.SEVERE)) {
							if (index < recordQueue.size() - 1) {
								index++;
							} else {
								recordQueue.remove(0);
								index--;
							}
						} else {
							recordQueue.remove(index);
						}

					}
				} else {

					// The view gets an array snapshot because the list is cleared right after. It
					// runs under the lock, on whichever thread flushes.
					view.publish(recordQueue
							.toArray(new LogRecord[recordQueue.size()]));

					// as we are currently flushing, we can deactivate the flush-timer.
					// Schedule the next flusher after a further publishment was made.
					this.deactivateFlusher();

					recordQueue.clear();

				}
			}
		}
	}

	// called when the handler should be removed, clears/resets the variables
	@Override
	public void close() throws SecurityException {
		// detach from the root logger and force a flush
		Logger.getLogger("").removeHandler(this);
		this.flush();
		this.executor.shutdownNow();
		ExecutorTools.awaitTermination(this.executor);
		recordQueue.clear();
		// Any later publish or flush throws NullPointerException on the null lock.
		recordQueue = null;
	}

	/**
	 * Attaching a view pushes everything queued so far. With null, later flushes only trim the
	 * queue.
	 */
	public void setLoggerView(LoggerView view) {
		this.view = view;
		this.flush();
	}

	/**
	 * Returns a textual representation of a logRecord
	 * @param logRecord
	 */
	public static String formatLogRecord(LogRecord logRecord) {
		StringBuilder writer = new StringBuilder();
		writer.append("Log Message Details:\n");

		writer.append("Date: ");
		Date date = new Date(logRecord.getMillis());
		// The view's format prints milliseconds as three digits: 5 ms gives "005", 123 ms gives "123".
		DateFormat formatter = new SimpleDateFormat(LoggerViewLabelProvider.DATE_FORMAT);
		writer.append(formatter.format(date));
		writer.append("\nSeverity: ");
		writer.append(logRecord.getLevel().toString());
		writer.append("\nLogger Name: " + logRecord.getLoggerName());
		writer.append("\nSource: ");
		writer.append(logRecord.getSourceClassName());
		writer.append("#");
		writer.append(logRecord.getSourceMethodName());

		writer.append("\n\nMessage:\n");
		// The raw message, with no parameter substitution. A null message prints as "null".
		writer.append(logRecord.getMessage());

		writer.append("\n\n\nStack Trace:\n");
		// format stack trace
		Throwable stack = logRecord.getThrown();
		if (stack != null) {
			StringWriter swriter = new StringWriter();
			PrintWriter pwriter = new PrintWriter(swriter);
			stack.printStackTrace(pwriter);
			pwriter.flush();
			pwriter.close();
			writer.append(swriter.toString());
		} else {
			writer.append("No exception was thrown.");
		}
		writer.append("\n\nParameters:\n");
		// format parameters
		Object[] parameters = logRecord.getParameters();
		if (parameters != null && parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				writer.append(i + 1);
				writer.append(": ");
				writer.append(parameters[i]);
				writer.append("\n");
			}
		} else {
			writer.append("No Parameters given!");
		}

		return writer.toString();
	}
}
