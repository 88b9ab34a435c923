/*
 * Chooses the GUI context an activity instance runs with, based on the context ID the activity
 * reports. "HTMLContext" builds a RemoteHTMLContext backed by the session's HTTPService and
 * registers it as the reply handler for the session ID. "NullContext", or no ID at all, gives a
 * NullGUIContext. Any other ID is rejected with GUIContextUnavailableException.
 */
package de.bellero.adept2.ui.guimanager;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.gui.AbstractGUIManager;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.ui.htmlgui.RemoteHTMLContext;
import de.bellero.adept2.ui.htmlgui.httpservice.HTTPService;
import de.bellero.adept2.ui.nullgui.NullGUIContext;

import java.net.MalformedURLException;

import org.apache.commons.configuration2.Configuration;

public class RemoteHTMLGUIManager extends AbstractGUIManager {

  public RemoteHTMLGUIManager(Configuration configuration, Registry r) {
    // "HTTPService" here is the same service name that getGUIContext looks up in the registry.
    super(configuration, r, new String[] { "HTTPService" }, new String[] {});
  }

  @Override
  public GUIContext getGUIContext(SessionToken session, ActivityInstance activityInstance, EBPInstanceReference ebpInstanceReference, String sessionID,
      ExecutionContext executionContext, ExecutionControlManager ecm, Thread thread) throws GUIContextUnavailableException {
    // See which type of UI the activity instance requires
    String reqGuiContext = activityInstance.getGUIContextID();

    GUIContext ret = null;

    // A null context ID skips every branch and falls through to the NullGUIContext default below.
    if (reqGuiContext != null) {
      if ("HTMLContext".equals(reqGuiContext)) {
        // Check if we have a HTTP service and use it to generate
        // a GUI context if possible.
        HTTPService httpService = null;
        try {
          // The lookup is scoped to the caller's session token; an unknown service becomes
          // GUIContextUnavailableException, whose message carries the requested context ID and the
          // session ID.
          httpService = registry.getServiceOfType(session, "HTTPService", HTTPService.class);
        } catch (ServiceNotKnownException snke) {
          String msg = "No HTTP service available. This is ususally caused by a wrong client configuration. Could not create GUI context '%s' for session '%s'.";
          msg = String.format(msg, reqGuiContext, sessionID);
          throw new GUIContextUnavailableException(getClass().getName(), msg, snke);
        }
        // The context is built before registration so that it can be passed in as the handler; if
        // registration fails, the new context is not returned and the exception propagates.
        ret = new RemoteHTMLContext(thread, session, httpService, sessionID, activityInstance, ebpInstanceReference, executionContext);
        try {
          httpService.registerReplyHandler(session, sessionID, (RemoteHTMLContext) ret);
        } catch (MalformedURLException e) {
          String msg = "SessionID '%1$s' is not a valid URL-string! Can not create requested %2$s.";
          msg = String.format(msg, sessionID, reqGuiContext);
          logger.severe(msg);
          throw new GUIContextUnavailableException(getClass().getName(), msg, e);
        }

      } else if ("NullContext".equals(reqGuiContext)) {
        ret = new NullGUIContext();
      } else {
        // Matching is exact and case-sensitive, so an ID such as "htmlcontext" ends up here.
        String msg = "Requested GUI context of type '%1$s' is not supported!";
        msg = String.format(msg, reqGuiContext);
        throw new GUIContextUnavailableException(getClass().getName(), msg);
      }
    }

    // ret can still be null here only when reqGuiContext was null, because every non-null branch
    // either assigns ret or throws.
    if (ret == null) {
      ret = new NullGUIContext();
    }
    return ret;
  }
}
