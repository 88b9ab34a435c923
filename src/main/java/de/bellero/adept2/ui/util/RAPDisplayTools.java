/*
 * Runs runnables on an SWT display's UI thread and, when the caller is on another thread, waits up
 * to a timeout for them to finish. The static methods take the display as an argument and use the
 * static timeouts. The instance methods use the display and timeouts given to the constructor, and
 * they first ask isDisplayThreadDispatching whether the workbench is still up, skipping the call
 * with a warning if it is not. Each waiting wrapper delegates to a syncExecuted(..., timeout) that
 * posts the runnable and waits on a latch. The wrappers differ only in the timeout and in how a
 * failure is reported: returned as false, logged, or thrown.
 */
package de.bellero.adept2.ui.util;

import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

public class RAPDisplayTools {

 protected final static Logger staticLogger = LoggerTools.getLogger(RAPDisplayTools.class);

 /**
  * Static timeouts in milliseconds. They are public and non-final, so they can be changed at run
  * time, and their values match the defaults the one-argument constructor passes.
  */
 public static long STATIC_CREATE_TIMEOUT = 50000l;

 public static long STATIC_FINISH_TIMEOUT = 30000l;

 public static long STATIC_NOTIFICATION_TIMEOUT = 15000l;

 public static long STATIC_TIMEOUT = 20000l;

 /**
  * On the display thread, the runnable runs at once and true is returned, because waiting there
  * for a posted runnable would block the very thread that must run it. From any other thread, the
  * runnable is posted and the caller waits on the latch: true means it finished within the
  * timeout, false means the wait ran out.
  */
 public static boolean syncExecuted(Display display, final Runnable runnable, long timeout) throws InterruptedException {

  // for preventing a potential race condition
  final boolean[] waiting = new boolean[] { true };

  final CountDownLatch asyncExecTermination = new CountDownLatch(1);

  boolean ret;

  if (Thread.currentThread() == display.getThread()) {
   display.syncExec(runnable);
   ret = true;
  } else {

   display.asyncExec(new Runnable() {

    @Override
    public void run() {
     // prevent a potential race condition
     if (waiting[0]) {
      runnable.run();
      asyncExecTermination.countDown();
     }
    }
   });

   try {
    ret = asyncExecTermination.await(timeout, TimeUnit.MILLISECONDS);
    // Clearing the flag after the wait makes a runnable that the UI thread reaches too late get
    // skipped. Example: with a timeout of 20000 and the UI busy for 25000 ms, await returns false
    // at 20000, and the later dispatch finds the flag false and does nothing.
    waiting[0] = false;
   } catch (InterruptedException ie) {
    waiting[0] = false;
    throw ie;
   }
  }

  return ret;
 }

 /**
  * A timeout or an interrupt becomes an ApplicationFailedException that carries a string code and
  * a numeric code, plus the cause on interrupt. The method declares no throws clause, so that
  * exception is unchecked.
  */
 public static void syncExecutedForCreationAFE(Display display, Runnable runnable) {
  try {
   if (syncExecuted(display, runnable, STATIC_CREATE_TIMEOUT) == false) {
    String msg = "Sync execution for creation was not successful.";
    throw new ApplicationFailedException(msg, CREATE_SYNC_EXEC_NOT_SUCCESSFUL, CREATE_NOT_EXECUTED);
   }
  } catch (InterruptedException e) {
   String msg = "Sync execution for creation was interrupted.";
   throw new ApplicationFailedException(msg, CREATE_SYNC_EXEC_INTERRUPTED, CREATE_INTERRUPTED, e);
  }
 }

