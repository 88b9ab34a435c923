package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

/**
 * This is the generic observer class for sending out termination notifications.
 *
 */
public class ActivityTerminationNotifier implements Runnable {

	/** The activity of interest. */
	protected final EBPInstanceReference	activity;

	/** The termination state for the activity. */
	protected final TerminatedActivityState	state;

	/** The session ID responsible for this change. */
	protected final String					sessionID;

	/**
	 * The new listener of the resumed activity; <code>null</code> for
	 * terminations.
	 */
	protected final URI[]					newListener;

	/** The activity state listener. */
	protected final ActivityStateNotification	listener;

	/**
	 * Create a notifier for observers of an activity state termination.
	 *
	 * @param activity
	 *            the activity
	 * @param state
	 *            the state
	 * @param sessionID
	 *            the session ID
	 * @param listener
	 *            the activity state listener
	 */
	public ActivityTerminationNotifier(EBPInstanceReference activity, TerminatedActivityState state,
			String sessionID, ActivityStateNotification listener) {
		ArgChecks.notNull(activity, "activity");
		ArgChecks.notNull(state, "state");
		ArgChecks.notNull(sessionID, "sessionID");
		ArgChecks.notNull(listener, "listener");

		this.activity = activity;
		this.state = state;
		this.sessionID = sessionID;
		// A null newListener together with a non-null state marks this as a termination notifier.
		this.newListener = null;

		this.listener = listener;
	}

	/**
	 * Create a notifier for observers of an activity resumption.
	 *
	 * @param activity
	 *            the activity whose resumption was observed
	 * @param sessionID
	 *            the session ID responsible for initiating this state change
	 * @param newListener
	 *            The new activity state listener for this activity. This may be
	 *            <code>null</code>.
	 * @param listener
	 *            the listener to notify
	 */
	public ActivityTerminationNotifier(EBPInstanceReference activity, String sessionID,
			URI[] newListener, ActivityStateNotification listener) {
		ArgChecks.notNull(activity, "activity");
		ArgChecks.notNull(sessionID, "sessionID");
		ArgChecks.notNull(listener, "listener");

		this.activity = activity;
		// A null state is what makes run() treat this as a resumption, so it must stay null here.
		this.state = null;
		this.sessionID = sessionID;
		// Copied so that later changes to the caller's array do not alter what the listener
		// receives.
		this.newListener = newListener != null ? newListener.clone() : null;

		this.listener = listener;
	}

	@Override
	public void run() {
		// This is not a termination but the resuming of an activity.
		if (state == null) {
			listener.activityResumed(activity, sessionID, newListener);
			return;
		}

		String errMsg, errState;
		long errCode;
		int signal;
		switch (state.getTerminatedState()) {
		case CLOSED:
			listener.activityClosed(activity, sessionID);
			break;
		case SUSPENDED:
			// Without a timeout the untimed overload is used, so listeners can tell the two kinds
			// of suspension apart.
			if (state.getSuspendTimeout() == null) {
				listener.activitySuspended(activity, sessionID);
			} else {
				listener.activitySuspended(activity, sessionID, state.getSuspendTimeout().longValue());
			}
			break;
		case RESET:
			listener.activityReset(activity, sessionID);
			break;
		case SIGNALLED:
			// Integer.MIN_VALUE is sent when no signal was recorded.
			signal = state.getLastSignal() != null ? state.getLastSignal().intValue()
					: Integer.MIN_VALUE;
			listener.activitySignalled(activity, sessionID, signal);
			break;
		case FAILED:
			errMsg = state.getErrorMessage();
			errState = state.getErrorState();
			// A missing error code is sent as Integer.MIN_VALUE, widened to long.
			errCode = state.getErrorCode() != null ? state.getErrorCode().intValue() : Integer.MIN_VALUE;
			listener.activityFailed(activity, sessionID, errMsg, errState, errCode);
			break;
		// Any other terminated state notifies no one.
		default:
			break;
		}
	}

}
