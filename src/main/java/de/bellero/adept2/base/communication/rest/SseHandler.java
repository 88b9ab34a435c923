/*
 * Keeps a registry of open server-sent-event connections keyed by random UUIDs and sends events
 * over them. initSse must run first: it registers the Sse factory and sink with a per-connection
 * event counter, sends a connection-established event whose data is the new id, and waits for that
 * send. Later callers pass the id to getNewSseEventBuilder to build an event and to sentEvent to
 * number and send it, and both of these drop a sink they find closed. If setup fails, the
 * connection is removed, the error is sent as JSON and the sink is closed.
 */
package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Triple;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent.Builder;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

public class SseHandler
{
  public static final String SSE_NAME_CONN_ESTABLISHED = "SseConnectionEstablished";

  protected final Logger logger;
  /**
   * Each value holds the Sse used to build events, the sink to send on, and the counter that
   * supplies consecutive event ids starting at 0. The concurrent map lets several threads
   * register, send and unregister at once.
   */
  protected final Map<UUID, Triple<Sse, SseEventSink, AtomicLong>> sseMap;
  /**
   * Reconnect delay, in milliseconds, attached to each event; any negative value leaves the field
   * out.
   */
  protected final long sseReconnectDelay;


  public SseHandler(long sseReconnectDelay, LogService logService)
  {
    logger = logService.getClassSpecificJulLogger(getClass());
    sseMap = new ConcurrentHashMap<>();
    this.sseReconnectDelay = sseReconnectDelay;
  }


  public UUID initSse(Sse sse, SseEventSink sink)
  {
    ArgChecks.notNull(sse, "sse");
    ArgChecks.notNull(sink, "sink");

    Triple<Sse, SseEventSink, AtomicLong> curr = null;
    Triple<Sse, SseEventSink, AtomicLong> newSse = new Triple<>(sse, sink, new AtomicLong());
    UUID sseId;
    // The entry is registered before sending so that sendThrowable can remove it on failure. If a
    // freshly drawn UUID already exists, putIfAbsent returns the old entry and the loop draws
    // again.
    do
    {
      sseId = UUID.randomUUID();
      curr = sseMap.putIfAbsent(sseId, newSse);
    }
    while (curr != null);

    String eventName = SSE_NAME_CONN_ESTABLISHED;
    Builder builder = sse.newEventBuilder();
    // The first event of a connection takes id 0 from the counter, so events sent later through
    // sentEvent start at 1.
    builder.name(eventName).id(Long.toString(newSse.getThird().getAndIncrement()));
    if (0 <= sseReconnectDelay)
    {
      builder.reconnectDelay(sseReconnectDelay);
    }
    builder.data(sseId.toString());
    
    try
    {
      Future<?> future = sink.send(builder.build()).toCompletableFuture();
      // Blocks the caller for up to one minute; the id is returned only after the event was sent.
      future.get(1, TimeUnit.MINUTES); // wait for sending to succeed or fail
  
      if (logger.isLoggable(Level.FINE))
      {
        String msg = "Sent a %s via SSE to %s (%s).";
        msg = String.format(msg, eventName, sseId, sink);
        logger.fine(msg);
      }
      return sseId;
    }
    catch (RuntimeException re)
    {
      throw sendThrowable(eventName, sseId, builder, sink, re);
    }
    catch (Error err)
    {
      throw sendThrowable(eventName, sseId, builder, sink, err);
    }
    catch (InterruptedException | ExecutionException | TimeoutException e)
    {
      // An ExecutionException is unwrapped so that a RuntimeException or Error raised while
      // sending is rethrown as itself. Checked causes, interruption and timeout are wrapped in a
      // ServiceConnectionException with a matching message.
      Throwable t;
      if (e instanceof ExecutionException)
      {
        t = e.getCause();
      }
      else {
        t = e;
      }
      if (t instanceof RuntimeException)
      {
        throw sendThrowable(eventName, sseId, builder, sink, (RuntimeException) t);
      }
      if (t instanceof Error)
      {
        throw sendThrowable(eventName, sseId, builder, sink, (Error) t);
      }

      String msg;
      if (e instanceof InterruptedException)
      {
        msg = "Interrupted while waiting for sending the asynchronous %s to %s (%s).";
      }
      else if (e instanceof TimeoutException)
      {
        msg = "Sending the %s asynchronously did not succeed within one minute to %s (%s).";
      }
      else
      {
        msg = "Sending the %s to %s (%s) failed with an unexpected exception. Wrapping \u00ect in a " + //
            ServiceConnectionException.class.getSimpleName() + ".";
      }
      msg = String.format(msg, eventName, sseId, sink);
      throw sendThrowable(eventName, sseId, builder, sink, new ServiceConnectionException(msg, t));
    }
  }


