/*
 * Runs internal application signals on a pool of signalling threads and keeps track of application
 * messages sent to activities until their replies come back. `receiveMessage` binds each
 * `InternalApplicationSignal` to this instance and queues it on the `signaller` under its session
 * ID. It also drops the stored request when a `SessionReplyMessage` with a matching request ID
 * arrives. `sendMessageToComponent` is the other side: it records the outgoing message by its ID,
 * then hands it to the activity's message receiver. `init` must run before any message is received
 * or `terminate` is called, because the executor is created there.
 */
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
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.LimitedPipelineExecutor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultApplicationSignalling extends SimpleApplicationSignalling implements MessageReceivingApplicationSignalling {
  /**
   * Static, so every instance draws from one counter and IDs stay distinct across instances;
   * `getAndIncrement` hands out 0 first, then 1, 2 and so on.
   */
  protected final static AtomicLong lastUsedMessageID = new AtomicLong(0);

  /**
   * Outstanding requests keyed by message ID: an entry is added in `sendMessageToComponent` and
   * removed in `receiveMessage` once a reply carrying that ID as its request ID arrives.
   */
  protected final ConcurrentMap<Long, Message> requestMessages;
  private final int signallingPoolSize;
  protected LimitedPipelineExecutor<String> signaller;

  public DefaultApplicationSignalling(AbstractADEPT2Service service, Registry registry, RTMgrActivityManager activityManager,
      String dataDir, int signallingPoolSize) throws ConfigurationException {
    super(service, registry, activityManager, dataDir);

    this.requestMessages = new ConcurrentHashMap<Long, Message>();
    this.signallingPoolSize = signallingPoolSize;
  }

  @Override
  public void init(SessionFactory sessionFactory) throws AbortServiceException {
    super.init(sessionFactory);

    Adept2ThreadFactory factory = new Adept2ThreadFactory("RuntimeManager-ApplicationSignaller", this.logger);
    // The pool size from the constructor is applied only here; until `init` runs, `signaller` is
    // null.
    this.signaller = new LimitedPipelineExecutor<>(this.signallingPoolSize, factory);
  }

  @Override
  protected void terminate(boolean emergency) {
    if (emergency) {
      // `shutdownNow` returns the queued signals that never started, and only their count is
      // logged.
      List<Runnable> open = this.signaller.shutdownNow();

      String msg = "%d terminations have not been signalled due to an emergency shutdown. "
          + "The corresponding activities may be in inconsistent states.";
      this.logger.warning(String.format(msg, open.size()));
    } else
      this.signaller.shutdown();

    // The parent's teardown runs after the executor has stopped accepting work but before waiting,
    // so queued signals can drain while it proceeds.
    super.terminate(emergency);

    // Both shutdown paths wait here for the signalling threads to finish.
    ExecutorTools.awaitTermination(this.signaller);
  }

  @Override
  public void receiveMessage(SessionMessage message) {

    if (message instanceof InternalApplicationSignal) {
      InternalApplicationSignal signal = (InternalApplicationSignal) message;
      // The executor and service are attached before the signal is queued, so the runnable already
      // has them when a pool thread runs it.
      signal.setExecutor(this, this.service);
      // The session ID is passed as the pipeline key for this task.
      this.signaller.execute(signal.getSessionId(), new MessageRunnable(message));
    }

    // A separate `if` rather than `else`, so a message that is both a signal and a reply is also
    // checked against the request map.
    if (message instanceof SessionReplyMessage)
      this.requestMessages.remove(((SessionReplyMessage) message).getRequestID());

  }

  public long generateMessageID() {

    return lastUsedMessageID.getAndIncrement();
  }

  void sendMessageToComponent(EBPInstanceReference ebpInstanceReference, ApplicationMessage message) {
    MessageReceivingExecutor messageReceiver = null;

    // Only an `RTMgrActivityManager` can supply a receiver; for any other manager the receiver
    // stays null and the else branch logs the failure.
    if (this.activityManager instanceof RTMgrActivityManager)
      messageReceiver = ((RTMgrActivityManager) this.activityManager).getMessageReceiver(ebpInstanceReference);

    if (messageReceiver != null) {
      // The request is stored before delivery, so a reply produced during `receiveMessage` still
      // finds an entry to remove.
      this.requestMessages.put(message.getMessageID(), message);
      messageReceiver.receiveMessage(message);
    } else
      this.logger.severe("Couldn't provide a message to the activity " + ebpInstanceReference
          + " because there is no Message Receiver assigned to the activity");
  }

}
