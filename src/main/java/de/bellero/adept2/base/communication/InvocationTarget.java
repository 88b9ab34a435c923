package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.communication.invocation.InvocationDelegate;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

public interface InvocationTarget {
    /**
     * Returns the {@link InvocationHandling} for the specified URI.
     * @param uri
     *            The URI to resolve.
     * @param registeredUri
     *            The URI the remote object has been registered under.
     * @return The invocation handling of the {@link InvocationDelegate}.
     */
    InvocationHandling getInvocationHandling(URI uri, URI registeredUri);
    
    /**
     * The service type and simple instance name from a service uri.
     * @param uri
     *            The URI to resolve.
     * @return the service type and simple instance name from a service uri.
     */
    Pair<String, String> getServiceInstNames(URI uri);
    
    /**
     * Delegate, callback export and local URI are fixed at construction. The resolver is attached
     * later.
     */
    class InvocationHandling{
        protected final InvocationDelegate invDel; 
        protected final ADEPT2CallbackExport callbackExport;
        protected final URI localUri;
        protected final URI registeredUri;
        /**
         * Not final and set only through the setter, so the getter returns null until a resolver
         * is assigned.
         */
        protected GlobalInvocationResolver gir;
        
        public InvocationHandling(InvocationDelegate invDel, ADEPT2CallbackExport callbackExport, URI localUri, URI registeredUri ){
            this.invDel = invDel;
            this.callbackExport =callbackExport;
            this.localUri = localUri;
            this.registeredUri = registeredUri;
        }

        public InvocationDelegate getInvocationDelegate() {
            return invDel;
        }

        public ADEPT2CallbackExport getAdept2CallbackExport() {
            return callbackExport;
        }

        public URI getLocalUri() {
            return localUri;
        }

        public URI getRegisteredUri() {
            return registeredUri;
        }

        public GlobalInvocationResolver getGlobalInvocationResolver() {
            return gir;
        }

        public void setGlobalInvocationResolver(GlobalInvocationResolver gir) {
            this.gir=gir;
        }

    }
}
