/*
 * Serves every request with the same delegate and callback export given at construction, building
 * a new InvocationHandling from them and the two URIs each time. Name lookups for a service URI go
 * straight to the identifier factory.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.invocation.InvocationDelegate;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;

public class ForwardingInvocationTarget implements InvocationTarget {

    protected final InvocationDelegate                  invDel;
    protected final ADEPT2CallbackExport                cbExp;

    protected final ADEPT2RemoteObjectIdentifierFactory roif;

    public ForwardingInvocationTarget(InvocationDelegate invocationDelegate, ADEPT2CallbackExport callbackExport, ADEPT2RemoteObjectIdentifierFactory roiFactory) {
        invDel = invocationDelegate;
        cbExp = callbackExport;
        roif = roiFactory;
    }

    @Override
    public InvocationHandling getInvocationHandling(URI serviceUri, URI registeredUri) {
        // Nothing is cached here, so each request gets a distinct handling object.
        return new InvocationHandling(invDel, cbExp, serviceUri, registeredUri);
    }

    @Override
    public Pair<String, String> getServiceInstNames(URI serviceUri) {
        return roif.getServiceInstNames(serviceUri);
    }

}
