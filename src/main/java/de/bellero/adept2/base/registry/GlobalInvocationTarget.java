/*
 * Serves invocations addressed to global URIs by asking the resolver for the invocation target and
 * local URI behind the global one, then delegating to that target. The handling returned also gets
 * the resolver attached, so later steps of the invocation can use it.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Invocation target for global URIs: resolves each URI through the global registry to a local URI and the invocation
 * target of the communication service that reaches it. The handling it returns carries the resolver, so that a failed
 * invocation can drop the global registry and be retried with a fresh resolution.
 */
public class GlobalInvocationTarget implements InvocationTarget {

    private final GlobalInvocationResolver resolver;

    public GlobalInvocationTarget(GlobalInvocationResolver resolver) {
        // Rejected at construction, so neither method has to check the resolver.
        ArgChecks.notNull(resolver, "resolver");
        this.resolver = resolver;
    }

    @Override
    public InvocationHandling getInvocationHandling(URI uri, URI registeredUri) {
        // The pair holds the target of the communication service first and the local URI second.
        Pair<InvocationTarget, URI> target = resolver.getInvocationTarget(uri);
        // the message names the service by the local URI: the export of the other side knows no global URI
        InvocationHandling ret = target.getFirst().getInvocationHandling(target.getSecond(), target.getSecond());
        // Attached after delegation, on the handling the local target created.
        ret.setGlobalInvocationResolver(resolver);
        return ret;
    }

    @Override
    public Pair<String, String> getServiceInstNames(URI uri) {
        // Resolves again on each call; service and instance names come from the local target for
        // the local URI.
        Pair<InvocationTarget, URI> target = resolver.getInvocationTarget(uri);
        return target.getFirst().getServiceInstNames(target.getSecond());
    }
}
