/*
 * Pushes client worklist changes to a client over an SSE connection owned by AbstractSseStub. Both
 * callback methods go through send. It takes a fresh event builder from the base class, fills it
 * with a JSON payload, the event name and the worklist ID, and hands it back to the base class to
 * send. It then blocks until the asynchronous send finishes. Any failure reaches the caller of the
 * callback, either as a ServiceConnectionException or as the unchecked exception the send itself
 * raised.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.OutboundSseEvent;

/**
 * SSE stub, which sends the updates of a client worklist as server-sent events named
 * 'client-worklist-update' resp. 'client-worklist-update-notification'. The comment of each event
 * holds the ID of the client worklist, so one SSE connection can serve several client worklists.
 */
public class ClientWorklistSseStub extends AbstractSseStub implements ClientWorklistCallback {

  /**
   * The event names reuse the REST path constants, so each event carries the same name as the path
   * of the matching ClientWorklistRest operation.
   */
  public static final String SSE_NAME_UPDATE = ClientWorklistRest.PATH_UPDATE;

  public static final String SSE_NAME_UPDATE_NOTIFICATION = ClientWorklistRest.PATH_UPDATE_NOTIFICATION;

  /** The ID of the client worklist, sent with every update. */
  protected final Long clientWorklistId;

  /**
   * The connection ID, SSE handler, mapper supplier and log service go to the base class; the
   * worklist ID is kept only to tag events and messages.
   */
  public ClientWorklistSseStub(Long clientWorklistId, UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om,
      LogService logService) {
    super(sseConn, sseHandler, om, logService);
    this.clientWorklistId = clientWorklistId;
  }

  @Override
  public void updateWorklist(WorklistUpdate update) {
    send(SSE_NAME_UPDATE, WorklistUpdate.class, update);
  }

  @Override
  public void updateAvailable(WorklistUpdateNotification wun) {
    send(SSE_NAME_UPDATE_NOTIFICATION, WorklistUpdateNotification.class, wun);
  }

  /**
   * Sends one event and waits up to one minute for it to be sent. A closed connection, a timeout or
   * an interruption becomes a ServiceConnectionException.
   */
  protected <T> void send(String name, Class<T> cls, T data) {
    // This label is used only in log and exception messages. For worklist 7 it reads as the event
    // name followed by "for client worklist 7", and a null ID prints as null.
    String event = String.format("%s for client worklist %d", name, clientWorklistId);

    // null if the client has closed the connection
    OutboundSseEvent.Builder builder = getNewSseEventBuilder();
    if (builder == null) {
      String msg = String.format("Sending the %s SSE failed. The client has closed the connection.", event);
      if (logger.isLoggable(Level.INFO)) {
        logger.info(msg);
      }
      throw new ServiceConnectionException(msg);
    }

    builder
        .mediaType(MediaType.APPLICATION_JSON_TYPE)
        .name(name)
        .comment(String.valueOf(clientWorklistId))
        .data(cls, data);

    // null if the client has closed the connection
    Future<?> res = sendEvent(builder);
    if (res == null) {
      String msg = String.format("Sending the %s SSE failed. The client has closed the connection.", event);
      if (logger.isLoggable(Level.INFO)) {
        logger.info(msg);
      }
      throw new ServiceConnectionException(msg);
    }

    try {
      res.get(1, TimeUnit.MINUTES);
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(String.format("Sent a %s via SSE.", event));
      }
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      // An ExecutionException only wraps what failed during sending, so its cause is unwrapped,
      // while an interruption or a timeout is kept as it is. Unchecked causes are rethrown
      // unchanged.
      Throwable t = (e instanceof ExecutionException) ? e.getCause() : e;
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      String msg = String.format("Sending the %s asynchronously failed.", event);
      throw new ServiceConnectionException(msg, t);
    }
  }
}
