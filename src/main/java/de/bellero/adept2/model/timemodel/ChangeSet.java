/*
 * Declares a log of value changes per element that can be queried per element and read back as
 * entries.
 */
package de.bellero.adept2.model.timemodel;

import java.util.Iterator;

public interface ChangeSet<E, T, R> {
	
	public void logChange(E element, T oldValue, T newValue, R causedBy, String reason);

	/**
	 * Logs a change without a reason text.
	 */
	public void logChange(E element, T oldValue, T newValue, R causedBy);
	
	public boolean hasChange(E element);
	
	public Iterator<ChangeEntry<E, T, R>> iterator();
	
	public static interface ChangeEntry<E, T, R> {
		
		public E getElement();
		
		public R getCausedBy();
		
		public T getOldValue();
		
		public T getNewValue();
		
		public String getReason();
		
	}

}
