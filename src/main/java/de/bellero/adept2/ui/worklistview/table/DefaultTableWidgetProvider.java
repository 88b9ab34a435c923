package de.bellero.adept2.ui.worklistview.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link TableWidgetProvider} for listener management
 * and for updating
 */
public abstract class DefaultTableWidgetProvider implements
		TableWidgetProvider {

	/**
	 * Objects to be informed if new or updated items have been fetched.
	 */
	protected List<TableWidgetProviderListener> listeners;

	public DefaultTableWidgetProvider() {
		super();
		listeners = new ArrayList<TableWidgetProviderListener>();
	}

	@Override
	public void addListener(TableWidgetProviderListener listener) {
		// Duplicates are ignored, so each listener gets one itemsChanged call per update.
		synchronized (listeners) {
			if (listeners.contains(listener))
				return;
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(TableWidgetProviderListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void performUpdate(boolean activeAgentChanged) {
		List<TableWidgetProviderListener> myListeners;
		// Copying under the lock lets listeners add or remove themselves during itemsChanged
		// without a ConcurrentModificationException, and keeps the lock released while callbacks
		// run.
		synchronized (listeners) {
			myListeners = new ArrayList<TableWidgetProviderListener>(listeners);
		}
		for (TableWidgetProviderListener listener : myListeners) {
			listener.itemsChanged(activeAgentChanged);
		}
	}
}
