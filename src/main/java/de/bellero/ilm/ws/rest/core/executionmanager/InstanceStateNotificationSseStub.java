/*
 * Implements the instance state callback by pushing each state change as a named JSON server-sent
 * event over one SSE connection. Each stub registers its random id against its connection id in a
 * map shared with other stubs, and drops that entry once the instance finishes, fails, or resumes
 * under another callback. instanceResumed reads the shared map to tell the receiver which
 * connection the resumed instance reports to. Every callback ends in notify, which builds the
 * event, sends it and blocks until it is written, turning closed connections, interrupts, timeouts
 * and checked send failures into ServiceConnectionException.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.ws.rest.base.service.AbstractSseStub;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFailedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedSseData;

import java.net.URI;
import java.util.List;
import java.util.Map;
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
 * REST stub, which notifies about instance states using SSE.
 */
public class InstanceStateNotificationSseStub extends AbstractSseStub implements InstanceStateCallback {

  /**
   * Shared by all SSE stubs, keyed by stub id with the SSE connection id as value; instanceResumed
   * of any stub may read another stub's entry.
   */
  protected final Map<UUID, UUID> allSseStubs;

  /**
   * Random per stub, so each stub gets its own entry in the shared map.
   */
  protected final UUID id;


  /**
   * Typical constructor.
   *
   * @param sseConn       The identifier of the SSE connection, which the stub is about to use.
   * @param sseHandler    The SSE handler managing all SSE connections known to the service.
   * @param om            Supplier of a customised JSON object mapper.
   * @param allSseStubs   Map of all instance state notification SSE stubs.
   * @param logService  A logging adapter.
   */
  public InstanceStateNotificationSseStub( UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> om, Map<UUID, UUID> allSseStubs, LogService logService ) {
    super( sseConn, sseHandler, om, logService );
    this.allSseStubs = allSseStubs;
    this.id = UUIDTools.createRandomUUID();
    // Registering here lets instanceResumed in another stub resolve this stub's connection from
    // its id.
    this.allSseStubs.put(id, sseConn);
  }


  @Override
  public UUID getId() {
    return id;
  }


  @Override
  public void instanceFinished( UUID   instId,  // instance identifier
                                DataContainer dc      // variable values of that instance
      ) {
    // copy parameter values into rpc object
    InstanceFinishedData ifn = new InstanceFinishedData();
    ifn.instId = instId;
    ifn.dc = dc;
    // The entry is removed before sending, so it is gone even if notify then throws.
    allSseStubs.remove(getId());

    notify( "instance-finished", InstanceFinishedData.class, ifn, instId );
  }


  @Override
  public void instanceSuspended( UUID  instId // instance identifier
      ) {
    // The payload is just the instance id; the registration stays, since a suspended instance can
    // still resume.
    notify( "instance-suspended", UUID.class, instId, instId );
  }


  @Override
  public void instanceResumed(UUID  instId,    // instance identifier
                              List<URI> newListener,
                              UUID iscId
      ) {
    // copy parameter values into rpc object
    InstanceResumedSseData ird = new InstanceResumedSseData();
    ird.instId = instId;
    ird.newListener = newListener;
    // Holding the map's lock keeps the lookup of the new callback and the removal of this stub's
    // entry together for other code locking the same map.
    synchronized ( allSseStubs ) {
      // Yields null when iscId is not registered, and then the event carries no connection. If
      // iscId is this stub's own id, its own connection is sent.
      ird.sseConn = allSseStubs.get(iscId);
      // Only when the instance resumes under a different callback does this stub stop being its
      // listener and leave the map.
      if (! getId().equals(iscId) ) {
        allSseStubs.remove(getId());
      }
    }

    notify( "instance-resumed", InstanceResumedData.class, ird, instId );
  }


  @Override
  public void instanceFailed( UUID   instId,
                              DataContainer dc,
                              Long   errorCode,
                              String errorMessage,
                              String state) {
    // copy parameter values into rpc object
    InstanceFailedData ifn = new InstanceFailedData();
    ifn.instId = instId;
    ifn.dc = dc;
    ifn.errorCode = errorCode;
    ifn.errorMessage = errorMessage;
    ifn.state = state;
    allSseStubs.remove(getId());

    notify( "instance-failed", InstanceFailedData.class, ifn, instId );
  }


