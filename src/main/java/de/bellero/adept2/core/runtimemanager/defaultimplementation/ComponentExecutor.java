/*
 * Runs one executable component on its own thread and serves as that component's runtime
 * environment. Subclasses implement the stages as abstract methods: setting the context, creating
 * the component on this thread, releasing and awaiting its initialisation, and releasing its
 * execution. Requests arrive through receiveMessage and are queued. They reach the component by an
 * interrupt of this thread, but only once executionStarted has marked it as executing. cleanup
 * discards the queued requests, the session ID and the session context.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.core.runtimemanager.registry.ComponentCreator;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Der Thread, der eine ausfuehrbare Komponente erzeugt, initialisiert und ausfuehrt und ihr als
 * {@link RuntimeEnvironment} dient. Anforderungen des Runtime Managers werden in {@link #messageQueue} gesammelt und
 * von der Komponente mit {@link RuntimeEnvironment#dispatch()} abgearbeitet.
 */
public abstract class ComponentExecutor extends MessageReceivingExecutor implements RuntimeEnvironment, ComponentCreator {

  /** Zaehler fuer die IDs der von Executoren erzeugten Nachrichten. */
  private static final AtomicLong MESSAGE_IDS = new AtomicLong();

  /** Die noch nicht abgearbeiteten Anforderungen an die Komponente. */
  protected final Queue<ApplicationMessage> messageQueue = new ConcurrentLinkedQueue<>();

  /** Der Session-Kontext der ausgefuehrten Komponente. */
  protected SessionContext sessionContext;

  /** Die ID der Session, in der die Komponente ausgefuehrt wird. */
  private String sessionID;

  /** Ob die Komponente ausgefuehrt wird, siehe {@link #executionStarted()}. */
  private volatile boolean executing;

  /**
   * @param group die Thread-Gruppe des Executors oder <code>null</code>
   * @param name der Name des Threads
   */
  protected ComponentExecutor(ThreadGroup group, String name) {
    // Only passes the group and name to MessageReceivingExecutor; the session ID and context stay
    // unset until setSessionContext is called.
    super(group, name);
  }

  /**
   * Setzt den Kontext fuer die naechste Ausfuehrung.
   *
   * @param sessionID die ID der Session
   * @param sessionContext der Session-Kontext der Komponente
   * @param componentContext der Kontext der Komponente
   */
  public abstract void setContext(String sessionID, SessionContext sessionContext, ComponentContext componentContext);

  /** Gibt die Initialisierung der erzeugten Komponente frei. */
  public abstract void startInitialisation();

  /**
   * Wartet, bis die Initialisierung der Komponente beendet ist.
   *
   * @return ob die Komponente erfolgreich initialisiert wurde
   * @throws InterruptedException wenn das Warten unterbrochen wurde
   */
  public abstract boolean awaitComponentInitialisation() throws InterruptedException;

  /** Gibt die Ausfuehrung der initialisierten Komponente frei. */
  public abstract void startExecution();

  /**
   * Erzeugt die Komponente im Thread dieses Executors.
   *
   * @param implementationClass die Klasse der Komponente
   * @param constructor der zu verwendende Konstruktor
   * @param parameterValues die Argumente des Konstruktors
   * @param terminationNotification wird nach dem Ende der Komponente ausgefuehrt
   * @return die erzeugte Komponente
   */
  @Override
  public abstract ExecutableComponent createComponent(Class<? extends ExecutableComponent> implementationClass,
      Constructor<?> constructor, Object[] parameterValues, Runnable terminationNotification)
      throws IllegalAccessException, IllegalArgumentException, InstantiationException, InvocationTargetException,
      InterruptedException;

  /**
   * Setzt Session-ID und Session-Kontext der Komponente.
   */
  protected void setSessionContext(String sessionID, SessionContext sessionContext) {
    this.sessionID = sessionID;
    this.sessionContext = sessionContext;
  }

  /**
   * @return die ID der Session, in der die Komponente ausgefuehrt wird
   */
  public String getSessionID() {
    return this.sessionID;
  }

  /**
   * @return eine neue, eindeutige Nachrichten-ID
   */
  protected long generateMessageID() {
    // The counter is static, so IDs are unique across all executors in this JVM; they start at 1
    // and increase by one per call.
    return MESSAGE_IDS.incrementAndGet();
  }

  /**
   * Vermerkt im Thread der Komponente, dass sie nun ausgefuehrt wird; liegen schon Anforderungen vor, unterbricht er
   * sich, damit die Komponente sie abarbeitet.
   */
  protected void executionStarted() {
    // The flag is set before the queue is checked. A request offered concurrently is therefore
    // either seen here or finds executing already true in receiveMessage, so it never waits
    // without an interrupt.
    this.executing = true;
    if (!this.messageQueue.isEmpty()) {
      this.interrupt();
    }
  }

  /**
   * Reiht die Anforderung ein und unterbricht den Thread der Komponente, sobald sie ausgefuehrt wird (eine Unterbrechung
   * davor wuerde sie beenden); die Komponente arbeitet sie mit {@link RuntimeEnvironment#dispatch()} ab.
   */
  @Override
  public void receiveMessage(ApplicationMessage message) {
    // The request is queued first and the flag is read afterwards, the mirror of the order in
    // executionStarted; before execution starts, the message simply waits in the queue.
    this.messageQueue.offer(message);
    if (this.executing) {
      this.interrupt();
    }
  }

  /**
   * Verwirft die nicht abgearbeiteten Anforderungen und den Session-Kontext.
   */
  @Override
  public void cleanup() {
    // Unprocessed requests are dropped, not dispatched, and getSessionID returns null afterwards.
    this.messageQueue.clear();
    this.sessionContext = null;
    this.sessionID = null;
  }
}
