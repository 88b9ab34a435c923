/*
 * An HTML GUI context whose requests are delivered through an HTTPService, where it is registered
 * under a session ID, and which replaces itself with a TransferredURLContext when serialised. The
 * constructor seeds that URL context with the activity, process reference, session ID and
 * execution context. setBaseURL rebuilds it with the base URL, and writeReplace hands it to
 * serialisation in place of this object. close deregisters the session ID from the HTTP service.
 */
package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;

import java.io.Serializable;
import java.net.URL;

public class RemoteHTMLContext extends AbstractHTMLContext implements URLContext, Serializable {

  private static final long serialVersionUID = 496100209011803047L;

  /** The session token used to access the HTTP service. */
  protected final SessionToken session;

  /** The associated HTTP Service */
  protected final HTTPService httpService;

  /** The serialisable URL context this context is replaced with. */
  protected TransferredURLContext urlContext;

  /**
   * The session ID under which this context is associated at the
   * {@link HTTPService}.
   */
  protected final String sessionID;

  /**
   * Constructor.
   * 
   * @param thread the thread this context runs in
   * @param session the session
   * @param httpService http service
   * @param sessionID session id
   * @param activityInstance activity instance
   * @param ebpInstanceReference ebp instance reference
   * @param executionContext execution context
   */
  public RemoteHTMLContext(Thread thread, SessionToken session, HTTPService httpService, String sessionID, ActivityInstance activityInstance,
      EBPInstanceReference ebpInstanceReference, ExecutionContext executionContext) {
    super(thread);
    this.session = session;
    this.httpService = httpService;
    this.sessionID = sessionID;
    // The first argument is null because no earlier URL context exists yet; setBaseURL later
    // passes the current one together with the base URL.
    this.urlContext = new TransferredURLContext(null, activityInstance, ebpInstanceReference, sessionID, executionContext);
  }

  @Override
  public void close() {
    // close only deregisters, undoing the registration that RemoteHTMLGUIManager makes with the
    // same session token and session ID.
    httpService.deregisterReplyHandler(session, sessionID);
  }

  @Override
  public void setBaseURL(URL baseURL, String resName) {
    super.setBaseURL(baseURL, resName);
    // Each call replaces urlContext, so a later serialisation carries the most recently set base
    // URL.
    this.urlContext = new TransferredURLContext(this.urlContext, baseURL);
  }

  /**
   * Java serialisation calls this private hook, so a serialised RemoteHTMLContext arrives as the
   * current TransferredURLContext, and the session token, HTTP service and other fields of this
   * object are not written.
   */
  private Object writeReplace() {
    return urlContext;
  }
}
