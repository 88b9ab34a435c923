/*
 * Decouples firing a change from delivering it. Firing only adds an event to a lock-free queue, so
 * any thread can fire without taking this object's monitor. Delivery happens when some thread
 * calls sendPropertyChanges, which drains the queue in that thread. For each change it takes a
 * snapshot of the listeners through the synchronized getListeners, so listeners may add or remove
 * listeners while being called.
 */
package de.bellero.adept2.core.updatemanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The update manager of the server: the execution manager fires the changes of activity and instance states to it.
 * <code>firePropertyChange</code> queues a change, <code>sendPropertyChanges</code> delivers the queued changes in
 * the calling thread, first to the listeners registered for all objects (<code>null</code>), then to those registered
 * for the changed object, lower priorities first.
 */
public class DefaultUpdateManager extends AbstractADEPT2Service implements UpdateManager
{
	/**
	 * The observed objects (<code>null</code> for all) with their listeners by priority, by identity: the model objects
	 * observed change, and their hash codes with them.
	 */
	private final Map<Object, SortedMap<Integer, List<ChangeListener>>> listeners = new IdentityHashMap<>();

	/**
	 * The changes fired and not yet sent.
	 */
	private final Queue<PropertyChangeEvent> changes = new ConcurrentLinkedQueue<>();

	public DefaultUpdateManager(Configuration configuration, Registry registry)
	{
		super(configuration, registry, UpdateManager.class);
	}

	@Override
	public void addListener(Object property, ChangeListener listener)
	{
		addListener(property, listener, DEFAULT_PRIORITY);
	}

	@Override
	public synchronized void addListener(Object property, ChangeListener listener, int priority)
	{
		// A TreeMap is created per observed object and a list per priority. For example, listeners
		// added at priorities 5 and 1 give the keys {1, 5}. Adding the same listener twice adds it
		// twice, and it is then called twice per change.
		listeners.computeIfAbsent(property, p -> new TreeMap<>()).computeIfAbsent(priority, p -> new ArrayList<>()).add(listener);
	}

	@Override
	public synchronized void removeListener(Object property, ChangeListener listener)
	{
		SortedMap<Integer, List<ChangeListener>> byPriority = listeners.get(property);
		if (byPriority != null)
		{
			// List.remove drops only the first occurrence in each priority list, so a listener
			// added twice at one priority needs two removals.
			byPriority.values().forEach(l -> l.remove(listener));
			// Empty priority lists are dropped, and the whole entry goes once no priority is left,
			// so the map never keeps empty containers.
			byPriority.values().removeIf(List::isEmpty);
			if (byPriority.isEmpty())
			{
				listeners.remove(property);
			}
		}
	}

	@Override
	public void firePropertyChange(Object objectID, Object propertyName)
	{
		// Both values are passed as null, the marker for an unknown value.
		firePropertyChange(objectID, propertyName, null, null);
	}

	@Override
	public void firePropertyChange(Object objectID, Object propertyName, Object newValue)
	{
		firePropertyChange(objectID, propertyName, null, newValue);
	}

	@Override
	public void firePropertyChange(Object objectID, Object propertyName, Object oldValue, Object newValue)
	{
		// The change is only queued. Nobody is notified until sendPropertyChanges runs.
		changes.add(new PropertyChangeEvent(objectID, propertyName, oldValue, newValue));
	}

	@Override
	public void sendPropertyChanges()
	{
		// The queue is polled until it is empty, so changes that listeners fire during delivery
		// are delivered in the same loop. Callers running concurrently each take different
		// changes.
		for (PropertyChangeEvent change = changes.poll(); change != null; change = changes.poll())
		{
			// getListeners returns a fresh list, so adding to it leaves the registry untouched.
			List<ChangeListener> receivers = getListeners(null);
			// Without this check, a null source would fetch and call the global listeners a second
			// time.
			if (change.getSource() != null)
			{
				receivers.addAll(getListeners(change.getSource()));
			}
			for (ChangeListener listener : receivers)
			{
				try
				{
					listener.propertyChange(change);
				}
				catch (RuntimeException re)
				{
					// Only a RuntimeException is caught and logged, and delivery goes on with the
					// next listener. An Error stops the loop and leaves the remaining changes
					// queued for a later call.
					logger.log(Level.SEVERE, String.format("The change listener '%s' failed on the change '%s'.", listener, change), re);
				}
			}
		}
	}

	/**
	 * @return a copy of the listeners registered for the given object, lower priorities first
	 */
	private synchronized List<ChangeListener> getListeners(Object objectID)
	{
		// The copy is built under the monitor, so listeners are later called without holding it.
		// For example, {1:[a], 5:[b, c]} gives [a, b, c].
		List<ChangeListener> ret = new ArrayList<>();
		SortedMap<Integer, List<ChangeListener>> byPriority = listeners.get(objectID);
		if (byPriority != null)
		{
			byPriority.values().forEach(ret::addAll);
		}
		return ret;
	}
}
