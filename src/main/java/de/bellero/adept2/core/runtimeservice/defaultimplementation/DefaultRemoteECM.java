/*
 * Delivers execution-control requests (suspend, close, reset, abort, signal) to the running
 * execution of an activity. Each request maps the activity to its session ID through the activity
 * manager, fetches that session's message receiver and a new message ID from the shared runtime
 * environments, builds the matching message and hands it to the receiver. The protected send
 * methods build messages with the reply flag false and return at once; the public methods set it
 * true, wait up to a timeout and return a Boolean. An unknown session is rethrown as
 * IllegalArgumentException. killActivity waits up to killTimeout for the activity to terminate and
 * otherwise reports its application as failed.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage;
import de.bellero.adept2.util.types.Pair;

import java.util.logging.Level;

/**
 * ECM implementation for Adept2-4EP. Sends messages directly to the activity execution by looking up the execution message receiver of the activity
 * and then calling one of its methods.
 */
public class DefaultRemoteECM extends AbstractExecutionControlManager implements RemoteExecutionControlManager {

	/** All runtime environments of the current Adept2-4EP instance. */
	protected final DefaultRemoteRuntimeEnvironment runtimeEnvironments;

	/** Timeout for an active activity to respond to an abort request. */
	protected final long killTimeout;

	/**
	 * Create a DefaultRemoteECM.
	 * 
	 * @param service
	 *        the remote execution service that creates this instance
	 * @param activityManager
	 *        the ActivityManager of the current Adept2-4EP instance
	 * @param runtimeEnvironments
	 *        all runtime environments of the remote Adept2-4EP instance
	 * @param killTimeout
	 *        timeout for an active activity to respond to an abort request
	 * @deprecated Use {@link #DefaultRemoteECM(AbstractAuthenticatedService, ActivityManager, DefaultRemoteRuntimeEnvironment, long, long, long)}
	 *             instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DefaultRemoteECM(AbstractAuthenticatedService service, ActivityManager activityManager,
		DefaultRemoteRuntimeEnvironment runtimeEnvironments, long killTimeout) {
		// Kept for older callers: passes 80000 as both the initial alive time and the alive-time
		// extension of the activity instance session.
		this(service, activityManager, runtimeEnvironments, killTimeout, 80000, 80000);
	}

	/**
	 * Create a DefaultRemoteECM.
	 * 
	 * @param service
	 *        the remote execution service that creates this instance
	 * @param activityManager
	 *        the ActivityManager of the current Adept2-4EP instance
	 * @param runtimeEnvironments
	 *        all runtime environments of the remote Adept2-4EP instance
	 * @param killTimeout
	 *        timeout for an active activity to respond to an abort request
	 * @param remItInitAliveTime
	 *        initial alive time for an activity instance session
	 * @param remItAliveTimeExtension
	 *        time extension for an activity instance session, if it is about to expire
	 */
	public DefaultRemoteECM(AbstractAuthenticatedService service, ActivityManager activityManager,
		DefaultRemoteRuntimeEnvironment runtimeEnvironments, long killTimeout, long remItInitAliveTime,
		long remItAliveTimeExtension) {
		// The superclass receives the session alive-time settings; this class itself keeps only
		// the runtime environments and the kill timeout.
		super(service, activityManager, remItInitAliveTime, remItAliveTimeExtension);

		this.runtimeEnvironments = runtimeEnvironments;
		this.killTimeout = killTimeout;
	}

