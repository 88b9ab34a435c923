/*
 * Listens to Jersey request events and logs each exception raised while handling a request, tagged
 * with a server log id. onRequest hands back this same instance for each request, so one shared
 * listener handles all of them. An expected exception reuses the log id carried by its response
 * exception and is logged at INFO. Any other exception gets its id from the ExceptionHandler and
 * is logged at WARNING.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.webservice.StackSuppressingException;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class ExceptionLogger implements ApplicationEventListener, RequestEventListener
{
  protected final Logger logger;
  protected final ExceptionHandler excpHandler;


  public ExceptionLogger(ExceptionHandler excpHandler, LogService logService)
  {
    logger = logService.getClassSpecificJulLogger(getClass());
    this.excpHandler = excpHandler;
  }


  @Override
  public void onEvent(ApplicationEvent event)
  {
    // application events are ignored
  }


  @Override
  public RequestEventListener onRequest(RequestEvent event)
  {
    return this;
  }


  @Override
  public void onEvent(RequestEvent event)
  {
    if (RequestEvent.Type.ON_EXCEPTION == event.getType())
    {
      Throwable t = event.getException();
      // The thrown exception may be wrapped in MappableException, possibly several times; the loop
      // peels these off so that the inner cause decides the level and the id.
      while (t instanceof MappableException)
      {
        t = t.getCause();
      }

      StackSuppressingException responseException = null;
      UUID serverLogId;
      String msg;
      Level level;
      if (t instanceof ExceptionHandler.ExpectedException)
      {
        responseException = ((ExceptionHandler.ExpectedException) t).getResponseException();
        serverLogId = responseException.getLogId();
        msg = "An expected exception occurred. Its serverLogId is '%s'.";
        level = Level.INFO;
      }
      else
      {
        serverLogId = excpHandler.getServerLogId(t);
        msg = "An unexpected exception occurred. Its serverLogId is '%s'.";
        level = Level.WARNING;
      }
      logException(getClass(), logger, level, msg, t, serverLogId);
    }
  }


  /**
   * The message must contain one %s, which receives the log id. The record's timestamp is taken
   * from the id's most significant 64 bits rather than the current time. Its source class is set
   * to loggingClass so that the record names the caller.
   */
  public static void logException(Class<?> loggingClass, Logger logger, Level level, String msg, Throwable t,
      UUID serverLogId)
  {
    if (logger.isLoggable(level))
    {
      LogRecord lr = new LogRecord(level, String.format(msg, serverLogId));
      lr.setSourceClassName(loggingClass.getName());
      lr.setLoggerName(logger.getName());
      lr.setMillis(serverLogId.getMostSignificantBits());
      lr.setThrown(t);
      logger.log(lr);
    }
  }
}
