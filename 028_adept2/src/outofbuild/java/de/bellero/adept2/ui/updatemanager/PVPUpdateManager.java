package de.bellero.adept2.ui.updatemanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.swt.widgets.Display;

/**
 * An {@link UpdateManager} that queues property changes and sends them to the
 * listeners when {@link #sendPropertyChanges()} is called. Listeners are never
 * called from within {@link #firePropertyChange(Object, Object)}. If sending is
 * requested from the Display thread, the listeners are called directly in that
 * thread, otherwise in a new thread.
 *
 */
public class PVPUpdateManager extends AbstractADEPT2Service implements UpdateManager {
	/**
	 * Maps an observed to another map. This inner map associates one or many priority (0, 1, 2, ..) to a group of listeners.
	 */
	private Map<Object, SortedMap<Integer, List<ChangeListener>>> observedObjects;

	/**
	 * Each registered listener is associated to one ore more priorities.
	 * For every priority, a listener appears in the {@link #observedObjects} map as specified.
	 */
	private Map<ChangeListener, Map<Object, Set<Integer>>> registeredListeners;

	/**
	 * Creates a {@link UpdateManager} PV+ variant.
	 *
	 * @param registry
	 *            The registry for serving this service.
	 * @param configuration
	 *            The configuration for this service.
	 */
	public PVPUpdateManager(final Configuration configuration, final Registry registry) {
		super(configuration, registry, UpdateManager.class);
		this.observedObjects = new HashMap<>();
		this.registeredListeners = new HashMap<>();
	}

	@Override
	public void addListener(final Object what, final ChangeListener callback) {
		// Priority 10000 is the default. Priorities run in ascending order, so listeners
		// registered with a smaller value are called before default ones.
		this.addListener(what, callback, 10000);
	}

	@Override
	public synchronized void addListener(final Object what, final ChangeListener callback, final int priority) {
		SortedMap<Integer, List<ChangeListener>> priorityListener = null;
		List<ChangeListener> listeners = null;

		if (this.observedObjects.containsKey(what)) {
			priorityListener = this.observedObjects.get(what);

			if (priorityListener.containsKey(priority)) {
				listeners = priorityListener.get(priority);
			} else {
				listeners = new ArrayList<>();
				priorityListener.put(priority, listeners);
			}
		} else {
			// A TreeMap keeps priorities sorted, which sets the call order used in
			// callListenersForQueueItem.
			priorityListener = new TreeMap<>();
			listeners = new ArrayList<>();
			priorityListener.put(priority, listeners);
			this.observedObjects.put(what, priorityListener);
		}
		listeners.add(callback);

		Map<Object, Set<Integer>> map;

		if (this.registeredListeners.containsKey(callback)) {
			map = this.registeredListeners.get(callback);
		} else {
			map = new HashMap<>();
			this.registeredListeners.put(callback, map);
		}
		Set<Integer> set;

		if (map.containsKey(what)) {
			set = map.get(what);
		} else {
			set = new HashSet<>();
			map.put(what, set);
		}
		set.add(priority);
	}

	@Override
	public synchronized void removeListener(final Object what, final ChangeListener callback) {
		// An unknown callback or object is ignored without logging.
		if (!this.registeredListeners.containsKey(callback) || !this.observedObjects.containsKey(what)) {
			// Nothing to do
			return;
		}

		// The callback is known, but only for other objects.
		if (!this.registeredListeners.get(callback).containsKey(what)) {
			String msg = "The given change listener (%s) is not registered "
					+ " for the object %s. Ignoring.";
			msg = String.format(msg, callback, what);
			logger.log(Level.WARNING, msg);
			return;
		}

		// For each priority, do remove the listener
		Set<Integer> priorities = this.registeredListeners.get(callback).get(what);
		// Removes the callback from every priority it was registered with for this object. Empty
		// lists and empty priority maps are dropped, so observedObjects only holds objects that
		// still have listeners.
		for (Integer prio : priorities) {
			Map<Integer, List<ChangeListener>> priorityMap = this.observedObjects.get(what);
			List<ChangeListener> list = priorityMap.get(prio);
			list.remove(callback);
			if (list.isEmpty()) {
				priorityMap.remove(prio);
			}
			if (priorityMap.isEmpty()) {
				this.observedObjects.remove(what);
			}
		}

		// The reverse map is pruned in the same way, so an empty inner map never remains.
		Map<Object, Set<Integer>> objectMap = this.registeredListeners.get(callback);
		objectMap.remove(what);
		if (objectMap.isEmpty()) {
			this.registeredListeners.remove(callback);
		}
	}