  /**
   * Returns the throwable instead of throwing it, so callers can write throw sendThrowable(...)
   * and keep its static type, which lets unchecked types pass without a throws clause. The builder
   * is reused, so the error event keeps the name and id of the event that failed.
   */
  @SuppressWarnings("java:S112")
  private <T extends Throwable> T sendThrowable(String eventName, UUID sseId, Builder builder, SseEventSink sink,
      T t)
  {
    sseMap.remove(sseId);
    try
    {
      // sending the throwable via SSE as JSON, then closing the sink
      builder.mediaType(MediaType.APPLICATION_JSON_TYPE).data(t);
      // The sink is closed once this send completes, whether it succeeded or failed.
      sink.send(builder.build()).whenComplete((r, x) -> sink.close());
    }
    catch (Throwable innerT)
    {
      if (logger.isLoggable(Level.INFO))
      {
        String msg = "A throwable ('%s: %s') occurred while initialising SSE (%s) to %s (%s). " + //
            "Sending the throwable via SSE failed too. Closing the sink, the " + //
            "client will not be informed otherwise. The following exception occurred " + //
            "when trying to send the first exception: ";
        msg = String.format(msg, t.getClass().getName(), t.getMessage(), eventName, sseId, sink);
        logger.log(Level.INFO, msg, innerT);
      }

      // Sending threw before any completion handler was attached, so the sink is closed here
      // directly.
      try
      {
        sink.close();
      }
      catch (Throwable e)
      {
        if (logger.isLoggable(Level.WARNING))
        {
          String msg = "A throwable ('%s: %s') occurred while initialising SSE (%s) to %s (%s). " + //
              "Sending the throwable via SSE failed too ('%s: %s'). Closing the sink also failed. " + //
              "The client will not be informed. The following exception occurred " + //
              "when trying to close the sink: ";
          msg = String.format(msg, t.getClass().getName(), t.getMessage(), eventName, sseId, sink,
              innerT.getClass().getName(), innerT.getMessage());
          logger.log(Level.WARNING, msg, e);
        }
      }
    }
    return t;
  }


  public Builder getNewSseEventBuilder(UUID sseId)
  {
    ArgChecks.notNull(sseId, "sseId");
    Triple<Sse, SseEventSink, AtomicLong> sse = sseMap.get(sseId);

    Builder ret = null;
    // Returns null both for an unknown id and for a closed sink; a closed sink is also
    // unregistered.
    if ((sse != null) && sse.getSecond().isClosed())
    {
      // the sink has been closed meanwhile, drop it
      unregisterAndCloseSse(sseId);
      sse = null;
    }

    if (sse != null)
    {
      ret = sse.getFirst().newEventBuilder();
    }
    return ret;
  }


  /**
   * Replaces any id already set on the builder with the connection's next counter value, so ids
   * stay consecutive per connection. Returns the send future, or null when the id is unknown or
   * its sink was found closed and dropped. A null sseId makes the ConcurrentHashMap lookup throw
   * NullPointerException.
   */
  public Future<?> sentEvent(UUID sseId, Builder builder)
  {
    Triple<Sse, SseEventSink, AtomicLong> sse = sseMap.get(sseId);

    Future<?> ret = null;
    if ((sse != null) && sse.getSecond().isClosed())
    {
      // the sink has been closed meanwhile, drop it
      unregisterAndCloseSse(sseId);
      sse = null;
    }

    if (sse != null)
    {
      builder.id(Long.toString(sse.getThird().getAndIncrement()));
      if (0 <= sseReconnectDelay)
      {
        builder.reconnectDelay(sseReconnectDelay);
      }

      ret = sse.getSecond().send(builder.build()).toCompletableFuture();
    }
    return ret;
  }


  /**
   * Returns true only if the id was registered; a sink that is already closed is removed without
   * being closed again.
   */
  public boolean unregisterAndCloseSse(UUID sseId)
  {
    ArgChecks.notNull(sseId, "sseId");
    Triple<Sse, SseEventSink, AtomicLong> ret = sseMap.remove(sseId);
    if ((ret != null) && !ret.getSecond().isClosed())
    {
      ret.getSecond().close();
    }
    if (ret != null)
    {
      return true;
    }
    return false;
  }
}
