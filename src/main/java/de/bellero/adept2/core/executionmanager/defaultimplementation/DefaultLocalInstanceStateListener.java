/*
 * Relays instance state changes to registered listeners, keyed by instance ID. Listeners register
 * either for one instance ID or, under a null key, without one. The class is itself an
 * InstanceStateNotification: getInstanceStateNotification hands out this object, and each callback
 * on it builds a lazy log message and forwards the call through the inherited notify to the
 * listeners stored under that instance ID.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.common.LocalNotificationService;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the default implementation of a local service that allows for the registration and unregistration of
 * instance state listeners to get notifications from the execution manager that indicate a change in any instance's
 * state.
 *
 */
public class DefaultLocalInstanceStateListener
extends LocalNotificationService<UUID, InstanceStateNotification>
implements LocalInstanceStateNotifier, InstanceStateNotification {

    /**
     * Constructs a new instance state listener.
     *
     * @param configuration The configuration the service is created with.
     * @param registry The registry the service is created within.
     */
    public DefaultLocalInstanceStateListener(Configuration configuration, Registry registry) {
        super(configuration, registry, LocalInstanceStateNotifier.class);
    }

    /**
     * {@inheritDoc}
     *
     * Returns "this" as the instance state notification representative.
     */
    @Override
    public InstanceStateNotification getInstanceStateNotification() {
        // Returning this routes every state callback through the forwarding methods below rather
        // than straight to any one listener.
        return this;
    }

    @Override
    public URI[] registerInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener) {
        // A null instance ID is refused here because null is the key the overloads without an
        // instance ID register under.
        ArgChecks.notNull(instId, "instId");
        return registerListener(session, instId, listener);
    }

    @Override
    public void unregisterInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener) {
        ArgChecks.notNull(instId, "instId");
        unregisterListener(session, instId, listener);
    }

    @Override
    public URI[] registerInstanceStateListener(SessionToken session, InstanceStateNotification listener) {
        // The null key registers this listener without tying it to any one instance ID.
        return registerListener(session, null, listener);
    }

    @Override
    public void unregisterInstanceStateListener(SessionToken session, InstanceStateNotification listener) {
        unregisterListener(session, null, listener);
    }

    @Override
    public void instanceFinished(UUID instId, DataContainer dc) {

        // The message is built in a Supplier, so formatting only happens if notify asks for it.
        Supplier<String> msgSupp = () -> String.format("the finishing of instance (ID: %s)", instId);

        // The caller's container is cloned once and the one clone goes to every listener; a null
        // container stays null.
        DataContainer clonedDc = dc != null ? dc.clone() : null;
        // The third argument closes the clone through IoTools.closeLogged, and true is the same
        // flag instanceFailed passes.
        notify(instId, l -> l.instanceFinished(instId, clonedDc), () -> IoTools.closeLogged(this.logger, clonedDc), true, msgSupp);
    }

    @Override
    public void instanceSuspended(UUID instId) {

        Supplier<String> msg = () -> String.format("the suspending of instance (ID: %s)", instId);
        notify(instId, l -> l.instanceSuspended(instId), null, false, msg);
    }

    @Override
    public void instanceResumed(UUID instId, URI[] newListener) {

        Supplier<String> msgSupp = () -> String.format("the resuming of instance (ID: %s)", instId);

        // The flag is true only for a non-null listener array that differs from this service's own
        // URIs; for example, passing exactly getURIs() gives false, as does passing null.
        boolean remove = newListener != null && !Arrays.equals(getURIs(), newListener);

        notify(instId, l -> l.instanceResumed(instId, newListener), null, remove, msgSupp);
    }

    @Override
    public void instanceFailed(UUID instId, DataContainer dc, String errorMessage, String state, long errorCode) {

        Supplier<String> msgSupp = () -> String.format("the failing (message: '%s', state: '%s', code: %d) of instance (ID: %s)", errorMessage, state, errorCode, instId);

        DataContainer clonedDc = dc != null ? dc.clone() : null;
        // As in instanceFinished, one clone is shared by all listeners and closed by the passed
        // action.
        notify(instId, l -> l.instanceFailed(instId, clonedDc, errorMessage, state, errorCode), () -> IoTools.closeLogged(this.logger, clonedDc), true, msgSupp);
    }

    @Override
    public void autoStartPending(EBPInstanceReference act, long terminationTime, QualifiedAgent agent, URI[] rtMgr, boolean rtmResolved) {
        // The instance ID is taken from the activity reference, so act must not be null, and
        // listeners are looked up under that instance.
        UUID instId = act.getInstanceID();

        Supplier<String> msgSupp = () -> String.format("the pending auto start of activity '%s'", act);
        notify(instId, l -> l.autoStartPending(act, terminationTime, agent, rtMgr, rtmResolved), null, false, msgSupp);
    }
}