	@Override
	public void firePropertyChange(final Object procElement, final Object prop) {
		this.logger.info("Got property change for " + procElement + " (property " + prop + ")");
		this.firePropertyChange(procElement, prop, null, null);
	}

	@Override
	public void firePropertyChange(final Object procElement, final Object prop,
			final Object newValue) {
		this.firePropertyChange(procElement, prop, null, newValue);
	}

	@Override
	public void firePropertyChange(final Object procElement, final Object prop, final Object oldValue,
			final Object newValue) {
		final PropertyChangeEvent pce = new PropertyChangeEvent(procElement, prop, oldValue, newValue);
		// Only queues the event. Listeners run later, when sendPropertyChanges drains the queue.
		this.queuePropertyChanges(procElement, pce);
	}

	protected void queuePropertyChanges(final Object procElement, final PropertyChangeEvent pce) {
		if (!this.eventQueue.offer(new EventQueueItem(procElement, pce))) {
			this.logger
					.severe("Capacity of property changed queue is achieved. Had to drop property changed event!");
		}
	}

	private Queue<EventQueueItem> eventQueue = new ConcurrentLinkedQueue<>();

	private static class EventQueueItem {
		public EventQueueItem(Object procElement, final PropertyChangeEvent pce) {
			this.procElement = procElement;
			this.pce = pce;
		}

		public Object procElement;
		public PropertyChangeEvent pce;
	}

	@Override
	public void sendPropertyChanges() {
		// On the Display thread the queue is drained synchronously. Elsewhere each call starts its
		// own thread, so listeners then run off the UI thread, and several threads may drain the
		// same queue at once.
		if (Display.getDefault().getThread().equals(Thread.currentThread())) {
			new UpdateRequest().run();
		} else {
			new Thread(new UpdateRequest(), "PVPUpdateManager.sendPropertyChanges-Thread").start();
		}
	}

	/**
	 * Executes the property change job.
	 *
	 */
	protected class UpdateRequest implements Runnable {
		public UpdateRequest() {

		}

		@Override
		public void run() {
			asyncSendPropertyChanges();
		}
	}

	protected void asyncSendPropertyChanges() {
		EventQueueItem item = null;
		// Drains until empty, which includes events queued while earlier ones are being delivered.
		while ((item = this.eventQueue.poll()) != null) {

			// Listeners registered for the null key are global ones; they additionally(!)
			// get informed about every property change by a copy of the item with the null key.
			boolean globalListenersPresent;
			// Only map reads hold the lock. Listeners are called outside it, so other threads can
			// register or fire meanwhile.
			synchronized (this) {
				globalListenersPresent = this.observedObjects.containsKey(null);
			}

			if (globalListenersPresent) {
				// Listeners registered for null are called first, with a copy carrying the null
				// key, and before the element's own listeners.
				callListenersForQueueItem(new EventQueueItem(null, item.pce));
			}

			synchronized (this) {
				globalListenersPresent = this.observedObjects.containsKey(item.procElement);
			}

			if (globalListenersPresent) {
				callListenersForQueueItem(item);
			}

		}
	}

	private void callListenersForQueueItem(EventQueueItem item) {
		SortedMap<Integer, List<ChangeListener>> priorityListeners;
		synchronized (this) {
			priorityListeners = this.observedObjects.get(item.procElement);
			if (priorityListeners != null) {
				priorityListeners = new TreeMap<>(priorityListeners);
			}
		}
		if (priorityListeners == null) {
			return;
		}
		// Priorities are visited in ascending order of the sorted map.
		for (int priority : priorityListeners.keySet()) {
			List<ChangeListener> listenersCopy;
			synchronized (this) {
				List<ChangeListener> listeners = priorityListeners.get(priority);
				// We iterate over a copy of the listeners, such that
				// the listeners can be manipulated in the
				// listener's functionality
				listenersCopy = new ArrayList<>(listeners);
			}

			for (final ChangeListener listener : listenersCopy) {
				// A RuntimeException from one listener is logged, and the remaining listeners are
				// still called.
				try {
					listener.propertyChange(item.pce);

				} catch (RuntimeException re) {
					String message =
							"PropertyChange of change listener '%s' failed "
									+ "while executing property change event '%s' "
									+ "with exception '%s'.";
					message = String.format(message, listener.getClass().getName(),
							item.pce.getClass(), re.getClass().getName());
					this.logger.log(Level.SEVERE, message, re);
				}
			}
		}
	}
}
