/*
 * Routes web service call events to a listener chosen by the calling thread, so one shared
 * instance can serve many threads. A thread registers its listener before making calls, and its
 * before and after events then reach that listener; events on threads without one are dropped.
 */
package de.bellero.adept2.extensions.filero.environments;

import de.bellero.filero.datasource.ws.WebServiceCallListener;
import de.bellero.filero.datasource.ws.WebServiceOperation;

public class MultiplexingWebServiceCallListener implements WebServiceCallListener {

    // Each thread forwards calls to its own registered listener.
    protected final ThreadLocal<WebServiceCallListener> listener;

    public MultiplexingWebServiceCallListener() {
        super();
        this.listener = new ThreadLocal<>();
    }

    /**
     * Replaces any listener the calling thread set earlier; other threads keep theirs.
     */
    public void registerWebServiceClassListener(WebServiceCallListener wscl) {
        this.listener.set(wscl);
    }

    /**
     * Clears the calling thread's listener whatever argument is passed.
     */
    public void deregisterWebServiceClassListener(WebServiceCallListener wscl) {
        this.listener.remove();
    }

    @Override
    public void beforeCall(WebServiceOperation operation, Object requestXml) {
        WebServiceCallListener wscl = this.listener.get();
        if (null != wscl) {
            wscl.beforeCall(operation, requestXml);
        }
    }

    @Override
    public void afterCall(WebServiceOperation operation, Object responseXml) {
        WebServiceCallListener wscl = this.listener.get();
        if (null != wscl) {
            wscl.afterCall(operation, responseXml);
        }
    }

}
