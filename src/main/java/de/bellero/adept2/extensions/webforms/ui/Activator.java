/*
 * Deploys the form designer web application under a fixed context path when the bundle starts,
 * checks that its URL accepts a connection, and undeploys it on stop. A callback placed in the web
 * app's context attributes supplies the FormDesignerControl and routes dirty notifications to the
 * matching session's callback on the workbench display. startFormSession creates sessions and
 * registers them in a concurrent map keyed by a random UUID, which the callback and getFormSession
 * read. Sessions can only be started once the web application has supplied the control.
 */
package de.bellero.adept2.extensions.webforms.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.extensions.formdesigner.application.FormDesignerServlet;
import de.bellero.adept2.extensions.formdesigner.control.FormDesignerControl;
import de.bellero.adept2.extensions.formdesigner.control.FormDesignerServiceCallback;
import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSession;
import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSessionCallback;
import de.bellero.adept2.extensions.webforms.formdesigner.impl.DefaultFormDesignerSession;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Activates the form designers bundle.
 */
public class Activator extends AbstractActivator {

    private static final String CONTEXT_PATH = "/formdesigner";

    private FormDesignerControl formDesignerControl;

    private ServletService servletService;

    /**
     * Keyed by session ID; written by startFormSession and read by the dirty callback and
     * getFormSession, so reads and writes need no external locking.
     */
    private final ConcurrentMap<String, FormDesignerSession> sessions = new ConcurrentHashMap<>();

    /**
     * Set by deployWebApp in start and used both for the reachability probe and as the base of
     * every session's UI URL.
     */
    private URL designerUrl;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        ADEPT2ClientService clientService = getFullService();
        SessionToken initSession = clientService.getSessionToken();

        // The servlet service is resolved once with the startup session token and kept for
        // undeploying in stop.
        servletService = clientService.getServiceOfType(initSession, "ServletService", ServletService.class);

        try {
            Map<String, Object> contextAttributes = new HashMap<String, Object>();

            FormDesignerServiceCallback formDesignerServiceCallback = new FormDesignerServiceCallback() {

                @Override
                public void setFormDesignerControl(FormDesignerControl control) {
                    // The only place formDesignerControl is assigned; until the web application
                    // calls this, the field is null and startFormSession cannot start a session.
                    formDesignerControl = control;
                }

                @Override
                public void setDirty(final String sessionId, final boolean dirty) {
                    FormDesignerSession session = sessions.get(sessionId);
                    // Notifications for IDs not in the map, such as one sent before
                    // startFormSession has registered its session, are dropped.
                    if (session == null) {
                        return;
                    }
                    final FormDesignerSessionCallback sessionCallback = session.getSessionCallback();
                    if (sessionCallback != null) {
                        // The session callback runs later on the workbench display thread through
                        // asyncExec, since SWT widgets may only be touched on that thread; dirty
                        // and sessionCallback are final so the Runnable can capture them.
                        getWorkbench().getDisplay().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                sessionCallback.setDirty(dirty);
                            }
                        });
                    }
                }
            };
            // Stored under the simple class name "FormDesignerServiceCallback", so the web
            // application must look it up with exactly that key.
            contextAttributes.put(FormDesignerServiceCallback.class.getSimpleName(), formDesignerServiceCallback);

            DynamicServlet servlet = new FormDesignerServlet();

            Map<String, String> initParams = new HashMap<>();
            initParams.put("application", "de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication");
            initParams.put("widgetset", "de.bellero.adept2.extensions.formdesigner.widgetset.FormDesigner");
            initParams.put("productionMode", "true");

            String urlMapping = "/*";

            // deploy servlet
            designerUrl = servletService.deployWebApp(CONTEXT_PATH, null, servlet, initParams, contextAttributes, urlMapping, false);
            String publishedMessage = String.format("Published Form Designer at '%s'.", designerUrl);
            logger.info(publishedMessage);
        } catch (ServletDeploymentException ex) {
            String msg = "Failed to prepare the Form Designer.";
            // A deployment failure aborts bundle start, so the reachability probe below never runs
            // with an unset designerUrl.
            throw new BundleException(msg, ex);
        }

        // test if the access point is reachable
        HttpURLConnection designerTestConnection = null;
        try {
            designerTestConnection = (HttpURLConnection) designerUrl.openConnection();
            // Connect and read timeouts are each 10 * 1000 = 10000 ms, so an unanswered connect
            // fails the bundle start instead of blocking it indefinitely.
            designerTestConnection.setConnectTimeout(10 * 1000);
            designerTestConnection.setReadTimeout(10 * 1000);
            designerTestConnection.connect();
        } catch (MalformedURLException ex) {
            String msg = String.format("Malformed Form Designer url '%s'.", designerUrl);
            throw new BundleException(msg, ex);
        } catch (IOException ex) {
            String msg = String.format("Error testing Form Designer url '%s'.", designerUrl);
            throw new BundleException(msg, ex);
        } finally {
            if (designerTestConnection != null) {
                // Releases the probe connection whether connecting succeeded or threw.
                designerTestConnection.disconnect();
            }
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        try {
            // Undeploy errors are logged rather than rethrown so that super.stop still runs.
            servletService.undeployWebApp(CONTEXT_PATH, CONTEXT_PATH);
        } catch (ServletDeploymentException ex) {
            String msg = "Failed to undeploy Form Designer on shutdown.";
            logger.log(Level.SEVERE, msg, ex);
        }
        super.stop(context);
    }

    /**
     * Create and return a new form designer session.
     * @return the session
     */
    public FormDesignerSession startFormSession() {
        // A random UUID gives each session an ID that is unique for all practical purposes.
        String newSessionId = UUIDTools.createRandomUUID().toString();
        DefaultFormDesignerSession newSession = new DefaultFormDesignerSession(designerUrl, newSessionId, formDesignerControl);
        // The control learns the ID before the session enters the map, so a dirty notification
        // arriving in between finds no session and is dropped.
        formDesignerControl.startSession(newSessionId);
        sessions.put(newSessionId, newSession);
        return newSession;
    }

    /**
     * Returns an existing form designer session by ID.
     * @param sessionId the ID
     * @return the session, or <code>null</code>
     */
    public FormDesignerSession getFormSession(String sessionId) {
        // Returns null for any ID that startFormSession has not registered.
        return sessions.get(sessionId);
    }

    /**
     * Returns the default singleton instance cast to an {@link Activator}.
     * @return the active default activator
     */
    public static Activator getSpecificDefault() {
        return getActivator(Activator.class);
    }

    /**
     * Returns the default singleton instance cast to an {@link AbstractActivator}
     * or a fallback instance.
     * @return the default singleton instance
     */
    public static AbstractActivator getDefault() {
        return getActivatorOrFallback(Activator.class);
    }
}