  @Override
  public void autoStartPending( EbpInstanceReference          activity,  // activity instance
                                Long                          termTime,
                                QualifiedAgent                agent,
                                List<URI>                 rtMgr,
                                Boolean                       rtmResolved
      ) {
    // copy parameter values into rpc object
    AutoStartPendingData aspn = new AutoStartPendingData();
    // activity is dereferenced here, so a null activity fails with a NullPointerException before
    // anything is sent.
    aspn.instId = activity.instanceId;
    aspn.activity = activity;
    aspn.termTime = termTime;
    aspn.agent = agent;
    aspn.rtMgr = rtMgr;
    aspn.rtmResolved = rtmResolved;

    notify( "autostart-pending", AutoStartPendingData.class, aspn, activity.instanceId );
  }


  protected <T> void notify( String name, Class<T> isnClass, T isn, UUID instId ) {
    // The label, e.g. "instance-failed for instance state notification (ID: <instId>)", is reused
    // by every log line and exception message below.
    String event = "%s for instance state notification (ID: %s)";
    event = String.format( event, name, instId );

    if ( logger.isLoggable( Level.FINER ) ) {
      String msg = "About to send a %s via SSE.";
      msg = String.format( msg, event );
      logger.finer( msg );
    }

    // create and configure the event to send
    OutboundSseEvent.Builder builder = getNewSseEventBuilder();

    // A null builder is taken to mean the client closed the connection; throwing lets the
    // engine-side caller see that the notification was not delivered.
    if ( builder == null ) {
      String msg = "Sending the %s SSE failed. The client has closed the connection. "
          + "The instance state notification will not get through, the sender will get a ServiceConnectionException.";
      msg = String.format( msg, event );

      if ( logger.isLoggable( Level.INFO ) ) {
        logger.info( msg );
      }

      throw new ServiceConnectionException( msg );
    }

    // The name set here is the SSE event name, which clients can dispatch on; the payload is
    // serialized as JSON using isnClass.
    builder.mediaType( MediaType.APPLICATION_JSON_TYPE )
           .name( name )
           .data( isnClass, isn );

    // send the event and wait for it to be sent
    Future<?> res = sendEvent( builder );

    // A null future is handled like a null builder, as a closed connection.
    if ( res == null ) {
      String msg = "Sending the %s SSE failed. The client has closed the connection. "
          + "The instance state notification will not get through, the sender will get a ServiceConnectionException.";
      msg = String.format( msg, event );

      if ( logger.isLoggable( Level.INFO ) ) {
        logger.info( msg );
      }

      throw new ServiceConnectionException( msg );
    }

    try {
      // Blocks the calling thread for at most one minute, so callbacks only return after the event
      // is written or the wait fails.
      res.get( 1, TimeUnit.MINUTES );

      if ( logger.isLoggable( Level.FINE ) ) {
        String msg = "Sent a %s via SSE.";
        msg = String.format( msg, event );
        logger.fine( msg );
      }
    // forward runtime exceptions and errors unchanged
    } catch ( RuntimeException re ) {
      throw re;
    } catch ( Error err ) {
      throw err;
    } catch ( InterruptedException | ExecutionException | TimeoutException e ) {
      // For an ExecutionException the cause is inspected, since it carries the real failure of the
      // asynchronous send.
      Throwable t;

      if ( e instanceof ExecutionException ) {
        t = e.getCause();
      } else {
        t = e;
      }

      // Unchecked causes are rethrown unchanged, so only checked failures, interrupts and timeouts
      // get wrapped.
      if ( t instanceof RuntimeException ) {
        throw (RuntimeException) t;
      } else if ( t instanceof Error ) {
        throw (Error) t;
      }

      String msg;

      // An ExecutionException whose cause is checked falls through to the generic message in the
      // last branch.
      if ( e instanceof InterruptedException ) {
        msg = "Interrupted while waiting for sending the asynchronous %s. Forwarding a ServiceConnectionException.";
      } else if ( e instanceof TimeoutException ) {
        msg = "Sending the %s asynchronously did not succeed within one minute. Forwarding a ServiceConnectionException.";
      } else {
        msg = "Sending the %s failed with an unexpected exception. Wrapping \u00ect in a ServiceConnectionException.";
      }

      msg = String.format( msg, event );

      // t is the unwrapped cause for an execution failure and the caught exception itself for an
      // interrupt or timeout.
      throw new ServiceConnectionException( msg, t );
    }
  }
}
