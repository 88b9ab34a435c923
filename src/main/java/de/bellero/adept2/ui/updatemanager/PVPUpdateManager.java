/*
 * Collects property change events in a thread-safe queue and later delivers them to change
 * listeners registered per observed object, ordered by priority. addListener and removeListener
 * keep two maps in step: observedObjects finds listeners by object and priority, and
 * registeredListeners records each listener's objects and priorities so removal can reach the
 * right lists. firePropertyChange only queues; nothing is delivered until sendPropertyChanges
 * drains the queue. Listeners registered for the null object receive every event, before the
 * listeners registered for the event's own element.
 */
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

public class PVPUpdateManager extends AbstractADEPT2Service implements UpdateManager {

	/**
	 * Maps each observed object (null for all objects) to its listeners grouped by priority; the
	 * TreeMap keeps priorities in ascending order for delivery.
	 */
	private Map<Object, SortedMap<Integer, List<ChangeListener>>> observedObjects;
	/**
	 * Reverse index of observedObjects: for each callback, the objects and priorities it was added
	 * under; both maps are only changed together inside synchronized methods.
	 */
	private Map<ChangeListener, Map<Object, Set<Integer>>> registeredListeners;
	
	public PVPUpdateManager(Configuration props, Registry registry) {
		super(props, registry, UpdateManager.class);

		observedObjects = new HashMap<>();
		registeredListeners = new HashMap<>();
	}
	
	@Override
	public void addListener(Object what, ChangeListener callback) {
		// Default priority 10000; delivery runs in ascending key order, so a listener added with
		// priority 5 for the same object is called before one added here.
		addListener(what, callback, 10000);
	}
	
	@Override
	public synchronized void addListener(Object what, ChangeListener callback,
			int priority) {
		SortedMap<Integer, List<ChangeListener>> priorityListener = null;
		List<ChangeListener> listeners = null;
		
		if (observedObjects.containsKey(what)) {
			priorityListener = observedObjects.get(what);
			if (priorityListener.containsKey(priority))
				listeners = priorityListener.get(priority);
			else {
				listeners = new ArrayList<>();
				priorityListener.put(priority, listeners);
			}
		} else {
			priorityListener = new TreeMap<>();
			listeners = new ArrayList<>();
			priorityListener.put(priority, listeners);
			observedObjects.put(what, priorityListener);
		}
		listeners.add(callback);
		
		Map<Object, Set<Integer>> map;
		if (registeredListeners.containsKey(callback))
			map = registeredListeners.get(callback);
		else {
			map = new HashMap<>();
			registeredListeners.put(callback, map);
		}
		
		Set<Integer> set;
		if (map.containsKey(what))
			set = map.get(what);
		else {
			set = new HashSet<>();
			map.put(what, set);
		}
		// Records the priority so removeListener can reach every list this callback was put in.
		set.add(priority);		
	}
	
	@Override
	public synchronized void removeListener(Object what, ChangeListener callback) {
		// An unknown callback or object is ignored silently; only a callback that is known, but
		// not for this object, is logged.
		if (!registeredListeners.containsKey(callback)
				|| !observedObjects.containsKey(what))
			return;

		if (!registeredListeners.get(callback).containsKey(what)) {
            String msg = String.format(
                    "The given change listener (%s) is not registered "
                            + " for the object %s. Ignoring.", callback,
                    what.toString());
            logger.log(Level.WARNING, msg);
            return;
        }
		
		Set<Integer> priorities = registeredListeners.get(callback).get(what);
		
		// Removes the callback from each priority list it was added to, pruning empty lists and,
		// once no priorities remain, the object's entry, so the containsKey checks during delivery
		// stay accurate.
		for (Integer prio : priorities) {
			Map<Integer, List<ChangeListener>> priorityMap = observedObjects.get(what);
			List<ChangeListener> list = priorityMap.get(prio);
			list.remove(callback);
			
			if (list.isEmpty())
				priorityMap.remove(prio);
			
			if (priorityMap.isEmpty())
				observedObjects.remove(what);
		}
		// Drops the callback's record for this object, and the callback itself once it observes
		// nothing.
		Map<Object, Set<Integer>> objectMap = registeredListeners.get(callback);
		objectMap.remove(what);
		if (objectMap.isEmpty()) {
			registeredListeners.remove(callback);
		}
	}

