/*
 * Base for stubs that deliver their calls as server-sent events. Each stub is bound at
 * construction to one SSE connection ID and the handler that owns that connection. Subclasses take
 * a builder from getNewSseEventBuilder, fill it in, and pass it to sendEvent. Both steps go
 * through the handler with the same connection ID.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import javax.ws.rs.sse.OutboundSseEvent;

/**
 * Abstract implementation of an ILM stub which sends its calls as server-sent events through an
 * SSE connection registered at the {@link SseHandler}.
 */
public abstract class AbstractSseStub extends AbstractStub {

  /** The identifier of the SSE connection used by this stub. */
  protected final UUID sseConn;

  /** The SSE handler managing the SSE connections of the service. */
  protected final SseHandler sseHandler;

  /**
   * The object mapper supplier and log service go to AbstractStub. Only the SSE connection and
   * handler are kept here.
   */
  protected AbstractSseStub(UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om, LogService logService) {
    super(om, logService);
    // Both fields are final and checked here, so every event of this stub goes through this one
    // connection.
    this.sseConn = ArgChecks.notNull(sseConn, "sseConn");
    this.sseHandler = ArgChecks.notNull(sseHandler, "sseHandler");
  }

  /**
   * @return a new event builder for the SSE connection, null if the client has closed the connection
   */
  protected OutboundSseEvent.Builder getNewSseEventBuilder() {
    // A null result means the connection is gone. A subclass must check it before building an
    // event.
    return sseHandler.getNewSseEventBuilder(sseConn);
  }

  /**
   * Sends the built event through the SSE connection.
   *
   * @param builder the event builder
   * @return the future of the sending, null if the client has closed the connection
   */
  protected Future<?> sendEvent(OutboundSseEvent.Builder builder) {
    // Delegates to the handler's sentEvent with the stored connection. Callers must check for null
    // before waiting on the future.
    return sseHandler.sentEvent(sseConn, builder);
  }
}