	@Override
	protected void sendSuspendMessage(SessionToken session, EBPInstanceReference activity) {
		try {
			// The session ID is needed first, because the message receiver and the message itself
			// are both keyed by it.
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			// Each message takes a new ID from the shared runtime environments, so IDs come from
			// one source across all receivers.
			long messageID = runtimeEnvironments.getNextMessageID();
			// The false flag marks a one-way message, and the one-argument send does not wait for
			// a reply; the public suspendActivity builds the same message with true and waits.
			ExecutionMessage message = new SuspendMessage(messageID, sessionID, false);
			receiver.sendMessageToExecution(message);
		} catch (UnknownSessionException use) {
			String msg = "Could not send suspend request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	@Override
	protected void sendCloseMessage(SessionToken session, EBPInstanceReference activity) {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ExecutionMessage message = new CloseMessage(messageID, sessionID, false);
			receiver.sendMessageToExecution(message);
		} catch (UnknownSessionException use) {
			String msg = "Could not send close request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	@Override
	protected void sendResetMessage(SessionToken session, EBPInstanceReference activity) {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ExecutionMessage message = new ResetMessage(messageID, sessionID, false);
			receiver.sendMessageToExecution(message);
		} catch (UnknownSessionException use) {
			String msg = "Could not send reset request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	@Override
	protected void sendKillMessage(SessionToken session, EBPInstanceReference activity) {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			// Only the message type differs from the other send methods; the same session lookup,
			// ID assignment and error wrapping apply.
			ExecutionMessage message = new KillMessage(messageID, sessionID, false);
			receiver.sendMessageToExecution(message);
		} catch (UnknownSessionException use) {
			String msg = "Could not send abort request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	@Override
	protected void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal) {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			// The signal number goes first into the message, and it also appears in the error text
			// so a failed delivery can be told apart per signal.
			ExecutionMessage message = new SignalMessage(signal, messageID, sessionID, false);
			receiver.sendMessageToExecution(message);
		} catch (UnknownSessionException use) {
			String msg = "Could not send signal '%d' to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, signal, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	/**
	 * Blocking counterpart of sendSuspendMessage: the message asks for a reply, and the call waits
	 * up to the given timeout and may throw InterruptedException.
	 */
	@Override
	public Boolean suspendActivity(SessionToken session, EBPInstanceReference activity, long timeout)
		throws InterruptedException {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ReplyMessage<Boolean> message = new SuspendMessage(messageID, sessionID, true);
			// The pair holds the reply message, if any, first and a Boolean fallback result
			// second; the second value is used whenever no usable reply comes back.
			Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
			ReplyMessage<?> msg = reply.getFirst();
			Boolean ret = reply.getSecond();
			// A non-null value in a BooleanReplyMessage overrides the fallback. Example: reply
			// message carrying false and fallback true returns false; a reply of another type, a
			// null reply message or a null reply value returns the fallback unchanged.
			if (msg instanceof BooleanReplyMessage) {
				Boolean replied = ((BooleanReplyMessage) msg).getReply();
				if (replied != null) {
					ret = replied;
				}
			}
			return ret;
		} catch (UnknownSessionException use) {
			String msg = "Could not send suspend request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	/**
	 * Sends a close message that requests a reply and resolves the result the same way as
	 * suspendActivity.
	 */
	@Override
	public Boolean finishActivity(SessionToken session, EBPInstanceReference activity, long timeout)
		throws InterruptedException {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ReplyMessage<Boolean> message = new CloseMessage(messageID, sessionID, true);
			Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
			ReplyMessage<?> msg = reply.getFirst();
			Boolean ret = reply.getSecond();
			if (msg instanceof BooleanReplyMessage) {
				Boolean replied = ((BooleanReplyMessage) msg).getReply();
				if (replied != null) {
					ret = replied;
				}
			}
			return ret;
		} catch (UnknownSessionException use) {
			String msg = "Could not send close request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	/**
	 * Sends a reset message that requests a reply; the reply value, if present and non-null, wins
	 * over the fallback in the pair.
	 */
	@Override
	public Boolean resetActivity(SessionToken session, EBPInstanceReference activity, long timeout)
		throws InterruptedException {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ReplyMessage<Boolean> message = new ResetMessage(messageID, sessionID, true);
			Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
			ReplyMessage<?> msg = reply.getFirst();
			Boolean ret = reply.getSecond();
			if (msg instanceof BooleanReplyMessage) {
				Boolean replied = ((BooleanReplyMessage) msg).getReply();
				if (replied != null) {
					ret = replied;
				}
			}
			return ret;
		} catch (UnknownSessionException use) {
			String msg = "Could not send reset request to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	/**
	 * Sends the signal with a reply request; a missing session is reported with both the signal
	 * number and the activity.
	 */
	@Override
	public Boolean sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal, long timeout)
		throws InterruptedException {
		try {
			String sessionID = activityManager.getSessionID(session, activity);
			ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
			long messageID = runtimeEnvironments.getNextMessageID();
			ReplyMessage<Boolean> message = new SignalMessage(signal, messageID, sessionID, true);
			Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, timeout);
			ReplyMessage<?> msg = reply.getFirst();
			Boolean ret = reply.getSecond();
			if (msg instanceof BooleanReplyMessage) {
				Boolean replied = ((BooleanReplyMessage) msg).getReply();
				if (replied != null) {
					ret = replied;
				}
			}
			return ret;
		} catch (UnknownSessionException use) {
			String msg = "Could not send signal '%d' to the execution of activity '%s'."
				+ " Probably the activity is not running (any more).";
			msg = String.format(msg, signal, activity);
			throw new IllegalArgumentException(msg, use);
		}
	}

	@Override
	protected void killActivity(SessionToken parentSession, EBPInstanceReference activity) {
		boolean terminated = false;
		try {
			// Waits at most killTimeout for the activity to end; a null state is taken as
			// terminated, so no failure is reported for it.
			ActivityState state = activityManager.waitForTermination(parentSession, activity, killTimeout);
			// TERMINATING also counts, so an activity already on its way out is not set to failed.
			terminated = state == null || state.getState() == ActivityState.State.TERMINATING
				|| state.getState() == ActivityState.State.TERMINATED;
		} catch (InterruptedException e) {
			String msg =
				String.format("Interrupted while waiting for activity '%s'. Aborting" + "the activity immediately without waiting", activity);
			logger.info(msg);
			// The interrupt flag is restored for callers; terminated stays false, so the failure
			// handling below runs without further waiting.
			Thread.currentThread().interrupt();
		}
		if (!terminated) {
			// Activity did not terminate despite abort
			String sessionID = activityManager.getSessionID(parentSession, activity);
			// Without a session ID there is no execution session to fail, so nothing more is done.
			if (sessionID != null) {
				// The failure is reported with a child session derived from the caller's session,
				// not with the caller's session itself.
				SessionToken session = getChildSession(parentSession);
				String msg =
					String.format("The execution of activity '%s' did not respond to an abort." + " The activity will be set to failed.",
						activity);
				logger.info(msg);
				try {
					// Marks the activity's application as failed with a fixed error identifier and
					// code and the log text as the reason.
					runtimeEnvironments.uncheckedApplicationFailed(session, sessionID, msg,
						"ADEPT2:RuntimeManager:ComponentStopped", 666666, null);
				} catch (UnknownSessionException use) {
					// If the session disappeared between the lookup and the failure report, the
					// execution has ended after all; this is only logged and not rethrown.
					msg = String.format("The session ID '%s' of activity '%s' did not exist any" + " more when trying to fail it after it"
						+ " did not respond to an abort request." + " Obviously it has terminated" + " finally.", sessionID, activity);
					logger.log(Level.INFO, msg, use);
				} // catch
			} // if
		} // if
	}
}
