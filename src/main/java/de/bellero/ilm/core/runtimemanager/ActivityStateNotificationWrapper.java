/*
 * Adapts AdeptFlex activity state notifications to an ILM ActivityStateCallback, converting each
 * activity reference with Transformation.toIlm before forwarding it. Call init with the
 * registration URIs before getUris or setCallbackAfterResume needs them. Closed, reset and failed
 * events end with cleanup, which removes this wrapper from the shared listeners map and
 * unregisters it from the local notifier. A forwarded resume does the same, unless another
 * callback with this callback's own ID is expected. Suspension and signal events leave the
 * registration in place.
 */
package de.bellero.ilm.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.processmodel.Transformation;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

public class ActivityStateNotificationWrapper implements ActivityStateNotification {
	
	protected final ActivityStateCallback asc;
	
	/**
	 * When true, the next activityResumed call is swallowed and the flag is cleared, so only one
	 * resume is skipped.
	 */
	protected boolean ignoreResumed;
	
	/**
	 * ID of the callback expected after a resume. If it equals this callback's ID, activityResumed
	 * keeps the registration alive.
	 */
	protected UUID callbackAfterResume;
	
	protected final SessionToken session;
	
	protected final EBPInstanceReference jActivity;
	
	protected final ConcurrentMap<EBPInstanceReference, ActivityStateNotificationWrapper> listeners;
	
	protected final LocalActivityStateNotifier lasn;
	
	protected URI[] regUris;
	
	public ActivityStateNotificationWrapper(ActivityStateCallback asc, boolean ignoreResumed, SessionToken session,
			EBPInstanceReference jActivity, ConcurrentMap<EBPInstanceReference, ActivityStateNotificationWrapper> listeners,
			LocalActivityStateNotifier lasn) {
		this.asc = ArgChecks.notNull(asc, "asc");
		this.ignoreResumed = ignoreResumed;
		this.callbackAfterResume = null;
		this.session = ArgChecks.notNull(session, "session");
		this.jActivity = ArgChecks.notNull(jActivity, "jActivity");
		this.listeners = ArgChecks.notNull(listeners, "listeners");
		this.lasn = ArgChecks.notNull(lasn, "lasn");
	}
	
	public void init(URI[] uris) {
		// The array is cloned, so later changes by the caller do not alter the stored URIs.
		this.regUris = ArgChecks.notEmpty(uris, "uris").clone();
	}
	
	public URI[] getUris() {
		return regUris.clone();
	}
	
	public UUID getId() {
		return asc.getId();
	}
	
	/**
	 * Records the follow-up callback ID. It returns a copy of this wrapper's URIs only when the ID
	 * is asc's own, and null otherwise, including for a null ID.
	 */
	public URI[] setCallbackAfterResume(UUID id) {
		URI[] ret = null;
		callbackAfterResume = id;
		if (asc.getId().equals(id)) {
			ret = getUris();
		}
		return ret;
	}
	
	@Override
	public void activityClosed(EBPInstanceReference activity, String sessionId) {
		try {
			asc.activityClosed(Transformation.toIlm(activity), sessionId);
		} finally {
			// Runs in finally so the registration is dropped even if the callback throws.
			cleanup();
		}
	}
	
	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionId) {
		asc.activitySuspended(Transformation.toIlm(activity), sessionId);
	}
	
	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionId, long timeout) {
		asc.activitySuspended(Transformation.toIlm(activity), sessionId, timeout);
	}
	
	@Override
	public void activityResumed(EBPInstanceReference activity, String sessionId, URI[] newListener) {
		if (!ignoreResumed) {
			try {
				asc.activityResumed(Transformation.toIlm(activity), sessionId,
						ObjectTools.transformNullSafe(newListener, uris -> Arrays.asList(uris)),
						callbackAfterResume);
			} finally {
				// another callback with the ID callbackAfterResume is expected, thus don't unregister anything
				if (!asc.getId().equals(callbackAfterResume)) {
					cleanup();
				}
			}
		} else {
			// The skipped resume resets the flag, so the next resume is forwarded.
			ignoreResumed = false;
		}
	}
	
	@Override
	public void activityReset(EBPInstanceReference activity, String sessionId) {
		try {
			asc.activityReset(Transformation.toIlm(activity), sessionId);
		} finally {
			cleanup();
		}
	}
	
	@Override
	public void activitySignalled(EBPInstanceReference activity, String sessionId, int signal) {
		asc.activitySignalled(Transformation.toIlm(activity), sessionId, signal);
	}
	
	@Override
	public void activityFailed(EBPInstanceReference activity, String sessionId, String errorMessage,
			String state, long errorCode) {
		try {
			// The ILM callback takes errorCode before the message and state, unlike this method's
			// parameter order.
			asc.activityFailed(Transformation.toIlm(activity), sessionId, errorCode, errorMessage, state);
		} finally {
			cleanup();
		}
	}

	protected void cleanup() {
		// The two-argument remove drops the entry only while it still maps to this wrapper, so a
		// newer wrapper for the same activity survives.
		listeners.remove(jActivity, this);
		lasn.unregisterActivityStateListener(session, jActivity, this);
	}

}