 /**
  * An interrupt also yields false, so callers cannot tell it apart from a timeout.
  */
 public static boolean syncExecutedForFinish(Display display, Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(display, runnable, STATIC_FINISH_TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 public static boolean syncExecutedForNotification(Display display, Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(display, runnable, STATIC_NOTIFICATION_TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 public static boolean syncExecuted(Display display, Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(display, runnable, STATIC_TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 /**
  * Never throws: a failure or interrupt is logged as a warning and success is logged at fine
  * level.
  */
 public static void syncExecutedIgnored(Display display, Runnable runnable) {
  try {
   if (syncExecuted(display, runnable, STATIC_TIMEOUT) == false) {
    String msg = String.format("The runnable '%s' could not be executed synchronously. It will be ignored!", runnable);
    staticLogger.warning(msg);
   } else {
    staticLogger.fine(String.format("The runnable '%s' was executed successfully.", runnable));
   }
  } catch (InterruptedException e) {
   String msg = String.format("The runnable '%s' was interrupted during synchronous execution. It will be ignored!", runnable);
   staticLogger.warning(msg);
  }
 }

 // ************************

 protected final Display display;

 /**
  * Set by the runnable the constructor posts, so it is null until the display thread has run that
  * runnable.
  */
 protected Workbench workbench;

 protected final Logger logger;

 /**
  * Per-instance timeouts in milliseconds, fixed at construction.
  */
 private final long CREATE_TIMEOUT;

 private final long FINISH_TIMEOUT;

 private final long NOTIFICATION_TIMEOUT;

 private final long TIMEOUT;

 /**
  * Numeric error codes, each paired with one of the string codes below in an
  * ApplicationFailedException.
  */
 private static final long CREATE_NOT_EXECUTED = 17800001;

 private static final long CREATE_INTERRUPTED = 17800002;

 private static final long FINISH_NOT_EXECUTED = 17800003;

 private static final long FINISH_INTERRUPTED = 17800004;

 private static final long NOTIFICATION_NOT_EXECUTED = 17800005;

 private static final long NOTIFICATION_INTERRUPTED = 17800006;

 private static final long NOT_EXECUTED = 17800007;

 private static final long INTERRUPTED = 17800008;

 private static final String CREATE_SYNC_EXEC_NOT_SUCCESSFUL = "CREATE_SYNC_EXEC_NOT_SUCCESSFUL";

 private static final String CREATE_SYNC_EXEC_INTERRUPTED = "CREATE_SYNC_EXEC_INTERRUPTED";

 private static final String FINISH_SYNC_EXEC_NOT_SUCCESSFUL = "FINISH_SYNC_EXEC_NOT_SUCCESSFUL";

 private static final String FINISH_SYNC_EXEC_INTERRUPTED = "FINISH_SYNC_EXEC_INTERRUPTED";

 private static final String NOTIFICATION_SYNC_EXEC_NOT_SUCCESSFUL = "NOTIFICATION_SYNC_EXEC_NOT_SUCCESSFUL";

 private static final String NOTIFICATION_SYNC_EXEC_INTERRUPTED = "NOTIFICATION_SYNC_EXEC_INTERRUPTED";

 private static final String SYNC_EXEC_NOT_SUCCESSFUL = "SYNC_EXEC_NOT_SUCCESSFUL";

 private static final String SYNC_EXEC_INTERRUPTED = "SYNC_EXEC_INTERRUPTED";

 public RAPDisplayTools(Display display) {
  // Same defaults as the static timeouts: create 50 s, finish 30 s, notification 15 s, general 20
  // s.
  this(display, 50000l, 30000l, 15000l, 20000l);
 }

 public RAPDisplayTools(Display display, long createTimeout, long finishTimeout, long notificationTimeout, long timeout) {
  this.display = display;
  CREATE_TIMEOUT = createTimeout;
  FINISH_TIMEOUT = finishTimeout;
  NOTIFICATION_TIMEOUT = notificationTimeout;
  TIMEOUT = timeout;
  this.logger = LoggerTools.getLogger(this);

  // get the workbench
  display.asyncExec(new Runnable() {

   public void run() {
    // Runs later on the display thread, so right after construction the field is still null.
    workbench = (Workbench) PlatformUI.getWorkbench();
    logger.info("Set workbench to " + workbench);
   }
  });
 }

 /**
  * Posts without waiting. If the workbench is closing or not running, it logs a warning and
  * returns false instead.
  */
 public boolean asyncExec(Runnable runnable) {
  boolean ret = false;
  if (isDisplayThreadDispatching()) {
   display.asyncExec(runnable);
   ret = true;
  } else {
   logger.warning("Ignored asyncExec! " + runnable);
  }
  return ret;
 }

 /**
  * Blocks until the runnable has run on the display thread, with no timeout.
  */
 public boolean syncExec(Runnable runnable) {
  boolean ret = false;
  if (isDisplayThreadDispatching()) {
   display.syncExec(runnable);
   ret = true;
  } else {
   logger.warning("Ignored syncExec! " + runnable);
  }
  return ret;
 }

 /**
  * Uses the same waiting scheme as the static variant, but returns false without running anything
  * when the workbench is closing or stopped.
  */
 public boolean syncExecuted(final Runnable runnable, long timeout) throws InterruptedException {
  boolean ret = false;
  // for preventing a potential race condition
  final boolean[] waiting = new boolean[] { true };
  final CountDownLatch asyncExecTermination = new CountDownLatch(1);
  if (isDisplayThreadDispatching()) {
   if (Thread.currentThread() == display.getThread()) {
    display.syncExec(runnable);
    ret = true;
   } else {
    display.asyncExec(new Runnable() {

     public void run() {
      // prevent a potential race condition
      if (waiting[0]) {
       runnable.run();
       asyncExecTermination.countDown();
      }
     }
    });
    try {
     ret = asyncExecTermination.await(timeout, TimeUnit.MILLISECONDS);
     waiting[0] = false;
    } catch (InterruptedException ie) {
     waiting[0] = false;
     throw ie;
    }
   }
  } else {
   logger.warning("Ignored syncExecuted! " + runnable);
  }
  return ret;
 }

 /**
  * Uses the constructor's create timeout. A call skipped because the workbench is down also
  * returns false here, so it throws as well.
  */
 public void syncExecutedForCreationAFE(Runnable runnable) {
  try {
   if (syncExecuted(runnable, CREATE_TIMEOUT) == false) {
    String msg = "Sync execution for creation was not successful.";
    throw new ApplicationFailedException(msg, CREATE_SYNC_EXEC_NOT_SUCCESSFUL, CREATE_NOT_EXECUTED);
   }
  } catch (InterruptedException e) {
   String msg = "Sync execution for creation was interrupted.";
   throw new ApplicationFailedException(msg, CREATE_SYNC_EXEC_INTERRUPTED, CREATE_INTERRUPTED, e);
  }
 }

 /**
  * Returns false on a timeout, on an interrupt, or when the workbench is not running.
  */
 public boolean syncExecutedForFinish(Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(runnable, FINISH_TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 public boolean syncExecutedForNotification(Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(runnable, NOTIFICATION_TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 public boolean syncExecuted(Runnable runnable) {
  boolean executed = false;
  try {
   executed = syncExecuted(runnable, TIMEOUT);
  } catch (InterruptedException e) {
   // nothing to do
  }
  return executed;
 }

 /**
  * Instance form of syncExecutedIgnored: it uses the general timeout and the instance logger.
  */
 public void syncExecutedIgnored(Runnable runnable) {
  try {
   if (syncExecuted(runnable, TIMEOUT) == false) {
    String msg = String.format("The runnable '%s' could not be executed synchronously. It will be ignored!", runnable);
    logger.warning(msg);
   } else {
    logger.fine(String.format("The runnable '%s' was executed successfully.", runnable));
   }
  } catch (InterruptedException e) {
   String msg = String.format("The runnable '%s' was interrupted during synchronous execution. It will be ignored!", runnable);
   logger.warning(msg);
  }
 }

 /**
  * Answers false only when a workbench is known and is closing or no longer running. While
  * workbench is still null, for example just after construction, it answers true.
  */
 public boolean isDisplayThreadDispatching() {
  if (workbench != null && (workbench.isClosing() || !workbench.isRunning()))
   return false;

  return true;
 }
}
