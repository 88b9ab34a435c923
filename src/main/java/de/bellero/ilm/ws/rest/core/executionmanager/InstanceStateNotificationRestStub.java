package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFailedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedRestData;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * REST stub, which notifies about instance states using REST/HTTP.
 */
public class InstanceStateNotificationRestStub extends AbstractRestStub implements InstanceStateCallback {

  /**
   * Shared across stubs: maps each stub identifier to its notification URL, so a resumed instance
   * can be handed to another stub's endpoint.
   */
  protected final Map<UUID, URL> allRestStubs;

  protected final UUID id;


  /**
   * Typical constructor.
   *
   * @param url         The URL of the instance state notification endpoint.
   * @param om          Supplier of a customised JSON object mapper.
   * @param allRestStubs  Map of all instance state notification REST stubs.
   * @param logService  A logging adapter.
   */
  public InstanceStateNotificationRestStub( URL url, Supplier<ObjectMapper> om, Map<UUID, URL> allRestStubs, LogService logService ) {
    super(url, "6.0.0", om, logService);
    this.allRestStubs = allRestStubs;
    this.id = UUIDTools.createRandomUUID();
    // Registered on construction so that instanceResumed of any stub can resolve this stub's
    // identifier to its URL.
    this.allRestStubs.put(id, url);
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
    // Finishing ends this registration. It is removed before sending, so the entry is gone even if
    // the notification then fails.
    allRestStubs.remove(getId());

    notify( "instance-finish", InstanceFinishedData.class, ifn, instId );
  }


  @Override
  public void instanceSuspended( UUID  instId // instance identifier
      ) {
    // Suspension keeps the registration, since the instance may be resumed and notified through
    // this stub again.
    notify( "instance-suspension", UUID.class, instId, instId );
  }


  @Override
  public void instanceResumed(UUID  instId,    // instance identifier
                              List<URI> newListener,
                              UUID iscId
      ) {
    // copy parameter values into rpc object
    InstanceResumedRestData ird = new InstanceResumedRestData();
    ird.instId = instId;
    ird.newListener = newListener;
    // Lookup and removal happen under the map's lock. If iscId is this stub's own identifier, the
    // entry stays because this stub keeps serving the instance; an unknown iscId leaves
    // notificationCallback null.
    synchronized ( allRestStubs ) {
      ird.notificationCallback = allRestStubs.get(iscId);
      if ( ! getId().equals(iscId) ) {
        allRestStubs.remove(getId());
      }
    }

    notify( "instance-continuation", InstanceResumedData.class, ird, instId );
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
    // A failed instance ends the registration just like a finished one.
    allRestStubs.remove(getId());

    notify( "instance-failure", InstanceFinishedData.class, ifn, instId );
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
    // activity is dereferenced here, so a null activity throws NullPointerException before any
    // request is built.
    aspn.instId = activity.instanceId;
    aspn.activity = activity;
    aspn.termTime = termTime;
    aspn.agent = agent;
    aspn.rtMgr = rtMgr;
    aspn.rtmResolved = rtmResolved;

    notify( "autostart-pending", AutoStartPendingData.class, aspn, activity.instanceId );
  }


  /**
   * Sends one notification synchronously as a JSON POST to the path below the stub's URL. A
   * serialisation failure or a 5xx response becomes an InternalServiceException, and the response
   * body is ignored.
   */
  protected <T> void notify( String path, Class<T> isnClass, T isn, UUID instId ) {
    Request req = post( path );

    // set the instance state notification as JSON body/entity
    try {
      req.setBody( getJsonFor( isnClass, isn ) );
    } catch ( IOException ioe ) {
      String msg = "Creating the JSON string failed for instance state notification (ID: '%s', path: '%s') to be sent as body via '%s'.";
      msg = String.format( msg, instId, path, req );
      throw new InternalServiceException( msg, ioe );
    }

    // any code in the server error range leads to the given exception (IlmException)
    req.addExceptionalResponse( Response.Status.Family.SERVER_ERROR, true, IlmException.class );

    try {
      req.getVoidResponse();
    } catch ( IlmException ie ) {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format( msg, req );
      throw new InternalServiceException( msg, ie );
    }
  }
}