	@Override
	public void firePropertyChange(Object procElement, Object prop) {
		logger.info("Got property change for " + procElement + " (property "
				+ prop + ")");
		// Both old and new value are null.
		firePropertyChange(procElement, prop, null, null);
	}

	@Override
	public void firePropertyChange(Object procElement, Object prop,
			Object newValue) {
		// Only the old value is null.
		firePropertyChange(procElement, prop, null, newValue);
	}

	@Override
	public void firePropertyChange(Object procElement, Object prop,
			Object oldValue, Object newValue) {
		PropertyChangeEvent pce = new PropertyChangeEvent(procElement, prop,
				oldValue, newValue);
		// Queued, not delivered; listeners see it after the next sendPropertyChanges call.
		queuePropertyChanges(procElement, pce);
	}
	
	protected void queuePropertyChanges(Object procElement, PropertyChangeEvent pce) {
		if(!eventQueue.offer(new EventQueueItem(procElement, pce))){
			logger.severe("Capacity of property changed queue is achieved. Had to drop property changed event!");
		}
	}
	
	/**
	 * Lock-free queue, so events can be added from any thread without holding this manager's
	 * monitor.
	 */
	private Queue<EventQueueItem> eventQueue = new ConcurrentLinkedQueue<EventQueueItem>();
	
	private static class EventQueueItem {
		public Object procElement;
		public PropertyChangeEvent pce;
		
		public EventQueueItem(Object procElement, PropertyChangeEvent pce) {
			this.procElement = procElement;
			this.pce = pce;
		}
	}
	
	@Override
	public void sendPropertyChanges(){
		// On the SWT display thread the queue is drained synchronously; from any other thread a
		// new thread is started to drain it, so the caller returns without waiting for listeners.
		if(Display.getDefault().getThread().equals(Thread.currentThread())){
			new UpdateRequest().run();
		} else {
		new Thread(new UpdateRequest(), "PVPUpdateManager.sendPropertyChanges-Thread").start();
		}
	}
	
	protected class UpdateRequest implements Runnable{		
		public UpdateRequest(){
		}
		
		@Override
		public void run() {
			asyncSendPropertyChanges();
		}
	};
	
	protected void asyncSendPropertyChanges(){
		EventQueueItem item = null;
		// Polls until the queue is empty, so events queued while draining are delivered in the
		// same run.
		for(item = eventQueue.poll(); item != null; item = eventQueue.poll()){
			//Check for properties that include all adept elements
			boolean globalListenersPresent;
			synchronized(this){
				// Global listeners (key null) are served first for each event, then the element's
				// own listeners.
				globalListenersPresent = observedObjects.containsKey(null);
			}
			if(globalListenersPresent){
				callListenersForQueueItem(new EventQueueItem(null, item.pce));
			}
			
			//Check for listeners registered for the concrete element
			synchronized(this){
				globalListenersPresent = observedObjects.containsKey(item.procElement);
			}		
			if(globalListenersPresent){
				callListenersForQueueItem(item);				
			}		
		}
	}
	
	private void callListenersForQueueItem(EventQueueItem item){
		SortedMap<Integer, List<ChangeListener>> priorityListeners;
		synchronized(this){
			priorityListeners = observedObjects.get(item.procElement);
			if(priorityListeners != null){
				// Shallow copy of the priority map taken under the lock, so listeners can register
				// or unregister during delivery without disturbing this iteration.
				priorityListeners = new TreeMap<Integer, List<ChangeListener>>(priorityListeners);
			}
		}
		if(priorityListeners == null){
			return;
		}
		
		for(int priority : priorityListeners.keySet()){
			List<ChangeListener> listenersCopy;
			synchronized(this){
				List<ChangeListener> listeners = priorityListeners.get(priority);
				// The lists themselves are still shared with observedObjects, so each one is also
				// copied under the lock before calling out.
				listenersCopy = new ArrayList<ChangeListener>(listeners);
			}
			for(ChangeListener listener : listenersCopy){
				// A failing listener is logged and does not stop delivery to the remaining
				// listeners.
				try{
					listener.propertyChange(item.pce);
				} catch (RuntimeException re) {
					String message = String.format(
						"PropertyChange of change listener '%s' failed while executing property change event '%s' with exception '%s'.",
						listener.getClass().getName(),
						item.pce.getClass(),
						re.getClass().getName());					
					logger.log(Level.SEVERE, message, re);
				}
			}			
		}
	}
}
