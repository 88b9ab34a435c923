/*
 * Keeps, per activity, a list of `ActivityStateNotification` listeners and fans every state change
 * out to them asynchronously on a thread pool. Register and unregister wrap their work between
 * `sessionActive` and `sessionFinished`. Each notification method takes the list or a copy of it
 * under the map's lock, then submits one task per listener outside the lock. Closing, reset,
 * signalling and failure remove the activity's registrations, while both suspension variants keep
 * them. Resumption keeps them only when the new listener URIs match this service's own. `init`
 * must create the executor before any notification arrives, and `shutdown` either drains or drops
 * pending notifications.
 */
package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Without configuration, ten notifier threads are used.
 */
@ConfigurationDescription(properties = @Property(name = DefaultActivityStateListener.CONF_NOTIFIER_POOL_SIZE, type = Property.Type.INT,
    defaultValue = "10", description = "The amount of executor threads for sending notifications to registered listeners."))
public class DefaultActivityStateListener extends AbstractADEPT2Service
    implements ActivityStateListener, ActivityStateNotification {

  protected static final String CONF_NOTIFIER_POOL_SIZE = "NotifierPoolSize";

  /**
   * Even though the map is synchronized, compound steps such as check-then-put and iterating or
   * changing the plain `ArrayList` values all happen inside `synchronized (this.listeners)`,
   * because single-call locking would not make those sequences atomic.
   */
  protected final Map<EBPInstanceReference, List<ActivityStateNotification>> listeners =
      Collections.synchronizedMap(new HashMap<EBPInstanceReference, List<ActivityStateNotification>>());
  private final int notifierPoolSize;

  protected ExecutorService notifier;

  /**
   * Default constructor. To be used with dependency injection.
   * 
   * @param configuration configuration object handled to the service by the service locator
   * @param registry Main registry of this ADEPT instance. Provides access to other services.
   */
  public DefaultActivityStateListener(Configuration configuration, Registry registry) {
    super(configuration, registry, ActivityStateListener.class);

    // The pool size is read at construction, but the executor itself only exists after `init`.
    this.notifierPoolSize = configuration.getInt(CONF_NOTIFIER_POOL_SIZE);
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
    super.init(localExportedUris, globalExportedUris);

    this.notifier = ExecutorTools.createExecutor(this.notifierPoolSize, "ActivityStateNotification", this.logger, true);
  }

  @Override
  public void shutdown(boolean emergency) {
    // A normal shutdown lets already queued notifications run; an emergency one discards those not
    // yet started.
    if (!emergency)
      this.notifier.shutdown();
    else
      this.notifier.shutdownNow();

    super.shutdown(emergency);

    // Waits for the notifier threads after the superclass has shut down.
    ExecutorTools.awaitTermination(this.notifier);
  }

  @Override
  public ActivityStateNotification getActivityStateNotification() {
    // The service itself is the notification sink it hands out, so state changes reported to it
    // are forwarded to the registered listeners.
    return this;
  }

  @Override
  public URI[] registerActivityStateListener(SessionToken session, EBPInstanceReference activity,
      ActivityStateNotification listener) {
    super.sessionActive(session);
    try {
      synchronized (this.listeners) {
        List<ActivityStateNotification> list;
        // The first registration for an activity creates its list. Registering the same listener
        // twice adds it twice, so it is notified twice, and one unregister call removes only one
        // occurrence.
        if (!this.listeners.containsKey(activity)) {
          list = new ArrayList<ActivityStateNotification>();
          this.listeners.put(activity, list);
        } else {
          list = this.listeners.get(activity);
        }

        list.add(listener);
      }

      // The returned URIs are the ones `activityResumed` later compares against to decide whether
      // to keep registrations.
      return getURIs();
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity,
      ActivityStateNotification listener) {
    super.sessionActive(session);
    try {
      synchronized (this.listeners) {
        if (this.listeners.containsKey(activity)) {
          List<ActivityStateNotification> list = this.listeners.get(activity);
          list.remove(listener);
          // An emptied list is dropped, so the map holds only activities that still have
          // listeners.
          if (list.size() < 1)
            this.listeners.remove(activity);
        }
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public void activityClosed(final EBPInstanceReference activity, final String sessionID) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      // Removing rather than reading makes this a final notification; a listener registered
      // afterwards starts a fresh list and does not get this event.
      list = this.listeners.remove(activity);
    }

    if (list != null) {
      // Each listener becomes its own task, so with more than one pool thread the listeners can be
      // called in any order and concurrently.
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activityClosed(activity, sessionID);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the closing of activity '%s' (session ID: '%s'). "
                      + "This is for information purpose only as there will be no further notifications for this activity.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activitySuspended(final EBPInstanceReference activity, final String sessionID) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      // The list is copied while the lock is held, because register and unregister may change the
      // live list while the tasks are being submitted.
      list = this.listeners.get(activity);
      if (list != null)
        list = new ArrayList<ActivityStateNotification>(list);
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activitySuspended(activity, sessionID);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the suspending of activity '%s' (session ID: '%s'). "
                      + "Further notifications will be tried.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activitySuspended(final EBPInstanceReference activity, final String sessionID, final long timeout) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      list = this.listeners.get(activity);
      if (list != null)
        list = new ArrayList<ActivityStateNotification>(list);
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activitySuspended(activity, sessionID, timeout);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the timed suspending of activity '%s' (session ID: '%s'). "
                      + "Further notifications will be tried.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activityResumed(final EBPInstanceReference activity, final String sessionID,
      final URI[] newListener) {
    List<ActivityStateNotification> list = null;
    synchronized (this.listeners) {
      if (this.listeners.containsKey(activity)) {
        // `Arrays.equals` compares element by element in order. For example, if `getURIs()` gives
        // [a, b] and `newListener` is [a, b], a copy is taken and the registrations stay; [b, a]
        // or a null array differs, so the list is removed and this is the last event.
        if (Arrays.equals(getURIs(), newListener)) {
          list = new ArrayList<ActivityStateNotification>(this.listeners.get(activity));
        } else {
          // When the registrations are removed, the existing listeners are still told about the
          // resume below, but nothing more afterwards.
          list = this.listeners.remove(activity);
        }
      }
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activityResumed(activity, sessionID, newListener);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the resuming  of activity '%s' (session ID: '%s'). "
                      + "This is for information purpose only as there will be no further notifications for this activity.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activityReset(final EBPInstanceReference activity, final String sessionID) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      list = this.listeners.remove(activity);
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activityReset(activity, sessionID);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the reset of activity '%s' (session ID: '%s'). "
                      + "This is for information purpose only as there will be no further notifications for this activity.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activitySignalled(final EBPInstanceReference activity, final String sessionID,
      final int signal) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      // Signalling ends the activity's registrations just as closing does.
      list = this.listeners.remove(activity);
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activitySignalled(activity, sessionID, signal);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the signalling of activity '%s' (session ID: '%s'). "
                      + "This is for information purpose only as there will be no further notifications for this activity.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }

  @Override
  public void activityFailed(final EBPInstanceReference activity, final String sessionID,
      final String errorMessage, final String state, final long errorCode) {
    List<ActivityStateNotification> list;
    synchronized (this.listeners) {
      // A failure also removes all registrations; the error message, state and code are passed
      // unchanged to each listener.
      list = this.listeners.remove(activity);
    }

    if (list != null) {
      for (final ActivityStateNotification listener : list) {
        this.notifier.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.activityFailed(activity, sessionID, errorMessage, state, errorCode);
            } catch (RuntimeException re) {
              String msg =
                  "An exception occurred when notifying the failing of activity '%s' (session ID: '%s'). "
                      + "This is for information purpose only as there will be no further notifications for this activity.";
              msg = String.format(msg, activity, sessionID);
              getLogger().log(Level.INFO, msg, re);
            }
          }
        });
      }
    }
  }
}
