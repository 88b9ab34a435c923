package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.runtimemanager.commonimplementation.MessageReceivingApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.commonimplementation.SimpleApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.messages.SessionMessage;
import de.bellero.adept2.core.runtimemanager.messages.SessionReplyMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.InternalApplicationSignal;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.base.communication.Message;
import de.bellero.adept2.model.communication.MessageRunnable;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.LimitedPipelineExecutor;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Default implementation of the interface {@link MessageReceivingApplicationSignalling}.
 */
public class DefaultApplicationSignalling extends SimpleApplicationSignalling implements
    MessageReceivingApplicationSignalling {

	/**
	 * The last message ID, that was sent to an application/executor.
	 */
	protected final static AtomicLong lastUsedMessageID = new AtomicLong();

	/**
	 * Stores the requestMessages created between the RuntimeManager and the executors{@link
	 * PersistentExecutor}.
	 */
	protected final ConcurrentMap<Long, Message> requestMessages = new ConcurrentHashMap<>();

	/**
	 * Size of the pool of the signaller for the running components.
	 */
	private final int signallingPoolSize;

	/**
	 * Signaller for the running components.
	 */
	protected LimitedPipelineExecutor<String> signaller;

	/**
	 * Default constructor.
	 *
	 * @param base {@link AbstractADEPT2Service}
	 * @param reg {@link Registry}
	 * @param actMgr {@link RTMgrActivityManager}
	 * @param rtMgrDefFileDir The data directory.
	 * @param signallingPoolSizeD Size of the signalling pool.
	 * @throws ConfigurationException if the initialisation of the superclass fails.
	 */
	public DefaultApplicationSignalling(AbstractADEPT2Service base, Registry reg, RTMgrActivityManager actMgr,
			String rtMgrDefFileDir, int signallingPoolSizeD) throws ConfigurationException {

		super(base, reg, actMgr, rtMgrDefFileDir);

		this.signallingPoolSize = signallingPoolSizeD;
	}

	@Override
	public void init(SessionFactory sf) throws AbortServiceException {
		super.init(sf);
		Adept2ThreadFactory rtmParentFactory =
		    new Adept2ThreadFactory("RuntimeManager-ApplicationSignaller", logger);
		// The signaller exists only once init has run, so terminate and receiveMessage both rely
		// on init having been called first.
		this.signaller = new LimitedPipelineExecutor<>(signallingPoolSize, rtmParentFactory);
	}

	@Override
	protected void terminate(boolean emergency) {
		if (emergency) {
			// shutdownNow hands back the signals that were queued but never started, and only
			// their count is logged.
			List<Runnable> emergencyList = this.signaller.shutdownNow();
			if ((logger.isLoggable(Level.WARNING)) && (!emergencyList.isEmpty())) {
				String msg =
				    "%d terminations have not been signalled due to an emergency shutdown. "
				        + "The corresponding activities may be in inconsistent states.";
				logger.warning(String.format(msg, emergencyList.size()));
			}
		} else {
			this.signaller.shutdown();
		}
		// New signals are refused and the signals already running are awaited before the
		// superclass shuts down the termination reporting they use.
		ExecutorTools.awaitTermination(this.signaller);

		super.terminate(emergency);
	}

	@Override
	public void receiveMessage(SessionMessage message) {
		if (message instanceof InternalApplicationSignal) {
			InternalApplicationSignal signal = (InternalApplicationSignal) message;
			signal.setExecutor(this, service);

			final Runnable r;
			if (message instanceof Closeable) {
				// The message is closed after it has run, and a failed close is only logged at
				// INFO.
				r = new CleanupRunnable(new MessageRunnable(message), () -> {
					try {
						((Closeable) message).close();
					} catch (IOException ioe) {
						String msg =
						    "Closing closeable message '%1$s' (%2$s) failed. There may be "
						        + "unused resources remaining.";
						msg = String.format(msg, message, message.getClass().getName());
						logger.log(Level.INFO, msg, ioe);
					}
				}, logger);
			} else {
				r = new MessageRunnable(message);
			}
			// Each signal is submitted under its session ID as the key.
			this.signaller.execute(signal.getSessionId(), r);
		}
		// This check is independent of the one above, so a message of both types is both signalled
		// and matched to its request. An unknown request ID leaves the map unchanged.
		if (message instanceof SessionReplyMessage) {
			this.requestMessages.remove(((SessionReplyMessage) message).getRequestID());
		}
	}

	public long generateMessageID() {
		// The counter is static, so IDs are unique across all instances in the JVM.
		// getAndIncrement returns the old value, so the first ID is 0.
		return DefaultApplicationSignalling.lastUsedMessageID.getAndIncrement();
	}

	/**
	 * Method for providing an application component with a message.
	 *
	 * @param eir The {@link EBPInstanceReference}, pointing to the
	 *        corresponding {@link de.bellero.adept2.model.processmodel.EBPInstance}.
	 * @param requestMessage The {@link ApplicationMessage}, that has to be provided to the
	 *        {@link de.bellero.adept2.model.runtimeenvironment.ExecutableComponent}
	 */
	void sendMessageToComponent(EBPInstanceReference eir, ApplicationMessage requestMessage) {

		MessageReceivingExecutor targetRunnable = null;

		// Message receivers are only available from an RTMgrActivityManager; with any other
		// manager the message is logged as undeliverable.
		if (this.activityManager instanceof RTMgrActivityManager) {
			targetRunnable = ((RTMgrActivityManager) this.activityManager).getMessageReceiver(eir);
		}

		if (targetRunnable != null) {
			// The request is stored before it is delivered. A reply handled at once then finds its
			// entry to remove and does not leave it behind.
			this.requestMessages.put(requestMessage.getMessageID(), requestMessage);
			targetRunnable.receiveMessage(requestMessage);
		} else {
			this.logger.severe("Couldn't provide a message to the activity " + eir
			    + " because there is no Message" + " Receiver assigned to the activity");
		}
	}

}
