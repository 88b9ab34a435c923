/*
 * Relays activity state events to listeners registered per activity, using the inherited listener
 * bookkeeping keyed by activity reference. Because getActivityStateNotification returns this
 * object, any event delivered to it goes through notify to the listeners of that activity. Each
 * event method builds a lazily formatted description and a boolean flag before calling notify.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.common.LocalNotificationService;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * A local implementation of {@link LocalActivityStateNotifier} and
 * {@link ActivityStateNotification}.
 *
 */
public class DefaultLocalActivityStateListener
		extends LocalNotificationService<EBPInstanceReference, ActivityStateNotification>
		implements LocalActivityStateNotifier, ActivityStateNotification {

	public DefaultLocalActivityStateListener(Configuration configuration, Registry registry) {
		super(configuration, registry, LocalActivityStateNotifier.class);
	}

	@Override
	public ActivityStateNotification getActivityStateNotification() {
		// The service is its own callback target, so callers that notify the returned object reach
		// every listener registered for the affected activity.
		return this;
	}

	@Override
	public URI[] registerActivityStateListener(SessionToken session, EBPInstanceReference act,
			ActivityStateNotification listener) {
		// Only the activity key is checked here; session and listener are passed to
		// registerListener unchecked.
		ArgChecks.notNull(act, "act");
		return registerListener(session, act, listener);
	}

	@Override
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference act,
			ActivityStateNotification listener) {
		ArgChecks.notNull(act, "act");
		unregisterListener(session, act, listener);
	}

	@Override
	public void activityClosed(EBPInstanceReference act, String sessionId) {
		// The description is wrapped in a Supplier, so String.format runs only if notify actually
		// asks for the text.
		Supplier<String> msgSupp = () -> String.format(
				"the closing of activity '%s' (session ID: '%s')", act, sessionId);
		// The flag is true for closing, reset, signalling and failure, but false for both
		// suspension variants.
		notify(act, l -> l.activityClosed(act, sessionId), null, true, msgSupp);
	}

	@Override
	public void activitySuspended(EBPInstanceReference act, String sessionId) {
		Supplier<String> msgSupp = () -> String.format(
				"the suspending of activity '%s' (session ID: '%s')", act, sessionId);
		notify(act, l -> l.activitySuspended(act, sessionId), null, false, msgSupp);
	}

	@Override
	public void activitySuspended(EBPInstanceReference act, String sessionId, long timeout) {
		Supplier<String> msgSupp = () -> String.format(
				"the timed suspending of activity '%s' (session ID: '%s')", act, sessionId);
		notify(act, l -> l.activitySuspended(act, sessionId, timeout), null, false, msgSupp);
	}

	@Override
	public void activityResumed(EBPInstanceReference act, String sessionId, URI[] newListener) {
		Supplier<String> msgSupp = () -> String.format(
				"the resuming of activity '%s' (session ID: '%s')", act, sessionId);
		// Arrays.equals treats two null arrays as equal, so the flag is false when neither side
		// has URIs. It is also false when both hold the same URIs in the same order, for example
		// {u1} and {u1}. It is true when exactly one side is null or the contents differ.
		boolean remove = !Arrays.equals(getURIs(), newListener);
		notify(act, l -> l.activityResumed(act, sessionId, newListener), null, remove, msgSupp);
	}

	@Override
	public void activityReset(EBPInstanceReference act, String sessionId) {
		Supplier<String> msgSupp = () -> String.format("the reset of activity '%s' (session ID: '%s')", act,
				sessionId);
		notify(act, l -> l.activityReset(act, sessionId), null, true, msgSupp);
	}

	@Override
	public void activitySignalled(EBPInstanceReference act, String sessionId, int signal) {
		Supplier<String> msgSupp = () -> String.format(
				"the signalling (%d) of activity '%s' (session ID: '%s')", signal, act, sessionId);
		notify(act, l -> l.activitySignalled(act, sessionId, signal), null, true, msgSupp);
	}

	@Override
	public void activityFailed(EBPInstanceReference act, String sessionId, String errorMessage, String state,
			long errorCode) {
		// The error code is formatted with %d, so the Integer.MIN_VALUE placeholder used for a
		// missing code shows up as that number.
		Supplier<String> msgSupp = () -> String.format(
				"the failing (message: '%s', state: '%s', code: %d) of activity '%s' "
						+ "(session ID: '%s')",
				errorMessage, state, errorCode, act, sessionId);
		notify(act, l -> l.activityFailed(act, sessionId, errorMessage, state, errorCode), null,
				true, msgSupp);

	}
}
