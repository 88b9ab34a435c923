/*
 * Holds one session's ID, the base designer URL and an optional dirty-state callback, and forwards
 * load, save and end calls to the shared FormDesignerControl keyed by that ID. Several sessions
 * can therefore share one control without mixing their forms.
 */
package de.bellero.adept2.extensions.webforms.formdesigner.impl;

import de.bellero.adept2.extensions.formdesigner.control.FormDesignerControl;
import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSession;
import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSessionCallback;
import de.bellero.adept2.model.processmodel.Activity;

import java.net.URL;

/**
 * Default implementation for {@link FormDesignerSession}.
 */
public class DefaultFormDesignerSession implements FormDesignerSession {

    private String sessionId;

    /**
     * Base URL of the deployed designer; getUiUrl appends to its string form without adding any
     * separator.
     */
    private URL url;

    private FormDesignerControl formDesignerControl;

    private FormDesignerSessionCallback sessionCallback;

    public DefaultFormDesignerSession(URL url, String sessionId, FormDesignerControl formDesignerControl) {
        this.sessionId = sessionId;
        this.url = url;
        this.formDesignerControl = formDesignerControl;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getUiUrl() {
        // No slash is inserted, so a base ending in "/formdesigner/" with session ID "abc" yields
        // ".../formdesigner/ui?session=abc"; a base without the trailing slash would run its last
        // path segment and "ui" together.
        return url + "ui?session=" + sessionId;
    }

    @Override
    public void loadForm(Activity activity) {
        formDesignerControl.loadForm(sessionId, activity);
    }

    @Override
    public Activity saveForm() {
        return formDesignerControl.saveForm(sessionId);
    }

    @Override
    public FormDesignerSessionCallback getSessionCallback() {
        return sessionCallback;
    }

    @Override
    public void setCallback(FormDesignerSessionCallback sessionCallback) {
        // Only stores the reference; it is never passed to the control, and the activator reads it
        // back through getSessionCallback when a dirty notification arrives.
        this.sessionCallback = sessionCallback;
    }

    @Override
    public void endSession() {
        formDesignerControl.endSession(sessionId);
    }

}
