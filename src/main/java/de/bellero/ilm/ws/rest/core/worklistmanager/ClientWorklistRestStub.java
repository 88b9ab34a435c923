/*
 * Server-side ClientWorklistCallback that turns each worklist update into one HTTP POST against
 * the client's callback URL, using the request helpers of AbstractRestStub. Both callback methods
 * funnel into notify and differ only in their path constant and body type. The worklist id fixed
 * at construction is attached to every request.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * REST stub, which sends the updates of a client worklist to the {@link ClientWorklistRest}
 * callback of the client using REST/HTTP.
 */
public class ClientWorklistRestStub extends AbstractRestStub implements ClientWorklistCallback {

  /** The ID of the client worklist, sent with every update. */
  protected final Long clientWorklistId;

  public ClientWorklistRestStub(Long clientWorklistId, URL url, Supplier<ObjectMapper> om, LogService logService) {
    super(url, WorklistManagerRest.VERSION, om, logService);
    // The id is not checked for null, so a null id would be sent as the text "null" by
    // String.valueOf.
    this.clientWorklistId = clientWorklistId;
  }

  @Override
  public void updateWorklist(WorklistUpdate update) {
    notify(ClientWorklistRest.PATH_UPDATE, WorklistUpdate.class, update);
  }

  @Override
  public void updateAvailable(WorklistUpdateNotification wun) {
    notify(ClientWorklistRest.PATH_UPDATE_NOTIFICATION, WorklistUpdateNotification.class, wun);
  }

  /**
   * Sends one update synchronously as a JSON POST to the path below the stub's URL. A serialisation
   * failure or a 5xx response becomes an InternalServiceException, and the response body is ignored.
   */
  protected <T> void notify(String path, Class<T> cls, T data) {
    Request req = post(path);
    // String.valueOf(Object) is the overload chosen for the Long; for example, id 42 becomes the
    // query value "42".
    req.addQueryParam("clientWorklistId", String.valueOf(clientWorklistId));

    try {
      req.setBody(getJsonFor(cls, data));
    } catch (IOException ioe) {
      String msg = "Creating the JSON string failed for the update of client worklist %d to be sent as body via '%s'.";
      // The request's string form goes into the message to identify the target.
      msg = String.format(msg, clientWorklistId, req);
      throw new InternalServiceException(msg, ioe);
    }

    // This is registered before sending, so any 5xx answer is raised as IlmException and converted
    // below; this call covers no other status family.
    req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);

    try {
      req.getVoidResponse();
    } catch (IlmException ie) {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      // Both failure paths end in an unchecked InternalServiceException with the cause attached,
      // so callers of updateWorklist and updateAvailable face no checked exception.
      throw new InternalServiceException(msg, ie);
    }
  }
}
