package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.communication.invocation.InvocationDelegate;

import java.net.URI;

public interface InvocationTarget {
    /**
     * Returns the {@link InvocationHandling} for the specified URI.
     * @param uri
     *            The URI to resolve.
     * @return The invocation handling of the {@link InvocationDelegate}.
     */
    InvocationHandling getInvocationHandling(URI uri);
    
    /**
     * The instance name from a service uri.
     * @param uri
     *            The URI to resolve.
     * @return the instance name from a service uri.
     */
    String getInstanceNameFromServiceUri(URI uri);
    
    /**
     * Delegate, callback export and local URI are fixed at construction. The resolver is attached
     * later.
     */
    class InvocationHandling{
        protected final InvocationDelegate invDel; 
        protected final ADEPT2CallbackExport callbackExport;
        protected final URI localUri;
        /**
         * Not final and set only through the setter, so the getter returns null until a resolver
         * is assigned.
         */
        protected GlobalInvocationResolver gir;
        
        public InvocationHandling(InvocationDelegate invDel, ADEPT2CallbackExport callbackExport, URI localUri ){
            this.invDel = invDel;
            this.callbackExport =callbackExport;
            this.localUri = localUri;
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

        public GlobalInvocationResolver getGlobalInvocationResolver() {
            return gir;
        }

        public void setGlobalInvocationResolver(GlobalInvocationResolver gir) {
            this.gir=gir;
        }

    }
}
